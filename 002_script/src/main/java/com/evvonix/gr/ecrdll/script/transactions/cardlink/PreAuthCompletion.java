/*
 * Builds a 42-slot completion reply with the same slot layout as NormalPreAuthorization. The
 * differences are that slot 3 holds "80" and slot 11 echoes request field 7 instead of field 5.
 * Slot 1 echoes the serial number, and the rest come from inherited constants or literals.
 */
package com.evvonix.gr.ecrdll.script.transactions.cardlink;

import com.evvonix.gr.ecrdll.script.transactions.Transaction;

public class PreAuthCompletion extends Transaction {

    @Override
    public String[] buildTransaction() {
        int i = 1;
        log.debug("make PreAuthCompletion response");
        // Forty-one writes starting at index 1 fill slots 1 to 41 and leave slot 0 null.
        String[] txn = new String[42];
        txn[i++] = requestFields[1].trim();  // Serial number
        txn[i++] = "110";
        txn[i++] = "80";
        txn[i++] = RESPONSE_CODE;
        txn[i++] = RESPONSE_CODE_MESSAGE;
        txn[i++] = CARD_TYPE;
        txn[i++] = ACCOUNT_NUMBER;
        txn[i++] = REFERENCE_NUMBER;

        txn[i++] = AUTHORIZATION_CODE;
        txn[i++] = BATCH_NUMBER;
        // Reading field 7 means requestFields needs at least eight entries, more than any other
        // builder here requires.
        txn[i++] = requestFields[7].trim();
        txn[i++] = "1603";
        txn[i++] = FOREIGN_AMOUNT;

        txn[i++] = FOREIGN_CURRENCY_CODE;
        txn[i++] = EXCHANGE_RATE_INCLUDING_MARKUP;
        txn[i++] = DCC_MARKUP_PERCENTAGE;
        txn[i++] = DCC_EXCHANGE_DATE_OF_RATE;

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
