/*
 * Builds a 13-slot void reply that echoes request fields 1, 3 and 6 at slots 1, 3 and 8 and takes
 * the remaining slots from constants inherited from Transaction.
 */
package com.evvonix.gr.ecrdll.script.transactions.cardlink;

import com.evvonix.gr.ecrdll.script.transactions.Transaction;

public class FullVoid extends Transaction {

    @Override
    public String[] buildTransaction() {
        // Twelve writes starting at index 1 fill slots 1 to 12, so slot 0 stays null.
        int i = 1;
        log.debug("make full void response");
        String[] txn = new String[13];
        txn[i++] = requestFields[1].trim();  // Serial number
        txn[i++] = "210";
        txn[i++] = requestFields[3].trim();
        txn[i++] = RESPONSE_CODE;
        txn[i++] = RESPONSE_CODE_MESSAGE;
        txn[i++] = CARD_TYPE;
        txn[i++] = ACCOUNT_NUMBER;
        txn[i++] = requestFields[6].trim();
        txn[i++] = AUTHORIZATION_CODE;
        txn[i++] = BATCH_NUMBER;
        txn[i++] = EFT_TERMINAL_ID;
        txn[i++] = TOKEN;

        return txn;
    }
}
