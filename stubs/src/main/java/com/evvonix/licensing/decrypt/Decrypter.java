package com.evvonix.licensing.decrypt;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Stand-in for the licence decrypter. The licence key is not part of this code and none is made,
 * so every licence file is refused.
 */
public class Decrypter {
	public void decrypt(InputStream in, OutputStream out) throws IOException {
		throw new IOException("No licence decryption key is available: the licence file is refused");
	}
}
