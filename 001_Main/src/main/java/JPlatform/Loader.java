/*
 * Boots the platform from the command line. main answers a help request, settles the working
 * directory through DiskTools, copies the ini, meta and log4j files into it and configures log4j.
 * It then hands the final arguments to one shared PluginHolder and starts a thread running run.
 * run installs a process-wide handler for uncaught exceptions, starts the holder and loops on
 * console commands until quit. The logger and the holder are static, created on first use and
 * shared between main and the loader thread.
 */
package JPlatform;

import Main.Classes.PluginHolder;
import Main.Classes.Util.DiskTools;
import Main.Classes.Util.systemExit;

import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.util.Properties;
import java.util.Scanner;

import org.apache.commons.io.FileUtils;
import org.apache.log4j.LogManager;
import org.apache.log4j.Logger;
import org.apache.log4j.PropertyConfigurator;
import org.apache.log4j.xml.DOMConfigurator;

public class Loader implements Runnable
{
  /**
   * Parent folder name for the default working path when no workpath argument is given;
   * configureWorkingDirectory appends the current directory's name to it.
   */
  private final static String defaultCompanyWorkingPath = "Acme-Soft";
    
  private static Logger               log;
  /**
   * Created on first use, so any static method can log before main has done its setup.
   */
  private static Logger getLogger()
  {
    if (log == null)
    {
      log = Logger.getLogger(Loader.class);
    }
    return log; 
  } 
  private static PluginHolder pluginHolder;

  /**
   * 
   * @param args - передаваемые аргументы
   */
  public static void main(String args[])
  {
    getLogger().info("Starting JPlatform\n");
    // A help request prints usage and ends main before anything is configured or started.
    if(printUsage(args))
        return;
    // The working directory is settled first, because the ini and log4j steps below read and copy
    // files relative to DiskTools.getPath().
    configureWorkingDirectory(args);
    // If the ini copy fails, the error is only logged and the original arguments are handed on
    // unchanged. The ini is copied first, so log4j can take ${...} values from it.
    if(DiskTools.isAlreadyConfigured())
        try {
            args = configureIniFileLocation(args);
        } catch (IOException e) {
            getLogger().error("Parameters gile is not inited correcrly",e);
        }
    configureLog4jFileLocation();
    // The holder receives the possibly rewritten arguments, so when the ini step ran, inifile
    // points at the copy in the working directory.
    getPluginHolder().setStartArguments(args);
    Runnable r = new Loader();
    // The new thread is non-daemon, so the JVM keeps running the command loop after main returns.
    Thread t = new Thread(r);
    t.start();
  }
  
  /**
   * Chooses the working directory only once: if DiskTools already has one, it is kept. Otherwise
   * the workpath command-line parameter decides, and without it the default folder plus the
   * current directory's name is used.
   */
  public static void configureWorkingDirectory(String[] args)
  {
      if (!DiskTools.isAlreadyConfigured())
      {   
        // check path if passed as command line argument
        getPluginHolder().setStartArguments(args);
        getLogger().debug("DiskTools is not configured yet.");
        String workPath = DiskTools.getCmdLineParam(DiskTools.WORKPATH);
        if (workPath != null)
        {
          getLogger().debug("'workpath' argument exists.");
          // An absolute path, such as "/data" or the drive-letter path "C:\data", goes to setPath;
          // anything else goes to init.
          if (new File(workPath).isAbsolute() || (workPath.length() > 1 && workPath.charAt(1) == ':'))
          {
              DiskTools.setPath(workPath);
          }
          else
          {
              DiskTools.init(workPath);
          }
        }
        else
        {
            getLogger().debug("'workpath' argument does not exist.");
            // use default
            File file = new File("");
            // File("") resolves to the current directory; started in /opt/app, folderName is "app"
            // and the working path becomes the default folder followed by "/app".
            file = new File(file.getAbsolutePath());
            String folderName = file.getName();
            DiskTools.init(defaultCompanyWorkingPath + "/" + folderName);
        }
      }
      else
      {
          getLogger().debug("DiskTools is Configured.");
      }
      
      // getCanonicalPath touches the file system, so it is only called when debug logging is on;
      // an IOException there is logged and ignored.
      if (getLogger().isDebugEnabled())
      {
          
          try
          {
              getLogger().debug("Working directory: " + DiskTools.getPath()
                      + " (full - [" + new File(DiskTools.getPath()).getCanonicalPath() + "]");
          }
          catch (IOException e)
          {
              getLogger().error("Error checking work path existance");
          }
      }
  }
  
  /**
   * Ensures the ini and its meta file exist in the working directory and returns the arguments
   * with inifile pointing at that copy. Sources come from inifile= and inimeta= arguments,
   * defaulting to the standard names in the current directory, and an existing copy in the working
   * directory is never overwritten. A failed ini copy or path lookup is rethrown; a failed meta
   * copy is only logged.
   */
  public static String[] configureIniFileLocation(String[] args) throws IOException 
  {
      // The test is false only for a null args, which becomes an empty array.
      if(!(args instanceof String[]))
          args = new String[]{};
      String ini = "SystemParameters.ini";
      String meta = "SystemParameters.ini.meta";
      int inifileparameterid = -1;
      for(int i=0;args != null && i<args.length; i++)
      {
          // substring(8) drops eight characters, the length of both "inifile=" and "inimeta=", so
          // inifile=my.ini gives my.ini; when several arguments match, the last one wins.
          if(args[i].contains("inifile"))
          {
              ini = args[i].substring(8);
              getLogger().info("Getting ini file from commamd line - ");
              getLogger().debug(args[i]);
              inifileparameterid = i;
              
          } if(args[i].contains("inimeta"))
          {
              meta = args[i].substring(8);
              getLogger().info("Getting ini metafile from commamd line - ");
              getLogger().debug(args[i]);
            
        }
      }
        
      
      getLogger().debug("INI file path is not set in parameters");
      File resFile = new File(ini);
      File metaFile = new File(meta);
      // Only the source's file name is kept, so inifile=conf/a.ini is copied into the working
      // directory as a.ini.
      File iniTarget = new File(DiskTools.getPath() + File.separatorChar
      + resFile.getName());
      File metaTarget = new File(DiskTools.getPath() + File.separatorChar
              + metaFile.getName());
      if (!iniTarget.exists())
        try
        {
          getLogger().debug("INI file does not found in the working directory. Copy it from: "
                  + resFile.getCanonicalPath());
          FileUtils.copyFile(resFile, iniTarget);
          getLogger().debug("Successfully copied: " + iniTarget.getCanonicalPath());
        }
        catch (IOException ex)
        {
          getLogger().info("Failed to copy ini file to work directory", ex);
          throw ex;
        }
      else
        try
        {
            getLogger().debug("INI file exists in the working directory [" + iniTarget.getCanonicalPath() + "]");
        }
        catch(IOException e)
        {
            getLogger().error("Failed to get path of ini file", e);
            throw e;
        }
      
      if (!metaTarget.exists())
        try
        {
          getLogger().debug("Metadata file does not found in the working directory. Copy it from: "
                  + metaFile.getCanonicalPath());
          FileUtils.copyFile(metaFile, metaTarget);
          getLogger().debug("Successfully copied: " + metaFile.getCanonicalPath());
        }
        catch (IOException ex)
        {
          getLogger().info("Failed to copy metafile to work directory", ex);
        }
      
      String [] newArgs;
      // Without an inifile argument one slot is appended: {"x"} becomes {"x", "inifile=<working
      // dir>/SystemParameters.ini"}. With one, that slot is overwritten in the caller's own array.
      if(inifileparameterid < 0)
      {
          newArgs = new String[args.length+1];
          System.arraycopy(args, 0, newArgs, 0, args.length);
          inifileparameterid = newArgs.length-1;
      }
      else
          newArgs = args;
      newArgs[inifileparameterid] = "inifile="+iniTarget.getAbsolutePath();
      return newArgs;
  }
  
  /**
   * Makes sure a log4j configuration is in the working directory and loads it, preferring
   * log4j.xml over log4j.properties. Values from SystemParameters.ini in the working directory are
   * made available to either format. If neither configuration file is present, log4j is not
   * configured here.
   */
  public static void configureLog4jFileLocation()
  {
    // check log4j file - if not exist - copy default

    
    /* try to get configuration */  
	    File paramPropFile = new File(DiskTools.getPath()+ "/log4j.properties");
	    File paramXMLFile = new File(DiskTools.getPath()+ "/log4j.xml");
    try
    {
      // log4j.properties is sought only when log4j.xml is in neither the working directory nor the
      // current directory.
      if ( !copyFile("log4j.xml") ) {
        copyFile("log4j.properties");
      }
    }
    catch (IOException ex)
    {
      getLogger().info("Failed to copy log4j Configuration file", ex);
    }
    // work.dir is set only when not already given as a system property, so log4j configurations
    // can refer to ${work.dir}.
    String workdir =  System.getProperty("work.dir");
    if(workdir == null)
        System.setProperty("work.dir", DiskTools.getPath());
    
    File ini = new File(DiskTools.getPath()+ "/SystemParameters.ini");
    if (paramXMLFile.exists())
    {
    	if(ini.exists())
		{
			try
			{
			    Properties props  = new Properties();
	            try (FileReader fr = new FileReader(ini))
	            {
	                props.load(fr);
	            }
			    // The anonymous subclass resolves ${...} placeholders in the XML against the ini
			    // properties as well.
			    DOMConfigurator configurer = new DOMConfigurator()
			    {
	                protected String subst(String value)
	                {
	                    return subst(value, props);
	                }
			    };
			    configurer.doConfigure(paramXMLFile.getAbsolutePath(),LogManager.getLoggerRepository());
			}
			catch (Exception e)
			{
			    // log4j may be unconfigured at this point, so the message goes to standard output
			    // and the success message is skipped.
			    System.out.println("Could not initialize log4j from XML: "
			            + paramXMLFile.getAbsolutePath());
			    return;
			}
		}else 
			DOMConfigurator.configure(paramXMLFile.getAbsolutePath());
    	getLogger().info("log4j is configured using XML: "
                + paramXMLFile.getAbsolutePath());
    }
    else if (paramPropFile.exists() )
    {
      try
	      {
	          Properties props  = new Properties();
	          try (FileReader fr = new FileReader(paramPropFile))
	          {
	              props.load(fr);
	          }
	          if(ini.exists())
	          {
	              Properties iniProps  = new Properties();
	              try (FileReader iniProp = new FileReader(ini))
	              {
	                  iniProps.load(iniProp);
	              }
	              // putAll lets an ini entry override a log4j.properties entry with the same key.
	              props.putAll(iniProps);
	          }
	          PropertyConfigurator.configure(props);
	      }
	      catch (Exception e)
	      {
	    	  
	    	  getLogger().error("Could not initialize log4j from ini: "
	              + paramPropFile.getAbsolutePath());
	      } 
	    	  getLogger().info("log4j is configured using "
	              + paramPropFile.getAbsolutePath());
      }
  }
  
  /**
   * Returns true when fileName is in the working directory, copying it there first from the
   * current directory if needed, and false when neither place has it. An existing copy is never
   * replaced.
   */
  private static boolean copyFile(String fileName) throws IOException {
    File paramPropFile = new File(DiskTools.getPath() + File.separatorChar + fileName);
    if (!paramPropFile.exists()) {
      getLogger().info(fileName + " file in the working directory is not found. Checking "
              + paramPropFile.getAbsolutePath());
      File resFile = new File(fileName);
      if(!resFile.exists())
      {
        getLogger().info(fileName + " file was not found inside installation directory either. Checking "
                + resFile.getAbsoluteFile());
        return false;
      }
      else 
      {
        getLogger().info("Copy from: " + resFile.getAbsolutePath());
        FileUtils.copyFile(resFile, paramPropFile);
        getLogger().info("Copying successful, will work with this log4j configuration file: "
                + paramPropFile.getAbsolutePath());
      }
    }
    return true;
  }
  
  /**
   * Lazily creates the single holder shared by main, configureWorkingDirectory and the loader
   * thread.
   */
  private static PluginHolder getPluginHolder()
  {
    if (pluginHolder == null) 
    {
        pluginHolder = new PluginHolder();
    }
    return pluginHolder;
  }

  /**
   * The handler is installed before the holder starts, so an uncaught exception in any thread ends
   * the process through systemExit.
   */
  public void run() //запуск всех основных сервисов (держателей)
  { 
      //-- Set defaults uncaughtExceptionHandler
      Thread.setDefaultUncaughtExceptionHandler(new Thread.UncaughtExceptionHandler()
      {
        public void uncaughtException(Thread t, Throwable e)
        {
            String error = e.getMessage();
            // Scanner.nextLine throws with this message when standard input is closed, so a closed
            // console does not end the process.
            if(error != null && error.contains("No line found"))
                return;
          systemExit.exit("Uncaught Exception in loader thread: ", e);
        }
      });      
      // Start Service Holder
      getPluginHolder().Start();
      
      //-- Loader run in command loop until break out
      String cmdUsage = "Type command and then press <Enter>.\nSupported commands are:\n"
                          + "r - restart without exiting, apply new parameters from ini file\n"
                          + "q - quit/exit\n";            
      Scanner in = new Scanner( System.in );
      while (true)
      {    
          System.out.println(cmdUsage);
          // Blocks until a line is typed; commands are matched ignoring case, so R and Q work as
          // well.
          String cmd = in.nextLine();
          
          if(cmd.compareToIgnoreCase("r") == 0)
          {
              // 1. Restart all
              System.out.println("Do restart");
              // The loop continues after a restart, so more commands can follow.
              getPluginHolder().Restart();
              continue;
          }
          
          if(cmd.compareToIgnoreCase("q") == 0)
          {
              // force exit
              System.out.println("Preparing to exit");
              // Plugins are stopped before the process exit is requested.
              getPluginHolder().Stop();
              systemExit.setDoWait(false);
              systemExit.exit("Exit");  
              continue;
          }
          
          // default
          System.out.println(cmdUsage);
      }
  }
  
  /**
   * Returns true, after printing usage, when any argument, trimmed and ignoring case, is help,
   * /help, -help or ?; main then returns at once.
   */
  static boolean printUsage(String[] args)
  {
      boolean helpReqFound = false;
      for(String arg:args)
      {
          String normalized = arg.toLowerCase().trim();
          if(normalized.equalsIgnoreCase("help")
                  || normalized.equalsIgnoreCase("/help")
                  || normalized.equalsIgnoreCase("-help")
                  || normalized.equals("?"))
            {
              helpReqFound = true;
              break;
          }
      }
      if(!helpReqFound)
          return false;
      System.out.println(
              "Usage\n"
                + ":help or ? - show this help\n"
              + "inifile=NameOfIniFile - default ini file (SystemParameters.ini) could be substituted with another one. Please no spaces aroun '='. Put file name into quotation marks, if it contains spaces.\n\n\n");
      return true;
  }
}
