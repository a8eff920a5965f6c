package com.sun.javacard.apduio;

import java.io.IOException;

// What a caller does with a card: power it up, exchange APDUs with it, power it down.
public interface CadClientInterface {
    /**
     * Powers the card up and returns its ATR.
     */
    byte[] powerUp() throws IOException, CadTransportException;

    void exchangeApdu(Apdu apdu) throws IOException, CadTransportException;

    /**
     * When reset is false, the current protocol object is kept.
     */
    void powerDown(boolean reset) throws IOException, CadTransportException;

    void powerDown() throws IOException, CadTransportException;
}
