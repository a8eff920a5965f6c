package com.sun.javacard.apduio;

// A T=1 failure: -126 a frame or block that does not fit, -127 no powered card.
public class T1Exception extends CadTransportException {
    public T1Exception(int code) {
        super("T=1 error " + code);
    }
}
