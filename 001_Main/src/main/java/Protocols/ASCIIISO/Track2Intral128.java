package Protocols.ASCIIISO;

import Main.Classes.Util.Convert;
import Protocols.BasementISO.ISOFormatException;

import java.nio.charset.StandardCharsets;

/**
 * The Track2Intral128 class represents track 2 data of an ASCII Oriented to ISO Protocol Message,
 * packed as BCD nibbles.
 */

public class Track2Intral128 {

  /**
   * Absent optional fields are -1 for the int fields and null for expDate and discretionaryData;
   * the setters, parse, buildByteArray and the text methods all use that convention.
   */
  private String   pan;
  private int      countryCode;
  private String   expDate;
  private int      interchangeDesignator;
  private int      serviceCode;
  private byte[]   discretionaryData;
  private int      discretionaryDataLength;
  /**
   * Packed form: byte 0 holds the nibble count and the digits follow, two per byte. getData
   * replaces this array, while origData keeps the array last passed to setData.
   */
  private byte[]   data;
  private byte[]   origData;

  /**
   * These are nibble values, not whole bytes. 13 (0xD) ends the PAN and also stands for any absent
   * field; 15 (0xF) fills the last low nibble when the count is odd.
   */
  private static final byte
    separator                    = (byte) 13,
    terminator                   = (byte) 15;

  /**
   * Byte bounds for the PAN scan in parse, which covers bytes 1 to 12, so at most 22 digits
   * (country code included) come before the separator. Without a country code the separator must
   * come before byte 12.
   */
  private static final int
    MAX_PAN_LENGTH_WITH_CC_IN_BYTES          = 13,
    MAX_PAN_LENGTH_WITHOUT_CC_IN_BYTES       = 12;


  private static final byte
    INTERCHANGE_DESIGNATOR_INTERNATIONAL     = 1,
    INTERCHANGE_DESIGNATOR_ISSUE_COUNTRY     = 5,
    INTERCHANGE_DESIGNATOR_NONE              = 7,
    INTERCHANGE_DESIGNATOR_SYSTEM_TEST       = 9;

  /**
   * Creates the object given an inputed track2 array
   */
  public Track2Intral128(byte[] data) throws ISOFormatException {
    this.setData(data);
  }

  /**
   * Creates the object given a pan
   *
   * @param pan Account number
   */
  public Track2Intral128(String pan) throws ISOFormatException {
    this(pan, -1, null, -1, -1, null);
  }

  /**
   * Creates the object given a pan, an expiration date, an interchange designator, a service code and a discretionary data bitmap
   *
   * @param pan Account number
   * @param expDate Expiration date of the credit card
   * @param interchangeDesignator Interchange designator includes any Track 2 data needed for interchange that are not a part of the account number
   * @param serviceCode Service code
   * @param discretionaryData array of bytes that holds additional information
   */
  public Track2Intral128(String pan, String expDate, int interchangeDesignator, int serviceCode, byte[] discretionaryData) throws ISOFormatException {
    this(pan, -1, expDate, interchangeDesignator, serviceCode, discretionaryData);
  }

  /**
   * Creates the object given a pan, a country code, an expiration date, an interchange designator, a service code and a discretionary data bitmap
   *
   * @param pan Account number
   * @param countryCode 3 character code for the country of the credit card, 0 to 999
   * @param expDate Expiration date of the credit card
   * @param interchangeDesignator Interchange designator includes any Track 2 data needed for interchange that are not a part of the account number
   * @param serviceCode Service code
   * @param discretionaryData array of bytes that holds additional information
   */
  public Track2Intral128(String pan, int countryCode, String expDate, int interchangeDesignator, int serviceCode, byte[] discretionaryData) throws ISOFormatException {

    this.setPan(pan);
    this.setCountryCode(countryCode);
    this.setExpirationDate(expDate);
    this.setInterchangeDesignator(interchangeDesignator);
    this.setServiceCode(serviceCode);
    // Two nibbles per byte, so a 3-byte array is recorded as 6 nibbles.
    this.setDiscretionaryData(discretionaryData, ( (discretionaryData == null) ? 0 : (discretionaryData.length * 2)));
  }

  /**
   * Returns the inputed country code
   *
   * @return 3 character code for the country of the credit card, can be between 0-999
   */
  public int getCountryCode() {
    return this.countryCode;
  }

  /**
   * Removes the inputed country code
   *
   * @see setCountryCode
   */
  public void removeCountryCode() {
    this.setCountryCode( -1);
  }

  /**
   * Sets the inputed country
   *
   * The country code is a 3 digit code used to identify the country in which the credit card was issued
   *
   * @param code 3 character code for the country of the credit card, can be between 0-999
   * @see getCountryCode
   */
  public void setCountryCode(int code) {
    if (code != -1 && (code < 0 || code > 999)) throw new IllegalArgumentException("Track2Intral128.setCountryCode(): invalid country code (" + code + ").");
    this.countryCode = code;
  }

  /**
   * Rebuilds the packed data from the current fields
   *
   * @return the packed data of this intral track2 record as a String, one char per byte
   *         (ISO-8859-1, so getBytes(ISO_8859_1) gives the packed bytes back)
   */
  public String getData() {
    buildByteArray();
    return new String(data, StandardCharsets.ISO_8859_1);
  }

  /**
   * Returns the discretionary data
   *
   * @return array of bytes that holds additional information
   */
  public byte[] getDiscretionaryData() {
    return this.discretionaryData;
  }

  /**
   * Removes the discretionary data
   *
   */
  public void removeDiscretionaryData() {
    this.setDiscretionaryData(null, 0);
  }

  /**
   * Adds input to discretionary data and appropriate length of discretionary data
   *
   * @param data array of bytes that holds additional information
   * @param length int representing the length of the data array in nibbles
   */
  public void setDiscretionaryData(byte[] data, int length) {
    // Data and length must agree: null only with 0, and an array only with a non-zero length. The
    // array is stored as given, not copied.
    if (data == null && length != 0)
      throw new IllegalArgumentException("Track2Intral128.setDiscretionaryData(): illegal null data and length combination.");
    if (data != null && length == 0)
      throw new IllegalArgumentException("Track2Intral128.setDiscretionaryData(): illegal data and zero length combination.");
    this.discretionaryData = data;
    this.discretionaryDataLength = length;
  }

  /**
   * Returns the expiration date
   *
   * @return java.lang.String
   */
  public String getExpirationDate() {
    return this.expDate;
  }

  /**
   * Removes the expiration date. Calls setExpirationDate with a null parameter.
   *
   */
  public void removeExpirationDate() {
    this.setExpirationDate(null);
  }

  /**
   * Sets the expiration date
   *
   * @param date String representing the expiration date
   */
  public void setExpirationDate(String date) {
    // Only the length is checked, so any four characters pass.
    if (date != null && date.length() != 4) throw new IllegalArgumentException("Track2Intral128.setExpirationDate(): invalid expiration date (" + date + ").");
    this.expDate = date;
  }

  /**
   * Returns the Interchange Designator
   *
   * @return int value representing the interchange designator which includes a value to indicate any Track 2 data not needed for international interchange
   */
  public int getInterchangeDesignator() {
    return this.interchangeDesignator;
  }

  /**
   * Removes the Interchange designator. Calls setInterchageDesignator with -1
   *
   */
  public void removeInterchangeDesignator() {
    this.setInterchangeDesignator( -1);
  }

  /**
   * Sets the Interchange Designator
   *
   * @param id int value representing the interchange designator which includes a value to indicate any Track 2 data not needed for international interchange
   */
  public void setInterchangeDesignator(int id) {
    if (id != -1 && id != INTERCHANGE_DESIGNATOR_INTERNATIONAL &&
        id != INTERCHANGE_DESIGNATOR_ISSUE_COUNTRY &&
        id != INTERCHANGE_DESIGNATOR_NONE &&
        id != INTERCHANGE_DESIGNATOR_SYSTEM_TEST) {
      throw new IllegalArgumentException("Track2Intral128.setInterchangeDesignator(): invalid interchange designator (" + id + ").");
    }
    this.interchangeDesignator = id;
  }

  public String getPan() {
    return this.pan;
  }

  /**
   * <p>Sets the primary account number on the front of the card (i.e. pan)</p>
   *
   * @param pan Card Number
   * @throws ISOFormatException
   */
  private void setPan(String pan) {
    if ((pan != null) && (pan.length() > 19)) {
      throw new ISOFormatException("Track2Intral128.setPan(): PAN too long (" + pan.length() + "): >>" + pan + "<<");
    }

    this.pan = pan;
  }

  public int getServiceCode() {
    return this.serviceCode;
  }

  public void removeServiceCode() {
    this.setServiceCode( -1);
  }

  /**
   * <p>Sets the Service Code value, 0 to 99, or -1 for none.</p>
   *
   * @param code int Service Code value
   */
  public void setServiceCode(int code) {
    if (code != -1 && (code < 0 || code > 99))
      throw new IllegalArgumentException("Track2Intral128.setServiceCode(): invalid service code (" + code + ").");
    this.serviceCode = code;
  }

  /**
   * <p>Sets the data bytes, keeps them as the original data and parses them into the fields.</p>
   */
  public void setData(byte[] data) throws ISOFormatException {

    // Both fields take the caller's array itself and are set before parsing. If parse throws, they
    // still hold the rejected input and the other fields may be partly updated.
    this.data = data;
    this.origData = data;

    // Short input or a length byte larger than the data shows up here as one of these exceptions.
    // This also covers a PAN of fewer than two digits, where charAt in parse throws
    // StringIndexOutOfBoundsException.
    try {
      this.parse(data);
    } catch (IndexOutOfBoundsException | NegativeArraySizeException e) {
      throw new ISOFormatException("Track2 data is truncated or malformed.");
    }
}

  /**
   * <p>Parses an array of nibbles (where each byte holds two); the first byte holds
   * the length in nibbles</p>
   *
   * @param data Packed track2 data
   * @throws ISOFormatException
   */
  private void parse(byte[] data) throws ISOFormatException {
    boolean odd = false;
    int i = 0;
    byte[] bcd = null;
    StringBuffer buffer = new StringBuffer(24);

    boolean hasCountryCode = false;

    if (data == null || data.length == 0) {
      throw new ISOFormatException("Track2 data is empty.");
    }

    bcd = new byte[1];

    bcd[0] = data[0];
    int numNibbles = (int)Convert.toLong(bcd);
    // Bytes needed for the nibbles, rounded up: 37 nibbles need 19 bytes after the length byte.
    int length = (numNibbles/2 + numNibbles %2); // array count

    // The payload starts at byte 1, so length + 1 bytes must be present.
    if (numNibbles < 0 || length + 1 > data.length) {
      throw new ISOFormatException("Track2 length (" + numNibbles + " nibbles) does not match the data supplied (" + data.length + " bytes).");
    }

    // odd marks where the next field starts: true means the low nibble of data[i], false means the
    // high nibble of data[i]. Every field below keeps this meaning.
    for (i = 1; i < MAX_PAN_LENGTH_WITH_CC_IN_BYTES; i++) {
      int digit = (data[i] & 0xF0) >>> 4;        //high nibble
      if (digit == (int) separator) {            //Examine the Separator
        odd = true;
        break;
      } else {
        buffer.append(digit);
      }

      digit = data[i] & 0xf;                     //low nibble
      if (digit == (int) separator) {
        odd = false;
        // The separator was a low nibble, so the next field starts at the next byte's high nibble.
        i++;
        break;
      } else {
        buffer.append(digit);
      }

    } //end for

    // a pan starting with "59" carries a 3 digit country code at its end
    hasCountryCode = buffer.charAt(0) == 0x35 && buffer.charAt(1) == 0x39 ;

    if (hasCountryCode) {
      // Reaching the bound means no separator followed at most 22 digits.
      if (i >= MAX_PAN_LENGTH_WITH_CC_IN_BYTES) {
        throw new ISOFormatException("Separator character not found after pan and country code in track2 data.");
      }

    } else {
      if (i >= MAX_PAN_LENGTH_WITHOUT_CC_IN_BYTES) {
        throw new ISOFormatException("Separator character not found after pan in track2 data.");
      }

    }

    if(hasCountryCode) {
      StringBuffer countryCodeSB = new StringBuffer(3);
      // The country code is the last three digits before the separator. Deleting at the same index
      // pulls the next digit into place, so 5912345840 leaves pan 5912345 and country code 840.
      int k = buffer.length() - 3;

      for(int j = 0; j < 3; j++) {
        countryCodeSB.append(buffer.charAt(k));
        buffer.deleteCharAt(k);
      }

      try {
        this.countryCode = Integer.parseInt(countryCodeSB.toString());

      } catch(NumberFormatException nfe) {
        throw new ISOFormatException("Invalid country code found after pan in track2 data.");
      }
    } else {
      this.countryCode = -1;
    }

    this.pan = buffer.toString();
    buffer = new StringBuffer(4);               //put the buffer up to four nibbles in it

    //*****************************************************************************************************************************************************
    //Compose the expiration date
    //*****************************************************************************************************************************************************
    bcd = new byte[1];
    // At an odd position the first digit is the low nibble of data[i] and reading moves on a byte.
    // At an even position the high nibble is only peeked to test for the separator, and i stays.
    if (odd) {
      bcd[0] = (byte) (data[i] & 0xF);
      i++;
    } else {
      bcd[0] = (byte)((data[i] & 0xF0) >>> 4); //high nibble
    }

    if (bcd[0] == (byte) separator) {
      // The separator used one nibble, so the position flips.
      odd = !odd;
      this.expDate = null;
    } else {
      buffer.append(bcd[0]);
      // At an even position the peeked digit is dropped, because the next appends read that byte
      // in full.
      if (odd == false)
        buffer.deleteCharAt(0);
      buffer.append((data[i] & 0xF0) >>> 4);

      buffer.append(data[i] & 0xF);

      // Four digits either way. Odd reads low(i), high(i+1), low(i+1), high(i+2) and stays odd;
      // even reads both nibbles of two bytes and stays even.
      i++;
      buffer.append((data[i] & 0xF0) >>> 4);
      if (odd == false) {
        buffer.append( (byte) (data[i] &0xF));
        i++;
      }
      this.expDate = buffer.toString();
    }

    //*****************************************************************************************************************************************************
    //Compose the interchange
    //*****************************************************************************************************************************************************
    if (odd) {
      this.interchangeDesignator = data[i] & 0xf;
      i++;
    } else {
      this.interchangeDesignator = (data[i] & 0xf0) >>> 4;
    }
    // One nibble is used whether or not it is the separator, so the position always flips.
    odd = !odd;
    if (interchangeDesignator == (int) separator) {
      this.interchangeDesignator = -1;
    }

    //*****************************************************************************************************************************************************
    //Compose the Service code
    //*****************************************************************************************************************************************************
    bcd = new byte[2];
    // Two digits go into separate bytes of bcd. Two nibbles are read, so the position ends where
    // it began.
    if (odd) {
      bcd[0] = (byte) (data[i] & 0xF);
      i++;
    } else {
      bcd[0] = (byte)((data[i] & 0xF0) >>> 4);
    }

    if (bcd[0] == (byte) separator) {
      odd = !odd;
      this.serviceCode = -1;
    } else {
      if (odd) {
        bcd[1] = (byte) ((data[i] & 0xF0) >>> 4);
      } else {
        bcd[1] = (byte) (data[i] & 0xF);
        i++;
      }
      this.serviceCode = bcd[0] * 10 + bcd[1]; // one digit per byte
    }

    //*****************************************************************************************************************************************************
    //Compose Discretionary data
    //*****************************************************************************************************************************************************
    //if nibbles remain after the service code, they are discretionary data:
    if ( (isEven(numNibbles) && (i == (length + 1) && (odd == false))) || (isOdd(numNibbles) && (i == length && (odd == true && (data[i] & 0xF) == (int) terminator)))) {
      this.discretionaryData = null;
      this.discretionaryDataLength = 0;
    } else {
      int size = 0;
      if (isEven(numNibbles)) {
        // Even count: all nibbles of bytes i to length, less one when starting at a low nibble.
        // Length 19, i 17, odd true gives 3 * 2 - 1 = 5.
        size = ( (length - i) + 1) * 2 - ( ( (odd == true) ? 1 : 0)); //remaining nibbles
      } else {
        // Odd count: the last byte's low nibble is filler and is not counted. Length 19, i 17, odd
        // false gives 4 + 1 = 5.
        size = ( (length - i) * 2) + ( ( (odd == false) ? 1 : 0)); //remaining nibbles
      }
      this.discretionaryData = new byte[size / 2 + (size % 2)]; //size in bytes, rounded up
      //populate this.discretionaryData by shifting and appending nibbles.
      int j = 0;
      // Starting mid-byte, each output byte takes nibbles from two input bytes, so the result is
      // aligned to high nibbles. For an odd count the filler in the last byte is not copied.
      if (odd) {
        this.discretionaryData[j] = (byte) ((data[i] & 0xF) << 4); //shift one over
        i++;
        for (int k = i; k <= length; k++) {
          this.discretionaryData[j] |= (byte) ( (data[k] & 0xF0) >>> 4);
          j++;
          if (k != length || isEven(numNibbles)) {
            this.discretionaryData[j] = (byte) ((data[k] & 0xF) << 4);
          }
        }
      } else {
        for (int k = i; k <= length; k++, j++) {
          if (k == length && isEven(numNibbles) == false) {
            this.discretionaryData[j] = (byte) (data[k] & 0xF0); // drop the filler nibble
          } else {
            this.discretionaryData[j] = data[k];
          }
        }
      }
      // Given as twice the byte count, so an odd nibble count rounds up and includes the zero
      // padding nibble.
      this.discretionaryDataLength = this.discretionaryData.length * 2;
    }
  }

  /**
   * <p>Determines if input is even.</p>
   *
   * @param n Number
   * @return Boolean denoting if input is even
   */
  private boolean isEven(int n) {
    if ( (n % 2) == 0) {
      return true;
    }
    return false;
  }

  /**
   * <p>Determines if input is odd.</p>
   *
   * @param n Number
   * @return Boolean denoting if input is odd
   */
  private boolean isOdd(int n) {
    if ( (n % 2) == 1) {
      return true;
    }
    return false;
  }

  /**
   * <p>Shifts the nibbles of the array up by one nibble: each low-order nibble moves into the
   *  high-order nibble, and the last low-order nibble is filled with 0xF.</p>
   *
   * @param bcd Array of bytes
   * @return Array of bytes shifted up by one nibble
   */
  private byte[] leftJustify(byte[] bcd) {
    // {0x12, 0x34} becomes {0x23, 0x4F}, and 0x07 becomes 0x7F. The high nibble of the first byte
    // is always discarded.
    byte[] tmp = new byte[bcd.length];
    for (int i = 0; i < bcd.length; i++) {
      tmp[i] = (byte) ( (bcd[i] & 0xF) << 4);
      if (i == bcd.length - 1) {
        tmp[i] |= ( (byte) 0xF);
      } else {
        tmp[i] |= ( (bcd[i + 1] & 0xF0) >>> 4);
      }
    }
    return tmp;
  }

  /**
   * <p>This utility method appends the bcd array to the wrk array at the current
   *   nibble position. When the position is odd, each byte of the bcd array is
   *   split: its high nibble is ored into the low half of the current byte and
   *   its low nibble becomes the high half of the next byte.</p>
   *
   * @param nibbles int Number of nibbles in the wrk array
   * @param wrk byte[] Array of packed nibbles, two per byte
   * @param bcd byte[] Array of 2 nibble aligned bytes to append onto the wrk array
   * @param nibbleLength int Number of nibbles in the bcd array
   *
   * @return int the new number of nibbles in the wrk array
   */
  private int AppendArrayOnNibbleBoundary(int nibbles, byte[] wrk, byte[] bcd, int nibbleLength) {

    // Positions count the length byte too: position n lies in byte n/2, in the high half when n is
    // even.
    if(isEven(nibbles) == false) {

      // shift input to a nibble boundary
      int j = nibbles / 2;

      // The low half is cleared first so that a 0xF filler left by the previous append is
      // replaced, not ored into.
      wrk[j] = (byte) (wrk[j] & (byte) 0xF0);
      for(int i = 0; i < bcd.length; i++, j++) {
        wrk[j] |= (byte)((bcd[i] & 0xF0) >>> 4);

        // This writes one byte past the appended data. The next append clears or overwrites that
        // byte.
        wrk[j + 1] = (byte) ( (bcd[i] & (byte) 0x0F) << 4);
      }
    } else {
      // Whole bytes are copied, so a trailing filler nibble comes along. The position moves only
      // by nibbleLength, so the next append overwrites that filler.
      System.arraycopy(bcd, 0, wrk, nibbles / 2, bcd.length);
    }

    // The caller's nibble count, not bcd.length * 2, sets how far the position moves.
    nibbles += nibbleLength;

    return nibbles;
  }

  /**
   * <P>Constructs the packed byte array from the current field values</p>
   */
  private void buildByteArray() throws ISOFormatException {
    // Fixed work area of 100 nibbles, the length byte included.
    byte[] wrk = new byte[50];
    byte[] bcd = null;
    byte[] sep = new byte[1];
    byte[] ascii = null;
    int nibble = 0;
    sep[0] = (byte) separator;
    // This yields one byte with the separator in the high nibble and 0xF below it.
    sep = leftJustify(sep);

    //pan
    ascii = this.pan.getBytes();
    bcd = Convert.toBcd(ascii);
    if(isEven(ascii.length)){
      // The PAN starts at byte 1, right after the length byte.
      System.arraycopy(bcd, 0, wrk, 1, bcd.length);
    } else { //odd digit count: shift up a nibble and pad with 0xF
      bcd = leftJustify(bcd);
      System.arraycopy(bcd, 0, wrk, 1, bcd.length);
    }
    // The length byte's two nibbles are counted, so 16 digits put the position at 18: byte 9, high
    // nibble.
    nibble = ascii.length + 2;

    //country code for pans starting with "59"
    if(this.pan.charAt(0) == 0x35 && this.pan.charAt(1) == 0x39) {
      // leftJustify drops the first nibble of the two bytes, and only three nibbles are counted.
      bcd = Convert.toBcd(this.countryCode, 2);
      bcd = leftJustify(bcd);
      nibble = AppendArrayOnNibbleBoundary(nibble, wrk, bcd, 3);
    }

    //separator
    nibble  = AppendArrayOnNibbleBoundary(nibble, wrk, sep, 1);

    //expiration date
    if(this.expDate == null){
      // An absent field is written as a single separator nibble so that parse can detect it. The
      // fields below do the same.
      nibble  = AppendArrayOnNibbleBoundary(nibble, wrk, sep, 1);
    } else {
      ascii = this.expDate.getBytes();
      bcd = Convert.toBcd(ascii, 2);
      nibble = AppendArrayOnNibbleBoundary(nibble, wrk, bcd, 4);
    }

    //interchange designator
    if(this.interchangeDesignator == -1){
      nibble  = AppendArrayOnNibbleBoundary(nibble, wrk, sep, 1);
    } else {
      bcd = new byte[1];
      bcd[0] = (byte)this.interchangeDesignator;
      bcd = leftJustify(bcd);
      nibble = AppendArrayOnNibbleBoundary(nibble, wrk, bcd, 1);
    }

    //service code
    if(this.serviceCode == -1){
      nibble = AppendArrayOnNibbleBoundary(nibble, wrk, sep, 1);
    } else {
      bcd = Convert.toBcd(this.serviceCode, 1);
      nibble = AppendArrayOnNibbleBoundary(nibble, wrk, bcd, 2);
    }

    //discretionary data
    if(this.discretionaryData != null){
      nibble = AppendArrayOnNibbleBoundary(nibble, wrk, this.discretionaryData, this.discretionaryData.length * 2);
    }

    //length
    bcd = Convert.toBcd(nibble - 2, 1);
    wrk[0] = bcd[0];

    //create data[] that tightly packs the input
    data = new byte[nibble / 2 + (isOdd(nibble) ? 1 : 0)];
    System.arraycopy(wrk, 0, data, 0, data.length);
    // With an odd count the last low nibble becomes 0xF, the terminator parse checks for.
    if (isOdd(nibble)) {
      data[data.length - 1] |= 0xf;
    }
  }

  /**
   * @return the data contained in this record
   */
  @Override
  public String toString() {
    StringBuffer buffer = new StringBuffer();
    byte[] bcd = new byte[1];

    //length field as int
    // data is null until setData or getData has run; the length then shows as 0.
    if (data != null) bcd[0] = data[0];
    buffer.append("   length................: " + (int)Convert.toLong(bcd) + " nibbles\n");

    //pan
    buffer.append("   pan...................: " + this.pan + "\n");

    //separator
    buffer.append("   separator.............: " + (int) Track2Intral128.separator + "\n");

    //country code
    if(this.countryCode == -1) {
      buffer.append("   countryCode...........: none\n");
    } else {
      buffer.append("   countryCode...........: " + this.countryCode + "\n");
    }

    //expiration date
    if (this.expDate == null) {
      buffer.append("   expiration date.......: none\n");
    } else {
      buffer.append("   expiration date.......: " + this.expDate + "\n");
    }

    //interchange designator
    if(this.interchangeDesignator == -1){
      buffer.append("   interchange designator: none\n");
    } else {
      buffer.append("   interchange designator: " + this.interchangeDesignator + "\n");
    }

    //service code
    if(this.serviceCode == -1){
      buffer.append("   service code..........: none\n");
    } else {
      buffer.append("   service code..........: " + this.serviceCode + "\n");
    }

    //discretionary data
    if (this.discretionaryData != null) {
      buffer.append("   discretionary data....: ");
      for (int i = 0; i < this.discretionaryData.length; i++) {
        // toHexString sign-extends a negative byte to eight digits, for example 0x9C gives
        // ffffff9c, so only the last two are kept.
        String hex = Integer.toHexString((int)this.discretionaryData[i]);
        if(hex.length() == 1) {
          hex = "0" + hex;
        } else if(hex.length() > 2) {
          hex = new String(hex.substring(6,8));;
        }
        buffer.append(hex);
        buffer.append(" ");
      }
      buffer.append("\n");
    } else {
      buffer.append("   discretionary data....: none\n");
    }

    //dump
    buffer.append("hex dump:\n" + Convert.toHexString(data, false));

    return buffer.toString();
  }

  /**
   * @return the data contained in this record
   */
  public String getTrack2String() {
    StringBuffer buffer = new StringBuffer();
    byte[] bcd = new byte[1];

    if (data != null) bcd[0] = data[0];
    buffer.append(this.pan);

    //country code, three digits between the PAN and '=' as in the packed form
    if(this.countryCode != -1) {
      buffer.append(String.format("%03d", this.countryCode));
    }

    // '=' follows the PAN and country code. The other fields follow as decimal or hex text with
    // nothing between them.
    buffer.append("=");

    //expiration date
    if (this.expDate != null) {
      buffer.append(this.expDate);
    }

    //interchange designator
    if(this.interchangeDesignator != -1){
      buffer.append(this.interchangeDesignator);
    }

    //service code
    if(this.serviceCode != -1){
      buffer.append(this.serviceCode);
    }

    //discretionary data
    if (this.discretionaryData != null) {
      for (int i = 0; i < this.discretionaryData.length; i++) {
        String hex = Integer.toHexString((int)this.discretionaryData[i]);
        if(hex.length() == 1) {
          hex = "0" + hex;
        } else if(hex.length() > 2) {
          hex = new String(hex.substring(6,8));;
        }

        buffer.append(hex);
      }
    }

    return buffer.toString();
  }

 /**
  * @return the raw data as originally set on this object
  */
    public  byte[] getOrigData() {
        return origData;
    }

    public String getOrigDataString() {
        byte[] origAsciiData = parseAllTrack2();
        if (origAsciiData == null) return null;
	String track2String = new String(origAsciiData).trim();
	return new String(track2String);
    }

    public byte[] parseAllTrack2() {
	if(origData == null) {
	    return null;
	} else {
	    // Byte 0, the nibble count, is skipped. A null origData gives null.
	    byte[] origdata =  new byte[origData.length - 1];
	    System.arraycopy(origData, 1, origdata, 0, origdata.length);
	    byte[] ascii = Convert.toAsciiAll4F(origdata);
	    return ascii;
	}
    }

    public int getDiscretionaryDataLength() {
	return discretionaryDataLength;
    }
}
