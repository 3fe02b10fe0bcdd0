/*
 * Builds the reply to a full void request: a 12-slot array that echoes request fields 1 and 3,
 * trimmed, fills slots 2 and 4 to 11 with fixed constants and leaves slot 0 null.
 */
package com.evvonix.gr.ecrdll.script.transactions.jcc;

import com.evvonix.gr.ecrdll.script.transactions.Transaction;

public class FullVoid extends Transaction {

    @Override
    public String[] buildTransaction() {
        log.debug("make full void response");
        String[] responseFields = new String[12];
        // requestFields comes from Transaction and needs at least four entries here.
        responseFields[1] = requestFields[1].trim(); // copy Transaction
                                                     // Code/POS Code
        responseFields[2] = "210";
        responseFields[3] = requestFields[3].trim();

        responseFields[4] = "00";
        responseFields[5] = "00";
        responseFields[6] = "00";
        responseFields[7] = "00";
        responseFields[8] = "123456";
        responseFields[9] = "00";
        responseFields[10] = "00";
        responseFields[11] = "00012600";

        return responseFields;
    }
}
