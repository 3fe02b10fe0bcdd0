package Main.Classes.Util;

/**
 * This is an integer in a fixed number of characters.
 */

public class FixedWidthNumericFieldDefinition implements FieldDefinition
{
    private int width=0;
    private int offsetFromPrevious=0;
    private Integer defaultValue= new Integer(0);

    /**
     * offsetFromPrevious is the number of bytes skipped after the previous field before this one
     * starts.
     */
    public FixedWidthNumericFieldDefinition(int width, Integer initialValue, int offsetFromPrevious)
    {
        super();
        this.width = width;
        this.offsetFromPrevious=offsetFromPrevious;
        defaultValue=initialValue;
    }

    @Override
    public byte[] getBytes(Object value) throws FieldDefinitionException
    {
        if(!(value instanceof Integer))
        {
            throw new FieldDefinitionException("Value must be integer");
        }

        int numberValue = ((Integer)value).intValue();
        // Digits beyond width are dropped from the high end, so width 3 and 12345 give "345". Zero
        // and negative values give all '0's.
        byte[] returnValue = new byte[width];

        int divisor=10;
        /*
         * Our radix is 10. So we do mod 10 on the number to get the lowest
         * digit, and then divide by 10 so we can get the next highest digit.
         * Positions left over once the number reaches 0 are filled with '0'.
         */
        for (int i = returnValue.length-1; i >= 0 ; i--)
        {
            if(numberValue > 0)
            {
                int n= numberValue % divisor;
                returnValue[i]=(byte)(48+n);
                numberValue=numberValue/divisor;
            }
            else
            {
                returnValue[i]=(byte)'0';
            }
        }
        return returnValue;
    }

    @Override
    public FieldReturn parseField(byte[] message, int currentOffset) throws FieldDefinitionException
    {
        int value=0;
        // The place value starts at 10^(width-1), so width 3 and bytes "042" give 0*100 + 4*10 + 2
        // = 42. Bytes are not checked to be digits.
        int place=(int)Math.pow(10.0, (double)(width-1));
        int newOffset=currentOffset+offsetFromPrevious;
        for (int i=newOffset; i < newOffset+width; i++)
        {
            value+=(message[i]-48)*place;
            place=place/10;
        }

        // Returns the offset just past this field. message must hold at least currentOffset +
        // offsetFromPrevious + width bytes.
        currentOffset=newOffset+width;

        return new FieldReturn(new Integer(value),currentOffset);
    }

    @Override
    public Object getDefault()
    {
        return defaultValue;
    }

}
