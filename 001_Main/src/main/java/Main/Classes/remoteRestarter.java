package Main.Classes;

import Main.Classes.Util.systemExit;
import Main.Interfaces.iPluginHolder;
import Main.Interfaces.iremoteRestarter;

public class remoteRestarter extends BasePlugin implements iremoteRestarter
{
	 private String SECTION = "Restarter";
	 private String KEY = "Run" ;
	 
	/* (non-Javadoc)
	 * @see Main.Classes.BasePlugin#Start(Main.Interfaces.iPluginHolder)
	 */
	@Override
	public void Start(iPluginHolder ph) throws Exception {
		super.Start(ph);
	}

	/* (non-Javadoc)
	 * @see Main.Interfaces.iPlugin#getPriority()
	 */
	@Override
	public int getPriority() {
		return 15;
	}


	/* (non-Javadoc)
	 * @see Main.Classes.BasePlugin#getShortName()
	 */
	@Override
	public String getShortName() {
		
		return "RemoteRestarter";
	}


	@Override
	public void RestartNow() {
		try
		{
			String strWhatToRun = null;
	   		// The command to launch is read from key "Run" in section "Restarter". A missing key
	   		// falls through to the error exit below.
	   		if ((strWhatToRun = getParam().getKeyValue(SECTION, KEY, null)) == null){
	   			throw new Exception();
	   		}
	            
            Runtime rt = java.lang.Runtime.getRuntime();
            rt.gc();
            // The command is launched with this process's output, so it outlives this process, which
            // ends immediately with status 1 without waiting for it.
            new ProcessBuilder(strWhatToRun.trim().split("\\s+")).inheritIO().start();
            System.exit(1);		
            
	   	} catch (Exception e) {
	   		systemExit.setDoWait(false);
	   		systemExit.exit("Unable to run Restarter.jar. Please check ini file. Section "+SECTION);
	   	}
	}
}
