/*
 * Builds a canned reconciliation reply as a string array. The only values that depend on the
 * request are the serial number and request fields 5 and 6, echoed at slots 1, 6 and 7, and every
 * other slot holds a fixed literal.
 */
package com.evvonix.gr.ecrdll.script.transactions.cardlink;

import com.evvonix.gr.ecrdll.script.transactions.Transaction;

public class FullReconciliation extends Transaction {

    @Override
    public String[] buildTransaction() {
        log.debug("make Full Reconciliation response");
        // Indices 1 to 12 are filled and slot 0 stays null; requestFields needs at least seven
        // entries for the reads at 1, 5 and 6.
        String[] txn = new String[13];
        txn[1] = requestFields[1].trim();  // Serial number
        txn[2] = "510";                    //  Message code
        txn[3] = "20";                     //  Response Status

        for (int i = 4; i < 6; i++) {
            txn[i] = "00";              //  Currency , Amount (if status 20)
        }
        txn[6] = requestFields[5].trim(); // return the dateTime request.
        txn[7] = requestFields[6].trim();

        for (int i = 8; i < 11; i++) {
            txn[i] = "00";   //  Transactions Number (if status 20)
        }
        txn[11] = "286;014:01VISA022000000050099:02MASTERCARD005000000010155:03MAESTRO000000000000000:04DINERS000000000000000:05AMEX000000000000000;026:01VISA007000000015044:02MASTERCARD000000000000000:03MAESTRO002000000010000:04DINERS000000000000000:05AMEX000000000000000";
        txn[12] = "00012600"; //  Last full reconciliation
        return txn;
    }

}
