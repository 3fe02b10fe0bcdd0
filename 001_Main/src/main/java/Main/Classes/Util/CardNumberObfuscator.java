/*
 * Masks the middle of a string and keeps visibleChars characters at each end. For example,
 * "1234567890" with 2 becomes "12******90".
 */
package Main.Classes.Util;

import java.util.Arrays;

public class CardNumberObfuscator {

	public static String obfuscate(String cardNumber) {
		if(cardNumber == null) {
			return "";
		}
		
		// A value of length 4 or less, with the default of 2, has nothing left to mask and is
		// returned as is.
		if (cardNumber.length() <= 2 * visibleChars) {
			return cardNumber;
		}
		StringBuilder obfuscated = new StringBuilder(cardNumber);
		//replacing all chars between start and end visible chars with *
		char[] placeholders = new char[cardNumber.length() - 2 * visibleChars];
		Arrays.fill(placeholders, '*');
		obfuscated.replace(visibleChars, cardNumber.length() - visibleChars, String.valueOf(placeholders));
		return obfuscated.toString();
	}

	private static int visibleChars = 2;

	/**
	 * The count is static, so it applies to all callers. A negative count is ignored.
	 */
	public static void setVisibleCharsCount(int count) {
		if (count >= 0) {
			visibleChars = count;
		}
	}
}
