package com.evvonix.gr.ecrdll.script.socket;

import java.io.IOException;
import java.net.SocketTimeoutException;

public class CommManager implements iConnectionManager {
	private SerialConnector serialPort;
	private String comPortName;

	public CommManager(String comPortName_) {
		serialPort = new SerialConnector();
		this.comPortName = comPortName_;
	}

	@Override
	public void start() throws IOException {
		if (serialPort != null) {
			try {
				// Any failure from _initPort is reported as an IOException.
				serialPort._initPort(comPortName, 9600, 8, 1, 0);
			} catch (Exception e) {
				throw new IOException("Cannot creat serial connection");
			}
		}
	}

	@Override
	public void stop() throws IOException {
	}

	@Override
	public int receive() throws SocketTimeoutException, IOException {
		return 0;
	}

	@Override
	public void send(byte[] data) throws IOException {
		if (data != null) {
			serialPort.writeBytes(data);
		}
		// Clearing the flag after each answer, even an empty one, means isDataReceived turns true
		// only when a frame is decoded after this send.
		serialPort.setDataReceivedFlag(false);
	}

    public byte[] getData() {
		return serialPort.getData();
	}
    @Override
    public boolean isDataReceived() {
    	return serialPort.getDataReceivedFlag();
    }
}
