package com.sun.javacard.apduio;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

// Client side T=1 transport and protocol implementation.
// It drives the client protocol for communicating with the simulator.
//
// @see CadClientInterface
// @see         ClientT1Protocol
public class CadT1Client extends CadT1 implements CadClientInterface {
    /**
     * This is null until powerUp and again after powerDown(true). While it is null, exchangeApdu
     * throws T1Exception.
     */
    protected ClientProtocol protocol;
    protected T1Block inBlock;
    protected T1Block outBlock;

    public CadT1Client(InputStream is, OutputStream os) {
        super(is, os);
    }

    public void exchangeApdu(Apdu theApdu) throws IOException,
            CadTransportException {

        if (protocol == null)
            throw new T1Exception(-127);

        // invoke the client protocol to send the APDU to the card
        protocol.exchangeApdu(theApdu);
    }

    /**
     * When reset is false, the current protocol object is kept.
     */
    public void powerDown(boolean reset) throws IOException,
            CadTransportException {

        // send power down on the stream
        sendPowerDown();

        // if reset flag is true then null out the client protocol
        if (reset)
            protocol = null;
    }

    public void powerDown() throws IOException, CadTransportException {
        powerDown(true);
    }

    /**
     * A new protocol is installed even when retrieveATR returns null, so a null ATR does not block
     * exchanges.
     */
    public byte[] powerUp() throws IOException, CadTransportException {

        // send power up on the stream and wait for atr
        sendPowerUp();
        byte[] atr = retrieveATR();

        // instantiate the T1 protocol (client) associated to this
        // transport. Currently, only T1 protocol.
        protocol = new ClientT1Protocol(this);

        return atr;
    }
}
