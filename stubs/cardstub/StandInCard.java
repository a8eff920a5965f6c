// A stand-in for a smart card or card simulator: a device, which is not rebuilt here. It serves
// the card end of the library's T=1 block protocol and of TLP224 for T=0 on a loopback port, and
// answers every command by one fixed rule: CLA FF gets 6E00; any other command gets its own data
// back, or, when it has none, P1P2 bytes counting 00, 01, 02 ..., and 9000.
package cardstub;

import com.sun.javacard.apduio.CadT0Client;
import com.sun.javacard.apduio.CadT1;
import com.sun.javacard.apduio.CadTransportException;
import com.sun.javacard.apduio.T1Block;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.EOFException;
import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.Arrays;

public class StandInCard {
    private static final byte[] ATR = {0x3B, 0x02, 0x14, 0x50};
    private static final byte[] SW_OK = {(byte) 0x90, 0x00};

    // Usage: StandInCard port T=1|T=0
    public static void main(String[] args) throws IOException {
        boolean t1 = args[1].equals("T=1");
        try (ServerSocket server = new ServerSocket(Integer.parseInt(args[0]), 1,
                InetAddress.getLoopbackAddress())) {
            System.out.println("stand-in card (" + args[1] + ") on port " + server.getLocalPort());
            while (true) {
                try (Socket socket = server.accept()) {
                    serve(socket.getInputStream(), socket.getOutputStream(), t1);
                } catch (IOException | CadTransportException e) {
                    System.out.println(e);
                }
            }
        }
    }

    /**
     * Serves one connection until its input ends.
     */
    public static void serve(InputStream in, OutputStream out, boolean t1)
            throws IOException, CadTransportException {
        try {
            if (t1)
                serveT1(new CadT1(new FilterInputStream(in) {
                    // CadT1 does not look for the end of the stream; this reads whole or throws
                    public int read(byte[] b, int off, int len) throws IOException {
                        new DataInputStream(in).readFully(b, off, len);
                        return len;
                    }
                }, out));
            else
                new T0Card(in, out).serve();
        } catch (EOFException e) {
            // the client has gone
        }
    }

    private static void serveT1(CadT1 card) throws IOException, CadTransportException {
        while (true) {
            while (!card.receivePowerUp()) {
            }
            card.sendATR(ATR);
            servePoweredT1(card);
        }
    }

    // Answers commands until the client powers the card down.
    private static void servePoweredT1(CadT1 card) throws IOException, CadTransportException {
        T1Block block = new T1Block();
        T1Block reply = new T1Block();
        int sequence = 0;
        if (!card.receiveBlock(block))
            return;
        while (true) {
            ByteArrayOutputStream command = new ByteArrayOutputStream();
            command.write(block.getINF());
            while ((block.getPCB() & T1Block.PCB_MORE) != 0) {
                int nr = (block.getPCB() & T1Block.PCB_NS) == 0 ? T1Block.PCB_NR : 0;
                reply.setBlock(T1Block.PCB_R_BLOCK | nr, new byte[0], 0, 0);
                if (!card.exchangeBlock(reply, block))
                    return;
                command.write(block.getINF());
            }
            byte[] response = answerEncoded(command.toByteArray());
            int max = card.getMaxIFSSize();
            for (int offset = 0; ; offset += max) {
                int length = Math.min(max, response.length - offset);
                boolean more = offset + length < response.length;
                reply.setBlock(sequence * T1Block.PCB_NS | (more ? T1Block.PCB_MORE : 0),
                        response, offset, length);
                sequence ^= 1;
                if (!card.exchangeBlock(reply, block))
                    return;
                if (!more)
                    break;
            }
        }
    }

    /**
     * The answer to a command in its ISO 7816-4 encoding, with only the first Ne bytes of data.
     */
    private static byte[] answerEncoded(byte[] command) {
        boolean extended = command.length > 5 && command[4] == 0;
        int size = extended ? 2 : 1;
        int at = extended ? 5 : 4;
        int lc = 0;
        if (command.length - at > size) {
            lc = value(command, at, size);
            at += size;
        }
        int dataAt = at;
        at += lc;
        int ne = 0;
        if (at < command.length) {
            ne = value(command, at, size);
            if (ne == 0)
                ne = extended ? 65536 : 256;
        }
        return answer(command, dataAt, lc, ne);
    }

    private static int value(byte[] bytes, int at, int size) {
        return size == 1 ? bytes[at] & 0xFF : (bytes[at] & 0xFF) << 8 | bytes[at + 1] & 0xFF;
    }

    /**
     * The response data and SW to a command: CLA FF gets 6E00; any other command its lc data bytes
     * from dataAt, or P1P2 counted bytes, at most ne of them, and 9000.
     */
    private static byte[] answer(byte[] command, int dataAt, int lc, int ne) {
        if (command[0] == (byte) 0xFF)
            return new byte[] {0x6E, 0x00};
        int count = lc > 0 ? lc : value(command, 2, 2);
        byte[] response = new byte[Math.min(count, ne) + 2];
        for (int i = 0; i < response.length - 2; i++)
            response[i] = lc > 0 ? command[dataAt + i] : (byte) i;
        System.arraycopy(SW_OK, 0, response, response.length - 2, 2);
        return response;
    }

    // The card end of TLP224, on the client's own message framing.
    private static class T0Card extends CadT0Client {
        private boolean powered;
        private final ByteArrayOutputStream envelope = new ByteArrayOutputStream();
        private byte[] pending = new byte[0];

        T0Card(InputStream in, OutputStream out) {
            super(in, out);
        }

        void serve() throws IOException, CadTransportException {
            while (true) {
                byte[] message = receiveMessage();
                byte[] reply;
                if (message[0] == 0x6E) {
                    powered = true;
                    reply = new byte[ATR.length + 1];
                    System.arraycopy(ATR, 0, reply, 1, ATR.length);
                } else if (message[0] == 0x4D) {
                    powered = false;
                    reply = new byte[1];
                } else if (!powered)
                    reply = new byte[] {(byte) 0xFB};
                else if (message[0] == (byte) 0xDA)
                    reply = answerIsoIn(Arrays.copyOfRange(message, 1, message.length));
                else
                    reply = answerIsoOut(Arrays.copyOfRange(message, 1, 6));
                sendMessage(reply);
            }
        }

        // An ENVELOPE gathers the wrapped command until it is whole; any other command is
        // answered with all of its data, as T=0 cannot tell a case 3 from a case 4.
        private byte[] answerIsoIn(byte[] command) {
            int lc = command.length - 5;
            if (command[1] != (byte) 0xC2)
                return reply(new byte[0], hold(answer(command, 5, lc, Integer.MAX_VALUE)));
            envelope.write(command, 5, lc);
            byte[] wrapped = envelope.toByteArray();
            int wrappedLc = value(wrapped, 5, 2);
            if (wrapped[0] != (byte) 0xFF && wrapped.length != 9 + wrappedLc
                    && (wrapped.length != 7 + wrappedLc || lc == 219))
                return reply(new byte[0], hold(SW_OK));
            envelope.reset();
            return reply(new byte[0], hold(answerEncoded(wrapped)));
        }

        // A GET RESPONSE takes the pending data; any other command is answered first.
        private byte[] answerIsoOut(byte[] command) {
            byte[] sw = SW_OK;
            if (command[1] != (byte) 0xC0)
                sw = hold(answer(command, 5, 0, Integer.MAX_VALUE));
            int asked = command[4] == 0 ? 256 : command[4] & 0xFF;
            byte[] data = Arrays.copyOf(pending, Math.min(Math.min(asked, 252), pending.length));
            pending = Arrays.copyOfRange(pending, data.length, pending.length);
            return reply(data, sw);
        }

        // Keeps the response data pending and returns its SW.
        private byte[] hold(byte[] response) {
            pending = Arrays.copyOf(response, response.length - 2);
            return Arrays.copyOfRange(response, response.length - 2, response.length);
        }

        // Status, data, SW: 61xx while data are pending; status 00 for 9000 and 61xx, else E7.
        private byte[] reply(byte[] data, byte[] sw) {
            if (pending.length > 0)
                sw = new byte[] {0x61, (byte) (pending.length < 256 ? pending.length : 0)};
            byte[] reply = new byte[data.length + 3];
            reply[0] = (byte) (Arrays.equals(sw, SW_OK) || sw[0] == 0x61 ? 0x00 : 0xE7);
            System.arraycopy(data, 0, reply, 1, data.length);
            System.arraycopy(sw, 0, reply, data.length + 1, 2);
            return reply;
        }
    }
}
