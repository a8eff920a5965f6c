package com.sun.javacard.apduio;

// A T=0 failure: a TLP224 status byte other than done, -126 a message that does not fit, -127
// no powered card.
public class TLP224Exception extends CadTransportException {
    public TLP224Exception(int code) {
        super("TLP224 error " + code);
    }
}
