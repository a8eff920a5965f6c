package com.sun.javacard.apduio;

// A failure of the link to the card, or of the protocol spoken on it.
public class CadTransportException extends Exception {
    public CadTransportException(String message) {
        super(message);
    }
}
