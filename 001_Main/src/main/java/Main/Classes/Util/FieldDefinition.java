package Main.Classes.Util;

/**
 * This is the base interface for definition of fields in messages. 
 * It can be used to obtain the byte array of the data that are among a message. 
 * 
 * @see FieldDefinedMessage
 */
public interface FieldDefinition {
    /** Method used to obtain the byte[] of the field value
     *
     * @param fieldValue the value of the field
     * @return  the bytes corresponding to fieldValue
     */
    public byte[] getBytes(Object fieldValue) throws FieldDefinitionException;
    /** Method used to get the field value from the corresponding part of the byte array.
     *
     * @param message a byte array of a message (by default with other pieces)
     * @param offset the starting element where the field value is.
     * @return a FieldReturn object that contains the value of the field and the next position
     *  where the next field can start
     */
    public FieldReturn parseField(byte[] message, int offset) throws FieldDefinitionException;
    /**
     * 
     * @return  the default value of the field
     */
    public Object getDefault();
}
