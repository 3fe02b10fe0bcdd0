/*
 * Builds the shortest reply here, nine slots, echoing request fields 1, 3 and 6 around the
 * inherited response code, message, EFT terminal id and token.
 */
package com.evvonix.gr.ecrdll.script.transactions.cardlink;

import com.evvonix.gr.ecrdll.script.transactions.Transaction;

public class Void extends Transaction {

    @Override
    public String[] buildTransaction() {
        log.debug("make void response");
        int i = 1;
        // Eight writes fill slots 1 to 8, and slot 0 stays null.
        String[] txn = new String[9];
        txn[i++] = requestFields[1].trim();  // Serial number
        txn[i++] = "210";
        txn[i++] = requestFields[3].trim();
        txn[i++] = RESPONSE_CODE;
        txn[i++] = RESPONSE_CODE_MESSAGE;
        txn[i++] = requestFields[6].trim();

        txn[i++] = EFT_TERMINAL_ID;
        txn[i++] = TOKEN;

        return txn;
    }

}
