package Protocols.smartvista;

import Main.Classes.Util.Convert;

import Protocols.BasementISO.ISOFormatException;

import java.nio.ByteBuffer;
import java.util.Arrays;

public class SvTrack2
{
	
	private static final String separator = "";
	
	/**
	 * Base constructor.
	 * 
	 * 
	 * @param data			the Track2 data
	 * 
	 * @throws ISOFormatException
	 */
	public SvTrack2 (final byte[] data)
		throws ISOFormatException
	{
		super ();
		
		setData (data);
	}
	
	/**
	 * Base constructor.
	 * 
	 * 
	 * @param sData			the Track2 data in String format
	 * 
	 * @throws ISOFormatException
	 */
	public SvTrack2(String sData)
	        throws ISOFormatException
	{
	    super();
	    setData(sData.getBytes());
	}
	
	/**
	 * Base constructor.
	 * 
	 * @param pan
	 * @param expDate
	 * @param interchangeDesignator
	 * @param serviceCode
	 * @param discretionaryData
	 */
	public SvTrack2 (final String pan,
	                 final String expDate,
	                 final int interchangeDesignator,
	                 final int serviceCode,
	                 final byte[] discretionaryData)
	    throws ISOFormatException
	{
	    // -1 marks the country code as absent.
	    this (pan, -1, expDate, interchangeDesignator, serviceCode, discretionaryData);
	}
    /**
     * Base constructor.
     * 
     * 
     * @param pan
     * @param countryCode
     * @param expDate
     * @param interchangeDesignator
     * @param serviceCode
     * @param discretionaryData
     * 
     * @throws ISOFormatException
     */
	public SvTrack2 (final String pan,
	                 final int countryCode,		// use -1 when null
			         final String expDate,
			         final int interchangeDesignator,
			         final int serviceCode,
			         final byte[] discretionaryData)
		throws ISOFormatException
	{
		super ();
		
		setPan (pan);
		setCountryCode (countryCode);
		setExpirationDate (expDate);
		setInterchangeDesignator (interchangeDesignator);
		setServiceCode (serviceCode);
		
		// The stored length is twice the byte count. Null data records 0, the only length
		// setDiscretionaryData accepts with null.
		setDiscretionaryData (discretionaryData,
				              (discretionaryData == null)?
				                 0:
				                 (discretionaryData.length*2));
	}
	
	/**
	 * Returns the Country Code field content.
	 *
	 *
	 * @return                the Country Code content, or <B>-1</B> when in case none
	 */
	public int getCountryCode ()
	{
		return (countryCode);
	}
	
	/**
	 * Removes the country code.
	 */
	public void removeCountryCode ()
	{
		setCountryCode (-1);
	}
	
	/**
	 * Sets the country code.
	 *
	 *
	 * @param code          the Country Code content, or <B>-1</B> when in case none
	 */
	public void setCountryCode (final int code)
	{
		// Accepts -1 (none) or 0..999.
		if ((code != -1) &&
			((code < 0) ||
			 (code > 999)))
		{
			throw (new IllegalArgumentException ("Track2.setCountryCode(): invalid country code (" +
					                             code +
					                             ")."));
		}
		countryCode = code;
	}	
	
	
	/**
	 * Returns the byte data content.
	 * 
	 * 
	 * @return		the byte data content.
	 */
	public byte[] getData ()
	{
	    return (buildByteArray());
	}
	
	public byte[] getDiscretionaryData ()
	{
		return (discretionaryData);
	}
	
	/**
	 * Removes the discretionary data.
	 */
	public void removeDiscretionaryData ()
	{
		setDiscretionaryData (null,
				              0);
	}	
	
	/**
	 * Sets the discretionary data.
	 * 
	 * A null <I>data</I> argument with a zero <I>length</I> removes
	 * the discretionary data.
	 * 
	 * 
	 * @param data		the discretionary data content.
	 * @param length	the discretionary data length.
	 */	
	public void setDiscretionaryData (final byte[] data,
			                          final int length)
	{
		// Data and length must be both null/zero or both non-null/non-zero.
		if ((data == null) &&
			(length != 0))
		{
			throw (new IllegalArgumentException ("Track2.setDiscretionaryData(): " +
					                             "illegal null data and length combination."));
		}
		
		if ((data != null) &&
			(length == 0))
		{
			throw (new IllegalArgumentException ("Track2.setDiscretionaryData(): " +
					                             "illegal data and zero length combination."));
		}		
		
		discretionaryData = data;
		discretionaryDataLength = length;
	}
	
	/**
	 * returns the exp date content.
	 * @return		the exp date content.
	 */
	public String getExpirationDate ()
	{
		return (expDate);
	}
	
	/**
	 * Removes the expiration date.
	 */
	public void removeExpirationDate ()
	{
		setExpirationDate (null);
	}	
	
	/**
	 * Sets the expiration date.
	 * 
	 * A null <I>date</I> argument removes the expiration date.
	 * 
	 * 
	 * @param date		the exp date content.
	 */
	public void setExpirationDate (final String date)
	{
		// Only the length is checked. Any four characters are accepted.
		if ((date == null) ||
			(date.length () == 4))
		{
			expDate = date;
		}
		else
		{
			throw (new IllegalArgumentException ("Track2.setExpirationDate(): invalid expiration date (" +
					                             date +
					                             ")."));
		}
	}
	
	/**
	 * returns the Interchange Designator.
	 * @return		the Interchange Designator.
	 */
	public int getInterchangeDesignator ()
	{
		return (interchangeDesignator);
	}

	/**
	 * Removes the interchange designator.
	 */
	public void removeInterchangeDesignator ()
	{
		setInterchangeDesignator (-1);
	}	
	
	/**
	 * Sets the interchange designator.
	 * 
	 * A '-1' <I>id</I> argument removes the interchange designator.
	 * 
	 * 
	 * @param id		the interchange designator content.
	 */
	public void setInterchangeDesignator (final int id)
	{
		if ((id == -1)                                  ||
		    (id == INTERCHANGE_DESIGNATOR_INTERNATIONAL)		||
		    (id == INTERCHANGE_DESIGNATOR_INTERNATIONAL_USE_IC) ||
		    (id == INTERCHANGE_DESIGNATOR_ISSUE_COUNTRY)        ||
		    (id == INTERCHANGE_DESIGNATOR_ISSUE_COUNTRY_USE_IC) ||
		    (id == INTERCHANGE_DESIGNATOR_NONE) 				||
		    (id == INTERCHANGE_DESIGNATOR_SYSTEM_TEST))
		{
			interchangeDesignator = id;
		}
		else
		{
			throw (new IllegalArgumentException ("Track2.setInterchangeDesignator(): invalid interchange designator (" +
					                             id +
					                             ")."));
		}
	}	
	
	/**
	 * returns the pan.
	 * 
	 * @return			the pan. 
	 */
	public String getPan ()
	{
		return (pan);
	}
	
	/**
	 * Sets the PAN.
	 * 
	 * A null argument may be used to remove the PAN.
	 * 
	 * @param pan	the PAN content.
	 */
	private void setPan (final String pan)
	{
		// At most 19 characters. Null is allowed.
		if ((pan != null) && (pan.length () > 19))
		{
			throw (new ISOFormatException ("Track2.setPan(): PAN too long (" +
					                       pan.length () +
					                       "): >>" +
					                       pan +
					                       "<<"));
		}
		this.pan = pan;
	}
	
	/**
	 * returns the Service Code.
	 * @return		the Service Code.
	 */
	public int getServiceCode ()
	{
		return (serviceCode);
	}
	
	/**
	 * Removes the service code.
	 */
	public void removeServiceCode ()
	{
		setServiceCode (-1);
	}	
	
	/**
	 * Sets the service code.
	 * 
	 * A '-1' <I>code</I> argument removes the service code.
	 * 
	 * 
	 * @param code		the service code content.
	 */
	public void setServiceCode (final int code)
	{
		// Accepts -1 (none) or 0..99, which fits the two characters parse reads.
		if ((code == -1) ||
			((code >= 0) &&
			 (code <= 99)))
		{
			serviceCode = code;
		}
		else
		{
			throw (new IllegalArgumentException ("Track2.setServiceCode(): invalid service code (" +
					                             code +
					                             ")."));
		}
	}
		
    /**
     * Parses the given Track2 data.
     * 
     * 
     * @param data		the Track2 data.
     * 
     * @throws ISOFormatException
     */
    public void setData (final byte[] data) 
        throws ISOFormatException
    {
        parse(data);
    }
    
    private void parse (byte[] data)
            throws ISOFormatException
    {
        // The raw input, prefix included, is kept for the hex dump in toString.
        this.data = data;
        byte[] bLen = null;
        // Inputs shorter than two bytes throw ArrayIndexOutOfBoundsException here.
        bLen = new byte[]{data[0], data[1]};
        int length = (int)Convert.toLongA(bLen);
        // The two leading bytes are stripped only when they decode to the remaining byte count.
        // Otherwise they stay in the parsed text. Example: a prefix of 20 with 22 bytes in total
        // parses bytes 2..21.
        if(length != data.length - 2){
            length = data.length - 2;            
        } else {
            // strip the 2 byte length prefix
            data = Arrays.copyOfRange(data, 2, length + 2);
        }
        
        String sData = new String(data);
        // Text after a second '=' is dropped. Fields are assigned directly, so setter range checks
        // do not apply. Fields absent from the input are set to none.
        String[] parts = sData.split("=");
        pan = parts[0];
        countryCode = -1;
        expDate = null;
        interchangeDesignator = -1;
        serviceCode = -1;
        discretionaryData = null;
        discretionaryDataLength = 0;
        // Without '=', only the PAN is set.
        if(parts.length == 1) return;
        String fields = parts[1];
        
        if(fields.length() < 4) return;
        expDate = fields.substring(0, 4);
        
        if(fields.length() < 5) return;
        // A non-digit here gives -1, which reads as no designator.
        interchangeDesignator = Character.digit (fields.charAt(4), 10);
        
        if(fields.length() < 7) return;
        // Service code occupies characters 5-6 and discretionary data starts at 7, as
        // buildByteArray writes them. Example: "2512101123" gives expiry "2512", designator 1,
        // service code 1 and data "123".
        serviceCode =  Integer.parseInt(fields.substring(5, 7));
        
        discretionaryData = fields.substring(7).getBytes();
        // This stores the byte count, not the doubled count the field constructor passes.
        discretionaryDataLength = discretionaryData.length;       
    }
    
	private byte[] buildByteArray () 
	    throws ISOFormatException
	{
	    // The PAN is written as its characters, keeping leading zeros. Long.parseLong requires a
	    // present, numeric expiry.
	    byte[] pan = getPan().getBytes();
	    byte[] expDate = Convert.toAscii(Long.parseLong(getExpirationDate()), 4);
	    byte[] interchangeDesignator = Convert.toAscii (getInterchangeDesignator(), 1);
	    byte[] serviceCode = Convert.toAscii (getServiceCode(), 2);
	    
	    // Fixed fields take 2+19+1+4+1+2 = 29 bytes at most, leaving 71 for discretionary data.
	    // Beyond that, put throws BufferOverflowException. Country code is never written.
	    ByteBuffer bb = ByteBuffer.allocate(100);
	    int len = 0;
	    // Two placeholder bytes are overwritten with the length once it is known.
	    bb.put(new byte[2]);
	    len += 2;
	    bb.put(pan);
	    len += pan.length;
	    bb.put("=".getBytes());
	    len += 1;
	    bb.put(expDate);
	    len += 4;
	    bb.put(interchangeDesignator);
	    len += 1;
	    bb.put(serviceCode);
	    len += 2;
	    if(getDiscretionaryData() != null){
	    bb.put(getDiscretionaryData());
	    len += getDiscretionaryData().length;
	    }
	    
	    byte[] temp = Arrays.copyOfRange(bb.array(), 0, len);
	    // The prefix excludes itself. Example: a 16-digit PAN with no discretionary data gives len
	    // 26 and prefix 24.
	    System.arraycopy(Convert.toAscii(len-2, 2), 0, temp, 0, 2);
	    
	    return temp;
	}
	
	/**
	 * Returns a formated string dump of this instance.
	 * this is composed by decoded presentation and hexa data dump.
	 * 
	 * @return      a formated string dump of this instance.
	 */
	@Override
	public String toString ()
	{
		final StringBuffer buffer = new StringBuffer ();	
		
		// this.data is set only by parse, so for instances built from fields the length and
		// hex dump are omitted. The length is the two-byte ASCII prefix.
		if (this.data != null)
		{
			byte[] bcd = new byte[]{this.data[0], this.data[1]};
			
			buffer.append ("   length................: " +
					       (int) Convert.toLongA(bcd) +
					       " nibbles\n");
		}
		
		buffer.append ("   pan...................: " +
				pan +
				"\n");

		buffer.append("   separator.............: " +
			separator +
			"\n");		
		
		if (countryCode == -1)
		{
			buffer.append ("   countryCode...........: " +
			"none\n");
		}
		else
		{
			buffer.append ("   countryCode...........: " +
			countryCode +
			"\n");
		}
				
		if (expDate == null)
		{
			buffer.append ("   expiration date.......: " +
			"none\n");
		}
		else
		{
			buffer.append ("   expiration date.......: " +
			expDate +
			"\n");
		}
		
		if (interchangeDesignator == -1)
		{
			buffer.append ("   interchange designator: " +
			"none\n");
		}
		else
		{
			buffer.append ("   interchange designator: " +
			interchangeDesignator +
			"\n");				
		}
		
		if (serviceCode == -1)
		{
			buffer.append ("   service code..........: " +
			"none\n");
		}
		else
		{
			buffer.append ("   service code..........: " +
				serviceCode +
			"\n");				
		}
		
		if (discretionaryData != null)
		{
			buffer.append ("   discretionary data....: ");
			final byte[] dd = discretionaryData;

			for (int i = 0;
					i < dd.length;
					i++)
			{
				// Negative bytes sign-extend to eight hex digits, so (byte)0x9A gives "ffffff9a",
				// and the last two are kept. Single digits are zero-padded.
				String val = Integer.toHexString (dd[i]);
				if (val.length () == 1)
				{
					val = "0" + val;
				}else if(val.length () > 2){
				    val = new String(val.substring(6, 8));
				}
				
				buffer.append (val);
				buffer.append (" ");
			}
			
			buffer.append ("\n");
		}
		else
		{
			buffer.append("   discretionary data....: " +
			"none\n");
		}
		if (data != null)
		{
			buffer.append ("hex dump:\n" +
						   Convert.toHexString (data,
								                false));
		}
				
		return (buffer.toString ());
	}

	private String pan;
	private int countryCode;
	private String expDate;
	private int interchangeDesignator;
	private int serviceCode;
	private byte[] discretionaryData;
	private int discretionaryDataLength;   
	
	private byte[] data;
	
    public static final byte INTERCHANGE_DESIGNATOR_INTERNATIONAL                     		= 1;
    public static final byte INTERCHANGE_DESIGNATOR_INTERNATIONAL_USE_IC 				= 2;
    public static final byte INTERCHANGE_DESIGNATOR_ISSUE_COUNTRY                  	= 5;
    public static final byte INTERCHANGE_DESIGNATOR_ISSUE_COUNTRY_USE_IC               	= 6;
    public static final byte INTERCHANGE_DESIGNATOR_NONE               					= 7;
    public static final byte INTERCHANGE_DESIGNATOR_SYSTEM_TEST               			= 9;
    
//  Service Code Users Should Interpret Service Codes According To This Scheme.
    public static final byte SERVICE_CODE_NO_RESTRICTIONS               				= 0;
    public static final byte SERVICE_CODE_NO_ATM_SERVICE               					= 1;
    public static final byte SERVICE_CODE_ATM_SERVICE_ONLY               				= 2;
    public static final byte SERVICE_CODE_NO_CASH_ADVANCE               				= 3;
    public static final byte SERVICE_CODE_NO_CASH_ADVANCE_OR_ATM_SERVICE               	= 11;
    public static final byte SERVICE_CODE_POSITIVE_AUTHORIZATION               			= 20;
    public static final byte SERVICE_CODE_IC_PRESENT_NO_RESTRICTIONS               		= 41;
    public static final byte SERVICE_CODE_IC_PRESENT_ATM_SERVICE_ONLY               	= 43;
}
