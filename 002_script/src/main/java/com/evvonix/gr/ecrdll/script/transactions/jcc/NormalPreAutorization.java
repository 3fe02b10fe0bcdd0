/*
 * Builds a 19-slot normal pre-authorization reply in which only the POS code and amount come from
 * the request, every other set slot is a constant and slot 0 stays null.
 */
package com.evvonix.gr.ecrdll.script.transactions.jcc;

import com.evvonix.gr.ecrdll.script.transactions.Transaction;

public class NormalPreAutorization extends Transaction {

	@Override
	public String[] buildTransaction() {
		log.debug("make NormalPreAutorization response");
		String responseFields[] = new String [19];
		
		responseFields[1] = requestFields[1].trim(); //copy POS Code
		responseFields[2] = "110";
		// Slot 3 is "00" here, whereas sale and refund echo request field 3 there.
		for(int i=3; i<11; i++)
		    responseFields[i] = "00";
		
		responseFields[11] = requestFields[5].trim(); // Copy amount
		responseFields[12] = "1000"; 
		
		for(int i=13; i<18; i++)
		    responseFields[i] = "00";
		
		responseFields[18] = "00012600";	

		return responseFields;
	}
}
