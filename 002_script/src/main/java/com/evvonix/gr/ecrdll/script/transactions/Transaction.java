/*
 * Base for the reply builders. getMessage stores the request fields and response code, then calls
 * the subclass's buildTransaction. It joins slots 1 onward, each prefixed by '|', and puts a
 * four-digit length in front. The static defaults and RESPONSE_CODE are shared by every instance,
 * so a code set for one message stays in force for the next.
 */
package com.evvonix.gr.ecrdll.script.transactions;

import org.apache.log4j.Logger;

public class Transaction {
    public Logger log = Logger.getLogger(Transaction.class);
    /**
     * Set by getMessage before buildTransaction runs; subclasses index it directly, so the request
     * must hold every field they read.
     */
    public String[] requestFields;

    // default values for testing
    public static String RESPONSE_CODE = "00";
    public static String RESPONSE_CODE_MESSAGE = "this is a test response message with dafualt data";
    public static String CARD_TYPE = "visa card";
    public static String ACCOUNT_NUMBER = "account 000";
    public static String REFERENCE_NUMBER = "123456";
    public static String AUTHORIZATION_CODE = "123456";
    public static String BATCH_NUMBER = "123456";
    public static String AMOUNT = "100.00";
    public static String TIP_AMOUNT = "10.00";
    public static String FOREIGN_AMOUNT = "111.00";
    public static String FOREIGN_CURRENCY_CODE = "RUS";
    public static String EXCHANGE_RATE_INCLUDING_MARKUP = "123456789";
    public static String DCC_MARKUP_PERCENTAGE = "12345678";
    public static String DCC_EXCHANGE_DATE_OF_RATE = "2312";
    public static String BANK_ID = "001";
    public static String AQUIRER_NAME = "0123456789";
    public static String NUMBER_OF_INSTALLMENTS = "22";
    public static String NUMBER_OF_POSTDATE_INSTALLMENTS = "0222";
    public static String EARNED = "012345";
    public static String BALANCE = "156.22";
    public static String DISCOUNT = "22";
    public static String REDEMPTION = "100.3";
    public static String BONUS_POOL_BLOCK = "line1;line2;line3;line4;line5;line6;line7;line8";
    public static String EFT_TERMINAL_ID = "00012600";
    public static String MID = "012345678910";
    public static String SN = "00000002___4";
    public static String MERCHANT_NAME = "Merchant Name";
    public static String ADDRESS = "Sampletown, Example Street 12";
    public static String CITY = "Sampletown";
    public static String PHONE = "5550000000000";
    public static String APPLICATION_NAME = "Cardlink app";
    public static String CARD_EXPIRY_DATE = "1213";
    public static String POS_APPLICATION_VERSION = "version#1";
    public static String PAYMENT_SPECS = "d@3";
    public static String AID = "01234567890123456789";
    public static String TC = "0123456789012345";
    public static String TRANSACTION_TYPE = "test transaction";
    public static String TOKEN = "";
    public static String ECR_REFERENCE_NUMBER = "012345";
    public static String EFT_REFERENCE_NUMBER = "012345012345";
    public static String ROOM_NUMBER = "0001";
    public static String CHECKIN_DATE = "2208";
    public static String CHECKOUT_DATE = "2508";
    public static String AGREEMENT_NUMBER = "01234567";
    public static String AGREEMENT_DATE = "2208";
    public static String CASHIER_NUMBER = "1111";
    public static String TILL_NUMBER = "2222";
    public static String INVOICE_NUMBER = "012345";

    /**
     * For example, 37 becomes "0037"; %04d pads but never truncates, so a length of five or more
     * digits is kept whole.
     */
    public String makeLength(int len) {
        String length = String.valueOf(len);
        if (length.length() != 4)
            length = String.format("%04d", len);

        return length.toString();
    }

    public byte[] getMessage(String[] data, String rspCode_) {
        // This is a static field, so every Transaction subclass sees the new code from now on.
        RESPONSE_CODE = rspCode_;
        this.requestFields = data;
        String collectedTxn = "";

        String[] txn = buildTransaction();
        // Slot 0 is skipped, so builders leave it empty.
        for (int i = 1; i < txn.length; i++) {
            collectedTxn = collectedTxn.concat("|" + txn[i]);
        }
        // trim only affects the count, not the text that is sent. For example, "|12|610" has
        // length 7 and goes out as "0007|12|610".
        collectedTxn = makeLength(collectedTxn.trim().length()).concat(collectedTxn);
        // Converted with the platform's default charset.
        return collectedTxn.toString().getBytes();
    }

    /**
     * getMessage needs a subclass that overrides this and returns a non-null array.
     */
    public String[] buildTransaction() {
        return null;
    }
}
