/*
 * Builds a 43-slot sale reply that echoes request fields 1, 3 and 5 at slots 1, 3 and 11 and fills
 * the other slots from inherited constants and literals. It is the only builder here whose
 * response code can be set from outside, through setRspCode.
 */
package com.evvonix.gr.ecrdll.script.transactions.cardlink;

import com.evvonix.gr.ecrdll.script.transactions.Transaction;

public class Sale extends Transaction {
    
    /**
     * Assigns RESPONSE_CODE through this instance; the new value reaches a reply only if it is set
     * before buildTransaction runs, which copies it into slot 4.
     */
    public void setRspCode(String rspCode) {
        this.RESPONSE_CODE = rspCode;
    }
    
    @Override
    public String[] buildTransaction() {
        log.debug("make sale response");
        int i = 1;
        // Forty-two writes starting at index 1 fill slots 1 to 42 with slot 0 left null; the tip
        // amount sits in slot 13, right after the literal in slot 12.
        String[] txn = new String[43];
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
