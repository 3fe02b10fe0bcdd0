package Main.Classes.Util;

public class GeneralHelpFunctions {
	/**
	 * Pads the string on the left with '0' up to len characters: (3, "5") gives "005".
	 */
	public static String ExtendTo(int len, String s) {
		StringBuilder sb = new StringBuilder();
		for (int i = s.length(); i < len; i++)
			sb.append('0');
		return sb.append(s).toString();
	}

	/**
	 * Pads the string on the right with spaces up to len characters.
	 */
	public static String ExtendToRightSpaces(int len, String s) {
		StringBuilder sb = new StringBuilder(s);
		while (sb.length() < len)
			sb.append(' ');
		return sb.toString();
	}

	public static String removeDashes(String s) {
		return s.replace("-", "");
	}

	public static String removeWhiteSpace(String s) {
		return s.replaceAll("\\s", "");
	}
}
