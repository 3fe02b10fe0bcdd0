/*
 * Picks a converter by format, ignoring case: "gif", "pcx", and BMP for any other value. The
 * result streams into a new file named Filename, which is closed in finally even when conversion
 * throws. Any IOException is logged, not rethrown.
 */
package Main.Classes;

import Main.Interfaces.iImageConverter;

import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;

import org.apache.log4j.Logger;

public class ImageConverter implements iImageConverter {
	private static final Logger Log4 = Logger.getLogger(Messages.class);

	public void Convert(int img_size, byte[] buffer, String format, String Filename) throws FileNotFoundException {
		try {
			Converting converter = null;
			if (format.equalsIgnoreCase("gif"))
				converter = new Ice2Gif();
			else if (format.equalsIgnoreCase("pcx"))
				converter = new Ice2Pcx();
			else
				converter = new Ice2Bmp(false);
			FileOutputStream fos = new FileOutputStream(Filename);
			try {
				// false makes each converter write to fos instead of returning an array.
				converter.ConvertFile(img_size, buffer, fos, false);
			} finally {
				fos.close();
			}
		} catch (IOException e) {
			Log4.error("Error converting Hypercom image", e);
		}
	}
}
