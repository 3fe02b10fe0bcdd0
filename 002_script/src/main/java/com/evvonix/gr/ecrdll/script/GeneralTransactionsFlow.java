/*
 * Base for the terminal emulators: it holds the connection manager, runs the serve loop and
 * answers multi-part print data. The constructor stores the connection and immediately calls run,
 * so the loop runs inside construction. Subclasses supply only the greeting and the message
 * handler. processPrintData and processTxn call each other: each non-final print chunk is
 * acknowledged, the next message is read, and processTxn dispatches it back here.
 */
package com.evvonix.gr.ecrdll.script;

import com.evvonix.gr.ecrdll.script.socket.iConnectionManager;
import com.evvonix.gr.ecrdll.script.transactions.PrintData;

import java.io.IOException;
import java.net.SocketTimeoutException;
import java.util.LinkedHashMap;

import org.apache.log4j.Logger;

public abstract class GeneralTransactionsFlow {

    public iConnectionManager socket;
    public Logger log = Logger.getLogger(GeneralTransactionsFlow.class);
    private PrintData printData;

    private LinkedHashMap<String, StringBuilder> printDataMap;

    public GeneralTransactionsFlow(iConnectionManager socket) {
        this.socket = socket;
        // run is overridable, so a subclass's override is what runs here, and it runs before any
        // subclass constructor body.
        run();
    }

    public void run() {
        try {
            while (true) {
                // Each pass reconnects, sends the connection response before reading, handles one
                // message and disconnects. An idle client gets "TO".
                socket.start();
                try {
                    byte[] data = getConnectionResp();
                    socket.send(data);

                    int bytesReceived = socket.receive();

                    if (bytesReceived > 0) {
                        processTxn(socket.getData());
                    }
                } catch (SocketTimeoutException to) {
                    log.error(to);
                    sendError("TO");
                } catch (IOException ex) {
                    log.error(ex);
                }
                // stop runs after both success and caught errors. An IOException from start or
                // stop leaves the loop and ends run.
                socket.stop();
            }
        } catch (IOException ex) {
            log.error(ex);
        }
    }

    public abstract byte[] getConnectionResp();

    public abstract void processTxn(byte[] data);

    public PrintData getPrintData() {
        // One PrintData is created lazily and reused for every chunk.
        if (printData == null) {
            printData = new PrintData();
        }
        return printData;
    }

    private void sendError(String rspCode) {
        try {
            byte[] errTxn = new com.evvonix.gr.ecrdll.script.transactions.Error().getMessage(null, rspCode);
            socket.send(errTxn);
        } catch (IOException ex) {
            log.error(ex);
        }
    }

    public void processPrintData(String[] txnFields) {
        if (printDataMap == null) {
            printDataMap = new LinkedHashMap<>();
        }
        // Needs at least six fields, with index 1 as the session key and index 5 as the chunk
        // text. Fewer fields throw ArrayIndexOutOfBoundsException, which is not caught here.
        String sessionId = txnFields[1];

        String partPrintData = txnFields[5];
        partPrintData = partPrintData.trim();

        try {
            // A chunk starting with "000" ends the sequence: it is answered with "00" and nothing
            // more is read. Any other chunk gets "DT", and then the next message is read and
            // dispatched, which nests one call deeper per chunk.
            if (partPrintData.startsWith("000")) {
                printDataMap.remove(sessionId);

                byte[] txn = getPrintData().getMessage(txnFields, "00");
                socket.send(txn);
            } else {
                byte[] txn = getPrintData().getMessage(txnFields, "DT");
                socket.send(txn);

                int bytesReceived = socket.receive();

                if (bytesReceived > 0) {
                    processTxn(socket.getData());
                }
            }
        } catch (IOException ex) {
            log.error(ex);
        }
    }
}
