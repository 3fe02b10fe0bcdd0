/*
 * Builds a 20-slot sale reply by echoing the request's POS code, field 3 and amount, and by
 * copying card, authorization, batch and currency values held in inherited Transaction fields;
 * setRspCode changes the response code that the copy picks up.
 */
package com.evvonix.gr.ecrdll.script.transactions.jcc;

import com.evvonix.gr.ecrdll.script.transactions.Transaction;

public class Sale extends Transaction {

    /**
     * Overwrites the inherited RESPONSE_CODE, which shows in the reply only if this is called
     * before buildTransaction, since that method reads the field at call time.
     */
    public void setRspCode(String rspCode) {
        this.RESPONSE_CODE = rspCode;
    }

    @Override
    public String[] buildTransaction() {
        log.debug("make sale response");
        String responseFields[] = new String [20];

        responseFields[1] = requestFields[1].trim(); // copy POS Code
        responseFields[2] = "210";
        responseFields[3] = requestFields[3].trim();
        // Slots 4 to 10 and 13 to 19 copy inherited fields as they stand, without trim, unlike the
        // echoed request fields.
        responseFields[4] = RESPONSE_CODE;
        responseFields[5] = RESPONSE_CODE_MESSAGE;
        responseFields[6] = CARD_TYPE;
        responseFields[7] = ACCOUNT_NUMBER;
        responseFields[8] = REFERENCE_NUMBER;
        responseFields[9] = AUTHORIZATION_CODE;
        responseFields[10] = BATCH_NUMBER;
        responseFields[11] = requestFields[5].trim(); // Copy amount
        responseFields[12] = "1010"; // Code for Sale Transaction
        
        // Optional Fields
        responseFields[13] = TIP_AMOUNT;
        responseFields[14] = FOREIGN_AMOUNT;
        responseFields[15] = FOREIGN_CURRENCY_CODE;
        responseFields[16] = EXCHANGE_RATE_INCLUDING_MARKUP;
        responseFields[17] = DCC_MARKUP_PERCENTAGE;
        responseFields[18] = DCC_EXCHANGE_DATE_OF_RATE;
        responseFields[19] = EFT_TERMINAL_ID;

        return responseFields;
    }
}
