/*
 * Appends a timestamped line to Updater.log in the working directory for every call; the
 * try-with-resources closes the writer even if the write throws, and an IOException is swallowed.
 */
package Tools.Updater.src;

import java.io.BufferedWriter;
import java.io.FileWriter;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;

class FileLog {

	public FileLog() {

	}

	SimpleDateFormat dateFormatter = null;

	private String getCurrentTime() {
		Date dateNow = new Date();
		if (dateFormatter == null) {
			dateFormatter = new SimpleDateFormat("yyyyMMdd HH:mm:ss.SSS");
		}
		return dateFormatter.format(dateNow);
	}

	/**
	 * Write("a", "b") produces the time, one space, then ab, ending with CR LF.
	 */
	public void Write(String... manyStrings) {
		String dateTime = getCurrentTime();
		String result = new String();
		result = new StringBuilder(result).append(dateTime).append(" ")
				.toString();
		for (String iterStr : manyStrings) {
			result = new StringBuilder(result).append(iterStr).toString();
		}
		try (BufferedWriter out = new BufferedWriter(new FileWriter(
					"Updater.log", true))) {
			out.write(new StringBuilder(result).append("\r\n").toString());
		} catch (IOException e) {
		}
	}
};
