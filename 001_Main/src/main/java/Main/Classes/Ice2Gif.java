/*
 * Makes a GIF by first building an in-memory BMP with Ice2Bmp in array mode. It then decodes that
 * BMP with ImageIO and re-encodes it as GIF onto fileOut. The caller's bmp_flag is ignored.
 */
package Main.Classes;

import java.awt.image.RenderedImage;
import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.io.OutputStream;

import javax.imageio.ImageIO;

class Ice2Gif extends Converting
{
	public Ice2Gif()
	{
	}
	
	@Override
	public byte[] ConvertFile(int size, byte[] buffer, OutputStream fileOut, boolean bmp_flag)
	{
	    // Every failure is logged and otherwise ignored; this method always returns null.
	    try{
		Converting toBmp = new Ice2Bmp(true);
		// Passing true makes Ice2Bmp return the bytes instead of writing to a stream.
		byte[] Bmp_buffer = toBmp.ConvertFile(size, buffer, null, true);
		InputStream inputStream = new ByteArrayInputStream(Bmp_buffer);
		RenderedImage image = ImageIO.read(inputStream);
		if (ImageIO.write(image, "gif", fileOut)){
		}
	    }
	    catch (Exception e)
	    {
		e.printStackTrace();
		}
	    return null;
	}
}
