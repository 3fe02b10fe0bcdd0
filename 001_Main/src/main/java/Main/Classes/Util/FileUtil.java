/*
 * Moves, copies or zips a single file from a source directory into an archive directory, and also
 * offers a plain file copy and a whole-file read. Each archive method first builds the target
 * directory through makeArcDir, which can append year, month and day levels and creates the path.
 * It then asks createArcFile for the target File and transfers the data. A failure at any step
 * becomes a plain Exception whose message names the file and both locations; the outer catch
 * rethrows only that message, so the original exception type is lost.
 */
package Main.Classes.Util;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

public class FileUtil {
  /**
   * Archives with date subdirectories and a time-prefixed file name, the same as passing true to
   * the four-argument overload.
   */
  public static String moveFileToArchive(String fileName, String publicPathName, String archivePathName) throws Exception {
    return FileUtil.moveFileToArchive(fileName, publicPathName, archivePathName, true);
  }

  public static String moveFileToArchive(String fileName, String publicPathName, String archivePathName, boolean addDateDirs) throws Exception {
    try {
      String fullArcName = null;
      File reportFile = null;
      fullArcName = archivePathName;
      reportFile = new File(publicPathName + "/" + fileName);
      fullArcName = makeArcDir(fullArcName, addDateDirs);
      File arcFile = createArcFile(fileName, fullArcName, addDateDirs);
      try {
        // renameTo signals failure by returning false rather than throwing, so the result is
        // checked and turned into an exception.
        boolean isMoved = reportFile.renameTo(arcFile);
        if (!isMoved) {
          throw new Exception("Can not move \"" + fileName + "\" from \"" + publicPathName + "\" to \"" + arcFile.getAbsolutePath()
          );
        }
      } catch (SecurityException se) {
        throw new Exception("Can not move \"" + fileName + "\"" + " from \"" + publicPathName + "\" to \"" + arcFile.getAbsolutePath()
                            + "\". Error: " + se.getMessage());
      }

      return arcFile.getAbsolutePath();
    } catch (Exception e) {
      throw new Exception(e.getMessage());
    }
  }

  private static String makeArcDir(String fullArcName, boolean addDateDirs) throws Exception {
    // The date is read even when addDateDirs is false; its string is split into the first four
    // characters, the next two and the rest, giving three nested directory levels under the
    // archive path.
    String date = TimeUtils.getCurrentDateyyyyMMdd();
    String year = date.substring(0, 4);
    String month = date.substring(4, 6);
    String day = date.substring(6);
    if (addDateDirs) {
      fullArcName += "/" + year + "/" + month + "/" + day;
    }
    // The directory is created in both cases, so a missing base archive path is made even without
    // date levels.
    makeDir(fullArcName);
    return fullArcName;
  }

  public static void makeDir(String fullArcName) throws Exception {
    File yearDir = new File(fullArcName);
    boolean ret = true;
    // An existing directory needs nothing; otherwise mkdirs creates all missing parents, and its
    // false result, for example when the path exists as a plain file, becomes an exception.
    if (yearDir.exists() && yearDir.isDirectory()) {
      ;
    } else {
      ret = yearDir.mkdirs();
    }
    if (!ret) {
      throw new Exception("Can not create archive path: " + fullArcName);
    }
  }

  public static String copyFileToArchive(String fileName, String publicPathName, String archivePathName) throws Exception {
    try {
      String fullArcName = null;
      File reportFile = null;
      fullArcName = archivePathName;
      reportFile = new File(publicPathName + "/" + fileName);
      fullArcName = makeArcDir(fullArcName, true);
      // Unlike the move, a copy always uses date directories and a time-prefixed name.
      File arcFile = createArcFile(fileName, fullArcName, true);
      try (FileInputStream fr = new FileInputStream(reportFile);
           FileOutputStream fw = new FileOutputStream(arcFile)) {
        byte buf[] = new byte[1024];
        int len;
        // read returns -1 at end of stream, which ends the loop; each chunk of up to 1024 bytes is
        // written with its actual length.
        while ( (len = fr.read(buf)) > 0) {
          fw.write(buf, 0, len);
        }
      } catch (Exception e) {
        throw new Exception("Can not copy \"" + fileName + "\"" + " from \"" + publicPathName + "\" to \""
                            + arcFile.getAbsolutePath() + "\". Error: " + e.getMessage());
      }
      return arcFile.getAbsolutePath();
    } catch (Exception e) {
      throw new Exception(e.getMessage());
    }
  }

  public static String copyFileToZipArchive(String fileName, String publicPathName, String archivePathName) throws Exception {
    try {
      String fullArcName = null;
      fullArcName = archivePathName;
      fullArcName = makeArcDir(fullArcName, true);
      // The extension after the last dot is replaced by .zip: "report.csv" becomes "report.zip",
      // and a name with no dot, such as "report", gets ".zip" appended.
      int index = fileName.lastIndexOf(".");
      if (index == -1) {
        index = fileName.length();
      }
      File arcFile = createArcFile(fileName.substring(0, index) + ".zip", fullArcName, true);
      try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(arcFile));
           FileInputStream in = new FileInputStream(publicPathName + "/" + fileName)) {
        // The single entry keeps the original file name, extension included.
        out.putNextEntry(new ZipEntry(fileName));
        byte buf[] = new byte[1024];
        int len;
        while ( (len = in.read(buf)) > 0) {
          out.write(buf, 0, len);
        }
        out.closeEntry();
      } catch (Exception e) {
        throw new Exception("Can not copy \"" + fileName + "\"" + " from \"" + publicPathName + "\" to \"" + arcFile.getAbsolutePath()
                            + "\". Error: " + e.getMessage());
      }
      return arcFile.getAbsolutePath();
    } catch (Exception e) {
      throw new Exception(e.getMessage());
    }
  }

  /**
   * With addDateDirs, a path that starts with none of a drive letter ("C:"), "./" and "/" is made
   * relative to the working directory: "arc" becomes "./arc", while "/arc" stays as it is, where
   * makeArcDir created it. Without addDateDirs, the path is used unchanged and no time prefix is
   * added.
   */
  private static File createArcFile(String fileName, String fullArcName, boolean addDateDirs) {
    File arcFile;
    String an = "";
    if (addDateDirs) {
      String startSymbols;
      if (fullArcName.length() <= 2) {
        startSymbols = fullArcName;
      } else {
        startSymbols = fullArcName.substring(0, 2);
      }
      if (!startSymbols.matches("([A-Z]|[a-z]):") &&
          !startSymbols.startsWith("./")) {
        if (startSymbols.startsWith("/")) {
          an = "";
        } else {
          an = "./";
        }
      }
      an += fullArcName + "/" + TimeUtils.getCurrentTimeHHmmss() + fileName;
      arcFile = new File(an);
    } else {
      arcFile = new File(fullArcName + "/" + fileName);
    }

    return arcFile;
  }

  public static void CopyFile(String src, String dst) throws Exception {
    FileInputStream fin;
    try {
      fin = new FileInputStream(src);
    } catch (FileNotFoundException e) {
      throw new Exception("File " + src + " not found");
    }
    FileOutputStream fout;
    try {
      fout = new FileOutputStream(dst);
    } catch (FileNotFoundException e) {
      // The already opened input stream is closed here before failing, because the finally block
      // below is not reached from this point.
      fin.close();
      throw new Exception("Error opening file " + dst);
    }
    try {
      int i;
      do {
        // Copies one byte per read and write call; read returns -1 at end of file.
        i = fin.read();
        if (i != -1) {
          fout.write(i);
        }
      } while (i != -1);
    } catch (IOException e) {
      throw new Exception("File copy error: " + e.getMessage());
    } finally {
      fin.close();
      fout.close();
    }
  }

  public static String getContectsOfFile(String fileName) throws Exception {
    File file = new File(fileName);
    try {
      // The char buffer is sized from the file length in bytes, cast to int, and filled by a
      // single read call.
      int size = (int) file.length();
      FileReader fr = new FileReader(file);
      BufferedReader in = new BufferedReader(fr);
      try {
        char content[] = new char[size];
        in.read(content, 0, size);
        return String.valueOf(content);
      } finally {
        in.close();
        fr.close();
      }
    } catch (Exception e) {
      throw new Exception("Can not read \"" + file.getAbsolutePath() + "\"" + "\n Error: " + e.getMessage());
    }
  }
}
