/*
 * Ends the process: prints and logs an optional message, optionally waits for Enter, shuts down
 * the log4j repository so its appenders are closed, then calls System.exit(0). All overloads end
 * up in exit(String, boolean), and the exit code is 0 even for errors.
 */
package Main.Classes.Util;

import java.io.IOException;

import org.apache.log4j.LogManager;
import org.apache.log4j.Logger;

public class systemExit {

	static public final Logger Log	= Logger.getLogger(systemExit.class); 
	
	/**
	 * If true - wait for press Enter before exit
	 * Set this before exit
	 */
	public static boolean doWait = true;
	
	public static void setDoWait(boolean newDoWait)
	{
		doWait = newDoWait;
	}
	
	public static void exit(String msg, boolean isError)
	{
		if (msg != null && msg.length() > 0)
		{
			System.out.println(msg);
			if (isError)
				Log.error(msg); // To trace it as well
			else
				Log.info(msg);
		}
		
		if ( doWait )
		{
			System.out.println("Press <Enter> to exit");
			try{
				// Blocks until one byte of input arrives; a read failure is ignored and the exit
				// continues.
				System.in.read();
			}
			catch(IOException e) {}
		}

		//Finalize logs 
		LogManager.getLoggerRepository().shutdown();
		System.exit(0);
	}
	
	
	public static void exit(String msg) 
	{
		exit(msg, false);
	}
		
	
	public static void exit() 
	{
		exit(null, false);
	}
		
		
	public static void exit(String msg, java.lang.Throwable throwable) 
	{
		if (throwable == null)
		{
			exit(msg + ".", true);
		}
		
		// The stack trace is logged only when debug is enabled.
		if (Log.isDebugEnabled())
			Log.error("trace:", throwable);
		String txt = throwable.getMessage();
		if (txt == null || txt.length() == 0)
		{
			exit(msg + ".", true);
		}
		else
			exit(msg + ": " + txt, true);
	}
}
