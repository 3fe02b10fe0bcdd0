/*
 * Parses, holds and rebuilds SPDH terminal messages behind the iIsoMsg interface. A constructor
 * fills the field-ID tables, sets the field and subfield separators and calls BindData. BindData
 * copies an optional five-byte TPDU and the 48-byte fixed header, then has fillOffsets split the
 * rest on the field separator. Fields 6 to 9 go through fillSubFields into their own subfield
 * maps, and every other known ID goes into fieldsData. Header accessors read and write fixed byte
 * slices by offset and length, and field accessors use the maps. GetMessage joins TPDU, header,
 * fields, subfield groups and the end marker back into bytes.
 */
package Protocols.SPDH;

import Main.Classes.BasePlugin;
import Main.Classes.Util.Convert;
import Main.Classes.Util.GeneralHelpFunctions;
import Main.Classes.Util.systemExit;

import Protocols.BasementISO.Track1;
import Protocols.BasementISO.Track2;
import Protocols.HypISO.Request;
import Protocols.HypISO.Table;
import Protocols.HypISO.iIsoMsg;

import java.nio.charset.Charset;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.TreeMap;
import java.util.regex.Pattern;

import org.apache.log4j.Logger;

public class SPDHMessage extends BasePlugin implements iIsoMsg{
	
	private static final Logger  Log4 = Logger.getLogger ( SPDHMessage.class );
	
	/**
	 * Encoding used only by GetMessage for the text after the header. It stays null until
	 * setCharset is called, or until GetMessage falls back to the platform default and stores that
	 * here.
	 */
	private Charset charset;
	
	/**
	 * Length marker for variable-length fields. SPDHfield then checks the actual length against
	 * its maxLength instead of an exact size.
	 */
	static public final int LLVAR = -1;
	/**
	 * Length marker for the composite fields 6 to 8, whose content is a run of subfields;
	 * isCorrectLength accepts any length for it.
	 */
	static public final int LLVARSUB = -2;
	/**
	 * Byte offsets inside the 48-byte header, counted from its first byte rather than from the
	 * start of the raw message, so a TPDU never shifts them. Each offset is the previous offset
	 * plus the previous field's length: terminal ID at 4 plus 16 gives employee ID at 20, and
	 * response code at 45 plus 3 ends at DATA_OFFSET.
	 */
	static public final int DEVICE_TYPE_OFFSET = 0;
	static public final int TRANSMISSION_NUMBER_OFFSET = 2;
	static public final int TERMINAL_ID_OFFSET = 4;
	static public final int EMPLOYEE_ID_OFFSET = 20;
	static public final int CURRENT_DATE_OFFSET = 26;//YYMMDD
	static public final int CURRENT_TIME_OFFSET = 32;//hhmmss
	static public final int MESSAGE_TYPE_OFFSET = 38;
	static public final int MESSAGE_SUBTYPE_OFFSET = 39;
	static public final int TRANSACTION_CODE_OFFSET = 40;
	static public final int PROCESSING_FLAG_1_OFFSET = 42;
	static public final int PROCESSING_FLAG_2_OFFSET = 43;
	static public final int PROCESSING_FLAG_3_OFFSET = 44;
	static public final int RESPONSE_CODE_OFFSET = 45;
	/**
	 * Header size, and the point where field data begins once any TPDU has been skipped.
	 */
	static public final int DATA_OFFSET = 48;
	
	/**
	 * Widths of the header fields, paired with the offsets above by the header getters and
	 * setters. Changing one width means moving every later offset.
	 */
	static public final int DEVICE_TYPE_LENGTH = 2;
	static public final int TRANSMISSION_NUMBER_LENGTH = 2;
	static public final int TERMINAL_ID_LENGTH = 16;
	static public final int EMPLOYEE_ID_LENGTH = 6;
	static public final int CURRENT_DATE_LENGTH = 6;
	static public final int CURRENT_TIME_LENGTH = 6;
	static public final int MESSAGE_TYPE_LENGTH = 1;
	static public final int MESSAGE_SUBTYPE_LENGTH = 1;
	static public final int TRANSACTION_CODE_LENGTH = 2;
	static public final int PROCESSING_FLAG_1_LENGTH = 1;
	static public final int PROCESSING_FLAG_2_LENGTH = 1;
	static public final int PROCESSING_FLAG_3_LENGTH = 1;
	static public final int RESPONSE_CODE_LENGTH = 3;
	
	/**
	 * Default separators, used by the two-argument constructor; the other constructor takes its
	 * own.
	 */
	static public final byte STANDART_FIELD_SEPARATOR   = 0x1C;//field separator
	static public final byte STANDARD_SUBFIELD_SEPARATOR = 0x1E;//subfield separator
	/**
	 * Last byte of a framed message. GetMessage always appends it, while parsing strips it only
	 * when it is present.
	 */
	static public final byte END_OF_MESSAGE = 0x03;
	/**
	 * Static and not final, so every instance shares one value. fillOffsets sets it to 1 or 0 on
	 * each parse, depending on whether that message ends with END_OF_MESSAGE, and the next parse
	 * in any instance overwrites it.
	 */
	public static byte END_OF_MESSAGE_LENGTH = 1;
	
	
	/**
	 * Separators this instance splits on and writes with. They are set once in the constructor,
	 * before BindData runs.
	 */
	public byte CUR_FIELD_SEPARATOR;
	public byte CUR_SUBFIELD_SEPARATOR;
	
	static public final int SEPARATOR_LENGTH = 1;
	static public final int FIELD_NAME_LENGTH = 1;
	
	/**
	 * Values accepted by setPosEntryMode, and returned by getPinCapability for the third character
	 * of subfield 6E.
	 */
	public static final int PIN_ENTRY_UNSPECIFIED = 0;
	public static final int PIN_ENTRY_CAPABILITY = 1;
	public static final int PIN_ENTRY_NONE = 2;

	/**
	 * Values accepted by setPosEntryMode for the entry-mode part of subfield 6E.
	 */
	public static final int POS_ENTRY_UNSPECIFIED = 0;
	public static final int POS_ENTRY_MANUAL = 1;
	public static final int POS_ENTRY_MAGNETIC_STRIPE = 2;
		
	/**
	 * Positions inside the five-byte TPDU: one ID byte, then two destination bytes, then two
	 * source bytes.
	 */
	public static final int TPDU_DEST_INDEX_0 = 1;
	public static final int TPDU_DEST_INDEX_1 = 2;
	public static final int TPDU_SRC_INDEX_0 = 3;
	public static final int TPDU_SRC_INDEX_1 = 4;
	public static final int TPDU_ID_INDEX = 0;
		
//-------------------------------------------Fields IDs----------------------------------------------------------------------------	
	public static final char FIELD_6 = '6';
	/**
	 * IDs of composite fields whose data is kept in subfield maps. FIELD_6 is what
	 * getEmvResponseData and getEmvAdditionalResponse pass to getSubFieldsHolder.
	 */
	public static final char FIELD_7 = '7';
	public static final char FIELD_8 = '8';
	
//-------------------------------------------------------------------------------------------------------------------------------------	
	
	
	/**Количество байт TPDU в начале сообщения.*/
	protected int TPDU_LENGTH;
	
	
	@Deprecated
	public int[] getOffsets(){
		return new int [55]; //TODO delete
	}
		
	public int getOffset(int index){
		
		return getOffsets()[index];
	}
	
	/**
	 * Counts only the simple fields in fieldsData. Data under IDs 6 to 9 lives in the subfield
	 * maps and is not counted, unless it was put into fieldsData through setDataField.
	 */
	public int getCountOfFields(){
		
		if (fieldsData == null) return 0;
		
		return fieldsData.size();
	}

	/**
	 * Describes one field or subfield ID as a display name plus a length rule: a fixed width,
	 * LLVAR with a maximum, or LLVARSUB.
	 */
	protected class SPDHfield
	{
		/**Признак того что поле может быть любой длины.*/
		private int length;
		private String name;
		private int maxLength;
		
		/**
		 * The maximum is stored only for LLVAR. For a fixed length it keeps the int default of
		 * zero, which isCorrectLength never reads.
		 */
		public SPDHfield(String name, int length, int maxLength){
			
			this.name = name;
			this.length = length;
			if (length == LLVAR){
				this.maxLength = maxLength;
			}
		}
		
		/**
		 * Sets maxLength to the LLVAR marker; isCorrectLength reads maxLength only when length
		 * itself is LLVAR.
		 */
		public SPDHfield(String name, int length){
			this.name = name;
			this.length = length;
			this.maxLength = LLVAR;
		}
		
		public String getName (){
			
			return name;
		}
		
		/**
		 * Accepts any length for LLVARSUB, exactly the declared width for fixed fields, and up to
		 * maxLength inclusive for LLVAR. Example: Amount1 is LLVAR with a maximum of 18, so 18
		 * passes and 19 fails; Approval Code is fixed at 8, so 7 fails.
		 */
		public boolean isCorrectLength(int fLength){
			
			if (length == LLVARSUB) return true;
			
			if (length != LLVAR) { 
				
				if (length != fLength) return false;			 
				else return true;
			}
			
			if (maxLength < fLength) return false;
			else return true;
		}
	
	}
		
	/**
	 * Known top-level field IDs. addField drops any chunk whose first character is missing here,
	 * and getDataField throws for such an ID, so adding a field to the format starts with an entry
	 * in this map.
	 */
	protected HashMap <Character, SPDHfield> FieldNames = new HashMap <Character, SPDHfield> ();
	
	/**
	 * Subfield tables for fields 6, 7 and 8, used only for names. Parsing stores subfields under
	 * any ID without looking here.
	 */
	private HashMap <Character, SPDHfield> SubFieldNames6 = new HashMap <Character, SPDHfield> ();
	
	private HashMap <Character, SPDHfield> SubFieldNames7 = new HashMap <Character, SPDHfield> ();
	
	private HashMap <Character, SPDHfield> SubFieldNames8 = new HashMap <Character, SPDHfield> ();
		
	/**
	 * Header field display names keyed by offset. As a TreeMap, its keys iterate in header order,
	 * and each key is a case of getFieldFromHeaderByOffset.
	 */
	private TreeMap <Integer, String> HeaderFieldNames = new TreeMap <Integer, String> ();
	
	/**
	 * Values of simple fields by ID, as text. Insertion order is kept and GetMessage writes fields
	 * in this order; replacing a value keeps its original position.
	 */
	protected LinkedHashMap <Character, String> fieldsData = new LinkedHashMap <Character, String> ();
	
	/**
	 * Subfield values of field 6 by subfield ID, in the order they were parsed or first set. The
	 * maps for fields 7, 8 and 9 work the same way.
	 */
	protected LinkedHashMap <Character, String> subfieldsData_6 = new LinkedHashMap <Character, String> ();
	
	protected LinkedHashMap <Character, String> subfieldsData_7 = new LinkedHashMap <Character, String> ();
	
	protected LinkedHashMap <Character, String> subfieldsData_8 = new LinkedHashMap <Character, String> ();
	
	protected LinkedHashMap <Character, String> subfieldsData_9 = new LinkedHashMap <Character, String> ();
	
	/**
	 * TPDU bytes, TPDU_LENGTH long. They are zero-filled when the input was null or shorter than
	 * the TPDU.
	 */
	private byte[] tpdu;
	
	/**
	 * Fixed 48-byte header that keeps this length through BindData, so every header offset plus
	 * length stays inside it. A null or short input leaves it zero-filled or zero-padded.
	 */
	private byte[] header = new byte[48];
	
	//EMV subfields of field 6
	private static final char EMV_REQDATA_SUBFIELD = 'O';
	/**
	 * Together with EMV_REQDATA_SUBFIELD, these are the subfield IDs inside field 6 that
	 * parseSubfield knows how to split.
	 */
	private static final char EMV_ADDREQDATA_SUBFIELD = 'P';
	private static final char EMV_RESPDATA_SUBFIELD = 'Q';
	private static final char EMV_ADDRESPDATA_SUBFIELD = 'R';
	
	//Smart card scheme codes
	private static final String EMV_1996 = "00";
	/**
	 * Values of the first two characters of an EMV subfield that select the layout parseSubfield
	 * applies; matching ignores case.
	 */
	private static final String EMV_2000 = "01";
	
	/**
	 * Start offsets of the fixed parts of EMV request data. Each part runs from one entry to the
	 * next: terminal country code from 4 to 7, unpredictable number from 37 to 45. Offset 57 is
	 * where the scheme-dependent tail starts.
	 */
	private static int[] EMV_REQDATA_OFFSETS = {0, 2, 4, 7, 13, 29, 33, 37, 45, 55, 57};
	/**
	 * Tail of request data under the 2000 scheme: currency code 57 to 60, amount 60 to 72, then
	 * issuer application data from 72 to the end.
	 */
	private static int[] EMV_REQDATA_ADDOFFSETS = {EMV_REQDATA_OFFSETS[10], 60, 72};
	/**
	 * Start offsets of additional request data: scheme 0 to 2, PAN sequence number 2 to 4,
	 * terminal type 4 to 6.
	 */
	private static int[] EMV_ADDREQDATA_OFFSETS = {0, 2, 4, 6};
	/**
	 * Tail of additional request data under the 2000 scheme, starting at 6: CVM performed 6 to 8,
	 * condition 8 to 10, results 10 to 12, application version 12 to 48, dedicated file name 48 to
	 * the end.
	 */
	private static int[] EMV_ADDREQDATA_ADDOFFSETS = {EMV_ADDREQDATA_OFFSETS[3], 8, 10, 12, 48};
	/**
	 * Offsets for EMV response data under the 1996 scheme: cryptogram 2 to 18 and response code 18
	 * to 22. The 2000 layout shifts both by two.
	 */
	private static int[] EMV_ADDRESPDATA_OFFSETS = {0, 2, 18, 22};
	
	/**
	 * Returns the live map, not a copy, so changes made by the caller affect this instance.
	 */
	public TreeMap<Integer, String> getHeaderFieldsNames() {
		return HeaderFieldNames;
	}
	
	/**
	 * Throws NullPointerException for an ID not in FieldNames, since get returns null before
	 * getName is called.
	 */
	public String getFieldName( char symbol ) {

		return FieldNames.get( symbol ).getName();
	}
	
	/**
	 * Returns null when the parent field is not 6, 7 or 8, or the subfield ID is not registered
	 * for it.
	 */
	public String getSubFieldName(char symbolField, char symbolSubfield){
		
		SPDHfield field = getSubFieldNameInfo(symbolField, symbolSubfield);
		
		if (field != null) return field.getName();
		
		return null;
		
	}
	
	private SPDHfield getSubFieldNameInfo(char symbolField, char symbolSubfield){
		
		switch(symbolField){
		
		case '6' : return SubFieldNames6.get(symbolSubfield);
		
		case '7' : return SubFieldNames7.get(symbolSubfield);
		
		case '8' : return SubFieldNames8.get(symbolSubfield);
			
		default : return null;
		}
	}
		
	private HashMap <Character, SPDHfield> getSubFieldNames(char symbolField){
		
		switch(symbolField){
		
		case '6' : return SubFieldNames6;
		
		case '7' : return SubFieldNames7;
		
		case '8' : return SubFieldNames8;
			
		default : return null;
		}
	}
	
	/**
	 * Takes explicit field and subfield separators and otherwise builds the same tables as the
	 * two-argument constructor. The tables must be filled before BindData, because addField
	 * consults FieldNames while parsing.
	 */
	public SPDHMessage(byte[] message, boolean isUseTPDU, byte f_separator, 
			byte sf_separator){
		
		FieldNames.put('A', new SPDHfield("Customer Billing Address", LLVAR, 20));
		FieldNames.put('B', new SPDHfield("Amount1", LLVAR, 18));
		FieldNames.put('C', new SPDHfield("Amount2", LLVAR, 18));
		FieldNames.put('D', new SPDHfield("Application Account Type", 1));
		FieldNames.put('E', new SPDHfield("Application Account Number", LLVAR, 19));
		FieldNames.put('F', new SPDHfield("Approval Code", 8));
		FieldNames.put('G', new SPDHfield("Authentication Code", 8));
		FieldNames.put('H', new SPDHfield("Authentication Key", LLVAR, 48));
		FieldNames.put('I', new SPDHfield("Data Encryption Key", 16));
		FieldNames.put('J', new SPDHfield("Available Balance", 18));
		FieldNames.put('K', new SPDHfield("Business Date", 6));
		FieldNames.put('L', new SPDHfield("Check Type", 1));
		FieldNames.put('M', new SPDHfield("Communications Key", LLVAR, 48));
		FieldNames.put('N', new SPDHfield("Customer ID", LLVAR, 40));
		FieldNames.put('O', new SPDHfield("Customer ID Type", 2));
		FieldNames.put('P', new SPDHfield("Draft Capture Flag", 1));
		FieldNames.put('Q', new SPDHfield("Echo Data", LLVAR, 16));
		FieldNames.put('R', new SPDHfield("Card Type", 1));
		FieldNames.put('S', new SPDHfield("Invoice Number", LLVAR, 10));
		FieldNames.put('T', new SPDHfield("Invoice Number/Original", LLVAR, 10));
		FieldNames.put('U', new SPDHfield("Language Code", 1));
		FieldNames.put('V', new SPDHfield("Mail/Download Key", 15));
		FieldNames.put('W', new SPDHfield("Mail Text/Download Data", LLVAR, 957));
		FieldNames.put('X', new SPDHfield("ISO Response Code", 3));
		FieldNames.put('Y', new SPDHfield("Customer ZIP Code", LLVAR, 9));
		FieldNames.put('Z', new SPDHfield("Address Verification Status", 1));
		FieldNames.put('a', new SPDHfield("Optional Data", LLVAR, 250));
		FieldNames.put('b', new SPDHfield("PIN/Customer", 4*4));
		FieldNames.put('c', new SPDHfield("PIN/Supervisor", 4*4));//16
		FieldNames.put('d', new SPDHfield("Retailer ID", LLVAR, 12));
		FieldNames.put('e', new SPDHfield("POS Condition Code", 2));
		FieldNames.put('f', new SPDHfield("PIN Length or Receipt Data", LLVAR, 200));
		FieldNames.put('g', new SPDHfield("Response Display", LLVAR, 48));
		FieldNames.put('h', new SPDHfield("Sequence Number", 10));
		FieldNames.put('i', new SPDHfield("Sequence Number/Original", 9));
		FieldNames.put('j', new SPDHfield("State Code", 2));
		FieldNames.put('k', new SPDHfield("Birth Date/Terminal Location", LLVAR, 25));
		FieldNames.put('l', new SPDHfield("Totals/Batch", 75));
		FieldNames.put('m', new SPDHfield("Totals/Day", 75));
		FieldNames.put('n', new SPDHfield("Totals/Employee", 75));
		FieldNames.put('o', new SPDHfield("Totals/Shift", 75));
		//p ???
		FieldNames.put('q', new SPDHfield("Track 2/Customer", LLVAR, 40));
		FieldNames.put('r', new SPDHfield("Track 2/Supervisor", LLVAR, 40));
		FieldNames.put('s', new SPDHfield("Transaction Description", LLVAR, 24));
		FieldNames.put('t', new SPDHfield("PIN Pad Identifier", 16));
		FieldNames.put('u', new SPDHfield("Acceptor Posting Date", 6));
		
		FieldNames.put('0', new SPDHfield("American Express Data", LLVAR, 118));
		FieldNames.put('1', new SPDHfield("PS2000 Data", 24));
		FieldNames.put('2', new SPDHfield("Track 1/Customer", LLVAR, 82));
		FieldNames.put('3', new SPDHfield("Track 1/Supervisor", LLVAR, 82));
		FieldNames.put('4', new SPDHfield("Industry Data", LLVAR, 171));
		// Fields 6 to 8 carry subfields, and addField parses them into their own maps. Their
		// entries here make the IDs known, and LLVARSUB exempts them from length checks.
		FieldNames.put('6', new SPDHfield("Product SubFIDs", LLVARSUB)); //see below
		FieldNames.put('7', new SPDHfield("Product SubFIDs", LLVARSUB)); //see below
		FieldNames.put('8', new SPDHfield("Product SubFIDs", LLVARSUB)); //see below
		// addField also sends field 9 to a subfield map, though it is declared LLVAR and has no
		// subfield name table.
		FieldNames.put('9', new SPDHfield("Customer SubFIDs", LLVAR)); //see below
		//p eRestore PIN
		//p CAD/SD hexadecimal data
		//p CAD/SD binary data
		
		
		
		
		SubFieldNames6.put('A', new SPDHfield("Host original data", 12));
		// Subfield names and lengths for field 6, read by getSubFieldName and getSubFieldNameInfo.
		SubFieldNames6.put('B', new SPDHfield("Manual CVD\ufffdcustomer", 4));
		SubFieldNames6.put('C', new SPDHfield("Manual CVD\ufffdadministrative", 4));
		SubFieldNames6.put('D', new SPDHfield("Purchasing/fleet card data", LLVAR, 876));
		SubFieldNames6.put('E', new SPDHfield("POS entry mode", 3));
		SubFieldNames6.put('F', new SPDHfield("Electronic commerce data", LLVAR, 2));
		SubFieldNames6.put('G', new SPDHfield("Visa card type indicator", 1));
		SubFieldNames6.put('H', new SPDHfield("CVD indicator and CVD result", 2));
		SubFieldNames6.put('I', new SPDHfield("Transaction currency code", 3));
		SubFieldNames6.put('J', new SPDHfield("Cardholder certificate SN", 32));
		SubFieldNames6.put('K', new SPDHfield("Merchant certificate SN", 32));
		SubFieldNames6.put('L', new SPDHfield("XID/trans stain", 80));
		//p M
		SubFieldNames6.put('N', new SPDHfield("Message reason code", 4));
		SubFieldNames6.put('O', new SPDHfield("EMV request data", LLVAR, 136));
		SubFieldNames6.put('P', new SPDHfield("EMV additional request data", LLVAR, 64));
		SubFieldNames6.put('Q', new SPDHfield("EMV response data", LLVAR, 64));
		SubFieldNames6.put('R', new SPDHfield("EMV additional response data", LLVAR, 258));
		SubFieldNames6.put('S', new SPDHfield("Stored value data", 63));
		SubFieldNames6.put('T', new SPDHfield("Key SN and descriptor", 23));
		SubFieldNames6.put('U', new SPDHfield("Transaction subtype data", 16));
		SubFieldNames6.put('V', new SPDHfield("Auth. collection indicator", 1));
		SubFieldNames6.put('W', new SPDHfield("CAVV/AAV result code", 1));
		SubFieldNames6.put('X', new SPDHfield("Point of service data", 6));
		SubFieldNames6.put('Y', new SPDHfield("Authentication data", LLVAR, 202));
		SubFieldNames6.put('Z', new SPDHfield("Card verification flag 2", 1));
		//p a
		SubFieldNames6.put('b', new SPDHfield("Check conversion data", 39));
		SubFieldNames6.put('c', new SPDHfield("MICR data", 64));
		SubFieldNames6.put('d', new SPDHfield("Check callback information", 115));
		SubFieldNames6.put('e', new SPDHfield("Interchange compliance data", 21));
		SubFieldNames6.put('f', new SPDHfield("Response source/reason code", 1));
		SubFieldNames6.put('g', new SPDHfield("POS merchant data", 4));
		SubFieldNames6.put('h', new SPDHfield("STAN", 6));
		SubFieldNames6.put('i', new SPDHfield("Retrieval Reference Number", 12));
		SubFieldNames6.put('j', new SPDHfield("Debit Network/Sharing Group ID", 4));
		//p k Merchant profile number
		//p l Surcharge processing identifier
		//p m Other fees
				
		SubFieldNames7.put('a', new SPDHfield("Mobile Top-Up Track 2", LLVAR, 40));
		SubFieldNames7.put('b', new SPDHfield("Mobile Top-Up Reference Number", 15));
		SubFieldNames7.put('c', new SPDHfield("Mobile Top-Up Response", 65));
		//p  simple credit(debit) card transaction
		//p  primary account status information
		//p  value card transfer data
		
		
		SubFieldNames8.put('A', new SPDHfield("EBT Voucher Number", LLVAR, 24));
		SubFieldNames8.put('B', new SPDHfield("EBT Available Balance", 18));
		//p  Twin Checks data
		
		
		CUR_FIELD_SEPARATOR = f_separator;
		// Both separators are assigned before BindData, because fillOffsets and fillSubFields
		// split on them.
		CUR_SUBFIELD_SEPARATOR = sf_separator;
		BindData(message, isUseTPDU);
	}
		
	/**
	 * Creates new SPDH message and splits the raw data into TPDU, header, fields and subfields.
	 * @param message Array of raw data for creating the message.
	 * @param isUseTPDU Is Transport Protocol Data Unit used.
	 */
	public SPDHMessage(byte[] message, boolean isUseTPDU){
		
		// Same tables as the separator-taking constructor. The two lists are written out
		// separately, so a change to one has to be repeated in the other.
		FieldNames.put('A', new SPDHfield("Customer Billing Address", LLVAR, 20));
		FieldNames.put('B', new SPDHfield("Amount1", LLVAR, 18));
		FieldNames.put('C', new SPDHfield("Amount2", LLVAR, 18));
		FieldNames.put('D', new SPDHfield("Application Account Type", 1));
		FieldNames.put('E', new SPDHfield("Application Account Number", LLVAR, 19));
		FieldNames.put('F', new SPDHfield("Approval Code", 8));
		FieldNames.put('G', new SPDHfield("Authentication Code", 8));
		FieldNames.put('H', new SPDHfield("Authentication Key", LLVAR, 48));
		FieldNames.put('I', new SPDHfield("Data Encryption Key", 16));
		FieldNames.put('J', new SPDHfield("Available Balance", 18));
		FieldNames.put('K', new SPDHfield("Business Date", 6));
		FieldNames.put('L', new SPDHfield("Check Type", 1));
		FieldNames.put('M', new SPDHfield("Communications Key", LLVAR, 48));
		FieldNames.put('N', new SPDHfield("Customer ID", LLVAR, 40));
		FieldNames.put('O', new SPDHfield("Customer ID Type", 2));
		FieldNames.put('P', new SPDHfield("Draft Capture Flag", 1));
		FieldNames.put('Q', new SPDHfield("Echo Data", LLVAR, 16));
		FieldNames.put('R', new SPDHfield("Card Type", 1));
		FieldNames.put('S', new SPDHfield("Invoice Number", LLVAR, 10));
		FieldNames.put('T', new SPDHfield("Invoice Number/Original", LLVAR, 10));
		FieldNames.put('U', new SPDHfield("Language Code", 1));
		FieldNames.put('V', new SPDHfield("Mail/Download Key", 15));
		FieldNames.put('W', new SPDHfield("Mail Text/Download Data", LLVAR, 957));
		FieldNames.put('X', new SPDHfield("ISO Response Code", 3));
		FieldNames.put('Y', new SPDHfield("Customer ZIP Code", LLVAR, 9));
		FieldNames.put('Z', new SPDHfield("Address Verification Status", 1));
		FieldNames.put('a', new SPDHfield("Optional Data", LLVAR, 250));
		FieldNames.put('b', new SPDHfield("PIN/Customer", 4*4));
		FieldNames.put('c', new SPDHfield("PIN/Supervisor", 4*4));//16
		FieldNames.put('d', new SPDHfield("Retailer ID", LLVAR, 12));
		FieldNames.put('e', new SPDHfield("POS Condition Code", 2));
		FieldNames.put('f', new SPDHfield("PIN Length or Receipt Data", LLVAR, 200));
		FieldNames.put('g', new SPDHfield("Response Display", LLVAR, 48));
		FieldNames.put('h', new SPDHfield("Sequence Number", 10));
		FieldNames.put('i', new SPDHfield("Sequence Number/Original", 9));
		FieldNames.put('j', new SPDHfield("State Code", 2));
		FieldNames.put('k', new SPDHfield("Birth Date/Terminal Location", LLVAR, 25));
		FieldNames.put('l', new SPDHfield("Totals/Batch", 75));
		FieldNames.put('m', new SPDHfield("Totals/Day", 75));
		FieldNames.put('n', new SPDHfield("Totals/Employee", 75));
		FieldNames.put('o', new SPDHfield("Totals/Shift", 75));
		//p ???
		FieldNames.put('q', new SPDHfield("Track 2/Customer", LLVAR, 40));
		FieldNames.put('r', new SPDHfield("Track 2/Supervisor", LLVAR, 40));
		FieldNames.put('s', new SPDHfield("Transaction Description", LLVAR, 24));
		FieldNames.put('t', new SPDHfield("PIN Pad Identifier", 16));
		FieldNames.put('u', new SPDHfield("Acceptor Posting Date", 6));
		
		FieldNames.put('0', new SPDHfield("American Express Data", LLVAR, 118));
		FieldNames.put('1', new SPDHfield("PS2000 Data", 24));
		FieldNames.put('2', new SPDHfield("Track 1/Customer", LLVAR, 82));
		FieldNames.put('3', new SPDHfield("Track 1/Supervisor", LLVAR, 82));
		FieldNames.put('4', new SPDHfield("Industry Data", LLVAR, 171));
		FieldNames.put('6', new SPDHfield("Product SubFIDs", LLVARSUB)); //see below
		FieldNames.put('7', new SPDHfield("Product SubFIDs", LLVARSUB)); //see below
		FieldNames.put('8', new SPDHfield("Product SubFIDs", LLVARSUB)); //see below
		FieldNames.put('9', new SPDHfield("Customer SubFIDs", LLVAR)); //see below
		//p eRestore PIN
		//p CAD/SD hexadecimal data
		//p CAD/SD binary data
			
		SubFieldNames6.put('A', new SPDHfield("Host original data", 12));
		SubFieldNames6.put('B', new SPDHfield("Manual CVD\ufffdcustomer", 4));
		SubFieldNames6.put('C', new SPDHfield("Manual CVD\ufffdadministrative", 4));
		SubFieldNames6.put('D', new SPDHfield("Purchasing/fleet card data", LLVAR, 876));
		SubFieldNames6.put('E', new SPDHfield("POS entry mode", 3));
		SubFieldNames6.put('F', new SPDHfield("Electronic commerce data", LLVAR, 2));
		SubFieldNames6.put('G', new SPDHfield("Visa card type indicator", 1));
		SubFieldNames6.put('H', new SPDHfield("CVD indicator and CVD result", 2));
		SubFieldNames6.put('I', new SPDHfield("Transaction currency code", 3));
		SubFieldNames6.put('J', new SPDHfield("Cardholder certificate SN", 32));
		SubFieldNames6.put('K', new SPDHfield("Merchant certificate SN", 32));
		SubFieldNames6.put('L', new SPDHfield("XID/trans stain", 80));
		//p M
		SubFieldNames6.put('N', new SPDHfield("Message reason code", 4));
		SubFieldNames6.put('O', new SPDHfield("EMV request data", LLVAR, 136));
		SubFieldNames6.put('P', new SPDHfield("EMV additional request data", LLVAR, 64));
		SubFieldNames6.put('Q', new SPDHfield("EMV response data", LLVAR, 64));
		SubFieldNames6.put('R', new SPDHfield("EMV additional response data", LLVAR, 258));
		SubFieldNames6.put('S', new SPDHfield("Stored value data", 63));
		SubFieldNames6.put('T', new SPDHfield("Key SN and descriptor", 23));
		SubFieldNames6.put('U', new SPDHfield("Transaction subtype data", 16));
		SubFieldNames6.put('V', new SPDHfield("Auth. collection indicator", 1));
		SubFieldNames6.put('W', new SPDHfield("CAVV/AAV result code", 1));
		SubFieldNames6.put('X', new SPDHfield("Point of service data", 6));
		SubFieldNames6.put('Y', new SPDHfield("Authentication data", LLVAR, 202));
		SubFieldNames6.put('Z', new SPDHfield("Card verification flag 2", 1));
		//p a
		SubFieldNames6.put('b', new SPDHfield("Check conversion data", 39));
		SubFieldNames6.put('c', new SPDHfield("MICR data", 64));
		SubFieldNames6.put('d', new SPDHfield("Check callback information", 115));
		SubFieldNames6.put('e', new SPDHfield("Interchange compliance data", 21));
		SubFieldNames6.put('f', new SPDHfield("Response source/reason code", 1));
		SubFieldNames6.put('g', new SPDHfield("POS merchant data", 4));
		SubFieldNames6.put('h', new SPDHfield("STAN", 6));
		SubFieldNames6.put('i', new SPDHfield("Retrieval Reference Number", 12));
		SubFieldNames6.put('j', new SPDHfield("Debit Network/Sharing Group ID", 4));
		//p k Merchant profile number
		//p l Surcharge processing identifier
		//p m Other fees
				
		SubFieldNames7.put('a', new SPDHfield("Mobile Top-Up Track 2", LLVAR, 40));
		SubFieldNames7.put('b', new SPDHfield("Mobile Top-Up Reference Number", 15));
		SubFieldNames7.put('c', new SPDHfield("Mobile Top-Up Response", 65));
		//p  simple credit(debit) card transaction
		//p  primary account status information
		//p  value card transfer data
		
		
		SubFieldNames8.put('A', new SPDHfield("EBT Voucher Number", LLVAR, 24));
		SubFieldNames8.put('B', new SPDHfield("EBT Available Balance", 18));
		//p  Twin Checks data
		
		
		CUR_FIELD_SEPARATOR = STANDART_FIELD_SEPARATOR;
		// Uses the standard separators before parsing, as the other constructor does with its own.
		CUR_SUBFIELD_SEPARATOR = STANDARD_SUBFIELD_SEPARATOR;
		BindData(message, isUseTPDU);
	}

	/**
	 * Manual check: parses a message given as hex text with a TPDU and logs field h.
	 */
	public static void main(String[] args) {

		
		//TODO delete. Only for test
		
		byte[] message = Convert.toByteArray(
				("60 00 37 00 36 39  2e 35 30 52 46 30 30 " +
											 "3230 32 35 20 20 20 20 20  20 20 20 20 20 20 20  2020 " +
											 "31 31 30 39 32 30 31  33 34 32 30 39 41 4f3530  " +
											 "30 30 30 38 39 39 1c  68 30 30 31 30 32 38 3030  " +
											 "31 30 31 03                          ").replaceAll(" ", "")
											 );
		
		
		SPDHMessage msg = new SPDHMessage(message, true);
		
		
		String h = msg.getDataFieldS('h');
		
		Log4.debug(h);
		
	}

	/**
	 * 
	 * @param message
	 * @param isUseTPDU
	 * @throws SPDHFormatException if message no compatible with format.
	 */
	@Override
	public void BindData(byte[] message, boolean isUseTPDU) throws SPDHFormatException{
		
		// Sets TPDU_LENGTH first, since the TPDU copy, the header copy and fillOffsets all depend
		// on it.
		setTPDU_length(isUseTPDU);
		
		// Starts from a zero-filled TPDU, so the TPDU getters and setters can index it even when
		// no input was given.
		tpdu =  new byte[TPDU_LENGTH];
		
		// Takes the first TPDU_LENGTH bytes; with no TPDU this yields an empty array.
		if ((message != null) && (message.length >= TPDU_LENGTH))
			tpdu = Arrays.copyOf(message, TPDU_LENGTH);
			
		
		// Copies 48 header bytes from just after the TPDU. The check asks for only 48 bytes in
		// total, so with a five-byte TPDU and a 50-byte input, the last three header bytes come
		// back as zeros from Arrays.copyOfRange.
		if ((message != null) && (message.length >= DATA_OFFSET))
			header = Arrays.copyOfRange(message, tpdu.length, TPDU_LENGTH + DATA_OFFSET);
		
		// Field parsing adds to the existing maps without clearing them first, so calling BindData
		// again merges the new fields into the old ones.
		fillOffsets(message);
	}
	
	
	/**
	 * Besides choosing the TPDU size, fills HeaderFieldNames; repeated calls overwrite the same
	 * keys.
	 */
	private void setTPDU_length(boolean useTPDU){
	       
        if (useTPDU == true){
                
                TPDU_LENGTH = 5;
        }
        else{
        
        	TPDU_LENGTH = 0;
        }
        
        HeaderFieldNames.put(DEVICE_TYPE_OFFSET, "Device Type");
		HeaderFieldNames.put(TRANSMISSION_NUMBER_OFFSET, "Transmission Number");
		HeaderFieldNames.put(TERMINAL_ID_OFFSET, "Terminal ID");
		HeaderFieldNames.put(EMPLOYEE_ID_OFFSET, "Employee ID");
		HeaderFieldNames.put(CURRENT_DATE_OFFSET, "Current Date");
		HeaderFieldNames.put(CURRENT_TIME_OFFSET, "Current Time");
		HeaderFieldNames.put(MESSAGE_TYPE_OFFSET, "Message Type");
		HeaderFieldNames.put(MESSAGE_SUBTYPE_OFFSET, "Message Subtype");
		HeaderFieldNames.put(TRANSACTION_CODE_OFFSET, "Transaction Code");
		HeaderFieldNames.put(PROCESSING_FLAG_1_OFFSET, "Processing Flag 1");
		HeaderFieldNames.put(PROCESSING_FLAG_2_OFFSET, "Processing Flag 2");
		HeaderFieldNames.put(PROCESSING_FLAG_3_OFFSET, "Processing Flag 3");
		HeaderFieldNames.put(RESPONSE_CODE_OFFSET, "Response Code");
        
	}

	
	private void fillOffsets(byte[] msg){
		
		// A null message counts as framed. Only the very last byte is checked for the end marker.
		if ((msg == null) || ((msg.length > 0) && (msg[msg.length - 1] == END_OF_MESSAGE))){
			
			END_OF_MESSAGE_LENGTH = 1;
		}
		else{
			
			END_OF_MESSAGE_LENGTH = 0;
		}
		
		
		// Needs at least one byte after TPDU, header and end marker. Example: with a TPDU and an
		// end marker the message must be longer than 5 + 48 + 1 = 54 bytes; otherwise no fields
		// are parsed and the maps stay as they were.
		if (msg == null || (msg.length <= DATA_OFFSET + TPDU_LENGTH + END_OF_MESSAGE_LENGTH)) return;
			
		// Splits the data after TPDU and header on the current field separator. addField drops
		// chunks whose first character is not a known field ID. Decoding uses the platform
		// default charset, as GetMessage does when no charset is set.
		int dataStart = TPDU_LENGTH + DATA_OFFSET;
		// Splits as text, with Pattern.quote keeping the separator literal. A leading separator
		// yields an empty first chunk, which the loop skips.
		String[] fields = new String(msg, dataStart, msg.length - dataStart).split(Pattern.quote(String.valueOf((char)CUR_FIELD_SEPARATOR)));
				
		for (String field : fields){
			
			if (field.isEmpty())
				continue;
			
			// A chunk ending in the end marker loses that one character before it is stored; in a
			// framed message this is the last chunk.
			if (field.charAt(field.length() - 1) != END_OF_MESSAGE)  {
				addField(field);
			}
			
			else addField(field.substring(0, field.length() - 1));//without END_OF_MESSAGE
		}
	}
	
	/**
	 * Takes the first character as the field ID and the rest as the value. Example: the chunk
	 * B1500 stores 1500 under B.
	 */
	private void addField(String field){
		
		if (field.isEmpty()) return;
		
		char fieldName = field.charAt(0);
		
		// Unknown IDs are dropped without any error.
		if (!FieldNames.containsKey(fieldName)) return;
		
		String fieldValue = field.substring(1);
		
		// Composite fields 6 to 9 never reach fieldsData; their value is split again on the
		// subfield separator. A second occurrence of such a field merges into the same map.
		// Repeating a simple field or subfield ID replaces the earlier value.
		if (fieldName == '6')
			fillSubFields(fieldValue, subfieldsData_6);
		
		else if (fieldName == '7')
			fillSubFields(fieldValue, subfieldsData_7);
		
		else if (fieldName == '8')
			fillSubFields(fieldValue, subfieldsData_8);
		
		else if (fieldName == '9')
			fillSubFields(fieldValue, subfieldsData_9);
		
		else 
			fieldsData.put(fieldName, fieldValue);   
		
		
	}
	
	private void fillSubFields(String fieldValue, HashMap<Character, String> subfieldsData){
		
		// In the form GetMessage writes, the value starts with the subfield separator right after
		// the field digit, so the first chunk is empty and skipped.
		String[] fields = fieldValue.split(Pattern.quote(String.valueOf((char)CUR_SUBFIELD_SEPARATOR)));
		
		for (String field : fields){
			
			if (field.isEmpty())
				continue;
				
			// Subfield IDs are not checked against the SubFieldNames tables; any first character
			// is accepted. Example: the chunk E021 stores 021 under E.
			char fieldName = field.charAt(0);
			
			String subfieldValue = field.substring(1);
			
			subfieldsData.put(fieldName, subfieldValue);
		}
	}

	
	/**
	 * Not supported for SPDH: reports through errorExit, and returns null if control comes back.
	 */
	@Override
	public byte[] getDataField(int fieldNumber){
		
		errorExit("getDataField(int)");
		
		return null;
	}
	
	/**
	 * 
	 * @param field
	 * @return
	 * @throws SPDHFormatException if field has incorrect field name 
	 */
	public byte[] getDataField(char field) {
		
		// Rejects IDs outside FieldNames with SPDHFormatException.
		if (!FieldNames.containsKey(field))
			throw new SPDHFormatException("Incorrect field name: \'" + field + "\'");
		
		// IDs 6 to 9 are looked up here too. Parsing stores them in subfield maps, so they return
		// null unless they were set directly with setDataField.
		String data =  fieldsData.get(field);
		
		if (data == null) return null;
		
		// Converts with the platform default charset, as setDataField(char, byte[]) does when
		// storing.
		return data.getBytes();
	}
	
	public String getDataFieldS(char field){
		
		byte[] bField = getDataField(field);
		
		if (bField == null) return null;
		
		return new String(bField);
		
	}

	@Override
	public void setDataField(int fieldNumber, byte[] data){
		
		errorExit("setDataField(int, byte[])");
	}
	
	/**
	 * Stores the text under any ID with no FieldNames or length check. An ID from 6 to 9 set this
	 * way lands in fieldsData, and GetMessage writes it among the simple fields as well as in any
	 * subfield group for that ID.
	 */
	public void setDataField(char field, String data){
		
		if ((field < 0) || (data == null)) return;
		
		fieldsData.put(field, data);
	}
	
	
	
	/**
	 * Decodes the bytes with the platform default charset before storing them.
	 */
	public void setDataField(char field, byte[] data){
		
		if ((field < 0) || (data == null)) return;
		
		setDataField(field, new String(data));
	}
	
	/**
	 * Adds or replaces one subfield of field 6, 7, 8 or 9. Any other field makes
	 * getSubFieldsHolder throw IllegalArgumentException.
	 */
	public void setDataSubField(char field, char subField, byte[]data){
		
		if ((field < 0) || (data == null))
			return;

		HashMap<Character, String> fieldsHolder = getSubFieldsHolder(field);

		fieldsHolder.put(subField, new String(data));

	}
	
	

	/**
	 * Maps a composite field ID to its subfield map. The returned map is the live store, so
	 * callers that change it change the message.
	 */
	private HashMap<Character, String> getSubFieldsHolder(char field) {
		HashMap<Character, String> fieldsHolder = null;

		switch (field){
		
			case '6':
				fieldsHolder = subfieldsData_6;
				break;
			case '7':
				fieldsHolder = subfieldsData_7;
				break;
			case '8':
				fieldsHolder = subfieldsData_8;
				break;
			case '9':
				fieldsHolder = subfieldsData_9;
				break;
		 
		default:

			throw new IllegalArgumentException("Incorrect field " + field);
		}
		return fieldsHolder;
	}
	
	/**
	 * For fields 6 to 9, clears all subfields and returns an empty array. For other IDs, removes
	 * the value and returns it as bytes; removing an absent ID throws NullPointerException because
	 * remove returns null.
	 */
	public byte[] removeField(char field){
		
		if (field == '6' || field == '7' || field == '8' || field == '9'){
			
			HashMap<Character, String> fieldsHolder = getSubFieldsHolder(field);
			
			fieldsHolder.clear();
			
			return "".getBytes();
		}
		
		return fieldsData.remove(field).getBytes();
	}
	
	
	/**
	 * Works on field 6's subfield map and returns the removed value as bytes; an absent subfield
	 * throws NullPointerException.
	 */
	public byte[] removeSubField(char subField, byte[] field){	
		
		return subfieldsData_6.remove(subField).getBytes();		
	}
	
	/**
	 * Returns null when the subfield is absent. Like the string form, it throws
	 * IllegalArgumentException for a field outside 6 to 9.
	 */
	public byte[] getDataSubField(char field, char subfield){
		
		String data = getDataSubFieldS(field, subfield);
		
		return data == null ? null : data.getBytes();
	}
	
	public String getDataSubFieldS(char field, char subfield){
		
		HashMap<Character, String> fieldsHolder = getSubFieldsHolder(field);
		
		String data = fieldsHolder.get(subfield);
		
		return data;
	}
	
	/**
	 * Method for parsing the EMV data field.
	 * @return LinkedList&ltString[]&gt, where: String[0] - the field name, String[1] - the field value, String[2] the offset
	 */
	public LinkedList<String[]> parseSubfield(char field, char subfield)
	{
		// Any failure inside, including IllegalArgumentException from getSubFieldsHolder or an
		// out-of-range slice, is turned into SPDHFormatException by the catch below.
		try
		{
			LinkedList<String[]> retList = new LinkedList<>();
			byte[] dataSubField;

			// Returns early only when the field is not 6 and the subfield is none of the four EMV
			// IDs. Every other combination goes on, and unsupported subfields reach the default
			// case.
			if ((field != '6') && (subfield != EMV_REQDATA_SUBFIELD) && (subfield != EMV_ADDREQDATA_SUBFIELD) && (subfield != EMV_RESPDATA_SUBFIELD) && (subfield != EMV_ADDRESPDATA_SUBFIELD))
				return null;

			// Stays zero, so each reported offset is the position inside the subfield value
			// itself.
			int tmpOffset=0;
			dataSubField = getDataSubField(field, subfield);
			// Needs at least the two scheme characters; shorter or absent data gives null.
			if ((dataSubField == null) ||(dataSubField.length < 2))
				return null;

			//get management data field (Smart Card Scheme Code)
			byte[] type = new byte[2];
			// Reads the scheme code from the first two bytes whatever the subfield is; it decides
			// which tail layout applies below.
			System.arraycopy(dataSubField, EMV_REQDATA_OFFSETS[0], type, 0,type.length);
			String smartCardScheme = new String (type);
			//add smartCardScheme offset
			retList.add(new String[]{"Smart Card Scheme", smartCardScheme, String.valueOf(tmpOffset+EMV_REQDATA_OFFSETS[0])});

			// Each entry holds a name, the decoded text and the start offset. Arrays.copyOfRange
			// pads with zero bytes when a slice runs past the end, and fails when a slice starts
			// past the end; the catch converts that failure.
			switch (subfield)
			{
			// Request data: ten fixed parts up to offset 57, then a scheme-dependent tail. Scheme
			// 00 takes the rest as issuer application data; scheme 01 reads currency code, amount,
			// and issuer data from 72; any other scheme gives null. Under scheme 01 a value
			// shorter than 72 bytes makes the last slice run backwards, which throws and ends as
			// SPDHFormatException.
			case EMV_REQDATA_SUBFIELD:
				//add cryptographic information data offset
				retList.add(new String[]
						{"Cryptographic Information Data", new String(Arrays.copyOfRange(dataSubField, EMV_REQDATA_OFFSETS[1], EMV_REQDATA_OFFSETS[2])), String.valueOf(tmpOffset+EMV_REQDATA_OFFSETS[1])}
				);
				//get terminal country code
				retList.add(new String[]
						{"Terminal Country Code", new String(Arrays.copyOfRange(dataSubField, EMV_REQDATA_OFFSETS[2], EMV_REQDATA_OFFSETS[3])), String.valueOf(tmpOffset+EMV_REQDATA_OFFSETS[2])}
				);
				//get EMV date
				retList.add(new String[]
						{"EMV Date", new String(Arrays.copyOfRange(dataSubField, EMV_REQDATA_OFFSETS[3], EMV_REQDATA_OFFSETS[4])), String.valueOf(tmpOffset+EMV_REQDATA_OFFSETS[3])}
				);
				//get authorization request cryptogram
				retList.add(new String[]
						{"Authorization Request Cryptogram", new String(Arrays.copyOfRange(dataSubField, EMV_REQDATA_OFFSETS[4], EMV_REQDATA_OFFSETS[5])), String.valueOf(tmpOffset+EMV_REQDATA_OFFSETS[4])}
				);
				//get application interchange profile
				retList.add(new String[]
						{"Application Interchange Profile", new String(Arrays.copyOfRange(dataSubField, EMV_REQDATA_OFFSETS[5], EMV_REQDATA_OFFSETS[6])), String.valueOf(tmpOffset+EMV_REQDATA_OFFSETS[5])}
				);
				//get application transaction counter 
				retList.add(new String[]
						{"Application Transaction Counter", new String(Arrays.copyOfRange(dataSubField, EMV_REQDATA_OFFSETS[6], EMV_REQDATA_OFFSETS[7])), String.valueOf(tmpOffset+EMV_REQDATA_OFFSETS[6])}
				);
				//get unpredictable number
				retList.add(new String[]
						{"Unpredictable Number", new String(Arrays.copyOfRange(dataSubField, EMV_REQDATA_OFFSETS[7], EMV_REQDATA_OFFSETS[8])), String.valueOf(tmpOffset+EMV_REQDATA_OFFSETS[7])}
				);															
				//get terminal verification result
				retList.add(new String[]
						{"Terminal Verification Result", new String(Arrays.copyOfRange(dataSubField, EMV_REQDATA_OFFSETS[8], EMV_REQDATA_OFFSETS[9])), String.valueOf(tmpOffset+EMV_REQDATA_OFFSETS[8])}
				);
				//get cryptogram transaction type
				retList.add(new String[]
						{"Cryptogram Transaction Type", new String(Arrays.copyOfRange(dataSubField, EMV_REQDATA_OFFSETS[9], EMV_REQDATA_OFFSETS[10])), String.valueOf(tmpOffset+EMV_REQDATA_OFFSETS[9])}
				);

				//for special format
				if (smartCardScheme.compareToIgnoreCase(EMV_1996)==0)
				{
					//get issuer application data
					retList.add(new String[]
							{"Issuer Application Data", new String(Arrays.copyOfRange(dataSubField, EMV_REQDATA_OFFSETS[10], dataSubField.length)), String.valueOf(tmpOffset+EMV_REQDATA_OFFSETS[10])}
					);
				}
				else if (smartCardScheme.compareToIgnoreCase(EMV_2000)==0)
				{
					//get cryptogram currency code
					retList.add(new String[]{"Cryptogram Currency Code", new String(Arrays.copyOfRange(dataSubField, EMV_REQDATA_ADDOFFSETS[0], EMV_REQDATA_ADDOFFSETS[1])), String.valueOf(tmpOffset+EMV_REQDATA_ADDOFFSETS[0])});
					//get cryptogram amount
					retList.add(new String[]{"Cryptogram Amount", new String(Arrays.copyOfRange(dataSubField, EMV_REQDATA_ADDOFFSETS[1], EMV_REQDATA_ADDOFFSETS[2])), String.valueOf(tmpOffset+EMV_REQDATA_ADDOFFSETS[1])});
					//get issuer application data
					retList.add(new String[]
							{"Issuer Application Data", new String(Arrays.copyOfRange(dataSubField, EMV_REQDATA_ADDOFFSETS[2], dataSubField.length)), String.valueOf(tmpOffset+EMV_REQDATA_ADDOFFSETS[2])}
					);																					
				}
				else return null;
				break;
			// Additional request data always yields PAN sequence number 2 to 4 and terminal type 4
			// to 6. Scheme 00 adds nothing more, scheme 01 adds the five CVM and application
			// parts, and any other scheme gives null.
			case EMV_ADDREQDATA_SUBFIELD:
				//get application PAN sequence number
				retList.add(new String[]
						{"Application PAN Sequence Number", new String(Arrays.copyOfRange(dataSubField, EMV_ADDREQDATA_OFFSETS[1], EMV_ADDREQDATA_OFFSETS[2])), String.valueOf(tmpOffset+EMV_ADDREQDATA_OFFSETS[1])}
				);
				//get EMV terminal type
				retList.add(new String[]
						{"EMV Terminal Type", new String(Arrays.copyOfRange(dataSubField, EMV_ADDREQDATA_OFFSETS[2], EMV_ADDREQDATA_OFFSETS[3])), String.valueOf(tmpOffset+EMV_ADDREQDATA_OFFSETS[2])}
				);
				//if  special format
				if (smartCardScheme.compareToIgnoreCase(EMV_1996)==0)
				{
				}
				else if (smartCardScheme.compareToIgnoreCase(EMV_2000)==0)
				{
					//get CVM performed
					retList.add(new String[]
							{"CVM Performed", new String(Arrays.copyOfRange(dataSubField, EMV_ADDREQDATA_ADDOFFSETS[0], EMV_ADDREQDATA_ADDOFFSETS[1])), String.valueOf(tmpOffset+EMV_ADDREQDATA_ADDOFFSETS[0])}
					);
					// get CVM condition
					retList.add(new String[]
							{"CVM Condition", new String(Arrays.copyOfRange(dataSubField, EMV_ADDREQDATA_ADDOFFSETS[1], EMV_ADDREQDATA_ADDOFFSETS[2])), String.valueOf(tmpOffset+EMV_ADDREQDATA_ADDOFFSETS[1])}
					);
					//get CVM results
					retList.add(new String[]
							{"CVM Results", new String(Arrays.copyOfRange(dataSubField, EMV_ADDREQDATA_ADDOFFSETS[2], EMV_ADDREQDATA_ADDOFFSETS[3])), String.valueOf(tmpOffset+EMV_ADDREQDATA_ADDOFFSETS[2])}
					);
					//get application version number
					retList.add(new String[]
							{"Application Version Number", new String(Arrays.copyOfRange(dataSubField, EMV_ADDREQDATA_ADDOFFSETS[3], EMV_ADDREQDATA_ADDOFFSETS[4])), String.valueOf(tmpOffset+EMV_ADDREQDATA_ADDOFFSETS[3])}
					);
					//get dedicated file name
					retList.add(new String[]
							{"Dedicated File Name", new String(Arrays.copyOfRange(dataSubField, EMV_ADDREQDATA_ADDOFFSETS[4], dataSubField.length)), String.valueOf(tmpOffset+EMV_ADDREQDATA_ADDOFFSETS[4])}
					);																					
				}
				else return null;
				break;
			// Response data: scheme 00 reads cryptogram 2 to 18 and code 18 to 22. Under scheme 01
			// the first entry holds only a name and bytes 2 to 4, and the same two parts are then
			// read two bytes later, at 4 to 20 and 20 to 24.
			case EMV_RESPDATA_SUBFIELD:
				//for special format
				if (smartCardScheme.compareToIgnoreCase(EMV_1996)==0)
				{
					//get authorization response cryptogram
					retList.add(new String[]
							{"Authorization Response Cryptogram", new String(Arrays.copyOfRange(dataSubField, EMV_ADDRESPDATA_OFFSETS[1], EMV_ADDRESPDATA_OFFSETS[2])), String.valueOf(tmpOffset+EMV_ADDRESPDATA_OFFSETS[1])}
					);
					//get authorization response code
					retList.add(new String[]
							{"Authorization Response Code",new String(Arrays.copyOfRange(dataSubField, EMV_ADDRESPDATA_OFFSETS[2], EMV_ADDRESPDATA_OFFSETS[3])), String.valueOf(tmpOffset+EMV_ADDRESPDATA_OFFSETS[2])}
					);
				} 
				else if (smartCardScheme.compareToIgnoreCase(EMV_2000)==0)
				{
					//get authorization response code
					retList.add(new String[]{"Authorization Response Code", new String(Arrays.copyOfRange(dataSubField, 2, 4))});
					//get authorization response cryptogram
					retList.add(new String[]
							{"Authorization Response Cryptogram", new String(Arrays.copyOfRange(dataSubField, EMV_ADDRESPDATA_OFFSETS[1]+2, EMV_ADDRESPDATA_OFFSETS[2]+2)), String.valueOf(tmpOffset+EMV_ADDRESPDATA_OFFSETS[1]+2)}
					);
					//get authorization response code
					retList.add(new String[]
							{"Authorization Response Code(ISO)", new String(Arrays.copyOfRange(dataSubField, EMV_ADDRESPDATA_OFFSETS[2]+2, EMV_ADDRESPDATA_OFFSETS[3]+2)), String.valueOf(tmpOffset+EMV_ADDRESPDATA_OFFSETS[2]+2)}
					);																
				}
				else return null;
				break;				
			// Additional response data: everything after the two scheme characters is issuer
			// script data, with no scheme check.
			case EMV_ADDRESPDATA_SUBFIELD:
				//get issuer script data
				retList.add(new String[]
						{"Issuer Script Data", new String(Arrays.copyOfRange(dataSubField, EMV_REQDATA_OFFSETS[1], dataSubField.length)), String.valueOf(tmpOffset+EMV_REQDATA_OFFSETS[1])}
				);
				break;
			// Subfields other than the four EMV IDs give null.
			default:
				return null;
			}
			return retList;
		}
		catch (Exception e)
		{
			throw new SPDHFormatException("Undefined subfield('"+subfield+"') for field('"+field+"')");
		}		
	}
	
	/**
	 * Returns the same bytes as GetMessage.
	 */
	@Deprecated
	@Override
	public byte[] getData()
	{
		return GetMessage();
	}


	/**
	 * Serializes in a fixed order: TPDU, header, each simple field as separator plus ID plus value
	 * in fieldsData order, then the non-empty groups for 6, 7, 8 and 9, then the end marker.
	 * Example: field B with 1500 and subfield E of field 6 with 021 give separator, B1500,
	 * separator, 6, subfield separator, E021, end marker after the header.
	 */
	@Override
	public byte[] GetMessage() {
		
		StringBuilder msgStr = new StringBuilder();
		
		byte[] msg = null;
		
		String msgSep = String.valueOf((char)CUR_FIELD_SEPARATOR);
		String end = String.valueOf((char)END_OF_MESSAGE);
		
		// Keys 6 to 9 appear here only if they were put into fieldsData directly.
		for (Character fieldName : fieldsData.keySet()){
			
			msgStr.append(msgSep);
			                   
			msgStr.append(fieldName + fieldsData.get(fieldName));
		}
		
		// An empty map yields an empty string, and the group, including its leading separator, is
		// left out.
		String subField6 = getSubFieldsMesg(subfieldsData_6, "6");
		
		if (subField6 != null && !subField6.equals("")){
		
			msgStr.append(msgSep);
		
			msgStr.append(subField6);
		}
		
		String subField7 = getSubFieldsMesg(subfieldsData_7, "7");
		
		if (subField7 != null && !subField7.equals("")){
		
			msgStr.append(msgSep);
		
			msgStr.append(subField7);
		}
		
		String subField8 = getSubFieldsMesg(subfieldsData_8, "8");
		
		if (subField8 != null && !subField8.equals("")){
		
			msgStr.append(msgSep);
		
			msgStr.append(subField8);
		}
		
		String subField9 = getSubFieldsMesg(subfieldsData_9, "9");
		
		if (subField9 != null && !subField9.equals("")){
		
			msgStr.append(msgSep);
		
			msgStr.append(subField9);
		}
		
		// Appended whether or not the parsed input had an end marker.
		msgStr.append(end);
		
		// TPDU and header are copied as bytes; the fields are encoded with setCharset's value or
		// the platform default.
		if (charset == null)
			charset = Charset.defaultCharset();
		
		// Only this text part is encoded; TPDU and header bytes go in unchanged.
		byte[] msgBytes = (msgStr.toString()).getBytes(charset);
				
		// Sized from the current tpdu and header arrays: tpdu.length + 48 + encoded text length. A
		// message built without a TPDU therefore has none in its output.
		msg = new byte[tpdu.length + header.length + msgBytes.length];
		
		System.arraycopy(tpdu, 0, msg, 0, tpdu.length);
		System.arraycopy(header, 0, msg, tpdu.length, header.length);
		System.arraycopy(msgBytes, 0, msg, tpdu.length + header.length, msgBytes.length);
				
		return msg;
	}
	
	
	/**
	 * Affects only how GetMessage encodes fields; parsing and the field getters use the platform
	 * default.
	 */
	public void setCharset(Charset charset){
		
		this.charset = charset;
	}
	
	/**
	 * Builds the group text: the field digit, then the subfield separator, ID and value for each
	 * subfield, in map order. Example: subfields E with 021 and G with 1 in field 6 give 6,
	 * separator, E021, separator, G1.
	 */
	private String getSubFieldsMesg(HashMap<Character, String> subfieldsData, String subFieldName) {
		
		String msgSep = String.valueOf((char)CUR_SUBFIELD_SEPARATOR);
		
		StringBuilder msgStr = new StringBuilder();
				
		if (subfieldsData == null || subfieldsData.isEmpty())
			return msgStr.toString();
		
		
		msgStr.append(subFieldName);
		
		for (Character fieldName: subfieldsData.keySet()){
			
			msgStr.append(msgSep);
		
			msgStr.append(fieldName + subfieldsData.get(fieldName));
		}
		
		return msgStr.toString();
	}
	
	// -----------Methods For Header----------------------------------
	@Override
	public String getResponseCode() {
		
		// Three header bytes from offset 45, decoded with the platform default charset.
		return getFieldFromHeaderS(RESPONSE_CODE_OFFSET, RESPONSE_CODE_LENGTH);
	}
	
	@Override
	public int getIntResponseCode(){
		
		// Throws NumberFormatException when the three bytes are not a plain integer, for example
		// when they hold spaces or zero bytes.
		return  Integer.parseInt(getResponseCode());
	}
	
	/**
	 * Each of these getters returns a fixed header slice as text. The header is always 48 bytes,
	 * so every slice is present.
	 */
	public String getProcessing_Flag_3(){
	
		return getFieldFromHeaderS(PROCESSING_FLAG_3_OFFSET, PROCESSING_FLAG_3_LENGTH);
	}
	
	public String getProcessing_Flag_2(){
		
		return getFieldFromHeaderS(PROCESSING_FLAG_2_OFFSET, PROCESSING_FLAG_2_LENGTH);
	}
	
	public String getProcessing_Flag_1(){ 
		
		return getFieldFromHeaderS(PROCESSING_FLAG_1_OFFSET, PROCESSING_FLAG_1_LENGTH);
	}
	
	public String getTransaction_Code(){
		
		return getFieldFromHeaderS(TRANSACTION_CODE_OFFSET, TRANSACTION_CODE_LENGTH);
	}
	
	public String getMessage_Subtype(){
		
		return getFieldFromHeaderS(MESSAGE_SUBTYPE_OFFSET, MESSAGE_SUBTYPE_LENGTH);
	}
	
	public String getMessage_Type(){
		
		return getFieldFromHeaderS(MESSAGE_TYPE_OFFSET, MESSAGE_TYPE_LENGTH);
	}
		
	/**
	 * Goes to errorExit; the one-character type is available through getMessage_Type.
	 */
	@Override
	public int getMessageType() {
		
		errorExit("getMessageType");
		
		return 0;
	}
	
	//Builds a Calendar from the header date and time fields; returns null if either is missing.
	@Override
	public Calendar getTransactionDateAndTime(){
		
		// The current time only supplies a Calendar instance. Every date and time field is
		// overwritten below, and milliseconds are cleared.
		Calendar cal = Calendar.getInstance();
	
		byte[] date = getFieldFromHeader(CURRENT_DATE_OFFSET, CURRENT_DATE_LENGTH);
		byte[] time = getFieldFromHeader(CURRENT_TIME_OFFSET, CURRENT_TIME_LENGTH);
		
		// Only guards against a missing date; with the 48-byte header, the date and time slices
		// are always six bytes here.
		if ((date == null) || (date.length < 3))
			return null;
		
		// Date and time are ASCII digits, YYMMDD and hhmmss.
		int year = 2000 + (int) Convert.toLongA(Arrays.copyOfRange(date, 0, 2));
		// Two-digit years fall in 2000 to 2099. Calendar months start at 0, so header month 03
		// becomes 2 in the set call below.
		int month = (int) Convert.toLongA(Arrays.copyOfRange(date, 2, 4));
		int day = (int) Convert.toLongA(Arrays.copyOfRange(date, 4, 6));
		
		if (time == null)
			return null;
		
		int hour = (int) Convert.toLongA(Arrays.copyOfRange(time, 0, 2));
		int minute = (int) Convert.toLongA(Arrays.copyOfRange(time, 2, 4));
		int second = (int) Convert.toLongA(Arrays.copyOfRange(time, 4, 6));
		
		cal.set(year, month-1, day, hour, minute, second); 
		cal.clear(Calendar.MILLISECOND);
				
		return cal;
	}
	
	/**
	 * The date and time getters return the raw six header bytes, without the checks
	 * getTransactionDateAndTime applies.
	 */
	@Override
	public String getTransactionDate(){
	
		return getFieldFromHeaderS(CURRENT_DATE_OFFSET, CURRENT_DATE_LENGTH);
	} 
	
	@Override
	public String getTransactionTime(){
		
		return  getFieldFromHeaderS(CURRENT_TIME_OFFSET, CURRENT_TIME_LENGTH);
	}
	
	public String getEmployeeID(){
		
		return getFieldFromHeaderS(EMPLOYEE_ID_OFFSET, EMPLOYEE_ID_LENGTH);
	}
	
	@Override
	public String getTerminalId(){		
		
		String tid = getFieldFromHeaderS(TERMINAL_ID_OFFSET, TERMINAL_ID_LENGTH);
		
		// trim removes leading and trailing spaces and control bytes such as zero fill.
		// getFieldFromHeaderByOffset returns the untrimmed value instead.
		return tid.trim();
	}
	
	public String getTransmissionNumber(){
		
		return getFieldFromHeaderS(TRANSMISSION_NUMBER_OFFSET, TRANSMISSION_NUMBER_LENGTH);
	}
	
	
	
	// Methods for setting header fields
	
	public void setTransmissionNumber(String data){
		
		// Writes at most two bytes. A one-character value changes only the first byte and leaves
		// the second as it was, because setFieldToHeader copies the smaller of the slot and data
		// lengths.
		setFieldToHeader(TRANSMISSION_NUMBER_OFFSET, TRANSMISSION_NUMBER_LENGTH, data);
	}
	
	public void setMessageSubType(String data){
		
		setFieldToHeader(MESSAGE_SUBTYPE_OFFSET, MESSAGE_SUBTYPE_LENGTH, data);
	}
	
	public void setTransactionCode(String data){
		
		setFieldToHeader(TRANSACTION_CODE_OFFSET, TRANSACTION_CODE_LENGTH, data);
	}
	
	
	public String getDeviceType(){
		
		return getFieldFromHeaderS(DEVICE_TYPE_OFFSET, DEVICE_TYPE_LENGTH);
	}
	
	public void setDeviceType(String data)
	{
		setFieldToHeader(DEVICE_TYPE_OFFSET, DEVICE_TYPE_LENGTH, data);
	}
	
	public void setEmployeeID(String data){
		
		setFieldToHeader(EMPLOYEE_ID_OFFSET, EMPLOYEE_ID_LENGTH, data);
	}
	
	@Override
	public void setTerminalId(String data){
		
		// Passes the value through GeneralHelpFunctions.ExtendToRightSpaces with the 16-byte width
		// before writing it.
		setFieldToHeader(TERMINAL_ID_OFFSET, TERMINAL_ID_LENGTH, GeneralHelpFunctions.ExtendToRightSpaces(TERMINAL_ID_LENGTH, data));
	}
	
	//----------------------------------------------------------------------------
	
	private String getFieldFromHeaderS(int field_offset, int field_length){
		
		// new String on a null slice would throw NullPointerException. With the 48-byte header,
		// each defined offset and length fits, so the slice is present.
		return new String(getFieldFromHeader(field_offset, field_length));
		
	}
	
	private byte[] getFieldFromHeader(int field_offset, int field_length){//TODO add exceprions
		
		// Returns null only when the requested slice runs past the header.
		if ((header == null) || (header.length < field_offset + field_length)) return null;
		
		return Arrays.copyOfRange(header, field_offset, field_offset + field_length);
	}
	
	
	/**
	 * Encodes with the platform default charset. A null String throws NullPointerException at
	 * getBytes, while the byte-array form ignores null.
	 */
	public void setFieldToHeader(int field_offset, int field_length, String data){
		
		setFieldToHeader(field_offset, field_length, data.getBytes());
	}
	
	public void setFieldToHeader(int field_offset, int field_length, byte[] data){
		
		if (data == null)
			return;
		
		// Copies at most field_length bytes and never pads: a longer value is cut, and a shorter
		// one leaves the rest of the slot untouched. Example: writing 12345 into the three-byte
		// response code stores 123.
		int len = Math.min(field_length, data.length);
		
		// No bounds check against the header here; the callers in this class pass the header
		// constants, which fit.
		System.arraycopy(data, 0, header, field_offset, len);
	}
	
	/**
	 * Looks up one header field by its offset, matching the keys of HeaderFieldNames, so a caller
	 * can walk getHeaderFieldsNames and show each value. An offset that is not a field start
	 * returns null, since the switch has no default.
	 */
	public String getFieldFromHeaderByOffset(int field_offset){
		
		String response = null;
		
		try{
		
			switch(field_offset){
			
				case DEVICE_TYPE_OFFSET:
					response = getDeviceType();
				break;
				
				case TRANSMISSION_NUMBER_OFFSET:
					response = getTransmissionNumber();
				break;
				
				case TERMINAL_ID_OFFSET:
					// Unlike getTerminalId, returns the raw 16 bytes with their padding.
					response = getFieldFromHeaderS(TERMINAL_ID_OFFSET, TERMINAL_ID_LENGTH);
				break;
				
				case EMPLOYEE_ID_OFFSET:
					response = getEmployeeID();
				break;
				
				case CURRENT_DATE_OFFSET:
					response = getTransactionDate();
				break;
				
				case CURRENT_TIME_OFFSET:
					response = getTransactionTime();
				break;
				
				case MESSAGE_TYPE_OFFSET:
					response = getMessage_Type();
				break;
				
				case MESSAGE_SUBTYPE_OFFSET:
					response = getMessage_Subtype();
				break;
				
				case TRANSACTION_CODE_OFFSET:
					response = getTransaction_Code();
				break;
				
				case PROCESSING_FLAG_1_OFFSET:
					response = getProcessing_Flag_1();
				break;
				
				case PROCESSING_FLAG_2_OFFSET:
					response = getProcessing_Flag_2();
				break;
				case PROCESSING_FLAG_3_OFFSET:
					response = getProcessing_Flag_3();
				break;
				case RESPONSE_CODE_OFFSET:
					response = getResponseCode();
				break;
				
			
			}
			
			return response;
		}
		catch (Exception e){
			
			// Any failure in a getter is reported with the field's display name from
			// HeaderFieldNames.
			throw new SPDHFormatException("Undefined field of header: \'" + HeaderFieldNames.get(field_offset) + "\'" );
		}
		
	}
	
	//-----------------------------------------------------------------
	
	@Override
	public long getAdditionalAmounts() {
		
		// For message type M the additional amount is 0. For other types, field C is converted
		// with Convert.toLongA, and an absent field gives 0.
		if (getMessage_Type().equals("M")) return 0;
		
		byte[] fieldArray = getDataField('C');
		
		if (fieldArray == null) 
			return 0;
		
		return Convert.toLongA(fieldArray);
	}

	@Override
	public int getBatchNumber() {
		
		byte[] fieldArray = getDataField('h');
		
		if (fieldArray == null) return 0;
			
			
		// Takes bytes 3 to 5 of field h, the same three positions setBatchNumber writes. Example:
		// a field h of ABC123XYZ passes 123 to Convert.toLongA. A field shorter than three bytes
		// throws from Arrays.copyOfRange, and one of three to five bytes is padded with zero
		// bytes.
		return (int) Convert.toLongA(Arrays.copyOfRange(fieldArray, 3, 6));//Device-BatchNumber to iField[3-6]
	}

	
	@Override
	public int getEntryMode() {
		
		// Reads all of subfield 6E. setPosEntryMode writes it as a space-padded two-digit entry
		// mode followed by the PIN capability digit.
		byte[] fieldArray = getDataSubField('6', 'E'); 
		
		if (fieldArray == null) return 0;

		return (int) Convert.toLongA(fieldArray);
	}

	@Override
	public String getExpirationDate(){

		byte[] fieldArray = getDataSubField('6', 'S'); 
		
		if (fieldArray == null) return null;
	
		// Bytes 19 to 22 of subfield 6S, the four positions setExpirationDate writes. A subfield
		// shorter than 19 bytes throws, and one of 19 to 22 bytes is padded with zero bytes.
		return new String (Arrays.copyOfRange(fieldArray, 19, 23));
	}
	
	@Override
	public String getExpirationDateField() {
		
		return getExpirationDate();
	}
	
	@Override
	public String getInvoiceNumber() {
		
		byte[] fieldArray = getDataField('S');
		
		if (fieldArray == null) return null;
		
		return new String(fieldArray);
	}
	
	@Override
	public long getOriginalAmount() {
		
		byte[] fieldArray;
		
		// Message type M carries the original amount in field B; other types carry it in field C,
		// which is also what getAdditionalAmounts returns for them.
		if (getMessage_Type().equals("M"))
			fieldArray = getDataField('B');
		else 
			fieldArray = getDataField('C');
		
		if (fieldArray == null) return 0;

		return Convert.toLongA(fieldArray);
	}
	
	/**
	 * getPan and getPanField return the same text from field E, or null when it is absent.
	 */
	@Override
	public String getPan() {
		
		String pan = getPanField();
		
		return pan;
	}
	
	@Override
	public String getPanField() {
		
		byte[] fieldArray = getDataField('E');
		
		if (fieldArray == null) return null;
		
		return new String(fieldArray);
	}

	@Override
	public int getPinCapability() {
		
		int pin = -1;
		
		// Uses the third character of subfield 6E, whose low four bits give the digit for ASCII
		// digits. With 6E set by setPosEntryMode(2, 1) the value is space, 2, 1, and '1' is 0x31,
		// so the result is PIN_ENTRY_CAPABILITY. A digit other than 1 or 2 maps to 0, and a
		// missing or shorter subfield gives -1.
		byte[] bcd = getDataSubField('6', 'E');
				
		if ((bcd != null) && (bcd.length > 2)) {
			
			pin = bcd[2] & 0x0F;
			
			if (pin == 1) pin = 1;
			else if (pin == 2) pin = 2;
			else pin = 0;
		}
		
		return pin;
	}
	
	@Override
	public byte[] getPinData(){
		
		return getDataField('b');
	}
	
	
	@Override
	public int getPosConditionCode() {
				
		byte[] fieldArray = getDataField('e');
		
		if (fieldArray == null) return 0;
		
		// Converts field e with Convert.toIntA; an absent field gives 0.
		return Convert.toIntA(fieldArray);
	}

	@Override
	public int getStan(){
		
		// The STAN is kept in subfield h of field 6, which setStan writes without padding.
		byte[] fieldArray = getDataSubField('6', 'h');
		
		if (fieldArray == null) return 0;
		
		return (int) Convert.toLongA(fieldArray);
	}
	
	@Override
	public byte[] getTpduDestination() {
		
		// Without a TPDU, the TPDU getters return null or 0 and the setters do nothing.
		if (TPDU_LENGTH == 0) return null;
		
		byte[] dest = new byte[2];
		
		// Returns a new two-byte array, so changing it does not change the TPDU.
		dest[0] = tpdu[TPDU_DEST_INDEX_0];
		dest[1] = tpdu[TPDU_DEST_INDEX_1];

		return dest;
	}
	
	@Override
	public byte getTpduId() {
		
		// The ID is tpdu[0]. Without a TPDU this returns 0, which cannot be told apart from an ID
		// of 0.
		if (TPDU_LENGTH > 0) return tpdu[TPDU_ID_INDEX];
		
		return 0;
	}

	
	@Override
	public byte[] getTpduSource() {
		
		if (TPDU_LENGTH== 0 ) return null;
		
		byte[] src = new byte[2];
		
		src[0] = tpdu[TPDU_SRC_INDEX_0];
		src[1] = tpdu[TPDU_SRC_INDEX_1];
		
		return src;
	}

	@Override
	public byte[] getTrack1() {
		
		byte[] fieldArray = getDataField('2');
		
		// Falls back from the customer track to the supervisor track; both absent gives null.
		if (fieldArray == null) return getDataField('3');
		
		return fieldArray;
	}

	@Override
	public long getTransactionAmount() {
		
		// The transaction amount is read from field B for every message type, unlike
		// getOriginalAmount.
		byte[] fieldArray = getDataField('B');
		
		if (fieldArray == null) return 0;
		
		return Convert.toLongA(fieldArray);
	}

	@Override
	public int getTransactionCurrencyCode() {
				
		byte[]fieldArray = getDataSubField('6', 'I');
		
		if (fieldArray == null) return 0;
		
		return (int) Convert.toLongA(fieldArray);
	}
	
	
//-------------Methods for setting some fields---------------------------------------------------
	//-------Batch number-----------------------
	@Override
	public void setBatchNumber(int batchNumber) {
		
		// getBytes returns a new array, so the edit below reaches the message only through
		// setDataField.
		byte[] fieldh = getDataField('h');
		
		// %03d pads with zeros, e.g. 42 gives "042". Values above 999 give more than three
		// characters and only the first three are copied, e.g. 1234 writes "123". Field h must
		// already be present.
		String field = String.format("%03d", batchNumber);
		
		if (field == null) 
			return;
		
		byte[] newBatch = field.getBytes();
		
		// A field h shorter than six bytes is left unchanged.
		if (fieldh.length >= 6){
			System.arraycopy(newBatch, 0, fieldh, 3, 3);
		
			setDataField('h', fieldh);
		}
	}
	//----date-------------
	@Override
	public void setExpirationDate(String expirationDate) {
		
		byte[] subField6S = getDataSubField('6', 'S');
		
		// Requires subfield 6S of at least 63 bytes and an input of at least four bytes; otherwise
		// nothing changes. Input bytes 0-3 are written at positions 19-22, where
		// getExpirationDate reads them.
		if ((subField6S == null) || (subField6S.length < 63))
			return;

		byte[] newDate = expirationDate.getBytes();

		if (newDate.length >= 4){
			System.arraycopy(newDate, 0, subField6S, 19, 4);
		
			// Writes the edited copy back; the subfield keeps its place in the map order.
			setDataSubField('6', 'S', subField6S);
		}
		
	}
	
	public void setMessageType(String data){
		
		// Only a single character is written; any other length is ignored without error.
		if (data.length() == 1){
			
			setFieldToHeader(MESSAGE_TYPE_OFFSET, MESSAGE_TYPE_LENGTH, data);
		}
	}
	
	@Override
	public void setMessageType(int messageType) {
		
		errorExit("setMessageType(int)");
		
	}
	
	/**
	 * setPan and setPanField both store into field E, with no length check.
	 */
	@Override
	public void setPan(String pan) {
		
		setPanField(pan);
	}
	
	@Override
	public void setPanField(String pan)
	{
		setDataField('E', pan);
	}

	@Override
	public void setPosConditionCode(int posConditionCode){
		
		// Stored as plain decimal text without padding, so 5 becomes 5 and not 05.
		setDataField('e', String.valueOf(posConditionCode));
	}
	
	@Override
	public void setPosEntryMode(boolean posEntryMode, boolean pinCapability){
		
		// The booleans map to 1 and 2 of each constant set. true selects manual entry and PIN
		// capability; false selects magnetic stripe and no PIN entry.
		setPosEntryMode(posEntryMode ? 1 : 2, pinCapability ? 1 : 2);
	}
	
	@Override
	public void setPosEntryMode(int posEntryMode, int pinCapability){
		
		// Each argument accepts only 0, 1 and 2. Anything else throws IllegalArgumentException
		// before the subfield is touched.
		if ((posEntryMode != POS_ENTRY_UNSPECIFIED) && 
			(posEntryMode != POS_ENTRY_MANUAL) && 
			(posEntryMode != POS_ENTRY_MAGNETIC_STRIPE)){
			throw new IllegalArgumentException("entry mode argument ("+ posEntryMode + ") must be in the range " +
					"[" +  POS_ENTRY_UNSPECIFIED + "," + POS_ENTRY_MAGNETIC_STRIPE + ".");
		}
		
		if ((pinCapability != PIN_ENTRY_UNSPECIFIED) && 
			(pinCapability != PIN_ENTRY_CAPABILITY) && 
			(pinCapability != PIN_ENTRY_NONE)){
			throw new IllegalArgumentException("pin capability argument ("+ pinCapability + ") must be in the range " +
					"[" +  PIN_ENTRY_UNSPECIFIED + "," + PIN_ENTRY_NONE + ".");
		}
		
		// %2d pads the entry mode to two characters with a leading space, and one digit follows.
		// Example: (2, 1) gives space, 2, 1; (0, 0) gives space, 0, 0.
		byte[] temp = (new String(String.format("%2d%d", posEntryMode, pinCapability))).getBytes();
				
		setDataSubField('6', 'E', temp);
		
	}
	
	@Override
	public void setResponseCode(String responseCode) {
		
		// The text goes through GeneralHelpFunctions.ExtendTo with the three-byte width, then
		// setFieldToHeader writes at most three bytes.
		setFieldToHeader(RESPONSE_CODE_OFFSET, RESPONSE_CODE_LENGTH, (GeneralHelpFunctions.ExtendTo(RESPONSE_CODE_LENGTH, responseCode)));
	}
	
	@Override
	public void setResponseCode(int responseCode) {

		// String.valueOf turns 5 into the single character 5 before ExtendTo sees it.
		this.setResponseCode(String.valueOf(responseCode));
	}

	@Override
	public void setStan(int stan)  {
		
		// String.valueOf adds no padding; 42 is stored as 42.
		setStan(String.valueOf(stan));
	}
	
	@Override
	public void setStan(String stan) {
		
		// Overwrites subfield h of field 6. A null String throws NullPointerException at getBytes.
		setDataSubField('6', 'h', stan.getBytes());
	}
	
	
	
	@Override
	public void setTimeAndDate(){
		
		Calendar c = Calendar.getInstance();
		
		setTimeAndDate(c);
	}
	
	@Override
	public void setTimeAndDate(Calendar cal){
		
		// A null Calendar changes nothing.
		if (cal == null) return;
		
		// Reduces the year to two digits and moves the month from Calendar's zero-based value to 1
		// to 12. Example: hour 9, minute 5, second 7 are written as 090507 by the %02d padding.
		int year = cal.get(Calendar.YEAR) % 100;
		int mon = cal.get(Calendar.MONTH) + 1;
		int day = cal.get(Calendar.DAY_OF_MONTH);
		
		int hour = cal.get(Calendar.HOUR_OF_DAY);
		int min = cal.get(Calendar.MINUTE);
		int sec = cal.get(Calendar.SECOND);
		
		setFieldToHeader(CURRENT_DATE_OFFSET, CURRENT_DATE_LENGTH, String.format("%02d%02d%02d", year, mon, day));
		setFieldToHeader(CURRENT_TIME_OFFSET, CURRENT_TIME_LENGTH, String.format("%02d%02d%02d", hour, min, sec));
	}
	
	@Override
	public void setTpduDestination(byte[] dest){
		
		// Needs a TPDU and an array of at least two bytes; only the first two are used.
		if ((TPDU_LENGTH == 0) || (dest == null)) return;
		
		tpdu[TPDU_DEST_INDEX_0] = dest[0];
		tpdu[TPDU_DEST_INDEX_1] = dest[1];
	}
	
	@Override
	public void setTpduDestination(int destination){
		
		if (TPDU_LENGTH == 0) return;
		
		// Convert.toBcd produces the two bytes written as the destination; setTpduSource(int)
		// follows the same path for the source.
		byte[] bcd = Convert.toBcd(destination, 2);
		
		setTpduDestination(bcd);
	}
	
	/**
	 * The ID byte is written only when a TPDU exists.
	 */
	@Override
	public void setTpduId(byte id){
		
		if (TPDU_LENGTH > 0)
			tpdu[TPDU_ID_INDEX] = id;
	}
	
	@Override
	public void setTpduSource(byte[] src){
		
		if ((TPDU_LENGTH == 0) || (src == null)) return;
	
		tpdu[TPDU_SRC_INDEX_0] = src[0];
		tpdu[TPDU_SRC_INDEX_1] = src[1];
	}
	
	@Override
	public void setTpduSource(int src){
		
		if (TPDU_LENGTH == 0) return;
		
		byte[] bcd = Convert.toBcd(src, 2);
		
		setTpduSource(bcd);
	}
	
	@Override
	public void setTransactionAmount(long amount){
		
		// Stored as the decimal text from String.valueOf, with no padding.
		setDataField('B', String.valueOf(amount));		
	}
	
	@Override
	public void setTransactionDate(String date){
		
		try{
			
			SimpleDateFormat sf = new SimpleDateFormat("yyMMdd");
			
			// parse checks that a date can be read from the start of the text. SimpleDateFormat is
			// lenient by default, so this does not demand exactly six valid digits.
			sf.parse(date);
			
			// Written only if parsing succeeded; at most six bytes are copied.
			setFieldToHeader(CURRENT_DATE_OFFSET, CURRENT_DATE_LENGTH, date);
			
		}catch (Exception e) {
			
			// Any failure, including a null argument, is logged, and the header keeps its old
			// date.
			Log4.error("String " + date + " nave no valid format of date", e);
		}
	}
	
	@Override
	public void setTransactionTime(String time){
		
		try{
			
			SimpleDateFormat sf = new SimpleDateFormat("HHmmss");
			
			sf.parse(time);
			
			// Same check and fallback as setTransactionDate, using an HHmmss pattern and the
			// six-byte time slot.
			setFieldToHeader(CURRENT_TIME_OFFSET, CURRENT_TIME_LENGTH, time);
			
		}catch (Exception e) {
			
			Log4.error("String " + time + " nave no valid format of time", e);
		}
	}
	
	
//------------------------------------------------------------------------------------------
	
	@Override
	public String getAuthCode() {
		
		// This method and each one after it down to setTrack2 only call errorExit. They return a
		// neutral value if control comes back.
		errorExit("getAuthCode");
		
		return null;
	}

	@Override
	public boolean bitIsSet(int bit) {
		
		errorExit("bitIsSet");		
		
		return false;
	}

	@Override
	public void FillFieldsBasedOnMsgType(Request request) {
		
		errorExit("FillFieldsBasedOnMsgType");
		
	}

	@Override
	public int getAccount() {
		
		errorExit("getAccount");
		
		return 0;
	}

	@Override
	public int getAccountCode() {
		
		errorExit("getAccountCode");
		
		return 0;
	}

	@Override
	public int getAcquirerCountryCode() {
		
		errorExit("getAcquirerCountryCode");
		
		return 0;
	}

	@Override
	public String getAcquirerId() {
		
		errorExit("getAcquirerId");
		
		return null;
	}

	@Override
	public String getCardAcceptorId() {
		
		errorExit("getCardAcceptorId");
		
		return null;
	}

	@Override
	public String getCardAcceptorName() {
		
		errorExit("getCardAcceptorName");
		
		return null;
	}

	@Override
	public String getCategoryCode() {

		errorExit("getCategoryCode");
		
		return null;
	}

	@Override
	public byte[] getField60() {

		errorExit("getField60");
		
		return null;
	}

	@Override
	public byte[] getField61() {

		errorExit("getField61");
		
		return null;
	}

	@Override
	public byte[] getField62() {
		
		errorExit("getField62");
		
		return null;
	}


	@Override
	public byte[] getField63() {

		errorExit("getField63");
		
		return null;
	}

	@Override
	public int getFlowControl() {
		
		errorExit("getFlowControl");
		
		return 0;
	}

	@Override
	public String getHexPinData() {
		
		errorExit("getHexPinData");
		
		return null;
	}

	@Override
	public int getIssueNumber() {
		
		errorExit("getIssueNumber");
		
		return 0;
	}

	@Override
	public int getNii() {
		
		errorExit("getNII");
		
		return 0;
	}

	@Override
	public byte[] getProcessingCode() {
		
		errorExit("getProcessingCode");
		
		return null;
	}

	@Override
	public int getProcessingType() {
	
		errorExit("getProcessingType");
		
		return 0;
	}

	@Override
	public String getRrn() {
	
		errorExit("getRrn");
		
		return null;
	}


	@Override
	public long getSecurityCtrlInfo() {
		
		errorExit("getSecurityCtrlInfo");
		
		return 0;
	}

	@Override
	public Track2 getTrack2() {
		
		errorExit("getTrack2");
		
		return null;
	}

	@Override
	public int getercNii() {
		
		errorExit("getercNii");
		
		return 0;
	}

	@Override
	public int getfinancialNii() {
		
		errorExit("getfinancialNii");
		
		return 0;
	}

	@Override
	public boolean hasMoreMessages() {

		errorExit("hasMoreMessages");
		
		return false;
	}

	@Override
	public boolean isForceCloseBatchRequest() {
		
		errorExit("isForceCloseBatchRequest");
		
		return false;
	}

	@Override
	public boolean isInitializeCommand() {
		
		errorExit("isInitializeCommand");
		
		return false;
	}

	@Override
	public void setAccountCode(int accountCode) {
		
		errorExit("setAccountCode");
		
	}


	@Override
	public void setAuthCode(String authCode) {
		
		errorExit("setAuthCode");
		
	}

	@Override
	public void setCardAcquirerId(String acquirerId) {
		
		errorExit("setCardAcquirerId");
		
	}

	@Override
	public void setERCNII(int ercNii) {
		
		errorExit("setERCNII");
		
	}

	@Override
	public void setFINANCIALNII(int financialNii) {
		
		errorExit("setFINANCIALNII");
		
	}

	@Override
	public void setField60(byte[] data) {
		
		errorExit("setField60");
		
	}

	@Override
	public void setField61(byte[] data) {
		
		errorExit("setField61");
		
	}


	@Override
	public void setField62(byte[] data) {
	
		errorExit("setField62");
		
	}


	@Override
	public void setField63(byte[] data) {
	
		errorExit("setField63");
		
	}
	
	@Override
	public void setField63(Table table) {
		
		errorExit("setField63");
		
	}


	@Override
	public void setFlowControl(int flowControl) {
		
		errorExit("setFlowControl");
		
	}

	@Override
	public void setIssueNumber(String issueNumber) {
		
		errorExit("setIssueNumber");
		
	}
	
	@Override
	public void setIssueNumber(int issueNumber) {
		
		errorExit("setIssueNumber");
		
	}
	
	@Override
	public void setIssueNumber(byte[] issueNumber) {
		
		errorExit("setIssueNumber");
		
	}

	@Override
	public void setMoreMessages(boolean moreMessages) {
		
		errorExit("setMoreMessages");
		
	}

	@Override
	public void setNII(int nii) {
		
		errorExit("setNII");
		
	}

	@Override
	public void setProcessingCode(int first, int second, int third) {
		
		errorExit("setProcessingCode");
		
	}

	@Override
	public void setProcessingType(int processingType) {
		
		errorExit("setProcessingType");
		
	}
	

	@Override
	public void setRrn(String rrn) {

		errorExit("setRrn");
		
	}

	@Override
	public void setTrack1(Track1 track1) {
		
		errorExit("setTrack1");
		
	}

	@Override
	public void setTrack2(Track2 track2) {
		
		errorExit("setTrack2");
		
	}
	
	@Override
	public void swapTpduSourceAndDestination(){
		
		// Does nothing without a TPDU.
		if(TPDU_LENGTH == 0) return;
		
		// Both getters return fresh copies, so reading both values before writing keeps the first
		// write from affecting the second.
		byte[] source = getTpduDestination();
		byte[] dest = getTpduSource();
		
		setTpduSource(source);
		setTpduDestination(dest);
		
	}	
	
	private void errorExit(String methodName){
		
		// Passes a message naming the unsupported method to systemExit.exit.
		systemExit.exit("Method " + methodName + " isn't supported by SPDH Message. Use other method.");
	}
	
	@Override
	public int getPriority() {
		
		return 11;
	}

	@Override
	public String getShortName() {
	
		return "SPDH Message";
	}
	
	
	//For SPDH
	
	public String getEmvResponseData(){
		
		// Scans field 6's subfields for Q and returns its value. When Q is absent it returns an
		// empty string, where getDataSubFieldS would return null.
		HashMap<Character, String> subFields6 = getSubFieldsHolder(FIELD_6);
		
		char name;
		
		for (Iterator<Character> iter = subFields6.keySet().iterator(); iter.hasNext(); ){
			
			name = iter.next();
			
			if (name == 'Q'){
				
				return subFields6.get(name);
			}
		}
		
		return "";
	}
	
	public String getBankId(){
		
		// Same scan for subfield B of field 9, with the empty string when absent.
		HashMap<Character, String> subFields9 = getSubFieldsHolder('9');
		
		for (Iterator<Character> iter = subFields9.keySet().iterator(); iter.hasNext(); ){
			
			char name = iter.next();
			
			if (name == 'B'){
				
				return subFields9.get(name);
			}
		}
		
		return "";
	}
	
	/**
	 * Same scan for subfield R of field 6.
	 */
	public String getEmvAdditionalResponse(){
		
		HashMap<Character, String> subFields6 = getSubFieldsHolder(FIELD_6);
		
		char name;
		
		for (Iterator<Character> iter = subFields6.keySet().iterator(); iter.hasNext(); ){
			
			name = iter.next();
			
			if (name == 'R'){
				
				return subFields6.get(name);
			}
		}
		
		return "";
	}

	/**
	 * Same scan over the simple fields for M, the ID registered as Communications Key; an absent
	 * field gives an empty string.
	 */
	public String getCommunicationKey() {
		
		char name;
		
		for (Iterator<Character> iter = fieldsData.keySet().iterator(); iter.hasNext(); ){
			
			name = iter.next();
			
			if (name == 'M'){
							
				return fieldsData.get(name);
			}
		}
		
		return "";
	}
	
}
