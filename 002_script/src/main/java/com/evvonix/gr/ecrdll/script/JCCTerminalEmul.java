/*
 * Answers the same pipe-delimited messages with a different set of builders, covering sales,
 * refunds, voids, instalments and pre-authorizations, plus the shared reconciliation and
 * merchant-info builders. The greeting and the serve loop come from the same base class as the
 * other emulator, and print chunks (600/00) go to processPrintData.
 */
package com.evvonix.gr.ecrdll.script;

import com.evvonix.gr.ecrdll.script.socket.iConnectionManager;
import com.evvonix.gr.ecrdll.script.transactions.MerchantInfo;
import com.evvonix.gr.ecrdll.script.transactions.Reconciliation;
import com.evvonix.gr.ecrdll.script.transactions.jcc.FullVoid;
import com.evvonix.gr.ecrdll.script.transactions.jcc.Instalment;
import com.evvonix.gr.ecrdll.script.transactions.jcc.NormalPreAutorization;
import com.evvonix.gr.ecrdll.script.transactions.jcc.Refund;
import com.evvonix.gr.ecrdll.script.transactions.jcc.Sale;
import com.evvonix.gr.ecrdll.script.transactions.jcc.SmartPreAutorization;

import java.io.IOException;

public class JCCTerminalEmul extends GeneralTransactionsFlow {

    public JCCTerminalEmul(iConnectionManager socket) {
        super(socket);
    }

    @Override
    public byte[] getConnectionResp() {
        String millis = String.valueOf(System.currentTimeMillis());
        String data = "0014|810|00|" + millis.substring(7);

        return data.getBytes();
    }

    @Override
    public void processTxn(byte[] data) {
        String txnData = new String(data);

        String[] txnFields = txnData.split("\\|");

        byte[] txn = null;

        // There is no length check here. Index 2 must exist, and index 3 as well for types 600,
        // 200, 100 and 500. A shorter message throws ArrayIndexOutOfBoundsException, which neither
        // this method nor run catches.
        if (txnFields[2].equals("600")) {
            if (txnFields[3].equals("00")) {
                this.processPrintData(txnFields);
                return;
            }
        } else if (txnFields[2].equals("200")) {
            // Codes ending in 0 reach only the equality tests, and other codes only the suffix
            // tests. For example, "12" gives Void, "04" gives FullVoid, and "30" matches nothing.
            if (txnFields[3].equals("00")) {
                txn = new Sale().getMessage(txnFields, "00");
            }
            if (txnFields[3].equals("20")) {
                txn = new Refund().getMessage(txnFields, "00");
            }
            if (txnFields[3].endsWith("2")) {
                // Fully qualified so it is not java.lang.Void.
                txn = new com.evvonix.gr.ecrdll.script.transactions.jcc.Void().getMessage(txnFields, "00");
            }
            if (txnFields[3].endsWith("4")) {
                txn = new FullVoid().getMessage(txnFields, "00");
            }
            if (txnFields[3].equals("40")) {
                txn = new Instalment().getMessage(txnFields, "00");
            }
        } else if (txnFields[2].equals("100")) {
            if (txnFields[3].equals("00")) {
                txn = new NormalPreAutorization().getMessage(txnFields, "00");
            }
            if (txnFields[3].equals("40")) {
                txn = new SmartPreAutorization().getMessage(txnFields, "00");
            }
        } else if (txnFields[2].equals("500") && txnFields[3].equals("00")) {
            txn = new Reconciliation().getMessage(txnFields, "00");
        } else if (txnFields[2].equals("800")) {
            txn = new MerchantInfo().getMessage(txnFields, "00");
        }

        if (txn == null) {
            log.warn("Unknown transaction: " + txnData);
        }
        try {
            socket.send(txn);
        } catch (IOException ex) {
            log.error(ex);
        }
    }
}
