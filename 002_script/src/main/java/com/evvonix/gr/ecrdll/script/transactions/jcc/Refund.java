/*
 * Builds a 17-slot refund reply that echoes request fields 1, 3 and 5, trimmed, at slots 1, 3 and
 * 11, puts "00" in slots 4 to 10 and 13 to 15, and leaves slot 0 null.
 */
package com.evvonix.gr.ecrdll.script.transactions.jcc;

import com.evvonix.gr.ecrdll.script.transactions.Transaction;

public class Refund extends Transaction {

    @Override
    public String[] buildTransaction() {
        log.debug("make refund response");
        String responseFields[] = new String [17];
        
        responseFields[1] = requestFields[1].trim(); //copy POS Code
        responseFields[2] = "210";
        // A null request field 3 makes trim throw NullPointerException.
        responseFields[3] = requestFields[3].trim();
        
        for(int i=4; i<11; i++)
            responseFields[i] = "00";
        
        responseFields[11] = requestFields[5].trim(); // Copy amount
        responseFields[12] = "2000"; // Code for Refund Transaction
        
        for(int i=13; i<16; i++)
            responseFields[i] = "00";
        
        responseFields[16] = "00012600"; 

        return responseFields;
    }
}
