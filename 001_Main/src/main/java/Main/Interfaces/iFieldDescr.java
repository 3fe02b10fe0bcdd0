package Main.Interfaces;

/**
 * Describes one table column: name, length, key flags and when it is shown.
 */
public interface iFieldDescr  extends iFieldDescrConstants
{
	/** sets length of field
	 *
	 * @param nLength	length of field
	 */
	public void setLength(int nLength);

	/** returns length of field
	 *
	 * @return length of field
	 */
	public int getLength();

	/** sets name in table
	 *
	 * @param strNewValue name
	 */
	public void setName(String strNewValue);

	/** returns name
	 *
	 * @return name
	 */
	public String getName();

	/** sets user friendly name
	 *
	 * @param strUserFriendlyName user friendly name
	 */
	public void setUserFriendlyName(String strUserFriendlyName);


	/** returns user friendly information
	 *
	 * @return user friendly information
	 */
	public String getUserFriendlyName();

	// Functions about data type
	public String getFieldCreationStr(String Type);

	public boolean isPrimaryKey();

	public boolean isAutoIncrement();

	/** returns what phase the field must be shown
	 *
	 * @return type of showing
	 */
	public int getShowType();

	/**
	 * Tells SQL builders whether values of this field are written in quotes.
	 */
	public boolean needQuotas();
}
