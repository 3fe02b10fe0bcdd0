/*
 * Serves the same messages over one long-lived connection instead of the base loop's
 * reconnect-per-message cycle. Each received message is either a connection request, answered with
 * the greeting, or passed to the inherited processTxn.
 */
package com.evvonix.gr.ecrdll.script;

import com.evvonix.gr.ecrdll.script.socket.iConnectionManager;

import java.io.IOException;

public class CardLinkTerminalEmul_ComPort extends CardLinkTerminalEmul {

    public CardLinkTerminalEmul_ComPort(iConnectionManager socket) {
        super(socket);
    }

    /**
     * Runs from the base constructor in place of its loop. It polls without pausing and exits only
     * on an IOException, after which it stops the connection.
     */
    @Override
    public void run() {
        try {
            socket.start();
            while (true) {
                if (ifDataReceived()) {
                    if (isConnectionReq()) {
                        socket.send(getConnectionResp());
                    }
                    else{
                        processTxn(socket.getData());
                    }
                }
            }
        } catch (IOException ex) {
            log.error(ex);
            try {
                this.socket.stop();
            } catch (IOException e) {
                log.error(e);
            }
        }
    }

    public boolean ifDataReceived() {
        return socket.isDataReceived();
    }
    
    public boolean isConnectionReq() {
        byte[] data = socket.getData();
        if ((data != null) && (data.length > 0)) {
            String txnData = new String(socket.getData());

            String[] txnFields = txnData.split("\\|");

            // A request looks like "0014|800|00|x", with field 1 "800" and field 2 "00"; fewer
            // than three fields gives false.
            return txnFields.length > 2 && txnFields[1].equals("800") && txnFields[2].equals("00");
        } else {
            return false;
        }
    }
}
