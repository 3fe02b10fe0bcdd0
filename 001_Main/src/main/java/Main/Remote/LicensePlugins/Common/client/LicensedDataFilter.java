/*
 * Holds a serializable license window and per-plugin enable flags. The window is a two-element
 * Date array, start then finish, read through getStart and getFinish and tested with inclusive
 * bounds by isValidity. Plugin flags live in a HashMap. After each addPlugin the overall enabled
 * flag is true exactly when some plugin is mapped to true. additionTwoLicenses merges a second
 * window into this one, editing the array in place.
 */
package Main.Remote.LicensePlugins.Common.client;

import java.io.Serializable;
import java.util.Date;
import java.util.HashMap;

public class LicensedDataFilter implements Serializable {

	private static final long serialVersionUID = -3458416839027699158L;
	/**
	 * Index 0 is the start and index 1 the finish; the no-arg constructor leaves it null, and
	 * isValidity then returns false.
	 */
	private Date[] validityTime;
	private HashMap<String, Boolean> enabledPlugins;
	private boolean enabled;

	public LicensedDataFilter(){
		enabled = false;
		enabledPlugins = new HashMap<String, Boolean> ();
	}
	
	/**
	 * Makes a new array and a new map, so later addPlugin or additionTwoLicenses calls on the copy
	 * leave df untouched, though both share the same Date objects; df must already have a validity
	 * array.
	 */
	public LicensedDataFilter(LicensedDataFilter df){
		validityTime = new Date[]{df.getStart(), df.getFinish()};
		this.enabled = df.enabled;
		this.enabledPlugins = new HashMap<String, Boolean>();
		this.enabledPlugins.putAll(df.getPlugins());
	}
	
	/**
	 * Keeps the caller's array itself, so in-place edits made by additionTwoLicenses show through
	 * it.
	 */
	public LicensedDataFilter(Date[] validity, boolean enabled){
		this.validityTime = validity;
		this.enabled = enabled;
		enabledPlugins = new HashMap<String, Boolean>();
	}
	
	public boolean isContainsPlugin(String pluginName){
		return enabledPlugins.containsKey(pluginName);
	}
	
	/**
	 * Returns false both for unknown names and for names mapped to false.
	 */
	public boolean getEnableOfPlugin(String pluginName){
		if(isContainsPlugin(pluginName))
			return enabledPlugins.get(pluginName).booleanValue();
		else return false;
	}
	
	public void addPlugin(String pluginName, boolean enabled){
		enabledPlugins.put(pluginName, enabled);
		setAllEnabled();
	}
	
	/**
	 * Recomputes the overall flag from the map: entries true and false give true, entries all
	 * false give false.
	 */
	private void setAllEnabled(){
		if(enabledPlugins.containsValue(true))
			enabled = true;
		else enabled = false;
	}
	
	/**
	 * Hands out the live map, so changes made through it skip setAllEnabled.
	 */
	public HashMap<String, Boolean> getPlugins(){
		return enabledPlugins;
	}
	
	public int getCountPlugins(){
		if (!enabledPlugins.isEmpty())
			return enabledPlugins.size();
		else return 0;
	}
	
	public Date getStart(){
		return validityTime[0];
	}
	public Date getFinish(){
		return validityTime[1];
	}
	
	public Date[] getValidity(){
		return validityTime;
	}
	
	public boolean isEnabled(){
		return enabled;
	}
	
	/**
	 * A null finish gives false, while a null start means the window is open on the past side.
	 * With start 10 and finish 20, a now of 10 or 20 passes through the compareTo == 0 checks, and
	 * 21 fails.
	 */
	public boolean isValidity(Date now){
		if (validityTime == null)
			return false;
		if(validityTime[1] == null)
			return false;
		if(validityTime[0] == null){
			if(now.before(validityTime[1]) || now.compareTo(validityTime[1]) == 0)
				return true;
			else return false;
		}	
		if((now.after(validityTime[0]) || now.compareTo(validityTime[0]) == 0) && 
				(now.before(validityTime[1]) || now.compareTo(validityTime[1]) == 0))
			return true;
		else return false;
	} 
	
	/**
	 * Requires newLicTime[0] and the current start and finish to be non-null, since they are
	 * compared without checks; a short array or a null new finish makes the call a no-op.
	 */
	public void additionTwoLicenses(Date[] newLicTime){
		if(newLicTime == null || newLicTime.length < 2 || newLicTime[1] == null)
			return;
		// The new window begins after the current one ends. For example, current 10..20 and new
		// 25..40 become 25..40, but only once the present moment is past the current start.
		if(newLicTime[0].after(getStart()) && newLicTime[0].after(getFinish())){
			if(new Date().after(getStart())){
				validityTime[0] = newLicTime[0];
				validityTime[1] = newLicTime[1];
			}
			return;
		}
		// The new window lies wholly before the current start. For example, current 10..20 and new
		// 2..5 become 2..5, but only while the present moment is still before 5.
		if(getStart().after(newLicTime[0]) && getStart().after(newLicTime[1])){
			if(new Date().before(newLicTime[1])){
				validityTime[0] = newLicTime[0];
				validityTime[1] = newLicTime[1];
			}
			return;
		}
			
		// Overlapping windows widen to the earlier start and the later finish: 10..20 merged with
		// 15..30 gives 10..30.
		if(getStart().after(newLicTime[0]))
			validityTime[0] = newLicTime[0];
		if(getFinish().before(newLicTime[1]))
			validityTime[1] = newLicTime[1];
		return;
	}
}
