/*
 * Holds a bitmap message as a single byte array: four ASCII type digits, then one or two 8-byte
 * bitmaps, then the present fields in field-number order. A subclass supplies LENGTHS, which says
 * for each field whether it has a fixed length or carries a 2, 3 or 6 digit length prefix.
 * BindData wraps a received buffer or starts an empty one, and it fills bitflags from the bitmap.
 * count then walks the fields to fill offsets. setDataField rebuilds the array around the changed
 * field and calls count again, which keeps offsets in step with msg after each change.
 */
package Protocols.ASCIIISO;

import Main.Classes.Util.systemExit;

import Protocols.BasementISO.ISOFormatException;

import java.io.Serializable;
import java.text.SimpleDateFormat;
import java.util.Arrays;

public abstract class BaseIsoOperationsASCII128 implements Serializable {
	private static final long serialVersionUID = 1L;

	/**
	 * LENGTHS is kept by reference and indexed directly by field number, up to 128 when a second
	 * bitmap is used. It therefore needs an entry at each index that the messages use.
	 */
	public BaseIsoOperationsASCII128 (int[] lengths) {
		LENGTHS = lengths;
	}

	/**
	 * Hands off to systemExit.exit, because no field length can be worked out without LENGTHS.
	 */
	public BaseIsoOperationsASCII128 () {
		systemExit.exit("Programmer must call constructor with pointer to LENGTHS array");
	}
	
	protected SimpleDateFormat dateFormatterTime = new SimpleDateFormat ("HHmmss");
	protected SimpleDateFormat dateFormatterDate = new SimpleDateFormat ("MMdd");
	
	/**
	 * LENGTHS codes: a positive entry is a fixed byte length, INVALID (0) rejects the field, and
	 * LLVAR, LLLVAR and LLLLLLVAR mark fields whose first 2, 3 or 6 ASCII digits give the length
	 * of the data that follows.
	 */
	protected static final int LLVAR  = -2;

	protected static final int LLLVAR = -3;

	protected static final int LLLLLLVAR = -5;

	protected static final int INVALID = 0;

	/**
	 * The type takes the first 4 bytes of msg. Each bitmap is 8 bytes, which gives 64 field bits.
	 */
	private static int MESSAGE_TYPE_LENGTH = 4, BYTE_LENGTH = 8, SINGLE_BITMAP_LENGTH = 8; 
	// tracks which fields are present
	private boolean[] bitflags = new boolean[129];
	// first array index refers to field number.  Value is offset of field
	private int[] offsets = new int[129];
	// raw byte data for the whole message
	private byte[] msg;

	/**
	 * Mirrors bit 1 of the first bitmap. When true, a second bitmap follows the first and fields
	 * 65..128 become usable.
	 */
	private boolean hasBitmap2;

	private boolean hasBitmap2 () {return hasBitmap2;}
	/**
	 * 64 bits with one bitmap and 128 with two; field numbers above this are treated as absent.
	 */
	private int maxBitCount () {
		if (hasBitmap2()) {
			return 2 * SINGLE_BITMAP_LENGTH * BYTE_LENGTH;
		} else {
			return SINGLE_BITMAP_LENGTH * BYTE_LENGTH;
		}
	}
	
	private int messageTypeOffset = 0;
	private int messageBitMapOffset = MESSAGE_TYPE_LENGTH; 
	/**
	 * Bit position where the bitmap starts: 4 bytes times 8 = 32. Field bit n therefore lives in
	 * byte (n - 1 + 32) / 8 of msg.
	 */
	private int messageBitmapOffset = messageBitMapOffset * 8; 
	
	private boolean checkBitmap2 ()
	{
	    // The top bit (0x80) of the first bitmap byte is field bit 1, which flags the second
	    // bitmap.
	    if((msg[messageBitMapOffset]&0x80)!=0) {hasBitmap2 = true;}
	    else                                     {hasBitmap2 = false;}
	    
	    return hasBitmap2;
	}

	/**
	 * Takes msg by reference rather than copying it. The length is checked twice: first for the
	 * type and one bitmap so that the bitmap-2 flag can be read, then again once the real data
	 * offset (12 or 20) is known.
	 */
	public void BindData(byte[] msg) throws ISOFormatException {
		if (msg != null) {
			if (msg.length < MESSAGE_TYPE_LENGTH + SINGLE_BITMAP_LENGTH) {
				throw new ISOFormatException(String.format("Message is too short (%d bytes) to hold type and bitmap", msg.length));
			}
			this.msg = msg;
			checkBitmap2 ();
			if (msg.length < messageDataOffset()) {
				throw new ISOFormatException(String.format("Message is too short (%d bytes) to hold type and bitmaps", msg.length));
			}
			
			int maxBitNum = maxBitCount(); 
			// Bit 1 is skipped because it marks the second bitmap, not a data field. Bits past
			// maxBitCount are cleared, so a message with one bitmap leaves fields 65..128 absent.
			for (int i=2;i<bitflags.length;i++) {
				if (i <= maxBitNum && bitIsSet(i)) {
					bitflags[i] = true;
				} else {
					bitflags[i] = false;
				}
			}

		} else {
			// A null argument starts an empty message of 12 zero bytes, covering the type and the
			// first bitmap, with no fields.
			int len = MESSAGE_TYPE_LENGTH + SINGLE_BITMAP_LENGTH;
			this.msg = new byte[len];
			hasBitmap2 = false;
			Arrays.fill(bitflags, false);
		}
		// Offsets are rebuilt last, so a malformed field length makes BindData throw after
		// this.msg has already been replaced.
		count();
	}
	
	public byte[] getData () {
		return msg;
	}
	
	/**
	 * A null type returns false and leaves msg unchanged. Otherwise the text must be 4 characters
	 * long, and its bytes overwrite the first 4 bytes of msg.
	 */
	public boolean setMessageType (String type) {
		if (type == null)
		{
			return false;
		}
		else {
			
			if (type.length() != MESSAGE_TYPE_LENGTH) {
				throw new IllegalArgumentException("Message type must be 2 bytes");
			}
	
			System.arraycopy(type.getBytes(), 0, msg, messageTypeOffset, MESSAGE_TYPE_LENGTH);		
			return true;
		}
	}
	
	public void setMessageType (int type)
	{
		if ((type < 1) || (type > 9999))
			throw new IllegalArgumentException("invalid type ("+type+") in IsoMsg.setMessageType()"); 
		// Zero-pads to four digits, so 200 is stored as "0200". The range 1..9999 keeps the text
		// at exactly four characters.
		String mt = String.format("%04d", type);
		setMessageType(mt);
	}

	/**
	 * returns the message type, or -1 if it is not numeric
	 */
	public int getMessageType ()
	{
		// A fresh message from BindData(null) has zero bytes here, which do not parse as a number,
		// so it reports -1.
		byte[] bcd = new byte[MESSAGE_TYPE_LENGTH];
		System.arraycopy(msg, messageTypeOffset, bcd, 0, MESSAGE_TYPE_LENGTH);
		try {
			return Integer.parseInt(new String(bcd));
		} catch (NumberFormatException e) {
			return -1;
		}
	}
	
	/**
	 * returns the bitmap
	 * @return bitmap as an array of bytes
	 */
	public byte[] getBitMap ()
	{
		// Copies 8 bytes, or 16 when bit 1 says a second bitmap is present. Changes to the
		// returned array do not touch msg.
		int bitmapLengthToCopy = SINGLE_BITMAP_LENGTH;
		if (hasBitmap2()) {
			bitmapLengthToCopy += SINGLE_BITMAP_LENGTH;
		} 
		byte[] bitmap = new byte[bitmapLengthToCopy];

		System.arraycopy(msg, messageBitMapOffset, 
				bitmap, 0, bitmapLengthToCopy);
		return bitmap;
	}
	
	/**
	 * returns the offset of the data fields in the message
	 */
	private int messageDataOffset() {
		int b2 = 1;
		if (hasBitmap2) {b2 = 2;}
		// Gives 12 with one bitmap and 20 with two.
		return MESSAGE_TYPE_LENGTH + SINGLE_BITMAP_LENGTH*b2;
	}
	
	/**
	 * recalculates the offsets of the data fields present in the message
	 */
	protected void count() throws ISOFormatException {
		// initialize the offsets first
		for (int i = 0; i < offsets.length; i++) {
			// -1 marks an absent field; setDataField relies on this when it searches for the next
			// present field.
			offsets[i] = -1;
		}
		// Fields lie back to back in number order, so each present field's offset is the sum of
		// the lengths before it. For example, with one bitmap, a 6-byte field 3 at offset 12 puts
		// the next present field at 18.
		int cursor = messageDataOffset();
		int length = 0;

		int maxBitNum = maxBitCount(); 
		for (int i = 2; i <= maxBitNum; i++) {
			if (bitflags[i]) {
				offsets[i] = cursor;
				length = getExistingFldLength(msg, cursor, i);
				cursor += length;
			} 
		}
	}

	private final void setBit(int bit) {
		setBit(bit, true);
	}
	
	private final void resetBit(int bit) {
		setBit(bit, false);
	}
	
	/**
	 * Updates bitflags and the matching bitmap bit together. For example, bit 3 becomes index 2,
	 * in byte (2 + 32) / 8 = 4 at position 2, with mask 32 (0x20).
	 */
	private final void setBit(int bit, boolean set) {
		// Bits above 64 are refused until hasBitmap2 is set, which is why setDataField sets that
		// flag before it sets bit 1 or a high field.
		if (bit > maxBitCount() || bit <1)
			throw new ISOFormatException(String.format("Incorrect bit number %d when allowed [1..%d]", bit, maxBitCount())); 

		bitflags[bit] = set;
		bit --;
		
		
		// bitmap field num 1 starts at the first bit,
		// but the bit array starts at 0
		int byteNumber = (bit + messageBitmapOffset) / 8;
		int position   = bit % 8;
		byte mask = 0;

		switch (position) {
			case 0:
				mask = (byte)128;
				break;
			case 1:
				mask = (byte)64;
				break;
			case 2:
				mask = (byte)32;
				break;
			case 3:
				mask = (byte)16;
				break;
			case 4:
				mask = (byte)8;
				break;
			case 5:
				mask = (byte)4;
				break;
			case 6:
				mask = (byte)2;
				break;
			case 7:
				mask = (byte)1;
				break;
		}
	
		if (set) {
			msg[byteNumber] |= mask;
		} else {
			// Inverting the mask keeps every other bit. For example, 0x20 becomes 0xDF, so only
			// this one bit is cleared.
			mask ^= 0xFFFFFFFF;
			msg[byteNumber] &= mask;
		}
	}
	
	/**
	 * Returns the whole stored size, including any length prefix. For example, an LLVAR field
	 * whose prefix is "05" takes 5 + 2 = 7 bytes.
	 */
	private int getExistingFldLength(byte[] message, int fieldOffset, int fieldNumber) {
		int length;
		switch (LENGTHS[fieldNumber]) {
			case INVALID:
				throw new ISOFormatException("IsoMsg.count: Invalid length for field "+fieldNumber+".");

			case LLVAR:
				length = parseLengthPrefix(message, fieldOffset, 2, fieldNumber);
				length += 2;
				break;
			case LLLVAR:
				length = parseLengthPrefix(message, fieldOffset, 3, fieldNumber);
				length += 3;
				break;
			case LLLLLLVAR:
				length = parseLengthPrefix(message, fieldOffset, 6, fieldNumber);
				length += 6;
				break;

			default:
				// Negative codes other than the three prefix sizes are rejected.
				if (LENGTHS[fieldNumber] < 0) {
					throw new ISOFormatException(String.format("Unknown length of field for %d.", fieldNumber));
				}
				length = LENGTHS[fieldNumber];
		}

		// The check is written as a subtraction from a non-negative offset, so it cannot overflow.
		// It stops count from placing a field past the end of the buffer.
		if (fieldOffset < 0 || length > message.length - fieldOffset) {
			throw new ISOFormatException(String.format("Field %d exceeds message length.", fieldNumber));
		}

		return length;
	}

	private static int parseLengthPrefix(byte[] message, int fieldOffset, int digits, int fieldNumber) {
		// The prefix must fit in the buffer and consist only of ASCII digits before Convert.toIntA
		// reads it, because toIntA itself does not check the bytes.
		if (fieldOffset < 0 || digits > message.length - fieldOffset) {
			throw new ISOFormatException(String.format("Length prefix of field %d exceeds message length.", fieldNumber));
		}
		for (int i = fieldOffset; i < fieldOffset + digits; i++) {
			if (message[i] < '0' || message[i] > '9') {
				throw new ISOFormatException(String.format("Invalid length prefix for field %d.", fieldNumber));
			}
		}
		return Convert.toIntA(message, fieldOffset, digits);
	}

	/**
	 * Returns the raw stored bytes, so a variable-length field comes back with its length prefix.
	 * An absent field gives an empty string.
	 */
	public String getDataField(int bit) {
		if (bit < 1 || bit > 128) {
			throw new IllegalArgumentException(
				"IsoMsg.getDataField() bit parameter ( "+bit+") was outside the range [1, 64]."
			);
		}

		byte[] field = null;
		if (bitflags[bit]) {
			int length = getExistingFldLength(msg, offsets[bit], bit);
			field = new byte[length];
			System.arraycopy(msg, offsets[bit], field, 0, length);
		} else {
			return "";
		}
		
		return new String(field);
	}
	/**
	 * val is stored as raw bytes at the field's position. For a variable-length field it must
	 * start with its own length digits, because count parses them afterwards. An empty or null
	 * value removes a present field and does nothing to an absent one.
	 */
	public void     setDataField (int fld, String val) {
		
		if (val == null) {val = "";}
		
		if (fld < 1 || fld > 128) {
			throw new IllegalArgumentException(
				"IsoMsg.setDataField() bit parameter ( "+fld+") was outside the range [1, 128]."
			);
		}

		byte[] field = null;
		int origFieldLength = 0;
		
		byte[] valBytes    = val.getBytes();


		
		if (bitflags[fld])	{
			
			if (LENGTHS[fld] > 0) {
				
				// fixed length field
				
				if (val.length() != 0) {
					if (val.length() != LENGTHS[fld]) {
						throw new ISOFormatException(String.format("Incorrect length of fixed-length field %d", fld));
					}
					// The new value has the same size, so it overwrites the old bytes in place and
					// no offsets move.
					System.arraycopy(valBytes, 0, msg, offsets[fld], LENGTHS[fld]);
					count ();
					return;
				} else {
					// origFieldLength becomes the number of bytes the rebuild below will cut out.
					origFieldLength = LENGTHS[fld]; // empty value removes the field
				}
				
			} else {
				if (LENGTHS[fld] >= 0) {
					throw new RuntimeException("IsoMsg.setDataField(): invalid value in the LENGTHS array for field "+fld);
				}

				if (LENGTHS[fld] == LLVAR) {
					field = new byte[2];
                    System.arraycopy(msg, offsets[fld], field, 0, field.length);
                    // This counts the prefix plus the data (for example, prefix "12" gives 14). It
                    // is compared with the whole new value, which carries its own prefix.
                    origFieldLength = 2 + Integer.parseInt(new String(field));
				} else if (LENGTHS[fld] == LLLVAR) {
					field = new byte[3];
                    System.arraycopy(msg, offsets[fld], field, 0, field.length);
                    origFieldLength = 3 + Integer.parseInt(new String(field));
				} else  if (LENGTHS[fld] == LLLLLLVAR) {
					field = new byte[6];
					System.arraycopy(msg, offsets[fld], field, 0, field.length);
					origFieldLength = 6 + Integer.parseInt(new String(field));
				}

				if (origFieldLength == valBytes.length) {
					System.arraycopy(valBytes, 0, msg, offsets[fld], origFieldLength);
					count ();
					return; // same length, no new array needed
				}
			}

			
			byte[] oldmsg = new byte[msg.length]; 
			System.arraycopy(msg, 0, oldmsg, 0, msg.length);
			
			// The new size is the old size plus the change in field size. For example, a 40-byte
			// message with a 7-byte field replaced by 10 bytes becomes 43 bytes.
			msg = new byte[oldmsg.length + (valBytes.length - origFieldLength)];
			
			
			System.arraycopy(oldmsg, 0, msg, 0, offsets[fld]);
			System.arraycopy(valBytes, 0, msg, offsets[fld], valBytes.length);
							
			
			// Later fields are found through offsets, which count leaves at -1 for absent fields.
			// If no field follows, only the head and the new value are kept.
			int nextfld = fld+1;
			while (nextfld < offsets.length && offsets[nextfld] == -1) {
				nextfld = nextfld + 1;
			}

			// if we are updating the last field in the message,
			// there's nothing to cp over after it
			if (nextfld != offsets.length) {
				int nextoffset = offsets[fld] + valBytes.length;
				// The tail copy starts at the next present field's old offset, so the old field
				// bytes are dropped whatever their size.
				System.arraycopy(oldmsg, offsets[nextfld], msg, nextoffset, oldmsg.length-offsets[nextfld]);
			}
			if (valBytes.length == 0) {
				// An empty value leaves no bytes behind, so its bit is cleared before count runs.
				// Otherwise count would read the next field's bytes as this field.
				resetBit(fld);
			}
				
			count ();
			return;
		}

		if (!bitflags[fld] && valBytes.length > 0) {
			
			byte[] oldmsg = msg;
			
			// A field above 64 needs the second bitmap. Eight zero bytes are inserted after the
			// first bitmap, which shifts all data right by 8.
			if (fld > maxBitCount ()) {
				msg = new byte[oldmsg.length + SINGLE_BITMAP_LENGTH];
				// This is read before hasBitmap2 changes, so it is the old offset of 12.
				int oldDataOffset = messageDataOffset (); 
				System.arraycopy(oldmsg, 0, msg, 0, oldDataOffset);
				hasBitmap2 = true;
				System.arraycopy(oldmsg, oldDataOffset, msg, oldDataOffset+SINGLE_BITMAP_LENGTH, oldmsg.length-oldDataOffset);
				setBit(1, true);
				// count runs here so that offsets reflect the 8-byte shift before they are used to
				// place the new field.
				count();
				oldmsg = msg;
			}
			
			
			msg = new byte[oldmsg.length + valBytes.length];

			// find the next field so can insert this one before it
			int nextfld = fld + 1;
			
			
			int maxBit = maxBitCount();
			// The search stops at maxBit because count leaves offsets above it at -1.
			while (nextfld <= maxBit && offsets[nextfld] == -1) {
				nextfld = nextfld + 1;
			}
			
			// With no later field, the value is appended at the end.
			if (nextfld > maxBit) {
				System.arraycopy(oldmsg, 0, msg, 0, oldmsg.length);
				System.arraycopy(valBytes, 0, msg, oldmsg.length, valBytes.length);
				setBit(fld);
				count();
				return;
			}

			// Otherwise the value is inserted at the next field's offset, which pushes that field
			// and the rest right by the value's length.
			System.arraycopy(oldmsg, 0, msg, 0, offsets[nextfld]);
			System.arraycopy(valBytes, 0, msg, offsets[nextfld], valBytes.length);
				
			int nextoffset = offsets[nextfld] + valBytes.length;				
			System.arraycopy(oldmsg, offsets[nextfld], msg, nextoffset, oldmsg.length-offsets[nextfld]);
			
			// setBit writes into msg, so it has to run after msg points at the new array;
			// otherwise the bit would land in the discarded one.
			setBit(fld);
			count();
		}
	}
	 
	
	protected int[] LENGTHS;

	/**
	 * Reads straight from the bitmap bytes, not from bitflags, using the same index math as
	 * setBit. For example, bit 65 lands in byte (64 + 32) / 8 = 12, the first byte of the second
	 * bitmap.
	 */
	public boolean bitIsSet(int bit)
	{
		int maxBitNum = maxBitCount(); 
		if (bit > maxBitNum)
		    return false;
		else
		{
			bit--;
			int byteNumber = (bit + messageBitmapOffset) / 8; 
			int position   = bit % 8;
			int mask = (128 >>> position);
			if ((msg[byteNumber] & mask)!=0)
				return true;
			else 
				return false;
		}
	}
	
	
}
