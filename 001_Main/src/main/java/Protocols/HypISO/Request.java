package Protocols.HypISO;

import java.util.Hashtable;

/**
 * Data container for transaction details.
 * 
 * ResponseCode and strResponseCode hold the response code; the
 * subfield data members hold the data of the subfields of fields
 * 58 and 61.
 * 
 * The getters and setters give access to the contents of the fields.
 */
public class Request extends RequestDetailsRow 
{
	/**
	 * Keep this value unchanged while serialized Request objects must stay readable; changing it
	 * makes Java deserialization reject instances written before the change.
	 */
	private static final long serialVersionUID = -3082309340427869247L;
	
	/**
	 * Transaction type codes are grouped by decimal thousands: 0x3E8 is 1000, 0x7D0 is 2000, 0xBB8
	 * is 3000, 0xFA0 is 4000, 0x1388 is 5000, 0x1770 is 6000 and 0x2328 is 9000. Within a group,
	 * request types count up by one from the base.
	 */
	public static final int AUTHORIZATION = 0x3E8;
	public static final int PRE_AUTHORIZATION = 0x3E9;
	public static final int BALANCE_INQUIRY = 0x3EA;
	public static final int CHECK_VERIFICATION = 0x3EB;
	public static final int CARD_VERIFICATION = 0x3EC;
	public static final int RE_AUTHORIZATION = 0x3ED;

	public static final int SALE = 0x7D0;
	/**
	 * 0x834 is 2100, which is 100 above SALE (2000).
	 */
	public static final int SALE_RESPONSE = 0x834;
	public static final int REFUND = 0x7D1;
	public static final int CASH = 0x7D2;
	public static final int CASH_AND_SALE = 0x7D3;
	public static final int VOID_SALE = 0x7D4;
	public static final int VOID_REFUND = 0x7D5;

	public static final int OFF_LINE_SALE = 0xBB8;
	public static final int OFF_LINE_REFUND = 0xBB9;
	public static final int SALES_COMPLETION = 0xBBA;
	/**
	 * 0xC1E is 3102, which is 100 above SALES_COMPLETION (0xBBA, 3002). This is the same offset as
	 * SALE_RESPONSE.
	 */
	public static final int SALES_COMPLETION_RESPONSE = 0xC1E;
	public static final int SALE_ADJUSTMENT = 0xBBB;
	public static final int REFUND_ADJUSTMENT = 0xBBC;
	public static final int GUARANTEED_LATE_ARRIVAL = 0xBBD;

	public static final int REVERSAL = 0xFA0;
	public static final int REFUND_REVERSAL = 0xFA1;
	public static final int CASH_AND_SALE_REVERSAL = 0xFA2;
	public static final int CASH_ADV_REVERSAL = 0xFA3;
	/**
	 * 0xFAA is 4010, which is 10 above REVERSAL (4000).
	 */
	public static final int REVERSAL_RESPONSE = 0xFAA;

	public static final int SETTLEMENT_REQUEST = 0x1388;
	public static final int SETTLEMENT_CONFIRM = 0x1389;

	public static final int BATCH_UPLOAD = 0x1770;
	/**
	 * 0x177A is 6010, which is 10 above BATCH_UPLOAD (6000). This is the same offset as
	 * REVERSAL_RESPONSE.
	 */
	public static final int BATCH_UPLOAD_RESPONSE = 0x177A;
	/**
	 * This SIGNATURE_DATA (6001) is a transaction type and is unrelated to Table.SIGNATURE_DATA
	 * (0x20). Qualify the name wherever both are in scope.
	 */
	public static final int SIGNATURE_DATA = 0x1771;

	/**
	 * 0x1B59 is 7001; no 7000 code is declared.
	 */
	public static final int PHONE_CARD_ACTIVATION = 0x1B59;

	public static final int LOGON = 0x2328;
	public static final int LOGOFF = 0x2329;
	public static final int ECHO_TEST = 0x232A;
	public static final int REPORT_NETWORK_STATUS = 0x232B;

	/**
	 * Account selection codes used with setAccount. EBT_CASH_BENEFIT is 0x60 (96) and
	 * EBT_FOOD_STAMP_BENEFIT is 0x62 (98), so the range is not contiguous.
	 */
	public static final int DEFAULT_ACCOUNT = 0;
	public static final int SAVINGS_ACCOUNT = 1;
	public static final int CHECKING_ACCOUNT = 2;
	public static final int CREDIT_FACILITY = 3;
	public static final int UNIVERSAL_ACCOUNT = 4;
	public static final int EBT_CASH_BENEFIT = 0x60;
	public static final int EBT_FOOD_STAMP_BENEFIT = 0x62;

	/**
	 * Entry mode codes used with setEntryMode. UNSPECIFIED shares the value 0 with
	 * DEFAULT_ACCOUNT, but the two sets are distinct and must not be compared with each other.
	 */
	public static final int UNSPECIFIED = 0;
	public static final int POS_ENTRY_MANUAL = 1;
	public static final int POS_ENTRY_MAGNETIC_STRIPE = 2;
	public static final int POS_ENTRY_MANUAL_CUSTOMER_NOT_PRESENT = 3;

	/**
	 * Pin capability codes; neither one uses 0.
	 */
	public static final int PIN_CAPABLE = 1;
	public static final int NOT_PIN_CAPABLE = 2;
	
	/**
	 * The long and String forms are separate fields, and setting one leaves the other as it was.
	 */
	public long ResponseCode; //response code
	public String strResponseCode = null;
	
	/**
	 * An int argument resolves to this overload, not the String one.
	 */
	public void SetResponseCode(long rcode)
	{
		ResponseCode=rcode;
	}
	
	public long GetResponseCode()
	{
		return ResponseCode;
	}
	
	/**
	 * Stores only the String form. GetResponseCodeAsString returns null until this is called, and
	 * GetResponseCode is unaffected by it.
	 */
	public void SetResponseCode(String rcode)
	{
		strResponseCode = rcode;
	}
	
	public String GetResponseCodeAsString()
	{
		return strResponseCode;
	}
	
	
	
	/**
	 * Raw bytes of the retrieval reference number, kept apart from the String value behind getRrn
	 * and setRrn(String).
	 */
	public byte[] RRNHolder = null;
	
	/**
	 * Field 58 subfield buffers, each null until set. A setter stores the caller's array itself,
	 * not a copy, so later changes to that array show through the getter.
	 */
	byte[] dataSubfield61 = null;
	byte[] dataSubfield62 = null;
	byte[] dataSubfield63 = null;
	byte[] dataSubfield64 = null;
	byte[] dataSubfield65 = null;
	byte[] dataSubfield60 = null;
	
	byte[] dataSubfield80 = null;
	byte[] dataSubfield81 = null;
	byte[] dataSubfield82 = null;
	byte[] dataSubfield83 = null;
	byte[] dataSubfield84 = null;
	byte[] dataSubfield85 = null;
	byte[] dataSubfield86 = null;
	
	byte[] dataSubfield90 = null;
	byte[] dataSubfield91 = null;
	byte[] dataSubfield92 = null;
	byte[] dataSubfield93 = null;
	
	byte[] dataSubfield95 = null;
	byte[] dataSubfield96 = null;
	byte[] dataSubfield97 = null;
	
	/**
	 * Field 61 subfields; the _61 suffix marks the field. They follow the same null-until-set,
	 * by-reference rule.
	 */
	byte[] dataSubfield12_61 = null;
	byte[] dataSubfield13_61 = null;
	byte[] dataSubfield17_61 = null;
	byte[] dataSubfield18_61 = null;
	
	/**
	 * Both are null until set and are stored by reference, like the subfield buffers.
	 */
	private byte[] MAC = null;
	private byte[] DataField63 = null;
	
	
	/**
	 * Hashtable rejects null. A null name or null object in addApplicationObject throws
	 * NullPointerException, and so does a null name in either getter. Each call is synchronized.
	 */
	private Hashtable<String, Object> appObjects = new Hashtable<String, Object>();

	public Request() 
	{

	}
	
	

	/**
	 * Gets transaction type.
	 * 
	 * @return Transaction type.
	 */
	public int getType() 
	{
		// The (int) cast narrows the stored value; every type code declared above fits well within
		// int.
		return (int) getTranTypeValue();
	}

	/**
	 * Sets transaction type.
	 * 
	 * @param type
	 *            Transaction type.
	 */
	
	public void setType(int type) 
	{
		setTranTypeValue(type);
	}

	/**
	 * Gets original transaction type.
	 * 
	 * @return Original transaction type.
	 */
	
	public int getOriginalType() 
	{
		return (int) getOrigTranTypeValue();
	}

	/**
	 * Sets original transaction type.
	 * 
	 * @param type
	 *            Original transaction type.
	 */
	public void setOriginalType(int type) 
	{
		setOrigTranTypeValue(type);
	}

	/**
	 * Gets account selection.
	 * 
	 * @return Account selection.
	 */
	public int getAccount() 
	{
		return (int) getAccountSelectionValue();
	}

	/**
	 * Sets account selection.
	 * 
	 * @param account
	 *            Account selection.
	 */
	public void setAccount(int account) 
	{
		setAccountSelectionValue(account);
	}

	public void setProcessingCode(byte[] val)
	{
		// Decodes with the platform default charset, then delegates to the String overload. A null
		// array throws NullPointerException.
		setProcessingCode(new String(val));
	}
	
	/**
	 * Gets primary account number, aka, PAN.
	 * 
	 * @return PAN.
	 */
	public String getPan() 
	{
		return getCardNbr();
	}

	/**
	 * Sets primary account number, aka, PAN.
	 * 
	 * @param pan
	 *            PAN.
	 */
	public void setPan(String pan) 
	{
		setCardNbr(pan);
	}

	/**
	 * Gets transaction amount.
	 * 
	 * @return Transaction amount.
	 */
	public long getTransactionAmount() 
	{
		return getTranAmountValue();
	}

	/**
	 * Sets transaction amount.
	 * 
	 * @param amount
	 *            Amount.
	 */
	public void setTransactionAmount(long amount) 
	{
		setTranAmountValue(amount);
	}

	

	/**
	 * Sets system trace audit number.
	 * 
	 * @param stan
	 *            System trace audit number.
	 */
	public void setStan(int stan) 
	{
		// No padding is added: 42 becomes "42", and a negative value keeps its minus sign.
		setSysTraceAuditNbr(Integer.toString(stan));
	}

	
	public int getStan() 
	{
		String stan = getSysTraceAuditNbr();
		// Throws NumberFormatException when the stored STAN is null or is not a decimal integer.
		// Leading zeros parse, so "000042" gives 42.
		return Integer.parseInt(stan);
	}

	

	

	/**
	 * Gets transaction time.
	 * 
	 * @return Transaction time.
	 */
	public String getTransactionTime() 
	{
		return getTranTime();
	}

	
	/**
	 * Sets transaction time.
	 * 
	 * @param time
	 *            Transaction time.
	 */
	public void setTransactionTime(String time) 
	{
		setTranTime(time);
	}

	/**
	 * Gets transaction date.
	 * 
	 * @return Transaction date.
	 */
	public String getTransactionDate() 
	{
		return getTranDate();
	}

	/**
	 * Sets transaction date.
	 * 
	 * @param date
	 *            Date.
	 */
	public void setTransactionDate(String date) 
	{
		setTranDate(date);
	}

	/**
	 * Gets expiry date.
	 * 
	 * @return Expiry date.
	 */
	public String getExpirationDate() 
	{
		return getExpDate();
	}

	/**
	 * Sets expiry date.
	 * 
	 * @param expdate
	 *            Expiry date.
	 *
	 */
	public void setExpirationDate(String expdate) 
	{
		setExpDate(expdate);
	}

	
	/**
	 * Gets entry mode.
	 * 
	 * @return Entry mode.
	 */
	public int getEntryMode() 
	{
		return (int)getPosEntryModeValue();
	}

	

	/**
	 * Sets entry mode.
	 * 
	 * @param mode
	 *            Entry mode.
	 */
	public void setEntryMode(int mode) 
	{
		setPosEntryModeValue(mode);
	}
	
	
	
	
	
	
	
	

	/**
	 * Gets terminal ID.
	 * 
	 * @return Terminal ID/card acceptor terminal ID.
	 */
	public String getTerminalId() {
		return getDeviceId();
	}

	/**
	 * Sets terminal ID.
	 * 
	 * @param termId
	 *            Terminal ID/card acceptor terminal ID.
	 */
	public void setTerminalId(String termId) {
		setDeviceId(termId);
	}

	

	

	

	

	
	
	

	
	


	

	/**
	 * Gets transaction currency code.
	 * 
	 * @return Code.
	 */
	public int getTransactionCurrencyCode() 
	{
		String cc = getCurrencyCode();
		// Follows the same parsing rules as getStan: "840" gives 840, "036" gives 36, and null or
		// non-digit text throws NumberFormatException.
		return Integer.parseInt(cc);
	}

	/**
	 * Sets transaction currency code, eg, <i>840</i> for USD.
	 * 
	 * @param currencyCode
	 *            Code.
	 */
	public void setTransactionCurrencyCode(int currencyCode) 
	{
		// Written without padding, so 36 is stored as "36"; getTransactionCurrencyCode still
		// returns 36.
		setCurrencyCode(Integer.toString(currencyCode));
	}

	/**
	 * Gets original amount.
	 * 
	 * @return Original amount.
	 */
	public long getOriginalAmount() 
	{
		return getOrigAmountValue();
	}

	/**
	 * Sets original amount.
	 * 
	 * @param origAmount
	 *            Original amount.
	 */
	public void setOriginalAmount(long origAmount) 
	{
		setOrigAmountValue(origAmount);
	}

	

	/**
	 * Gets address of cardholder.
	 * 
	 * @return Address.
	 */
	public String getAddress() {
		return getCardholderAddress();
	}

	/**
	 * Sets address of cardholder.
	 * 
	 * @param address
	 *            Address.
	 */
	public void setAddress(String address) {
		setCardholderAddress(address);
	}

	/**
	 * Gets ZIP.
	 * 
	 * @return ZIP.
	 */
	public String getZip() {
		return getZipCode();
	}

	/**
	 * Sets ZIP.
	 * 
	 * @param zip
	 *            ZIP.
	 */
	public void setZip(String zip) {
		setZipCode(zip);
	}

	/**
	 * Gets retrieval reference number.
	 * 
	 * @return Retrieval reference number.
	 */
	public String getRrn() {
		return getRetrievalRefNum();
	}

	/**
	 * Sets retrieval reference number.
	 * 
	 * @param rrn
	 *            Retrieval reference number.
	 */
	public void setRrn(String rrn) {
		setRetrievalRefNum(rrn);
	}

	

	
	/**
	 * Gets authorization ID.
	 * 
	 * @return Unique ID.
	 */
	public String getAuthorizationId() {
		return getAuthorizerId();
	}

	/**
	 * Sets authorization ID.
	 * 
	 * @param authId
	 *            Unique ID.
	 */
	public void setAuthorizationId(String authId) {
		setAuthorizerId(authId);
	}

	

	
	/**
	 * Gets settlement type.
	 * 
	 * @return Type.
	 */
	
	public String getSettlementType() {
		return getSettleType();
	}

	/**
	 * Sets settlement type.
	 * 
	 * 
	 * @param settleType
	 *            Type.
	 */
	public void setSettlementType(String settleType) {
		setSettleType(settleType);
	}

	
	

	/**
	 * Adds an object to this request and associates it with the key name.
	 * 
	 * @param name
	 *            Key name.
	 * @param o
	 *            Object to associate with name.
	 */
	public void addApplicationObject(String name, Object o) {
		// Putting an existing name replaces the earlier object.
		this.appObjects.put(name, o);
	}

	/**
	 * Gets the object associated with the name key, null if no object exists.
	 * 
	 * @param name
	 *            Key name.
	 * @return Associated object or null if no object exists.
	 */
	public Object getApplicationObject(String name) {
		return this.appObjects.get(name);
	}

	/**
	 * Gets the object associated with the name key, or the defaultValue if no
	 * object exists.
	 * 
	 * @param name
	 *            Key.
	 * @param defaultValue
	 *            Object to return if name entry not found
	 * @return Associated object or default value.
	 */
	public Object getApplicationObject(String name, Object defaultValue) {
		// The table cannot hold null values, so a null here only means the name is absent.
		Object o = this.appObjects.get(name);
		if (o == null) {
			return defaultValue;
		} else {
			return o;
		}
	}

	

	/**
	 * Set the data within field 58 - subfield 61
	 * 
	 * @param Subfield61
	 *            The data in the form of a byte Array
	 * 
	 */
	public void setSubFieldData61Field58(byte[] Subfield61) 
	{
		dataSubfield61 = Subfield61;
	}

	/**
	 * Set the data within field 58 - subfield 62
	 * 
	 * @param Subfield62
	 *            The data in the form of a byte Array
	 * 
	 */
	public void setSubFieldData62Field58(byte[] Subfield62) 
	{
		dataSubfield62 = Subfield62;
	}

	/**
	 * Set the data within field 58 - subfield 63
	 * 
	 * @param Subfield63
	 *            The data in the form of a byte Array
	 * 
	 */
	public void setSubFieldData63Field58(byte[] Subfield63) 
	{
		dataSubfield63 = Subfield63;
	}

	/**
	 * Set the data within field 58 - subfield 64
	 * 
	 * @param Subfield64
	 *            The data in the form of a byte Array
	 * 
	 */
	public void setSubFieldData64Field58(byte[] Subfield64) 
	{
		dataSubfield64 = Subfield64;
	}

	/**
	 * Set the data within field 58 - subfield 65
	 * 
	 * @param Subfield65
	 *            The data in the form of a byte Array
	 * 
	 */
	public void setSubFieldData65Field58(byte[] Subfield65) 
	{
		dataSubfield65 = Subfield65;
	}

	/**
	 * Set the data within field 58 - subfield 60
	 * 
	 * @param Subfield60
	 *            The data in the form of a byte Array
	 * 
	 */
	public void setSubFieldData60Field58(byte[] Subfield60) 
	{
		dataSubfield60 = Subfield60;
	}
	/**
	 * This method gets the data from Field 58 - subfield 60 byte array
	 * 
	 * @return The data in the form of a byte array
	 */
	 
	public byte[] getSubFieldData60Field58() 
	{
		return dataSubfield60;
	}
	/**
	 * This method gets the data from Field 58 - subfield 61 byte array
	 * 
	 * @return The data in the form of a byte array
	 */
	 
	public byte[] getSubFieldData61Field58() 
	{
		return dataSubfield61;
	}
	/**
	 * This method gets the data from Field 58 - subfield 62 byte array
	 * 
	 * @return The data in the form of a byte array
	 */ 
	public byte[] getSubFieldData62Field58() 
	{
		return dataSubfield62;
	}

	/**
	 * This method gets the data from Field 58 - subfield 63 byte array
	 * 
	 * @return The data in the form of a byte array
	 */
	
	public byte[] getSubFieldData63Field58() 
	{
		return dataSubfield63;
	}
	/**
	 * This method gets the data from Field 58 - subfield 64 byte array
	 * 
	 * @return The data in the form of a byte array
	 */
	
	public byte[] getSubFieldData64Field58() 
	{
		return dataSubfield64;
	}
	/**
	 * This method gets the data from Field 58 - subfield 65 byte array
	 * 
	 * @return The data in the form of a byte array
	 */ 
	public byte[] getSubFieldData65Field58() 
	{
		return dataSubfield65;
	}

	/**
	 * Set the data within field 58 - subfield 80
	 * 
	 * @param Subfield80
	 *            The data in the form of a byte Array
	 */
	public void setSubFieldData80Field58(byte[] Subfield80) 
	{
		dataSubfield80 = Subfield80;
	}

	/**
	 * This method gets the data from Field 58 - subfield 80 byte array
	 * 
	 * @return The data in the form of a byte array
	 */

	public byte[] getSubFieldData80Field58() 
	{
		return dataSubfield80;
	}

	/**
	 * Set the data within field 58 - subfield 81
	 * 
	 * @param Subfield81
	 *            The data in the form of a byte Array
	 * 
	 */

	public void setSubFieldData81Field58(byte[] Subfield81) 
	{
		dataSubfield81 = Subfield81;
	}

	/**
	 * This method gets the data from Field 58 - subfield 81 byte array
	 * 
	 * @return The data in the form of a byte array
	 */
	public byte[] getSubFieldData81Field58() 
	{
		return dataSubfield81;
	}

	/**
	 * Set the data within field 58 - subfield 93
	 * 
	 * @param Subfield93
	 *            The data in the form of a byte Array
	 * 
	 */
	public void setSubFieldData93Field58(byte[] Subfield93) 
	{
		dataSubfield93 = Subfield93;
	}

	/**
	 * This method gets the data from Field 58 - subfield 93 byte array
	 * 
	 * @return The data in the form of a byte array
	 */
	public byte[] getSubFieldData93Field58() 
	{
		return dataSubfield93;
	}

	public void setSubFieldData82Field58(byte[] bs) 
	{
		dataSubfield82 = bs;
	}

	public byte[] getSubFieldData82Field58() 
	{
		return dataSubfield82;
	}
	
	public void setSubFieldData83Field58(byte[] bs) 
	{
		dataSubfield83 = bs;
	}

	public byte[] getSubFieldData83Field58() 
	{
		return dataSubfield83;
	}

	public void setSubFieldData84Field58(byte[] bs) 
	{
		dataSubfield84 = bs;
	}

	public byte[] getSubFieldData84Field58() 
	{
		return dataSubfield84;
	}
	
	public void setSubFieldData85Field58(byte[] bs) 
	{
		dataSubfield85 = bs;
	}

	public byte[] getSubFieldData85Field58() 
	{
		return dataSubfield85;
	}
	
	public void setSubFieldData86Field58(byte[] bs) 
	{
		dataSubfield86 = bs;
	}

	public byte[] getSubFieldData86Field58() 
	{
		return dataSubfield86;
	}
	
	public void setSubFieldData90Field58(byte[] bs) 
	{
		dataSubfield90 = bs;
	}

	public byte[] getSubFieldData90Field58() 
	{
		return dataSubfield90;
	}
	
	public void setSubFieldData91Field58(byte[] bs) 
	{
		dataSubfield91 = bs;
	}

	public byte[] getSubFieldData91Field58() 
	{
		return dataSubfield91;
	}
	
	public void setSubFieldData92Field58(byte[] bs) 
	{
		dataSubfield92 = bs;
	}

	public byte[] getSubFieldData92Field58() 
	{
		return dataSubfield92;
	}
	
	public void setSubFieldData95Field58(byte[] bs) 
	{
		dataSubfield95 = bs;
	}

	public byte[] getSubFieldData95Field58() 
	{
		return dataSubfield95;
	}
	
	public void setSubFieldData96Field58(byte[] bs) 
	{
		dataSubfield96 = bs;
	}

	public byte[] getSubFieldData96Field58() 
	{
		return dataSubfield96;
	}
	
	public void setSubFieldData97Field58(byte[] bs) 
	{
		dataSubfield97 = bs;
	}

	public byte[] getSubFieldData97Field58() 
	{
		return dataSubfield97;
	}
	
	public void setSubFieldData12Field61(byte[] bs) 
	{
		dataSubfield12_61 = bs;
	}

	public byte[] getSubFieldData12Field61() 
	{
		return dataSubfield12_61;
	}
	
	public void setSubFieldData13Field61(byte[] bs) 
	{
		dataSubfield13_61 = bs;
	}

	public byte[] getSubFieldData13Field61() 
	{
		return dataSubfield13_61;
	}
	
	public void setSubFieldData17Field61(byte[] bs) 
	{
		dataSubfield17_61 = bs;
	}

	public byte[] getSubFieldData17Field61() 
	{
		return dataSubfield17_61;
	}
	
	public void setSubFieldData18Field61(byte[] bs) 
	{
		dataSubfield18_61 = bs;
	}

	public byte[] getSubFieldData18Field61() 
	{
		return dataSubfield18_61;
	}
	
		/**
		 * This byte[] overload stores into RRNHolder, not the String value read by getRrn. A bare
		 * setRrn(null) does not compile because both overloads accept null; cast the argument to
		 * the intended type.
		 */
		public void setRrn(byte[] dataField) 
		{
			RRNHolder = dataField;
		}

		public byte[] getRrnBinary()
		{
			return RRNHolder;
		}
		
		/**
		 * Stored by reference; the caller's array is not copied.
		 */
		public void setMac(byte[] mac)
		{
			MAC=mac;
		}
		
		public byte[] getMac()
		{
			return MAC;
		}
		
		public void setField63Data(byte[] field63)
		{
			DataField63=field63;
		}
		
		public byte[] getField63Data()
		{
			return DataField63;
		}
	
}
