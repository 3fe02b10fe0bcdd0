package Main.Classes.Util;

/** This class is used to return the value of a parsed field, and the position where the next field can be found:
 * this is indicated with nextOffset. 
 */
public class FieldReturn{
    /**
     * nextOffset is an absolute position in the message array, not the field's size.
     * FieldDefinedMessage uses it directly as the next field's start offset.
     */
    private int nextOffset=0;
    private Object fieldValue=null;
    /**
     * 
     * @param fieldValue the value of the field (as object)
     * @param nextOffset the offset where the next field can be found
     */
    public FieldReturn(Object fieldValue,int nextOffset){
        this.nextOffset=nextOffset;
        this.fieldValue=fieldValue;
    }
    public int getNextOffset(){return nextOffset;}
    public Object getFieldValue(){return fieldValue;}
    public void setFieldValue(Object fieldValue){
        this.fieldValue=fieldValue;
    }
    public void setNextOffset(int nextOffset){
        this.nextOffset=nextOffset;
    }
}
