package Protocols.HypISO;

import Protocols.BasementISO.Track1;
import Protocols.BasementISO.Track2;

import java.util.Calendar;

/**
 * This is the iso message interface
 */
public interface iIsoMsg 
{
	
	/**
	 * Takes its source values from a Request, which declares constants for type, account, entry
	 * mode and pin capability under names matching the int parameters below. A bare null passed to
	 * setIssueNumber or setField63 does not compile, because both the String/byte[] and
	 * byte[]/Table overloads accept it; cast to the intended type. Track data is asymmetric:
	 * setTrack1 takes a Track1 while getTrack1 returns bytes, whereas track 2 uses Track2 in both
	 * directions. The three NII setters pair with getters spelled getNii, getercNii and
	 * getfinancialNii. The response code has String and int setters, read back through
	 * getResponseCode and getIntResponseCode. This lower-case setResponseCode is distinct from
	 * Request.SetResponseCode. BindData is
	 * the only method here that declares an exception.
	 */
	public void FillFieldsBasedOnMsgType(Request externalRequest);
	
	/** 
	 * Binds the data into the ISO message fields
	 * 
	 * @param data
	 * @param isViaVisa
	 * @throws HypercomIsoFormatException if the data cannot be bound
	 */
	public void BindData(byte[] data, boolean isViaVisa) throws HypercomIsoFormatException;
	
	/** 
	 * Set the tpdu id 
	 * 
	 * @param id
	 */
	public void setTpduId(byte id);
	
	/** 
	 * Get the tpdu id 
	 * 
	 * @return the tpdu id
	 */
	public byte getTpduId();
	
	/** 
	 * Set the tpdu destination 
	 * 
	 * @param data the tpdu destination
	 */
	public void setTpduDestination(byte[] data);
	
	/** 
	 * Set the tpdu destination 
	 * 
	 * @param address
	 */
	public void setTpduDestination(int address);
	
	/** 
	 * Get the tpdu destination 
	 * 
	 * @return the tpdu destination
	 */
	public byte[] getTpduDestination();
	
	/** 
	 * Set the tpdu source 
	 * 
	 * @param source the tpdu source
	 */
	public void setTpduSource(byte[] source);
	
	/** 
	 * Set the tpdu source 
	 * 
	 * @param address
	 */
	public void setTpduSource(int address);
	
	/** 
	 * Get the tpdu source
	 * 
	 * @return the tpdu source
	 */
	public byte[] getTpduSource();
	
	/**
	 * Swap tpdu source and destination
	 */
	public void swapTpduSourceAndDestination();
	
	/** 
	 * Get data as byte array
	 * 
	 * @return byte array
	 */
	public byte[] getData();
	
	/** 
	 * Set the message type
	 * 
	 * @param messageType
	 */
	public void setMessageType(int messageType);
	
	/** 
	 * Get the message type
	 * 
	 * @return the message type
	 */
	public int getMessageType();
	
	/**
	 * Get data for specific field number
	 * 
	 * @param fldNum the field number
	 * @return byte data
	 */
	public byte[] getDataField(int fldNum);
	
	/**
	 * Set data for specific field number.
	 * 
	 * @param fldNum the field number
	 * @param data byte data
	 */
	public void setDataField(int fldNum, byte[] data);
	
	/** 
	 * Return true if the specific bit is set
	 * 
	 * @param bitNum the bit number
	 * @return true if the specific bit is set
	 */
	public boolean bitIsSet(int bitNum);
	
	/** 
	 * Set the PAN
	 * 
	 * @param pan
	 */
	public void setPan(String pan);
	
	/** 
	 * Get the PAN
	 * @return PAN
	 */
	public String getPan();
	
	/**
	 * Returns the track 1 data
	 * @return track 1 data
	 */
	public byte[] getTrack1();
	
	/**
	 * Return the pan field
	 * 
	 * @return the pan field
	 */
	public String getPanField();
	
	/** 
	 * Set the panfield data
	 * @param strPanField Track2 Data or PAN data
	 */
	public void setPanField(String strPanField);
	
	/** 
	 * Set processing code
	 * 
	 * @param type
	 * @param fromAccount
	 * @param toAccount
	 */
	public void setProcessingCode(int type, int fromAccount, int toAccount);
	
	/**
	 * Get processing code
	 * 
	 * @return processing code
	 */
	public byte[] getProcessingCode();
	
	/** 
	 * Get processing type
	 * 
	 * @return processing type
	 */
	public int getProcessingType();
	
	/**
	 * Set processing type
	 * 
	 * @param processingType
	 */
	public void setProcessingType(int processingType);
	
	/** 
	 * Get the account being used
	 *  
	 * @return the account
	 */
	public int getAccount();
	
	/**
	 * Gets account selection.
	 * 
	 * @return Account selection.
	 */
	public int getAccountCode();
	
	/**
	 * Sets account selection.
	 * 
	 * @param account
	 */
	public void setAccountCode(int account);
	
	/** 
	 * Get the flow control
	 * 
	 * @return the flow control code
	 */
	public int getFlowControl();
	
	/** 
	 * Set the flow control
	 * 
	 * @param flowControl
	 */
	public void setFlowControl(int flowControl);
	
	/**
	 * Determine if this is an initialization command
	 * 
	 * @return if this is an initialization command
	 */
	public boolean isInitializeCommand();
	
	/**
	 * Determine if this is a force close batch request
	 * 
	 * @return if this is a force close batch request
	 */
	public boolean isForceCloseBatchRequest();
	
	/**
	 * Returns if this message has more messages
	 * 
	 * @return if this message has more messages
	 */
	public boolean hasMoreMessages();
	
	/**
	 * Sets if this message has more messages
	 * 
	 * @param moreMessages
	 */
	public void setMoreMessages(boolean moreMessages);
	
	/**
	 * Set the transaction amount.
	 * 
	 * @param amount the transaction amount
	 */
	public void setTransactionAmount(long amount);
	
	/**
	 * Get the transaction amount.
	 * 
	 * @return the transaction amount
	 */
	public long getTransactionAmount();
	
	/** 
	 * Set STAN
	 * 
	 * @param stan
	 */
	public void setStan(int stan);
	
	/**
	 * Set the STAN
	 * 
	 * @param stan
	 */
	public void setStan(String stan);
	
	/**
	 * Get the stan
	 * 
	 * @return Get the stan
	 */
	public int getStan();
	
	/**
	 * Set time and date using current values
	 */
	public void setTimeAndDate();
	
	/**
	 * Set time and date using parameter values
	 * 
	 * @param time Time
	 */
	public void setTimeAndDate(Calendar time);
	
	/** 
	 * Set the transaction time
	 * 
	 * @param time
	 */
	public void setTransactionTime(String time);
	
	/** 
	 * Set the transaction date
	 * 
	 * @param date
	 */
	public void setTransactionDate(String date);
	
	/**
	 * Get the Transaction Date and Time
	 * 
	 * @return Date Time
	 */
	public Calendar getTransactionDateAndTime();
	
	/** 
	 * Get transaction time
	 * 
	 * @return transaction time
	 */
	public String getTransactionTime();
	
	/** 
	 * Get transaction date
	 * 
	 * @return transaction date
	 */
	public String getTransactionDate();
	
	/** 
	 * Set expiration date
	 * 
	 * @param date
	 */
	public void setExpirationDate(String date);
	
	/** 
	 * Get expiration date
	 * 
	 * @return date
	 */
	public String getExpirationDate();
	
	/** 
	 * Get expiration date field
	 * 
	 * @return date
	 */
	public String getExpirationDateField();
	
	/**
	 * Get acquirer country code
	 * 
	 * @return acquirer country code
	 */
	public int getAcquirerCountryCode( );
	
	/**
	 * Set the iso8583 entry mode
	 * 
	 * @param cardPresent true if card is present
	 * @param pinCapable true if pinpad capable
	 */
	public void setPosEntryMode(boolean cardPresent, boolean pinCapable);
	
	/**
	 * Set the iso8583 entry mode
	 * 
	 * @param entryMode
	 * @param pinCapability
	 */
	public void setPosEntryMode(int entryMode, int pinCapability);
	
	/**
	 * Gets the POS entry code.
	 * 
	 * @return POS entry code.
	 */
	public int getEntryMode();
	
	/**
	 * Gets pin capability.
	 * 
	 * @return Pin capability.
	 */
	public int getPinCapability();
	
	/** 
	 * Get the issue number
	 * @return The issue number
	 */
	public int getIssueNumber();
	
	/** 
	 * Set the issue number
	 * 
	 * @param issueNumber
	 */
	public void setIssueNumber(String issueNumber);
	
	/** 
	 * Set the issue number
	 * 
	 * @param issueNumber
	 */
	public void setIssueNumber(int issueNumber);
	
	/** 
	 * Set the issue number
	 * 
	 * @param issueNumber
	 */
	public void setIssueNumber(byte[] issueNumber);
	
	/** 
	 * Set the Network International Identifier
	 * 
	 * @param nii the value to set
	 */
	public void setNII(int nii);

    /** 
	 * Set the Financial Network International Identifier
	 * 
	 * @param nii the value to set
	 */
	public void setFINANCIALNII(int nii);
    
	/** 
	 * Set the Erc Network International Identifier
	 * 
	 * @param nii the value to set
	 */
	public void setERCNII(int nii);
	
	/** 
	 * Get the Network International Identifier
	 * 
	 * @return the nii value
	 */
	public int getNii();
	
	/** 
	 * Get the Erc Network International Identifier
	 * 
	 * @return the nii value
	 */
	public int getercNii();
	
    /** 
	 * Get the Financial Network International Identifier
	 * 
	 * @return the nii value
	 */
	public int getfinancialNii();
	
	/** 
	 * Set the POS Condition Code
	 * 
	 * @param posConditionCode the POS Condition Code value to set
	 */
	public void setPosConditionCode(int posConditionCode);
	
	/** 
	 * Get the POS Condition Code 
	 * 
	 * @return the value
	 */
	public int getPosConditionCode();
	
	/**
	 * Get the acquirer id
	 * 
	 * @return The acquirer id
	 */
	public String getAcquirerId();
	
	/**
	 * Set the track 2 data
	 * 
	 * @param track the track 2 data
	 */
	public void setTrack2(Track2 track);
	
	/**
	 * Get the track 2 data
	 * 
	 * @return The track 2 data
	 */
	public Track2 getTrack2();
	
	/** 
	 * Set the retrieval reference number
	 * 
	 * @param rrn the retrieval reference number
	 */
	public void setRrn(String rrn);
	
	/**
	 * Get the retrieval reference number
	 * 
	 * @return the rrn
	 */
	public String getRrn();
	
	/**
	 * Set the Auth Code
	 * 
	 * @param authCode the auth code
	 */
	public void setAuthCode(String authCode);
	
	/** 
	 * Get the Auth Code
	 * 
	 * @return The Auth Code
	 */
	public String getAuthCode();
	
	/**
	 * Set the Response Code
	 * 
	 * @param responseCode the response code
	 */
	public void setResponseCode(String responseCode);
	
	/**
	 * Sets the response code
	 * @param responseCode the response code
	 */
	public void setResponseCode(int responseCode);
	
	/**
	 * Get the response code
	 * 
	 * @return the response code
	 */
	public String getResponseCode();
	
	/** 
	 * Get the int response code
	 * 
	 * @return the response code
	 */
	public int getIntResponseCode();	
	
	/** 
	 * Set Terminal Id
	 * 
	 * @param tid the terminal id 
	 */
	public void setTerminalId(String tid);
	
	/** 
	 * Get Terminal Id
	 * 
	 * @return The Terminal Id
	 */
	public String getTerminalId();
	
	/** 
	 * Set Card Acquirer Id
	 * 
	 * @param acquirerId the value
	 */
	public void setCardAcquirerId(String acquirerId);
	
	/** 
	 * Get Card Acceptor Id
	 * 
	 * @return The Card Acceptor Id
	 */
	public String getCardAcceptorId();
	
	/** 
	 * Get Card Acceptor Name
	 * 
	 * @return The Card Acceptor Name
	 */
	public String getCardAcceptorName();
	
	/** 
	 * Set the track 1 data
	 * 
	 * @param track1Data the track 1 data
	 */
	public void setTrack1(Track1 track1Data);
	
	/**
	 * Returns the currency code
	 * 
	 * @return the currency code
	 */
	public int getTransactionCurrencyCode();
	
	/**
	 * Gets the pin data contained in the ISO message.
	 * 
	 * @return pin Data
	 */
	public byte[] getPinData();
	
	/**
	 * Gets the pin data contained in the ISO message as hexadecimal string.
	 * 
	 * @return pin Data as Hex String
	 */
	public String getHexPinData();
	
	/**
	 * Gets the security control info.
	 * 
	 * @return security control info
	 */
	public long getSecurityCtrlInfo();
	
	/** 
	 * Get Additional Amounts
	 * 
	 * @return Additional Amounts
	 */
	public long getAdditionalAmounts();
	
	/**
	 * Get the original transaction amount.
	 * 
	 * @return original amount
	 */
	public long getOriginalAmount();
	
	/**
	 * Set the Batch Number
	 * 
	 * @param batchNumber the batchnumber
	 */
	public void setBatchNumber(int batchNumber);
	
	/**
	 * Get the batch number
	 * 
	 * @return The batch number
	 */
	public int getBatchNumber();
	
	/**
	 * Sets the content of the 60th Field 
	 * 
	 * @param field60
	 */
	public void setField60(byte[] field60);
	
	/**
	 * Returns the 60th field
	 * 
	 * @return 60 field
	 */
	public byte[] getField60();
	
	/**
	 * Set the 61 field
	 * 
	 * @param field61 Contents of field 61
	 */
	public void setField61(byte[] field61);
	
	/**
	 * Return the contents of field 61
	 * 
	 * @return Contents of field 61
	 */
	public byte[] getField61();
	
	/**
	 * Set the 62 field
	 * 
	 * @param field62 Contents of field 62
	 */
	public void setField62(byte[] field62);
	
	/**
	 * Return the contents of field 62
	 * 
	 * @return Contents of field 62
	 */
	public byte[] getField62();

	/**
	 * Set field 63
	 * @param field63
	 */
	public void setField63(byte[] field63);
	
	/**
	 * Return the contents of field 63
	 * 
	 * @return Contents of field 63
	 */
	public byte[] getField63();
	
	/**
	 * Return the invoice number
	 * @return the invoice number
	 */
	public String getInvoiceNumber();

	/**
	 * Set the contents using the table
	 * 
	 * @param table 
	 */
	public void setField63(Table table);
	
	/**
	 * Return the category code
	 * 
	 * @return The category code
	 */
	public String getCategoryCode();
	
	/**
	 * Build the message
	 * 
	 * @return the message
	 */
	public byte[] GetMessage();	
	

}
