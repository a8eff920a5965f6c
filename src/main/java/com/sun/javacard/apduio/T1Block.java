package com.sun.javacard.apduio;

import java.util.Arrays;

// One ISO 7816-3 T=1 block: NAD, PCB, LEN, INF (LEN bytes) and one LRC byte as EDC.
public class T1Block {
    // PCB bits: an I-block is N(S) | M, an R-block is 0x80 | N(R)
    public static final int PCB_NS = 0x40;
    public static final int PCB_MORE = 0x20;
    public static final int PCB_R_BLOCK = 0x80;
    public static final int PCB_NR = 0x10;

    private byte nad;
    private byte pcb;
    private byte[] inf = new byte[0];

    public void setBlock(int pcb, byte[] data, int offset, int length) {
        this.pcb = (byte) pcb;
        inf = Arrays.copyOfRange(data, offset, offset + length);
    }

    public int getPCB() {
        return pcb & 0xFF;
    }

    public byte[] getINF() {
        return inf;
    }

    public byte[] toByteArray() {
        byte[] block = new byte[inf.length + 4];
        block[0] = nad;
        block[1] = pcb;
        block[2] = (byte) inf.length;
        System.arraycopy(inf, 0, block, 3, inf.length);
        for (int i = 0; i < block.length - 1; i++)
            block[block.length - 1] ^= block[i];
        return block;
    }

    /**
     * Fills this block from length bytes of buffer. A length other than LEN + 4, or a wrong EDC,
     * throws T1Exception.
     */
    public void readBlockInstance(byte[] buffer, int offset, int length) throws T1Exception {
        byte edc = 0;
        for (int i = 0; i < length; i++)
            edc ^= buffer[offset + i];
        if (length != (buffer[offset + 2] & 0xFF) + 4 || edc != 0)
            throw new T1Exception(-126);
        nad = buffer[offset];
        pcb = buffer[offset + 1];
        inf = Arrays.copyOfRange(buffer, offset + 3, offset + length - 1);
    }
}
