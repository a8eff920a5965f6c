package com.sun.javacard.apduio;

// One command APDU and its response. command holds CLA INS P1 P2 P3; dataIn the Lc bytes sent;
// dataOut the Le bytes received; sw1sw2 the status word.
public class Apdu {
    public byte[] command = new byte[5];
    public byte[] dataIn;
    public byte[] dataOut;
    public int Lc;
    public int Le;
    public byte[] sw1sw2 = new byte[2];

    /**
     * The ISO 7816-4 case: 1 no data and no Le, 2 Le only, 3 Lc only, 4 both; 5, 6 and 7 are the
     * extended forms of 2, 3 and 4, used when Lc is over 255 or Le over 256.
     */
    public int getCase() {
        int extended = Lc > 255 || Le > 256 ? 3 : 0;
        if (Lc == 0)
            return Le == 0 ? 1 : 2 + extended;
        return (Le == 0 ? 3 : 4) + extended;
    }

    /**
     * The logical channel bits of CLA.
     */
    public byte getChannelInfo() {
        return (byte) (command[0] & 0x03);
    }
}
