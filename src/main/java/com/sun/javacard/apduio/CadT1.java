package com.sun.javacard.apduio;

import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

// CadT1 represents a CAD (client). Commands are sent to the card and responses retrieved.
public class CadT1 extends CadDevice {
    /**
     * Each buffer holds one whole frame: a 3-byte header, the message and a single LRC byte.
     */
    byte[] sendBuffer = new byte[40];
    byte[] recvBuffer = new byte[40];
    protected final static int MAX_IFS_SIZE = 32;

    // Block Protocol message types
    private final static byte BLOCKPROTOCOL_POWERUP = (byte) 0xF0;
    private final static byte BLOCKPROTOCOL_POWERDOWN = (byte) 0xE0;
    private final static byte BLOCKPROTOCOL_COMMAND = (byte) 0x80;

    // Block Protocol offsets
    private final static int BLOCKPROTOCOL_OFFSET_OPCODE = 0;
    private final static int BLOCKPROTOCOL_OFFSET_LENGTH = 1;
    private final static int BLOCKPROTOCOL_OFFSET_MESSAGE = 3;

    // Block protocol sizes
    private final static int BLOCKPROTOCOL_HEADER_SIZE = 3;
    /**
     * The frame overhead is the 3-byte header plus the trailing LRC byte.
     */
    private final static int BLOCKPROTOCOL_OVERHEAD_SIZE = 4;

    public CadT1(InputStream is, OutputStream os) {
        super((byte) 0x01, is, os);
    }

    synchronized void sendBlockProtocolMessage(int length)
            throws IOException, T1Exception {
        out.write(sendBuffer, 0, length);
        out.flush();
    }

    /**
     * Reads one frame into recvBuffer. It returns the bytes read, header and LRC included, or -1
     * for a power down. Any other opcode except command raises T1Exception.
     */
    synchronized int receiveBlockProtocolMessage() throws IOException,
            T1Exception {
        // read the block protocol header
        int read = readFully(0, BLOCKPROTOCOL_HEADER_SIZE);

        // examine the length
        int length = readMessageLength();

        // read the next block and lrc bytes
        read += readFully(BLOCKPROTOCOL_OFFSET_MESSAGE, length + 1);

        // check if power down was received
        if (recvBuffer[BLOCKPROTOCOL_OFFSET_OPCODE] == BLOCKPROTOCOL_POWERDOWN)
            return -1;

        // else make sure we received the command block protocol
        if (recvBuffer[BLOCKPROTOCOL_OFFSET_OPCODE] != BLOCKPROTOCOL_COMMAND)
            throw new T1Exception(-126);

        // Callers subtract the 4 overhead bytes from this count to get the message length.
        return read;
    }

    /**
     * Sends inBlock as a command frame and parses the reply into outBlock. It returns false, with
     * outBlock untouched, when the reply is a power down.
     */
    public synchronized boolean exchangeBlock(T1Block inBlock,
                                              T1Block outBlock) throws IOException, T1Exception {
        // create the T1 block format block protocol message
        byte[] block = inBlock.toByteArray();
        int length = block.length;
        sendBuffer[BLOCKPROTOCOL_OFFSET_OPCODE] = BLOCKPROTOCOL_COMMAND;
        sendBuffer[BLOCKPROTOCOL_OFFSET_LENGTH] = (byte) (length >> 8);
        sendBuffer[BLOCKPROTOCOL_OFFSET_LENGTH + 1] = (byte) length;
        System.arraycopy(block, 0, sendBuffer, BLOCKPROTOCOL_OFFSET_MESSAGE,
                length);

        // compute the LRC
        int lrcOffset = BLOCKPROTOCOL_HEADER_SIZE + length;
        // The LRC is the XOR of every byte before it, including the opcode and length. For a
        // 5-byte block, the length bytes are 0x00 0x05, the LRC sits at offset 8, and 9 bytes are
        // sent.
        sendBuffer[lrcOffset] =
                computeLRC(sendBuffer, 0, lrcOffset);

        sendBlockProtocolMessage(length + BLOCKPROTOCOL_OVERHEAD_SIZE);

        int received;
        if ((received = receiveBlockProtocolMessage()) == -1)
            return false;

        outBlock.readBlockInstance(recvBuffer, BLOCKPROTOCOL_OFFSET_MESSAGE,
                received - BLOCKPROTOCOL_OVERHEAD_SIZE);

        return true;
    }

    /**
     * Waits for the next frame and parses its message into outBlock. It returns false, with
     * outBlock untouched, when the frame is a power down.
     */
    public synchronized boolean receiveBlock(T1Block outBlock)
            throws IOException, T1Exception {
        int received = receiveBlockProtocolMessage();
        if (received == -1) return false;
        outBlock.readBlockInstance(recvBuffer, BLOCKPROTOCOL_OFFSET_MESSAGE,
                received - BLOCKPROTOCOL_OVERHEAD_SIZE);
        return true;
    }

    public boolean sendATR(byte[] atr) throws IOException, T1Exception {
        int length = atr.length;
        sendBuffer[BLOCKPROTOCOL_OFFSET_OPCODE] = BLOCKPROTOCOL_COMMAND;
        sendBuffer[BLOCKPROTOCOL_OFFSET_LENGTH] = (byte) (length >> 8);
        sendBuffer[BLOCKPROTOCOL_OFFSET_LENGTH + 1] = (byte) length;
        System.arraycopy(atr, 0, sendBuffer, BLOCKPROTOCOL_OFFSET_MESSAGE,
                length);

        // compute the LRC
        sendBuffer[length + BLOCKPROTOCOL_HEADER_SIZE]
                = computeLRC(sendBuffer, 0, length + BLOCKPROTOCOL_HEADER_SIZE);

        sendBlockProtocolMessage(length + BLOCKPROTOCOL_OVERHEAD_SIZE);

        return true;
    }

    public int getMaxIFSSize() {
        return MAX_IFS_SIZE;
    }

    /**
     * Returns null rather than throwing for a non-command opcode, a zero length or a bad LRC. Only
     * the end of the stream throws EOFException.
     */
    public byte[] retrieveATR() throws IOException, T1Exception {
        if (readFully(0, BLOCKPROTOCOL_HEADER_SIZE) < 0)
            throw new EOFException();

        if (recvBuffer[BLOCKPROTOCOL_OFFSET_OPCODE] != BLOCKPROTOCOL_COMMAND)
            return null;

        int length = readMessageLength();

        if (length <= 0)
            return null;

        int lengthToRead = length + 1; // include lrc byte

        readFully(BLOCKPROTOCOL_OFFSET_MESSAGE, lengthToRead);

        int packetLength = length + BLOCKPROTOCOL_OVERHEAD_SIZE;
        // The XOR runs over the received LRC byte as well, so an intact frame gives 0.
        byte lrc = computeLRC(recvBuffer, 0, packetLength);
        if (lrc != 0)
            return null;

        byte[] atr = new byte[length];
        System.arraycopy(recvBuffer, BLOCKPROTOCOL_OFFSET_MESSAGE, atr, 0,
                length);

        return atr;
    }

    /**
     * Consumes a whole frame whatever its opcode, so the stream stays aligned. It returns true
     * only for power up.
     */
    public synchronized boolean receivePowerUp() throws IOException,
            T1Exception {
        // read the block protocol header
        readFully(0, BLOCKPROTOCOL_HEADER_SIZE);

        int length = readMessageLength();

        readFully(BLOCKPROTOCOL_OFFSET_MESSAGE, length + 1);

        if (recvBuffer[BLOCKPROTOCOL_OFFSET_OPCODE] != BLOCKPROTOCOL_POWERUP)
            return false;
        return true;
    }

    public synchronized void sendPowerUp() throws IOException, T1Exception {
        // send a power up message with zero length and correct lrc byte
        sendBuffer[BLOCKPROTOCOL_OFFSET_OPCODE] = BLOCKPROTOCOL_POWERUP;
        sendBuffer[BLOCKPROTOCOL_OFFSET_LENGTH] = 0;
        sendBuffer[BLOCKPROTOCOL_OFFSET_LENGTH + 1] = 0;
        // With a zero length the LRC equals the opcode, since 0xF0 ^ 0 ^ 0 = 0xF0. This gives a
        // 4-byte frame.
        sendBuffer[BLOCKPROTOCOL_OFFSET_LENGTH + 2]
                = computeLRC(sendBuffer, 0, BLOCKPROTOCOL_OFFSET_LENGTH + 2);
        sendBlockProtocolMessage(BLOCKPROTOCOL_OVERHEAD_SIZE);
    }

    public synchronized void sendPowerDown() throws IOException, T1Exception {
        // send a power down message with zero length and correct lrc byte
        sendBuffer[BLOCKPROTOCOL_OFFSET_OPCODE] = BLOCKPROTOCOL_POWERDOWN;
        sendBuffer[BLOCKPROTOCOL_OFFSET_LENGTH] = 0;
        sendBuffer[BLOCKPROTOCOL_OFFSET_LENGTH + 1] = 0;
        sendBuffer[BLOCKPROTOCOL_OFFSET_LENGTH + 2]
                = computeLRC(sendBuffer, 0, BLOCKPROTOCOL_OFFSET_LENGTH + 2);
        sendBlockProtocolMessage(BLOCKPROTOCOL_OVERHEAD_SIZE);
    }

    /**
     * A stream may hand a frame over in pieces, so this reads into recvBuffer until length bytes
     * are in. Like InputStream.read, it returns -1 when the stream ends before the first byte.
     */
    private int readFully(int offset, int length) throws IOException {
        int read = 0;
        while (read < length) {
            int count = in.read(recvBuffer, offset + read, length - read);
            if (count < 0)
                return read == 0 ? -1 : read;
            read += count;
        }
        return read;
    }

    private int readMessageLength() throws T1Exception {
        int length = ((recvBuffer[BLOCKPROTOCOL_OFFSET_LENGTH] & 0xFF) << 8)
                | (recvBuffer[BLOCKPROTOCOL_OFFSET_LENGTH + 1] & 0xFF);
        // The message and its LRC must fit after the header in the 40-byte buffer. Lengths above
        // 36 are rejected before the message is read.
        if (length + 1 > recvBuffer.length - BLOCKPROTOCOL_OFFSET_MESSAGE)
            throw new T1Exception(-126);
        return length;
    }

    private byte computeLRC(byte[] buffer, int offset, int length) {
        byte lrc = 0;
        for (int i = 0; i < length; i++)
            lrc ^= buffer[offset + i];
        return lrc;
    }
}
