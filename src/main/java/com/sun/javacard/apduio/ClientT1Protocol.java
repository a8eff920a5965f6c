package com.sun.javacard.apduio;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.Arrays;

// Client side of the T=1 block protocol. A command goes to the card as I-blocks of at most
// getMaxIFSSize() bytes and the answer comes back the same way; each chained block is
// acknowledged with an R-block.
public class ClientT1Protocol extends ClientProtocol {
    // N(S) of the next I-block that each side sends; both start at 0 on power up.
    private int sendSequence;
    private int receiveSequence;

    public ClientT1Protocol(CadT1Client cad) {
        this.cad = cad;
        cad.inBlock = new T1Block();
        cad.outBlock = new T1Block();
    }

    /**
     * The response data go to apdu.dataOut, their count to apdu.Le, the status word to
     * apdu.sw1sw2. A power down from the card, or a block that does not fit, throws T1Exception.
     */
    public void exchangeApdu(Apdu apdu) throws IOException, T1Exception {
        CadT1Client cad = (CadT1Client) this.cad;
        byte[] command = encode(apdu);
        int max = cad.getMaxIFSSize();
        for (int offset = 0; ; offset += max) {
            int length = Math.min(max, command.length - offset);
            boolean more = offset + length < command.length;
            cad.inBlock.setBlock(sendSequence * T1Block.PCB_NS | (more ? T1Block.PCB_MORE : 0),
                    command, offset, length);
            sendSequence ^= 1;
            exchangeBlock(cad);
            if (!more)
                break;
            if (cad.outBlock.getPCB() != (T1Block.PCB_R_BLOCK | sendSequence * T1Block.PCB_NR))
                throw new T1Exception(-126);
        }

        ByteArrayOutputStream response = new ByteArrayOutputStream();
        while (true) {
            int pcb = cad.outBlock.getPCB();
            if ((pcb & ~T1Block.PCB_MORE) != receiveSequence * T1Block.PCB_NS)
                throw new T1Exception(-126);
            receiveSequence ^= 1;
            response.write(cad.outBlock.getINF(), 0, cad.outBlock.getINF().length);
            if ((pcb & T1Block.PCB_MORE) == 0)
                break;
            cad.inBlock.setBlock(T1Block.PCB_R_BLOCK | receiveSequence * T1Block.PCB_NR,
                    new byte[0], 0, 0);
            exchangeBlock(cad);
        }

        byte[] answer = response.toByteArray();
        if (answer.length < 2)
            throw new T1Exception(-126);
        apdu.Le = answer.length - 2;
        apdu.dataOut = Arrays.copyOf(answer, apdu.Le);
        apdu.sw1sw2[0] = answer[apdu.Le];
        apdu.sw1sw2[1] = answer[apdu.Le + 1];
    }

    private void exchangeBlock(CadT1Client cad) throws IOException, T1Exception {
        if (!cad.exchangeBlock(cad.inBlock, cad.outBlock))
            throw new T1Exception(-127);
    }

    /**
     * The command in its ISO 7816-4 encoding: CLA INS P1 P2, then Lc and data and Le as its case
     * has them, one byte each (Le 256 as 00), or after a 00 byte two each for cases 5 to 7.
     */
    private static byte[] encode(Apdu apdu) {
        ByteArrayOutputStream command = new ByteArrayOutputStream();
        command.write(apdu.command, 0, 4);
        boolean extended = apdu.getCase() > 4;
        if (extended)
            command.write(0);
        if (apdu.Lc > 0) {
            if (extended)
                command.write(apdu.Lc >> 8);
            command.write(apdu.Lc);
            command.write(apdu.dataIn, 0, apdu.Lc);
        }
        if (apdu.Le > 0) {
            if (extended)
                command.write(apdu.Le >> 8);
            command.write(apdu.Le);
        }
        return command.toByteArray();
    }
}
