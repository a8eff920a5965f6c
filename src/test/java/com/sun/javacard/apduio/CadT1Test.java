/*
 * Feeds CadT1 fixed frames from memory to check how it reads an ATR and blocks: a bad LRC, input
 * arriving one byte at a time, frames that must be rejected and a power-down frame.
 */
package com.sun.javacard.apduio;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.fail;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.FilterInputStream;
import java.io.IOException;
import org.junit.Test;

public class CadT1Test {
    private static CadT1 receiving(int... frame) {
        byte[] bytes = new byte[frame.length];
        for (int i = 0; i < frame.length; i++)
            bytes[i] = (byte) frame[i];
        return new CadT1(new ByteArrayInputStream(bytes), new ByteArrayOutputStream());
    }

    @Test
    public void atrWithABadLrcIsNull() throws Exception {
        assertNull(receiving(0x80, 0, 2, 0x3B, 0x00, 0x00).retrieveATR());
    }

    @Test
    public void atrArrivingAByteAtATimeIsWhole() throws Exception {
        // The LRC B9 is the XOR of 80, 00, 02, 3B and 00, so this frame checks; the same frame
        // with LRC 00 does not.
        byte[] frame = {(byte) 0x80, 0, 2, 0x3B, 0x00, (byte) 0xB9};
        CadT1 cad = new CadT1(new FilterInputStream(new ByteArrayInputStream(frame)) {
            // Each read returns at most one byte, so the ATR comes out whole only if retrieveATR
            // keeps reading until the frame is complete.
            public int read(byte[] b, int off, int len) throws IOException {
                return super.read(b, off, 1);
            }
        }, new ByteArrayOutputStream());
        assertArrayEquals(new byte[] {0x3B, 0x00}, cad.retrieveATR());
    }

    @Test
    public void framesThatDoNotFitAreRejected() throws Exception {
        int[][] frames = {
            {0x80, 0, 37},                      // longer than 36
            {0xF0, 0, 0, 0xF0},                 // power up, not a command
            {0x80, 0, 4, 0, 0, 0, 0x55, 0x84},  // block EDC wrong
        };
        for (int[] frame : frames) {
            try {
                receiving(frame).receiveBlock(new T1Block());
                fail("took frame " + frame[0] + " " + frame[2]);
            } catch (T1Exception e) {
            }
        }
    }

    @Test
    public void powerDownAnswersFalse() throws Exception {
        assertFalse(receiving(0xE0, 0, 0, 0xE0).receiveBlock(new T1Block()));
    }
}
