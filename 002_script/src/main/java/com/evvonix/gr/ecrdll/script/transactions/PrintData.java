/*
 * Builds a 610 reply that echoes request fields 1 and 4 and adds the current response code and
 * terminal id.
 */
package com.evvonix.gr.ecrdll.script.transactions;

public class PrintData extends Transaction {

    @Override
    public String[] buildTransaction() {
        log.debug("make PrintData response");
        String[] txn = new String[7];
        txn[1] = requestFields[1].trim(); // transaction id
        txn[2] = "610";
        txn[3] = "00";
        txn[4] = requestFields[4].trim();
        txn[5] = RESPONSE_CODE;
        txn[6] = "00012600";
        return txn;
    }
}
