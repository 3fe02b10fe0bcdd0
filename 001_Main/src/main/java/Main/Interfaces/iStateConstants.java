/*
 * Shared sentinels marking an unsaved value for each type (-1 for numbers, null for references),
 * plus two int codes.
 */
package Main.Interfaces;

public interface iStateConstants {
	public static final int NO_SAVED_VARIABLEI = -1;
	public static final String NO_SAVED_VARIABLES = null;
	public static final long NO_SAVED_VARIABLEL = -1;
	public static final byte[] NO_SAVED_VARIABLEB = null;
	public static final Object NO_SAVED_VARIABLEO = null;
	public static final int Error = 1;
	public static final int TIME_OUT = 4;
}
