/*
 * Reads fields at fixed byte offsets from a binary parameter file into a small object tree and
 * serves them through iterminalInit. Start opens ./TerminalInit/init.dat read-only and builds a
 * Terminal. Terminal.FillField reads the terminal-level fields, then creates one Acquirer, which
 * reads its own fields and creates one Issuer holding one CardRange. Each level stores its single
 * child in a HashMap under the key "First", and every public getter walks down that chain.
 * ParseDataFile refills the same Terminal from another path, so Start must run first because
 * TerminalObject is created there.
 */
package Initialisation;

import Main.Classes.BasePlugin;
import Main.Classes.Util.Convert;
import Main.Classes.Util.GeneralHelpFunctions;
import Main.Interfaces.iPluginHolder;

import java.io.FileNotFoundException;
import java.io.RandomAccessFile;
import java.util.HashMap;

import org.apache.log4j.Logger;

/*
 * terminalInit class is responsible for saving all the
 * informations, contained in init.dat file, to class's fields.
 * Accessor functions of terminalInit class to access these fields.
 */
public class terminalInit extends BasePlugin implements iterminalInit{
	
	private static final Logger Log4 = Logger.getLogger(terminalInit.class);
	/**
	 * Root of the parsed data, created only in Start; until then every getter below throws
	 * NullPointerException.
	 */
	private Terminal TerminalObject = null;
	
	/**
	 * Replaced on each open and closed in a finally block once FillField returns or throws.
	 */
	protected RandomAccessFile seeker;
	
	/**
	 * Holds the acquirer-level values; every offset is an absolute file position, so each Acquirer
	 * reads the same bytes whatever the file pointer was before.
	 */
	class Acquirer{
		Issuer issuerObject = null;
		
		private long AcquirerIDOffset = 357;
		private long AcquirerProgramNameOffset = 358;
		private long AcquirerNameOffset = 368;
		private long NIIoffset = 440;
		private long CardAcceptorTerminalIDOffset = 442;
		private long CardAcceptorMerchantIDOffset = 450;
		private long CurrentBatchNumberOffset = 466;
		private long NextBatchNumberOffset = 469;
		private long PrimaryIPOffset = 677;
		private long SecondaryIPOffset = 677;
		private long SettlementPrimaryIPOffset = 677;
		private long SettlementSecondaryIPOffset = 677;
		private long EncKeyOffset = 478;			
		private long MasterKeyIndexOffset = 511;
		private long PortOffset = 693;
		private Integer AcquirerID = null;
		private String AcquirerName = null;
		private String AcquirerProgramName = null;
		private String NII = null;
		private String CardAcceptorTerminalID = null;
		private String CardAcceptorMerchantID = null;
		private Long CurrentBatchNumber = null;
		private Long NextBatchNumber = null;
		private String PrimaryIP = null;
		private String SecondaryIP = null;
		private String SettlementPrimaryIP = null;
		private String SettlementSecondaryIP = null;
		private byte[] EncKey = new byte[16];
		private Integer MasterKeyIndex = null;
		private String Port = null;
		
		/**
		 * Only the key "First" is ever written or read.
		 */
		HashMap<String, Issuer> IssuerHolder = new HashMap<String, Issuer>();
		
		public Acquirer(){
		}
		
		public String GetNII(){
			return NII;
		}
		
		/**
		 * Seeks to an absolute offset before every read, so the reads do not depend on one
		 * another's file position; the single Issuer is built last from the same open file.
		 */
		public void FillField(RandomAccessFile seeker) throws Exception{
			byte [] storage = null;
			
			seeker.seek(AcquirerIDOffset);
			// Byte.intValue sign-extends, so a stored byte of 0x80 or above gives a negative ID,
			// e.g. 0xFF gives -1.
			AcquirerID = new Byte(seeker.readByte()).intValue();
			storage = new byte[10];
			seeker.seek(AcquirerProgramNameOffset);
			seeker.read(storage, 0, 10);
			// Bytes are decoded with the platform default charset, and trim strips padding spaces
			// and control characters at both ends.
			AcquirerProgramName = new String(storage);
			AcquirerProgramName = AcquirerProgramName.trim();
			seeker.seek(AcquirerNameOffset);
			seeker.read(storage, 0, 10);
			AcquirerName = new String(storage);
			AcquirerName = AcquirerName.trim();
			seeker.seek(NIIoffset);
			storage = new byte[2];
			seeker.read(storage, 0, 2);
			// The two raw bytes become text through Convert.toHexString, then are trimmed and
			// passed through removeWhiteSpace, so the NII is held as text, not as a number.
			NII = (Convert.toHexString(storage));
			NII  = GeneralHelpFunctions.removeWhiteSpace (NII.trim());
			storage = new byte[8];
			seeker.seek(CardAcceptorTerminalIDOffset);
			seeker.read(storage, 0, 8);
			// Neither acceptor ID is trimmed, so any padding bytes in the 8-byte terminal ID or
			// 15-byte merchant ID stay in the returned string.
			CardAcceptorTerminalID = new String(storage);
			storage = new byte[15];
			seeker.seek(CardAcceptorMerchantIDOffset);
			seeker.read(storage, 0, 15);
			CardAcceptorMerchantID = new String(storage);
			storage = new byte[3];
			seeker.seek(CurrentBatchNumberOffset);
			seeker.read(storage, 0, 3);
			// The text from the three bytes is parsed as a decimal Long, so any non-digit left in
			// it throws NumberFormatException and aborts the rest of the fill.
			this.setCurrentBatchNumber(new Long (GeneralHelpFunctions.removeWhiteSpace(Convert.toHexString(storage).trim())));
			seeker.seek(NextBatchNumberOffset);
			// Reuses the same 3-byte buffer, which read fully overwrites.
			seeker.read(storage, 0, 3);
			this.setNextBatchNumber(new Long (GeneralHelpFunctions.removeWhiteSpace(Convert.toHexString(storage).trim())));
			storage = new byte[15];
			seeker.seek(PrimaryIPOffset);
			seeker.read(storage, 0, 15);
			PrimaryIP = new String(storage);
			PrimaryIP = PrimaryIP.trim();
			seeker.seek(SecondaryIPOffset);
			seeker.read(storage, 0, 15);
			SecondaryIP = new String(storage);
			SecondaryIP = SecondaryIP.trim();
			seeker.seek(SettlementPrimaryIPOffset);
			seeker.read(storage, 0, 15);
			SettlementPrimaryIP = new String(storage);
			SettlementPrimaryIP = SettlementPrimaryIP.trim();
			seeker.seek(SettlementSecondaryIPOffset);
			seeker.read(storage, 0, 15);
			SettlementSecondaryIP = new String(storage);
			SettlementSecondaryIP = SettlementSecondaryIP.trim();
			seeker.seek(EncKeyOffset);
			// Reads straight into the preallocated 16-byte array, which getCryptKey later hands
			// out by reference.
			seeker.read(EncKey, 0, 16);
			storage = new byte[1];
			seeker.seek(MasterKeyIndexOffset);
			seeker.read(storage, 0, 1);
			// The single byte is read as a character and parsed as a decimal digit, e.g. 0x33
			// ('3') gives 3; any other byte throws NumberFormatException.
			MasterKeyIndex = new Integer (new String(storage));	
			storage = new byte[5];
			seeker.seek(PortOffset);
			seeker.read(storage, 0, 5);
			Port = new String(storage);
			Port = Port.trim();
			
			issuerObject = new Issuer(seeker);
			IssuerHolder.put("First", issuerObject);
		}
		
		
		public Integer GetAcquireID(){
			return AcquirerID;
		}
		
		public byte[] getCryptKey(){
			return EncKey;
		}
				
		/**
		 * Unboxes MasterKeyIndex, so calling this before FillField has set it throws
		 * NullPointerException.
		 */
		public int GetMasterKeyIndex(){
			return MasterKeyIndex.intValue();
		}
		
		public String GetPort(){
			return Port;
		}
		
		public String GetPrimaryIP(){
			return PrimaryIP;
		}
		
		public String GetSecondaryIP(){
			return SecondaryIP;
		}
		
		public String GetSettlementPrimaryIP(){
			return SettlementPrimaryIP;
		}
		
		public String GetSettlementSecondaryIP(){
			return SettlementSecondaryIP;
		}
		
		public String GetAcquireName(){
			return AcquirerName;
		}
		
		/**
		 * Re-fetches the issuer stored under "First" and leaves the result to its card range.
		 */
		public boolean CardRangeCheck(String pan){
			issuerObject = IssuerHolder.get("First");
			return issuerObject.CardRangeCheck(pan);	
		}
		

		public String CardAcceptorMerchantID(){
			return CardAcceptorMerchantID;
		}
		
		public String CardAcceptorTerminalID(){
			return CardAcceptorTerminalID;
		}

		public void setCurrentBatchNumber(Long currentBatchNumber) {
			CurrentBatchNumber = currentBatchNumber;
		}

		public Long getCurrentBatchNumber() {
			return CurrentBatchNumber;
		}

		public void setNextBatchNumber(Long nextBatchNumber) {
			NextBatchNumber = nextBatchNumber;
		}

		public Long getNextBatchNumber() {
			return NextBatchNumber;
		}		
	}
	
	/**
	 * Holds terminal-wide currency and PIN fields plus the one Acquirer, which it owns under the
	 * key "First".
	 */
	class Terminal{
		private HashMap<String, Acquirer> AcquirerHolder = new HashMap<String, Acquirer>();
		Acquirer AcquirerObject = null;
		private long CurrencySymbolOffset = 155;
		private long DecimalPointOffset = 159;
		private long CurrencyCodeOffset = 210;
		private long CountryCodeOffset = 212;
		private long PinTypeOffset = 165;
		private Integer PinType = null;
		private String CurrencySymbol = null;
		private Integer DecimalPoint = null;
		private Integer CurrencyCode = null;
		private Integer CountryCode = null;
		
		public Terminal(){	}
		
		/**
		 * Reads the terminal fields first, then builds and fills a fresh Acquirer; if this is
		 * called again, the new Acquirer replaces the previous one under "First".
		 */
		public void FillField(RandomAccessFile seeker) throws Exception{
			byte [] storage = null;
			storage = new byte[3];			
			seeker.seek(CurrencySymbolOffset);			
			seeker.read(storage, 0, 3);
			CurrencySymbol = new String(storage);
			seeker.seek(DecimalPointOffset);
			// Sign-extended like the acquirer ID, so bytes above 0x7F become negative.
			this.setDecimalPoint ( (new Byte(seeker.readByte())).intValue() );			
			seeker.seek(CurrencyCodeOffset);
			
			// readUnsignedShort reads two bytes big-endian into the range 0 to 65535, e.g. bytes
			// 0x01 0x02 give 258.
			this.setCurrencyCode( seeker.readUnsignedShort() );
			seeker.seek(CountryCodeOffset);
			this.setCountryCode( seeker.readUnsignedShort() );
			seeker.seek(PinTypeOffset);
			this.setPinType((new Byte(seeker.readByte())).intValue());
			AcquirerObject = new Acquirer();
			AcquirerObject.FillField(seeker);
			AcquirerHolder.put("First", AcquirerObject);
		}
		
		/**
		 * Returns null when no acquirer is stored. GetNII and the two acceptor-ID getters are the
		 * only ones with this check; the others dereference the lookup directly.
		 */
		public String GetNII(){
			
			AcquirerObject = AcquirerHolder.get("First");
			if(AcquirerObject == null)
				return null;
			else
				return AcquirerObject.GetNII();
		}
		
		
		public Integer GetAcquireID(){
			AcquirerObject = AcquirerHolder.get("First");
			return AcquirerObject.GetAcquireID();
		}
		
		public byte[] getCryptKey(){
			AcquirerObject = AcquirerHolder.get("First");
			return AcquirerObject.getCryptKey();			
		}
		
		
		public int GetMasterKeyIndex(){
			AcquirerObject = AcquirerHolder.get("First");
			return AcquirerObject.GetMasterKeyIndex();
		}
		
		public String GetPort(){
			AcquirerObject = AcquirerHolder.get("First");
			return AcquirerObject.GetPort();
		}
		
		public String GetPrimaryIP(){
			AcquirerObject = AcquirerHolder.get("First");
			return AcquirerObject.GetPrimaryIP();
		}
		
		public String GetSecondaryIP(){
			AcquirerObject = AcquirerHolder.get("First");
			return AcquirerObject.GetSecondaryIP();
		}
		
		public String GetSettlementPrimaryIP(){
			AcquirerObject = AcquirerHolder.get("First");
			return AcquirerObject.GetSettlementPrimaryIP();
		}
		
		public String GetSettlementSecondaryIP(){
			AcquirerObject = AcquirerHolder.get("First");
			return AcquirerObject.GetSettlementSecondaryIP();
		}
		
		public String GetAcquireName(){
			AcquirerObject = AcquirerHolder.get("First");
			return AcquirerObject.GetAcquireName();			
		}
		
		public boolean CardRangeCheck(String pan){
			AcquirerObject = AcquirerHolder.get("First");
			return AcquirerObject.CardRangeCheck(pan);	
		}
		
		public String CardAcceptorMerchantID(){
			AcquirerObject = AcquirerHolder.get("First");
			if (AcquirerObject == null)
				return null;
			else
				return AcquirerObject.CardAcceptorMerchantID();
		}
		
		public String CardAcceptorTerminalID(){
			AcquirerObject = AcquirerHolder.get("First");
			if(AcquirerObject == null)
				return null;
			else
				return AcquirerObject.CardAcceptorTerminalID();
		}


		/**
		 * @return the currencySymbol
		 */
		public String getCurrency() {
			// Returns the raw 3-byte symbol text, untrimmed, rather than the numeric CurrencyCode.
			return CurrencySymbol;
		}


		public void setPinType(Integer pinType) {
			PinType = pinType;
		}


		public Integer getPinType() {
			return PinType;
		}

		
		public void setDecimalPoint(Integer decimalPoint) {
			DecimalPoint = decimalPoint;
		}


		public Integer getDecimalPoint() {
			return DecimalPoint;
		}


		public void setCurrencyCode(Integer currencyCode) {
			CurrencyCode = currencyCode;
		}


		public Integer getCurrencyCode() {
			return CurrencyCode;
		}


		public void setCountryCode(Integer countryCode) {
			CountryCode = countryCode;
		}


		public Integer getCountryCode() {
			return CountryCode;
		}
	}
	
	
	/**
	 * Wraps exactly one CardRange, built from the same open file when the Issuer is constructed.
	 */
	class Issuer{	
		HashMap<String, CardRange> CardRangeHolder = null;
		CardRange cardRange = null;
		
		public Issuer(RandomAccessFile seeker) throws Exception{
			CardRangeHolder = new HashMap<String, CardRange>();
			cardRange = new CardRange(seeker);
			CardRangeHolder.put("First", cardRange);
		}
		
		
		public boolean CardRangeCheck(String pan){
			cardRange = CardRangeHolder.get("First");
			return cardRange.CardRangeCheck(pan);
		}
	}
	
	/**
	 * Holds two PAN ranges, and each of their four bounds is read from a 5-byte field.
	 */
	class CardRange{
		private long PanRangeLowOffset = 637;
		private long PanRangeHiOffset = 642;
		private long PanRangeLowOffsetSecond = 657;
		private long PanRangeHiOffsetSecond = 662;
		private String PanRangeLow = null;
		private String PanRangeHi = null;
		private String PanRangeLowSecond= null;
		private String PanRangeHiSecond = null;		
		private byte[] storage = null;
		
				
		/**
		 * Each bound is read into the reused 5-byte buffer, rendered by Convert.toHexString, then
		 * trimmed and stripped of dashes and whitespace, leaving digit text to compare against
		 * PANs.
		 */
		public CardRange(RandomAccessFile seeker) throws Exception{
			storage = new byte[5];		
			seeker.seek(PanRangeLowOffset);		
			seeker.read(storage, 0, 5);
			PanRangeLow = (Convert.toHexString(storage));
			PanRangeLow = GeneralHelpFunctions.removeWhiteSpace (GeneralHelpFunctions.removeDashes(PanRangeLow.trim()));
			seeker.seek(PanRangeHiOffset);		
			seeker.read(storage, 0, 5);
			PanRangeHi = (Convert.toHexString(storage));
			PanRangeHi = GeneralHelpFunctions.removeWhiteSpace (GeneralHelpFunctions.removeDashes(PanRangeHi.trim()));
			seeker.seek(PanRangeLowOffsetSecond);		
			seeker.read(storage, 0, 5);
			PanRangeLowSecond = (Convert.toHexString(storage));
			PanRangeLowSecond = GeneralHelpFunctions.removeWhiteSpace (GeneralHelpFunctions.removeDashes(PanRangeLowSecond.trim()));
			seeker.seek(PanRangeHiOffsetSecond);		
			seeker.read(storage, 0, 5);
			PanRangeHiSecond = (Convert.toHexString(storage));
			PanRangeHiSecond = GeneralHelpFunctions.removeWhiteSpace (GeneralHelpFunctions.removeDashes(PanRangeHiSecond.trim()));
		}
		
		/**
		 * Compares the PAN's first six characters numerically with the first six characters of
		 * each bound, trying the first range and then the second.
		 */
		public boolean CardRangeCheck(String pan){	
			//check card range using the first 6 digits of supplied PAN
			String FirstSixDigits = pan.substring(0, 6);
			// A PAN shorter than six characters throws StringIndexOutOfBoundsException, and
			// non-digits there throw NumberFormatException.
			long FirstSixDigitsNumber = Long.parseLong(FirstSixDigits);
			//Card range definitions below are inclusive
			if((FirstSixDigitsNumber >= Long.parseLong(PanRangeLow.substring(0, 6))) && (FirstSixDigitsNumber <= Long.parseLong(PanRangeHi.substring(0, 6))))
				return true;
			// Reached only when the first range misses. Example: bounds 400000 and 499999 with PAN
			// 4111111111111111 give 411111, which falls inside the range, so the method returns
			// true.
			if((FirstSixDigitsNumber >= Long.parseLong(PanRangeLowSecond.substring(0, 6))) && (FirstSixDigitsNumber <= Long.parseLong(PanRangeHiSecond.substring(0, 6))))
				return true;
			return false;
		}
	}
	@Override
	public void Start(iPluginHolder ph) throws Exception {
		super.Start(ph);
		TerminalObject = new Terminal();		
        try {
            seeker = new RandomAccessFile( "./TerminalInit/init.dat", "r" );          
            try {
            	TerminalObject.FillField( seeker );
            } finally {
            	// Closes the file even when FillField throws partway.
            	seeker.close();
            }
        }
        catch ( FileNotFoundException ffe ) {
        	Log4.warn("Cannot find parameter file. Please initialize" ,ffe);
        }
        catch ( SecurityException se ) {
        	Log4.error("Error opening/creating parameters file: security violation", se);
        }
        catch ( Exception e ) {        	
        	Log4.error("Error opening/creating parameters file", e);
        }
        
	}
	
	@Override
	public int getPriority() {
		return 8;
	}
	
	@Override
	public void ParseDataFile(String path) throws Exception {
		seeker = new RandomAccessFile(path, "r");    	
    	try {
    		TerminalObject.FillField(seeker);
    	} finally {
    		seeker.close();
    	}
	}

	/**
	 * Each interface method from here on forwards to TerminalObject, so each one has the same need
	 * for Start to have run first.
	 */
	@Override
	public Integer GetAcquireID() {
		return TerminalObject.GetAcquireID();
	}

	@Override
	public byte[] GetCryptKey() {
		return TerminalObject.getCryptKey();
	}

	@Override
	public int GetMasterKeyIndex() {
		return TerminalObject.GetMasterKeyIndex();
	}

	@Override
	public String GetNII() {
		return TerminalObject.GetNII();
	}

	@Override
	public String GetPort() {
		return TerminalObject.GetPort();
	}

	@Override
	public String GetPrimaryIP() {
		return TerminalObject.GetPrimaryIP();
	}

	@Override
	public String GetSecondaryIP() {
		return TerminalObject.GetSecondaryIP();
	}

	@Override
	public String GetSettlementPrimaryIP() {
		return TerminalObject.GetSettlementPrimaryIP();
	}

	@Override
	public String GetSettlementSecondaryIP() {
		return TerminalObject.GetSettlementSecondaryIP();
	}

	@Override
	public String GetAcquireName() {
		return TerminalObject.GetAcquireName();
	}

	@Override
	public boolean CardRangeCheck(String PAN) {
		return TerminalObject.CardRangeCheck(PAN);
	}

	@Override
	public String CardAcceptorMerchantID() {
		return TerminalObject.CardAcceptorMerchantID();
	}

	@Override
	public String CardAcceptorTerminalID() {
		return TerminalObject.CardAcceptorTerminalID();
	}

	/**
	 * Returns the symbol text, not the numeric currency code held in Terminal.
	 */
	@Override
	public String getCurrency() {
		return TerminalObject.getCurrency();
	}

	@Override
	public String getShortName() {
		return "terminalInit";
	}
}
