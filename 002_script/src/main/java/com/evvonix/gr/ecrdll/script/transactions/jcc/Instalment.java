/*
 * Builds an instalment reply: 17 slots, with request fields 1, 5 and 6 echoed trimmed, the rest
 * set to fixed constants and slot 0 left null.
 */
package com.evvonix.gr.ecrdll.script.transactions.jcc;

import com.evvonix.gr.ecrdll.script.transactions.Transaction;

public class Instalment extends Transaction {

	@Override
	public String[] buildTransaction() {
		log.debug("make Instalment response");
		String responseFields[] = new String [17];
		
		responseFields[1] = requestFields[1].trim(); //copy POS Code
		responseFields[2] = "210";
		responseFields[3] = "40";
		
		for(int i=4; i<11; i++)
		    responseFields[i] = "00";
		
		
		// Request fields 5 and 6 land in reply slots 11 and 12, so the request needs at least
		// seven entries.
		responseFields[11] = requestFields[5].trim(); // Copy amount
		responseFields[12] = requestFields[6].trim(); // Copy value of term that was send on request
		
		for(int i=13; i<16; i++)
		    responseFields[i] = "00";
		
		responseFields[16] = "00012600";	

		return responseFields;
	}
}
