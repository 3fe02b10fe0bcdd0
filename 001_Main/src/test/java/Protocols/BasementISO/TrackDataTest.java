/*
 * Builds the track 1 and track 2 forms from their fields and parses each back with the same class.
 * The cases cover optional fields that are absent, an odd-length PAN with a country code, a
 * 19-digit PAN, the text layout of track 2, the packed form returned as a String, and a packed
 * track that is cut short. Each check compares the getters against the values passed in.
 */
package Protocols.BasementISO;

import static org.junit.Assert.*;

import java.nio.charset.StandardCharsets;

import org.junit.Test;

import Protocols.ASCIIISO.Track2Intral128;
import Protocols.smartvista.SvTrack2;

/**
 * Track 1 / track 2 data: each form is built from its fields and parsed back.
 */
public class TrackDataTest {

	@Test
	public void track1BuildsWhatItsParserReads() throws Exception {
		// The getters show the arguments as PAN, expiry, interchange designator, service code and
		// cardholder name.
		Track1 built = new Track1("4512345678901234", "2512", 1, 10, "1234");
		Track1 parsed = new Track1(built.getData());
		assertEquals("4512345678901234", parsed.getPan());
		assertEquals("1234", parsed.getCardMemeberName());
		assertEquals("2512", parsed.getExpirationDate());
		assertEquals(1, parsed.getInterchangeDesignator());
		assertEquals(10, parsed.getServiceCode());
		// With no country code given, the getter returns -1.
		assertEquals(-1, parsed.getCountryCode());

		// odd PAN with a country code, optional fields absent
		Track1 bare = new Track1(new Track1("591234567", 840, null, -1, -1, null).getData());
		// An odd-length PAN with country code 840; null and -1 mark the absent name, expiry and
		// codes.
		assertEquals("591234567", bare.getPan());
		assertEquals(840, bare.getCountryCode());
		assertNull(bare.getCardMemeberName());
		assertNull(bare.getExpirationDate());
		// A track built from the PAN alone must still parse back to that PAN.
		assertEquals("4512345678901", new Track1(new Track1("4512345678901").getData()).getPan());
		// described before its data was built
		assertTrue(new Track1("4512345678901").toString().contains("4512345678901"));
		assertTrue(new Track2("4512345678901", "2512", 1, 21, null).toString().contains("4512345678901"));
		assertTrue(new Track2Intral128("4512345678901", "2512", 1, 21, null).toString().contains("4512345678901"));
	}

	@Test
	public void track2RoundTrips() throws Exception {
		// The discretionary bytes 0x12 and 0x34 must come back unchanged.
		Track2 parsed = new Track2(new Track2("4512345678901234", "2512", 1, 21, new byte[] { 0x12, 0x34 }).getData());
		assertEquals("4512345678901234", parsed.getPan());
		assertEquals("2512", parsed.getExpirationDate());
		assertEquals(21, parsed.getServiceCode());
		assertArrayEquals(new byte[] { 0x12, 0x34 }, parsed.getDiscretionaryData());

		// a 19-digit PAN starting 59 and its country code fill 22 nibbles, so the separator is in byte 12
		Track2 longPan = new Track2(new Track2("5912345678901234567", 840, "2512", 1, 21, null).getData());
		assertEquals("5912345678901234567", longPan.getPan());
		assertEquals(840, longPan.getCountryCode());
		// getData returns a String here, and ISO-8859-1 maps each char from 0 to 255 to one byte,
		// so the packed bytes survive the conversion.
		Track2Intral128 packed = new Track2Intral128(new Track2Intral128("5912345678901234567", 840, "2512", 1, 21, null)
				.getData().getBytes(StandardCharsets.ISO_8859_1));
		assertEquals("5912345678901234567", packed.getPan());
		assertEquals(840, packed.getCountryCode());
		// the text form keeps the packed order: PAN, three-digit country code, '='
		assertEquals("5912345678040=2512121", new Track2("5912345678", 40, "2512", 1, 21, null).getTrack2String());
		assertEquals("5912345678040=2512121", new Track2Intral128("5912345678", 40, "2512", 1, 21, null).getTrack2String());
	}

	@Test
	public void smartVistaTrack2KeepsAllDiscretionaryData() throws Exception {
		// After '=' come expiry 2512, designator "1", service code "01" read as 1, and
		// discretionary data "123".
		SvTrack2 parsed = new SvTrack2("4512345678901234=2512101123");
		assertEquals("4512345678901234", parsed.getPan());
		assertEquals("2512", parsed.getExpirationDate());
		assertEquals(1, parsed.getInterchangeDesignator());
		assertEquals(1, parsed.getServiceCode());
		assertEquals("123", new String(parsed.getDiscretionaryData()));
		// Rebuilding from getData must keep all three discretionary digits.
		SvTrack2 rebuilt = new SvTrack2(parsed.getData());
		assertEquals("123", new String(rebuilt.getDiscretionaryData()));
	}

	@Test
	public void packedTrack2StringKeepsBytesAbove0x7F() throws Exception {
		Track2Intral128 built = new Track2Intral128("4512345678901234", "2512", 1, 21, null);
		byte[] packed = built.getData().getBytes(StandardCharsets.ISO_8859_1);
		// Byte 1 holds the first two PAN digits as the nibbles 4 and 5.
		assertEquals((byte) 0x45, packed[1]);
		Track2Intral128 parsed = new Track2Intral128(packed);
		assertEquals("4512345678901234", parsed.getPan());
		assertEquals("2512", parsed.getExpirationDate());
		assertEquals(21, parsed.getServiceCode());
		// the separator nibble D lands in a high nibble: 0xD2 is above 0x7F
		assertEquals((byte) 0xD2, packed[9]);
	}

	@Test
	public void truncatedPackedTrackIsRejected() {
		// Three bytes hold no more than the first four PAN digits.
		assertThrows(ISOFormatException.class, () -> new Track2Intral128(new byte[] { 0x16, 0x45, 0x12 }));
	}
}
