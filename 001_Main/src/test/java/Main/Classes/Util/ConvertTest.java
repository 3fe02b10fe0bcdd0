/*
 * Feeds fixed values through the static Convert methods and checks them against known byte forms,
 * mostly as encode and decode pairs. These cover BCD, ASCII, EBCDIC, hex text, two-byte length
 * headers, parity, CRC and LRC.
 */
package Main.Classes.Util;

import static org.junit.Assert.*;

import org.junit.Test;

/**
 * Conversions the protocols rest on: BCD, ASCII, EBCDIC, hex, length headers, CRC and LRC.
 */
public class ConvertTest {

	@Test
	public void numbersGoThroughEachEncodingAndBack() {
		// Packed BCD, right-justified: two digits per byte, zero-padded to 3 bytes, giving 00 01
		// 23.
		assertArrayEquals(new byte[] { 0x00, 0x01, 0x23 }, Convert.toBcd(123, 3));
		assertEquals(123, Convert.toLong(new byte[] { 0x00, 0x01, 0x23 }));
		// Left-justified BCD: the digits come first and the odd last nibble is filled with F,
		// giving 12 3F.
		assertArrayEquals(new byte[] { 0x12, 0x3F }, Convert.toBcdLj("123".getBytes()));
		assertEquals(123, Convert.toLongLj(new byte[] { 0x12, 0x3F }));
		// above 2^53, where a double loses the last digit
		assertEquals(12345678901234567L, Convert.toLong(new byte[] { 0x01, 0x23, 0x45, 0x67, (byte) 0x89, 0x01, 0x23, 0x45, 0x67 }));
		// Seventeen digits, above 2^53 (about 9.007e15), so decoding through a double would change
		// the last digit.
		assertEquals(12345678901234567L, Convert.toLongLj(new byte[] { 0x12, 0x34, 0x56, 0x78, (byte) 0x90, 0x12, 0x34, 0x56, 0x7F }));
		assertArrayEquals("0123".getBytes(), Convert.toAscii(123, 4));
		assertEquals(123, Convert.toLongA("0123".getBytes()));
		// Offset 1 and length 4 skip the leading 'x'.
		assertEquals(123, Protocols.ASCIIISO.Convert.toIntA("x0123".getBytes(), 1, 4));
		byte[] ebcdic = Convert.toEbcdic(123, 4);
		// EBCDIC digits are 0xF0 to 0xF9.
		assertArrayEquals(new byte[] { (byte) 0xF0, (byte) 0xF1, (byte) 0xF2, (byte) 0xF3 }, ebcdic);
		assertEquals(123, Convert.toIntE(ebcdic));
		assertArrayEquals("0123".getBytes(), Convert.toAsciiE(ebcdic));
		// 300 is 0x012C, written high byte first.
		assertArrayEquals(new byte[] { 0x01, 0x2C }, Convert.makeTCPmsgLen(300));
		assertEquals(300, Convert.getTCPmsgLen(new byte[] { 0x01, 0x2C }));
		assertArrayEquals(new byte[] { 0x60, (byte) 0xAB }, Convert.toByteArray("60AB"));
		// Spaces and case are normalised first, so only the hex digits are compared.
		assertEquals("60AB", Convert.toHexStringS(new byte[] { 0x60, (byte) 0xAB }).replace(" ", "").toUpperCase());
		assertArrayEquals("A".getBytes(), Convert.even7ToAscii(Convert.asciiToEven7("A".getBytes())));
		// Even parity in bit 7: 'A' (0x41) has two one-bits and stays as it is, while 'C' (0x43)
		// has three, so bit 7 is set and it becomes 0xC3.
		assertArrayEquals(new byte[] { 0x41, (byte) 0xC3 }, Convert.asciiToEven7("AC".getBytes()));
	}

	@Test
	public void checksumsMatchTheirStandardValues() throws Exception {
		byte[] data = "123456789".getBytes();
		// CRC-16 (reflected 0xA001, start 0) of "123456789" is 0xBB3D
		assertArrayEquals(new byte[] { (byte) 0xBB, 0x3D }, Convert.CRC16(data));
		byte[] frame = java.util.Arrays.copyOf(data, data.length + 2);
		byte[] cs = new byte[2];
		// The checksum goes into cs and is appended after the data, so the check over the whole
		// frame passes; flipping one bit of byte 3 must make it fail.
		Convert.CalculateAlphyraCRC(frame, 0, data.length, cs);
		frame[data.length] = cs[0];
		frame[data.length + 1] = cs[1];
		assertTrue(Convert.CheckAlphyraCRC(frame, 0, frame.length));
		frame[3] ^= 1;
		assertFalse(Convert.CheckAlphyraCRC(frame, 0, frame.length));
		// 0x03 equals the XOR of the bytes after the leading 0x02 (0x31 ^ 0x32 ^ 0x00); including
		// 0x02 as well would give 0x01.
		assertEquals(0x03, Convert.LRC(new byte[] { 0x02, 0x31, 0x32, 0x00 }));
	}
}
