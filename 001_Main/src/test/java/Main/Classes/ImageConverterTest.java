package Main.Classes;

import static org.junit.Assert.*;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;

import javax.imageio.ImageIO;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * ICE images (one byte per pixel after decoding, 1 = black) written as BMP, GIF and PCX and read
 * back by image readers.
 */
public class ImageConverterTest {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	/** From the middle of row 4 on, all black: a 112x9 PCX then ends on a run of exactly 63 equal bytes. */
	static boolean black(int x, int y) {
		return (x + 2 * y) % 3 == 0 || y * 2 + x / 56 >= 9;
	}

	/** An ICE file: 2 flag bytes, width, height, compression, data length, then 7-pixel literals. */
	static byte[] ice(int width, int height) {
		ByteArrayOutputStream data = new ByteArrayOutputStream();
		for (int p = 0; p < width * height; p += 7) {
			int literal = 0x80;
			for (int b = 0; b < 7; b++)
				if (p + b < width * height && black((p + b) % width, (p + b) / width))
					literal |= 64 >> b;
			data.write(literal);
		}
		int length = data.size();
		ByteArrayOutputStream ice = new ByteArrayOutputStream();
		ice.write(1);
		ice.write(1);
		for (int value : new int[] { width, height })
			ice.write(new byte[] { (byte) value, (byte) (value >> 8) }, 0, 2);
		ice.write(0);
		ice.write(new byte[] { (byte) length, (byte) (length >> 8) }, 0, 2);
		ice.write(data.toByteArray(), 0, length);
		return ice.toByteArray();
	}

	@Test
	public void writesBmpGifAndPcxThatReadersOpen() throws Exception {
		for (int[] size : new int[][] { { 64, 5 }, { 37, 5 }, { 112, 9 } }) {
			int width = size[0], height = size[1];
			byte[] ice = ice(width, height);
			for (String format : new String[] { "bmp", "gif", "pcx" }) {
				File file = new File(tmp.getRoot(), width + "." + format);
				new ImageConverter().Convert(ice.length, ice, format, file.getAbsolutePath());
				BufferedImage image = ImageIO.read(file);
				assertNotNull(file.toString(), image);
				assertEquals(width, image.getWidth());
				assertEquals(height, image.getHeight());
				for (int y = 0; y < height; y++)
					for (int x = 0; x < width; x++)
						assertEquals(file + " " + x + "," + y, black(x, y) ? 0xFF000000 : 0xFFFFFFFF, image.getRGB(x, y));
			}
		}
	}
}
