/*
 * Turns a run of ASCII decimal digits inside a byte array into an int.
 */
package Protocols.ASCIIISO;

public class Convert {

    /**
     * len is capped at 9 because nine digits always fit in an int. A null or empty array, or an
     * offset past the end, yields 0, and a run that passes the end is shortened to the bytes
     * available.
     */
    public static int toIntA(byte[] ascii, int offset, int len) {
        if (len > 9) {
            throw new IllegalArgumentException(
                "toIntA: ascii number is too large for long.  Max 9 digits."
            );
        }

        if (ascii == null || ascii.length == 0 || ascii.length < offset) {
        	return 0;
        }
        
        int workLen = len;
        
        if (ascii.length < (offset + len)) {
        	workLen = ascii.length - offset;
        }
        
        int mult = 1;
        int result = 0;

        // Works from right to left, so "123" gives 3*1 + 2*10 + 1*100 = 123.
        for (int i = offset + workLen - 1; i >= offset; i--) {
            int digit = (ascii[i] - 0x30);
            result += digit * mult;
            mult *= 10;
        }

        return result;
    }
            

}
