/*
 * Builds a 510 reply that echoes request field 1 into slot 1 and field 5 into slot 6, pads the
 * other slots with "00" and ends with the terminal id.
 */
package com.evvonix.gr.ecrdll.script.transactions;

public class Reconciliation extends Transaction {

    @Override
    public String[] buildTransaction() {
        log.debug("make Reconciliation response");
        String[] txn = new String[11];
        txn[1] = requestFields[1].trim();
        txn[2] = "510";
        for (int i = 3; i < 6; i++) {
            txn[i] = "00";
        }
        txn[6] = requestFields[5].trim();
        for (int i = 7; i < 10; i++) {
            txn[i] = "00";
        }
        txn[10] = "00012600";
        return txn;
    }
}
