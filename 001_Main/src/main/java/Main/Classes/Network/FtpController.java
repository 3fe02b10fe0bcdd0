/*
 * Moves files between local paths and an FTP server through Apache Commons Net's FTPClient. Start
 * reads host, port, user and pass from the ftp section of the plugin parameters. If any of them is
 * missing, connectToServer throws, and the transfer methods log a warning and return 0, false or
 * null. connectToServer has to succeed before download, upload or listing, which share one client
 * under one lock. A download counts only after the remote file has also been deleted, so each file
 * is moved rather than copied.
 */
package Main.Classes.Network;

import Main.Classes.BasePlugin;
import Main.Interfaces.iPluginHolder;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.concurrent.locks.ReentrantLock;

import org.apache.commons.net.ftp.FTP;
import org.apache.commons.net.ftp.FTPClient;
import org.apache.commons.net.ftp.FTPConnectionClosedException;
import org.apache.commons.net.ftp.FTPReply;
import org.apache.log4j.Logger;

public class FtpController extends BasePlugin implements iNetController {
	private static final Logger Log4 = Logger.getLogger(FtpController.class);
	/**
	 * Serializes download, upload and listing on the single FTPClient; connect and disconnect do
	 * not take it.
	 */
	private ReentrantLock MainLock = new ReentrantLock();
	private String szhost=null;
	private String szuser=null;
	private String szpass=null;
	private String szport=null;
	private boolean isInitialized = false;
	private String notInitializedMessage = "";
	
	private FTPClient ftp=null;	

	public FtpController() {	

    }

	@Override
	public void Start(iPluginHolder ph) throws Exception {
		super.Start(ph);

		this.szhost = getParam().getKeyValue("ftp", "host", null);
		this.szport = getParam().getKeyValue("ftp", "port", null);
		this.szuser = getParam().getKeyValue("ftp", "user", null);
		this.szpass = getParam().getKeyValue("ftp", "pass", null);
		notInitializedMessage = String.format("FTP parameters are not set in parameters file. Module will be switched off. \n\rTo switched on module set the follow parameters: \n\r%s.%s, %s.%s, %s.%s, %s.%s.",
				"ftp", "host", "ftp", "port", "ftp", "user", "ftp", "pass");
		// All four settings must be present; the port stays as text until connectToServer parses
		// it.
		if (this.szhost != null && this.szuser != null && this.szpass != null && this.szport != null)
			isInitialized = true;
		else {
			Log4.warn(notInitializedMessage);
			isInitialized = false;
		}
	}

	@Override
	public boolean RecognizeDate(int ID) {
		if (ID==0)
			return true;
		return false;
	}

	@Override
	public int getPriority() {
		return 60;
	}
	
	@Override
	public String getShortName() {
		return "FtpController";
	}

	@Override
	public boolean isConnected() {
		if (ftp!=null && ftp.isConnected())
			return true;
		return false;
	}
	
	@Override
	public void connectToServer() throws IOException {	
		try {
			if (!isInitialized)
				throw new IOException(notInitializedMessage);
			// The client is created once and reused; if it is still connected, the method returns
			// without logging in again.
			if (ftp==null)
				ftp = new FTPClient();	
			if (isConnected())
				return;
			ftp.connect(szhost, Integer.parseInt(szport));
			Log4.info("Connected to " + szhost + ".");
			int reply = ftp.getReplyCode();
		    // A reply outside the 2xx range after connecting means the server refused, so the
		    // socket is closed before throwing.
		    if(!FTPReply.isPositiveCompletion(reply)) 
		    {  
		        ftp.disconnect();  
		        throw new IOException("Ftp refused connection");
		    }
		    if(!ftp.login(szuser, szpass)) {
		    	ftp.disconnect();
		    	throw new IOException("Login or password not accepted");
		    }
		    // Binary mode transfers file bytes unchanged, without line-ending conversion.
		    ftp.setFileType(FTP.BINARY_FILE_TYPE);
		}
		catch (IOException e) {
			// On any failure above, a still-open connection is closed and a new IOException
			// carrying only the message is thrown.
			if(ftp != null && ftp.isConnected()) {
		      try {
		        ftp.disconnect();
		      } catch(IOException f) {
		        // do nothing
		      }
		    }			
			throw new IOException(e.getMessage());
		}
	}

	@Override
	public int download(String [] files, String localPathToDownload, String remotePathToDownload) throws Exception {
		MainLock.lock();
		int countDownloaded = 0;
		try {
			if (!isInitialized) {
				Log4.warn(notInitializedMessage);
				return countDownloaded;
			}
			// Each file is handled on its own: a failure is logged and the loop goes on, so the
			// returned count can be lower than files.length.
			for(String fileName : files) {
				try {
					String fullRemoteFileName = remotePathToDownload + "/" + fileName;
					String fullLocalFileName = localPathToDownload + "/" + fileName;
					File copyFile = new File(fullLocalFileName);
					// An existing local file is not overwritten; that name is logged and skipped.
					if(copyFile.exists()){
						throw new Exception (String.format("File %s already exists.", fullLocalFileName));
					}
					OutputStream output = new FileOutputStream(fullLocalFileName);
					Log4.debug("Try download remote file " + fullRemoteFileName + " to "  + fullLocalFileName);
					boolean wasDownloaded = false;
					// The stream is closed first, and the partial local file is deleted when
					// retrieveFile returns false or throws.
					try {
						wasDownloaded = ftp.retrieveFile(fullRemoteFileName, output);
					} finally {
						output.close();
						if (!wasDownloaded)
							copyFile.delete();
					}
					if (!wasDownloaded) {
						throw new Exception ("Error retrieving file \"" + fullRemoteFileName + "\" to local path \"" + localPathToDownload + "\"");
					}
					// Deleting the remote file is part of success. If the delete fails, the local
					// copy is removed so the file stays only on the server.
					boolean wasDeleted = ftp.deleteFile(fullRemoteFileName);
					if(!wasDeleted){ // If file cannot be deleted from ftp server, the local copy is removed
						copyFile.delete();
						throw new Exception (String.format("File %s was not download. Reason: cannot delete this file from FTP server.", fullRemoteFileName));
					}
					countDownloaded++;
				} catch (FTPConnectionClosedException cce) {
					Log4.warn("FTP connection was closed, when download files", cce);
				} catch (Exception e) {
					Log4.warn("FTP connection error", e);
				}
			}
			Log4.info("Downloaded " +countDownloaded+ " files.");
			return countDownloaded;
		}
		catch (Exception e) {
			throw new Exception ("Error when download content: "+e.getMessage());
	    }
		finally {
			MainLock.unlock();
		}
	}

	@Override
	public boolean upload(String fullFileName, String remoteUploadDirectory) throws Exception {
		MainLock.lock();
		InputStream input = null;
		try {
			if (!isInitialized) {
				Log4.warn(notInitializedMessage);
				return false;
			}
			input = new FileInputStream(fullFileName);
			String fileName = new File(fullFileName).getName();
			// The remote name is the directory plus the local base name: /data/a.txt with
			// directory out becomes out/a.txt.
			boolean wasUploaded = ftp.storeFile(remoteUploadDirectory + "/" + fileName, input);
			if(wasUploaded) {
				return true;
			}
			Log4.warn(String.format("Unable to upload file %s to ftp. Check ftp settings and file exitence.", fullFileName));
		} catch (Exception e) {
			throw new Exception ("Error when upload files: " + e.getMessage());
		} finally {
			// The input is closed whether the store succeeded, failed or threw, and the lock is
			// released either way.
			if(input != null) {
				input.close();
			}
			MainLock.unlock();
		}
		return false;
	}
	
	@Override
	public void disconnectFromServer() throws IOException {
		if (!isInitialized) {
			Log4.warn(notInitializedMessage);
			return;
		}
		try {
			if (isConnected()) {
				ftp.disconnect();
				Log4.debug("Disconnected with " + this.szhost);
			}
		}
		catch (IOException e) {
			throw new IOException ("Disconnect failed: " + e.getMessage());
		}
	}

	@Override
	public void Stop(){	
		super.Stop();
		// Disconnect errors are logged so that stopping the plugin still completes.
		try {
			disconnectFromServer();
		} catch (IOException e) {
			Log4.error("Error stopping FTP Controller", e);
		}
	}
  
	@Override
	public String[] getRemoteDirectoryContent(String remoteDirectory) throws Exception {
		MainLock.lock();
		String []fileList=null;
		try {
			if (!isInitialized) {
				Log4.warn(notInitializedMessage);
				return null;
			}
			// listNames can return null; that is logged as 0 files and returned as null.
			fileList = ftp.listNames(remoteDirectory);
			int countFiles = 0;
			if (fileList != null)
				countFiles = fileList.length;
			Log4.info(String.format("Found %d files in directory %s.", countFiles, remoteDirectory));
			if (countFiles != 0) {
				String result = "";
				for (String f : fileList) {
					result += f + "; ";
				}
				Log4.debug("Downloaded files: " + result);
			}
			for (int i = 0; fileList != null && i < fileList.length; i++) {
				fileList[i] = fileList[i].substring(fileList[i].lastIndexOf("/")+1);
				fileList[i] = fileList[i].substring(fileList[i].lastIndexOf("\\")+1);
			}
			return fileList;
		}
		catch (IOException e) {
			throw new IOException (e.getMessage());
		}
		finally {
			MainLock.unlock();
		}
	}
}
