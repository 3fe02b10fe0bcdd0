/*
 * Builds and parses ISO 8583-style messages held in one byte array: an optional 5-byte TPDU, a
 * 2-byte BCD message type, an 8-byte primary bitmap, then the data fields in ascending bit order.
 * The bitmap is mirrored in bitflags, and count() walks the set fields with the per-field LENGTHS
 * table to record where each field starts in offsets. Every typed setter encodes its value as BCD,
 * ASCII or packed bytes and hands it to setDataField, which rewrites or resizes the array and then
 * re-runs count(). A caller binds bytes through the constructor or BindData, reads and writes
 * fields through the typed accessors, and takes the array back with getData or GetMessage.
 * FillFieldsBasedOnMsgType copies the fields of a response into a Request, picking which fields by
 * message type and processing code.
 */
package Protocols.HypISO;

import Main.Classes.BasePlugin;
import Main.Classes.Util.Convert;
import Main.Interfaces.iPluginHolder;

import Protocols.BasementISO.Track1;
import Protocols.BasementISO.Track2;

import java.util.Calendar;
import java.util.Arrays;
import java.util.Date;
import java.util.Iterator;
import java.util.Vector;

/**
 * Each instance owns its header layout, bitmap flags, field offsets and message bytes, while
 * LENGTHS is static and shared by every instance.
 */
public class IsoMsg extends BasePlugin implements iIsoMsg
{
    /**
     * Stays null until Start stores the holder it is given.
     */
    iPluginHolder m_pluginHolder = null;
	public IsoMsg ()
	{

	}

	public void Start (iPluginHolder ph) throws Exception
	{
		m_pluginHolder = ph;
	}

    public int getPriority ()
    {
       return 10;
    }

	/**
	 * The response is read from this object's own fields. Field 39 must be present and hold digits
	 * for the 0110, 0210, 0230, 0330, 0410 and 0510 cases, because Long.parseLong throws on a null
	 * or non-numeric string.
	 */
	public void FillFieldsBasedOnMsgType (Request m_Request) 
	{

		// getMessageType decodes the two BCD type bytes, so a 0210 message compares equal to 210
		// in the switch below.
		int transType = getMessageType ();
		byte[] bcd = getProcessingCode();
		long ProcCode = Convert.toLongLj (bcd);
		// Dividing the six-digit processing code by 10000 keeps only its first two digits, so
		// 310000 becomes 31 and 000000 becomes 0. These are then matched against values such as
		// PROC_CODE_PRE_AUTH (30) and PROC_CODE_BAL_INQ (31).
		ProcCode = ProcCode/10000;


		switch (transType)
		{
				// ----- Authorization Response (0110) -----//
			case 110    :   m_Request.setType (110);
				// Long.toString drops leading zeros, so a processing type of 4 is stored as "4",
				// not "04".
				m_Request.setProcessingCode (Long.toString (ProcCode));
				m_Request.setStan (getStan ());
				m_Request.setNii (Convert.toLong (getDataField (24)));
				m_Request.setRrn (getRrn ());
				m_Request.SetResponseCode (Long.parseLong (getResponseCode ()));
				m_Request.setTerminalId (getTerminalId());
				// Which extra fields are copied depends on the processing type. Types 0, 4 and 38
				// take time and date, 31 also takes the amount, and 30 takes none of them.
				if (ProcCode == 0)//sale
				{
					m_Request.setTranTime (getTransactionTime());
					m_Request.setTranDate (getTransactionDate());
				}
				else if (ProcCode == 30)
				{

				}
				else if (ProcCode == 31)
				{
					m_Request.setTranAmount(getTransactionAmount
							());
					m_Request.setTranTime (getTransactionTime());
					m_Request.setTranDate (getTransactionDate());
				}
				else if (ProcCode == 4)
				{
					m_Request.setTranTime (getTransactionTime());
					m_Request.setTranDate (getTransactionDate());

				}
				else if (ProcCode == 38)
				{
					m_Request.setTranTime (getTransactionTime());
					m_Request.setTranDate (getTransactionDate());
				}

				break;

				// ---- Financial Transaction Responses (0210, 0230) ---- //
			case 210  :
			// 0210 and 0230 share this branch and keep the message type exactly as received.
			case 230    :   m_Request.setType (transType);
				// getStan returns -1 when field 11 is absent, so the trace number string would
				// then be "-1".
				m_Request.setSysTraceAuditNbr (Integer.toString (getStan ()));
				m_Request.setProcessingCode (Long.toString (ProcCode));
				m_Request.setStan (getStan ());
				m_Request.setTranTime (getTransactionTime ());
				m_Request.setTranDate (getTransactionDate ());
				m_Request.setNii (Convert.toLong (getDataField (24)));
				m_Request.setRrn (getRrn ());
				m_Request.SetResponseCode(Long.parseLong(getResponseCode ()));
				m_Request.setTerminalId (getTerminalId());
				break;
				// ---- Batch Upload Response (0330) ---- //
			case 330  :   m_Request.setType (transType);
				m_Request.setProcessingCode (Long.toString (ProcCode));
				m_Request.setStan (getStan ());
				m_Request.setTranTime (getTransactionTime ());
				m_Request.setTranDate (getTransactionDate ());
				m_Request.setNii (Convert.toLong (getDataField (24)));
				m_Request.setRrn (getRrn ());
				m_Request.SetResponseCode(Long.parseLong(getResponseCode ()));
				m_Request.setTerminalId (getTerminalId());
				break;
				// ---- Reversal Response (0410) ----
			case 410  :   m_Request.setType (410);
				m_Request.setProcessingCode (Long.toString (ProcCode));
				m_Request.setStan (getStan ());
				m_Request.setTranTime (getTransactionTime ());
				m_Request.setTranDate (getTransactionDate ());
				m_Request.setNii (Convert.toLong (getDataField (24)));
				m_Request.setRrn (getRrn ());
				m_Request.SetResponseCode (Long.parseLong (getResponseCode ()));
				m_Request.setTerminalId (getTerminalId());
				break;

				// ---- Reconciliation Response (0510)
			case 510  :
				m_Request.setType (transType);
				m_Request.setProcessingCode(Long.toString (ProcCode));
				m_Request.setStan (getStan ());
				m_Request.setTranTime (getTransactionTime ());
				m_Request.setTranDate (getTransactionDate ());
				m_Request.setNii (Convert.toLong (getDataField (24)));
				m_Request.setRrn (getRrn ());
				m_Request.SetResponseCode (Long.parseLong (getResponseCode ()));
				m_Request.setTerminalId (getTerminalId());
				// Types 92 and 96 match PROC_CODE_SETTLEMENT and PROC_CODE_SETTLEMENT_TRAILER.
				if (ProcCode == 92)
				{

				}
				else if (ProcCode == 96)
				{
					m_Request.setProcessingCode (Long.toString(ProcCode));
				}
				break;

				// ---- Terminal Control Response (0810) ----//
			case 810  :   m_Request.setType (810);
				// Unlike the other cases, 0810 stores the full six-digit processing code as text
				// rather than the two-digit type.
				m_Request.setProcessingCode (new String (Convert.toAscii (getProcessingCode ())));
				m_Request.setRrn (getRrn ());
				m_Request.setStan (getStan ());
				// A processing code of "990000" skips the response code, so field 39 need not be
				// present in that 0810.
				if (! new String (Convert.toAscii (getProcessingCode ())).equalsIgnoreCase ("990000"))
					m_Request.SetResponseCode (Long.parseLong (getResponseCode ()));
				break;

				// ---- Unrecognized message ----//
			default :   break;
		}
	}

	/**
	 * Field initializers run before this body, so the layout here is always the no-TPDU one:
	 * message type at byte 0, bitmap at 2, data at 10.
	 */
	public IsoMsg (byte[] msg) throws HypercomIsoFormatException
	{
		if (msg != null) {
			// This constructor reads the message without a TPDU.
			if (msg.length < DATA_OFFSET)
				throw new HypercomIsoFormatException ("IsoMsg: message is shorter than its header.", 0);
			// The caller's array is kept, not copied. In-place field writes change it until a
			// resize replaces msg with a new array.
			this.msg = msg;
			// Bits 1 to 64 are read from the bitmap bytes, and index 0 of bitflags is left false.
			for (int i = 1; i < bitflags.length; i++) {
				if (bitIsSet (i))
					bitflags[i] = true;
				else
					bitflags[i] = false;
			}
		} else
			this.msg = new byte[TPDU_LENGTH + MESSAGE_TYPE_LENGTH + BITMAP_LENGTH];    //if no byte[] is passed in, create a new one with room for the header
		// With bitflags all false, count() only fills offsets with -1.
		count ();
	}

	/**
	 * Must run after every change to TPDU_LENGTH and before any bitIsSet or setBit call, because
	 * both locate the bitmap through BIT_OFFSET.
	 */
	private void rebuildHeader ()
	{
		MESSAGE_TYPE_OFFSET = TPDU_LENGTH;
		BITMAP_OFFSET = TPDU_LENGTH + MESSAGE_TYPE_LENGTH;
		DATA_OFFSET = TPDU_LENGTH + MESSAGE_TYPE_LENGTH + BITMAP_LENGTH;
		BIT_OFFSET = (TPDU_LENGTH + MESSAGE_TYPE_LENGTH) * 8;

	}

	public void BindData (byte[] msg, boolean tpduflag) throws HypercomIsoFormatException
	{
		/* The algorithm follows:
		 *
		 * if the byte[] is null and tpdu should be supported
		 *    TPDU_LENGTH = 5
		 *    rebuildHeader
		 *    this.msg = a byte[] of the appropriate size
		 * else if msg is null
		 *    no tpdu.  TPDU_LENGTH = 0
		 *    this.msg = new byte[TPDU_LENGTH + MESSAGE_TYPE_LENGTH + BITMAP_LENGTH]
		 * else
		 *   TPDU may or may not exist
		 *   set TPDU_LENGTH = 5 if tpdu exists and 0 if not
		 *   rebuildHeader
		 *   this.msg = msg
		 * endif
		 */
		if (msg == null && tpduflag)
		{
			TPDU_LENGTH = 5;
			rebuildHeader ();
			this.msg = new byte[TPDU_LENGTH + MESSAGE_TYPE_LENGTH + BITMAP_LENGTH];
			// Clears flags left over from a message bound earlier to this instance, so the fresh
			// header starts with no fields.
			Arrays.fill (bitflags, false);
		} else if (msg == null) {
			TPDU_LENGTH = 0;
			rebuildHeader ();
			this.msg = new byte[TPDU_LENGTH + MESSAGE_TYPE_LENGTH + BITMAP_LENGTH];
			Arrays.fill (bitflags, false);
		} else
		{
			if (tpduflag)
				TPDU_LENGTH = 5;
			else
				TPDU_LENGTH = 0;
			// The header is recomputed before the bitmap is read, so bitIsSet looks 5 bytes
			// further in when a TPDU is present.
			rebuildHeader ();
			// For example, with a TPDU the message needs at least 15 bytes, and without one at
			// least 10.
			if (msg.length < DATA_OFFSET)
				throw new HypercomIsoFormatException ("IsoMsg.BindData: message is shorter than its header.", 0);
			// The array is shared with the caller here as well, not copied.
			this.msg = msg;
			for (int i = 1; i < bitflags.length; i++) {
				if (bitIsSet (i))
					bitflags[i] = true;
				else
					bitflags[i] = false;
			}

		}
		// If count() throws on a truncated field, msg and bitflags already describe the new
		// message while offsets are only partly filled.
		count ();
	}

	/**
	 * These header sizes and offsets belong to each instance, so BindData changes the header layout
	 * of this IsoMsg alone.
	 */
	private int TPDU_LENGTH = 0;
	/**
	 * These start with no TPDU: type at 0, bitmap at 2, data at 10, bit offset 16. With a 5-byte
	 * TPDU, rebuildHeader makes them 5, 7, 15 and 56.
	 */
	private int MESSAGE_TYPE_OFFSET = TPDU_LENGTH;
	/**
	 * Only TPDU_LENGTH varies between layouts. The two lengths here are never reassigned, and only
	 * rebuildHeader recomputes the offsets.
	 */
	private int MESSAGE_TYPE_LENGTH = 2;
	private int BITMAP_OFFSET = TPDU_LENGTH + MESSAGE_TYPE_LENGTH;
	private int BITMAP_LENGTH = 8;
	private int DATA_OFFSET = TPDU_LENGTH + MESSAGE_TYPE_LENGTH + BITMAP_LENGTH;
	private int BIT_OFFSET = (TPDU_LENGTH + MESSAGE_TYPE_LENGTH) * 8;

	/**
	 * The five TPDU accessors use fixed indexes 0 to 4. They address the TPDU only after BindData
	 * has set a 5-byte TPDU; otherwise the same indexes fall on the message type and bitmap.
	 */
	public void setTpduId (byte id) {
		msg[TPDU_ID_INDEX] = id;
	}

	public byte getTpduId () {
		return msg[TPDU_ID_INDEX];
	}

	/**
	 * A non-null dest must have at least two bytes, and only the first two are written.
	 */
	public void setTpduDestination (byte[] dest) {
		if (dest == null)
			return;
		msg[TPDU_DEST_INDEX_0] = dest[0];
		msg[TPDU_DEST_INDEX_1] = dest[1];
	}

	public void setTpduDestination (int dest) {
		// The int is written as two BCD bytes in the destination slots.
		byte[] bcd = Convert.toBcd (dest, 2);
		msg[TPDU_DEST_INDEX_0] = bcd[0];
		msg[TPDU_DEST_INDEX_1] = bcd[1];
	}

	/**
	 * Returns a new two-byte copy, so changing it leaves the message as it was.
	 */
	public byte[] getTpduDestination () {
		byte[] dest = new byte[2];
		dest[0] = msg[TPDU_DEST_INDEX_0];
		dest[1] = msg[TPDU_DEST_INDEX_1];
		return dest;
	}

	public void setTpduSource (byte[] src) {
		if (src == null)
			return;
		msg[TPDU_SRC_INDEX_0] = src[0];
		msg[TPDU_SRC_INDEX_1] = src[1];
	}

	public void setTpduSource (int src) {
		byte[] bcd = Convert.toBcd (src, 2);
		msg[TPDU_SRC_INDEX_0] = bcd[0];
		msg[TPDU_SRC_INDEX_1] = bcd[1];
	}

	public byte[] getTpduSource () {
		byte[] src = new byte[2];
		src[0] = msg[TPDU_SRC_INDEX_0];
		src[1] = msg[TPDU_SRC_INDEX_1];
		return src;
	}

	/**
	 * Both pairs are copied out before either is written, so the second write cannot read a value
	 * the first one has just changed.
	 */
	public void swapTpduSourceAndDestination () {
		byte[] source = getTpduDestination ();
		byte[] dest = getTpduSource ();
		setTpduSource (source);
		setTpduDestination (dest);
	}

	/**
	 * Returns the live array, not a copy. A later setDataField that changes a field's size swaps
	 * in a new array, and a reference taken earlier then still holds the old bytes.
	 */
	public byte[] getData () {
		return this.msg;
	}

	/**
	 * Rejects null or any length other than two and returns false, leaving the message unchanged.
	 */
	protected boolean setRawMsgType (byte[] type) {
		if (type == null)
			return false;
		if (type.length != MESSAGE_TYPE_LENGTH)
			return false;

		System.arraycopy (type, 0, msg, MESSAGE_TYPE_OFFSET, MESSAGE_TYPE_LENGTH);
		return true;
	}


	public void setMessageType (int type) {

		// A type outside 100 to 10000 is rejected before any byte is written, so the old type
		// stays in place.
		if ((type >= 100) && (type <= 10000)) {
			byte[] bcd = Convert.toBcd (type, 2); //2 bytes (4 digits) required to hold value
			msg[MESSAGE_TYPE_OFFSET] = bcd[0];
			msg[MESSAGE_TYPE_OFFSET + 1] = bcd[1];
		} else
			throw new IllegalArgumentException ("invalid type (" + type + ") in IsoMsg.setMessageType()");
	}

	public int getMessageType () {

		// Two BCD bytes hold four digits. For example, bytes 0x02 and 0x10 give 210.
		byte[] bcd = new byte[MESSAGE_TYPE_LENGTH];   //length will be two since we  want four digits back the two bytes we hold them in
		bcd[0] = msg[MESSAGE_TYPE_OFFSET];
		bcd[1] = msg[MESSAGE_TYPE_OFFSET + 1];

		return (int) Convert.toLong (bcd);
	}

	//returns a copy of the bitmap
	public byte[] getBitMap () {
		// Returns a copy; writing to it does not change the message or bitflags.
		byte[] bitmap = new byte[BITMAP_LENGTH];
		System.arraycopy (msg, BITMAP_OFFSET, bitmap, 0, BITMAP_LENGTH);
		return bitmap;
	}

	/**
	 * The flags are refreshed from the new bitmap, but offsets are not recounted. count() must run
	 * before any field is read or written through offsets.
	 */
	protected boolean setBitmap (byte[] bitMap) {
		if (bitMap == null)
			return false;
		if (bitMap.length != BITMAP_LENGTH)
			return false;

		System.arraycopy (bitMap, 0, msg, BITMAP_OFFSET, BITMAP_LENGTH);
		for (int i = 0; i < bitflags.length; i++) {
			if (bitIsSet (i))
				bitflags[i] = true;
			else
				bitflags[i] = false;

		}
		return true;
	}


	//initializes offsets by counting offsets of each field set in bitflags
	protected void count () throws HypercomIsoFormatException {
		// No field uses bit 0, so its offset stays -1. This also lets setDataField's forward scan
		// skip index 0.
		offsets[0] = -1; //the 0th field is nothing -- no data, so initialize it to -1

		// Offsets are absolute positions in msg, so with a TPDU the first field starts at 15
		// instead of 10.
		int cursor = DATA_OFFSET;
		for (int i = 1; i < bitflags.length; i++) {
			if (bitflags[i]) {
				offsets[i] = cursor;
				int length = 0;

				// The prefix bytes are checked before they are read: one byte for PANVAR and
				// LLVAR, two for LLLVAR.
				if (cursor >= msg.length || (LENGTHS[i] == LLLVAR && cursor + 1 >= msg.length))
					throw new HypercomIsoFormatException ("IsoMsg.count: Field " + i + " starts beyond the end of the message.", i);

				switch (LENGTHS[i]) {
					case PANVAR:
						// The first byte holds the digit count in BCD. For example, 0x16 means 16
						// digits, which is 8 bytes plus the count byte, 9 in all; 0x19 means 19
						// digits, which is 10 bytes plus 1, 11 in all.
						length = ((msg[cursor] & 0xf0) >>> 4) * 10 + (msg[cursor] & 0xf);
						length = (length / 2) + (length & 1);   //find out how many bytes long it is (ie.  two len digits, no pad bytes gives two bytes len)
						length++;                            //add one for the len bytes
						break;
					case LLLVAR:
						// The count is three BCD digits: the low nibble of the first byte, then
						// both nibbles of the second. For example, 0x01 0x23 gives 123 data bytes
						// plus the 2 prefix bytes, 125 in all.
						length = ((msg[cursor] & 0x0f) * 100) + (((msg[cursor + 1] & 0xf0) >>> 4) * 10) + (msg[cursor + 1] & 0x0f) + 2;
						break;
					case LLVAR:
						// The count is two BCD digits. For example, 0x76 gives 76 data bytes plus
						// the count byte, 77 in all.
						length = ((msg[cursor] & 0xf0) >>> 4) * 10 + (msg[cursor] & 0xf) + 1;
						break;
					default:
						//the issue number field is always two bytes long
						if (i == 23) {
							LENGTHS[i] = 2;
						}
						// A field whose LENGTHS entry was never filled in the static block holds
						// 0. If its bit is set, count() throws instead of guessing a length.
						if (LENGTHS[i] > 0) //if its a normal field (not llvar or lllvar, etc.)
							length = LENGTHS[i];
						else {
							//if none of the above were true, then the field (bit) value is not recognized
							throw new HypercomIsoFormatException ("IsoMsg.count: Invalid length for field " + i + ".", i);
						}
						break;


				}

				// Stops the walk before a later field could be placed past the end of the array.
				if (cursor + length > msg.length)
					throw new HypercomIsoFormatException ("IsoMsg.count: Field " + i + " exceeds the message length.", i);

				// Fields lie back to back with no gaps, so each field starts where the previous
				// one ends.
				cursor += length;
			} else {
				// Both getOffset and setDataField's next-field search treat -1 as absent.
				offsets[i] = -1;  //if there is no data in the field, its offset is -1
			}
		}
	}

	/**
	 * Returns a new array with the whole field, including any length prefix, or null when the bit
	 * is not set. Typed getters strip the prefix themselves.
	 */
	public byte[] getDataField (int bit) {
		if (bit < 1 || bit > 64)
			throw new IllegalArgumentException ("IsoMsg.getDataField() bit parameter ( " + bit + ") was outside the range [1, 64].");

		byte[] field = null;
		byte[] bcd = null;

		if (bitflags[bit]) {
			int length = 0;
			// A fixed field's length comes straight from LENGTHS. A variable field's length is
			// rebuilt from its prefix, the same way count() works it out by hand.
			if (LENGTHS[bit] > 0)
				length = LENGTHS[bit];
			else if (LENGTHS[bit] == LLVAR) {
				bcd = new byte[1];
				System.arraycopy (msg, offsets[bit], bcd, 0, bcd.length);
				// Convert.toLong turns the one-byte prefix into the count, and the prefix byte is
				// added so it is copied too.
				length = (int) Convert.toLong (bcd) + bcd.length;
			} else if (LENGTHS[bit] == LLLVAR) {
				bcd = new byte[2];
				System.arraycopy (msg, offsets[bit], bcd, 0, bcd.length);
				bcd[0] &= 0xf; //bitmask off the upper four bits b/c lllvar bit 0 is 0
				length = (int) Convert.toLong (bcd) + bcd.length;
			} else if (LENGTHS[bit] == PANVAR) {
				bcd = new byte[1];
				System.arraycopy (msg, offsets[bit], bcd, 0, bcd.length);
				length = (int) Convert.toLong (bcd);
				// The digit count is turned into packed bytes, with an odd count rounded up, and
				// the count byte is added back, as in count().
				length = (length / 2) + (length & 1);
				length++;                            //this will be the len byte

			} else {
				throw new RuntimeException ("IsoMsg.getDataField(): invalid value in LENGTHS array for field " + bit);
			}

			// The length is checked against the array before it is copied.
			if (length < 0 || offsets[bit] + length > msg.length)
				throw new HypercomIsoFormatException ("IsoMsg.getDataField: field " + bit + " exceeds the message length.", bit);

			//allocate an array to hold the data, and copy the data into it.
			field = new byte[length];
			System.arraycopy (msg, offsets[bit], field, 0, length);
		}

		return field;
	}

	/**
	 * Sets the msg field to be the specified value.  Note that if the new data is longer than
	 * a previously set field, this method will expand the msg array.
	 */
	public void setDataField (int bit, byte[] value) {
		// A null value is ignored, so the field keeps its old content or stays absent.
		if (value == null)
			return;
		if (bit < 1 || bit > 64)
			throw new IllegalArgumentException ("IsoMsg.setDataField() bit parameter ( " + bit + ") was outside the range [1, 64].");

		byte[] bcd = null;
		// The value must be the full encoded field, including any length prefix, because count()
		// reads the prefix back from the stored bytes.
		if (bitflags[bit]) {            //if the field to be set has been set, overwrite the old
			if (LENGTHS[bit] > 0) {      //if it is a normal field, copy data
				// Exactly LENGTHS[bit] bytes are copied. A shorter value throws from
				// System.arraycopy, and any extra bytes are dropped.
				System.arraycopy (value, 0, msg, offsets[bit], LENGTHS[bit]);
				count (); //no offsets changed
				return;
			} else if (LENGTHS[bit] < 0) {    // if it has a varaible length
				int length = 0;
				if (LENGTHS[bit] == LLVAR) {
					bcd = new byte[1];
					System.arraycopy (msg, offsets[bit], bcd, 0, bcd.length);
					length = (int) Convert.toLong (bcd) + bcd.length;
				} else if (LENGTHS[bit] == LLLVAR) {
					bcd = new byte[2];
					System.arraycopy (msg, offsets[bit], bcd, 0, bcd.length);
					bcd[0] &= 0xf; //bitmask off the upper four bits b/c lllvar bit 0 is 0
					length = (int) Convert.toLong (bcd) + bcd.length;
				} else if (LENGTHS[bit] == PANVAR) {
					bcd = new byte[1];
					System.arraycopy (msg, offsets[bit], bcd, 0, bcd.length);
					length = (int) Convert.toLong (bcd);
					length = (length / 2) + (length & 1);
					length++;
				}

				//if the new data is the same lenth
				if (length == value.length) {
					//then copy it into place
					System.arraycopy (value, 0, msg, offsets[bit], length);
					count ();
					return;
				} else {
					//otherwise, we must expand the msg array to hold the new data
					byte[] oldmsg = new byte[msg.length]; //copy the old data to oldmsg
					// The old bytes are kept aside because msg is about to be replaced by a larger
					// or smaller array.
					System.arraycopy (msg, 0, oldmsg, 0, msg.length);

					//expand msg
					msg = new byte[oldmsg.length + (value.length - length)];


					//put in the old data up to the field to be set
					System.arraycopy (oldmsg, 0, msg, 0, offsets[bit]);

					//put in the new data
					System.arraycopy (value, 0, msg, offsets[bit], value.length);

					//find the next bit that has data
					int nextbit = bit + 1;
					// Starts after the changed field and skips absent fields, whose offsets are
					// -1, to find where the old tail starts.
					while (nextbit < offsets.length && offsets[nextbit] == -1)
						nextbit++;

					//put in the rest of the old data, unless the field was the last one
					if (nextbit != offsets.length) {
						// Later fields land right after the new value, shifted by the size
						// difference.
						int nextoffset = offsets[bit] + value.length;
						System.arraycopy (oldmsg, offsets[nextbit], msg, nextoffset, oldmsg.length - offsets[nextbit]);
					}
					count ();
					return;

				}
			} else  //if the length was zero
			{
				throw new RuntimeException ("IsoMsg.setDataField(): invalid value in the LENGTHS array for field " + bit);
			}
		} else { //if the bit has not been set, insert just before the next set bit

			//make new array with room for value
			byte[] oldmsg = msg;
			// The array grows by the full value length, because the field takes no space before it
			// is inserted.
			msg = new byte[oldmsg.length + value.length];

			//insert data before next set bit -- be sure to not continue past array index
			int nextbit = bit;
			// Reaching index 65 throws ArrayIndexOutOfBoundsException, which means no higher field
			// is set, so the value is appended at the end.
			try {
				while (true) {
					if (offsets[++nextbit] != -1)
						break;
				}
			} catch (ArrayIndexOutOfBoundsException aioobe) {
				//no later set field -- so insert at end

				System.arraycopy (oldmsg, 0, msg, 0, oldmsg.length);
				System.arraycopy (value, 0, msg, oldmsg.length, value.length);

				// The bit is set before count() so that the walk includes the new field and places
				// it correctly.
				setBit (bit);
				count ();
				return;
			}

			//copy up to next set bit
			System.arraycopy (oldmsg, 0, msg, 0, offsets[nextbit]);
			//insert value

			System.arraycopy (value, 0, msg, offsets[nextbit], value.length);

			//copy in rest
			int nextoffset = offsets[nextbit] + value.length;
			// The value takes the next set field's old position, and everything from that field on
			// shifts right by the value's length. For example, inserting field 4 into a message
			// that holds fields 3 and 11 puts it where field 11 began.
			System.arraycopy (oldmsg, offsets[nextbit], msg, nextoffset, oldmsg.length - offsets[nextbit]);

			//flip bit flag
			setBit (bit);

			count ();
			return;
		}
	}


	/**
	 * Bit 1 is the top bit of the first bitmap byte. Without a TPDU, BIT_OFFSET is 16, so bit 11
	 * becomes index 10, byte (10+16)/8 = 3 and position 2, with mask 0x20.
	 */
	public boolean bitIsSet (int bit) {
		bit--;  //since bitmaps start with bit 1 instead of bit 0, decrement it

		int byteNumber = (bit + BIT_OFFSET) / 8;

		// BIT_OFFSET is always a multiple of 8, so bit % 8 gives the same position as (bit +
		// BIT_OFFSET) % 8.
		int position = bit % 8;
		int mask = 0x80 >>> position;
		if ((msg[byteNumber] & mask) != 0)
			return true;
		else
			return false;
	}

	public void setPan (String pan) {
		setPanField (pan);
	}

	//falls back to track 2 and then track 1 when the PAN field is not present
	public String getPan () {
		String pan = getPanField ();
		if (pan == null) {
			Track2 track2 = getTrack2 ();
			if (track2 != null) {
				pan = track2.getPan ();
			} else {
				byte[] track1 = getTrack1 ();
				if (track1 != null) {
					boolean found = false;
					int i;
					// Finds the first '^' in the track 1 bytes.
					for (i = 0; i < track1.length; i++) {
						if (track1[i] == '^') {
							found = true;
							break;
						}
					}
					// The PAN is taken as the bytes from index 1 up to the separator. For example,
					// with '^' at index 17, bytes 1 to 16 are returned. A separator at index 0, or
					// no separator at all, leaves pan null.
					if (found && i > 0) {
						//skip the format code in front of the PAN
						byte[] tempPan = new byte[i - 1];
						System.arraycopy (track1, 1, tempPan, 0, i - 1);
						pan = new String (tempPan);
					}
					return pan;
				}
			}
		}
		return pan;
	}

	/**
	 * Field 45 is LLVAR, so its single length byte is dropped and only the track bytes are
	 * returned. The result is null when the field is absent.
	 */
	public byte[] getTrack1 () {
		byte[] track1 = null;
		byte[] data = getDataField (45);
		if (data != null) {
			track1 = new byte[data.length - 1];
			System.arraycopy (data, 1, track1, 0, data.length - 1);
		}
		return track1;
	}

	/**
	 * The PANVAR count byte is removed, and the packed digits are turned into text by
	 * Convert.toAsciiLj.
	 */
	public String getPanField () {
		String pan = null;
		byte[] raw = getDataField (2);
		if (raw != null) {
			byte[] bcd = new byte[raw.length - 1];
			System.arraycopy (raw, 1, bcd, 0, bcd.length);
			byte[] ascii = Convert.toAsciiLj (bcd);
			pan = new String (ascii);
		}
		return pan;
	}

	public void setPanField (String pan) {
		if (pan == null)
			return;
		// The digit count comes from the text length, so pan should hold digits only.
		byte[] ascii = pan.getBytes ();
		byte[] bcd = Convert.toBcdLj (ascii);
		byte[] raw = new byte[bcd.length + 1];
		System.arraycopy (bcd, 0, raw, 1, bcd.length);
		// For example, a 16-digit PAN gives a count byte of (16/10 << 4) | (16 % 10) = 0x16.
		int length = ascii.length;
		//the first byte holds the digit count as two BCD digits
		raw[0] = (byte) (length / 10 << 4);
		raw[0] |= length % 10;
		setDataField (2, raw);
	}

	/**
	 * The three parts are written as one BCD byte each into the three bytes of field 3.
	 */
	public void setProcessingCode (int code, int account, int control) {
		if (code < 0 || code > 99999)
			throw new IllegalArgumentException ("Processing code (" + code + " ) out of range [0,99]");
		if (account < 0 || account > 99999)
			throw new IllegalArgumentException ("Account code (" + account + ") out of range [0,99]");
		if (control < 0 || control > 99)
			throw new IllegalArgumentException ("Flow Control Code (" + control + ") out of range [0,99]");

		byte[] proc = new byte[3];
		proc[0] = Convert.toBcd (code, 1)[0];
		proc[1] = Convert.toBcd (account, 1)[0];
		proc[2] = Convert.toBcd (control, 1)[0];
		// Field 3 is fixed at 3 bytes, so an existing value is overwritten in place, and a missing
		// one is inserted before the next set field.
		setDataField (3, proc);
	}

	public byte[] getProcessingCode () {
		return getDataField (3);
	}

	/**
	 * The first byte is read as two BCD digits. For example, bytes 0x31 0x00 0x00 give processing
	 * type 31; -1 means field 3 is absent.
	 */
	public int getProcessingType () {
		int type = -1;
		byte[] bcd = getDataField (3);
		if (bcd != null)
			type = ((bcd[0] & 0xf0) >>> 4) * 10 + (bcd[0] & 0xf);
		return type;
	}

	/**
	 * The account and flow-control bytes are read first, so only the type byte changes. When field
	 * 3 is absent, both are written as 0.
	 */
	public void setProcessingType (int code) {
		if (code < 0 || code > 999999)
			throw new IllegalArgumentException ("Processing code (" + code + ") must be in the range [0, 99]");

		byte[] bcd = getDataField (3);
		if (bcd == null)
			setProcessingCode (code, 0, 0);
		else
			setProcessingCode (code, getAccountCode (), getFlowControl ());
	}

	public byte[] GetMessage () {
		return msg;
	}

	public int getAccount () {
		return getAccountCode ();
	}

	public int getAccountCode () {
		int acct = -1;
		byte[] bcd = getDataField (3);
		if (bcd != null)
			acct = ((bcd[1] & 0xf0) >>> 4) * 10 + (bcd[1] & 0xf);
		return acct;
	}

	public void setAccountCode (int code) {
		if (code < 0 || code > 99)
			throw new IllegalArgumentException ("Account code (" + code + ") must be in the range [0, 99]");

		// The other two bytes are preserved in the same way as in setProcessingType.
		byte[] bcd = getDataField (3);
		if (bcd == null)
			setProcessingCode (0, code, 0);
		else
			setProcessingCode (getProcessingType (), code, getFlowControl ());
	}

	public int getFlowControl () {
		int flowControl = -1;
		byte[] bcd = getDataField (3);
		if (bcd != null)
			flowControl = ((bcd[2] & 0xf0) >>> 4) * 10 + (bcd[2] & 0xf);
		return flowControl;
	}

	public void setFlowControl (int code) {
		if (code < 0 || code > 99)
			throw new IllegalArgumentException ("Flow Control code (" + code + ") must be in the range [0, 99]");

		byte[] bcd = getDataField (3);
		if (bcd == null)
			setProcessingCode (0, 0, code);
		else
			setProcessingCode (getProcessingType (), getAccountCode (), code);
	}

	public boolean isInitializeCommand () {
		boolean b = false;
		byte[] bcd = getDataField (3);
		if (bcd != null)
			b = (bcd[2] & 4) != 0;
		return b;
	}

	public boolean isForceCloseBatchRequest () {
		boolean b = false;
		byte[] bcd = getDataField (3);
		if (bcd != null)
			b = (bcd[2] & 2) != 0;
		return b;
	}

	public boolean hasMoreMessages () {
		boolean b = false;
		byte[] bcd = getDataField (3);
		if (bcd != null)
			b = (bcd[2] & 1) != 0;
		return b;
	}

	public void setMoreMessages (boolean more) {
		byte[] bcd = getDataField (3);
		// Only the low bit of the third byte changes. When field 3 is absent, bcd stays null and
		// setDataField does nothing.
		if (bcd != null)
			bcd[2] = (byte) (more ? bcd[2] | 1 : bcd[2] & ~1);
		setDataField (3, bcd);
	}

	public void setTransactionAmount (long amount) {
		// Six BCD bytes hold 12 digits, which is why 999999999999 is the largest amount accepted.
		if (amount > 999999999999L || amount < 0)
			throw new IllegalArgumentException ("Transaction amount overflow: " + amount);

		byte[] amt = Convert.toBcd (amount, LENGTHS[4]);
		setDataField (4, amt);
	}

	public long getTransactionAmount () {
		// -1 means field 4 is absent. Since setTransactionAmount accepts only values of 0 or more,
		// -1 cannot be a stored amount.
		long amount = -1;
		byte[] bcd = getDataField (4);
		if (bcd != null)
			amount = Convert.toLong (bcd);
		return amount;
	}

	public void setStan (int stan) {
		// Three BCD bytes hold six digits, so the trace number runs from 0 to 999999.
		if (stan > 999999 || stan < 0)
			throw new IllegalArgumentException ("System Trace Audit Number out of range: " + stan);

		byte[] bcd = Convert.toBcd (stan, LENGTHS[11]);
		setDataField (11, bcd);
	}

	public void setStan (String stan) {
		if (stan == null)
			return;
		if (stan.length () > 6)
			throw new IllegalArgumentException ("System Trace Audit Number, " + stan + ", too long (" + stan.length ()
					+ ".  It can be at most 6 digits long.");

		// The digit text is packed into LENGTHS[11] = 3 bytes by Convert.toBcd.
		byte[] bcd = Convert.toBcd (stan.getBytes (), LENGTHS[11]);
		setDataField (11, bcd);
	}

	public int getStan () {
		// -1 means field 11 is absent.
		int stan = -1;
		byte[] bcd = getDataField (11);
		if (bcd != null)
			stan = (int) Convert.toLong (bcd);
		return stan;
	}

	public void setTimeAndDate () {
		// Takes the current clock in the default time zone and passes it to the Calendar overload.
		Calendar cal = Calendar.getInstance ();
		Date now = new Date ();
		now.setTime (System.currentTimeMillis ());
		cal.setTime (now);
		setTimeAndDate (cal);
	}

	public void setTimeAndDate (Calendar cal) {
		if (cal == null)
			return;

		// Calendar.MONTH counts from 0, so 1 is added to get the month number.
		int mon = cal.get (Calendar.MONTH) + 1;
		int day = cal.get (Calendar.DAY_OF_MONTH);
		int hour = cal.get (Calendar.HOUR_OF_DAY);
		int min = cal.get (Calendar.MINUTE);
		int sec = cal.get (Calendar.SECOND);

		//time as BCD hhmmss
		byte[] time = new byte[3];
		// The arrays start zeroed, so OR-ing in the two nibbles builds each BCD byte. For example,
		// 14:05:09 gives 0x14 0x05 0x09.
		time[0] |= hour / 10 << 4;
		time[0] |= hour % 10;
		time[1] |= min / 10 << 4;
		time[1] |= min % 10;
		time[2] |= sec / 10 << 4;
		time[2] |= sec % 10;
		setDataField (12, time);

		//date as BCD MMdd
		byte[] date = new byte[2];
		// For example, 7 March gives 0x03 0x07. No year is stored.
		date[0] |= mon / 10 << 4;
		date[0] |= mon % 10;
		date[1] |= day / 10 << 4;
		date[1] |= day % 10;
		setDataField (13, date);
	}

	public void setTransactionTime (String time) {
		if (time == null)
			return;
		// The text is packed as given, for example "140509" for field 12, so it must have as many
		// digits as the fixed field holds.
		setDataField (12, Convert.toBcd (time.getBytes ()));
	}

	public void setTransactionDate (String date) {
		if (date == null)
			return;
		setDataField (13, Convert.toBcd (date.getBytes ()));
	}

	//the year is taken from the current date since the message carries none
	public Calendar getTransactionDateAndTime () {
		// getInstance supplies the current year, since fields 12 and 13 carry none.
		Calendar cal = Calendar.getInstance ();
		byte[] b = getDataField (13);
		if (b == null)
			return null;
		int month = ((b[0] & 0xf0) >>> 4) * 10 + (b[0] & 0xf);
		int day = ((b[1] & 0xf0) >>> 4) * 10 + (b[1] & 0xf);

		b = getDataField (12);
		if (b == null)
			return null;
		int hour = ((b[0] & 0xf0) >>> 4) * 10 + (b[0] & 0xf);
		int minute = ((b[1] & 0xf0) >>> 4) * 10 + (b[1] & 0xf);
		int second = ((b[2] & 0xf0) >>> 4) * 10 + (b[2] & 0xf);

		cal.set (cal.get (Calendar.YEAR), month - 1, day, hour, minute, second);
		// cal.set leaves the milliseconds from getInstance in place, so they are cleared to get
		// whole seconds.
		cal.clear (Calendar.MILLISECOND);
		return cal;
	}

	public String getTransactionTime () {
		String time = null;
		byte[] bcd = getDataField (12);
		if (bcd != null)
			time = new String (Convert.toAsciiAll (bcd));
		return time;
	}

	public String getTransactionDate () {
		String date = null;
		byte[] bcd = getDataField (13);
		if (bcd != null)
			date = new String (Convert.toAsciiAll (bcd));
		return date;
	}

	public void setExpirationDate (String expDate) {
		if (expDate == null)
			return;
		byte[] ascii = expDate.getBytes ();
		// The text is packed into LENGTHS[14] = 2 bytes, which hold four digits.
		byte[] bcd = Convert.toBcd (ascii, LENGTHS[14]);
		setDataField (14, bcd);
	}

	//falls back to track 2 and then track 1 when the expiration date field is not present
	public String getExpirationDate () {
		String expDate = getExpirationDateField ();
		if (expDate == null) {
			Track2 track2 = getTrack2 ();
			if (track2 != null) {
				expDate = track2.getExpirationDate ();
			} else {
				byte[] track1 = getTrack1 ();
				if (track1 != null) {
					boolean found1 = false;
					boolean found2 = false;
					int i;
					//the expiration date follows the second separator
					for (i = 0; i < track1.length; i++) {
						if (track1[i] == '^') {
							if (found1) {
								found2 = true;
								break;
							}
							found1 = true;
						}
					}
					// The bounds check needs room for the separator plus four bytes after it;
					// otherwise expDate stays null.
					if (found2 && i + 5 <= track1.length) {
						byte[] tempExp = new byte[4];
						System.arraycopy (track1, i + 1, tempExp, 0, 4);
						expDate = new String (tempExp);
					}
					return expDate;
				}
			}
		}
		return expDate;
	}

	public String getExpirationDateField () {
		String expDate = null;
		byte[] bcd = getDataField (14);
		if (bcd != null) {
			byte[] ascii = Convert.toPaddedAscii (bcd);
			expDate = new String (ascii);
		}
		return expDate;
	}

	/**
	 * Returns -1 without reading the message.
	 */
	public int getAcquirerCountryCode () {
		return -1;
	}

	public void setPosEntryMode (boolean manualEntry, boolean pinCapable) {
		// Manual entry maps to POS_ENTRY_MANUAL (1) and otherwise to POS_ENTRY_MAGNETIC_STRIPE
		// (2). PIN capable maps to PIN_ENTRY_CAPABILITY (1) and otherwise to PIN_ENTRY_NONE (2).
		setPosEntryMode (manualEntry ? 1 : 2, pinCapable ? 1 : 2);
	}

	public void setPosEntryMode (int entry, int pin) {
		if (entry != 0 && entry != 1 && entry != 2)
			throw new IllegalArgumentException ("entry mode argument (" + entry + ") must be in the range [0,2.");
		if (pin != 0 && pin != 1 && pin != 2)
			throw new IllegalArgumentException ("pin capability argument (" + pin + ") must be in the range [0,2.");

		byte[] temp = new byte[LENGTHS[22]];
		temp[0] = 0;
		// The first byte is zero, the entry mode goes in the high nibble of the second byte and
		// the PIN capability in its low nibble. For example, manual entry with no PIN gives 0x00
		// 0x12.
		temp[1] = (byte) (entry << 4);
		temp[1] |= (byte) pin;
		setDataField (22, temp);
	}

	public int getEntryMode () {
		int entry = -1;
		byte[] bcd = getDataField (22);
		if (bcd != null) {
			// The entry mode is rebuilt from the low nibble of the first byte and the high nibble
			// of the second. For example, 0x00 0x12 gives 1; any value other than 1, 2 or 3 is
			// reported as 0.
			entry = (bcd[0] & 0xf) << 4 | (bcd[1] & 0xf0) >>> 4;
			if (entry == 1)
				entry = 1;
			else if (entry == 2)
				entry = 2;
			else if (entry == 3)
				entry = 3;
			else
				entry = 0;
		}
		return entry;
	}

	public int getPinCapability () {
		int pin = -1;
		byte[] bcd = getDataField (22);
		if (bcd != null) {
			// Only the low nibble of the second byte is read. Values other than 1 and 2 are
			// reported as 0, and -1 means field 22 is absent.
			pin = bcd[1] & 0xf;
			if (pin == 1)
				pin = 1;
			else if (pin == 2)
				pin = 2;
			else
				pin = 0;
		}
		return pin;
	}

	public int getIssueNumber () {
		int issueNumber = -1;
		byte[] num = getDataField (23);
		if (num != null)
			issueNumber = convert (num);
		return issueNumber;
	}

	public void setIssueNumber (String issuenum) {
		// A null string passes this check and is stored as the empty form 0x0F 0xFF by
		// convert(String).
		if (issuenum != null && issuenum.length () > LENGTHS[23])
			throw new IllegalArgumentException ("Invalid issue number: " + issuenum + ".  It can be at most "
					+ LENGTHS[23] + " digits long.");
		setDataField (23, convert (issuenum));
	}

	public void setIssueNumber (int issuenum) {
		if (issuenum < 0 || issuenum > 99)
			throw new IllegalArgumentException ("Invalid issue number, " + issuenum + ".  It must be between 0 and 99.");
		setDataField (23, convert (issuenum));
	}

	public void setIssueNumber (byte[] issuenum) {
		// Raw bytes must already be in the field's two-byte form.
		if (issuenum.length != LENGTHS[23])
			throw new IllegalArgumentException ("Invalid issue number, " + issuenum + ".  It must be between 0 and 99.");
		setDataField (23, issuenum);
	}

	//single digit numbers are stored in the upper nibble and padded with 0xF; the second byte is always 0xFF
	private byte[] convert (int issuenum) {
		int len = LENGTHS[23];
		byte[] num = new byte[len];
		num[1] = (byte) 0xFF;
		num[0] = Convert.toBcd (issuenum, 1)[0];
		// A one-digit number moves into the high nibble and is padded with 0xF. For example, 5
		// becomes 0x05, then 0x5F; 12 stays 0x12.
		if ((num[0] & 0xf0) == 0) {
			num[0] <<= 4;
			num[0] |= 0xf;
		}
		return num;
	}

	private byte[] convert (String issuenum) {
		int len = LENGTHS[23];
		byte[] num = new byte[len];
		num[1] = (byte) 0xFF;
		try {
			num[0] = Convert.toBcd (Integer.parseInt (issuenum), 1)[0];
			if ((num[0] & 0xf0) == 0) {
				num[0] <<= 4;
				num[0] |= 0xf;
			}
		} catch (NumberFormatException nfe) {
			// Text that is not a number, or null, is stored as 0x0F with the 0xFF second byte.
			num[0] = 0x0F;
		} catch (NullPointerException npe) {
			num[0] = 0x0F;
		}
		return num;
	}

	private int convert (byte[] issuenum) {
		if (issuenum.length != LENGTHS[23])
			throw new IllegalArgumentException ("issue number length (" + issuenum.length + ") must be "
					+ LENGTHS[23] + " bytes.");
		// Stored bytes with a second byte other than 0xFF are rejected with an exception.
		if (issuenum[1] != (byte) 0xFF)
			throw new IllegalArgumentException ("issue number's 2nd byte (" + issuenum[1] + ") must be 0xFF.");

		int nibble = (byte) (issuenum[0] & 0xf);
		int num = 0;
		// A low nibble of 0xF marks the one-digit form, so 0x5F gives 5. Otherwise the whole byte
		// is passed to Convert.toInt as two digits.
		if (nibble == 0xF) {
			num = (byte) ((issuenum[0] & 0xf0) >>> 4);
		} else {
			byte[] b = new byte[1];
			b[0] = issuenum[0];
			num = Convert.toInt (b);
		}
		return num;
	}

	public void setNII (int nii) {
		// Two BCD bytes hold the three NII digits.
		if (nii < 0 || nii > 999)
			throw new IllegalArgumentException ("NII invalid: " + nii + ".  Must be in range 0 - 999.");
		byte[] bcd = Convert.toBcd (nii, LENGTHS[24]);
		setDataField (24, bcd);
	}

	/**
	 * This and setERCNII write the same field 24 as setNII, so only one NII value can be held at a
	 * time.
	 */
	public void setFINANCIALNII (int nii) {
		if (nii < 0 || nii > 999)
			throw new IllegalArgumentException ("NII invalid: " + nii + ".  Must be in range 0 - 999.");
		byte[] bcd = Convert.toBcd (nii, LENGTHS[24]);
		setDataField (24, bcd);
	}

	public void setERCNII (int nii) {
		if (nii < 0 || nii > 999)
			throw new IllegalArgumentException ("NII invalid: " + nii + ".  Must be in range 0 - 999.");
		byte[] bcd = Convert.toBcd (nii, LENGTHS[24]);
		setDataField (24, bcd);
	}

	public int getNii () {
		// -1 means field 24 is absent. getercNii and getfinancialNii read the same field and
		// always return the same value as this method.
		int nii = -1;
		byte[] bcd = getDataField (24);
		if (bcd != null)
			nii = (int) Convert.toLong (bcd);
		return nii;
	}

	public int getercNii () {
		int ercnii = -1;
		byte[] bcd = getDataField (24);
		if (bcd != null)
			ercnii = (int) Convert.toLong (bcd);
		return ercnii;
	}

	public int getfinancialNii () {
		int financialnii = -1;
		byte[] bcd = getDataField (24);
		if (bcd != null)
			financialnii = (int) Convert.toLong (bcd);
		return financialnii;
	}

	public void setPosConditionCode (int code) {
		// One BCD byte holds two digits, so the range is 0 to 99.
		if (code < 0 || code > 99)
			throw new IllegalArgumentException ("POS Condition Code overflow: " + code);
		byte[] bcd = Convert.toBcd (code, 1);
		setDataField (25, bcd);
	}

	public int getPosConditionCode () {
		int code = -1;
		byte[] bcd = getDataField (25);
		if (bcd != null)
			code = (int) Convert.toLong (bcd);
		return code;
	}

	/**
	 * Returns null without reading the message.
	 */
	public String getAcquirerId () {
		return null;
	}

	public void setTrack2 (Track2 track2) {
		if (track2 == null)
			return;
		// Track2's bytes are stored as the whole PANVAR field, so they must start with the
		// digit-count byte.
		setDataField (35, track2.getData ());
	}

	public Track2 getTrack2 () {
		Track2 track2 = null;
		byte[] data = getDataField (35);
		// The whole field, including its count byte, is passed to Track2. null means field 35 is
		// absent.
		if (data != null)
			track2 = new Track2 (data);
		return track2;
	}

	public void setRrn (String rrn) {
		if (rrn == null)
			return;
		// The RRN must be exactly 12 characters and is stored as ASCII bytes.
		if (rrn.length () != LENGTHS[37])
			throw new IllegalArgumentException ("The rrn field (" + rrn + ") must be " + LENGTHS[37] + " bytes long.");
		byte[] b = rrn.getBytes ();
		setDataField (37, b);
	}

	public String getRrn () {
		String rrn = null;
		byte[] ascii = getDataField (37);
		if (ascii != null)
			rrn = new String (ascii);
		return rrn;
	}

	public void setAuthCode (String authCode) {
		if (authCode == null)
			return;
		// The authorization code must be exactly 6 characters.
		if (authCode.length () != LENGTHS[38])
			throw new IllegalArgumentException ("authorization code must be " + LENGTHS[38] + " characters long.");
		byte[] b = authCode.getBytes ();
		setDataField (38, b);
	}

	public String getAuthCode () {
		String code = null;
		byte[] ascii = getDataField (38);
		if (ascii != null)
			code = new String (ascii);
		return code;
	}

	public void setResponseCode (String respCode) {
		if (respCode == null)
			return;
		// The response code must be exactly 2 characters. Text such as "00" is stored as it is.
		if (respCode.length () != LENGTHS[39])
			throw new IllegalArgumentException ("response code must be " + LENGTHS[39] + " characters long.");
		byte[] b = respCode.getBytes ();
		setDataField (39, b);
	}

	public void setResponseCode (int respCode) {
		if (respCode < 0 || respCode > 99)
			throw new IllegalArgumentException ("response code must be in the range [0, 99].");
		//two ASCII digits
		byte[] b = new byte[2];
		// For example, 5 is stored as the ASCII digits "05".
		b[0] = (byte) ('0' + respCode / 10);
		b[1] = (byte) ('0' + respCode % 10);
		setDataField (39, b);
	}

	public String getResponseCode () {
		String code = null;
		byte[] ascii = getDataField (39);
		if (ascii != null)
			code = new String (ascii);
		return code;
	}

	public int getIntResponseCode () {
		int code = -1;
		byte[] b = getDataField (39);
		// The two bytes are read as ASCII digits. For example, "05" gives 5; -1 means the field is
		// absent or not 2 bytes long.
		if (b != null && b.length == 2)
			code = (b[0] - '0') * 10 + (b[1] - '0');
		return code;
	}

	public void setTerminalId (String termId) {
		if (termId == null)
			return;
		// Exactly eight characters are required for field 41.
		if (termId.length () != 8)
			throw new IllegalArgumentException ("Terminal ID (" + termId + ") must be " + LENGTHS[41] + " bytes long.");
		byte[] temp = termId.getBytes ();
		setDataField (41, temp);
	}

	public String getTerminalId () {
		String id = null;
		byte[] ascii = getDataField (41);
		if (ascii != null)
			id = new String (ascii);
		return id;
	}

	public void setCardAcquirerId (String merchantId) {
		if (merchantId == null)
			return;
		// Accepts 1 to 15 characters; shorter IDs are right-padded with spaces. For example,
		// "12345" is followed by 10 spaces.
		if (merchantId.length () < 1 || merchantId.length () > LENGTHS[42])
			throw new IllegalArgumentException ("Card Acquirer (merchant) id (" + merchantId + ") must be " + LENGTHS[42]
					+ " chacracters long. It has a length of " + merchantId.length ());

		//pad with spaces to the full field length
		byte[] temp = new byte[LENGTHS[42]];
		byte[] temp1 = merchantId.getBytes ();
		for (int i = 0; i < temp1.length; i++)
			temp[i] = temp1[i];
		for (int i = temp1.length; i < LENGTHS[42]; i++)
			temp[i] = ' ';
		setDataField (42, temp);
	}

	public String getCardAcceptorId () {
		String id = null;
		byte[] ascii = getDataField (42);
		// The padding spaces are trimmed off, so the value matches the text given to
		// setCardAcquirerId.
		if (ascii != null)
			id = new String (ascii).trim ();
		return id;
	}

	public String getCardAcceptorName () {
		String name = null;
		byte[] ascii = getDataField (43);
		// The 40 bytes are returned untrimmed, including any padding.
		if (ascii != null)
			name = new String (ascii);
		return name;
	}

	public void setTrack1 (Track1 track1) {
		if (track1 == null)
			return;
		// Track1's bytes are stored as the whole LLVAR field, so they must start with the length
		// byte that getTrack1 later strips.
		setDataField (45, track1.getData ());
	}

	public int getTransactionCurrencyCode () {
		return -1;
	}

	public byte[] getPinData () {
		// Returns the 8 raw PIN block bytes, or null when field 52 is absent.
		return getDataField (52);
	}

	public String getHexPinData () {
		String pin = null;
		byte[] bytes = getDataField (52);
		if (bytes != null) {
			StringBuffer sb = new StringBuffer ();
			for (int i = 0; i < bytes.length; i++) {
				// For example, byte 0x05 gives "5", which is padded to "05", and byte 0x9A gives
				// "ffffff9a", which is cut to "9a". The 8 bytes of field 52 give 16 hex
				// characters.
				String hex = Integer.toHexString (bytes[i]);
				if (hex.length () == 1)
					hex = "0" + hex;
				//negative bytes are sign extended, so keep only the last two digits
				if (hex.length () >= 2) {
					int length = hex.length ();
					hex = hex.substring (length - 2, length);
				}
				sb.append (hex);
			}
			pin = sb.toString ();
			return pin;
		}
		return pin;
	}

	public long getSecurityCtrlInfo () {
		long security = -1;
		byte[] bcd = getDataField (53);
		// Convert.toLong decodes all 8 bytes; -1 means field 53 is absent.
		if (bcd != null)
			security = Convert.toLong (bcd);
		return security;
	}

	public long getAdditionalAmounts () {
		byte[] b = getDataField (54);
		if (b == null)
			return 0;
		// The three-digit LLLVAR count is decoded as in count(), and the amount text follows the
		// two prefix bytes.
		int length = (b[0] & 0xf) * 100 + ((b[1] & 0xf0) >>> 4) * 10 + (b[1] & 0xf);
		// Only counts from 1 to 12 that fit inside the field are parsed. For example, prefix 0x00
		// 0x12 followed by "000000001000" gives 1000. Non-digit text makes Long.parseLong throw.
		if (length <= 12 && length >= 1 && length <= b.length - 2) {
			String amtString = new String (b, 2, length);
			return Long.parseLong (amtString);
		}
		return 0;
	}

	public long getOriginalAmount () {
		return -1;
	}

	public void setBatchNumber (int n) {
		if (n < 0 || n > 999999)
			throw new IllegalArgumentException ("batch number out of range: " + n);

		//two length bytes followed by six ASCII digits
		byte[] batch = new byte[8];
		// The bytes 0x00 0x06 form the LLLVAR count 6, so count() steps over 8 bytes for this
		// field.
		batch[0] = 0;
		batch[1] = 6;
		byte[] ascii = Convert.toAscii (n, 6);
		System.arraycopy (ascii, 0, batch, 2, ascii.length);
		setDataField (60, batch);
	}

	public int getBatchNumber () {
		int batchNumber = -1;
		byte[] batch = getDataField (60);
		// The six digits after the prefix are read as ASCII; -1 means the field is absent or
		// shorter than 8 bytes.
		if (batch != null && batch.length >= 8) {
			byte[] ascii = new byte[6];
			System.arraycopy (batch, 2, ascii, 0, 6);
			batchNumber = (int) Convert.toLongA (ascii);
		}
		return batchNumber;
	}

	public byte[] getField60 () {
		return getFieldN (60);
	}

	public void setField60 (Table table) {
		if (table == null)
			return;
		byte[] data = table.getBytes ();
		byte[] bytes = new byte[data.length + 2];
		System.arraycopy (data, 0, bytes, 2, data.length);
		// Two BCD bytes are placed in front of the table bytes as the LLLVAR count. For example,
		// 40 table bytes give a 42-byte field.
		byte[] bcd = Convert.toBcd (data.length, 2);
		System.arraycopy (bcd, 0, bytes, 0, bcd.length);
		setDataField (60, bytes);
	}

	public void setField60 (byte[] data) {
		setFieldN (data, 60);
	}

	//returns a copy of the field, including its length bytes
	public byte[] getFieldN (int N) {
		byte[] bytes = getDataField (N);
		byte[] data = null;
		if (bytes != null) {
			data = new byte[bytes.length];
			System.arraycopy (bytes, 0, data, 0, bytes.length);
		}
		return data;
	}

	//prefixes the data with its BCD length and stores it in field N
	public void setFieldN (byte[] data, int N) {
		byte[] bytes = new byte[data.length + 2];
		System.arraycopy (data, 0, bytes, 2, data.length);
		byte[] bcd = Convert.toBcd (data.length, 2);
		System.arraycopy (bcd, 0, bytes, 0, bcd.length);
		setDataField (N, bytes);
	}

	public byte[] getField62 () {
		return getFieldN (62);
	}

	public String getInvoiceNumber () {
		byte[] data = getField62 ();
		if (data != null) {
			// The second prefix byte is compared as a raw number. For counts 0 to 6 this equals
			// the BCD value, so only invoice numbers of up to 6 characters are returned; a prefix
			// 0x00 0x10 gives null.
			if (data[1] >= 0 && data[1] <= 6 && data[1] <= data.length - 2) {
				int len = data[1];
				byte[] inum = new byte[len];
				System.arraycopy (data, 2, inum, 0, inum.length);
				return new String (inum);
			}
			return null;
		}
		return null;
	}

	public void setField61 (byte[] data) {
		setFieldN (data, 61);
	}

	public byte[] getField61 () {
		return getFieldN (61);
	}

	public void setField62 (byte[] data) {
		setFieldN (data, 62);
	}

	public byte[] getField63 () {
		return getFieldN (63);
	}

	public void setField63 (Table table) {
		if (table == null)
			return;
		byte[] data = table.getBytes ();
		byte[] bytes = new byte[data.length + 2];
		System.arraycopy (data, 0, bytes, 2, data.length);
		byte[] bcd = Convert.toBcd (data.length, 2);
		System.arraycopy (bcd, 0, bytes, 0, bcd.length);
		setDataField (63, bytes);
	}

	public void setField63 (byte[] data) {
		// Same framing as setFieldN: two BCD count bytes followed by the data.
		byte[] bytes = new byte[data.length + 2];
		System.arraycopy (data, 0, bytes, 2, data.length);
		byte[] bcd = Convert.toBcd (data.length, 2);
		System.arraycopy (bcd, 0, bytes, 0, bcd.length);
		setDataField (63, bytes);
	}

	public void setField63 (Vector<Table> tables) {
		if (tables == null)
			return;

		int totalLength = 0;
		int index = 0;
		byte[] data = null;
		Table table = null;

		// The first pass only totals the sizes so the field can be allocated in one array.
		Iterator<Table> i = tables.iterator ();
		while (i.hasNext ()) {
			table = i.next ();
			data = table.getBytes ();
			totalLength += data.length;
		}
		totalLength += 2; //for the length bytes

		// The total includes the 2 prefix bytes, so the tables together may hold at most 997
		// bytes.
		if (totalLength > 999)
			throw new IllegalArgumentException ("The  combined length of the tables in IsoMsg.setField63() exceds the maiximum of 999.");

		data = new byte[totalLength];
		byte[] bcd = Convert.toBcd (totalLength - 2, 2);
		System.arraycopy (bcd, 0, data, 0, bcd.length);
		index = 2;

		// The second pass calls getBytes on each table again and copies the bytes after the prefix
		// in iteration order.
		Iterator<Table> i1 = tables.iterator ();
		while (i1.hasNext ()) {
			table = i1.next ();
			byte[] tmp = table.getBytes ();
			System.arraycopy (tmp, 0, data, index, tmp.length);
			index += tmp.length;
		}
		setDataField (63, data);
	}

	public String getCategoryCode () {
		return null;
	}

	/**
	 * Sets the flag and the matching bitmap bit but does not recount. Both callers run count()
	 * right after it.
	 */
	private final void setBit (int bit) {
		bitflags[bit] = true;
		bit--;  //since bitmaps start with bit 1 instead of bit 0, decrement it

		int byteNumber = (bit + BIT_OFFSET) / 8;

		int position = bit % 8;
		int mask = 0x00;
		// Each case gives the same mask as 0x80 >>> position, so position 0 is the top bit of the
		// byte.
		switch (position) {
			case 0:
				mask = 0x80;
				break;
			case 1:
				mask = 0x40;
				break;
			case 2:
				mask = 0x20;
				break;
			case 3:
				mask = 0x10;
				break;
			case 4:
				mask = 0x08;
				break;
			case 5:
				mask = 0x04;
				break;
			case 6:
				mask = 0x02;
				break;
			case 7:
				mask = 0x01;
				break;
		}
		msg[byteNumber] |= mask;
	}

	private boolean[] bitflags = new boolean[65]; //stores which fields are set (index 0 is never used)
	/**
	 * Offsets are positions in msg itself, counting the TPDU and header, not offsets into the data
	 * area.
	 */
	private int[] offsets = new int[65]; //stores offsets into the msg array of each field

	/**
	 * The TPDU, message type, bitmap and every field value live in this one array. It is replaced
	 * whenever a field changes size.
	 */
	private byte[] msg; //contains the actual message

	//constants for the fields, message types, processing codes, responses, etc.
	//fields
	private static final int TPDU_ID_INDEX = 0x00;
	private static final int TPDU_DEST_INDEX_0 = 0x01;
	private static final int TPDU_DEST_INDEX_1 = 0x02;
	private static final int TPDU_SRC_INDEX_0 = 0x03;
	private static final int TPDU_SRC_INDEX_1 = 0x04;
	/**
	 * Several names share one field number; for example, the three entry-mode names all mean field
	 * 22, and the three NII names all mean field 24.
	 */
	public static final int FIELD_PAN = 2;
	public static final int FIELD_PROCESSING_CODE = 3;
	public static final int FIELD_TRANSACTION_AMOUNT = 4; //amount authorized
	public static final int FIELD_STAN = 11; //system trace audit number
	public static final int FIELD_TRANSMISSION_TIME = 12;
	public static final int FIELD_TRANSMISSION_DATE = 13;
	public static final int FIELD_EXPIRATION_DATE = 14;
	public static final int FIELD_POS_DATA_CODE = 22;
	public static final int FIELD_POS_ENTRY_MODE = 22;
	public static final int FIELD_POS_PIN_CAPABILITY = 22;
	public static final int FIELD_ISSUE_NUMBER = 23;
	public static final int FIELD_NII = 24;
	public static final int FIELD_FINANCIALNII = 24;
	public static final int FIELD_ERCNII = 24;
	public static final int FIELD_POS_CONDITION_CODE = 25;
	public static final int FIELD_TRACK_2 = 35;
	public static final int FIELD_RRN = 37;
	public static final int FIELD_AUTH_ID_RESPONSE = 38;
	public static final int FIELD_RESPONSE_CODE = 39;
	public static final int FIELD_TERMINAL_ID = 41;
	public static final int FIELD_CARD_ACQUIRER_ID = 42; //merchant
	public static final int FIELD_CARD_ACQUIRER_NAME = 43;
	public static final int FIELD_TRACK_1 = 45;
	public static final int FIELD_ADDITIONAL_DATA_48 = 48;
	public static final int FIELD_PIN_DATA = 52;
	public static final int FIELD_SECURITY_CONTROL_INFO = 53;
	public static final int FIELD_ADDITIONAL_AMOUNTS = 54;
	public static final int FIELD_PRIVATE_60 = 60;
	public static final int FIELD_PRIVATE_61 = 61;
	public static final int FIELD_PRIVATE_62 = 62;
	public static final int FIELD_PRIVATE_63 = 63;
	public static final int FIELD_MESSAGE_AUTH_CODE = 64;

	//for decoding requirements
	private static final int LLVAR = -2;
	private static final int LLLVAR = -3;
	private static final int PANVAR = -4; //len is two digits, and len + data is padded to an even number of digits (ie. 10 len digits, 5 data bytes)

	/**
	 * A LENGTHS value of 0 means no layout is defined; count() rejects a set bit whose entry is 0.
	 */
	private static final int INVALID = 0;
	//--------lengths of fields in bytes------//
	protected static int[] LENGTHS = new int[65];
	//these are initialized statically below

	//message types
	public static final int TYPE_AUTHORIZATION = 100;
	public static final int TYPE_AUTHORIZATION_RESPONSE = 110;
	public static final int TYPE_BATCH_UPLOAD = 320;
	public static final int TYPE_BATCH_UPLOAD_RESPONSE = 330;
	public static final int TYPE_CASH = 200;
	public static final int TYPE_CASH_RESPONSE = 210;
	public static final int TYPE_PLEASE_WAIT_RESPONSE = 830;
	public static final int TYPE_PRE_AUTHORIZATION = 100;
	public static final int TYPE_PRE_AUTHORIZATION_RESPONSE = 110;
	public static final int TYPE_REFUND = 200;
	public static final int TYPE_REFUND_RESPONSE = 210;
	public static final int TYPE_RE_AUTHORIZATION = 100;
	public static final int TYPE_RE_AUTHORIZATION_RESPONSE = 110;
	public static final int TYPE_REVERSAL = 400;
	public static final int TYPE_REVERSAL_RESPONSE = 410;
	public static final int TYPE_SALE = 200;
	public static final int TYPE_SALE_RESPONSE = 210;
	public static final int TYPE_SALE_COMPLETION = 220;
	public static final int TYPE_SALE_COMPLETION_RESPONSE = 230;
	public static final int TYPE_SETTLEMENT = 500;
	public static final int TYPE_SETTLEMENT_RESPONSE = 510;
	public static final int TYPE_SETTLEMENT_TRAILER_ = 500;
	public static final int TYPE_SETTLEMENT_TRAILER_RESPONSE = 510;
	public static final int TYPE_SIGNATURE_DATA = 320;
	public static final int TYPE_SIGNATURE_DATA_RESPONSE = 330;
	public static final int TYPE_INITIALIZATION = 800;
	public static final int TYPE_INITIALIZATION_RESPONSE = 810;
	public static final int TYPE_LOGON = 800;
	public static final int TYPE_LOGON_RESPONSE = 810;
	public static final int TYPE_STATISTICS = 800;
	public static final int TYPE_STATISTICS_RESPONSE = 810;
	public static final int TYPE_TEST = 800;
	public static final int TYPE_TEST_RESPONSE = 810;
	public static final int TYPE_VOID = 200;
	public static final int TYPE_VOID_RESPONSE = 210;

	//processing Codes
	public static final int PROC_CODE_SALE = 0;
	public static final int PROC_CODE_REFUND = 20;
	public static final int PROC_CODE_CASH = 1;
	public static final int PROC_CODE_SALE_CASH = 9;
	public static final int PROC_CODE_VOID = 2;
	public static final int PROC_CODE_VOID_REFUND = 22;
	public static final int PROC_CODE_AUTH = 0;
	public static final int PROC_CODE_PRE_AUTH = 30;
	public static final int PROC_CODE_BAL_INQ = 31;
	public static final int PROC_CODE_CHECK_VERIFY = 4;
	public static final int PROC_CODE_CARD_VERIFY = 38;
	public static final int PROC_CODE_RE_AUTH = 2;
	public static final int PROC_CODE_OFF_SALE = 0;
	public static final int PROC_CODE_OFF_REFUND = 20;
	public static final int PROC_CODE_SALES_COMPLETION = 0;
	public static final int PROC_CODE_ADJ_SALE = 2;
	public static final int PROC_CODE_ADJ_REFUND = 22;
	public static final int PROC_CODE_GUARANTEED_LATE = 90;
	public static final int PROC_CODE_SIGNATURE_DATA = 90;
	public static final int PROC_CODE_STATS = 91;
	public static final int PROC_CODE_LOGON = 92;
	public static final int PROC_CODE_INIT = 93;
	public static final int PROC_CODE_TEST = 99;

	//EBT proc codes
	public static final int PROC_CODE_EBT_FOOD_STAMPS = 0;
	public static final int PROC_CODE_EBT_CASH_CARD_PURCH = 0;
	public static final int PROC_CODE_EBT_CASH_BACK = 9;
	public static final int PROC_CODE_EBT_CASH_ONLY = 1;
	public static final int PROC_CODE_EBT_FOOD_STAMPS_RETURN = 20;
	public static final int PROC_CODE_EBT_BAL_INQ = 31;


	//ACH Proc Codes
	public static final int PROC_CODE_ACH_CHECK = 4;
	public static final int PROC_CODE_ACH_CHECK_REFUND = 24;
	public static final int PROC_CODE_ACH_CHECK_VOID = 6;
	public static final int PROC_CODE_ACH_CHECK_REFUND_VOID = 26;
	public static final int PROC_CODE_ACH_CHECK_OFFLINE = 4;



	public static final int PROC_CODE_SETTLEMENT = 92;
	public static final int PROC_CODE_SETTLEMENT_TRAILER = 96;
	public static final int PROC_CODE_BATCH_DOWN_LINE_LOAD = 95;

	//account types
	public static final int ACCOUNT_DEFAULT = 0;
	public static final int ACCOUNT_SAVINGS = 10;
	public static final int ACCOUNT_CHECKING = 20;
	public static final int ACCOUNT_CREDIT_FACILITY = 30;
	public static final int ACCOUNT_UNIVERSAL = 40; //combined savings/checking
	public static final int ACCOUNT_EBT_CASH = 96;
	public static final int ACCOUNT_FOOD_STAMP = 98;

	//flow control codes
	public static final int FLOW_CONTROL_NONE = 0x00;    //default of no action
	public static final int FLOW_CONTROL_MORE_MESSAGES = 0x01;
	public static final int FLOW_CONTROL_FORCE_CLOSE_BATCH = 0x03;
	public static final int FLOW_CONTROL_INIT_AFTER_TRANSACTION = 0x04;
	public static final int FLOW_CONTROL_UNUSED = 0x08;

	//response messsages
	public static final int RESPONSE_APPROVED = 0x00;
	public static final int RESPONSE_REFER_TO_CARD_ISSUER = 0x01;
	public static final int RESPONSE_RCI_SPECIAL_CONDITIONS = 0x02;
	public static final int RESPONSE_INVALID_MERCHANT = 0x03;
	public static final int RESPONSE_DO_NOT_HONOR = 0x05;
	public static final int RESPONSE_ACCEPTED = 0x09;
	public static final int RESPONSE_INVALID_TRANSACTION = 0x0C;
	public static final int RESPONSE_INVALID_AMOUNT = 0x0D;
	public static final int RESPONSE_INVALID_CARD_READER = 0x0E;
	public static final int RESPONSE_REENTER_TRANSACTION = 0x13;
	public static final int RESPONSE_UNABLE_TO_LOCATE_RECORD_ON_FILE = 0x19;
	public static final int RESPONSE_FORMAT_ERROR = 0x1e;
	public static final int RESPONSE_BANK_NOT_SUPPORTED = 0x1f;
	public static final int RESPONSE_LOST_CARD = 0x29;
	public static final int RESPONSE_STOLEN_CARD = 0x2b;
	public static final int RESPONSE_INSUFFICIENT_FUNDS = 0x33;
	public static final int RESPONSE_EXPIRED_CARD = 0x36;
	public static final int RESPONSE_INCORRECT_PIN = 0x37;
	public static final int RESPONSE_TRANSACTION_NOT_PERMITTED = 0x3a;
	public static final int RESPONSE_INVALID_PRODUCT_CODES = 0x4c;
	public static final int RESPONSE_RECONCILE_ERROR = 0x4d;
	public static final int RESPONSE_TRACE_NUMBER_NOT_FOUND = 0x4e;
	public static final int RESPONSE_DECLINED_CVV2 = 0x4f;
	public static final int RESPONSE_BATCH_NUMBER_NOT_FOUND = 0x50;
	public static final int RESPONSE_NO_CLOSED_SOC_CLOTS = 0x52;
	public static final int RESPONSE_NO_SUSPENDED_SOC_SLOTS = 0x53;
	public static final int RESPONSE_BATCH_NOT_FOUND = 0x55;
	public static final int RESPONSE_BAD_TERMINAL_ID = 0x59;
	public static final int RESPONSE_ISSUER_OR_SWITCH_INOPERATIVE = 0x5b;

	public static final int RESPONSE_DUPLICATE_TRANSMISSION = 0x5e;
	public static final int RESPONSE_BATCH_UPLOAD_READY = 0x5f;
	public static final int RESPONSE_SYSTEM_MALFUNCTION = 0x60;

	//for setPosEntryMode
	public static final int PIN_ENTRY_UNSPECIFIED = 0;
	public static final int PIN_ENTRY_CAPABILITY = 1;
	public static final int PIN_ENTRY_NONE = 2;

	public static final int POS_ENTRY_UNSPECIFIED = 0;
	public static final int POS_ENTRY_MANUAL = 1;
	public static final int POS_ENTRY_MAGNETIC_STRIPE = 2;
	public static final int POS_ENTRY_MANUAL_CUSTOMER_NOT_PRESENT = 3;

	/**
	 * Values for setPosConditionCode, which accepts 0 to 99.
	 */
	public static final int POS_NORMAL_PRESENTMENT = 0;
	public static final int POS_ECR_INTERFACE = 4;
	public static final int POS_CARD_NOT_PRESENT = 5;
	public static final int POS_PRE_AUTHORIZED_REQUEST = 6;
	public static final int POS_MAIL_OR_TELEPHONE_ORDER = 8;
	public static final int POS_OPEN_TAB = 51;
	public static final int POS_FREQUENCY_TRANSLATION = 52;


	static {
		LENGTHS[1] = 1;
		LENGTHS[2] = PANVAR;
		LENGTHS[3] = 3;
		LENGTHS[4] = 6;
		LENGTHS[11] = 3;
		LENGTHS[12] = 3;
		LENGTHS[13] = 2;
		LENGTHS[14] = 2;
		LENGTHS[22] = 2;
		LENGTHS[23] = 2;
		LENGTHS[24] = 2;
		LENGTHS[25] = 1;
		LENGTHS[35] = PANVAR;
		LENGTHS[37] = 12;
		LENGTHS[38] = 6;
		LENGTHS[39] = 2;
		LENGTHS[41] = 8;
		LENGTHS[42] = 15;
		LENGTHS[43] = 40;
		LENGTHS[45] = LLVAR;
		LENGTHS[48] = LLLVAR;
		LENGTHS[49] = 2;
		LENGTHS[52] = 8;
		LENGTHS[53] = 8;
		LENGTHS[54] = LLLVAR;
		LENGTHS[60] = LLLVAR;
		LENGTHS[61] = LLLVAR;
		LENGTHS[62] = LLLVAR;
		LENGTHS[63] = LLLVAR;
		LENGTHS[64] = 8;
	}

	public String getShortName () {
		return "ISO Message";
	}

	public byte[] prepareSubfield63 (String subfieldID, String data) {
		// Both strings must be non-null, and the ID must have at least 2 bytes.
		return prepareSubfield63 (subfieldID.getBytes (), data.getBytes ());
	}

	/**
	 This method returns an array that merges the subfieldID and a data field,
	 * so that a subfield value can be easily included in the field 63 value.
	 *
	 */
	public byte[] prepareSubfield63 (byte[] subfieldID, byte[] data) {

		// The BCD count covers the 2 ID bytes plus the data. For example, 10 data bytes give a
		// count of 12 and a 14-byte result.
		int len = data.length;
		int fullLen = len + 4;  //two len digits, two id digits

		byte[] fld = new byte[fullLen];

		System.arraycopy (Convert.toBcd (len + 2, 2), 0, fld, 0, 2); //for the len bytes / 2 digits
		// Only the first two bytes of subfieldID are copied.
		System.arraycopy (subfieldID, 0, fld, 2, 2); //for the id bytes
		System.arraycopy (data, 0, fld, 4, len);

		return fld;
	}

	/**
	 * Returns the field's absolute position in msg, or -1 when the field is absent or the index is
	 * outside 0 to 64.
	 */
	public int getOffset (int index) {
		if (index >= 0 && index < offsets.length)
			return offsets[index];
		else
			return -1;
	}

}
