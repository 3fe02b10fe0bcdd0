/*
 * Builds an 8-slot void reply that echoes request fields 1, 3 and 6, trimmed, with constants in
 * slots 2, 4, 5 and 7 and slot 0 left null.
 */
package com.evvonix.gr.ecrdll.script.transactions.jcc;

import com.evvonix.gr.ecrdll.script.transactions.Transaction;

public class Void extends Transaction {

    @Override
    public String[] buildTransaction() {
        log.debug("make void response");
        String responseFields[] = new String [8];
        
        responseFields[1] = requestFields[1].trim(); //copy POS Code
        responseFields[2] = "210";
        responseFields[3] = requestFields[3].trim();
        
        responseFields[4] = "00";
        responseFields[5] = "00";
        
        // Request field 6 is read, so the request needs at least seven entries.
        responseFields[6] = requestFields[6].trim(); // Copy value of term that was send on request
        responseFields[7] = "00012600"; 

        return responseFields;
    }
}
