/*
 * Holds the data of one request as a serializable bean: a five-byte TPDU header and a long list of
 * private fields, each read and written through plain accessors. Fixed index constants split the
 * header into an id byte, a two-byte destination and a two-byte source. Its getters return fresh
 * two-byte copies, and swapTpduSourceAndDestination relies on that to exchange the two pairs.
 * Numeric fields are boxed Longs that stay null until set; each has a boxed getter and setter plus
 * a primitive pair whose getter turns null into 0. String fields mostly come with a static method
 * returning a fixed length, which no setter here checks. The TPDU array is the only state shared
 * between methods, so the other accessors can be called in any order.
 */
package Protocols.HypISO;

import Main.Classes.Util.Convert;

/**
 * Implements java.io.Serializable without marking any field transient, so default serialization
 * writes every field below into the stream and a reader restores them together in one object. That
 * includes the TPDU bytes, the card, track and key strings, and the pinData array.
 */
public class RequestDetailsRow implements java.io.Serializable
{

  /**
   * Fixed header buffer, all zero until a TPDU setter writes it. It is created once with the
   * object and never replaced, so every TPDU accessor works on this same array.
   */
  private byte[] TPDU = new byte[5];

  /**
   * Each of positions 0 through 4 is claimed by exactly one constant, so the id, destination and
   * source parts never overlap. Changing a constant moves where both the matching setter and
   * getter work, and a value of 5 or more would make them throw ArrayIndexOutOfBoundsException.
   */
  private final static int TPDU_ID_INDEX = 0;
  private final static int TPDU_DEST_INDEX_0 = 1;
  private final static int TPDU_DEST_INDEX_1 = 2;
  private final static int TPDU_SRC_INDEX_0 = 3;
  private final static int TPDU_SRC_INDEX_1 = 4;

  /**
   * Unlike the boxed numeric fields, the string fields have no Value helper. Their getters return
   * null until a setter runs, and every string field except ProtocolID has a static method
   * reporting a fixed length.
   */
  private String networkId;
  /**
   * Declared as Long, which is the same type as the java.lang.Long used for the other numeric
   * fields. getTranTypeValue and setTranTypeValue convert between it and a primitive long.
   */
  private Long tranType;

  /**
   * Every java.lang.Long field starts null, meaning not set. The matching Value getter reports
   * null as 0, so only the boxed getter can tell an unset field from one set to zero.
   */
  private java.lang.Long accountSelection;
  private java.lang.String merchantId;
  private java.lang.String deviceId;
  private java.lang.String cardAcceptorId;
  private java.lang.String cardAcceptorName;
  private java.lang.String retrievalRefNum;
  private java.lang.String sysTraceAuditNbr;
  private java.lang.String tranDate;
  private java.lang.String tranTime;
  private java.lang.String cardNbr;
  private java.lang.String expDate;
  private java.lang.Long tranAmount;
  private java.lang.Long posEntryMode;
  private java.lang.Long pinCapability;
  private java.lang.Long additionalAmount;
  private java.lang.Long origAmount;
  private java.lang.String acquirerId;
  private java.lang.Long acquirerCountryCode;
  private java.lang.String forwardingInstIdCode;
  private java.lang.Long forwardingInstCountryCode;
  private java.lang.Long categoryCode;
  private java.lang.String currencyCode;
  private java.lang.Long numAttempts;
  /**
   * The java.util.Date fields keep whatever reference the setter receives and hand that same
   * object back. Changing the Date after the call therefore also changes what this object holds.
   */
  private java.util.Date timestampReceived;
  private java.lang.String authorizerId;
  private java.lang.String batchNbr;
  private java.lang.String invoiceNbr;
  private java.lang.String posConditionCode;
  private java.lang.Long cardFamilyId;
  private java.lang.Long origTranType;
  private java.lang.String origSysTraceNbr;
  private java.lang.Long cashbackAmount;
  private java.lang.Long tipAmount;
  private java.lang.String transactionId;
  /**
   * The text status and the integer nStatus are kept apart: setStatus never touches nStatus and
   * setStatusInt never touches status. A caller that needs both must set both.
   */
  private java.lang.String status = null;
  /**
   * Starts at -1 rather than 0, so getStatusInt returns -1 until setStatusInt has been called.
   */
  private int nStatus = -1;
  private java.lang.Long tranAmountHost;
  private java.lang.String settleType;
  private java.lang.Long industryCode;
  private java.lang.Long taxAmount;
  private java.lang.String authCurrencyCode;
  private java.lang.Long conversionRate;
  private java.lang.String orderNumber;
  private java.lang.Long hotelFolioNumber;
  private java.lang.String noShowIndicator;
  private java.lang.Long additionalChanges;
  private java.lang.String chargeType;
  private java.lang.String checkinDate;
  private java.lang.String checkoutDate;
  private java.lang.Long duration;
  private java.lang.Long roomRate;
  private java.lang.Long foodAmount;
  private java.lang.Long beverageAmount;
  private java.lang.String amexDescription1;
  private java.lang.String amexDescription2;
  private java.lang.String amexDescription3;
  private java.lang.String amexDescription4;
  private java.lang.Long issueNbr;
  private java.lang.String cardType;
  private java.util.Date tsRequestReceived;
  private java.util.Date tsRequestSentAuth;
  private java.util.Date tsResponseReceivedAuth;
  private java.util.Date tsResponseSet;
  private java.lang.String track2;
  private java.lang.String track1;
  private java.lang.Long deviceType;
  private java.lang.String origTranDate;
  private java.lang.String origTranTime;
  private java.lang.String origRetrievalRefNum;
  private java.lang.String merchantName01;
  private java.lang.String merchantName02;
  private java.lang.String address01;
  private java.lang.String address02;
  private java.lang.String city;
  private java.lang.String countryCode;
  private java.lang.String phone01;
  private java.lang.String state;
  private java.lang.String zipCode;
  /**
   * Raw bytes rather than a string. setPinData keeps the caller's array and getPinData returns
   * that same array, so writes through either reference are seen by both.
   */
  private byte[] pinData;
  private java.lang.String cardholderAddress;
  private java.lang.String cardEffectiveDate;
  private java.lang.String cvv2Value;
  private java.lang.Long pinBlockFormat;
  private java.lang.String encryptionMethod;
  private java.lang.String encryptionKey;
  private java.lang.String encryptedMasterKey;
  private java.lang.String retiredKey;
  private java.lang.String ksnDescriptor;
  private java.lang.String keyPadChar;
  private java.lang.Long nii;
  private java.lang.String cardPresent;
  private java.lang.String cardReader;
  /**
   * Separate from additionalAmount above: each field has its own accessors, and setting one leaves
   * the other untouched.
   */
  private java.lang.Long additionalAmounts;
  private java.lang.String region;
  private java.lang.String division;
  private java.lang.String organization;
  private java.lang.Long origResponseCode;
  private java.lang.String origAuthNumber;
  private java.lang.String processingCode;

  /**
   * Writes only index 0; the destination and source bytes stay as they were.
   */
  public void setTpduId(byte id)
  {
     TPDU[TPDU_ID_INDEX] = id;
  }

  public byte getTpduId()
  {
     return TPDU[TPDU_ID_INDEX];
  }

  /**
   * Copies the first two bytes of dest into indices 1 and 2; bytes past the second are ignored. A
   * null argument returns without any change. A one-byte array writes index 1 and then throws
   * ArrayIndexOutOfBoundsException before index 2 is written.
   */
  public void setTpduDestination(byte[] dest)
  {
     if(dest == null)
     {
        return;
     }
     TPDU[TPDU_DEST_INDEX_0] = dest[0];
     TPDU[TPDU_DEST_INDEX_1] = dest[1];
  }

  /**
   * Takes bytes 0 and 1 of the array that Convert.toBcd returns for this int with a width of 2,
   * and stores them at indices 1 and 2. There is no null case here because the argument is a
   * primitive.
   */
  public void setTpduDestination(int dest)
  {
     byte[] bcd = Convert.toBcd(dest, 2);

     TPDU[TPDU_DEST_INDEX_0] = bcd[0];
     TPDU[TPDU_DEST_INDEX_1] = bcd[1];
  }

  /**
   * Builds a new two-byte array on each call, so editing the returned bytes does not change the
   * header. To change the header, pass the edited array back to setTpduDestination.
   */
  public byte[] getTpduDestination()
  {
     byte[] dest = new byte[2];

     dest[0] = TPDU[TPDU_DEST_INDEX_0];
     dest[1] = TPDU[TPDU_DEST_INDEX_1];
     return dest;
  }

  /**
   * Mirrors setTpduDestination for indices 3 and 4. Null leaves the source unchanged, only the
   * first two bytes are read, and a shorter array throws ArrayIndexOutOfBoundsException.
   */
  public void setTpduSource(byte[] src)
  {
     if(src == null)
     {
        return;
     }
     else
     {
        TPDU[TPDU_SRC_INDEX_0] = src[0];
        TPDU[TPDU_SRC_INDEX_1] = src[1];
     }
  }

  /**
   * Same conversion as the int form of setTpduDestination, written to the source indices 3 and 4
   * instead.
   */
  public void setTpduSource(int src)
  {
     byte[] bcd = Convert.toBcd(src, 2);

     TPDU[TPDU_SRC_INDEX_0] = bcd[0];
    TPDU[TPDU_SRC_INDEX_1] = bcd[1];
  }

  /**
   * Returns a fresh copy of indices 3 and 4, so the result stays unchanged when the header is
   * written later.
   */
  public byte[] getTpduSource()
  {
    byte[] src = new byte[2];
    src[0] = TPDU[TPDU_SRC_INDEX_0];
    src[1] = TPDU[TPDU_SRC_INDEX_1];
    return src;
  }

  /**
   * Both halves are copied out before either one is written; reading the destination after setting
   * the source would just return the new source. Example: destination {0x12, 0x34} and source
   * {0x56, 0x78} become destination {0x56, 0x78} and source {0x12, 0x34}. The id byte at index 0
   * is left alone.
   */
  public void swapTpduSourceAndDestination()
  {
     byte[] source = getTpduDestination();
     byte[] dest = getTpduSource();
     setTpduSource(source);
     setTpduDestination(dest);
  }
  /**
   * Stored exactly as given and has no length method. Its accessors use the capitalized names
   * SetProtocolID and GetProtocolID, unlike the rest of the class, and the value stays null until
   * SetProtocolID is called.
   */
  private String ProtocolID;
  public void SetProtocolID(String m_Protocol)
  {
      ProtocolID = m_Protocol;
  }
  public String GetProtocolID()
  {
       return ProtocolID;
   }

  public java.lang.String getNetworkId()
  {
    return networkId ;
  }

  public void setNetworkId(java.lang.String val)
  {
	  networkId = val;
  }

  /**
   * The static length methods return fixed numbers and read no instance state. Nothing in this
   * class trims, pads or checks a string against them, so setNetworkId accepts a value of any
   * length, or null.
   */
  public static int getNetworkIdLength()
  {
    return 10;
  }

  public Long getTranType()
  {
    return tranType;
  }

  /**
   * Turns the boxed tranType into a primitive for arithmetic and comparisons: null gives 0, and a
   * stored 7 gives 7. Because unset and zero look the same here, use getTranType when the
   * difference matters.
   */
  public long getTranTypeValue()
  {
    if(tranType == null)
    {
        return 0;
    }
    else
    {
        return tranType.longValue();
    }
  }

  /**
   * Accepts null, which returns the field to unset; getTranTypeValue then goes back to reporting
   * 0.
   */
  public void setTranType(Long val)
  {
      tranType = val;
  }

  /**
   * Boxes the argument into a new Long, so after this call the field is not null, even for 0.
   * getTranType then returns 0 instead of null.
   */
  public void setTranTypeValue(long val)
  {
      tranType = new Long(val);
  }


  public java.lang.Long getAccountSelection()
  {
      return accountSelection;
  }

  /**
   * Same null-to-0 rule as getTranTypeValue: an account selection that was never set and one set
   * to 0 both come back as 0.
   */
  public long getAccountSelectionValue()
  {
    if(accountSelection == null)
    {
        return 0;
    }
    else
    {
        return accountSelection.longValue();
    }
  }

  public void setAccountSelection(java.lang.Long val)
  {
      accountSelection = val;
  }

  public void setAccountSelectionValue(long val)
  {
      accountSelection = new Long(val);
  }


  public java.lang.String getMerchantId()
  {
    return merchantId ;
  }

  /**
   * merchantId and cardAcceptorId both report length 15, but they are separate fields with
   * separate setters; setting one does not fill the other.
   */
  public void setMerchantId(java.lang.String val)
  {
    merchantId = val;
  }

  public static int getMerchantIdLength()
  {
    return 15;
  }

  public java.lang.String getDeviceId()
  {
    return deviceId ;
  }

  public void setDeviceId(java.lang.String val)
  {
    deviceId = val;
  }

  public static int getDeviceIdLength()
  {
    return 8;
  }

  public java.lang.String getCardAcceptorId()
  {
    return cardAcceptorId ;
  }

  public void setCardAcceptorId(java.lang.String val)
  {
    cardAcceptorId = val;
  }

  public static int getCardAcceptorIdLength()
  {
    return 15;
  }

  public java.lang.String getCardAcceptorName()
  {
    return cardAcceptorName ;
  }

  public void setCardAcceptorName(java.lang.String val)
  {
    cardAcceptorName = val;
  }

  public static int getCardAcceptorNameLength()
  {
    return 40;
  }

  public java.lang.String getRetrievalRefNum()
  {
    return retrievalRefNum ;
  }

  public void setRetrievalRefNum(java.lang.String val)
  {
    retrievalRefNum = val;
  }

  public static int getRetrievalRefNumLength()
  {
    return 12;
  }

  public java.lang.String getSysTraceAuditNbr()
  {
    return sysTraceAuditNbr ;
  }

  public void setSysTraceAuditNbr(java.lang.String val)
  {
    sysTraceAuditNbr = val;
  }

  public static int getSysTraceAuditNbrLength()
  {
    return 6;
  }

  public java.lang.String getTranDate()
  {
    return tranDate ;
  }

  /**
   * tranDate (length 8) and tranTime (length 6) are held as strings. No date or time parsing or
   * validation happens when they are set.
   */
  public void setTranDate(java.lang.String val)
  {
    tranDate = val;
  }

  public static int getTranDateLength()
  {
    return 8;
  }

  public java.lang.String getTranTime()
  {
    return tranTime ;
  }

  public void setTranTime(java.lang.String val)
  {
    tranTime = val;
  }

  public static int getTranTimeLength()
  {
    return 6;
  }

  public java.lang.String getCardNbr()
  {
    return cardNbr ;
  }

  /**
   * setCardNbr stores whatever string it receives, shorter or longer than the reported 19, or
   * null.
   */
  public void setCardNbr(java.lang.String val)
  {
    cardNbr = val;
  }

  public static int getCardNbrLength()
  {
    return 19;
  }

  public java.lang.String getExpDate()
  {
    return expDate ;
  }

  public void setExpDate(java.lang.String val)
  {
    expDate = val;
  }

  /**
   * Expiry reports 4 characters, half the 8 reported for the transaction date and the original
   * transaction date.
   */
  public static int getExpDateLength()
  {
    return 4;
  }

  public java.lang.Long getTranAmount()
  {
    return tranAmount;
  }

  /**
   * For an amount stored as 1250 this returns 1250. For an amount never set it returns 0, the same
   * as an explicit zero amount. This class applies no scaling to the stored number.
   */
  public long getTranAmountValue()
  {
    if(tranAmount == null)
    {
        return 0;
    }
    else
    {
        return tranAmount.longValue();
    }
  }

  public void setTranAmount(java.lang.Long val)
  {
      tranAmount = val;
  }

  /**
   * Each call stores a newly boxed Long; a later setTranAmount(null) clears the amount again.
   */
  public void setTranAmountValue(long val)
  {
      tranAmount = new Long(val);
  }


  public java.lang.Long getPosEntryMode()
  {
      return posEntryMode;
  }

  /**
   * posEntryMode is a Long, so a value set from a code with leading zeros keeps only its numeric
   * value. The string posConditionCode further down keeps every character as given.
   */
  public long getPosEntryModeValue()
  {
    if(posEntryMode == null)
    {
        return 0;
    }
    else
    {
        return posEntryMode.longValue();
    }
  }

  public void setPosEntryMode(java.lang.Long val)
  {
      posEntryMode = val;
  }

  public void setPosEntryModeValue(long val)
  {
      posEntryMode = new Long(val);
  }


  public java.lang.Long getPinCapability()
  {
      return pinCapability;
  }

  public long getPinCapabilityValue()
  {
    if(pinCapability == null)
    {
        return 0;
    }
    else
    {
        return pinCapability.longValue();
    }
  }

  public void setPinCapability(java.lang.Long val)
  {
      pinCapability = val;
  }

  public void setPinCapabilityValue(long val)
  {
      pinCapability = new Long(val);
  }


  public java.lang.Long getAdditionalAmount()
  {
      return additionalAmount;
  }

  /**
   * additionalAmount here and additionalAmounts further down each have their own null-to-0 getter.
   * Adding them together means calling both.
   */
  public long getAdditionalAmountValue()
  {
    if(additionalAmount == null)
    {
        return 0;
    }
    else
    {
        return additionalAmount.longValue();
    }
  }

  public void setAdditionalAmount(java.lang.Long val)
  {
      additionalAmount = val;
  }

  public void setAdditionalAmountValue(long val)
  {
      additionalAmount = new Long(val);
  }


  public java.lang.Long getOrigAmount()
  {
      return origAmount;
  }

  /**
   * origAmount is independent of tranAmount: setting one never copies into the other, and an unset
   * original amount reads as 0 here.
   */
  public long getOrigAmountValue()
  {
    if(origAmount == null)
    {
        return 0;
    }
    else
    {
        return origAmount.longValue();
    }
  }

  public void setOrigAmount(java.lang.Long val)
  {
      origAmount = val;
  }

  public void setOrigAmountValue(long val)
  {
      origAmount = new Long(val);
  }


  public java.lang.String getAcquirerId()
  {
    return acquirerId ;
  }

  public void setAcquirerId(java.lang.String val)
  {
    acquirerId = val;
  }

  public static int getAcquirerIdLength()
  {
    return 15;
  }

  /**
   * acquirerId and forwardingInstIdCode are 15-character strings, while their country codes are
   * held as Longs with the usual null-to-0 Value getter.
   */
  public java.lang.Long getAcquirerCountryCode()
  {
      return acquirerCountryCode;
  }

  public long getAcquirerCountryCodeValue()
  {
    if(acquirerCountryCode == null)
    {
        return 0;
    }
    else
    {
        return acquirerCountryCode.longValue();
    }
  }

  public void setAcquirerCountryCode(java.lang.Long val)
  {
      acquirerCountryCode = val;
  }

  public void setAcquirerCountryCodeValue(long val)
  {
      acquirerCountryCode = new Long(val);
  }


  public java.lang.String getForwardingInstIdCode()
  {
    return forwardingInstIdCode ;
  }

  public void setForwardingInstIdCode(java.lang.String val)
  {
    forwardingInstIdCode = val;
  }

  public static int getForwardingInstIdCodeLength()
  {
    return 15;
  }

  public java.lang.Long getForwardingInstCountryCode()
  {
      return forwardingInstCountryCode;
  }

  public long getForwardingInstCountryCodeValue()
  {
    if(forwardingInstCountryCode == null)
    {
        return 0;
    }
    else
    {
        return forwardingInstCountryCode.longValue();
    }
  }

  public void setForwardingInstCountryCode(java.lang.Long val)
  {
      forwardingInstCountryCode = val;
  }

  public void setForwardingInstCountryCodeValue(long val)
  {
      forwardingInstCountryCode = new Long(val);
  }


  public java.lang.Long getCategoryCode()
  {
      return categoryCode;
  }

  public long getCategoryCodeValue()
  {
    if(categoryCode == null)
    {
        return 0;
    }
    else
    {
        return categoryCode.longValue();
    }
  }

  public void setCategoryCode(java.lang.Long val)
  {
      categoryCode = val;
  }

  public void setCategoryCodeValue(long val)
  {
      categoryCode = new Long(val);
  }


  public java.lang.String getCurrencyCode()
  {
    return currencyCode ;
  }

  public void setCurrencyCode(java.lang.String val)
  {
    currencyCode = val;
  }

  /**
   * currencyCode is a 3-character string, while the acquirer and forwarding institution country
   * codes are Longs. This class never converts one kind into the other.
   */
  public static int getCurrencyCodeLength()
  {
    return 3;
  }

  public java.lang.Long getNumAttempts()
  {
      return numAttempts;
  }

  /**
   * Reports 0 both before any attempt count is set and after setNumAttemptsValue(0);
   * getNumAttempts returns null only in the first case.
   */
  public long getNumAttemptsValue()
  {
    if(numAttempts == null)
    {
        return 0;
    }
    else
    {
        return numAttempts.longValue();
    }
  }

  public void setNumAttempts(java.lang.Long val)
  {
      numAttempts = val;
  }

  public void setNumAttemptsValue(long val)
  {
      numAttempts = new Long(val);
  }


  /**
   * Returns the stored Date itself, not a copy.
   */
  public java.util.Date getTimestampReceived()
  {
    return timestampReceived ;
  }

  public void setTimestampReceived(java.util.Date val)
  {
    timestampReceived = val;
  }

  public java.lang.String getAuthorizerId()
  {
    return authorizerId ;
  }

  public void setAuthorizerId(java.lang.String val)
  {
    authorizerId = val;
  }

  public static int getAuthorizerIdLength()
  {
    return 10;
  }

  public java.lang.String getBatchNbr()
  {
    return batchNbr ;
  }

  public void setBatchNbr(java.lang.String val)
  {
    batchNbr = val;
  }

  public static int getBatchNbrLength()
  {
    return 6;
  }

  public java.lang.String getInvoiceNbr()
  {
    return invoiceNbr ;
  }

  public void setInvoiceNbr(java.lang.String val)
  {
    invoiceNbr = val;
  }

  /**
   * invoiceNbr reports length 30 and batchNbr reports 6. Both are strings, so leading zeros in a
   * value are kept as given.
   */
  public static int getInvoiceNbrLength()
  {
    return 30;
  }

  public java.lang.String getPosConditionCode()
  {
    return posConditionCode ;
  }

  public void setPosConditionCode(java.lang.String val)
  {
    posConditionCode = val;
  }

  /**
   * The length 2 describes a string, so a value such as "00" keeps both characters.
   */
  public static int getPosConditionCodeLength()
  {
    return 2;
  }

  public java.lang.Long getCardFamilyId()
  {
      return cardFamilyId;
  }

  public long getCardFamilyIdValue()
  {
    if(cardFamilyId == null)
    {
        return 0;
    }
    else
    {
        return cardFamilyId.longValue();
    }
  }

  public void setCardFamilyId(java.lang.Long val)
  {
      cardFamilyId = val;
  }

  public void setCardFamilyIdValue(long val)
  {
      cardFamilyId = new Long(val);
  }


  public java.lang.Long getOrigTranType()
  {
      return origTranType;
  }

  public long getOrigTranTypeValue()
  {
    if(origTranType == null)
    {
        return 0;
    }
    else
    {
        return origTranType.longValue();
    }
  }

  public void setOrigTranType(java.lang.Long val)
  {
      origTranType = val;
  }

  public void setOrigTranTypeValue(long val)
  {
      origTranType = new Long(val);
  }


  public java.lang.String getOrigSysTraceNbr()
  {
    return origSysTraceNbr ;
  }

  public void setOrigSysTraceNbr(java.lang.String val)
  {
    origSysTraceNbr = val;
  }

  /**
   * origSysTraceNbr reports the same length, 6, as sysTraceAuditNbr; both are strings and are set
   * independently.
   */
  public static int getOrigSysTraceNbrLength()
  {
    return 6;
  }

  public java.lang.Long getCashbackAmount()
  {
      return cashbackAmount;
  }

  public long getCashbackAmountValue()
  {
    if(cashbackAmount == null)
    {
        return 0;
    }
    else
    {
        return cashbackAmount.longValue();
    }
  }

  public void setCashbackAmount(java.lang.Long val)
  {
      cashbackAmount = val;
  }

  public void setCashbackAmountValue(long val)
  {
      cashbackAmount = new Long(val);
  }


  public java.lang.Long getTipAmount()
  {
      return tipAmount;
  }

  public long getTipAmountValue()
  {
    if(tipAmount == null)
    {
        return 0;
    }
    else
    {
        return tipAmount.longValue();
    }
  }

  public void setTipAmount(java.lang.Long val)
  {
      tipAmount = val;
  }

  public void setTipAmountValue(long val)
  {
      tipAmount = new Long(val);
  }


  public java.lang.String getTransactionId()
  {
    return transactionId ;
  }

  public void setTransactionId(java.lang.String val)
  {
    transactionId = val;
  }

  public static int getTransactionIdLength()
  {
    return 20;
  }

  /**
   * Returns nStatus, which is -1 until setStatusInt runs. It is not derived from the string
   * status.
   */
  public int getStatusInt()
  {
      return(nStatus);

  }
  public java.lang.String getStatus()
  {
    return status ;
  }

  public void setStatus(java.lang.String val)
  {
    status = val;
  }
  public void setStatusInt(int val)
  {
      nStatus = val;
  }

  /**
   * The length 1 applies to the string status only; nStatus has no length method.
   */
  public static int getStatusLength()
  {
    return 1;
  }

  public java.lang.Long getTranAmountHost()
  {
      return tranAmountHost;
  }

  /**
   * tranAmountHost is separate from tranAmount and follows the same null-to-0 reading; setting one
   * leaves the other as it was.
   */
  public long getTranAmountHostValue()
  {
    if(tranAmountHost == null)
    {
        return 0;
    }
    else
    {
        return tranAmountHost.longValue();
    }
  }

  public void setTranAmountHost(java.lang.Long val)
  {
      tranAmountHost = val;
  }

  public void setTranAmountHostValue(long val)
  {
      tranAmountHost = new Long(val);
  }


  public java.lang.String getSettleType()
  {
    return settleType ;
  }

  public void setSettleType(java.lang.String val)
  {
    settleType = val;
  }

  public static int getSettleTypeLength()
  {
    // settleType reports 32, matching the reported length of the key strings further down. Like
    // them it is stored without a length check.
    return 32;
  }

  public java.lang.Long getIndustryCode()
  {
      return industryCode;
  }

  public long getIndustryCodeValue()
  {
    if(industryCode == null)
    {
        return 0;
    }
    else
    {
        return industryCode.longValue();
    }
  }

  public void setIndustryCode(java.lang.Long val)
  {
      industryCode = val;
  }

  public void setIndustryCodeValue(long val)
  {
      industryCode = new Long(val);
  }


  public java.lang.Long getTaxAmount()
  {
      return taxAmount;
  }

  public long getTaxAmountValue()
  {
    if(taxAmount == null)
    {
        return 0;
    }
    else
    {
        return taxAmount.longValue();
    }
  }

  public void setTaxAmount(java.lang.Long val)
  {
      taxAmount = val;
  }

  public void setTaxAmountValue(long val)
  {
      taxAmount = new Long(val);
  }


  public java.lang.String getAuthCurrencyCode()
  {
    return authCurrencyCode ;
  }

  public void setAuthCurrencyCode(java.lang.String val)
  {
    authCurrencyCode = val;
  }

  public static int getAuthCurrencyCodeLength()
  {
    return 3;
  }

  public java.lang.Long getConversionRate()
  {
      return conversionRate;
  }

  /**
   * conversionRate is a whole-number Long. This class applies no scaling or decimal places; it
   * stores and returns the number exactly as set.
   */
  public long getConversionRateValue()
  {
    if(conversionRate == null)
    {
        return 0;
    }
    else
    {
        return conversionRate.longValue();
    }
  }

  public void setConversionRate(java.lang.Long val)
  {
      conversionRate = val;
  }

  public void setConversionRateValue(long val)
  {
      conversionRate = new Long(val);
  }


  public java.lang.String getOrderNumber()
  {
    return orderNumber ;
  }

  public void setOrderNumber(java.lang.String val)
  {
    orderNumber = val;
  }

  public static int getOrderNumberLength()
  {
    return 25;
  }

  /**
   * hotelFolioNumber is a Long, while orderNumber above is a 25-character string. A folio set to 0
   * and one never set both read as 0 through the Value getter.
   */
  public java.lang.Long getHotelFolioNumber()
  {
      return hotelFolioNumber;
  }

  public long getHotelFolioNumberValue()
  {
    if(hotelFolioNumber == null)
    {
        return 0;
    }
    else
    {
        return hotelFolioNumber.longValue();
    }
  }

  public void setHotelFolioNumber(java.lang.Long val)
  {
      hotelFolioNumber = val;
  }

  public void setHotelFolioNumberValue(long val)
  {
      hotelFolioNumber = new Long(val);
  }


  public java.lang.String getNoShowIndicator()
  {
    return noShowIndicator ;
  }

  public void setNoShowIndicator(java.lang.String val)
  {
    noShowIndicator = val;
  }

  public static int getNoShowIndicatorLength()
  {
    return 1;
  }

  public java.lang.Long getAdditionalChanges()
  {
      return additionalChanges;
  }

  /**
   * additionalChanges is a Long with the usual rule: null until set, reported as 0 by this getter
   * while unset.
   */
  public long getAdditionalChangesValue()
  {
    if(additionalChanges == null)
    {
        return 0;
    }
    else
    {
        return additionalChanges.longValue();
    }
  }

  public void setAdditionalChanges(java.lang.Long val)
  {
      additionalChanges = val;
  }

  public void setAdditionalChangesValue(long val)
  {
      additionalChanges = new Long(val);
  }


  public java.lang.String getChargeType()
  {
    return chargeType ;
  }

  public void setChargeType(java.lang.String val)
  {
    chargeType = val;
  }

  public static int getChargeTypeLength()
  {
    return 1;
  }

  public java.lang.String getCheckinDate()
  {
    return checkinDate ;
  }

  public void setCheckinDate(java.lang.String val)
  {
    checkinDate = val;
  }

  /**
   * checkinDate and checkoutDate are 8-character strings that are not compared with each other.
   * The duration field below is stored on its own and not computed from them.
   */
  public static int getCheckinDateLength()
  {
    return 8;
  }

  public java.lang.String getCheckoutDate()
  {
    return checkoutDate ;
  }

  public void setCheckoutDate(java.lang.String val)
  {
    checkoutDate = val;
  }

  public static int getCheckoutDateLength()
  {
    return 8;
  }

  public java.lang.Long getDuration()
  {
      return duration;
  }

  /**
   * Returns the stored duration or 0 when unset. It does not count the days between the check-in
   * and check-out strings.
   */
  public long getDurationValue()
  {
    if(duration == null)
    {
        return 0;
    }
    else
    {
        return duration.longValue();
    }
  }

  public void setDuration(java.lang.Long val)
  {
      duration = val;
  }

  public void setDurationValue(long val)
  {
      duration = new Long(val);
  }


  public java.lang.Long getRoomRate()
  {
      return roomRate;
  }

  /**
   * roomRate, foodAmount and beverageAmount are independent Longs; no total of them is kept or
   * computed in this class.
   */
  public long getRoomRateValue()
  {
    if(roomRate == null)
    {
        return 0;
    }
    else
    {
        return roomRate.longValue();
    }
  }

  public void setRoomRate(java.lang.Long val)
  {
      roomRate = val;
  }

  public void setRoomRateValue(long val)
  {
      roomRate = new Long(val);
  }


  public java.lang.Long getFoodAmount()
  {
      return foodAmount;
  }

  public long getFoodAmountValue()
  {
    if(foodAmount == null)
    {
        return 0;
    }
    else
    {
        return foodAmount.longValue();
    }
  }

  public void setFoodAmount(java.lang.Long val)
  {
      foodAmount = val;
  }

  public void setFoodAmountValue(long val)
  {
      foodAmount = new Long(val);
  }


  public java.lang.Long getBeverageAmount()
  {
      return beverageAmount;
  }

  public long getBeverageAmountValue()
  {
    if(beverageAmount == null)
    {
        return 0;
    }
    else
    {
        return beverageAmount.longValue();
    }
  }

  public void setBeverageAmount(java.lang.Long val)
  {
      beverageAmount = val;
  }

  public void setBeverageAmountValue(long val)
  {
      beverageAmount = new Long(val);
  }


  public java.lang.String getAmexDescription1()
  {
    return amexDescription1 ;
  }

  public void setAmexDescription1(java.lang.String val)
  {
    amexDescription1 = val;
  }

  /**
   * The four description fields each report length 40 and are stored independently; setting one
   * leaves the other three unchanged.
   */
  public static int getAmexDescription1Length()
  {
    return 40;
  }

  public java.lang.String getAmexDescription2()
  {
    return amexDescription2 ;
  }

  public void setAmexDescription2(java.lang.String val)
  {
    amexDescription2 = val;
  }

  public static int getAmexDescription2Length()
  {
    return 40;
  }

  public java.lang.String getAmexDescription3()
  {
    return amexDescription3 ;
  }

  public void setAmexDescription3(java.lang.String val)
  {
    amexDescription3 = val;
  }

  public static int getAmexDescription3Length()
  {
    return 40;
  }

  public java.lang.String getAmexDescription4()
  {
    return amexDescription4 ;
  }

  public void setAmexDescription4(java.lang.String val)
  {
    amexDescription4 = val;
  }

  public static int getAmexDescription4Length()
  {
    return 40;
  }

  public java.lang.Long getIssueNbr()
  {
      return issueNbr;
  }

  /**
   * issueNbr follows the same null-to-0 rule as the other numeric fields.
   */
  public long getIssueNbrValue()
  {
    if(issueNbr == null)
    {
        return 0;
    }
    else
    {
        return issueNbr.longValue();
    }
  }

  public void setIssueNbr(java.lang.Long val)
  {
      issueNbr = val;
  }

  public void setIssueNbrValue(long val)
  {
      issueNbr = new Long(val);
  }


  public java.lang.String getCardType()
  {
    return cardType ;
  }

  public void setCardType(java.lang.String val)
  {
    cardType = val;
  }

  /**
   * cardType reports a single character and is not derived from cardNbr or cardFamilyId.
   */
  public static int getCardTypeLength()
  {
    return 1;
  }

  public java.util.Date getTsRequestReceived()
  {
    return tsRequestReceived ;
  }

  /**
   * The four request and response timestamps are separate Date references. No ordering between
   * them is checked, and none is filled in automatically.
   */
  public void setTsRequestReceived(java.util.Date val)
  {
    tsRequestReceived = val;
  }

  public java.util.Date getTsRequestSentAuth()
  {
    return tsRequestSentAuth ;
  }

  public void setTsRequestSentAuth(java.util.Date val)
  {
    tsRequestSentAuth = val;
  }

  public java.util.Date getTsResponseReceivedAuth()
  {
    return tsResponseReceivedAuth ;
  }

  public void setTsResponseReceivedAuth(java.util.Date val)
  {
    tsResponseReceivedAuth = val;
  }

  public java.util.Date getTsResponseSet()
  {
    return tsResponseSet ;
  }

  public void setTsResponseSet(java.util.Date val)
  {
    tsResponseSet = val;
  }

  public java.lang.String getTrack2()
  {
    return track2 ;
  }

  public void setTrack2(java.lang.String val)
  {
    track2 = val;
  }

  /**
   * track2 reports 37 and track1 reports 76. Both are stored as given, and nothing here extracts
   * cardNbr or expDate from them.
   */
  public static int getTrack2Length()
  {
    return 37;
  }

  public java.lang.String getTrack1()
  {
    return track1 ;
  }

  public void setTrack1(java.lang.String val)
  {
    track1 = val;
  }

  public static int getTrack1Length()
  {
    return 76;
  }

  public java.lang.Long getDeviceType()
  {
      return deviceType;
  }

  public long getDeviceTypeValue()
  {
    if(deviceType == null)
    {
        return 0;
    }
    else
    {
        return deviceType.longValue();
    }
  }

  public void setDeviceType(java.lang.Long val)
  {
      deviceType = val;
  }

  public void setDeviceTypeValue(long val)
  {
      deviceType = new Long(val);
  }


  public java.lang.String getOrigTranDate()
  {
    return origTranDate ;
  }

  public void setOrigTranDate(java.lang.String val)
  {
    origTranDate = val;
  }

  public static int getOrigTranDateLength()
  {
    return 8;
  }

  public java.lang.String getOrigTranTime()
  {
    return origTranTime ;
  }

  public void setOrigTranTime(java.lang.String val)
  {
    origTranTime = val;
  }

  public static int getOrigTranTimeLength()
  {
    return 6;
  }

  public java.lang.String getOrigRetrievalRefNum()
  {
    return origRetrievalRefNum ;
  }

  public void setOrigRetrievalRefNum(java.lang.String val)
  {
    origRetrievalRefNum = val;
  }

  /**
   * origRetrievalRefNum reports 12, the same as retrievalRefNum; the two fields are set
   * independently.
   */
  public static int getOrigRetrievalRefNumLength()
  {
    return 12;
  }

  public java.lang.String getMerchantName01()
  {
    return merchantName01 ;
  }

  public void setMerchantName01(java.lang.String val)
  {
    merchantName01 = val;
  }

  /**
   * merchantName01 and merchantName02 each report 30; neither setter carries overflow from one
   * into the other.
   */
  public static int getMerchantName01Length()
  {
    return 30;
  }

  public java.lang.String getMerchantName02()
  {
    return merchantName02 ;
  }

  public void setMerchantName02(java.lang.String val)
  {
    merchantName02 = val;
  }

  public static int getMerchantName02Length()
  {
    return 30;
  }

  public java.lang.String getAddress01()
  {
    return address01 ;
  }

  public void setAddress01(java.lang.String val)
  {
    address01 = val;
  }

  public static int getAddress01Length()
  {
    return 30;
  }

  public java.lang.String getAddress02()
  {
    return address02 ;
  }

  public void setAddress02(java.lang.String val)
  {
    address02 = val;
  }

  public static int getAddress02Length()
  {
    return 30;
  }

  public java.lang.String getCity()
  {
    return city ;
  }

  public void setCity(java.lang.String val)
  {
    city = val;
  }

  public static int getCityLength()
  {
    return 20;
  }

  public java.lang.String getCountryCode()
  {
    return countryCode ;
  }

  public void setCountryCode(java.lang.String val)
  {
    countryCode = val;
  }

  public static int getCountryCodeLength()
  {
    return 3;
  }

  public java.lang.String getPhone01()
  {
    return phone01 ;
  }

  public void setPhone01(java.lang.String val)
  {
    phone01 = val;
  }

  /**
   * phone01 reports 17 and is held as a string, so formatting characters are kept as given.
   */
  public static int getPhone01Length()
  {
    return 17;
  }

  public java.lang.String getState()
  {
    return state ;
  }

  public void setState(java.lang.String val)
  {
    state = val;
  }

  public static int getStateLength()
  {
    return 10;
  }

  public java.lang.String getZipCode()
  {
    return zipCode ;
  }

  public void setZipCode(java.lang.String val)
  {
    zipCode = val;
  }

  public static int getZipCodeLength()
  {
    return 10;
  }

  /**
   * Returns the stored array itself, so a caller that clears or changes it changes this object's
   * data as well. The value is null until setPinData is called.
   */
  public byte[] getPinData()
  {
    return pinData ;
  }

  public void setPinData(byte[] val)
  {
    pinData = val;
  }

  /**
   * Reports 64 even though the field is a byte array; setPinData does not check the array's
   * length.
   */
  public static int getPinDataLength()
  {
    return 64;
  }

  public java.lang.String getCardholderAddress()
  {
    return cardholderAddress ;
  }

  public void setCardholderAddress(java.lang.String val)
  {
    cardholderAddress = val;
  }

  public static int getCardholderAddressLength()
  {
    return 40;
  }

  public java.lang.String getCardEffectiveDate()
  {
    return cardEffectiveDate ;
  }

  public void setCardEffectiveDate(java.lang.String val)
  {
    cardEffectiveDate = val;
  }

  public static int getCardEffectiveDateLength()
  {
    return 8;
  }

  public java.lang.String getCvv2Value()
  {
    return cvv2Value ;
  }

  public void setCvv2Value(java.lang.String val)
  {
    cvv2Value = val;
  }

  /**
   * cvv2Value reports a length of 1 and is stored as given.
   */
  public static int getCvv2ValueLength()
  {
    return 1;
  }

  public java.lang.Long getPinBlockFormat()
  {
      return pinBlockFormat;
  }

  /**
   * pinBlockFormat follows the null-to-0 rule and is stored apart from pinData; setting one does
   * not touch the other.
   */
  public long getPinBlockFormatValue()
  {
    if(pinBlockFormat == null)
    {
        return 0;
    }
    else
    {
        return pinBlockFormat.longValue();
    }
  }

  public void setPinBlockFormat(java.lang.Long val)
  {
      pinBlockFormat = val;
  }

  public void setPinBlockFormatValue(long val)
  {
      pinBlockFormat = new Long(val);
  }


  public java.lang.String getEncryptionMethod()
  {
    return encryptionMethod ;
  }

  public void setEncryptionMethod(java.lang.String val)
  {
    encryptionMethod = val;
  }

  public static int getEncryptionMethodLength()
  {
    return 1;
  }

  public java.lang.String getEncryptionKey()
  {
    return encryptionKey ;
  }

  public void setEncryptionKey(java.lang.String val)
  {
    encryptionKey = val;
  }

  /**
   * encryptionKey, encryptedMasterKey and retiredKey each report 32 and are plain strings. No
   * conversion or check is applied when they are set.
   */
  public static int getEncryptionKeyLength()
  {
    return 32;
  }

  public java.lang.String getEncryptedMasterKey()
  {
    return encryptedMasterKey ;
  }

  public void setEncryptedMasterKey(java.lang.String val)
  {
    encryptedMasterKey = val;
  }

  public static int getEncryptedMasterKeyLength()
  {
    return 32;
  }

  public java.lang.String getRetiredKey()
  {
    return retiredKey ;
  }

  public void setRetiredKey(java.lang.String val)
  {
    retiredKey = val;
  }

  public static int getRetiredKeyLength()
  {
    return 32;
  }

  public java.lang.String getKsnDescriptor()
  {
    return ksnDescriptor ;
  }

  public void setKsnDescriptor(java.lang.String val)
  {
    ksnDescriptor = val;
  }

  /**
   * ksnDescriptor reports 3 and keyPadChar reports 1; both are stored exactly as set.
   */
  public static int getKsnDescriptorLength()
  {
    return 3;
  }

  public java.lang.String getKeyPadChar()
  {
    return keyPadChar ;
  }

  public void setKeyPadChar(java.lang.String val)
  {
    keyPadChar = val;
  }

  public static int getKeyPadCharLength()
  {
    return 1;
  }

  public java.lang.Long getNii()
  {
      return nii;
  }

  /**
   * nii is held as a Long apart from the TPDU header. Setting it does not write the destination or
   * source bytes, and the TPDU setters do not read it.
   */
  public long getNiiValue()
  {
    if(nii == null)
    {
        return 0;
    }
    else
    {
        return nii.longValue();
    }
  }

  public void setNii(java.lang.Long val)
  {
      nii = val;
  }

  public void setNiiValue(long val)
  {
      nii = new Long(val);
  }


  public java.lang.String getCardPresent()
  {
    return cardPresent ;
  }

  public void setCardPresent(java.lang.String val)
  {
    cardPresent = val;
  }

  /**
   * cardPresent and cardReader are one-character strings, not booleans; any value, including null,
   * is accepted.
   */
  public static int getCardPresentLength()
  {
    return 1;
  }

  public java.lang.String getCardReader()
  {
    return cardReader ;
  }

  public void setCardReader(java.lang.String val)
  {
    cardReader = val;
  }

  public static int getCardReaderLength()
  {
    return 1;
  }

  public java.lang.Long getAdditionalAmounts()
  {
      return additionalAmounts;
  }

  /**
   * Reads additionalAmounts, not additionalAmount; each returns 0 only for its own unset field.
   */
  public long getAdditionalAmountsValue()
  {
    if(additionalAmounts == null)
    {
        return 0;
    }
    else
    {
        return additionalAmounts.longValue();
    }
  }

  public void setAdditionalAmounts(java.lang.Long val)
  {
      additionalAmounts = val;
  }

  public void setAdditionalAmountsValue(long val)
  {
      additionalAmounts = new Long(val);
  }


  public java.lang.String getRegion()
  {
    return region ;
  }

  public void setRegion(java.lang.String val)
  {
    region = val;
  }

  /**
   * region, division and organization each report length 4 and are independent strings.
   */
  public static int getRegionLength()
  {
    return 4;
  }

  public java.lang.String getDivision()
  {
    return division ;
  }

  public void setDivision(java.lang.String val)
  {
    division = val;
  }

  public static int getDivisionLength()
  {
    return 4;
  }

  public java.lang.String getOrganization()
  {
    return organization ;
  }

  public void setOrganization(java.lang.String val)
  {
    organization = val;
  }

  public static int getOrganizationLength()
  {
    return 4;
  }

  public java.lang.Long getOrigResponseCode()
  {
      return origResponseCode;
  }

  /**
   * origResponseCode is a Long, while origAuthNumber below is a 6-character string. Only the
   * response code gets the null-to-0 Value getter.
   */
  public long getOrigResponseCodeValue()
  {
    if(origResponseCode == null)
    {
        return 0;
    }
    else
    {
        return origResponseCode.longValue();
    }
  }

  public void setOrigResponseCode(java.lang.Long val)
  {
      origResponseCode = val;
  }

  public void setOrigResponseCodeValue(long val)
  {
      origResponseCode = new Long(val);
  }


  public java.lang.String getOrigAuthNumber()
  {
    return origAuthNumber ;
  }

  public void setOrigAuthNumber(java.lang.String val)
  {
    origAuthNumber = val;
  }

  public static int getOrigAuthNumberLength()
  {
    return 6;
  }

  public java.lang.String getProcessingCode()
  {
    return processingCode ;
  }

  public void setProcessingCode(java.lang.String val)
  {
    processingCode = val;
  }

  /**
   * processingCode reports 6 and is held as a string, so leading zeros set by a caller are kept.
   */
  public static int getProcessingCodeLength()
  {
    return 6;
  }
}
