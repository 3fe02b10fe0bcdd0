/*
 * Encodes a value as a fixed number of bytes padded with a fill byte, and decodes such a field
 * from a message buffer at a running offset.
 */
package Main.Classes.Util;

/**
 * This is a string of a specific width that always uses the fillCharacter when
 * the string is less than the width.
 */

public class FixedWidthStringFieldDefinition implements FieldDefinition
{
    private int width=0;
    private int offsetFromPrevious=0;
    private byte fillCharacter=0;
    private String defaultValue="";

    public FixedWidthStringFieldDefinition(int width, String initialValue, byte fillCharacter, int offsetFromPrevious)
    {
        super();
        this.width = width;
        this.offsetFromPrevious=offsetFromPrevious;
        this.fillCharacter=fillCharacter;
        this.defaultValue=initialValue;
    }

    @Override
    public byte[] getBytes(Object value) throws FieldDefinitionException
    {
        byte[] returnValue = new byte[width];
        String valueString="";
        if(value != null)
        {
            valueString = value.toString();

        }
        int valueStringLen=valueString.length();

        // Longer values are cut to width and shorter ones padded: width 5, value "ab", fill ' '
        // gives "ab   ". A null value gives all fill bytes.
        for (int i = 0; i < returnValue.length; i++)
        {
            if(i >= valueStringLen)
            {
                returnValue[i]=fillCharacter;
            }
            else
            {
                returnValue[i]=(byte)valueString.charAt(i);
            }
        }
        return returnValue;
    }

    @Override
    public FieldReturn parseField(byte[] message, int currentOffset) throws FieldDefinitionException
    {
        String value=new String();
        // The field starts offsetFromPrevious bytes past currentOffset: offset 10, gap 2, width 3
        // reads bytes 12 to 14 and returns 15. Fill bytes are kept.
        int newOffset=currentOffset+offsetFromPrevious;
        for (int i = newOffset; i < newOffset+width ; i++)
        {
            value += (char)message[i];
        }
        currentOffset=newOffset+width;

        return new FieldReturn(value,currentOffset);
    }

    @Override
    public Object getDefault()
    {
        return defaultValue;
    }

}
