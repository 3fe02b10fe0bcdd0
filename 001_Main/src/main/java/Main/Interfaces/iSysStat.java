/*
 * Collects named long statistics and prints them tersely or verbosely, at a printing interval that
 * can be set.
 */
package Main.Interfaces;

public interface iSysStat {
	public void AddStat(String StatName, long StatValue);
	public long Get(String statName);
	public void PrintStat(boolean verbose); // complex statistics printing routine
	public void setStatisticsPrintingInterval(int timeout);
	public int getStatisticsPrintingInterval();
}
