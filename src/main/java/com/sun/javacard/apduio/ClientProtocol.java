package com.sun.javacard.apduio;

import java.io.IOException;

// A client protocol carries whole APDUs over the transport in cad.
public abstract class ClientProtocol {
    protected CadClientInterface cad;

    public abstract void exchangeApdu(Apdu apdu) throws IOException, CadTransportException;
}
