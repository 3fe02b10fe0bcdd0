package Main.Classes.Util;

/**
 * This class allow to manage conveniently binary messages where their fields are defined in a structure
 * that can change depending on the data in the message itself. It can also be used with fixed structure.<br>
 * Fields in messages are managed by an index (their position in the structure).
 */
public abstract class FieldDefinedMessage {

    private FieldDefinition currentFieldTable[] = null;
    private Object currentFieldValues[] = null;
    
    /** This method is usually used to get the definition of the message fields from an array of byte
     * that contains only the message (no transport headers: for example in a UDP datagram), 
     * or an array of byte that contains this message and other messages.
     * 
     * @param message
     * @return The message fields definition 
     * @throws FieldDefinitionException in case of wrong format message
     */
    protected abstract FieldDefinition[] getFiledDefinitionTable(byte[] message)
            throws FieldDefinitionException;
    /** This constructor start parsing the data message in order to obtain the correct fields definition table and also all fields values
     * and be able to return automatically the corresponding byte array. 
     * 
     *  @param data the array of data without the header. It can be also an array with data and other messages
     *   following it.
     */
    public FieldDefinedMessage(byte[] data) throws FieldDefinitionException {
        // parseMessage calls the abstract getFiledDefinitionTable inside this constructor. A
        // subclass implementation therefore runs before the subclass's own field initializers and
        // must not rely on them.
        parseMessage(data);
    }
    
    /** Call this constructor to use this class to create a new message that is defined by a given table.
     * Only default values are set 
     * 
     * @param startingTable the table that define the fields to be used
     */
    protected FieldDefinedMessage(FieldDefinition startingTable[]) {
        currentFieldValues=new Object[startingTable.length];
        // The given array is stored as is, not copied, so later changes to it by the caller change
        // this message's structure.
        currentFieldTable=startingTable;
        for(int nField=0; nField<currentFieldValues.length;nField++){
            currentFieldValues[nField]=currentFieldTable[nField].getDefault();
        }
    }
    
    /** Method used to create a array of byte with the values of its fields.
     *
     * @return the messages among array of bytes 
     */
    public byte[] getMessage() throws FieldDefinitionException {
        byte[] message = null;
        // Every field is serialized before anything is copied, so the total size is known and the
        // result is allocated once. For example, pieces of 2, 4 and 1 bytes give a 7-byte message,
        // with the pieces copied at offsets 0, 2 and 6.
        byte messageArray[][] = new byte[currentFieldTable.length][];
        int totalSize = 0;
        for (int nField = 0; nField < currentFieldTable.length; nField++) {
            messageArray[nField] = currentFieldTable[nField].getBytes(currentFieldValues[nField]);
            totalSize += messageArray[nField].length;
        }
        message = new byte[totalSize];
        int currentOffset = 0;
        for (int nPiece = 0; nPiece < messageArray.length; nPiece++) {
            System.arraycopy(messageArray[nPiece], 0, message, currentOffset, messageArray[nPiece].length);
            currentOffset += messageArray[nPiece].length;
        }
        return message;
    }
    
    protected void parseMessage(byte[] data) throws FieldDefinitionException {
    	// The table is chosen from the whole data before any field is read, because the structure
    	// may depend on the content.
    	currentFieldTable = getFiledDefinitionTable(data);
        currentFieldValues = new Object[currentFieldTable.length];
        int currentOffset = 0;
        for (int nField = 0; nField < currentFieldTable.length; nField++) {
            FieldReturn returnedValue = currentFieldTable[nField].parseField(data, currentOffset);
            currentFieldValues[nField] = returnedValue.getFieldValue();
            // Each field starts where the previous one reported its end. Bytes after the last
            // field, such as following messages, are left unread.
            currentOffset = returnedValue.getNextOffset();
        }
    }
    
    /**
     * The index is not checked, so one outside the table throws ArrayIndexOutOfBoundsException.
     * The value is only checked by the field definition in getMessage.
     */
    protected void setField(int nField, Object value){
        currentFieldValues[nField]=value;
    }
    protected Object getField(int nField){
        return currentFieldValues[nField];
    }
}
