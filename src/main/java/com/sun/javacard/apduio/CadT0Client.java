package com.sun.javacard.apduio;

import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Arrays;

// Client side T=0 transport over the TLP224 reader protocol. A message is 0x60, LEN, the message
// bytes and an LRC byte (XOR of all before it), each as two upper-case hex digits, then 0x03.
//
// @see CadClientInterface
// @see         ClientT0Protocol
public class CadT0Client extends CadDevice implements CadClientInterface {
    private final static byte TLP224_POWERUP = (byte) 0x6E;
    private final static byte TLP224_POWERDOWN = (byte) 0x4D;
    private final static byte TLP224_ISO_OUT = (byte) 0xDB;
    private final static byte TLP224_ISO_IN = (byte) 0xDA;
    private final static int TLP224_ACK = 0x60;
    private final static int TLP224_END = 0x03;

    /**
     * This is null until powerUp and again after powerDown(true). While it is null, exchangeApdu
     * throws TLP224Exception.
     */
    protected ClientProtocol protocol;

    public CadT0Client(InputStream is, OutputStream os) {
        super((byte) 0x00, is, os);
    }

    public byte[] powerUp() throws IOException, CadTransportException {
        byte[] reply = exchangeMessage(new byte[] {TLP224_POWERUP});
        if (reply[0] != 0)
            throw new TLP224Exception(reply[0] & 0xFF);
        protocol = new ClientT0Protocol(this);
        return Arrays.copyOfRange(reply, 1, reply.length);
    }

    public void exchangeApdu(Apdu theApdu) throws IOException, CadTransportException {
        if (protocol == null)
            throw new TLP224Exception(-127);
        protocol.exchangeApdu(theApdu);
    }

    public void powerDown(boolean reset) throws IOException, CadTransportException {
        exchangeMessage(new byte[] {TLP224_POWERDOWN});
        if (reset)
            protocol = null;
    }

    public void powerDown() throws IOException, CadTransportException {
        powerDown(true);
    }

    /**
     * Sends command[0..4] for a command whose data the card sends. The data go to dataOut from
     * index 0 and their count to returnBuffer[1]. It returns the TLP224 status byte.
     */
    public int isoOut(byte[] command, byte[] dataOut, int[] returnBuffer, byte[] sw1sw2)
            throws IOException, TLP224Exception {
        byte[] reply = exchangeIso(TLP224_ISO_OUT, command, null, 0, sw1sw2);
        returnBuffer[1] = Math.max(reply.length - 3, 0);
        System.arraycopy(reply, 1, dataOut, 0, returnBuffer[1]);
        return reply[0] & 0xFF;
    }

    /**
     * Sends command[0..4] and Lc bytes of dataIn for a command whose data the card takes. It
     * returns the TLP224 status byte.
     */
    public int isoIn(byte[] command, byte[] dataIn, int Lc, byte[] sw1sw2)
            throws IOException, TLP224Exception {
        return exchangeIso(TLP224_ISO_IN, command, dataIn, Lc, sw1sw2)[0] & 0xFF;
    }

    // The reply is the status byte, then any data, then SW1 SW2 unless the card was not reached.
    private byte[] exchangeIso(byte code, byte[] command, byte[] data, int length, byte[] sw1sw2)
            throws IOException, TLP224Exception {
        byte[] message = new byte[6 + length];
        message[0] = code;
        System.arraycopy(command, 0, message, 1, 5);
        if (length > 0)
            System.arraycopy(data, 0, message, 6, length);
        byte[] reply = exchangeMessage(message);
        if (reply.length >= 3)
            System.arraycopy(reply, reply.length - 2, sw1sw2, 0, 2);
        return reply;
    }

    private byte[] exchangeMessage(byte[] message) throws IOException, TLP224Exception {
        sendMessage(message);
        return receiveMessage();
    }

    protected void sendMessage(byte[] message) throws IOException {
        StringBuilder frame = new StringBuilder(String.format("%02X%02X", TLP224_ACK, message.length));
        int lrc = TLP224_ACK ^ message.length;
        for (byte b : message) {
            frame.append(String.format("%02X", b & 0xFF));
            lrc ^= b & 0xFF;
        }
        frame.append(String.format("%02X", lrc)).append((char) TLP224_END);
        out.write(frame.toString().getBytes("US-ASCII"));
        out.flush();
    }

    /**
     * Reads one message and returns its bytes. A message that does not start with 0x60, whose LRC
     * is wrong or that does not end with 0x03 throws TLP224Exception(-126).
     */
    protected byte[] receiveMessage() throws IOException, TLP224Exception {
        int lrc = readHexByte();
        if (lrc != TLP224_ACK)
            throw new TLP224Exception(-126);
        byte[] message = new byte[readHexByte()];
        lrc ^= message.length;
        for (int i = 0; i < message.length; i++) {
            message[i] = (byte) readHexByte();
            lrc ^= message[i] & 0xFF;
        }
        if (readHexByte() != lrc || readByte() != TLP224_END)
            throw new TLP224Exception(-126);
        return message;
    }

    private int readHexByte() throws IOException {
        return Character.digit(readByte(), 16) << 4 | Character.digit(readByte(), 16);
    }

    private int readByte() throws IOException {
        int b = in.read();
        if (b < 0)
            throw new EOFException();
        return b;
    }
}
