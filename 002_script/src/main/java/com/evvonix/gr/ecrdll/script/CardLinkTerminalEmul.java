/*
 * Answers pipe-delimited request messages the way a terminal would. The base loop sends the
 * greeting from getConnectionResp and hands each received message to processTxn. processTxn splits
 * the text on '|', picks a reply builder from the message type and code, and sends that builder's
 * reply with response code "00". A print chunk (type 600, code 00) goes instead to the inherited
 * processPrintData, which sends its own reply and may read further messages.
 */
package com.evvonix.gr.ecrdll.script;

import com.evvonix.gr.ecrdll.script.socket.iConnectionManager;
import com.evvonix.gr.ecrdll.script.transactions.MerchantInfo;
import com.evvonix.gr.ecrdll.script.transactions.Reconciliation;
import com.evvonix.gr.ecrdll.script.transactions.cardlink.FullReconciliation;
import com.evvonix.gr.ecrdll.script.transactions.cardlink.FullVoid;
import com.evvonix.gr.ecrdll.script.transactions.cardlink.GetTransactionDetails;
import com.evvonix.gr.ecrdll.script.transactions.cardlink.LoyaltyVoid;
import com.evvonix.gr.ecrdll.script.transactions.cardlink.NormalPreAuthorization;
import com.evvonix.gr.ecrdll.script.transactions.cardlink.PreAuthCompletion;
import com.evvonix.gr.ecrdll.script.transactions.cardlink.Refund;
import com.evvonix.gr.ecrdll.script.transactions.cardlink.Sale;
import com.evvonix.gr.ecrdll.script.transactions.cardlink.SmartPreAuthorization;

import java.io.IOException;

public class CardLinkTerminalEmul extends GeneralTransactionsFlow {

    /**
     * Constructing the object enters the base class's endless serve loop, so this constructor does
     * not return while the loop runs.
     */
    public CardLinkTerminalEmul(iConnectionManager socket) {
        super(socket);
    }

    @Override
    public byte[] getConnectionResp() {
        // The greeting is the fixed prefix plus the millisecond clock from character 7 on. For a
        // 13-digit millisecond string that is its last six digits, so the tail changes on every
        // call.
        String millis = String.valueOf(System.currentTimeMillis());
        String data = "0014|810|00|" + millis.substring(7);

        return data.getBytes();
    }

    @Override
    public void processTxn(byte[] data) {
        String txnData = new String(data);

        // Fields are pipe-separated, with index 2 read as the message type and index 3 as the
        // code.
        String[] txnFields = txnData.split("\\|");

        byte[] txn = null;

        // A malformed message, or a type or code that no branch matches, leaves txn null; send
        // then answers nothing.
        if (txnFields.length < 4) {
            // String.split drops trailing empty strings, so a message whose last fields are empty
            // can end up here even if it has four or more separators.
            txn = null;
        } else if (txnFields[2].equals("600")) {
            // Returning skips the send below, because processPrintData has already answered this
            // message.
            if (txnFields[3].equals("00")) {
                this.processPrintData(txnFields);
                return;
            }
            else if (txnFields[3].equals("20")) {
                txn = new GetTransactionDetails().getMessage(txnFields, "00");
            }
        } else if (txnFields[2].equals("200")) {
            // These are separate ifs rather than else-ifs. Codes ending in 0 can reach only the
            // four equality tests, and other codes only the suffix tests, so at most one builder
            // is chosen. For example, "15" gives Void, "24" gives FullVoid, and "11" matches
            // nothing and leaves txn null.
            if (txnFields[3].equals("00")) {
                txn = new Sale().getMessage(txnFields, "00");
            }
            if (txnFields[3].equals("10")) {
                txn = new Sale().getMessage(txnFields, "00");
            }
            if (txnFields[3].equals("20")) {
                txn = new Refund().getMessage(txnFields, "00");
            }
            if (txnFields[3].equals("30")) {
                txn = new Refund().getMessage(txnFields, "00");
            }
            if (txnFields[3].endsWith("2")) {
                txn = new com.evvonix.gr.ecrdll.script.transactions.cardlink.Void().getMessage(txnFields, "00");
            }
            if (txnFields[3].endsWith("5")) {
                txn = new com.evvonix.gr.ecrdll.script.transactions.cardlink.Void().getMessage(txnFields, "00");
            }
            if (txnFields[3].endsWith("3")) {
                txn = new LoyaltyVoid().getMessage(txnFields, "00");
            }
            if (txnFields[3].endsWith("4")) {
                txn = new FullVoid().getMessage(txnFields, "00");
            }
        } else if (txnFields[2].equals("100")) {
            if (txnFields[3].equals("00")) {
                txn = new NormalPreAuthorization().getMessage(txnFields, "00");
            }
            if (txnFields[3].equals("40")) {
                txn = new SmartPreAuthorization().getMessage(txnFields, "00");
            }
            if (txnFields[3].equals("80")) {
                txn = new PreAuthCompletion().getMessage(txnFields, "00");
            }
        } else if (txnFields[2].equals("500") && txnFields[3].equals("00")) {
            txn = new Reconciliation().getMessage(txnFields, "00");
        } else if (txnFields[2].equals("500") && txnFields[3].equals("20")) {
            txn = new FullReconciliation().getMessage(txnFields, "00");
        } else if (txnFields[2].equals("800")) {
            txn = new MerchantInfo().getMessage(txnFields, "00");
        }

        if (txn == null) {
            log.warn("Unknown transaction: " + txnData);
        }
        // A send failure is only logged, so control returns to the base loop, which stops and
        // restarts the connection.
        try {
            socket.send(txn);
        } catch (IOException ex) {
            log.error(ex);
        }
    }
}
