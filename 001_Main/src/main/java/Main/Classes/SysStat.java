/*
 * Keeps running totals per statistic key and logs them as a sorted, aligned table. AddStat adds
 * each sample to a sum and a call count under a lock, and Get reads a sum back. A Swing timer
 * created in Start calls PrintStat every statisticsPrintingInterval seconds; that print is skipped
 * when nothing was added since the last one. Stop stops the timer and always prints the totals a
 * final time.
 */
package Main.Classes;

import Main.Interfaces.iPluginHolder;
import Main.Interfaces.iSysStat;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.locks.ReentrantLock;

import javax.swing.Timer;

import org.apache.log4j.Logger;

public class SysStat extends BasePlugin implements iSysStat {

	private static final Logger Log4 = Logger.getLogger(SysStat.class);
	
	//TODO: add cleaning procedure - when value is not update for a while
	class Value{
		/**
		 * Running total of every value added for one key, next to the number of AddStat calls that
		 * added them; the constructor counts the first sample, so callCnt starts at 1.
		 */
		long sum = 0;
		long callCnt = 0;
		
		public Value(long s){
			Add(s);
		}
		
		public void Add(long s){
			sum += s;
			callCnt++;
		}
	}
	
	HashMap <String, Value> values = new HashMap<String, Value>(0); 
	private ReentrantLock stateArrayLock = new ReentrantLock();
	
	/**
	 * Length of the longest key ever added; it only grows, so every printed row lines up with it.
	 */
	int maxKeyLength = 0;

	@Override
	public void AddStat(String key, long value) {
		stateArrayLock.lock();
		Value v = values.get(key);
		if(v!=null){
			v.Add(value);
		}else{
			v = new Value(value);
			values.put(key,v);
			int len = key.length();
			// Only a new key can widen the column, so this check sits in the new-key branch alone.
			if(maxKeyLength<len) maxKeyLength = len;
		}
		stateArrayLock.unlock();
		thereWereChanges = true;
	}

	boolean thereWereChanges = false;
	
	@Override
	public int getPriority() {
		return 1;
	}

	@Override
	public String getShortName() {
		return "SystemStatistics";
	}


	/**
	 * Seconds between periodic prints, one hour by default; 0 means Start creates no timer.
	 */
	int statisticsPrintingInterval=60*60;

	@Override
	public int getStatisticsPrintingInterval() {
		return statisticsPrintingInterval;
	}

	@Override
	public void setStatisticsPrintingInterval(int statisticsPrintingInterval) {
		this.statisticsPrintingInterval = statisticsPrintingInterval;
		if (timer != null){
			// A zero interval stops the timer but keeps the object, so a later nonzero value
			// restarts it; 120 becomes a 120000 ms initial and repeat delay.
			if (statisticsPrintingInterval == 0) {
				timer.stop();
				return;
			}
			statisticsPrintingInterval *= 1000;
			timer.setInitialDelay(statisticsPrintingInterval);
			timer.setDelay(statisticsPrintingInterval);
			timer.restart();
		}
	}
	
	private Timer timer = null; 

	@Override
	public void Start(iPluginHolder ph) throws Exception {
		super.Start(ph);

		// The timer is built only once, and only for a nonzero interval.
		if ( statisticsPrintingInterval!=0 && timer == null) {
			timer = new Timer(statisticsPrintingInterval*1000, new ActionListener(){
				@Override
				public void actionPerformed(ActionEvent evt) {
					PrintStat(true); //skips if there were no changes since last print
				}
			});
			timer.start();
		}

		
	}


	@Override
	public void Stop() {
		if (timer != null){
			timer.stop();
			timer = null;
		}
		// Printed without the change check so totals added since the last periodic print are still
		// logged at shutdown.
		PrintStat(false); //forced print
		super.Stop();
	}

	
	private class Pairs{
		public String str; 
		public Value val;
		public Pairs(String str, Value val){
			this.str=str; 
			this.val=val;
		}
	}
	
	@Override
	public void PrintStat(boolean maySkipIfNoChanges) {
		if(maySkipIfNoChanges){
			if(!thereWereChanges) return;
		}
		if(values.isEmpty())
			return;
		stateArrayLock.lock();
		// Entries are copied and sorted while the lock is held, so AddStat cannot change the map
		// mid-print.
		Set<Map.Entry<String,Value>> entrySet = values.entrySet();
		ArrayList <Pairs> arr = new ArrayList <Pairs>();
		for (Map.Entry<String,Value> me : entrySet) {
			arr.add(new Pairs(me.getKey(),me.getValue()));
		}
		//sort
		boolean sorted = false; 
		// Bubble sort by key in ascending String.compareTo order; passes repeat until one makes no
		// swap.
		while(!sorted){
			sorted = true;
			for (int i=0; i<arr.size()-1;++i){
				if(arr.get(i).str.compareTo(arr.get(i+1).str)>0){
					//swap
					Pairs forSwap = arr.get(i);
					arr.set(i,arr.get(i+1));
					arr.set(i+1, forSwap);
					sorted = false;
				}
			}
		}
		if(!entrySet.isEmpty()){
			Log4.info("-------------------------------------------------");
			Log4.info("  Accumulated System Statistics Start");
			String spaces = new String("                                : ");
			for (Pairs pair : arr){
				//padding for better view
				int offset = spaces.length() - 3 - maxKeyLength + pair.str.length();
				String space;
				if (offset < 0) space = new String(": ");
				else space = spaces.substring(offset); 
				Log4.info(pair.str +space+pair.val.sum+" ("+pair.val.callCnt+")");
			}
			Log4.info("   Accumulated System Statistics End");
			Log4.info("-------------------------------------------------");
		}
		stateArrayLock.unlock();
		thereWereChanges = false;
	}

	@Override
	public long Get(String key) {
		stateArrayLock.lock();
		try {
			Value v = values.get(key);
			if(v == null) {
				// An unknown key yields -1, not 0.
				return -1;
			}else{
				return v.sum;
			}
		} finally {
			stateArrayLock.unlock();
		}
	}


}
