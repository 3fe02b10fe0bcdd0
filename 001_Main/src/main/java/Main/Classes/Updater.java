/*
 * Downloads an update archive once, at a configured day, hour and minute of the current month.
 * Start schedules one FetchFile task on a java.util.Timer from the UPDATER section's DAY, HOUR and
 * MINUTE keys. When it runs, the task rechecks the clock against those keys, saves the body of the
 * configured URL to a local jar and checks that the file reads as a zip archive. Only a good
 * archive ends the process, after launching Updater.jar on Windows.
 */
package Main.Classes;

import Main.Interfaces.iPluginHolder;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.Timer;
import java.util.TimerTask;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import org.apache.log4j.Logger;

public class Updater extends BasePlugin {

	private static final Logger Log4 = Logger.getLogger(Updater.class);
	private FetchFile m_FetchFile = null;
	private Timer timer = null;
	
	private static final String szSectionName = "UPDATER";
	private static final String szDAY = "DAY";
	private static final String szHOUR = "HOUR";
	private static final String szMINUTE = "MINUTE";
	private static final String szHOST = "URL";
	
	final class FetchFile extends TimerTask
	{
		private OutputStream osFile = null;
		/**
		 * Relative to the working directory; each fetch overwrites this file.
		 */
		private String szPathAndName = "./Received/update.jar";
		InputStream isFromServer = null;
		
		@Override
		public void run() {
			
			// The keys are read again here, so a changed setting can stop a task scheduled with
			// older values.
			if( CheckForPast() == false )
				return;
			
			Log4.info("Updater is fetching file");
	
			FetchFileFromUrl();
		}
		

		private boolean CheckForPast()
		{
			Calendar m_cal = new GregorianCalendar();
			// The run goes ahead only if the current day, hour and minute are each no later than
			// the configured values and the second is exactly 0.
			if( m_cal.get(Calendar.DAY_OF_MONTH) > Integer.parseInt( getParam().getKeyValue(szSectionName, szDAY, null) ) )
				return false;
			if( m_cal.get(Calendar.HOUR) > Integer.parseInt( getParam().getKeyValue(szSectionName, szHOUR, null) ) )
				return false;
			if( m_cal.get(Calendar.MINUTE) > Integer.parseInt( getParam().getKeyValue(szSectionName, szMINUTE, null) ) )
				return false;
			if( m_cal.get(Calendar.SECOND) > 0 )
				return false;
			
			return true;
		}
		
		private void FetchFileFromUrl()
		{
			try {
				
				// Missing parent directories are created first so FileOutputStream can open the
				// file.
				new File(szPathAndName).getParentFile().mkdirs();
				osFile = new FileOutputStream(szPathAndName);
				String szProtocol;
				URL url = new URL( getParam().getKeyValue(szSectionName, szHOST, null) );
				szProtocol = url.getProtocol();
				// Any other URL scheme throws before a connection is opened, and the catch below
				// logs it.
				if (!szProtocol.equals("http") && !szProtocol.equals("https"))
					throw new IllegalArgumentException("URL must use 'http:' or 'https:' protocol");
				// an HTTP/1.1 GET; the body alone goes into the file
	            isFromServer = url.openStream();
	            // The body is copied in 1 MiB chunks until read returns -1 at end of stream.
	            byte[] buffer = new byte[1048576];
	            int bytes_read;
	            while((bytes_read = isFromServer.read(buffer)) != -1)
	            {
	            	osFile.write(buffer,0,bytes_read);
	            }
	            isFromServer.close();
	            osFile.close();
	            
	            // A failed check leaves the file in place and only logs an error, so the process
	            // keeps running.
	            if( CheckFile() == true )
	            {
					Log4.info("Updater - system received shut down request");
					String os = System.getProperty("os.name");
					os = os.toUpperCase();
					Runtime rt = Runtime.getRuntime();
					rt.gc();
					if (os.contains("WINDOWS"))
					{
						// Only Windows launches an external process; on every OS the JVM then
						// exits with status 1.
						rt.exec("./jre/bin/java -classpath ./jre/lib/*; -jar Updater.jar");
					} 
					else if(os.contains("LINUX"))
					{
					}
					System.exit(1);
	            }
	            else
	            {
					Log4.error("Error retreiving file from host, file is corrupted");
	            } 
	            
			} catch (Exception e) {
				Log4.error("Error retreiving file from host",e);
			} finally {
				try {
					if (isFromServer != null)
						isFromServer.close();
				} catch (IOException e) {
				}
				try {
					if (osFile != null)
						osFile.close();
				} catch (IOException e) {
				}
			}
		}
		
		private boolean CheckFile()
		{
			ZipInputStream in = null;
			try {
				in = new ZipInputStream(new FileInputStream( szPathAndName ));
				// Reading each entry through checks its CRC (a ZipException when it does not match);
				// an entry's CRC is only known once it has been read.
				ZipEntry entry;
				int entries = 0;
				while ((entry = in.getNextEntry()) != null) {
					// Reading each entry fully is what makes the CRC check run for it.
					in.readAllBytes();
					entries++;
				}
				// An archive with no entries counts as invalid, as does any exception while
				// reading.
				return entries > 0;
			} catch (Exception e) {
			}
			finally
			{
				try {
					if (in != null)
						in.close();
				} catch (IOException e) {
				}
			}
			return false;
		}
		
	}
	
	@Override
	public void Start(iPluginHolder ph) throws Exception {
		super.Start(ph);
		InitializeScheduler();
	}
	
	private void InitializeScheduler()
	{
		try {
			timer = new Timer("JPlatform-Updater");
			m_FetchFile = new FetchFile();
			int nDAY = 0;
			int nHOUR = 0;
			int nMINUTE = 0;

			nDAY = Integer.parseInt( getParam().getKeyValue(szSectionName, szDAY, null) );
			nHOUR = Integer.parseInt( getParam().getKeyValue(szSectionName, szHOUR, null) );
			nMINUTE = Integer.parseInt( getParam().getKeyValue(szSectionName, szMINUTE, null) );
			
			Calendar m_cal = new GregorianCalendar();
			// The calendar is lenient, so DAY 31 in a 30-day month rolls over to the 1st of the
			// next month.
			Calendar m_Calendar = new GregorianCalendar(m_cal.get(Calendar.YEAR), m_cal.get(Calendar.MONTH), nDAY, nHOUR, nMINUTE);
			// A one-shot schedule; if that time has already passed, the Timer runs the task at
			// once.
			timer.schedule(m_FetchFile, m_Calendar.getTime());
		} catch (Exception e) {
			// Missing or non-numeric DAY, HOUR or MINUTE values end up here, and no fetch is
			// scheduled.
			Log4.error("Error in updater scheduled task",e);
		}
		
	}
	
	@Override
	public int getPriority() {
		return 44;
	}

	@Override
	public String getShortName() {
		return "Updater";
	}

}
