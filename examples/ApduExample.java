// Powers a card up over T=0 or T=1 on a TCP socket, sends it command APDUs and prints the answers.
// Usage: ApduExample host port T=0|T=1 APDU-in-hex...
import com.sun.javacard.apduio.Apdu;
import com.sun.javacard.apduio.CadClientInterface;
import com.sun.javacard.apduio.CadT0Client;
import com.sun.javacard.apduio.CadT1Client;
import com.sun.javacard.apduio.CadTransportException;

import java.io.IOException;
import java.net.Socket;
import java.util.Arrays;

public class ApduExample {
    public static void main(String[] args) throws IOException {
        try (Socket socket = new Socket(args[0], Integer.parseInt(args[1]))) {
            CadClientInterface cad = args[2].equals("T=1")
                    ? new CadT1Client(socket.getInputStream(), socket.getOutputStream())
                    : new CadT0Client(socket.getInputStream(), socket.getOutputStream());
            byte[] atr = cad.powerUp();
            System.out.println("ATR " + hex(atr, atr.length));
            for (int i = 3; i < args.length; i++) {
                Apdu apdu = parse(args[i]);
                cad.exchangeApdu(apdu);
                System.out.println(args[i] + " -> " + hex(apdu.dataOut, apdu.Le)
                        + " (" + apdu.Le + " bytes) SW " + hex(apdu.sw1sw2, 2));
            }
            cad.powerDown();
        } catch (CadTransportException | IllegalArgumentException e) {
            System.out.println("Error: " + e);
        }
    }

    // Fills an Apdu from a command in its ISO 7816-4 encoding, short or extended. P3 is Lc, or Le
    // for case 2, or 00 for an extended case, as T=0 sends the command as the TPDU header.
    private static Apdu parse(String hex) {
        byte[] bytes = new byte[hex.length() / 2];
        for (int i = 0; i < bytes.length; i++)
            bytes[i] = (byte) Integer.parseInt(hex.substring(2 * i, 2 * i + 2), 16);
        Apdu apdu = new Apdu();
        System.arraycopy(bytes, 0, apdu.command, 0, 4);
        boolean extended = bytes.length > 5 && bytes[4] == 0;
        int size = extended ? 2 : 1;
        int at = extended ? 5 : 4;
        if (bytes.length - at > size) {
            apdu.Lc = value(bytes, at, size);
            at += size;
            apdu.dataIn = Arrays.copyOfRange(bytes, at, at + apdu.Lc);
            at += apdu.Lc;
        }
        if (at < bytes.length) {
            apdu.Le = value(bytes, at, size);
            if (apdu.Le == 0)
                apdu.Le = extended ? 65536 : 256;
        }
        apdu.command[4] = (byte) (extended ? 0 : apdu.Lc > 0 ? apdu.Lc : apdu.Le);
        return apdu;
    }

    private static int value(byte[] bytes, int at, int size) {
        return size == 1 ? bytes[at] & 0xFF : (bytes[at] & 0xFF) << 8 | bytes[at + 1] & 0xFF;
    }

    private static String hex(byte[] bytes, int count) {
        StringBuilder text = new StringBuilder();
        for (int i = 0; i < count; i++)
            text.append(String.format("%02X", bytes[i]));
        return text.toString();
    }
}
