/*
 * Holds the fields of an ISO/ABA track 1 record and converts them to and from a packed-nibble byte
 * form. Byte 0 holds the number of nibbles that follow it. From byte 1 on, each field is written
 * as decimal nibbles, and an absent optional field is written as a single separator nibble 0xE.
 * The PAN, plus a three-digit country code when it begins with 59, is always closed by a
 * separator. setData stores the bytes and parse decodes them into the fields, while getData
 * rebuilds the bytes from the fields through buildByteArray, leftJustify and
 * AppendArrayOnNibbleBoundary; absent int fields hold -1 and absent strings hold null.
 */
package Protocols.BasementISO;

import Main.Classes.Util.Convert;

/**
* ISO/ABA Track 1.
*/
public class Track1
{
    /**
     * Digits only; parse stores it without any trailing country code, and setPan limits it to 19
     * characters.
     */
    private String pan;
    private String cardMemberName;
    /**
     * -1 means absent, otherwise 0 to 999; it only reaches the bytes when the PAN starts with 59.
     */
    private int countryCode;
    private String expDate;
    /**
     * -1 means absent, otherwise one of 1, 5, 7 or 9, matching the INTERCHANGE_DESIGNATOR
     * constants.
     */
    private int interchangeDesignator;
    /**
     * -1 means absent, otherwise 0 to 99, kept as two digit nibbles in the byte form.
     */
    private int serviceCode;

    public Track1(byte[] data) throws ISOFormatException
    {
        setData(data);
    }
    
    public Track1(String pan) throws ISOFormatException
    {
        // Only the PAN is set; every optional field starts absent.
        this(pan, -1, null, -1, -1, null);
    }
    
    public Track1(String pan,String expDate, int intercangeDesignator, int serviceCode, String cardMemeberName) throws ISOFormatException
    {
        this(pan,-1,expDate,intercangeDesignator,serviceCode,cardMemeberName);
    }
    
    public Track1(String pan,int countryCode,String expDate, int intercangeDesignator, int serviceCode,String cardMemeberName) throws ISOFormatException
    {
        // Each setter checks its own field, so a bad value ends construction with an exception.
        setPan(pan);
  	setCountryCode(countryCode);
        setCardMemeberName(cardMemeberName);
        setExpirationDate(expDate);
        setInterchangeDesignator(intercangeDesignator);
        setServiceCode(serviceCode);
    }
    
    public int getCountryCode()
    {
        return countryCode;
    }
    
    public void removeCountryCode()
    {
        setCountryCode(-1);
    }
    
    public void setCountryCode(int code)
    {
        // -1 is let through as the absent marker before the range check, so 840 passes while 1000
        // and -2 throw.
        if(code!=-1 && (code<0 || code>999))
        {
            throw new IllegalArgumentException("Track1.setCountryCode(): invalid country code ("+code+").");
        }
        this.countryCode=code;
    }
    
    public String getCardMemeberName()
    {
        return cardMemberName;
    }
    
    public void removeCardMemeberName()
    {
        setCardMemeberName(null);
    }
    
    /**
     * null means absent; otherwise the name must be non-empty.
     */
    public void setCardMemeberName(String cardMemberName)
    {
        if(cardMemberName!=null && cardMemberName.length()<=0)
        {
            throw new IllegalArgumentException("Track1.setCardMemeberName(): invalid card memeber's name ("+cardMemberName+").");
        }
        this.cardMemberName=cardMemberName;
    }
    
    public byte[] getData()
    {
        // The bytes are rebuilt from the current fields on every call, so field changes made after
        // setData show up and the stored bytes are replaced.
        buildByteArray();
        return data;
    }
    
    public String getExpirationDate()
    {
        return expDate;
    }
    
    public void removeExpirationDate()
    {
        setExpirationDate(null);
    }
    
    public void setExpirationDate(String date)
    {
        // Any non-null value must be exactly four characters, the count that buildByteArray writes
        // and parse reads.
        if(date!=null && date.length()!=4)
        {
            throw new IllegalArgumentException("Track1.setExpirationDate(): invalid expiration date ("+date+").");
        }
        expDate=date;
    }
    
    public int getInterchangeDesignator()
    {
        return interchangeDesignator;
    }
    
    public void removeInterchangeDesignator()
    {
        setInterchangeDesignator(-1);
    }
    
    
    public void setInterchangeDesignator(int id)
    {
        // Only -1 for absent and the four designator values are accepted.
        if(id!=-1 && id!=1 && id!=5 && id!=7 && id!=9)
        {
            throw new IllegalArgumentException("Track1.setInterchangeDesignator(): invalid interchange designator ("+id+").");
        }
        
        interchangeDesignator=id;
    }
    
    public String getPan()
    {
        return pan;
    }
    
    private void setPan(String pan)
    {
        // A null PAN passes this check.
        if(pan!=null && pan.length()>19)
        {
            throw new ISOFormatException("Track1.setPan(): PAN too long ("+pan.length()+"): >>"+pan+"<<",STANDARD_NUMBER);
        }
        this.pan=pan;
    }
    
    public int getServiceCode()
    {
        return serviceCode;
    }
    
    public void removeServiceCode()
    {
        setServiceCode(-1);
    }
    
    public void setServiceCode(int code)
    {
        // Limited to two digits because the byte form gives the service code two nibbles; 21 is
        // kept as nibbles 2 and 1.
        if(code!=-1 && (code<0 || code>99))
        {
            throw new IllegalArgumentException("Track1.setServiceCode(): invalid service code ("+code+").");
        }
        this.serviceCode=code;
    }
    
    public void setData(byte[] data) throws ISOFormatException
    {
        // The raw bytes are kept so toString can dump them; the next getData replaces them with a
        // rebuild.
        this.data=data;
        parse(data);
    }
    
    private void parse(byte[] data) throws ISOFormatException
    {
        // odd marks where the next field starts: true means the low nibble of data[i], false the
        // high nibble of data[i].
        boolean odd=false;
	int i=0; // index of current byte
	byte[] bcd=null;
	StringBuffer buffer=new StringBuffer(22); // max size of pan + country code in NIBBLES

        bcd=new byte[1];
        bcd[0]=data[0];
        // The nibble count from byte 0 is used later to find where the discretionary data ends.
        int numNibbles=(int)Convert.toLong(bcd);
        int length=numNibbles/2+numNibbles%2;
        
        // Read the pan. It can contain a country code, if that is the case we will read the 3-digit country code and remove it from the pan string
	for(i=1;i<11;i++)
	{
	    // read first nibble
            int digit=(data[i]&0xF0)>>>4;
            
	    // Separator in the high nibble: the next field starts in the low nibble of this same byte,
	    // so i is not advanced.
	    if(digit==SEPARATOR)
	    {
		odd=true;
		break;
	    }
	    buffer.append(digit);
		
	    // read second nibble
	    digit=(data[i]&0x0F);
	    if(digit==SEPARATOR)
	    {
		odd=false;
                // Separator in the low nibble: the next field starts at the high nibble of the
                // next byte.
                i++;
		break;
	    }
	    buffer.append(digit);
	}

        // A PAN starting with 59 carries a three-digit country code as the last three digits
        // before the separator.
        boolean hasCountryCode=(buffer.charAt(0)=='5' && buffer.charAt(1)=='9');

        if(hasCountryCode)
        {
            // i reaching 11 means bytes 1 to 10 held no separator, that is, more than 20 digits.
            if(i>=11)
            {
                throw new ISOFormatException("Separator character not found after pan and country code in track1 data.",STANDARD_NUMBER);
            }
        }
        else
        {
            if(i>=11)
            {
                throw new ISOFormatException("Separator character not found after pan in track1 data.",STANDARD_NUMBER);
            }
        }
        if(hasCountryCode)
        {
            StringBuffer countryCodeSB=new StringBuffer(3);
            // The digits are cut from the end, and each deletion shifts the next digit into index
            // k, so k stays fixed; digits 5912345678840 give country code 840 and PAN 5912345678.
            int k=buffer.length()-3;
            for(int j=0;j<3;j++)
            {
                countryCodeSB.append(buffer.charAt(k));
                buffer.deleteCharAt(k);
            }
            try
            {
                countryCode=Integer.parseInt(countryCodeSB.toString());
            }
            catch(NumberFormatException nfe)
            {
                throw new ISOFormatException("Invalid country code found after pan in track1 data.",STANDARD_NUMBER);
            }
        }
        else
        {
            countryCode=-1;
        }
        pan=buffer.toString();
		
	/* Read the cardholder's name */
	buffer=new StringBuffer(19);
	// fetch first nibble
        bcd=new byte[1];
        // Each optional field starts by reading its first nibble at the current position; a
        // separator there means absent, and since one nibble was used, odd flips.
        if(odd)
        {
            bcd[0]=(byte)(data[i]&0x0F);
            i++;
        }
        else
        {
            bcd[0]=(byte)((data[i]&0xF0)>>>4);
        }
        
        if(bcd[0]==SEPARATOR)
        {
            odd=!odd;
            cardMemberName=null;
        }
        else
        {
            // On the high-nibble path i was not advanced, so the reads below take this nibble
            // again; deleting it here stops it from being counted twice.
            buffer.append(bcd[0]);

            if(!odd)
            {
                buffer.deleteCharAt(0);
            }
            // Four digits are read in all; the odd path ends with the next field at a low nibble
            // and the even path at a high nibble, so odd keeps its value.
            buffer.append((data[i]&0xF0)>>>4);
            buffer.append(data[i]&0x0F);
            i++;
            buffer.append((data[i]&0xF0)>>>4);

            if(!odd)
            {
                buffer.append((byte)(data[i]&0x0F));
                i++;
            }
            cardMemberName=buffer.toString();
        }
        
        /* Read the expiration date */
	buffer=new StringBuffer(4);
                
        bcd=new byte[1];
        if(odd)
        {
            bcd[0]=(byte)(data[i]&0x0F);
            i++;
        }
        else
        {
            bcd[0]=(byte)((data[i]&0xF0)>>>4);
        }
            
        if(bcd[0]==SEPARATOR)
        {
            odd=!odd;
            expDate=null;
        }
        else
        {
            // Same four-nibble layout and same position handling as the name field.
            buffer.append(bcd[0]);
            
            if(!odd)
            {
                buffer.deleteCharAt(0);
            }
            buffer.append((data[i]&0xF0)>>>4);
            buffer.append(data[i]&0x0F);
            i++;
            buffer.append((data[i]&0xF0)>>>4);

            if(!odd)
            {
                buffer.append((byte)(data[i]&0x0F));
                i++;
            }
            expDate=buffer.toString();
        }
        
        /* read interchange designator */
        if(odd)
        {
            // One nibble is used here whether the field is present or not, so odd flips every
            // time, and a separator becomes -1.
            interchangeDesignator=(int)(data[i]&0x0F);
            i++;
        }
        else
        {
            interchangeDesignator=(int)((data[i]&0xF0)>>>4);
        }
        odd=!odd;

        if(interchangeDesignator==SEPARATOR)
        {
            interchangeDesignator=-1;
        }
        
        /* read service code */
        bcd=new byte[2];
        
        if(odd)
        {
            bcd[0]=(byte)(data[i]&0x0F);
            i++;
        }
        else
        {
            bcd[0]=(byte)((data[i]&0xF0)>>>4);
        }
            
        if(bcd[0]==SEPARATOR)
        {
            odd=!odd;
            serviceCode=-1;
        }
        else
        {
            // The second digit follows the first, and after two nibbles the position parity is
            // unchanged, so odd is not flipped; nibbles 2 and 1 give 2*10+1 = 21.
            if(odd)
            {
                bcd[1]=(byte)((data[i]&0xF0)>>>4);
            }
            else
            {
                bcd[1]=(byte)(data[i]&0x0F);
                i++;
            }
            serviceCode=bcd[0]*10+bcd[1]; // one digit per byte
        }
        
	/* Read discretionary data */
	buffer=new StringBuffer(16);
        bcd=new byte[1];
                
        if(odd)
        {
            bcd[0]=(byte)(data[i]&0x0F);
            i++;
        }
        else
        {
            bcd[0]=(byte)((data[i]&0xF0)>>>4);
        }
            
        if(bcd[0]==SEPARATOR)
        {
            odd=!odd;
            miscData=null;
        }
        else
        {
            // As with the name, the even path re-reads this first nibble in the loop below, so it
            // is deleted here.
            buffer.append(bcd[0]);
            
            if(!odd)
            {
                buffer.deleteCharAt(0);
            }
            // The discretionary data runs to the end of the counted nibbles.
            for(int p=2*i;p<numNibbles+2;p++)
            {
                // p counts nibbles from the start of data, with byte 0 taking positions 0 and 1,
                // so the last field nibble is at numNibbles+1 and an even p is the high half of
                // data[p/2]; on the odd path i already points past the first digit, so the loop
                // starts at the next high nibble.
                buffer.append(isEven(p)?((data[p/2]&0xF0)>>>4):(data[p/2]&0x0F));
            }
            miscData=buffer.toString();
        }
    }
	
    private boolean isEven(int n)
    {
        if(n%2==0)
        {
            return true;
        }
        return false;
    }
    
    private boolean isOdd(int n)
    {
        if(n%2==1)
        {
            return true;
        }
        return false;
    }
    
    /**
     * Shifts the packed nibbles one place toward the start and fills the freed last nibble with F;
     * {0x01,0x23} becomes {0x12,0x3F} and the separator {0x0E} becomes {0xEF}.
     */
    private byte[] leftJustify(byte[] bcd)
    {
        byte[] tmp=new byte[bcd.length];
        for(int i=0;i<bcd.length;i++)
        {
            tmp[i]=(byte)((bcd[i]&0x0F)<<4);
            if(i==bcd.length-1)
            {
                tmp[i]|=(byte)0x0F;
            }
            else
            {
                tmp[i]|=(byte)((bcd[i+1]&0xF0)>>>4);
            }
        }
        return tmp;
    }
	
    /**
     * Writes bcd into wrk from nibble position nibble, where position 2k is the high half of
     * wrk[k], and returns nibble+nibbleLength. Only nibbleLength nibbles count, so extra trailing
     * nibbles such as the F from leftJustify get overwritten by the next call. With nibble 5,
     * {0xEF} and length 1, E goes into the low half of wrk[2], F0 into wrk[3], and 6 is returned.
     */
    private int AppendArrayOnNibbleBoundary(int nibble,byte wrk[],byte[] bcd,int nibbleLength)
    {
        if(isEven(nibble)) // append on even Nibble Boundary
        {
            System.arraycopy(bcd,0,wrk,nibble/2,bcd.length);
        }
        else	// we need to adjust array
        {
            int j=nibble/2;
            // Keeps the high nibble already written in this byte and clears the low one before the
            // first nibble of bcd is ORed in.
            wrk[j]&=0xF0;
            // insert array data into the second half of the next byte
            for(int i=0;i<bcd.length;i++)
            {
                wrk[j++]|=(byte)((bcd[i]&0xF0)>>>4);
                // This byte's low nibble goes into the high half of the next byte, replacing
                // whatever that byte held.
                wrk[j]=(byte)((bcd[i]&0x0F)<<4);
            }
        }
        nibble+=nibbleLength;
        return nibble;
    }
        
    // Encode the TRACK1 into the byte array
    private void buildByteArray() throws ISOFormatException
    {
        // 80 bytes give room for 160 nibbles; fields are written from nibble 2 because byte 0
        // takes the length.
        byte[] wrk=new byte[80];
        byte[] bcd=null;
        byte[] sep=new byte[1];
        byte[] fmt=new byte[1];
        byte[] ascii=null;
        int nibble=0;
            
        sep[0]=SEPARATOR;
        // The separator becomes {0xEF}, so with a length of 1 only the E nibble is counted.
        sep=leftJustify(sep);
            
        ascii=pan.getBytes();
        bcd=Convert.toBcd(ascii);
            
        // the pan starts after the length byte, as parse reads it
        if(isEven(ascii.length))	// pan is EVEN
        {
            // Each PAN digit takes one nibble, so ascii.length nibbles are counted whichever
            // branch runs.
            nibble=AppendArrayOnNibbleBoundary(2,wrk,bcd,ascii.length);
        }
        else	// pan is ODD
        {
            bcd=leftJustify(bcd);
            nibble=AppendArrayOnNibbleBoundary(2,wrk,bcd,ascii.length);
        }
            
        // This is the same 59 test parse uses, so the three country code nibbles are written only
        // where parse looks for them, between the PAN and its separator.
        if(pan.charAt(0)=='5' && pan.charAt(1)=='9') // if there is a country code
        {
            // the country code is always 3 digits
            bcd=Convert.toBcd(countryCode,2);
            bcd=leftJustify(bcd);
            nibble=AppendArrayOnNibbleBoundary(nibble,wrk,bcd,3);
        }
        
        // This separator always closes the PAN, since parse needs one within bytes 1 to 10.
        nibble=AppendArrayOnNibbleBoundary(nibble,wrk,sep,1);
        
        /* card member name is optional; parse reads it as four digits */
        if(cardMemberName==null)
        {
            // An absent field is a lone separator nibble, which parse reads back as null or -1.
            nibble=AppendArrayOnNibbleBoundary(nibble,wrk,sep,1);
        }
        else
        {
            bcd=Convert.toBcd(cardMemberName.getBytes(),2);
            // Four nibbles are counted, matching the four digits parse reads for this field.
            nibble=AppendArrayOnNibbleBoundary(nibble,wrk,bcd,4);
        }
        
        /* expiration date is optional */
        if(expDate==null)
        {
            nibble=AppendArrayOnNibbleBoundary(nibble,wrk,sep,1);
        }
        else
        {
            ascii=expDate.getBytes();
            // expiration date is always 4 bytes.
            bcd=Convert.toBcd(ascii,2);
            nibble=AppendArrayOnNibbleBoundary(nibble,wrk,bcd,4);
        }            
        
        /* interchange designator is optional */
        if(interchangeDesignator==-1)
        {
            nibble=AppendArrayOnNibbleBoundary(nibble,wrk,sep,1);
        }
        else
        {
            bcd=new byte[1];
            bcd[0]=(byte)interchangeDesignator;
            bcd=leftJustify(bcd);
            // One nibble: designator 5 becomes {0x5F} and only the 5 is counted.
            nibble=AppendArrayOnNibbleBoundary(nibble,wrk,bcd,1);
        }        
        
        /* service code is optional */
        if(serviceCode==-1)
        {
            nibble=AppendArrayOnNibbleBoundary(nibble,wrk,sep,1);
        }
        else
        {
            bcd=Convert.toBcd(serviceCode,1);
            // Two nibbles, matching the two digits parse combines into serviceCode.
            nibble=AppendArrayOnNibbleBoundary(nibble,wrk,bcd,2);
        }
        
        /* discretionary data */
        if(miscData==null)
        {
            nibble=AppendArrayOnNibbleBoundary(nibble,wrk,sep,1);
        }
        else
        {
        ascii=miscData.getBytes();
        bcd=Convert.toBcd(ascii);
        
        if(isEven(ascii.length))	// discretionaryData is EVEN
        {
            nibble=AppendArrayOnNibbleBoundary(nibble,wrk,bcd,ascii.length);
        }
        else	// discretionaryData is ODD
        {
            bcd=leftJustify(bcd);
            nibble=AppendArrayOnNibbleBoundary(nibble,wrk,bcd,ascii.length);
        }
        }

        // insert the length of the fields into the first byte
        bcd=Convert.toBcd(nibble-2,1);
        // The count leaves out the two nibbles of byte 0 itself, which fits parse's loop bound of
        // numNibbles+2; a final nibble of 37 stores 35.
        wrk[0]=bcd[0];
            
        // Rounds the nibble position up to whole bytes: 37 gives 19 bytes and 36 gives 18.
        data=new byte[nibble/2+(isOdd(nibble)?1:0)];
        System.arraycopy(wrk,0,data,0,data.length);

        if(isOdd(nibble))
        {
            // With an odd count the last byte uses only its high nibble, so its low nibble is set
            // to F.
            data[data.length-1]|=0x0F;
        }
        // Prints the nibble count and the whole 80-byte work buffer to standard output on every
        // build.
        System.out.println("NIBBLE  = "+nibble);
        System.out.println("WRK=\n"+Convert.toHexString(wrk,false));
    }
	
    /**
     * Returns a string representation of the object.
     * @return String
     */
    @Override
    public String toString()
    {
        StringBuffer buffer=new StringBuffer();
        byte[] bcd=new byte[1];
        
        // data is null until setData or getData has run; the length then shows as 0.
        if(data!=null) bcd[0]=data[0];
        
        buffer.append("   length................: "+(int)Convert.toLong(bcd)+" nibbles"+"\n");
        buffer.append("   pan...................: "+pan+"\n");
        buffer.append("   separator.............: "+SEPARATOR+"\n");

        // -1 and null print as none, the same markers the setters and parse use for absent fields.
        if(countryCode==-1)
        {
            buffer.append("   countryCode...........: none"+"\n");
        }
        else
        {
            buffer.append("   countryCode...........: "+countryCode+"\n");
        }
        if(cardMemberName==null)
        {
            buffer.append("   cardMemberName...........: none"+"\n");
        }
        else
        {
            buffer.append("   cardMemberName...........: "+cardMemberName+"\n");
        }
        if(expDate==null)
        {
            buffer.append("   expiration date.......: none"+"\n");
        }
        else
        {
            buffer.append("   expiration date.......: "+expDate+"\n");
        }
        if(interchangeDesignator==-1)
        {
            buffer.append("   interchange designator: none"+"\n");
        }
        else
        {
            buffer.append("   interchange designator: "+interchangeDesignator+"\n");
        }
        if(serviceCode==-1)
        {
            buffer.append("   service code..........: none"+"\n");
        }
        else
        {
            buffer.append("   service code..........: "+serviceCode+"\n");
        }
        buffer.append("hex dump:\n"+Convert.toHexString(data,false));
        return buffer.toString();
    }

    /**
     * Only parse replaces this, so objects built with the field constructors encode this initial
     * value as their discretionary data.
     */
    private String miscData="5432100876000000";
    /**
     * The last parsed or built bytes; null until setData or getData runs.
     */
    private byte[] data;
    /**
     * Nibble value that marks an absent field or the end of the PAN.
     */
    private static final byte SEPARATOR=(byte)0xE;
    private static final byte TERMINATOR=(byte)0xF;
    private static final int STANDARD_NUMBER=7813;
        
    private static final int MAX_PAN_LENGTH_WITH_CC_IN_BYTES=11;
    private static final int MAX_PAN_LENGTH_WITHOUT_CC_IN_BYTES=11;
    
    /* interchange designators */
    public static final byte INTERCHANGE_DESIGNATOR_INTERNATIONAL=0x01;
    public static final byte INTERCHANGE_DESIGNATOR_ISSUE_COUNTRY=0x05;
    public static final byte INTERCHANGE_DESIGNATOR_NONE=0x07;
    public static final byte INTERCHANGE_DESIGNATOR_SYSTEM_TEST=0x09;
    
    /* Service codes */
    public static final byte SERVICE_CODE_NO_RESTRICTIONS=0x00;
    public static final byte SERVICE_CODE_NO_ATM_SERVICE=0x01;
    public static final byte SERVICE_CODE_ATM_SERVICE_ONLY=0x02;
    public static final byte SERVICE_CODE_NO_CASH_ADVANCE=0x03;
    public static final byte SERVICE_CODE_NO_CASH_ADVANCE_OR_ATM_SERVICE=0x0B;
    public static final byte SERVICE_CODE_POSITIVE_AUTHORIZATION=0x14;
    public static final byte SERVICE_CODE_IC_PRESENT_NO_RESTRICTIONS=0x29;
    public static final byte SERVICE_CODE_IC_PRESENT_ATM_SERVICE_ONLY=0x2B;
}
