/*
 * Builds a sale request with a TPDU through the setters, serialises it, parses it back and checks
 * that the bytes round-trip unchanged. FillFieldsBasedOnMsgType then copies the parsed fields into
 * a StateHolder under named variables, including the tagged subfield of field 63. Further tests
 * resize field 63 and check that the MAC in field 64 survives, and that a message cut inside a
 * field is rejected.
 */
package Protocols.BasementISO;

import static org.junit.Assert.*;

import org.junit.Test;

import Main.Classes.Util.StateHolder;

/**
 * ISO 8583 into state variables: a sale request built through the setters, parsed back and
 * handed to a state holder as the caller's state engine does.
 */
public class ExtendedIsoOperationsTest {

	/**
	 * Binds null with the TPDU flag set, so the message is built with a TPDU header.
	 */
	static ExtendedIsoOperations sale() {
		ExtendedIsoOperations msg = new ExtendedIsoOperations(null);
		msg.BindData(null, true);
		msg.setTpduId((byte) 0x60);
		msg.setTpduDestination(3);
		msg.setTpduSource(0);
		msg.setMessageType(200);
		msg.setProcessingCode(0, 0, 0);
		msg.setTransactionAmount(1500);
		msg.setStan(42);
		msg.setTransactionTime("093000");
		msg.setTransactionDate("1218");
		msg.setIssueNumber(5);
		msg.setRrn("123456789012");
		msg.setTerminalId("TERM0001");
		// The subfield tag "16" later becomes the name of a state variable.
		msg.setField63(msg.prepareSubfield63("16", "ABCDEF"));
		msg.setDataField(64, "MACBYTES".getBytes());
		return msg;
	}

	@Test
	public void saleRequestGoesIntoStateVariables() throws Exception {
		byte[] wire = sale().getData();
		ExtendedIsoOperations parsed = new ExtendedIsoOperations(null);
		// Parsing and then serialising must give back exactly the original bytes.
		parsed.BindData(wire, true);
		assertArrayEquals(wire, parsed.getData());
		// another message bound without a TPDU leaves this one's layout alone
		new ExtendedIsoOperations(null).BindData(null, false);
		StateHolder state = new StateHolder(null, false, null);
		parsed.FillFieldsBasedOnMsgType(state);
		assertEquals(200, state.GetVarInt("MESSAGE_TYPE"));
		assertEquals(1500L, (long) state.GetVarLong("AMOUNT"));
		assertEquals(42, state.GetVarInt("SYSTEM_TRACE_AUDIT_NUMBER"));
		assertEquals(5, state.GetVarInt("CARD_SEQUENCE_NUMBER"));
		assertEquals("123456789012", state.GetVarString("RETRIEVAL_REFERENCE_NUMBER"));
		assertEquals("TERM0001", state.GetVarString("TERMINAL_ID"));
		// The time "093000" and the date "1218" come back as one Calendar.
		assertTrue(state.GetVarObject("DATE_TIME_TRANSMISSION") instanceof java.util.Calendar);
		// The field 63 subfield is stored under its tag as raw bytes.
		assertArrayEquals("ABCDEF".getBytes(), state.GetVarBytes("16"));
	}

	@Test
	public void resizingAVariableFieldKeepsTheMacBehindIt() throws Exception {
		ExtendedIsoOperations msg = sale();
		// A longer value changes field 63's length, so field 64 behind it must move with it.
		msg.setField63(msg.prepareSubfield63("16", "A LONGER VALUE"));
		assertArrayEquals("MACBYTES".getBytes(), msg.getDataField(64));
		ExtendedIsoOperations parsed = new ExtendedIsoOperations(null);
		parsed.BindData(msg.getData(), true);
		// The earlier issue-number field has to come back unchanged as well.
		assertEquals(5, parsed.getIssueNumber());
		assertArrayEquals("MACBYTES".getBytes(), parsed.getDataField(64));
	}

	@Test
	public void messageCutInsideAFieldIsRejected() throws Exception {
		byte[] wire = sale().getData();
		// Field 64 is the highest field set, so dropping the last three bytes cuts into its eight
		// MAC bytes.
		byte[] cut = java.util.Arrays.copyOf(wire, wire.length - 3);
		ExtendedIsoOperations parsed = new ExtendedIsoOperations(null);
		assertThrows(Protocols.HypISO.HypercomIsoFormatException.class, () -> parsed.BindData(cut, true));
	}
}
