/*
 * Builds a SmartVista ASCII ISO request through the setters, turns it into bytes, parses those
 * bytes and checks each getter, including signed amounts, dates and the POS data code. Later steps
 * replace the PAN with shorter and longer ones and check that the fields after it survive, and a
 * length prefix that is not numeric must be rejected.
 */
package Protocols.smartvista;

import static org.junit.Assert.*;

import java.util.GregorianCalendar;

import org.junit.Test;

import Protocols.HypISO.HypercomIsoFormatException;

/**
 * SmartVista ASCII ISO: a request built through the setters, parsed back and edited.
 */
public class SmartVistaMessageTest {

	static SmartVistaMessage request() {
		SmartVistaMessage msg = new SmartVistaMessage();
		// Binds null without a TPDU, giving an empty message for the setters to fill.
		msg.BindData(null, false);
		msg.setMessageType(1200);
		msg.setPan("4512345678901234");
		msg.setTransactionAmount(1500);
		// Calendar months start at 0, so 11 is December: 31 December 2025.
		msg.setExpirationDate(new GregorianCalendar(2025, 11, 31).getTime());
		// The getters read these back as data input mode 2 and cardholder authentication method 1.
		msg.setPosDataCode(2, 1);
		msg.setSettlementOriginalAmount(700);
		msg.setTerminalId("TERM0001");
		msg.setMerchantId("SHOP1");
		// A negative settlement amount must keep its sign through the round trip.
		msg.setSettlementAmount(-1500);
		// Sixteen digits read back by getSecurityCtrlInfo as 17.
		msg.setDataField(53, "0000000000000017".getBytes());
		// Twelve digits read back by getAdditionalAmounts as 250.
		msg.setFieldN("000000000250".getBytes(), 54);
		msg.setPrimaryMacData("MACBYTES".getBytes());
		return msg;
	}

	@Test
	public void parsesTheFieldsItBuilt() throws Exception {
		byte[] wire = request().getData();
		SmartVistaMessage parsed = new SmartVistaMessage(wire);
		// another message bound with a TPDU leaves this one's layout alone
		new SmartVistaMessage().BindData(null, true);
		assertEquals(1200, parsed.getMessageType());
		assertEquals("4512345678901234", parsed.getPan());
		assertEquals(1500L, (long) parsed.getTransactionAmount());
		assertEquals(700L, (long) parsed.getSettlementOriginalAmount());
		assertEquals(new GregorianCalendar(2025, 11, 31).getTime(), parsed.getExpirationDate());
		assertEquals(2, (int) parsed.getDataInputMode());
		assertEquals(1, (int) parsed.getCardholderAuthenticationMethod());
		assertEquals(17L, parsed.getSecurityCtrlInfo());
		assertEquals(250L, parsed.getAdditionalAmounts());
		assertEquals("TERM0001", parsed.getTerminalId());
		// trim lets the check ignore any padding around "SHOP1".
		assertEquals("SHOP1", parsed.getMerchantId().trim());
		assertEquals(-1500L, (long) parsed.getSettlementAmount());
		assertNull(parsed.getFunctionCode()); // field 24 was not set
		// Parsing and serialising must give back the exact bytes that were built.
		assertArrayEquals(wire, parsed.getData());
		// field 54 as amount blocks: the first block's amount, with its sign
		parsed.setFieldN("0001840D0000000002500002840C000000000100".getBytes(), 54);
		assertEquals(-250L, parsed.getAdditionalAmounts());
	}

	@Test
	public void replacingThePanKeepsTheFieldsAfterIt() throws Exception {
		SmartVistaMessage msg = request();
		// The PAN gets shorter and then longer, so its length prefix changes twice and everything
		// after it has to shift each time.
		msg.setPan("4512345678901");
		msg.setPan("4512345678901234567");
		SmartVistaMessage parsed = new SmartVistaMessage(msg.getData());
		assertEquals("4512345678901234567", parsed.getPan());
		assertEquals("TERM0001", parsed.getTerminalId());
		assertArrayEquals("MACBYTES".getBytes(), parsed.getPrimaryMacData());
	}

	@Test
	public void nonNumericLengthPrefixIsRejected() {
		byte[] wire = request().getData();
		wire[12] = 'X'; // first digit of the PAN's length prefix
		// A letter in place of a digit must throw rather than be read as a field length.
		assertThrows(HypercomIsoFormatException.class, () -> new SmartVistaMessage(wire));
	}
}
