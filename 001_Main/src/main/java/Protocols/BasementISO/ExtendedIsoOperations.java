/*
 * Copies a parsed bitmapped ISO message into a StateHolder as named variables and helps build a
 * response frame. FillFieldsBasedOnMsgType stores each present data field and every header field,
 * overwrites many keys with the base class's typed getters, then expands field 63 into tag-keyed
 * entries. setFrameTPDU reads TPDU values from the same state, so that fill must run first.
 */
package Protocols.BasementISO;

import Main.Classes.Util.Convert;
import Main.Classes.Util.StateHolder;

import Protocols.HypISO.HypercomIsoFormatException;
import Protocols.HypISO.IsoMsg;

import org.apache.log4j.Logger;

import src.com.evvonix.jplatform.log.StateHolderWrap;

public class ExtendedIsoOperations extends BaseIsoOperations {
	/**
	 * Logs under the IsoMsg category rather than this class, so its debug output follows that
	 * logger's configuration.
	 */
	private static Logger log = Logger.getLogger(IsoMsg.class);

	public ExtendedIsoOperations(byte[] msg) throws HypercomIsoFormatException {
		super(msg);
	}

	@Override
	public int getPriority() {
		return 0;
	}

	/**
	 * Ordinals double as bitmap bit numbers: ZERO pads index 0 so BIT_MAP is 1, PAN 2, TERMINAL_ID
	 * 41 and MESSAGE_AUTH_CODE 64; inserting or reordering constants shifts every field.
	 */
	public enum FIELD {
		ZERO,
		BIT_MAP, // zero off the list
		PAN,
		PROCESSING_CODE, AMOUNT, AMOUNT_RECONCILLIATION,
		AMOUNT_CARDHOLDER_BILLING, DATE_TIME_TRANSMISSION,
		AMOUNT_CARDHOLDER_BILLING_FEE, CONVERSION_RATE_RECONCILLIATION,
		CONVERSION_RATE_CARDHOLDER_BILLING, SYSTEM_TRACE_AUDIT_NUMBER,
		TIME_LOCAL_TRANSMISSION, DATE_LOCAL_TRANSMISSION, DATE_EXPIRATION,
		DATE_SETTLEMENT, DATE_CONVERSION, DATE_CAPTURE, MERCHANT_TYPE,
		COUNTRY_CODE_ACQUIRING_INST, COUNTRY_CODE_FORWARDING_INSTITUTION_20,
		COUNTRY_CODE_FORWARDING_INSTITUTION_21, POINT_OF_SERVICE_DATA_CODE,
		CARD_SEQUENCE_NUMBER, NII, POS_CONDITION_CODE, FIELD_26, FIELD_27, FIELD_28, FIELD_29,
		FIELD_30, FIELD_31, FIELD_32, FIELD_33, FIELD_34, TRACK_2, FIELD_36,
		RETRIEVAL_REFERENCE_NUMBER, AUTH_ID_RESPONSE,
		RESPONSE_CODE, FIELD_40, TERMINAL_ID, CARD_ACQ_ID, CARD_ACQ_NAME,
		FIELD_44, TRACK_1_DATA,  FIELD_46, FIELD_47,  
		FIELD_48, CURRENCY, FIELD_50, FIELD_51, PIN_DATA,
		SECURITY_CONTROL_INFO, ADDITIONAL_AMOUNTS, FIELD_55, FIELD_56, FIELD_57,
		 FIELD_58, FIELD_59,
		FIELD_60, FIELD_61, FIELD_62, FIELD_63, MESSAGE_AUTH_CODE;

		public int getIndex() {
			return ordinal();
		}
	}

	public enum HEADER_FIELD {
		TPDU_ID, TPDU_DEST, TPDU_SRC, MESSAGE_TYPE
	}

	public void FillFieldsBasedOnMsgType(StateHolder state) throws Exception {
		// A null state is only logged at debug level and nothing is filled.
		if (state == null) {
			log.debug("State holder is null, cannot parse transaction");
			return;
		}

		if (log.isDebugEnabled()) {
			log.debug(new StateHolderWrap(state,
					"Fill state based on msg type"));
		}

		// Keys are the enum constant names, so bit 41 is stored as TERMINAL_ID with the raw field
		// bytes.
		for (FIELD field : FIELD.values()) {
			if (bitIsSet(field.getIndex())) {
				state.SetVar(field.toString(), getDataField(field));
			}

		}

		for (HEADER_FIELD field : HEADER_FIELD.values()) {
			state.SetVar(field.toString(), getDataField(field));
		}

		// Replaces the two-byte MESSAGE_TYPE entry just stored with the getter's int; the lines
		// below likewise overwrite raw entries under the same keys, so these later values win.
		state.SetVar(HEADER_FIELD.MESSAGE_TYPE.toString(), getMessageType());
		
		state.SetVar(FIELD.TERMINAL_ID.toString(), getTerminalId());
		state.SetVar(FIELD.AMOUNT.toString(), getTransactionAmount());
		state.SetVar(FIELD.DATE_LOCAL_TRANSMISSION.toString(), getTransactionDate());
		state.SetVar(FIELD.TIME_LOCAL_TRANSMISSION.toString(), getTransactionTime());
		state.SetVar(FIELD.DATE_EXPIRATION.toString(), getExpirationDate());
		state.SetVar(FIELD.PAN.toString(), getPan());
		state.SetVar(FIELD.COUNTRY_CODE_ACQUIRING_INST.toString(), getAcquirerCountryCode());
		state.SetVar(FIELD.SYSTEM_TRACE_AUDIT_NUMBER.toString(), getStan());	
		state.SetVar(FIELD.ADDITIONAL_AMOUNTS.toString(), getAdditionalAmounts());
		state.SetVar(FIELD.AUTH_ID_RESPONSE.toString(), getAuthCode());
		state.SetVar(FIELD.FIELD_60.toString(), getBatchNumber());
		state.SetVar(FIELD.CARD_ACQ_ID.toString(), getCardAcceptorId());
		state.SetVar(FIELD.CARD_ACQ_NAME.toString(), getCardAcceptorName());
		state.SetVar(FIELD.POINT_OF_SERVICE_DATA_CODE.toString(), getEntryMode());
		state.SetVar(FIELD.NII.toString(), getNii());	
		state.SetVar(FIELD.CARD_SEQUENCE_NUMBER.toString(), getIssueNumber());
		state.SetVar(FIELD.POS_CONDITION_CODE.toString(), getPosConditionCode());
		state.SetVar(FIELD.RETRIEVAL_REFERENCE_NUMBER.toString(), getRrn());
		state.SetVar(FIELD.SECURITY_CONTROL_INFO.toString(), getSecurityCtrlInfo());
		state.SetVar(FIELD.TRACK_2.toString(), getTrack2());
		state.SetVar(FIELD.DATE_TIME_TRANSMISSION.toString(), getTransactionDateAndTime());
		
		// A malformed field 63 ends the fill with a RuntimeException.
		if (bitIsSet(63)){
			parseField63(state);
		}		
	}

	public byte[] getDataField(FIELD field) {
		// ZERO has no field behind it; other constants read the field at their ordinal.
		if (field==FIELD.ZERO)
		return null;

		return getFieldN(field.getIndex());
	}
	
	public byte[] getDataField(HEADER_FIELD field) {
		if (field == null)
			return null;
		switch (field) {
		case TPDU_ID:
			return new byte[] { getTpduId() };
		case TPDU_DEST:
			return getTpduDestination();
		case TPDU_SRC:
			return getTpduSource();
		case MESSAGE_TYPE:
			int messageType = getMessageType();
			// Low byte first, so a message type of 0x0210 becomes {0x10, 0x02}.
			return new byte[] { (byte)(messageType & 0xff), (byte)((messageType >> 8) & 0xff) };
		default:
			return null;
		}
	}
	
	
	
	public void parseField63(StateHolder state) throws Exception {
		try {
			byte[] field = getField63();
			if (field==null || field.length==0)
				return;
			
			
			// Layout is a 2-byte total length, then entries of a 2-byte length, a 2-byte tag and
			// length minus 2 data bytes; the entry length counts the tag but not itself.
			byte[] size = new byte[2];
			byte[] tagID = new byte[2];
			byte[] fieldInf = null;
			int nOffset = 0;
			int nSize;
			if (field.length==0) return;
			System.arraycopy(field, nOffset, size, 0, 2);
			nSize = Convert.toInt(size); 
			
			// With total 10 and one entry of length 8, the length sits at 2, the tag at 4 and six
			// data bytes at 6 to 11; nOffset then becomes 4+6=10, not below 10, so the loop ends.
			do {				
				nOffset +=2; 
				System.arraycopy(field, nOffset, size, 0, 2);
				
				int nSizeOfField = Convert.toInt(size);
								
				// An entry length below 2 makes this size negative and throws, which is rethrown
				// as Incorrect field 63.
				fieldInf = new byte[nSizeOfField - 2];
				
				nOffset +=2;
				System.arraycopy(field, nOffset, tagID, 0, 2);
				
				nOffset +=2; // Sync offset 								
				System.arraycopy(field, nOffset, fieldInf, 0, nSizeOfField-2);
				// The tag is decoded with the platform default charset and used as the key, so it
				// can overwrite another variable.
				String  id = new String(tagID); // id of field		 
				state.SetVar(id, fieldInf);		
										
				nOffset -= 2;//re-Sync offset for back on top
				nOffset += nSizeOfField-2; 				
				
			}while (nOffset<nSize);			
		} catch (Exception e) {
			throw new RuntimeException("Incorrect field 63",e);
		}
	}	
	
	
	/**
	 * Swaps addresses: the response's destination is the request's source and vice versa; the
	 * request's TPDU length decides whether the response gets a TPDU.
	 */
	protected void setFrameTPDU(StateHolder state, ExtendedIsoOperations responseMsg) {
		if (getTpduLength() > 0) {
			responseMsg.BindData(null, true);
			responseMsg.setTpduId(getTpduId());
			responseMsg
			.setTpduDestination(state.GetVarBytes(HEADER_FIELD.TPDU_SRC
					.toString()));
			responseMsg.setTpduSource(state.GetVarBytes(HEADER_FIELD.TPDU_DEST
					.toString()));
		} else {
			responseMsg.BindData(null, false);
		}
	}
	
		
	
}
