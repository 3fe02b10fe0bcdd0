/*
 * Builds a 51-slot transaction-details reply that echoes only the request's serial number. Every
 * other value is a literal or an inherited constant, so the reply does not depend on which
 * transaction is asked about. Values are written by position from slot 1, leaving slot 0 null.
 */
package com.evvonix.gr.ecrdll.script.transactions.cardlink;

import com.evvonix.gr.ecrdll.script.transactions.Transaction;

import org.apache.log4j.Logger;

public class GetTransactionDetails extends Transaction {

    /**
     * This private logger hides the one inherited from Transaction, so debug output from this
     * class is logged under the GetTransactionDetails name.
     */
    private Logger log = Logger.getLogger(GetTransactionDetails.class);

    @Override
    public String[] buildTransaction() {
        int i = 1;
        log.debug("make GetTransactionDetails response");
        // Fifty assignments follow and fill indices 1 to 50; adding a value means growing this
        // length, and inserting one mid-list moves every later value up a slot.
        String[] txn = new String[51];
        // Only request field 1 is read in this builder, so requestFields needs at least two
        // entries.
        txn[i++] = requestFields[1].trim();  // Serial number
        txn[i++] = "610";                    // Message code
        txn[i++] = "20";

        txn[i++] = RESPONSE_CODE;
        txn[i++] = RESPONSE_CODE_MESSAGE;
        txn[i++] = CARD_TYPE;
        txn[i++] = ACCOUNT_NUMBER;
        txn[i++] = REFERENCE_NUMBER; //             012: Reference Number

        txn[i++] = AUTHORIZATION_CODE;  //013: Authorization Code
        txn[i++] = BATCH_NUMBER;  //014: Batch Number
        txn[i++] = AMOUNT;
        txn[i++] = ROOM_NUMBER;

        //checkin and checkout
        txn[i++] = CHECKIN_DATE;
        txn[i++] = CHECKOUT_DATE;

        txn[i++] = AGREEMENT_NUMBER;
        txn[i++] = AGREEMENT_DATE;

        txn[i++] = CASHIER_NUMBER;
        txn[i++] = TILL_NUMBER;

        txn[i++] = INVOICE_NUMBER;
        txn[i++] = "1613";

        txn[i++] = TIP_AMOUNT;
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
