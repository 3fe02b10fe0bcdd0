package Main.Classes.Util;

import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * 
 *
 * This class is for all time formatting needs
 *
 */ 
public class TimeUtils
{
	/**
	 * @param AT - alarm time
	 * @param LastGenTime - last generation time
	 * returns true is need to start
	 * @throws Exception 
	 */
	public static boolean isItTimeToDoSmth(long AT, long LastGenTime) throws Exception
	{
		// 86,400,000 ms, which fits in an int before widening.
		final long MSECInDay = 24*3600*1000;
		
		long now = new Date().getTime();
		
		// An alarm still ahead today is moved back one day, so AT is always the most recent alarm
		// at or before now.
		if (AT> now)
		{
			// alarm time is still ahead today, so compare against the previous day's alarm
			AT-= MSECInDay;
			System.out.println("Alarm time is - 24h and is "+AT+ "\n");
		}
		
		// This is the same as LastGenTime <= AT. Example: alarm 08:00, now 10:00, last run 07:00
		// gives 3h >= 2h, so true. With a last run at 09:00 it gives 1h >= 2h, so false.
		if (now-LastGenTime >= now-AT)
		{
			System.out.println("(now - LastGenTime) >= (now - AT) is "+(now - LastGenTime)+">="+(now - AT)+"\n");
			return true;
		}
		
		return false;
	}
	
	
	/**
	 * Shared by all getters. Every getter except getDateMMyy replaces it, so a format given to
	 * setDateFormat is lost on the next call.
	 */
	static SimpleDateFormat dateFormatter = null;
	
	public static void setDateFormat(SimpleDateFormat f)
	{
		dateFormatter = f;
	}
	
	public static String getCurrentTimeHHmmss() {
		
		Date dateNow = new Date();
		dateFormatter = new SimpleDateFormat("HHmmss");
		return dateFormatter.format(dateNow);
	}

	public static String getCurrentDateMMdd() {
		
		Date dateNow = new Date();
		dateFormatter = new SimpleDateFormat("MMdd");
		return dateFormatter.format(dateNow);
	}

	public static String getDateMMyy() {
		
		Date dateNow = new Date();
		SimpleDateFormat dateFormatter = new SimpleDateFormat("MMyy");
		return dateFormatter.format(dateNow);
	}
	
	/**
	 * Formats as yyyyMMddkkmmss
	 * @return String - full date of now, formated yyyyMMddkkmmss
	 */
	public static String getFullCurrentDate() {

		Date dateNow = new Date();
		// "kk" is hour 1-24, so midnight prints as 24.
		dateFormatter = new SimpleDateFormat("yyyyMMddkkmmss");
		return dateFormatter.format(dateNow);
		
	}
	
	/**
	 * Formats as yyyyMMdd
	 * @return String - full date of now, formated yyyyMMdd
	 */
	public static String getCurrentDateyyyyMMdd() {

		Date dateNow = new Date();
		dateFormatter = new SimpleDateFormat("yyyyMMdd");
		return dateFormatter.format(dateNow);
		
	}
	
	/**
	 * Formats as yyyyMMddkkmm
	 * @return String - full date of now, formated yyyyMMddkkmm
	 */
	public static String getCurrentDateyyyyMMddkkmm() {

		Date dateNow = new Date();
		dateFormatter = new SimpleDateFormat("yyyyMMddkkmm");
		return dateFormatter.format(dateNow);
		
	}
}
