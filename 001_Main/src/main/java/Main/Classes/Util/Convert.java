package Main.Classes.Util;

public class Convert{
	
    /**
     * Indexed directly by a 7-bit byte value, so it must keep exactly 128 entries in value order.
     */
    private final static byte[] even7ConversionChart = new byte[]{
        (byte)0x00,(byte)0x81,(byte)0x82,0x03,(byte)0x84,0x05,0x06,(byte)0x87,(byte)0x88,0x09,0x0A,(byte)0x8B,0x0C,(byte)0x8D,(byte)0x8E,0x0F,
        (byte)0x90,0x11,0x12,(byte)0x93,0x14,(byte)0x95,(byte)0x96,0x17,0x18,(byte)0x99,(byte)0x9A,0x1B,(byte)0x9C,0x1D,0x1E,(byte)0x9F,
        (byte)0xA0,0x21,0x22,(byte)0xA3,0x24,(byte)0xA5,(byte)0xA6,0x27,0x28,(byte)0xA9,(byte)0xAA,0x2B,(byte)0xAC,0x2D,0x2E,(byte)0xAF,
        0x30,(byte)0xB1,(byte)0xB2,0x33,(byte)0xB4,0x35,0x36,(byte)0xB7,(byte)0xB8,0x39,0x3A,(byte)0xBB,0x3C,(byte)0xBD,(byte)0xBE,0x3F,
        (byte)0xC0,0x41,0x42,(byte)0xC3,0x44,(byte)0xC5,(byte)0xC6,0x47,0x48,(byte)0xC9,(byte)0xCA,0x4B,(byte)0xCC,0x4D,0x4E,(byte)0xCF,
        0x50,(byte)0xD1,(byte)0xD2,0x53,(byte)0xD4,0x55,0x56,(byte)0xD7,(byte)0xD8,0x59,0x5A,(byte)0xDB,0x5C,(byte)0xDD,(byte)0xDE,0x5F,
        0x60,(byte)0xE1,(byte)0xE2,0x63,(byte)0xE4,0x65,0x66,(byte)0xE7,(byte)0xE8,0x69,0x6A,(byte)0xEB,0x6C,(byte)0xED,(byte)0xEE,0x6F,
        (byte)0xF0,0x71,0x72,(byte)0xF3,0x74,(byte)0xF5,(byte)0xF6,0x77,0x78,(byte)0xF9,(byte)0xFA,0x7B,(byte)0xFC,0x7D,0x7E,(byte)0xFF};

    /**
     * Parallel to asciiChart: entry i here and entry i there are the same character in the two
     * codes. Both tables must keep the same length and order, and any entry must be added or
     * removed at the same index in both.
     */
    private final static byte[] ebcdicChart = new byte[] {
        (byte) 0xf0,(byte) 0xf1,(byte) 0xf2,(byte) 0xf3,(byte) 0xf4,(byte) 0xf5,(byte) 0xf6,(byte) 0xf7,
        (byte) 0xf8,(byte) 0xf9,(byte) 0x81,(byte) 0x82,(byte) 0x83,(byte) 0x84,(byte) 0x85,(byte) 0x86,
        (byte) 0x87,(byte) 0x88,(byte) 0x89,(byte) 0x91,(byte) 0x92,(byte) 0x93,(byte) 0x94,(byte) 0x95,
        (byte) 0x96,(byte) 0x97,(byte) 0x98,(byte) 0x99,(byte) 0xa2,(byte) 0xa3,(byte) 0xa4,(byte) 0xa5,
        (byte) 0xa6,(byte) 0xa7,(byte) 0xa8,(byte) 0xa9,(byte) 0xc1,(byte) 0xc2,(byte) 0xc3,(byte) 0xc4,
        (byte) 0xc5,(byte) 0xc6,(byte) 0xc7,(byte) 0xc8,(byte) 0xc9,(byte) 0xd1,(byte) 0xd2,(byte) 0xd3,
        (byte) 0xd4,(byte) 0xd5,(byte) 0xd6,(byte) 0xd7,(byte) 0xd8,(byte) 0xd9,(byte) 0xe2,(byte) 0xe3,
        (byte) 0xe4,(byte) 0xe5,(byte) 0xe6,(byte) 0xe7,(byte) 0xe8,(byte) 0xe9,(byte) 0x40,(byte) 0x4b,
        (byte) 0x4c,(byte) 0x4d,(byte) 0x4e,(byte) 0x4f,(byte) 0x50,(byte) 0x5a,(byte) 0x5b,(byte) 0x5c,
        (byte) 0x5d,(byte) 0x5e,(byte) 0x60,(byte) 0x61,(byte) 0x6b,(byte) 0x6c,(byte) 0x6d,(byte) 0x6e,
        (byte) 0x6f,(byte) 0x7a,(byte) 0x7b,(byte) 0x7c,(byte) 0x7d,(byte) 0x7e,(byte) 0x7f,(byte) 0x5f,
        (byte) 0x9a
    };

    private final static byte[] asciiChart = new byte[] {
        (byte) 0x30,(byte) 0x31,(byte) 0x32,(byte) 0x33,(byte) 0x34,(byte) 0x35,(byte) 0x36,(byte) 0x37,
        (byte) 0x38,(byte) 0x39,(byte) 0x61,(byte) 0x62,(byte) 0x63,(byte) 0x64,(byte) 0x65,(byte) 0x66,
        (byte) 0x67,(byte) 0x68,(byte) 0x69,(byte) 0x6a,(byte) 0x6b,(byte) 0x6c,(byte) 0x6d,(byte) 0x6e,
        (byte) 0x6f,(byte) 0x70,(byte) 0x71,(byte) 0x72,(byte) 0x73,(byte) 0x74,(byte) 0x75,(byte) 0x76,
        (byte) 0x77,(byte) 0x78,(byte) 0x79,(byte) 0x7a,(byte) 0x41,(byte) 0x42,(byte) 0x43,(byte) 0x44,
        (byte) 0x45,(byte) 0x46,(byte) 0x47,(byte) 0x48,(byte) 0x49,(byte) 0x4a,(byte) 0x4b,(byte) 0x4c,
        (byte) 0x4d,(byte) 0x4e,(byte) 0x4f,(byte) 0x50,(byte) 0x51,(byte) 0x52,(byte) 0x53,(byte) 0x54,
        (byte) 0x55,(byte) 0x56,(byte) 0x57,(byte) 0x58,(byte) 0x59,(byte) 0x5a,(byte) 0x20,(byte) 0x2e,
        (byte) 0x3c,(byte) 0x28,(byte) 0x2b,(byte) 0x7c,(byte) 0x26,(byte) 0x21,(byte) 0x24,(byte) 0x2a,
        (byte) 0x29,(byte) 0x3b,(byte) 0x2d,(byte) 0x2f,(byte) 0x2c,(byte) 0x25,(byte) 0x5f,(byte) 0x3e,
        (byte) 0x3f,(byte) 0x3a,(byte) 0x23,(byte) 0x40,(byte) 0x27,(byte) 0x3d,(byte) 0x22,(byte) 0x5e,
        (byte) 0x5e};

    /**
     * Indexed by an unsigned byte value, so it holds exactly 256 entries.
     */
    private static final short[] CRC_chktable =   {
		  (short)0x0000,  (short)0x1189,  (short)0x2312,  (short)0x329b,  (short)0x4624,  (short)0x57ad,  (short)0x6536,  (short)0x74bf,
	      (short)0x8c48,  (short)0x9dc1,  (short)0xaf5a,  (short)0xbed3,  (short)0xca6c,  (short)0xdbe5,  (short)0xe97e,  (short)0xf8f7,
	      (short)0x1081,  (short)0x0108,  (short)0x3393,  (short)0x221a,  (short)0x56a5,  (short)0x472c,  (short)0x75b7,  (short)0x643e,
	      (short)0x9cc9,  (short)0x8d40,  (short)0xbfdb,  (short)0xae52,  (short)0xdaed,  (short)0xcb64,  (short)0xf9ff,  (short)0xe876,
	      (short)0x2102,  (short)0x308b,  (short)0x0210,  (short)0x1399,  (short)0x6726,  (short)0x76af,  (short)0x4434,  (short)0x55bd,
	      (short)0xad4a,  (short)0xbcc3,  (short)0x8e58,  (short)0x9fd1,  (short)0xeb6e,  (short)0xfae7,  (short)0xc87c,  (short)0xd9f5,
	      (short)0x3183,  (short)0x200a,  (short)0x1291,  (short)0x0318,  (short)0x77a7,  (short)0x662e,  (short)0x54b5,  (short)0x453c,
	      (short)0xbdcb,  (short)0xac42,  (short)0x9ed9,  (short)0x8f50,  (short)0xfbef,  (short)0xea66,  (short)0xd8fd,  (short)0xc974,
	      (short)0x4204,  (short)0x538d,  (short)0x6116,  (short)0x709f,  (short)0x0420,  (short)0x15a9,  (short)0x2732,  (short)0x36bb,
	      (short)0xce4c,  (short)0xdfc5,  (short)0xed5e,  (short)0xfcd7,  (short)0x8868,  (short)0x99e1,  (short)0xab7a,  (short)0xbaf3,
	      (short)0x5285,  (short)0x430c,  (short)0x7197,  (short)0x601e,  (short)0x14a1,  (short)0x0528,  (short)0x37b3,  (short)0x263a,
	      (short)0xdecd,  (short)0xcf44,  (short)0xfddf,  (short)0xec56,  (short)0x98e9,  (short)0x8960,  (short)0xbbfb,  (short)0xaa72,
	      (short)0x6306,  (short)0x728f,  (short)0x4014,  (short)0x519d,  (short)0x2522,  (short)0x34ab,  (short)0x0630,  (short)0x17b9,
	      (short)0xef4e,  (short)0xfec7,  (short)0xcc5c,  (short)0xddd5,  (short)0xa96a,  (short)0xb8e3,  (short)0x8a78,  (short)0x9bf1,
	      (short)0x7387,  (short)0x620e,  (short)0x5095,  (short)0x411c,  (short)0x35a3,  (short)0x242a,  (short)0x16b1,  (short)0x0738,
	      (short)0xffcf,  (short)0xee46,  (short)0xdcdd,  (short)0xcd54,  (short)0xb9eb,  (short)0xa862,  (short)0x9af9,  (short)0x8b70,
	      (short)0x8408,  (short)0x9581,  (short)0xa71a,  (short)0xb693,  (short)0xc22c,  (short)0xd3a5,  (short)0xe13e,  (short)0xf0b7,
	      (short)0x0840,  (short)0x19c9,  (short)0x2b52,  (short)0x3adb,  (short)0x4e64,  (short)0x5fed,  (short)0x6d76,  (short)0x7cff,
	      (short)0x9489,  (short)0x8500,  (short)0xb79b,  (short)0xa612,  (short)0xd2ad,  (short)0xc324,  (short)0xf1bf,  (short)0xe036,
	      (short)0x18c1,  (short)0x0948,  (short)0x3bd3,  (short)0x2a5a,  (short)0x5ee5,  (short)0x4f6c,  (short)0x7df7,  (short)0x6c7e,
	      (short)0xa50a,  (short)0xb483,  (short)0x8618,  (short)0x9791,  (short)0xe32e,  (short)0xf2a7,  (short)0xc03c,  (short)0xd1b5,
	      (short)0x2942,  (short)0x38cb,  (short)0x0a50,  (short)0x1bd9,  (short)0x6f66,  (short)0x7eef,  (short)0x4c74,  (short)0x5dfd,
	      (short)0xb58b,  (short)0xa402,  (short)0x9699,  (short)0x8710,  (short)0xf3af,  (short)0xe226,  (short)0xd0bd,  (short)0xc134,
	      (short)0x39c3,  (short)0x284a,  (short)0x1ad1,  (short)0x0b58,  (short)0x7fe7,  (short)0x6e6e,  (short)0x5cf5,  (short)0x4d7c,
	      (short)0xc60c,  (short)0xd785,  (short)0xe51e,  (short)0xf497,  (short)0x8028,  (short)0x91a1,  (short)0xa33a,  (short)0xb2b3,
	      (short)0x4a44,  (short)0x5bcd,  (short)0x6956,  (short)0x78df,  (short)0x0c60,  (short)0x1de9,  (short)0x2f72,  (short)0x3efb,
	      (short)0xd68d,  (short)0xc704,  (short)0xf59f,  (short)0xe416,  (short)0x90a9,  (short)0x8120,  (short)0xb3bb,  (short)0xa232,
	      (short)0x5ac5,  (short)0x4b4c,  (short)0x79d7,  (short)0x685e,  (short)0x1ce1,  (short)0x0d68,  (short)0x3ff3,  (short)0x2e7a,
	      (short)0xe70e,  (short)0xf687,  (short)0xc41c,  (short)0xd595,  (short)0xa12a,  (short)0xb0a3,  (short)0x8238,  (short)0x93b1,
	      (short)0x6b46,  (short)0x7acf,  (short)0x4854,  (short)0x59dd,  (short)0x2d62,  (short)0x3ceb,  (short)0x0e70,  (short)0x1ff9,
	      (short)0xf78f,  (short)0xe606,  (short)0xd49d,  (short)0xc514,  (short)0xb1ab,  (short)0xa022,  (short)0x92b9,  (short)0x8330,
	      (short)0x7bc7,  (short)0x6a4e,  (short)0x58d5,  (short)0x495c,  (short)0x3de3,  (short)0x2c6a,  (short)0x1ef1,  (short)0x0f78
	};

    private static final byte fFiller = (byte)0x0F;
    private static final byte rFiller = (byte)0xF0;
	private static final byte zero = 0x30;
    private static final byte seven = 0x37;
    private static final byte nineA = 0x39;
    private static final byte nineH = 0x09;
    
	public static String removeSpaces(String src){
		// null and "" are returned unchanged.
		if(src == null || src.length() == 0)
			return src;

		// split(" ") yields empty strings for runs of spaces, and those are skipped. Only the
		// space character is removed; tabs stay. "1 2  3" gives "123".
		String[] spl = src.split(" ");
		StringBuilder sb = new StringBuilder();

		for(String s : spl){
			if(s != null && s.length() > 0)
				sb.append(s);
		}

        return sb.toString();
	}

    public static byte[] makeTCPmsgLen(int len)
    {      
        // Two bytes, the size makeTCPmsgLen writes.
        byte[] buf = new byte[2];
        makeTCPmsgLen(buf, 0, len);
        return buf;
    }

    public static void makeTCPmsgLen(byte[] dst, int len)
    {
        makeTCPmsgLen(dst, 0, len);
    }

    public static void makeTCPmsgLen(byte[] dst, int offset, int len)
    {
        
        // A buffer that is too short, or an offset too close to its end, returns without writing
        // anything and without an error.
        if (dst.length < 2)
        {
            return;
        }

        if (offset > dst.length - 2)
        {
            return;
        }

        // Big-endian: 300 gives {0x01, 0x2C}. Only bits 0..15 are kept, so values over 65535 lose
        // their upper bits: 70000 gives {0x11, 0x70}.
        dst[offset + 0] = (byte)((len & 0xFF00) >>> 8);
        dst[offset + 1] = (byte)((len & 0xFF));
    }

    public static int getTCPmsgLen (byte[] b) 
    {
        // Arrays shorter than two bytes give 0 instead of throwing.
        if (b.length < 2) 
        {
            return 0;
        }

        // Masking with 0xFF reads each byte as unsigned 0..255, and b0 * 16 * 16 is b0 * 256, so
        // {0x01, 0x2C} gives 300. Only the first two bytes are read.
        short b0 = (short)((short)b[0] & 0xFF);
        short b1 = (short)((short)b[1] & 0xFF);
        return b1 + (b0 * 16 * 16);
    }

    /**
     * Returns the length of the decimal representation of a number
     * @param n Number whose length is to be computed
     * @return number of characters
     */
    private static final int getNumDigits(long n) {
        // A negative number's minus sign is counted, so -12 gives 3.
        return Long.toString(n).length();
    }

    /********* Conversion methods from BCD to ASCII and vice versa **********/
  
    /**
     * Converts the BCD byte array to ASCII byte array.
     * A leading zero digit in the first byte is dropped.
     * @param bcd BCD byte array to convert to ASCII.
     * @return byte[] of ASCII characters
     */

    public static byte[] toAscii(byte[] bcd)
    {
        int asciiLength = bcd.length * 2;
        
        //  Check to see if the first digit is a leading zero.  If it is, shift over.
        if (((bcd[0] & 0xf0) >> 4) == 0)
            asciiLength--;
            
        byte[] ascii = new byte[asciiLength];
        int j = 0;
        for (int i = 0; i < bcd.length; i++)
        {
            //  If ASCII length is one-off the BCD length, then we know
            //  We should be skipping over the filler digit.
            if (!(i == 0 && ((bcd[0] & 0xf0) >> 4) == 0))
                ascii[j++] = (byte) (((bcd[i] & 0xf0) >>> 4) + 0x30);
            ascii[j++] = (byte) ((bcd[i] & 0x0f) + 0x30);
        }
        return ascii;
    }

    /**
     * Converts the BCD byte array to ASCII byte array, keeping every digit.
     * @param bcd BCD byte array to convert to ASCII.
     * @return byte[] of ASCII characters
     */

    public static byte[] toPaddedAscii(byte[] bcd)
    {
        int asciiLength = bcd.length * 2;
         
        byte[] ascii = new byte[asciiLength];
        int j = 0;
        for (int i = 0; i < bcd.length; i++)
        {
            // Unlike toAscii, a leading zero nibble is kept, so {0x01, 0x23} gives "0123".
            ascii[j++] = (byte) (((bcd[i] & 0xf0) >>> 4) + 0x30);
            ascii[j++] = (byte) ((bcd[i] & 0x0f) + 0x30);
        }
        return ascii;
    }
    
    /**
     * Converts the BCD byte array to ASCII byte array, keeping every digit.
     * @param bcd BCD byte array to convert to ASCII.
     * @return byte[] of ASCII characters
     */

    public static byte[] toAsciiAll(byte[] bcd)
    {
        byte[] ascii = new byte[bcd.length * 2];
         
        int j = 0;
        for (int i = 0; i < bcd.length; i++)
        {
            ascii[j++] = (byte) (((bcd[i] & 0xf0) >>> 4) + 0x30);
            ascii[j++] = (byte) ((bcd[i] & 0x0f) + 0x30);
        }
        return ascii;
    }
    /**
     * Converts the BCD byte array to ASCII byte array, stopping at the
     * first filler (F) digit.  The returned array always has twice the
     * length of the BCD array; positions after the filler stay zero.
     * @param bcd BCD byte array to convert to ASCII.
     * @return byte[] of ASCII characters
     */

    public static byte[] toAsciiAll4F(byte[] bcd)
    {
        byte[] ascii = new byte[bcd.length * 2];
        byte f = 0;
        int j = 0;
        for (int i = 0; i < bcd.length; i++)
        {
        	f = (byte) (((bcd[i] & 0xf0) >>> 4) + 0x30);
        	// A filler nibble plus 0x30 equals 0x3f, so conversion stops at the first F in either
        	// nibble. {0x12, 0x3F} gives '1', '2', '3' followed by one zero byte.
        	if(f == 0x3f) /*If there are no more numbers stop.*/
        		break;
            ascii[j++] = (byte) (((bcd[i] & 0xf0) >>> 4) + 0x30);
            
            f = (byte) ((bcd[i] & 0x0f) + 0x30);
        	if(f == 0x3f) /*If there are no more numbers stop.*/
        		break;
            ascii[j++] = (byte) ((bcd[i] & 0x0f) + 0x30);
        }
        return ascii;
    }

    /**
     * Converts the BCD byte array to ASCII byte array.  Special Case
     * Handles the filler digits by removing any trailing filler in
     * the BCD array.
     * @param bcd BCD byte array to convert to ASCII.
     * @return byte[] of ASCII characters
     */

    public static byte[] toAsciiLj(byte[] bcd)
    {
        int asciiLength = bcd.length * 2;
        
        //  Check to see if last byte is a filler digit.  If so decrement length
        if ((bcd[bcd.length - 1] & 0x0f) == 0x0f)
            asciiLength--;
            
        byte[] ascii = new byte[asciiLength];
        int j = 0;
        for (int i = 0; i < bcd.length; i++)
        {
            ascii[j++] = (byte) (((bcd[i] & 0xf0) >>> 4) + 0x30);
            // The high nibble is always written; only an F in the low nibble is skipped.
            if ((bcd[i] & 0x0f) == 0x0f)
                continue;
            ascii[j++] = (byte) ((bcd[i] & 0x0f) + 0x30);
        }
        return ascii;
    }

    /**
     * Converts the input number to its decimal ASCII byte representation.
     * @param n The number to convert
     * @return byte[] of ASCII characters
     */

    public static byte[] toAscii(long n)
    {
        return Long.toString(n).getBytes();
    }
     
    /**
     * Converts the input number to an Ascii byte array with a size of 
     * the length parameter.  If the number is larger than the given
     * length, then an exception is thrown, else the output string is
     * left padded with 0x30's
     * Example: int num = 321, length= 4
     * Output:  byte[] Ascii len = 4
     *                 (0x30),(0x33),(0x32),(0x31) 
     * @param n The number to convert
     * @param length The desired size of Ascii array
     */

    public static byte[] toAscii(long n, int length)
    {
        byte[] ascii = toAscii(n);

        // The length comes from Long.toString, so a minus sign counts toward it. Example: 321 with
        // length 4 passes, while 12345 with length 4 throws.
        if (ascii.length > length)
            throw new IllegalArgumentException("toAscii: number (" + n +
                ") is too large for fixed length (" + length + " bytes).");

        byte[] fixedAscii = new byte[length];
        System.arraycopy(ascii, 0, fixedAscii,
                fixedAscii.length - ascii.length, ascii.length);
        for (int i = 0; i < fixedAscii.length - ascii.length; i++)
            fixedAscii[i] = 0x30;

        return fixedAscii;
    }

    /**
     * Converts the ASCII byte array to BCD byte array.
     * The size of this array must be determined ahead of time based on the
     * length of the ASCII Number data.
     * @param ascii ASCII byte array to convert to BCD.
     * @return byte[] of BCD values
     */

    public static byte[] toBcd(byte[] ascii)
    {
        int bcdLength = (int) Math.ceil(ascii.length / (double) 2);
        byte[] b = new byte[bcdLength];

        int j = ascii.length - 1;
        // Fills from the last byte backwards so the digits end up right justified.
        for (int i = bcdLength - 1; i > -1; i--)
        {
            //  Copy over the first character of the closest pair
            b[i] |= (ascii[j--] - 0x30);
            
            // Odd digit counts stop here, leaving the high nibble of b[0] zero, so "123" gives
            // {0x01, 0x23}.
            if (j <= -1)
                break;
            
            //  Copy over the second character if there is one
            b[i] |= (ascii[j--] - 0x30) << 4;
        }
        return b;
    }

    /**
     * Converts the ASCII byte array to BCD byte array.
     * The size of this array must be determined ahead of time based on the
     * length of the ASCII Number data.
     * @param ascii ASCII byte array to convert to BCD.
     * @return byte[] of BCD values
     * @param length int maximum length of BCD array
     */

    public static byte[] toBcd(byte[] ascii, int length)
    {
        byte[] b = toBcd(ascii);

        // b is already minimal, with two digits per byte; the fixed result is b right aligned
        // after leading zero bytes.
        if (b.length > length)
            throw new IllegalArgumentException("toBcd: number (" + ascii +
                ") is too large for fixed length (" + length + " bytes) bcd.");

        byte[] fixedBcd = new byte[length];
        System.arraycopy(b, 0, fixedBcd,
                fixedBcd.length - b.length, b.length);
        for (int i = 0; i < fixedBcd.length - b.length; i++)
            fixedBcd[i] = 0x00;

        return fixedBcd;
    }

    /**
     * Converts the ASCII byte array to a left justified BCD byte array.
     * An odd number of digits is padded with a trailing filler (F) digit.
     * @param ascii ASCII byte array to convert to BCD.
     * @return byte[] of BCD values
     */

    public static byte[] toBcdLj(byte[] ascii)
    {
        int bcdLength = (int) Math.ceil(ascii.length / (double) 2);
        byte[] b = new byte[bcdLength];

        int j = 0;
        // Left justified. "123" gives {0x12, 0x3F}, and an empty input gives an empty array.
        for (int i = 0; i < bcdLength; i++)
        {
            //  Copy the first character
            b[i] = (byte) ((ascii[j++] - 0x30) << 4);

            //  Copy the second character if there is one
            if (j < ascii.length)
                b[i] |= (ascii[j++] - 0x30);
            //  Otherwise append a filler digit
            else
                b[i] |= 0x0f;
        }
        return b;
    }

    /**
     * Converts the ASCII byte array to a right justified BCD byte array.
     * An odd number of digits is padded with a leading filler (F) digit.
     * @param ascii ASCII byte array to convert to BCD.
     * @return byte[] of BCD values
     */

    public static byte[] toBcdRj(byte[] ascii)
    {
        int bcdLength = (int) Math.ceil(ascii.length / (double) 2);
        byte[] b = new byte[bcdLength];

        int j = ascii.length - 1;
        for (int i = bcdLength - 1; i > -1; i--)
        {
            //  Copy over the first character of the closest pair
            b[i] |= (ascii[j--] - 0x30);
            
            if (j <= -1)
            {
                // Reached only for an odd digit count. The last pass wrote ascii[0] into the low
                // nibble of b[0], so the unused high nibble gets the F filler. "123" gives {0xF1,
                // 0x23}, while "1234" gives {0x12, 0x34} with no filler.
                b[0] |= 0xF0;
                break;
            }
            
            //  Copy over the second character if there is one
            b[i] |= (ascii[j--] - 0x30) << 4;
        }
        return b;
    }

    /**
     * Converts the input number to a packed BCD byte array holding two
     * digits per byte.  The size of the BCD byte array is determined
     * by the input number.
     * Example: long n = 1234567
     * Returns byte[] = 0x01,0x23,0x45,0x67
     * 
     * @param n Number to convert to BCD
     * @return BCD byte array
     */

    public static byte[] toBcd(long n)
    {
        int l = getNumDigits(n);
        int bcdLength = (int) Math.ceil(l / (double) 2);
        byte[] b = new byte[bcdLength];

        long m; 
        long divisor = 1L;
        int j = l - 1;

        for (int i = bcdLength - 1; i > -1; i--)
        {
            divisor = divisor * 10L;
            m = n % divisor;
            // (m * 10) / divisor picks out the digit at the current position. For 1234567 the
            // first pass has divisor 10 and m 7, giving 7. The second pass has divisor 100 and m
            // 67, giving 670 / 100 = 6, so b[3] = 0x67.
            b[i] = (byte) ((m * 10) / divisor);

            //  If j = -1, then we have no more digits left to display
            if (--j <= -1)
                continue;

            divisor = divisor * 10;
            m = n % divisor;
            b[i] |= (byte) (((m * 10) / divisor) << 4);
            j--;
        }
        return b;
    }

    /**
     * Converts the input number to a packed BCD byte array holding two
     * digits per byte, left padded with zero bytes up to length.
     * Example: long n = 1234567, length = 5
     * Returns byte[] = 0x00,0x01,0x23,0x45,0x67
     * 
     * @param n Number to convert to BCD
     * @param length Desired size of BCD array
     * @return BCD byte array
     */

    public static byte[] toBcd(long n, int length)
    {
        byte[] b = toBcd(n);

        // Example: 1234567 needs 4 bytes, so a length below 4 throws and length 5 adds one leading
        // 0x00.
        if (b.length > length)
            throw new IllegalArgumentException("toBcd: number (" + n +
                ") is too large for fixed length (" + length + " bytes) bcd.");

        byte[] fixedBcd = new byte[length];
        System.arraycopy(b, 0, fixedBcd,
                fixedBcd.length - b.length, b.length);
        for (int i = 0; i < fixedBcd.length - b.length; i++)
            fixedBcd[i] = 0x00;

        return fixedBcd;
    }

    /**
     * Converts the input number to a byte array which holds exactly
     * two BCD digit per byte (along with a filler if odd).
     * The size of the BCD byte array is determined
     * by the input number.
     * Example: long n = 123
     * Returns byte[] = 0x12,0x3F
     * 
     * @param n Number to convert to BCD
     * @return BCD byte array
     */

    public static byte[] toBcdLj(long n)
    {
        int l = getNumDigits(n);
        int bcdLength = (int) Math.ceil(l / (double) 2);
        byte[] b = new byte[bcdLength];
        // divisor starts at 10^l and drops one place per digit. For 123 it goes 1000, 100, 10, 1,
        // yielding the digits 1, 2, 3.
        long m, divisor = (long) Math.pow(10, l);
        int j = 0;

        for (int i = 0; i < bcdLength; i++)
        {
            m = n % divisor;
            divisor = divisor / 10L;

            b[i] = (byte) ((m / divisor) << 4);

            // Once all l digits are placed, the low nibble of the last byte becomes the F filler,
            // so 123 gives {0x12, 0x3F}.
            if (++j >= l)
            {
                b[i] |= 0x0f;
                continue;
            }
            m = n % divisor;
            divisor = divisor / 10L;
            b[i] |= (byte) ((m / divisor));
            j++;
        }

        return b;
    }

    /**
     * Converts the input bytes to a readable hex string.
     *
     * @param bytes The byte array to convert
     * @param displayAscii Boolean: If true then add the ASCII values
     *                        to the output string.
     * @return The readable hex string
     */

    public static String toHexString(byte[] bytes, boolean displayAscii)
    {
        try
        {
            // A null array throws at bytes.length inside the try, so it comes back as "" after the
            // message is printed.
            return toHexString(bytes, displayAscii, 0, bytes.length);
        }
        catch (Exception e)
        {
            System.out.println("Programmers problem: " + e.getMessage());
            return "";
        }

    }

    /**
     * Converts the input bytes to a readable hex string.
     *
     * @param bytes The byte array to convert
     * @param displayAscii Boolean: If true then add the ASCII values
     *                        to the output string.
     * @param startPos Starting position of byte stream
     * @param length Quantity of bytes to convert
     * @return The readable hex string
     */

    public static String toHexString(byte[] bytes, boolean displayAscii,
        int startPos, int length) throws Exception
    {
        if ((bytes == null) || (bytes.length == 0))
            return "";

        if (startPos > bytes.length)
            throw new Exception("Convert Hex Array to Human Readable String " +
                "- start position is out of array");

        // A length that runs past the end is clamped. A startPos equal to bytes.length, or a
        // length of zero or less, yields "".
        int resPos = startPos + length;
        if (resPos > bytes.length)
            resPos = bytes.length;

        int resByteLen = resPos - startPos;

        if (resByteLen < 1)
            return "";

        StringBuffer sb = new StringBuffer();
        String hex;

        for (int i = startPos; i < startPos + resByteLen; i++)
        {
            //  Negative bytes come back sign-extended (ffffffxx);
            //  only the last two hex digits are kept below.
            hex = Integer.toHexString(bytes[i]);

            // Values below 0x10 come back as one hex digit and get a leading zero.
            if (hex.length() == 1)
                hex = "0" + hex;
            else if (hex.length() > 2)
                hex = new String(hex.substring(6, 8));

            sb.append(hex);
            sb.append(" ");
            // Grouping uses the absolute index i + 1, so the separators line up with array
            // positions 4, 8 and so on even when startPos is not a multiple of 4.
            if ((i + 1) % 8 == 0)
            {
                if (displayAscii)
                {
                    sb.append("      [");

                    for (int j = (i + 1) - 8; j <= i; j++)
                    {
                        sb.append((char) bytes[j]);
                        sb.append(" ");

                        if ((j + 1) != 0 && (j + 1) % 4 == 0)
                            sb.append(" - ");
                    }

                    sb.append("]");
                }

                sb.append("\n");
            }
            else if ((i + 1) % 4 == 0)
            {
                sb.append(" - ");
            }
        }

        // Adds a final newline only when the last line is partial, because full lines already end
        // with one.
        if (resByteLen % 8 != 0)
            sb.append("\n");

        return sb.toString();
    }

    /**
     * Converts the input bytes to a readable hex string.
     * The output is only hex, no spaces.
     *
     * @param bytes The byte array to convert
     * @return The readable hex string
     */

    public static String toHexStringS(byte[] bytes)
    {

        try
        {
            // A null array throws at bytes.length inside the try and comes back as "".
            return toHexStringS(bytes, 0, bytes.length);
        }
        catch (Exception e)
        {
            System.out.println("Programmers error: " + e.getMessage());
            return "";
        }
    }

    /**
     * Converts the input bytes to a readable hex string.
     * The output is only hex, no spaces.
     *
     * @param bytes The byte array to convert
     * @param startPos Starting position of byte stream
     * @param length Quantity of bytes to convert
     * @return The readable hex string
     */

    public static String toHexStringS(byte[] bytes, int startPos, int length) 
        throws Exception
    {
        if ((bytes == null) || (bytes.length == 0))
            return "";

        if (startPos > bytes.length)
            throw new Exception("Convert Hex Array to String - " +
                "start position is out of array");

        int resPos = startPos + length;
        if (resPos > bytes.length)
            resPos = bytes.length;

        int resByteLen = resPos - startPos;

        if (resByteLen < 1)
            return "";

        // Two characters per byte, so the buffer never has to grow.
        StringBuffer sb = new StringBuffer(resByteLen * 2);
        String hex;

        for (int i = startPos; i < startPos + resByteLen; i++)
        {
            //  Negative bytes come back sign-extended (ffffffxx);
            //  only the last two hex digits are kept below.
            hex = Integer.toHexString(bytes[i]);

            if (hex.length() == 1)
                hex = "0" + hex;
            else if (hex.length() > 2)
                hex = new String(hex.substring(6, 8));
            sb.append(hex);
        }

        return sb.toString();
    }

    /**
     * Returns a byte array with its conversion from a hexstring.
     *
     * @param hexString String to convert into a byte array
     * @return Corresponding byte array
     */

    public static byte[] toByteArray(String hexString)
    {
        // An odd-length string drops its last character, so "0A1" gives {0x0A}. Pairs that are not
        // hex throw NumberFormatException, and "FF" becomes (byte) -1.
        byte[] bytes = new byte[hexString.length() / 2];

        for (int i = 0; i < bytes.length; i++)
        {
            bytes[i] = (byte) Integer.parseInt(
                    hexString.substring(i * 2, (i * 2) + 2), 16);
        }

        return bytes;
    }
    
    

    /**
     * Converts the input byte array to a readable hex string.
     * @param bytes  The byte array input
     * @return Readable hex string
     */

    public static String toHexString(byte[] bytes)
    {
        return toHexString(bytes, false);
    }

    /*********** Conversion methods from BCD to Integer/Long and vice versa **********/

    /**
     * Converts BCD number byte array to java int.
     *
     * @param bcd  Packed BCD number to convert to int, two digits
     *                 per byte. Max 10 digits.
     * @return int 
     */

    public static int toInt(byte[] bcd)
    {
        int n;
        int numDigits = bcd.length * 2;

        if (numDigits > 10)
            throw new IllegalArgumentException("toLong: BCD number is too " +
                "large for long.  Max 10 digits.");

        // Ten digits can exceed Integer.MAX_VALUE, in which case the cast keeps only the low 32
        // bits of the long.
        n = (int) toLong(bcd);

        return n;
    }

    /**
     * Converts BCD number byte array to java long.
     *
     * @param bcd  Packed BCD number to convert to long, two digits
     *                 per byte. Max 19 digits.
     * @return long
     */

    public static long toLong(byte[] bcd)
    {
        long result = 0;
        int numDigits = bcd.length * 2;

        if (numDigits > 19)
            throw new IllegalArgumentException("toLong: BCD number is too " +
                "large for long.  Max 19 digits.");

        int j = numDigits - 1;
        for (int i = 0; i < bcd.length; i++)
        {
            // Each digit is scaled by a power of ten computed in long arithmetic.
            // Example: {0x12, 0x34} gives 1000 + 200 + 30 + 4 = 1234.
            result += ((bcd[i] & 0xF0) >>> 4) * pow10(j--);
            result += (bcd[i] & 0x0F) * pow10(j--);
        }

        return result;
    }

    private static long pow10(int e)
    {
        long p = 1L;
        for (int k = 0; k < e; k++)
            p *= 10L;
        return p;
    }

    /**
     * Converts BCD number byte array to java int.
     * Skips a possible trailing filler digit (F).
     *
     * @param bcd  Packed BCD number to convert to int, two digits
     *                 per byte. Max 10 digits.
     * @return int 
     */

    public static int toIntLj(byte[] bcd)
    {
        int n;
        int numDigits = bcd.length * 2;

        if (numDigits > 10)
            throw new IllegalArgumentException("toLong: BCD number is too " +
                "large for long.  Max 10 digits.");

        // Same cast as toInt: only the low 32 bits of the long are kept.
        n = (int) toLongLj(bcd);

        return n;
    }

    /**
     * Converts BCD number byte array to java long.
     * Skips filler digits (F) in the low nibbles.
     *
     * @param bcd  Packed BCD number to convert to long, two digits
     *             per byte. Max 19 digits.
     * @return long 
     */

    public static long toLongLj(byte[] bcd)
    {
        long result = 0;
        int numDigits = bcd.length * 2;

        if (numDigits > 19)
            throw new IllegalArgumentException("toLong: BCD number is too " +
                "large for long.  Max 19 digits.");

        int j = 0;

        //  Find the value of j by determining if
        //  the LSB is filler digit
        if ((bcd[bcd.length - 1] & 0x0F) == 0x0F)
            j = numDigits - 2;
        else
            j = numDigits - 1;

        for (int i = 0; i < bcd.length; i++)
        {
            // Example: {0x12, 0x3F} starts with j at 2, giving 100 + 20 + 3 = 123.
            result += ((bcd[i] & 0xF0) >>> 4) * pow10(j--);

            // Any F low nibble is skipped, not only the last one, and j is not decremented for it.
            if ((bcd[i] & 0x0F) == 0x0F)
                continue;

            result += (bcd[i] & 0x0F) * pow10(j--);
        }

        return result;
    }

    /******** Conversion methods from ASCII to Integer/Long ********/

    /**
     * Converts ASCII number bytes to java int.
     *
     * @param ascii Number to convert to int.  Must be in bytes where
     *                 each byte holds exactly one digit. Max 10 digits.
     * @return int 
     */

    public static int toIntA(byte[] ascii)
    {
        int n;

        if (ascii.length > 10)
            throw new IllegalArgumentException("toLong: ascii number is too " +
                "large for long.  Max 10 digits.");

        n = (int) toLongA(ascii);

        return n;
    }

    /**
     * Converts ascii number bytes to java long.
     *
     * @param ascii  ASCII number to convert to long.  Must be in bytes where
     *                 each byte holds exactly one digit. Max 19 digits.
     * @return long 
     */

    public static long toLongA(byte[] ascii)
    {
        long result = 0;

        if (ascii.length > 19)
            throw new IllegalArgumentException("toLong: ascii number is too " +
                "large for long.  Max 19 digits.");

        long multiplier = 1;
        for (int i = ascii.length - 1; i >= 0; i--)
        {
            // Example: "123" gives 3 + 2 * 10 + 1 * 100. An empty array gives 0, and digits are
            // not validated.
            result += (ascii[i] - 0x30) * multiplier;
            multiplier *= 10;
        }

        return result;
    }

    public static int toUnsignedInt(byte b)
    {
        // Gives the same result as b & 0xFF: 0x90 (-112) gives 128 + 16 = 144.
        if ((b & 0x80) == 0) //high bit not set, positive number
        {
            return b;
        }

        //high bit set, negative number
        //flip off the negative bit and add the rest to 128
        return 128 + (b & 0x7F);
    }

    /*********** EBCDIC Conversion Methods **********/

    /**
     * Converts a long number to an EBCDIC byte array.  The conversion goes
     * as follows: int -> ASCII -> EBCDIC
     *
     * @param n  Integer number to convert to EBCDIC
     * @param length Desired size of EBCDIC array
     * @return byte[] with size == length
     */
    public static byte[] toEbcdic(long n, int length)
    {
        int numDigits = getNumDigits(n);
        byte[] ebcdic;

        // numDigits comes from Long.toString, so a minus sign counts as a digit here too.
        if (numDigits > length)
            throw new IllegalArgumentException("toEbcdic: number (" + n +
                ") is too large for fixed length (" + length + " bytes).");

        byte[] ascii = toAscii(n);
        byte[] fixedAscii = new byte[length];
        System.arraycopy(ascii,0,fixedAscii,
            fixedAscii.length - ascii.length,ascii.length);
        // Left padding with '0' happens before the EBCDIC mapping, so the padding is mapped along
        // with the digits.
        for (int i = 0; i < fixedAscii.length - ascii.length; i++)
            fixedAscii[i] = 0x30;

        ebcdic = toEbcdic(fixedAscii);

        return ebcdic;
    }

    /**
     * Converts an ASCII byte array to an EBCDIC byte array.
     *
     * @param ascii  ASCII byte array to convert to EBCDIC
     * @return byte[] with size == ascii.length
     */
    public static byte[] toEbcdic(byte[] ascii)
    {
        boolean found = false;
        byte[] ebcdic = new byte[ascii.length];

        //  For each character in the ascii array, find
        //  the corresponding EBCDIC byte and put it in
        //  our EBCDIC byte array.
        for (int j = 0; j < ascii.length; j++)
        {
            found = false;

            for (int i = 0; i < asciiChart.length && !found; i++)
            {
                // Linear search that stops at the first match, so if a value appears twice in
                // asciiChart only its first index is ever used.
                if (ascii[j] == asciiChart[i])
                {
                    ebcdic[j] = ebcdicChart[i];
                    found = true;
                }
            }

            //  If we didn't find match, set char to null
            if (!found)
                ebcdic[j] = 0x00;
        }

        return ebcdic;
    }

    /**
     * Converts an EBCDIC byte array to int.  The conversion goes
     * as follows: EBCDIC -> ASCII -> int
     * Must be a maximum of 10 bytes.
     *
     * @param ebcdic  EBCDIC byte array
     * @return Converted int
     */
    public static int toIntE(byte[] ebcdic)
    {
        int i;

        if (ebcdic.length > 10)
            throw new IllegalArgumentException("toIntE: ebcdic number is too " +
                "large for int.  Max 10 digits.");

        byte[] asciiData = toAsciiE(ebcdic);
        // The cast keeps only the low 32 bits of the long.
        i = (int) toLongA(asciiData);

        return i;
    }

    /**
     * Converts an EBCDIC byte array to ASCII byte array.
     *
     * @param ebcdic  EBCDIC byte array
     * @return Converted byte[] of ASCII characters
     */
    public static byte[] toAsciiE(byte[] ebcdic)
    {
        boolean found;
        byte[] ascii = new byte[ebcdic.length];
        int numOfCharacters = ebcdicChart.length;

        for (int j = 0; j < ebcdic.length; j++)
        {
            found = false;

            //  Loop through all possible ASCII characters
            //  Compare EBCDIC byte against each valid EBCDIC value
            //  at each ascii position i

            for (int i = 0; i < numOfCharacters && !found; i++)
            {
                // Same parallel lookup in the other direction, again taking the first matching
                // index.
                if (ebcdic[j] == ebcdicChart[i])
                {
                    ascii[j] = asciiChart[i];
                    found = true;
                }
            }

            //  Flag unknown character with null
            if (!found)
                ascii[j] = 0x00;
        }
        return ascii;
    }
    
    /********* ASCII to Even Parity ASCII Conversion ***********/

    /**
     * Replaces each 7-bit ASCII byte in place with its even parity form.
     * @param incoming ASCII bytes (0 - 127)
     * @return the same array, converted
     */
    public static byte[] asciiToEven7(byte[] incoming)
    {
        // Works in place: the caller's array is changed and the same reference is returned.
        for (int i = 0; i < incoming.length; i++)
        {
            // The byte is used directly as the index, so every input must be 0..127. A byte at or
            // above 0x80 is negative and throws ArrayIndexOutOfBoundsException, leaving the
            // earlier bytes already converted.
            incoming[i] = even7ConversionChart[incoming[i]];
        }
        return incoming;
    }

    /**
     * Strips the parity bit from each byte in place.
     * @param incoming even parity bytes
     * @return the same array, converted
     */
    public static byte[] even7ToAscii(byte[] incoming)
    {
        for (int i = 0; i < incoming.length; i++)
        {
            byte b = incoming[i];
            // Clearing bit 7 restores every value 0..127 that asciiToEven7 produced. No parity
            // check is made on the way back.
            incoming[i] = (byte) (b & 0x7F);
        }
        return incoming;
    }
    
    /**
     * Lookup table for the CRC-16 with reflected polynomial 0xA001.
     */
    private static int[] crc16CheckTable = {
    	0x0000,0xc0c1,0xc181,0x0140,0xc301,0x03c0,0x0280,0xc241,
    	0xc601,0x06c0,0x0780,0xc741,0x0500,0xc5c1,0xc481,0x0440,
    	0xcc01,0x0cc0,0x0d80,0xcd41,0x0f00,0xcfc1,0xce81,0x0e40,
    	0x0a00,0xcac1,0xcb81,0x0b40,0xc901,0x09c0,0x0880,0xc841,
    	0xd801,0x18c0,0x1980,0xd941,0x1b00,0xdbc1,0xda81,0x1a40,
    	0x1e00,0xdec1,0xdf81,0x1f40,0xdd01,0x1dc0,0x1c80,0xdc41,
    	0x1400,0xd4c1,0xd581,0x1540,0xd701,0x17c0,0x1680,0xd641,
    	0xd201,0x12c0,0x1380,0xd341,0x1100,0xd1c1,0xd081,0x1040,
    	0xf001,0x30c0,0x3180,0xf141,0x3300,0xf3c1,0xf281,0x3240,
    	0x3600,0xf6c1,0xf781,0x3740,0xf501,0x35c0,0x3480,0xf441,
    	0x3c00,0xfcc1,0xfd81,0x3d40,0xff01,0x3fc0,0x3e80,0xfe41,
    	0xfa01,0x3ac0,0x3b80,0xfb41,0x3900,0xf9c1,0xf881,0x3840,
    	0x2800,0xe8c1,0xe981,0x2940,0xeb01,0x2bc0,0x2a80,0xea41,
    	0xee01,0x2ec0,0x2f80,0xef41,0x2d00,0xedc1,0xec81,0x2c40,
    	0xe401,0x24c0,0x2580,0xe541,0x2700,0xe7c1,0xe681,0x2640,
    	0x2200,0xe2c1,0xe381,0x2340,0xe101,0x21c0,0x2080,0xe041,
    	0xa001,0x60c0,0x6180,0xa141,0x6300,0xa3c1,0xa281,0x6240,
    	0x6600,0xa6c1,0xa781,0x6740,0xa501,0x65c0,0x6480,0xa441,
    	0x6c00,0xacc1,0xad81,0x6d40,0xaf01,0x6fc0,0x6e80,0xae41,
    	0xaa01,0x6ac0,0x6b80,0xab41,0x6900,0xa9c1,0xa881,0x6840,
    	0x7800,0xb8c1,0xb981,0x7940,0xbb01,0x7bc0,0x7a80,0xba41,
    	0xbe01,0x7ec0,0x7f80,0xbf41,0x7d00,0xbdc1,0xbc81,0x7c40,
    	0xb401,0x74c0,0x7580,0xb541,0x7700,0xb7c1,0xb681,0x7640,
    	0x7200,0xb2c1,0xb381,0x7340,0xb101,0x71c0,0x7080,0xb041,
    	0x5000,0x90c1,0x9181,0x5140,0x9301,0x53c0,0x5280,0x9241,
    	0x9601,0x56c0,0x5780,0x9741,0x5500,0x95c1,0x9481,0x5440,
    	0x9c01,0x5cc0,0x5d80,0x9d41,0x5f00,0x9fc1,0x9e81,0x5e40,
    	0x5a00,0x9ac1,0x9b81,0x5b40,0x9901,0x59c0,0x5880,0x9841,
    	0x8801,0x48c0,0x4980,0x8941,0x4b00,0x8bc1,0x8a81,0x4a40,
    	0x4e00,0x8ec1,0x8f81,0x4f40,0x8d01,0x4dc0,0x4c80,0x8c41,
    	0x4400,0x84c1,0x8581,0x4540,0x8701,0x47c0,0x4680,0x8641,
    	0x8201,0x42c0,0x4380,0x8341,0x4100,0x81c1,0x8081,0x4040
    };
    
    public static byte[] CRC16(byte[] bytes){
    	
    	// Starts at zero, so an empty array gives {0x00, 0x00}.
    	int crc = 0;
    	
    	for(byte b : bytes){
    		// crc ^ b sign-extends a negative byte, but & 0xff keeps only its low eight bits for
    		// the index. crc stays within 16 bits because it is shifted right by 8 and XORed with
    		// table values below 0x10000.
    		crc = (crc >>> 8) ^ crc16CheckTable[ (crc ^ b) & 0xff ];
    	}
  
    	// Returned high byte first.
    	return new byte[]{(byte)((crc >> 8) & 0xff), (byte)(crc & 0xff)};
    }
    
    /**
     * Computes the 16 bit CRC over buffer[start..finish) and stores it
     * low byte first in cs.
     * @param buffer
     * @param start
     * @param finish
     * @param cs
     * @throws Exception
     */
    public static void CalculateAlphyraCRC (byte [] buffer, int start, int finish, byte[] cs) throws Exception 
    {
        // Starts from zero and covers buffer[start..finish) with finish exclusive. If start >=
        // finish, the loop never runs and cs gets {0x00, 0x00}.
        short crc = 0;
        int i = 0;

        try
        {
            for ( i=start; i<finish; i++) 
            {
                int crc_lo = (( crc & 0xff ) & 0xff);
                int crc_hi = (( (crc & 0xff00) >> 8) & 0xff);

                // Each step folds in one input byte. The new CRC is the old high byte XORed with
                // the table entry for the input byte and the table entry for the old low byte.
                // Both indexes are masked to 0..255, so a negative byte never gives a negative
                // index.
                crc = ( short )( crc_hi ^ ( CRC_chktable[( buffer[i] & 0xff )& 0xff] ^ CRC_chktable[crc_lo & 0xff] ) );
            }
        }
        catch ( Exception e)
        {
            // Any failure in the loop, such as finish past the end of the buffer, is printed and
            // rethrown as a bare Exception. cs is not written in that case.
            System.out.println ( "Error CalculateCRC " + e.toString());
            throw new Exception();
        }
        
        // Stored low byte first, the opposite of CRC16, which returns the high byte first.
        // CheckAlphyraCRC depends on this order.
        cs[0] = ( byte ) (crc & 0xff);
        cs[1] = ( byte )((crc & 0xff00) >> 8);
    }
    
    
    /**
     * Check a crc on the given buffer; the last two bytes hold the crc.
     * @param buffer
     * @param start
     * @param finish
     * @return
     * @throws Exception
     */
     
    public static boolean CheckAlphyraCRC (byte[] buffer, int start, int finish) throws Exception
    {
        byte[] cs = new byte[2];

        // finish is the exclusive end of the whole frame, including the two trailing CRC bytes, so
        // the CRC covers buffer[start..finish-2). Example: start 0, finish 10 checks bytes 0..7
        // against bytes 8 and 9.
        CalculateAlphyraCRC(buffer, start, finish - 2, cs);
        // buffer[finish-2] must hold the low byte and buffer[finish-1] the high byte, matching the
        // order CalculateAlphyraCRC writes.
        if ((cs[0] != buffer[finish - 2]) || (cs[1] != buffer[finish - 1]))
        {
            return false;
        }
        else
        {
            return true;
        }
    }
    
    /**
     * XOR the bytes from index 1 up to the one before the last, store
     * the result in the last byte and return it.
     * @param data
     * @return
     */
    public final static byte LRC(byte[] data)
    {
    	// Index 0 is left out, and the last byte is overwritten with the result, so data needs at
    	// least two bytes. Example: {0x02, 0x31, 0x32, 0x00} gives 0x31 ^ 0x32 = 0x03, which is
    	// written to data[3].
    	byte LRC = data[1];

      	for(int i = 2;i < data.length - 1;i++){
      		LRC = (byte)(LRC ^ data[i]);
      	}
      	data[data.length - 1] = LRC;
       	return LRC;
    }
    
    /**
     * XOR every byte in the data array and return the result
     * @param data
     * @return
     */
    public final static byte calculateLRC(byte[] data)
    {
      // XORs every byte in the array. An empty array throws ArrayIndexOutOfBoundsException.
      return calculateLRC(data, 0, data.length);
    }
    
    /**
     * XOR every byte between the two index positions
     * and return the single byte result.
     * @param data
     * @param offset - starting index position to start calculating the lrc
     * @param length - index position at which the calculation stops
     * @return
     */
    public final static byte calculateLRC(byte[] data, int offset, int length)
    {

        // length is an exclusive end index, not a count: offset 2, length 5 XORs data[2], data[3]
        // and data[4]. data[offset] is read even when nothing follows it, so an empty array
        // throws.
        byte lrc = data[offset];
        for (int i = offset + 1; i < length; i++)
        {
            lrc = (byte) (lrc ^ data[i]);
        }

        return lrc;
    }
	
	//test
	static void main( String[] arg )
	{
        if (arg[0].equalsIgnoreCase("even7"))
        {
            // Covers every 7-bit value. After asciiToEven7 each byte must have an even number of
            // set bits, and even7ToAscii must restore the original value. arg[0] must be present.
            byte[] test = new byte[128];
            for (int i = 0; i < test.length; i++)
                test[i] = (byte) i;

            test = Convert.asciiToEven7(test);

            for (int i = 0; i < test.length; i++)
            {
                short b = (short) test[i];
                short mask = (short)0x0080;
                int parity = 0;
                // mask halves from 0x80 down to 0x01, testing each of the eight bits once.
                for (int j = 0; j < 8; j++, mask = (short)(mask / 2))
                    if ((b & mask) > 0)
                        parity++;

                if ((parity % 2) != 0)
                    System.err.println ("Failed Parity " + i);
                else
                    System.out.println ("Passed Parity " + parity);
            }

            test = Convert.even7ToAscii(test);

            for (int i = 0; i < test.length; i++)
            {
                if (test[i] != (byte)i)
                    System.err.println("Failed unconvert: " + i + " value " + test[i]);
            }
        }
    }
	
    /********* Methods to convert between ASCII and HEX **********/
  
    /**
     * Converts the ASCII byte array to HEX byte array.
     * The size of this array must be determined ahead of time based on the
     * length of the ASCII Number data.
     * @param ascii ASCII byte array to convert to HEX.
     * @return byte[] of HEX values
     */

    public static byte[] toHexA(byte[] ascii)
    {
        int hexLength = (int) Math.ceil(ascii.length / (double) 2);
        byte[] hex = new byte[hexLength];

        int j = ascii.length - 1;
        for (int i = hexLength - 1; i > -1; i--)
        {
            //  Copy over the first character of the closest pair
            if (ascii[j] <= 0x39)
                hex[i] |= (ascii[j--] - 0x30);
            else
                hex[i] |= (ascii[j--] - 0x37);

            if (j <= -1)
                break;
            //  Copy over the second character if there is one
            if (ascii[j] <= 0x39)
                hex[i] |= (ascii[j--] - 0x30) << 4;
            else
                hex[i] |= (ascii[j--] - 0x37) << 4;
        }
        return hex;
    }

    /**
     * Converts the HEX byte array to an ASCII byte array.
     * @param hex HEX byte array to convert to ASCII.
     * @return byte[] of ASCII bytes equivalent to the hex
     */

    public static byte[] toAsciiH(byte[] hex)
    {
        byte[] ascii = new byte[hex.length * 2];

        int j = 0;
        for (int i = 0; i < hex.length; i++)
        {
            //  High nibble of the byte

            if (((hex[i] & 0xF0) >>> 4) <= 9)
                ascii[j++] = (byte) (((hex[i] & 0xF0) >>> 4) + 0x30);
            else
                ascii[j++] = (byte) (((hex[i] & 0xF0) >>> 4) + 0x37);
            //  Low nibble of the byte
            if ((hex[i] & 0x0F) <= 9)
                ascii[j++] = (byte) ((hex[i] & 0x0F) + 0x30);
            else
                ascii[j++] = (byte) ((hex[i] & 0x0F) + 0x37);
        }
        return ascii;
    }


}
