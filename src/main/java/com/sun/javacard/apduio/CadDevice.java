package com.sun.javacard.apduio;

import java.io.InputStream;
import java.io.OutputStream;

// CadDevice is the byte stream to a card, and the protocol it speaks on it: 0x00 for T=0, 0x01
// for T=1.
public abstract class CadDevice {
    protected final byte protocol;
    protected InputStream in;
    protected OutputStream out;

    protected CadDevice(byte protocol, InputStream in, OutputStream out) {
        this.protocol = protocol;
        this.in = in;
        this.out = out;
    }
}
