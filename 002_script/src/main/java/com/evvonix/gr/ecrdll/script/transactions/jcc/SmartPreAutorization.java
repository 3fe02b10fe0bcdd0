/*
 * Builds a 20-slot smart pre-authorization reply: the POS code and amount come from the request,
 * the other set slots are constants, and slot 0 stays null.
 */
package com.evvonix.gr.ecrdll.script.transactions.jcc;

import com.evvonix.gr.ecrdll.script.transactions.Transaction;

public class SmartPreAutorization extends Transaction {

	@Override
	public String[] buildTransaction() {
		log.debug("make SmartPreAutorization response");
		String responseFields[] = new String [20];
		
		responseFields[1] = requestFields[1].trim(); //copy POS Code
		responseFields[2] = "110";
		responseFields[3] = "40";
		for(int i=4; i<10; i++)
		    responseFields[i] = "00";
		// The amount goes to slot 10 here, not slot 11 as in the other replies.
		responseFields[10] = requestFields[5].trim(); // Copy amount
		responseFields[11] = "1020"; // Code for SmartPreAutorization Transaction
		
		for(int i=12; i<19; i++)
		    responseFields[i] = "00";
		
		responseFields[19] = "00012600";	

		return responseFields;
	}
}
