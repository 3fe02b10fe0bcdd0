/*
 * Installs a packaged update: it waits five seconds, then compares the version in the version.txt
 * entry of ./Received/update.jar with ./version.txt. Only when the jar's version is newer does it
 * go further. It then extracts each file entry into ./Updates/<new version>/, copies the current
 * file to ./Backup/<current version>/, and copies the new file over the current one. Afterwards it
 * starts PCTerminal.cmd on Windows. CheckVer fills the static version fields that extraction uses
 * for folder names, so it must run first; both methods also reuse the static jar stream, entry and
 * buffer fields.
 */
package Tools.Updater.src;

import Main.Classes.Util.systemExit;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.channels.FileChannel;
import java.util.jar.JarEntry;
import java.util.jar.JarInputStream;

public class Updater {

	static String szPathAndName = "./Received/update.jar";
	static String szVersionFile = "./version.txt";
	static String szUpdateFoder = "./Updates";
	static String szBackupFolder = "./Backup";
	/**
	 * Both versions are set by CheckVer and read by ExtractAndInstallUpdates; before CheckVer
	 * succeeds they are null.
	 */
	static String szUpdateVersion = null;
	static String szCurrentVersion = null;
	static FileLog Log = null;
	static String name = null;
	static JarInputStream isJarInputStream = null;
	static JarEntry entry = null;
	static byte[] theData = null;
	static File theFile = null;
	static DataInputStream fis = null;
	static OutputStream osOutFile = null;

	public static void main(String[] args) {
		try {
			Log = new FileLog();
			Log.Write("Starting update...");
			Thread.sleep(5000);
			// A failed check returns false, so no files change, but the relaunch below still
			// happens; the extraction result is not checked.
			if (CheckVer()) {
				ExtractAndInstallUpdates();
			}
			String os = System.getProperty("os.name");
			os = os.toUpperCase();
			Runtime rt = Runtime.getRuntime();
			if (os.contains("WINDOWS")) {
				Log.Write("OS is WIDNOWS");
				rt.exec("cmd /c start PCTerminal.cmd");
			} else if (os.contains("LINUX")) {

			}
		} catch (Exception e) {
			systemExit.exit("Error while updating ", e);
		}

		System.exit(1);
	}

	private static boolean ExtractAndInstallUpdates() {

		String szFileName = null;
		String szUpdateName = null;
		String szCurrentFolder = null;
		String szBackupName = null;

		try {
			isJarInputStream = new JarInputStream(new FileInputStream(new File(
					szPathAndName)));
			entry = isJarInputStream.getNextJarEntry();
			while (entry != null) {
				name = entry.getName();
				// Directory entries are skipped; folders are created from the paths of the file
				// entries instead.
				if (entry.isDirectory()) {
				} else if (!isInsideFolder(".", name)) {
					Log.Write(new StringBuilder(
							"ExtractAndInstall: Skipping entry outside install folder ")
							.append(name).toString());
				} else {
					// For entry lib/a.jar this gives ./Updates/<ver>/lib/; for a top-level a.jar,
					// lastIndexOf returns -1, so the substring is empty and the file sits directly
					// in the version folder.
					szUpdateName = new StringBuilder(
							szUpdateFoder)
							.append("/")
							.append(szUpdateVersion)
							.append("/")
							.append(name.substring(0,
									name.lastIndexOf("/") + 1)).toString();
					Log.Write(new StringBuilder(
							"ExtractAndInstall: Creatin update folder")
							.append(szUpdateName).toString());
					theFile = new File(szUpdateName);
					theFile.mkdirs();
					szBackupName = new StringBuilder(
							szBackupFolder)
							.append("/")
							.append(szCurrentVersion)
							.append("/")
							.append(name.substring(0,
									name.lastIndexOf("/") + 1)).toString();
					Log.Write(new StringBuilder(
							"ExtractAndInstall: Creatin backup folder")
							.append(szBackupName).toString());
					theFile = new File(szBackupName);
					theFile.mkdirs();
					szFileName = name.substring(name.lastIndexOf("/") + 1,
							name.length());
					// For lib/a.jar, szFileName is a.jar and szCurrentFolder is ./lib/, the live
					// location being replaced.
					szCurrentFolder = new StringBuilder("./")
							.append(name.substring(0, name.lastIndexOf("/") + 1))
							.toString();
					Log.Write(new StringBuilder(
							"ExtractAndInstall: Creatin new or refresing folder")
							.append(szCurrentFolder).toString());
					theFile = new File(szCurrentFolder);
					theFile.mkdirs();
					int nLen = 0;
					theData = new byte[4096];

					String szExractPath = new StringBuilder(szUpdateName)
							.append(szFileName).toString();
					Log.Write(new StringBuilder(
							"ExtractAndInstall: Extracting to... ").append(
							szExractPath).toString());
					theFile = new File(szExractPath);
					osOutFile = new DataOutputStream(new BufferedOutputStream(
							new FileOutputStream(theFile)));
					// the entry is copied through as it is read, whatever its size
					while ((nLen = isJarInputStream.read(theData)) != -1) {
						osOutFile.write(theData, 0, nLen);
					}
					osOutFile.close();

					// Backup must come before the install step or it would copy the new file; any
					// failure, such as no current file for a newly added entry, is ignored so
					// installation continues.
					try {
						String szCopyTo = new StringBuilder(szBackupName)
								.append(szFileName).toString();
						String szCopyFrom = new StringBuilder(szCurrentFolder)
								.append(szFileName).toString();
						Log.Write(new StringBuilder(
								"ExtractAndInstall: Backup from ")
								.append(szCopyFrom).append(" to ")
								.append(szCopyTo).toString());
						File WhereToCopy = new File(szCopyTo);
						File WhatToCopy = new File(szCopyFrom);
						try (FileChannel sourceChannel = new FileInputStream(
								WhatToCopy).getChannel();
								FileChannel destinationChannel = new FileOutputStream(
										WhereToCopy).getChannel()) {
							sourceChannel.transferTo(0, sourceChannel.size(),
									destinationChannel);
						}
					} catch (Exception e) {

					}
					// A failure here is rethrown, ending the loop: later entries are not installed
					// and the method returns false, while files already replaced stay replaced.
					try {
						String szCopyTo = new StringBuilder(szCurrentFolder)
								.append(szFileName).toString();
						String szCopyFrom = new StringBuilder(szUpdateName)
								.append(szFileName).toString();
						Log.Write(new StringBuilder(
								"ExtractAndInstall: Updating from ").append(
								szCopyFrom).append(" to ").append(szCopyTo)
								.toString());
						File WhereToCopy = new File(szCopyTo);
						File WhatToCopy = new File(szCopyFrom);
						try (FileChannel sourceChannel = new FileInputStream(
								WhatToCopy).getChannel();
								FileChannel destinationChannel = new FileOutputStream(
										WhereToCopy).getChannel()) {
							sourceChannel.transferTo(0, sourceChannel.size(),
									destinationChannel);
						}
					} catch (Exception e) {
						throw e;
					}

					name = "";
				}
				theData = null;
				isJarInputStream.closeEntry();
				entry = isJarInputStream.getNextJarEntry();
			}
			// Reached only after every entry has been extracted, backed up where possible and
			// installed.
			return true;
		} catch (Exception e) {

			Log.Write(new StringBuilder(
					"ExtractAndInstall: Error Extracting Files ... ").append(
					e.toString()).toString());
			return false;
		} finally {
			try {
				if (isJarInputStream != null) {
					isJarInputStream.close();
				}
			} catch (Exception e) {
			}
		}
	}

	/**
	 * Canonical paths resolve .. and symbolic links, and Path.startsWith compares whole name
	 * elements: with base /app, entry ../etc/x becomes /etc/x and is rejected, and /appx would not
	 * match /app.
	 */
	private static boolean isInsideFolder(String base, String entryName)
			throws IOException {
		File baseDir = new File(base).getCanonicalFile();
		File target = new File(baseDir, entryName).getCanonicalFile();
		return target.toPath().startsWith(baseDir.toPath());
	}

	/**
	 * Returns true only when the jar's version is strictly newer than the installed one; any
	 * exception is logged and gives false.
	 */
	private static boolean CheckVer() {
		byte[] array = new byte[512];
		try {
			isJarInputStream = new JarInputStream(new FileInputStream(
					szPathAndName));
			entry = isJarInputStream.getNextJarEntry();
			while (entry != null) {
				name = entry.getName();
				if (name.equalsIgnoreCase("version.txt")) {
					break;
				}

				entry = isJarInputStream.getNextJarEntry();
			}

			// Each read refills the 512-byte buffer from its start, so the version text must fit
			// in one read; trim strips the trailing zero bytes and line break, turning 1.2 plus a
			// newline into 1.2.
			while (isJarInputStream.read(array) > 0) {

			}

			szUpdateVersion = new String(array).trim();
			isJarInputStream.close();
			theFile = new File(szVersionFile);
			fis = new DataInputStream(new BufferedInputStream(
					new FileInputStream(theFile)));
			// The whole installed version file is read, sized by its length on disk.
			theData = new byte[(int) theFile.length()];
			fis.readFully(theData);
			fis.close();
			szCurrentVersion = new String(theData).trim();
			// Compared number by number, so 1.10 is newer than 1.9.
			String[] update = szUpdateVersion.split("\\."), current = szCurrentVersion.split("\\.");
			// Missing parts count as 0: update 1.2.1 against current 1.2 reaches i = 2 with u = 1
			// and c = 0 and returns true, while 1.2 against 1.2.0 falls through to false. A
			// non-numeric part throws NumberFormatException, caught below as false.
			for (int i = 0; i < Math.max(update.length, current.length); i++) {
				int u = i < update.length ? Integer.parseInt(update[i]) : 0;
				int c = i < current.length ? Integer.parseInt(current[i]) : 0;
				if (u != c)
					return u > c;
			}
			return false;
		} catch (Exception e) {
			Log.Write(new StringBuilder(
					"CechVer: Error processing version file ").append(
					e.toString()).toString());
			return false;
		}
	}
}
