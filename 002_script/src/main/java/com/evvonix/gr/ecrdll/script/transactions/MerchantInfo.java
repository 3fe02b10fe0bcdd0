package com.evvonix.gr.ecrdll.script.transactions;

public class MerchantInfo extends Transaction {

	@Override
	public String[] buildTransaction() {
		log.debug("make MerchantInfo response");
		// Slot 0 is unused. requestFields needs at least two entries.
		String[] txn = new String[12];
		txn[1] = requestFields[1].trim(); // transaction id
		txn[2] = "810";
		txn[3] = "10"; // service code
		for (int i = 4; i < 11; i++) {
			txn[i] = "00"; // all fields not exist for this transaction type
		}
		txn[11] = "00012600";

		return txn;
	}
}
