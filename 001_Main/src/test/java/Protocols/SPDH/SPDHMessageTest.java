package Protocols.SPDH;

import static org.junit.Assert.*;

import java.util.Calendar;
import java.util.GregorianCalendar;

import org.junit.Test;


/**
 * SPDH: the sample of SPDHMessage's main (a TPDU, a 48-byte header, field h) parsed, rebuilt and
 * edited.
 */
public class SPDHMessageTest {
	static final String HEADER = "9.50RF002025              110920134209AO50000899";
	static final byte[] TPDU = { 0x60, 0x00, (byte) 0x85, 0x00, 0x36 };

	static byte[] message(byte[] tpdu, String header, String data) {
		byte[] head = (header + data).getBytes();
		byte[] message = new byte[tpdu.length + head.length];
		System.arraycopy(tpdu, 0, message, 0, tpdu.length);
		System.arraycopy(head, 0, message, tpdu.length, head.length);
		return message;
	}

	@Test
	public void parsesRebuildsAndEditsTheSample() {
		byte[] sample = message(TPDU, HEADER, "\u001ch00102800101\u001c6\u001eE 21\u0003");
		SPDHMessage msg = new SPDHMessage(sample, true);
		assertEquals("00102800101", msg.getDataFieldS('h'));
		assertEquals(" 21", new String(msg.getDataSubField('6', 'E')));
		assertEquals("RF002025", msg.getTerminalId());
		assertEquals("899", msg.getResponseCode());
		assertEquals(28, msg.getBatchNumber());
		assertEquals(new GregorianCalendar(2011, Calendar.SEPTEMBER, 20, 13, 42, 9).getTime(),
				msg.getTransactionDateAndTime().getTime());
		assertArrayEquals(sample, msg.GetMessage());

		msg.setBatchNumber(42);
		assertEquals(42, msg.getBatchNumber());
		msg.setDataSubField('6', 'S', new byte[63]);
		msg.setExpirationDate("2512");
		assertEquals("2512", msg.getExpirationDate());
	}

	@Test
	public void headerIsNotReadAsAFieldWithoutTpdu() {
		// the header starts with '9', a field ID
		byte[] sample = message(new byte[0], HEADER, "\u001ch00102800101\u0003");
		assertArrayEquals(sample, new SPDHMessage(sample, false).GetMessage());
	}

	@Test
	public void customSeparatorsSplitAndJoinTheFields() {
		byte[] sample = message(TPDU, HEADER, "\u001dh00102800101\u001d6\u001fE 21\u0003");
		SPDHMessage msg = new SPDHMessage(sample, true, (byte) 0x1d, (byte) 0x1f);
		assertEquals("00102800101", msg.getDataFieldS('h'));
		assertEquals(" 21", new String(msg.getDataSubField('6', 'E')));
		assertArrayEquals(sample, msg.GetMessage());
	}

	@Test
	public void messageWithNothingAfterItsHeaderHasNoFields() {
		SPDHMessage msg = new SPDHMessage(message(TPDU, HEADER, "\u0003"), true);
		assertEquals(0, msg.getCountOfFields());
		assertThrows(SPDHFormatException.class, () -> msg.getDataField('p'));
	}
}
