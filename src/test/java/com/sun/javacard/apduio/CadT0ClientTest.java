package com.sun.javacard.apduio;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import java.io.IOException;
import java.net.Socket;
import java.util.Arrays;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;

public class CadT0ClientTest {
    private static final byte[] SW_OK = {(byte) 0x90, 0x00};

    private Socket socket;
    private CadT0Client cad;

    @Before
    public void powerUp() throws Exception {
        socket = CadT1ClientTest.connectToStandIn(false);
        cad = new CadT0Client(socket.getInputStream(), socket.getOutputStream());
        assertArrayEquals(new byte[] {0x3B, 0x02, 0x14, 0x50}, cad.powerUp());
    }

    @After
    public void close() throws IOException {
        socket.close();
    }

    // P3 as T=0 sends it: Lc, else Le, and 00 for the extended cases.
    private Apdu exchange(int cla, int p1p2, int lc, int le) throws Exception {
        Apdu apdu = new Apdu();
        // For example, lc 40 and le 40 give P3 40; lc 0 and le 256 give (byte) 256, which is 00;
        // lc 300 gives 00 because it is an extended case.
        apdu.command = new byte[] {(byte) cla, 0x10, (byte) (p1p2 >> 8), (byte) p1p2,
                (byte) (lc > 255 || le > 256 ? 0 : lc > 0 ? lc : le)};
        apdu.Lc = lc;
        apdu.dataIn = CadT1ClientTest.data(lc);
        apdu.Le = le;
        cad.exchangeApdu(apdu);
        return apdu;
    }

    private static void assertAnswer(byte[] data, int sw, Apdu apdu) {
        // With Le 0 the result is compared with an empty array, because dataOut is then not read
        // and may be unset.
        assertArrayEquals(data, apdu.Le == 0 ? new byte[0] : Arrays.copyOf(apdu.dataOut, apdu.Le));
        assertArrayEquals(new byte[] {(byte) (sw >> 8), (byte) sw}, apdu.sw1sw2);
    }

    private static byte[] counted(int length) {
        byte[] data = new byte[length];
        for (int i = 0; i < length; i++)
            data[i] = (byte) i;
        return data;
    }

    @Test
    public void case1() throws Exception {
        assertAnswer(new byte[0], 0x9000, exchange(0x80, 0, 0, 0));
    }

    @Test
    public void case2FetchesTheRestOn61xx() throws Exception {
        assertAnswer(counted(256), 0x9000, exchange(0x80, 0x0100, 0, 256));
    }

    @Test
    public void case3Leaves61xxToTheCaller() throws Exception {
        assertAnswer(new byte[0], 0x6105, exchange(0x80, 0, 5, 0));
    }

    @Test
    public void case4FetchesTheAnswer() throws Exception {
        assertAnswer(CadT1ClientTest.data(40), 0x9000, exchange(0x80, 0, 40, 40));
    }

    @Test
    public void case5() throws Exception {
        assertAnswer(counted(1000), 0x9000, exchange(0x80, 1000, 0, 1000));
    }

    @Test
    public void case6SendsEnvelopes() throws Exception {
        assertAnswer(new byte[0], 0x9000, exchange(0x80, 0, 300, 0));
    }

    @Test
    public void case7WithLeSplitOverTwoEnvelopes() throws Exception {
        assertAnswer(CadT1ClientTest.data(256), 0x9000, exchange(0x80, 0, 430, 256));
    }

    @Test
    public void without61xxHandlingCase4LeavesTheAnswerPending() throws Exception {
        ((ClientT0Protocol) cad.protocol).setAuto61xx(false);
        assertAnswer(new byte[0], 0x6128, exchange(0x80, 0, 40, 40));
    }

    @Test
    public void envelopesStopAtAnErrorStatus() throws Exception {
        assertAnswer(new byte[0], 0x6E00, exchange(0xFF, 0, 300, 0));
    }

    @Test
    public void exchangeNeedsAPoweredCard() throws Exception {
        cad.powerDown(false);
        try {
            exchange(0x80, 0, 0, 0);
            fail("exchanged with the card off");
        } catch (TLP224Exception e) {
            assertEquals("TLP224 error 251", e.getMessage());
        }
        cad.powerDown();
        try {
            exchange(0x80, 0, 0, 0);
            fail("exchanged with no protocol");
        } catch (TLP224Exception e) {
            assertEquals("TLP224 error -127", e.getMessage());
        }
    }

    @Test(expected = IllegalArgumentException.class)
    public void case5LeOver32767IsRefused() throws Exception {
        exchange(0x80, 0, 0, 32768);
    }
}
