/*
 * Builds a Hypercom ISO 8583 batch-upload response through the setters, compares it byte for byte
 * with a hand-written hex constant, parses that constant back and copies it into a Request. A
 * terminal-control response is then filled into a second Request, which must leave the first one
 * unchanged. Further tests cover the more-messages flag, the bitmap listing and truncated input.
 */
package Protocols.HypISO;

import static org.junit.Assert.*;

import org.junit.Test;

import Main.Classes.Util.Convert;

/**
 * Hypercom ISO 8583: a batch-upload response and a terminal-control response, built through the
 * setters, parsed back and copied into a Request as the caller's state engine does.
 */
public class IsoMsgTest {
	// TPDU, type 0330, bitmap with fields 3, 11, 24, 37, 39, 41
	static final String UPLOAD_RESPONSE = "6000030000" + "0330" + "202001000A800000"
			+ "000000" + "000123" + "0003" + hex("123456789012") + hex("00") + hex("TERM0001");

	/**
	 * Removes every character that is not a hex digit from toHexString's output, leaving bare hex
	 * to splice into UPLOAD_RESPONSE.
	 */
	static String hex(String ascii) {
		return Convert.toHexString(ascii.getBytes(), false).replaceAll("[^0-9A-Fa-f]", "");
	}

	/**
	 * Turns hex text into raw bytes for BindData.
	 */
	static byte[] bytes(String hex) {
		return Convert.toByteArray(hex);
	}

	@Test
	public void buildsParsesAndCopiesAnUploadResponse() throws Exception {
		IsoMsg built = new IsoMsg();
		built.BindData(null, true);
		built.setTpduId((byte) 0x60);
		built.setTpduDestination(3);
		built.setTpduSource(0);
		// With TPDU id 0x60, destination 3 and source 0, the header is 60 0003 0000, and type 330
		// follows as 0330.
		built.setMessageType(330);
		built.setProcessingCode(0, 0, 0);
		built.setStan(123);
		built.setDataField(24, new byte[] { 0, 3 });
		built.setRrn("123456789012");
		built.setResponseCode(0);
		built.setTerminalId("TERM0001");
		// Bitmap 20 20 01 00 0A 80: 0x20 sets bits 3 and 11, 0x01 sets bit 24, 0x0A sets bits 37
		// and 39, and 0x80 sets bit 41.
		assertArrayEquals(bytes(UPLOAD_RESPONSE), built.getData());

		IsoMsg parsed = new IsoMsg();
		parsed.BindData(bytes(UPLOAD_RESPONSE), true);
		assertEquals(330, parsed.getMessageType());
		assertEquals(123, parsed.getStan());
		assertEquals("123456789012", parsed.getRrn());
		assertEquals("TERM0001", parsed.getTerminalId());
		// another message bound without a TPDU leaves this one's layout alone
		new IsoMsg().BindData(bytes(UPLOAD_RESPONSE.substring(10)), false);
		assertEquals(330, parsed.getMessageType());
		Request request = new Request();
		parsed.FillFieldsBasedOnMsgType(request);
		assertEquals(330, request.getType());
		assertEquals(0, request.GetResponseCode());
		assertEquals("123456789012", request.getRrn());

		// a terminal-control response fills its own Request and leaves the first one alone
		IsoMsg control = new IsoMsg();
		// Starts from the same bytes, then changes the type to 0810, the processing code, the RRN
		// and the response code.
		control.BindData(bytes(UPLOAD_RESPONSE), true);
		control.setMessageType(810);
		control.setProcessingCode(92, 0, 0);
		control.setRrn("000000000777");
		control.setResponseCode(5);
		Request controlRequest = new Request();
		control.FillFieldsBasedOnMsgType(controlRequest);
		assertEquals("000000000777", controlRequest.getRrn());
		assertEquals(5, controlRequest.GetResponseCode());
		// The first Request still holds response code 0.
		assertEquals(0, request.GetResponseCode());
	}

	@Test
	public void moreMessagesFlagIsSetAndCleared() throws Exception {
		IsoMsg msg = new IsoMsg();
		msg.BindData(bytes(UPLOAD_RESPONSE), true);
		msg.setMoreMessages(true);
		assertTrue(msg.hasMoreMessages());
		msg.setMoreMessages(false);
		assertFalse(msg.hasMoreMessages());
	}

	@Test
	public void bitmapListingNamesFieldsByNumberWithoutTpdu() throws Exception {
		IsoMsg msg = new IsoMsg();
		// Bound without a TPDU, so the bitmap starts right after the type.
		msg.BindData(bytes(UPLOAD_RESPONSE.substring(10)), false);
		String listing = IsoMsgInfo.getBitmap(msg);
		assertTrue(listing, listing.contains("bit 03 - processing code"));
		assertTrue(listing, listing.contains("bit 11 - stan"));
		assertTrue(listing, listing.contains("bit 41 - terminal id"));
	}

	@Test
	public void truncatedMessagesAreRejected() throws Exception {
		IsoMsg msg = new IsoMsg();
		// TPDU, type 0330 and a single bitmap byte: the bitmap itself is cut short.
		assertThrows(HypercomIsoFormatException.class, () -> msg.BindData(bytes("6000030000033020"), true));
		// field 41 cut short
		String cut = UPLOAD_RESPONSE.substring(0, UPLOAD_RESPONSE.length() - 4);
		assertThrows(HypercomIsoFormatException.class, () -> msg.BindData(bytes(cut), true));
	}
}
