package Main.Hardware.Ethernet;

import java.net.NetworkInterface;
import java.net.SocketException;
import java.util.Collections;

/**
 * Hardware address of this computer, used to bind a license to it.
 */
public class hwAddress {
	/**
	 * @return MAC address of the first non-loopback interface that has one, as "00-1A-2B-3C-4D-5E",
	 *         or an empty string when there is none
	 */
	public String getHWAddressStr() throws SocketException {
		for (NetworkInterface ni : Collections.list(NetworkInterface.getNetworkInterfaces())) {
			byte[] mac = ni.getHardwareAddress();
			if (ni.isLoopback() || mac == null || mac.length == 0)
				continue;
			StringBuilder sb = new StringBuilder();
			for (int i = 0; i < mac.length; i++) {
				if (i > 0)
					sb.append('-');
				sb.append(String.format("%02X", mac[i]));
			}
			return sb.toString();
		}
		return "";
	}
}
