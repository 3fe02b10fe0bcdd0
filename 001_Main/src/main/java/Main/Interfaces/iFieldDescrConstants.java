package Main.Interfaces;

/**
 * Type codes start at 1, so 0 is no valid type. Fields written without public are still public in
 * an interface.
 */
public interface iFieldDescrConstants
{

	/*Compatible data types */

	/** first data type - char */
	public static final int typeChar = 0x01;
	/** data type - datetime */
	public static final int typeDateTime = 0x02;
	/** data type - integer */
	public static final int typeInteger = 0x03;
	/** data type - long */
	public static final int typeLong = 0x04;
	/** data type - varchar */
	public static final int typeVarChar = 0x05;
	/** data type - float */
	public static final int typeFloat = 0x06;
	/** data type - double */
	public static final int typeDouble = 0x07;
	/** data type - date */
	public static final int typeDate = 0x08;
	/** data type - boolean */
	public static final int typeBoolean = 0x09;

	/** data type - binary */
	public static final int typeBinary = 0x0A;

	/**do not show this field*/
	static final int showTypeHide = 0;

	/**show in any cases*/
	public static final int showTypeAlways = 1;

	/**show in details*/
	public static final int showTypeDetails = 2;

	/**show in all*/
	public static final int showTypeAll = 3;


}
