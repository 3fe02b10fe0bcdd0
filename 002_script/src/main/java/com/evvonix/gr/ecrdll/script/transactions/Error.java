/*
 * Builds a fixed error reply: an id cut from the clock's last digits, code 210, the current
 * response code, then zero fields and the terminal id.
 */
package com.evvonix.gr.ecrdll.script.transactions;

public class Error extends Transaction {

	@Override
	public String[] buildTransaction() {
		log.debug("make error response");
		String[] txn = new String[14];
		txn[1] = String.valueOf(System.currentTimeMillis()).substring(7);
		txn[2] = "210";
		txn[3] = "00";
		txn[4] = RESPONSE_CODE;
		for (int i = 5; i < 11; i++) {
			txn[i] = "00";
		}
		txn[11] = "0000";
		txn[12] = "0000";
		txn[13] = "00012600";
		return txn;
	}
}
