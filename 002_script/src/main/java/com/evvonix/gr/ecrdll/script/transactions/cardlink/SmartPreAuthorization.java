/*
 * Builds a 21-slot pre-authorization reply that echoes the request's serial number and field 5 and
 * writes "40" into slot 3. Near the end it adds ECR_REFERENCE_NUMBER and EFT_REFERENCE_NUMBER
 * instead of the merchant and loyalty values the other pre-authorization builders carry.
 */
package com.evvonix.gr.ecrdll.script.transactions.cardlink;

import com.evvonix.gr.ecrdll.script.transactions.Transaction;

public class SmartPreAuthorization extends Transaction {

    @Override
    public String[] buildTransaction() {
        int i = 1;
        log.debug("make SmartPreAuthorization response");
        // Twenty writes starting at index 1 fill slots 1 to 20, leaving slot 0 null.
        String[] txn = new String[21];
        txn[i++] = requestFields[1].trim();  // Serial number
        txn[i++] = "110";
        txn[i++] = "40";
        txn[i++] = RESPONSE_CODE;
        txn[i++] = RESPONSE_CODE_MESSAGE;

        txn[i++] = CARD_TYPE;
        txn[i++] = ACCOUNT_NUMBER;

        txn[i++] = AUTHORIZATION_CODE;
        txn[i++] = BATCH_NUMBER;
        txn[i++] = requestFields[5].trim();

        txn[i++] = "1020";
        txn[i++] = FOREIGN_AMOUNT;

        txn[i++] = FOREIGN_CURRENCY_CODE;
        txn[i++] = EXCHANGE_RATE_INCLUDING_MARKUP;
        txn[i++] = DCC_MARKUP_PERCENTAGE;
        txn[i++] = DCC_EXCHANGE_DATE_OF_RATE;

        txn[i++] = ECR_REFERENCE_NUMBER;
        txn[i++] = EFT_REFERENCE_NUMBER;

        txn[i++] = EFT_TERMINAL_ID;
        txn[i++] = TOKEN;

        return txn;
    }

}
