/*
 * Builds a 36-slot loyalty void reply that echoes request fields 1, 3 and 6 at slots 1, 3 and 8
 * and fills the rest from literals or inherited constants.
 */
package com.evvonix.gr.ecrdll.script.transactions.cardlink;

import com.evvonix.gr.ecrdll.script.transactions.Transaction;

public class LoyaltyVoid extends Transaction {

    @Override
    public String[] buildTransaction() {
        int i = 1;
        log.debug("make loyalty void response");
        // Thirty-five writes starting at index 1 fill slots 1 to 35, leaving slot 0 null.
        String[] txn = new String[36];
        txn[i++] = requestFields[1].trim();  // Serial number
        txn[i++] = "210";
        txn[i++] = requestFields[3].trim();

        txn[i++] = RESPONSE_CODE;
        txn[i++] = RESPONSE_CODE_MESSAGE;
        txn[i++] = CARD_TYPE;
        txn[i++] = ACCOUNT_NUMBER;
        // Request field 6 lands in slot 8, the same slot it takes in FullVoid, so requestFields
        // must hold at least seven entries.
        txn[i++] = requestFields[6].trim();

        txn[i++] = AUTHORIZATION_CODE;
        txn[i++] = BATCH_NUMBER;
        txn[i++] = "0603";

        txn[i++] = BANK_ID;
        txn[i++] = AQUIRER_NAME;

        txn[i++] = NUMBER_OF_INSTALLMENTS;
        txn[i++] = NUMBER_OF_POSTDATE_INSTALLMENTS;

        txn[i++] = EARNED;
        txn[i++] = BALANCE;
        txn[i++] = DISCOUNT;
        txn[i++] = REDEMPTION;
        txn[i++] = BONUS_POOL_BLOCK;

        txn[i++] = EFT_TERMINAL_ID;
        txn[i++] = MID;
        txn[i++] = SN;

        txn[i++] = MERCHANT_NAME;
        txn[i++] = ADDRESS;

        txn[i++] = CITY;
        txn[i++] = PHONE;

        txn[i++] = APPLICATION_NAME;
        txn[i++] = CARD_EXPIRY_DATE;

        txn[i++] = POS_APPLICATION_VERSION;
        txn[i++] = PAYMENT_SPECS;
        txn[i++] = AID;
        txn[i++] = TC;
        txn[i++] = TRANSACTION_TYPE;

        txn[i++] = TOKEN;

        return txn;
    }

}
