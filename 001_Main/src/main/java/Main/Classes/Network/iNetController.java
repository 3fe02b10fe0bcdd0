package Main.Classes.Network;

import java.io.IOException;

/**
 * Contract for file-transfer modules. The constants name a config section and the keys read for
 * the connection.
 */
public abstract interface iNetController
  {
    public static final String SECTION_FTP = "ftp";
    public static final String KEY_REMOTE_UPLOAD_PATH = "remoteuploadpath";
    public static final String KEY_REMOTE_DOWLOAD_PATH = "remotedownloadpath";
    public static final String KEY_USER = "user";
    public static final String KEY_PASS = "pass";
    public static final String KEY_HOST = "host";
    public static final String KEY_PORT = "port";

    /**
     * Numeric ids of the module types.
     */
    public static class IdList
    {
      public static final int FTPModule = 0; 
      public static final int HTTPModule = 1;
    }

    public abstract boolean RecognizeDate(int value);
/*
    I/O-operation, is necessary to take parameters from the config file for the connection to
    server and connects
*/
    public abstract void connectToServer()
    throws IOException;
/*
    I/O operation, terminate the connection to the server
 */
    public abstract void disconnectFromServer()
      throws IOException;
/*
    I/O operation, downloads from a server subdirectory destination, stored in an array fileNames , to the host local subdirectory strLocalDirectory
 */
    public abstract int download(String[] fileNames, String destination, String strLocalDirectory)
      throws Exception;
/*
    I/O operation, uploading files from a local directory on the host strLocalDirectory to a subdirectory on the server destination
 */
    public abstract boolean upload(String strLocalDirectory, String destination)
      throws Exception;
/*
    I/O операция, получает список файлов в указанном каталоге
 */
    public abstract String[] getRemoteDirectoryContent(String directory)
      throws Exception;
/*
    checks whether the connection with the server is established
 */
    public abstract boolean isConnected();
  }
