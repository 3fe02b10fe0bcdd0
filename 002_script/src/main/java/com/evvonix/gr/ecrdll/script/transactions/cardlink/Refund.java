/*
 * Builds a 40-slot refund reply that echoes request fields 1, 3 and 5 and takes the remaining
 * slots from inherited constants and literals. It matches Sale's slots 1 to 11, then holds a
 * different literal in slot 12. It has no tip amount, DCC markup or rate date, so each later value
 * sits three indices lower than in Sale.
 */
package com.evvonix.gr.ecrdll.script.transactions.cardlink;

import com.evvonix.gr.ecrdll.script.transactions.Transaction;

public class Refund extends Transaction {

    @Override
    public String[] buildTransaction() {
        int i = 1;
        log.debug("make refund response");
        // Thirty-nine writes starting at index 1 fill slots 1 to 39 and slot 0 stays null;
        // requestFields needs at least six entries for the read of field 5.
        String[] txn = new String[40];
        txn[i++] = requestFields[1].trim();  // Serial number
        txn[i++] = "210";
        txn[i++] = requestFields[3].trim();

        txn[i++] = RESPONSE_CODE;
        txn[i++] = RESPONSE_CODE_MESSAGE;
        txn[i++] = CARD_TYPE;
        txn[i++] = ACCOUNT_NUMBER;
        txn[i++] = REFERENCE_NUMBER;

        txn[i++] = AUTHORIZATION_CODE;
        txn[i++] = BATCH_NUMBER;

        txn[i++] = requestFields[5].trim();
        txn[i++] = "2603";
        txn[i++] = FOREIGN_AMOUNT;

        txn[i++] = FOREIGN_CURRENCY_CODE;
        txn[i++] = EXCHANGE_RATE_INCLUDING_MARKUP;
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
