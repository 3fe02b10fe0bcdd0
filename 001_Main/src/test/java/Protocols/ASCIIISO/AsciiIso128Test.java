/*
 * Drives BaseIsoOperationsASCII128 through a subclass that passes in its own field-length table,
 * indexed by field number. Each message is built with setters, turned into bytes with getData and
 * parsed by binding those bytes to a fresh instance, so the builder and the parser are checked
 * against each other. The TLV helpers pack entries into field 48 and find them again, and a
 * message that is too short must throw.
 */
package Protocols.ASCIIISO;

import static org.junit.Assert.*;

import org.junit.Test;

import Protocols.BasementISO.ISOFormatException;
import Protocols.TLV.TLVPosition;

/**
 * ASCII ISO with 128 fields, with the field table a caller's protocol hands in, and TLV entries
 * in its field 48.
 */
public class AsciiIso128Test {

	static class CallerMessage extends BaseIsoOperationsASCII128 {
		private static final long serialVersionUID = 1L;
		static int[] lengths() {
			// The array has 129 entries so that indices 1 to 128 match field numbers; index 0 is
			// unused.
			int[] lengths = new int[129];
			lengths[2] = LLVAR;
			lengths[4] = 12;
			lengths[11] = 6;
			lengths[48] = LLLVAR;
			lengths[64] = 8;
			lengths[70] = 3;
			lengths[128] = 8;
			return lengths;
		}
		CallerMessage(byte[] data) {
			super(lengths());
			// Binding null gives an empty message that the setters then fill.
			BindData(data);
		}
	}

	@Test
	public void primaryAndSecondaryBitmapFieldsUpToTheMacs() {
		CallerMessage msg = new CallerMessage(null);
		msg.setMessageType(200);
		msg.setDataField(64, "MAC00064");
		// The value carries its own two-digit length "16" ahead of the sixteen digits, as the
		// LLVAR field expects.
		msg.setDataField(2, "164512345678901234");
		msg.setDataField(11, "000042");
		// Fields 2, 11 and 64 all fit in the primary bitmap.
		CallerMessage parsed = new CallerMessage(msg.getData());
		assertEquals(200, parsed.getMessageType());
		assertEquals("164512345678901234", parsed.getDataField(2));
		assertEquals("000042", parsed.getDataField(11));
		assertEquals("MAC00064", parsed.getDataField(64));

		// Fields 70 and 128 lie above 64, so a secondary bitmap has to appear, and field 64 must
		// still parse behind it.
		parsed.setDataField(128, "MAC00128");
		parsed.setDataField(70, "301");
		parsed.setDataField(4, "000000001500");
		CallerMessage secondary = new CallerMessage(parsed.getData());
		assertEquals("000000001500", secondary.getDataField(4));
		assertEquals("MAC00064", secondary.getDataField(64));
		assertEquals("301", secondary.getDataField(70));
		assertEquals("MAC00128", secondary.getDataField(128));
	}

	@Test
	public void tlvEntriesAreFoundPastAnEmptyOne() {
		// Starting from null, this builds three entries: tag 1 with no value, then two tag 2
		// entries holding "xy" and "zz".
		String tlv = TLVPosition.addTLVValue(TLVPosition.addTLVValue(TLVPosition.addTLVValue(null, 1, null), 2, "xy"), 2, "zz");
		CallerMessage msg = new CallerMessage(null);
		msg.setMessageType(100);
		// For this LLLVAR field the caller prepends the three-digit length itself.
		msg.setDataField(48, String.format("%03d", tlv.length()) + tlv);
		// A null start returns the first "02" entry, past the empty tag 1 entry; passing the
		// previous position continues to the next match.
		TLVPosition pos = TLVPosition.findTLVfld(msg, 48, "02", null);
		assertEquals("xy", TLVPosition.getTLVfld(pos));
		assertEquals("zz", TLVPosition.getTLVfld(TLVPosition.findTLVfld(msg, 48, "02", pos)));
		assertEquals("xy", TLVPosition.getTLVfld(tlv, "02"));
	}

	@Test
	public void messageShorterThanTypeAndBitmapIsRejected() {
		// "0200" holds a message type but no bitmap.
		assertThrows(ISOFormatException.class, () -> new CallerMessage("0200".getBytes()));
	}
}
