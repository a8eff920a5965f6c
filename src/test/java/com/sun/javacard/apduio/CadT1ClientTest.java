package com.sun.javacard.apduio;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import cardstub.StandInCard;
import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;

public class CadT1ClientTest {
    // Serves one connection of the stand-in card on a free loopback port, and connects to it.
    static Socket connectToStandIn(boolean t1) throws IOException {
        ServerSocket server = new ServerSocket(0, 1, InetAddress.getLoopbackAddress());
        Thread card = new Thread(() -> {
            try (ServerSocket listening = server; Socket socket = listening.accept()) {
                StandInCard.serve(socket.getInputStream(), socket.getOutputStream(), t1);
            } catch (Exception e) {
                e.printStackTrace();
            }
        });
        card.setDaemon(true);
        card.start();
        return new Socket(InetAddress.getLoopbackAddress(), server.getLocalPort());
    }

    static byte[] data(int length) {
        byte[] data = new byte[length];
        for (int i = 0; i < length; i++)
            data[i] = (byte) (i * 7 + 1);
        return data;
    }

    private Socket socket;
    private CadT1Client cad;

    @Before
    public void connect() throws IOException {
        socket = connectToStandIn(true);
        cad = new CadT1Client(socket.getInputStream(), socket.getOutputStream());
    }

    @After
    public void close() throws IOException {
        socket.close();
    }

    private Apdu apdu(int p1p2, int lc, int le) {
        Apdu apdu = new Apdu();
        // Only CLA and P1P2 are set; INS and command[4] stay 0, since the T=1 encoding takes its
        // length bytes from Lc and Le.
        apdu.command[0] = (byte) 0x80;
        apdu.command[2] = (byte) (p1p2 >> 8);
        apdu.command[3] = (byte) p1p2;
        apdu.Lc = lc;
        apdu.dataIn = data(lc);
        apdu.Le = le;
        return apdu;
    }

    @Test
    public void powerUpGivesTheAtr() throws Exception {
        assertArrayEquals(new byte[] {0x3B, 0x02, 0x14, 0x50}, cad.powerUp());
    }

    @Test
    public void case4ExchangeIsChainedBothWays() throws Exception {
        cad.powerUp();
        Apdu apdu = apdu(0, 100, 100);
        cad.exchangeApdu(apdu);
        assertArrayEquals(apdu.dataIn, apdu.dataOut);
        assertArrayEquals(new byte[] {(byte) 0x90, 0x00}, apdu.sw1sw2);
    }

    @Test
    public void case5GetsAnExtendedAnswer() throws Exception {
        cad.powerUp();
        Apdu apdu = apdu(1000, 0, 1000);
        cad.exchangeApdu(apdu);
        assertEquals(1000, apdu.Le);
        assertEquals((byte) 999, apdu.dataOut[999]);
        assertArrayEquals(new byte[] {(byte) 0x90, 0x00}, apdu.sw1sw2);
    }

    @Test
    public void exchangeNeedsAPoweredCard() throws Exception {
        try {
            cad.exchangeApdu(apdu(0, 0, 0));
            fail("exchanged before power up");
        } catch (T1Exception e) {
        }
        cad.powerUp();
        cad.powerDown();
        try {
            cad.exchangeApdu(apdu(0, 0, 0));
            fail("exchanged after power down");
        } catch (T1Exception e) {
        }
    }
}
