package Main.Interfaces;

import java.io.FileNotFoundException;

/**
 * Writes image data, binary or base64, to a file under the given path.
 */
public interface iImageConverter {

	/**
	 * General function of conversion
	 * @param binary	- if 1 - binary, 0 - base64
	 * @param data	- array with input data
	 * @param path	- path for output image
	 * @param cardNumber - name of card
	 * @throws FileNotFoundException FileNotFoundException
	 */
	void Convert(int binary, byte[] data, String path, String cardNumber) throws FileNotFoundException;

}
