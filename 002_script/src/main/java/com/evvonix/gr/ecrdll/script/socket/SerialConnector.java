/*
 * Wraps a serial link in a framed protocol. writeBytes sends each payload as 0x02, payload, 0x03
 * and an XOR check byte, and decodeMessage collects incoming chunks until a frame ends. A frame
 * that passes the check is stored in data and flagged. Callers poll getDataReceivedFlag, read
 * getData and clear the flag through setDataReceivedFlag.
 */
package com.evvonix.gr.ecrdll.script.socket;

import Main.Hardware.SerialPortConnector;

import java.nio.ByteBuffer;

import org.apache.log4j.Logger;

public class SerialConnector extends SerialPortConnector {

	private Logger log = Logger.getLogger(getClass());

	/**
	 * Holds incoming bytes across chunks until a frame ends; dataLength counts how many it holds,
	 * because decodeMessage reads it by absolute index.
	 */
	private ByteBuffer dataBuffer;

    private int dataLength = 0;

    private String port;

    private int baud;

    private int dataBits;

    private int stopBits;

    private int parity;
    
    private volatile byte[] data;
    
    private volatile boolean dataReceivedFlag = false;
	
	public SerialConnector() {
		super();
		this.dataBuffer = ByteBuffer.allocate(4000);
	}
    
    /**
     * Frames are 0x02, payload, 0x03, then the XOR of the payload bytes. Pieces are collected until
     * 0x03 and the LRC byte have come; only a frame whose last byte matches is stored and flagged
     * as received.
     */
    protected void decodeMessage(String port, byte[] piece) {
    	log.debug("Decode incoming data via COM port");
		dataBuffer.put(piece);
		dataLength += piece.length;
		// The end is judged only by 0x03 sitting just before the last byte, and anything under
		// four bytes (start, one payload byte, end, check) keeps collecting.
		if (dataLength < 4 || dataBuffer.get(dataLength - 2) != 0x03)
			return;
		byte[] _data = new byte[dataLength];
		dataBuffer.flip();
		dataBuffer.get(_data);
		// The buffer is reset whether the check passes or not, so a frame with a bad check byte is
		// dropped and not merged with the next one.
		dataBuffer.clear();
		dataLength = 0;
		if ( checkLrc(_data) )
		{
			data = unFrame(_data);
			dataReceivedFlag = true;
		}
		else
		{
			log.debug("Wrong lrc");
			dataReceivedFlag = false;
		}
	}
	
	private boolean checkLrc(byte[] _data) {
		byte[] unframedData = new byte[_data.length-3];
		System.arraycopy(_data, 1, unframedData, 0, _data.length-3);
		byte exceptedLrc = getXor(unframedData);
		byte realLrc = _data[_data.length-1];
		return exceptedLrc == realLrc;
	}

	private byte[] unFrame(byte[] data) {
		// A frame without 0x02 in front is returned whole, check byte included.
		if (data[0] ==0x02 && data[data.length-2] == 0x03) {
			byte[] unframedData = new byte[data.length-3];
			System.arraycopy(data, 1, unframedData, 0, data.length-3);
			return unframedData;
		}
		return data;
	}
	
	@Override
	public boolean writeBytes(byte[] data) {
		// For example, payload 31 32 goes out as 02 31 32 03 03, where the last byte is 0x31 XOR
		// 0x32.
		data = addFrame(data);
		return super.writeBytes(data);
	}

	private byte[] addFrame(byte[] unframedData) {
		int dataLength = unframedData.length;
		byte[] frameData = new byte[dataLength+3];
		frameData[0] = 0x02;
		System.arraycopy(unframedData, 0, frameData, 1, dataLength);
		frameData[dataLength+1] = 0x03;
		frameData[dataLength+2] = getXor(unframedData);
		return frameData;
	}

	private byte getXor(byte[] data) {
		// The XOR starts from the first byte, so the array must hold at least one byte.
		byte LRC = data[0];
		for (int i = 1; i < data.length ; i++) {
			LRC ^= data[i];
		}
		return LRC;
	}
	
	public byte[] getData() {
		return data;
	}

	public String getPort() {
		return port;
	}

	public int getBaud() {
		return baud;
	}

	public int getDataBits() {
		return dataBits;
	}

	public int getStopBits() {
		return stopBits;
	}

	public int getParity() {
		return parity;
	}

	public boolean getDataReceivedFlag() {
        return dataReceivedFlag;
    }

    public void setDataReceivedFlag(boolean flag) {
    	dataReceivedFlag = flag;
    }
}
