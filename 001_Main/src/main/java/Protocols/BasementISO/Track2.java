package Protocols.BasementISO;

import Main.Classes.Util.Convert;

/**
 * The Track2 class represents the ISO/IEC 7813 flavor
 * of track 2 data.
 *
 *<PRE>
 *  Length (nibbles)		     Field name
 *	2					        Length of Track 2
 *	Up to 19					Primary Account Number
 *	3					        Country Code (if the PAN starts with 59)
 *	1					        Separator (D)
 *	4					        Expiration Date
 *	1					        Interchange Designator
 *	2					        Service Code
 *	?					        Discretionary Data
 *</PRE>
 *
 *<P>See ISO Standard 7813
 */


public class Track2 {

    private String pan;
    private int countryCode;
    private String expDate;
    private int interchangeDesignator;
    private int serviceCode;
    private byte[] discretionaryData;
    private int discretionaryDataLength;
    private byte[] data;
    private byte[] origData;

    private static final byte separator = (byte) 13;
    private static final byte terminator = (byte) 15;

    private static final int STANDARD_NUMBER = 7813;

    private static final int MAX_PAN_LENGTH_WITH_CC_IN_BYTES    = 13;
    private static final int MAX_PAN_LENGTH_WITHOUT_CC_IN_BYTES = 12;
    private static final int MAX_TRACK_LENGTH_IN_BYTES = 19;

    public static final byte INTERCHANGE_DESIGNATOR_INTERNATIONAL = 1;
    public static final byte INTERCHANGE_DESIGNATOR_ISSUE_COUNTRY = 5;
    public static final byte INTERCHANGE_DESIGNATOR_NONE           = 7;
    public static final byte INTERCHANGE_DESIGNATOR_SYSTEM_TEST    = 9;

    public static final byte SERVICE_CODE_NO_RESTRICTIONS            = 0;
    public static final byte SERVICE_CODE_NO_ATM_SERVICE             = 1;
    public static final byte SERVICE_CODE_ATM_SERVICE_ONLY           = 2;
    public static final byte SERVICE_CODE_NO_CASH_ADVANCE            = 3;
    public static final byte SERVICE_CODE_NO_CASH_ADVANCE_OR_ATM_SERVICE         = 11;
    public static final byte SERVICE_CODE_POSITIVE_AUTHORIZATION    = 20;
    public static final byte SERVICE_CODE_IC_PRESENT_NO_RESTRICTIONS = 41;
    public static final byte SERVICE_CODE_IC_PRESENT_ATM_SERVICE_ONLY = 43;

    /**
     * Construct a Track2 object from the specified
     * array of track2 bytes.
     */
    public Track2( byte[] data )
    throws ISOFormatException {
        setData( data );
    }


    /**
     * Construct a Track2 object with the specified required pan.
     * <P>
     * Default value for optional elements:
     * <PRE>
     * countryCode          : * omitted *
     * expDate              : * omitted *
     * interchangeDesignator: * omitted *
     * serviceCode          : * omitted *
     * discretionaryData    : * omitted *
     * </PRE>
     */
    public Track2( String pan )
    throws ISOFormatException {
        // -1 and null mark every optional field as absent; getData writes each as a lone separator
        // nibble.
        this( pan, -1, null, -1, -1, null );
    }


    /**
     * Construct a Track2 object with the specified required pan
     * and associated optional elements.
     * <P>
     * Default value for optional parm:
     * <PRE>
     * countryCode          : * omitted *
     * </PRE>
     * @param pan The pan (required).
     * @param expDate The expiration date or null if no expiration date.
     * @param interchangeDesignator The interchangeDesignator
     * (one of INTERCHANGE_DESIGNATOR_INTERNATIONAL,
     * INTERCHANGE_DESIGNATOR_ISSUE_COUNTRY,
     * INTERCHANGE_DESIGNATOR_NONE, or
     * INTERCHANGE_DESIGNATOR_SYSTEM_TEST or -1 if omitted.
     * @param serviceCode The service code or -1 if omitted.
     * @param discretionaryData The discretionary data or null if omitted.
     */
    public Track2( String pan, String expDate, int interchangeDesignator, int serviceCode, byte[] discretionaryData )
    throws ISOFormatException {
        this( pan, -1, expDate, interchangeDesignator, serviceCode, discretionaryData );
    }


    /**
     * Construct a Track2 object with the specified required pan
     * and associated optional elements.
     * @param pan The pan (required).
     * @param countryCode The country code or
     * -1 if not to be included in the Track2 data.
     * @param expDate The expiration date or null if no expiration date.
     * @param interchangeDesignator The interchangeDesignator
     * (one of INTERCHANGE_DESIGNATOR_INTERNATIONAL,
     * INTERCHANGE_DESIGNATOR_ISSUE_COUNTRY,
     * INTERCHANGE_DESIGNATOR_NONE, or
     * INTERCHANGE_DESIGNATOR_SYSTEM_TEST or -1 if omitted.
     * @param serviceCode The service code or -1 if omitted.
     * @param discretionaryData The discretionary data or null if omitted.
     */

    public Track2( String pan, int countryCode, String expDate, int interchangeDesignator, int serviceCode, byte[] discretionaryData )
    throws ISOFormatException {
        setPan                ( pan );
        setCountryCode        ( countryCode );
        setExpirationDate     ( expDate );
        setInterchangeDesignator( interchangeDesignator );
        setServiceCode        ( serviceCode );
        // The length is given in nibbles, two per byte.
        setDiscretionaryData  ( discretionaryData, discretionaryData == null ? 0 : discretionaryData.length*2 );
    }


    /**
     * Obtain the country code for this Track2 object.
     * @return The country code or -1 if not present.
     */
    public int getCountryCode() {
        return countryCode;
    }


    public void removeCountryCode() {
        setCountryCode( -1 );
    }


    public void setCountryCode( int code )
    throws IllegalArgumentException {
        // -1 means absent; otherwise the code must fit the three nibbles written after a PAN
        // starting with 59.
        if( code != -1 && ( code < 0 || code > 999 ))
            throw new IllegalArgumentException(
                      "Track2.setCountryCode(): invalid country code (" +
                      code + ")." );

        countryCode = code;
    }


    public byte[] getData() {
        // Rebuilt on each call so setter changes are reflected; origData is left as setData stored
        // it.
        buildByteArray();
        return data;
    }


    public byte[] getDiscretionaryData() {
        return discretionaryData;
    }


    public void removeDiscretionaryData() {
        setDiscretionaryData( null, 0 );
    }


    public void setDiscretionaryData( byte[] data, int length )
    throws IllegalArgumentException {
        // Null data always goes with a zero length, and any array needs a nonzero length.
        if( data == null && length != 0 )
            throw new IllegalArgumentException(
                      "Track2.setDiscretionaryData(): illegal null data and length combination." );

        if( data != null && length == 0 )
            throw new IllegalArgumentException(
                      "Track2.setDiscretionaryData(): illegal data and zero length combination." );

        discretionaryData           = data;
        discretionaryDataLength = length;
    }


    public String getExpirationDate() {
        return expDate;
    }


    public void removeExpirationDate() {
        setExpirationDate( null );
    }


    public void setExpirationDate( String date )
    throws IllegalArgumentException {
        // Only the length is checked; the four characters are written as four nibbles.
        if( date != null && date.length() != 4 )
            throw new IllegalArgumentException(
                      "Track2.setExpirationDate(): invalid expiration date (" +
                      date + ")." );

        expDate = date;
    }


    public int getInterchangeDesignator() {
        return interchangeDesignator;
    }


    public void removeInterchangeDesignator() {
        setInterchangeDesignator( -1 );
    }


    public void setInterchangeDesignator( int id )
    throws IllegalArgumentException {
        // Only the four designator constants or -1 are accepted; none equals 13, which would read
        // back as a separator.
        if( id != -1 && id != 1 && id != 5 && id != 7 && id != 9 )
            throw new IllegalArgumentException(
                      "Track2.setInterchangeDesignator(): invalid interchange designator (" +
                      id + ")." );

        interchangeDesignator = id;
    }


    public String getPan() {
        return pan;
    }


    private void setPan( String pan )
    throws ISOFormatException {
        // The limit is compared with the PAN's character count.
        if( pan != null && pan.length() > MAX_TRACK_LENGTH_IN_BYTES )
            throw new ISOFormatException(
            "Track2.setPan(): PAN too long (" + pan.length() + "): >>" + pan + "<<", STANDARD_NUMBER );

        this.pan = pan;
    }


    public int getServiceCode() {
        return serviceCode;
    }


    public void removeServiceCode() {
        setServiceCode( -1 );
    }


    public void setServiceCode( int code )
    throws IllegalArgumentException {
        // -1 means absent; otherwise at most two decimal digits, the two nibbles the field
        // occupies.
        if( code != -1 && ( code < 0 || code > 99 ))
            throw new IllegalArgumentException(
                      "Track2.setServiceCode(): invalid service code (" +
                      code + ")." );

        serviceCode = code;
    }


    /**
     * Set the track2 object to the state represented
     * by the specified array of bytes.  The more traditional
     * method of setting or changing the values of a Track2
     * object is via the attribute setting methods like
     * setPan(), setCountryCode(), etc.
     *
     * <P>The format of the arrays of byte data should be that
     * specified above in this class level documentation.
     */
    public void setData( byte[] data )
    throws ISOFormatException {
        // Parsing is done on a scratch object, so this object changes only once the whole array
        // has parsed.
        Track2 parsed = new Track2( (String)null );
        try {
            parsed.parse( data );
        } catch( IndexOutOfBoundsException e ) {
            throw new ISOFormatException(
                "Track2 data is truncated or its length field does not match the data.", STANDARD_NUMBER );
        } catch( NegativeArraySizeException e ) {
            throw new ISOFormatException(
                "Track2 data is truncated or its length field does not match the data.", STANDARD_NUMBER );
        }

        pan                     = parsed.pan;
        countryCode             = parsed.countryCode;
        expDate                 = parsed.expDate;
        interchangeDesignator   = parsed.interchangeDesignator;
        serviceCode             = parsed.serviceCode;
        discretionaryData       = parsed.discretionaryData;
        discretionaryDataLength = parsed.discretionaryDataLength;
        this.data = data;

        origData = data;
    }

	/**
	 * Parse a byte array representing a track2 data set.
	 * <P>This method will set the track data member values based on
	 * the parsed data.
	 */
    private void parse( byte[] data )
    throws ISOFormatException {
        boolean         odd             = false;
        int             i               = 0;
        byte[]          bcd             = ( byte[] )null;
        StringBuffer    buffer          = new StringBuffer( 24 );

        bcd       = new byte[ 1 ];
        bcd[ 0 ] = data[ 0 ];  // leading length byte, in nibbles

        int numNibbles = (int) Convert.toLong( bcd );
        // Bytes after the length byte, rounded up: 37 nibbles give 19 bytes.
        int length = (numNibbles/2) + (numNibbles % 2);

        for( i=1; i<MAX_PAN_LENGTH_WITH_CC_IN_BYTES; i++ ) {          // pan + separator + possible cc
            int digit = (data[i] & 0xf0) >>> 4;

            // Separator in the high nibble: the next field begins in the low nibble of the same
            // byte, so i stays on it.
            if( digit == (int)separator ) {
                odd = true;
                break;
            }

            buffer.append( digit );
            digit = (data[i] &0xf);
            // Separator in the low nibble: i moves on so the next field starts at the high nibble
            // of the following byte.
            if( digit == (int)separator ) {
                odd = false;
                i++;
                break;
            }

            buffer.append( digit );
        }

        // A separator before the second digit leaves the buffer shorter than two characters; the
        // StringIndexOutOfBoundsException this raises reaches callers of setData as an
        // ISOFormatException.
        boolean hasCountryCode = (buffer.charAt(0) == '5' && buffer.charAt(1) == '9') ? true : false;
        if( hasCountryCode ) {
            // Reaching the loop bound means no separator followed at most 22 digits of PAN plus
            // country code.
            if( i >= MAX_PAN_LENGTH_WITH_CC_IN_BYTES )
                throw new ISOFormatException(
                    "Separator character not found after pan and country code in track2 data.", STANDARD_NUMBER );
        } else {
            if( i >= MAX_PAN_LENGTH_WITHOUT_CC_IN_BYTES )
                throw new ISOFormatException(
                    "Separator character not found after pan in track2 data.", STANDARD_NUMBER );
        }

        if( hasCountryCode ) {
            StringBuffer countryCodeSB = new StringBuffer( 3 );
            // The country code is the last three digits before the separator. Deleting at the same
            // index three times works because each deletion shifts the rest left. For
            // 59123456789840 this gives country code 840 and PAN 59123456789.
            int k = buffer.length() - 3;
            for( int j=0; j<3; j++ ) {
                countryCodeSB.append( buffer.charAt( k ));
                buffer.deleteCharAt( k );
            }

            try {
                countryCode = Integer.parseInt( countryCodeSB.toString());
            } catch( NumberFormatException nfe ) {
                throw new ISOFormatException(
                    "Invalid country code found after pan in track2 data.", STANDARD_NUMBER );
            }
        } else
            countryCode = -1;

        pan = buffer.toString();

        buffer = new StringBuffer( 4 );
        bcd = new byte[1];
        // odd means the next field starts in the low nibble of data[i]; otherwise it starts in the
        // high nibble of data[i]. Each read below leaves i and odd on the next unread nibble.
        if( odd ) {
            bcd[0] = (byte)(data[i] & 15);
            i++;
        } else
            bcd[ 0 ] = (byte)((data[i] & 0xf0 ) >>> 4);

        // A separator in place of the first date digit marks the date as absent and takes one
        // nibble, so only the parity flips.
        if( bcd[ 0 ] == (byte)13 ) {
            odd     = !odd;
            expDate = null;
        } else {
            buffer.append( bcd[ 0 ] );

            // On a byte boundary, the first digit is read again below as part of the whole byte,
            // so the copy taken here is dropped.
            if( !odd )                 // remove extra nibble in buffer
                buffer.deleteCharAt( 0 );

            buffer.append((data[i] & 0xf0) >>> 4);
            buffer.append( data[i]& 0xf );

            i++;
            buffer.append((data[i] & 0xf0) >>> 4);

            // Four nibbles leave the parity unchanged: an odd start ends inside data[i], an even
            // start ends after it.
            if( !odd ) {
                buffer.append((byte)( data[i] & 0xf ));
                i++;
            }

            expDate = buffer.toString();
        }

        if( odd ) {
            interchangeDesignator = data[ i ]&0xf;
            i++;
        } else
            interchangeDesignator = ( data[i] & 0xf0) >>> 4;

        // The designator takes one nibble whether present or replaced by a separator, so parity
        // always flips.
        odd = !odd;

        if( interchangeDesignator ==  13 )        // set -1 for missing field
            interchangeDesignator = -1;

        bcd = new byte[ 2 ];
        if( odd ) {
            bcd[ 0 ] = (byte)( data[ i ] & 15 );
            i++;
        } else
            bcd[ 0 ] = (byte)(( data[ i ] & 240) >>> 4 );

        // As with the date, a separator here stands for an absent service code and uses one
        // nibble; a present code uses two and keeps the parity.
        if( bcd[ 0 ] == (byte)13 ) {
            odd          = !odd;
            serviceCode = -1;
        } else {
            if( odd )
                bcd[ 1 ] = (byte)(( data[ i ] & 240) >>> 4 );
            else {
                bcd[ 1 ] = (byte)(data[ i ] & 15);
                i++;
            }
            serviceCode = bcd[ 0 ] * 10 + bcd[ 1 ]; // one digit per byte
        }

    /*
     * Check to see if there is discretionary data present.
     */
        if( isEven( numNibbles ) && i == length + 1 && !odd ) {
            discretionaryData         = null;
            discretionaryDataLength = 0;
        } else
        if( isOdd( numNibbles ) && i == length && odd && (data[i] & 0xf) == (int) terminator) {
            discretionaryData         = null;
            discretionaryDataLength = 0;
        } else {
        /*
         * Allocate a byte array to hold the discretionary data.
         */
            int size = 0;

            // Size is the discretionary data length in nibbles. With an even count, every nibble
            // from data[i] through data[length] remains, less the high nibble already consumed
            // when odd. With an odd count, the final pad nibble is excluded. For 37 nibbles
            // (length 19), i at 17 and odd true, that is 2*2+0 = 4 nibbles.
            if( isEven( numNibbles ))
                size = (length - i + 1) * 2 - (odd ? 1 : 0);
            else
                size = (length - i) * 2 + (odd ? 0 : 1);

            discretionaryData = new byte[ (size/2) + (size %2) ];
            int j             = 0;
            int k;
        /*
         * Copy the discretionary data.
         */
            if( odd ) {
                discretionaryData[ j ] = (byte)((data[i]&0xf)<<4);
                i++;

                for( k=i; k<=length; k++ ) {
                    discretionaryData[ j ] |= (byte)((data[ k ] & 240) >>> 4);
                    j++;

                    if( k != length || isEven( numNibbles ))
                        discretionaryData[ j ] = (byte)((data[ k ]&15)<<4);
                }
            } else {
                // On a byte boundary, bytes are copied as they are, except that the last byte of
                // an odd-length track keeps only its high nibble, so the F pad is dropped.
                for( k=i; k<=length; k++, j++) {
                    if( k == length && !isEven( numNibbles ))
                        discretionaryData[ j ] = (byte) (data[ k ] & 240);
                    else
                        discretionaryData[ j ] = data[ k ];
                }
            }

            // The recorded length is always even, so it counts the zero nibble left at the end
            // when the field has an odd number of digits.
            discretionaryDataLength = discretionaryData.length * 2;
        }
    }


    /**
     * Determine whether a number is even.
     */
    private boolean isEven( int n ) {

        if( n % 2  == 0 )
            return true;
        else
            return false;
    }


    /**
     * Determine whether a number is odd.
     */
    private boolean isOdd( int n ) {

        if( n % 2 == 1 )
            return true;
        else
            return false;
    }


    /**
     * Left justify an array of byte data.
     */
    private byte[] leftJustify( byte[] bcd ) {
        // Moves every nibble one place forward and puts F in the freed last nibble: {0x01, 0x23}
        // becomes {0x12, 0x3F}.
        byte[] tmp = new byte[ bcd.length ];

        for(int i=0; i<bcd.length; i++) {
            tmp[i] = (byte)( bcd[i] & 15 );
            tmp[i] = (byte)( tmp[i] << 4 );
            if( i == bcd.length - 1 )
                tmp[i] = (byte)(tmp[ i ] | 15);
            else
                tmp[i] = (byte)(tmp[ i ] | (bcd[i+1]&240)>>4);
        }

        return tmp;
    }


    /**
     * Add an array of bytes to another array of bytes on the specified
     * nibble of the second array.
     * @return an integer which indicates the nibble number of the next
     * nibble where new data can be added.
     */
    private int AppendArrayOnNibbleBoundary( int nibble, byte[] wrk, byte[] bcd, int nibbleLength ) {

        // On an odd position, the low nibble of wrk[j] is cleared and each source byte is split
        // across two wrk bytes. On an even position, bytes are copied whole. Either way the
        // position advances by nibbleLength, not by what was written, so trailing filler nibbles
        // are overwritten by the next field or cut off by the final copy.
        if( !isEven(nibble)) {
            int j = nibble/2;
            wrk[j] = (byte)(wrk[j] & 240);
            /*
             * Append all bytes with first nibble.
             */
            for( int i=0; i<bcd.length; i++) {
                wrk[j++] |= (byte)((bcd[i]&240)>>>4);
                wrk[j]   = (byte)((bcd[i]&15)<<4);
            }
        } else
            System.arraycopy( bcd, 0, wrk, nibble/2, bcd.length );

        nibble += nibbleLength;
        return nibble;
    }


    /**
     * Build a byte array representing the track2 data.  The byte
     * array is stored as an attribute of this object and may be
     * retrieved by calling getData().
     */
    private void buildByteArray()
    throws ISOFormatException {
        // Room for 100 nibbles, with byte 0 kept for the length; content running past it throws
        // ArrayIndexOutOfBoundsException.
        byte[] wrk  = new byte[ 50 ];
        byte[] bcd  = ( byte[] )null;
        byte[] sep  = new byte[ 1 ];
        byte[] ascii  = ( byte[] )null;
        int nibble = 0;

    /*
     * Add the pan followed by the separator character.
     */
        sep[0] = separator;
        // sep becomes the single byte 0xDF. It is written, one nibble, both as the separator and
        // in place of each absent optional field, matching what parse reads as absent.
        sep    = leftJustify( sep );

        ascii = pan.getBytes();
        bcd = Convert.toBcd( ascii );
        // Digits start at byte 1, after the length byte. For an odd count, the BCD bytes first go
        // through leftJustify.
        if( isEven( ascii.length ))
            System.arraycopy( bcd, 0, wrk, 1, bcd.length );
        else {
            bcd = leftJustify( bcd );
            System.arraycopy( bcd, 0, wrk, 1, bcd.length );
        }

        // nibble is the next free nibble, counting the two of the length byte: a 16-digit PAN
        // gives 18, which is byte 9.
        nibble = ascii.length+2;

        // The country code is written whenever the PAN starts with 59, whatever countryCode holds,
        // the same rule parse applies. The PAN needs at least two characters here.
        if( pan.charAt(0) == '5' && pan.charAt(1) == '9' ) {
            bcd = Convert.toBcd( countryCode,  2 );
            bcd = leftJustify( bcd );
            // Only three nibbles are counted; the fourth nibble written is overwritten by the next
            // field.
            nibble = AppendArrayOnNibbleBoundary( nibble, wrk, bcd, 3);
        }

        nibble = AppendArrayOnNibbleBoundary( nibble, wrk, sep, 1);

        if( expDate == null )
            nibble = AppendArrayOnNibbleBoundary( nibble, wrk, sep, 1);
        else {
            ascii = expDate.getBytes();
            bcd = Convert.toBcd( ascii, 2 );
            nibble = AppendArrayOnNibbleBoundary( nibble, wrk, bcd, 4);
        }

        if( interchangeDesignator == -1 )
          nibble = AppendArrayOnNibbleBoundary( nibble, wrk, sep, 1 );
        else {
          bcd    = new byte[ 1 ];
          bcd[0]= (byte)interchangeDesignator;
          bcd    = leftJustify( bcd );
          nibble = AppendArrayOnNibbleBoundary( nibble, wrk, bcd, 1 );
        }

        if( serviceCode == -1 )
            nibble = AppendArrayOnNibbleBoundary( nibble, wrk, sep, 1);
        else {
            bcd = Convert.toBcd( serviceCode, 1 );
            nibble = AppendArrayOnNibbleBoundary( nibble, wrk, bcd, 2);
        }

        // Every nibble of the array is written, including a zero filler left by parse;
        // discretionaryDataLength is not used.
        if( discretionaryData != null )
            nibble = AppendArrayOnNibbleBoundary( nibble, wrk, discretionaryData, (int)discretionaryData.length*2);

    /*
     * OK, fill in the length byte (-2 because the length byte itself is not counted)
     */
        bcd     = Convert.toBcd( (int)(nibble-2), 1 );
        wrk[ 0 ] = bcd[ 0 ];
        // Rounded up to whole bytes: nibble 39 means 37 data nibbles and 20 bytes, and the unused
        // low nibble of the last byte is set to F.
        data = new byte[ (nibble/2) + (isOdd( nibble ) ? 1 : 0) ];
        System.arraycopy( wrk, 0, data, 0, data.length );

        if( isOdd( nibble )) {
            data[ data.length-1 ] |= (byte)((byte)0xf);
        }
    }


    /**
     * Format and return the contents of this Track2 object as a string.
     */
    @Override
    public String toString() {
        StringBuffer buffer  = new StringBuffer();
        byte[]       bcd     = new byte[ 1 ];

        // data is null until setData or getData has run; the length then shows as 0.
        if( data != null )
            bcd[0] = data[0];
        buffer.append( "   length................: " + (int) Convert.toLong( bcd ) + " nibbles\n" );
        buffer.append( "   pan...................: " + pan + "\n" );
        buffer.append( "   separator.............: " + (int) separator + "\n" );

        if( countryCode == -1 )
            buffer.append( "   countryCode...........: none\n" );
        else
            buffer.append( "   countryCode...........: " + countryCode + "\n" );

        if( expDate == null )
            buffer.append( "   expiration date.......: none\n" );
        else
            buffer.append( "   expiration date.......: " + expDate + "\n" );

        if( interchangeDesignator == -1 )
            buffer.append( "   interchange designator: none\n" );
        else
            buffer.append( "   interchange designator: " + interchangeDesignator + "\n" );

        if( serviceCode == -1 )
            buffer.append( "   service code..........: none\n" );
        else
            buffer.append( "   service code..........: " + serviceCode + "\n" );

        if( discretionaryData != null ) {
            buffer.append( "   discretionary data....: " );

            for( int i=0; i<discretionaryData.length; i++ ) {
                String hex = Integer.toHexString(discretionaryData[ i ]);

                if( hex.length() == 1 )
                    hex = "0" + hex;
                else
                    if( hex.length() > 2) {
                        // Integer.toHexString sign-extends negative bytes to eight digits, e.g.
                        // ffffff9a, so only the last two are kept.
                        hex = new String(hex.substring(6,8));
                    }
                buffer.append( hex );
                buffer.append( " " );
            }

            buffer.append( "\n" );
        } else
            buffer.append( "   discretionary data....: none\n" );

        buffer.append( "hex dump:\n" + Convert.toHexString( data, false ));
        return buffer.toString();
    }

    /**
     * Format and return the contents of this Track2 object as a string.
     */
    public String getTrack2String() {
        StringBuffer buffer  = new StringBuffer();
        byte[]       bcd     = new byte[ 1 ];

        if( data != null )
            bcd[0] = data[0];
        buffer.append( pan );

        // the country code is three digits between the PAN and '=', as in the packed form
        if( countryCode != -1 )
            buffer.append(String.format("%03d", countryCode));
        buffer.append("=");

        if( expDate != null )
            buffer.append(expDate);

        if( interchangeDesignator != -1 )
            buffer.append(interchangeDesignator);

        if( serviceCode != -1 )
            buffer.append(serviceCode);

        if( discretionaryData != null ) {
            for( int i=0; i<discretionaryData.length; i++ ) {
                String hex = Integer.toHexString(discretionaryData[ i ]);

                if( hex.length() == 1 ) {
                    hex = "0" + hex;
                } else
                    if( hex.length() > 2) {
                        hex = new String(hex.substring(6,8));
                }
                buffer.append( hex );
            }
        }
        return buffer.toString();
    }

    /**
     * Return the original data.
     */
    public byte[] getOrigData() {
        return origData;
    }

    /**
     * Return the original track2 data as a string.
     * @return The track2 data as a string.
     */
    public String getOrigDataString() {
        // Get the track2 data in ascii
        byte[] origAsciiData = parseAllTrack2();
        if( origAsciiData == null )
            return null;
        String track2String = new String(origAsciiData).trim();
        return new String(track2String);
    }

    /**
     * Return the original track2 data without the length char.
     * @return The track2 data.
     */
    public byte[] parseAllTrack2( ) {
        if( origData == null )
            return null;

        // skip the leading length byte
        byte[] dataToTx = new byte[ origData.length-1 ];

        System.arraycopy( origData, 1, dataToTx, 0, dataToTx.length );
        byte[] ascii = Convert.toAsciiAll4F(dataToTx);
        return ascii;
    }
}
