package Main.Classes.Util;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class SecurityUtils {
	/**
	 * @return MD5 digest of the data followed by the key
	 */
	public static byte[] getKeyedDigest(byte[] data, byte[] key) throws NoSuchAlgorithmException {
		MessageDigest md5 = MessageDigest.getInstance("MD5");
		md5.update(data);
		return md5.digest(key);
	}
}
