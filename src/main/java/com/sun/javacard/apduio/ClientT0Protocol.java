/*
 * Sends command APDUs to a card reader over the T=0 transport and fills in each APDU's response
 * data, length and status words. exchangeApdu picks a path by the APDU's case number: short
 * outgoing-data cases call isoOut, short incoming-data cases call isoIn, and the extended cases 6
 * and 7 are split by envelopeAPDU into ENVELOPE commands sent one by one. While auto61xx is on, a
 * 61xx status is followed up with GET RESPONSE commands that append more data to the APDU, up to a
 * size limit. The GET RESPONSE command and the receive buffer are instance fields reused by every
 * exchange.
 */
package com.sun.javacard.apduio;

import java.io.IOException;
import java.util.Enumeration;
import java.util.Vector;

/**
 * T=0 protocol handler whose reader, stored in the inherited cad field, must be a CadT0Client,
 * because exchangeApdu casts it to that type.
 */
public class ClientT0Protocol extends ClientProtocol{    

    /**
     * Reused for every GET RESPONSE; only its five command bytes are overwritten before each send.
     */
    private Apdu getResponseApdu;

    private static final int MAX_APDU_SIZE = 224;
    /**
     * Byte size of every response buffer, and the cap on accumulated response length in cases 5
     * and 7.
     */
    private static final int maxOutputExt = 32767;
    /**
     * Cap on accumulated response length for the short cases 1, 2 and 4.
     */
    private static final int maxOutput = 256;
    private static final byte ENVELOPE_INS = (byte)0xc2;
    /**
     * Scratch buffer that receives each GET RESPONSE reply before it is appended to the caller's
     * APDU.
     */
    private byte dataOut[] = new byte[maxOutputExt];
    /**
     * When false, a 61xx status is handed back to the caller as is and no GET RESPONSE is sent.
     */
    protected boolean auto61xx ;
    
    /**
     * Chaining of GET RESPONSE starts enabled; setAuto61xx can turn it off.
     */
    public ClientT0Protocol(CadT0Client cad){
        
        this.cad = cad;
        getResponseApdu = new Apdu();
        auto61xx = true;
        
    }
    
    public void setAuto61xx( boolean auto61xx ) {
        this.auto61xx = auto61xx;
    }
    
    public boolean getAuto61xx(){
        return auto61xx;
    }
    
    /**
     * On return, apdu.Le holds the number of response bytes gathered in apdu.dataOut and sw1sw2
     * holds the last status received. Any reader return code other than 0, 231 or 229 raises a
     * TLP224Exception.
     */
    public void exchangeApdu(Apdu apdu) throws IOException,TLP224Exception{        

        // Index 0 passes the expected length to isoOut; index 1 gets back the number of bytes
        // received.
        int returnBuffer[] = new int[2];
        CadT0Client cad = (CadT0Client)this.cad;        
        int returnCode = 0;
        byte channel = apdu.getChannelInfo();
        
        switch( apdu.getCase()){
            
            // Case 1 has no break, so it runs exactly the same isoOut path as case 2.
            case 1:
                
            case 2:
                 
                apdu.dataOut = new byte[maxOutputExt];
                // need to set value of Le before we pass the reference
                returnBuffer[0] = apdu.Le;
                returnCode = cad.isoOut(apdu.command, apdu.dataOut, returnBuffer, apdu.sw1sw2);
                if((returnCode == 0) || (returnCode == 231) || (returnCode == 229)){
                    
                    // set the received length of returned data
                    // to Le. return buffer[1] contains the remaining buffer
                    // length to be read
                    apdu.Le = returnBuffer[1];
                    
                    // Each pass fetches the byte count the card reported in SW2 and adds it to
                    // what has been gathered so far.
                    while(true){
                                                
                        // Example: 200 bytes held and status 6180 gives 200 + 128 = 328 > 256, so
                        // the loop stops and 6180 stays in sw1sw2 for the caller.
                        if ( !auto61xx || apdu.sw1sw2[0] != 0x61 ||
                                ( (apdu.Le + (apdu.sw1sw2[1] == 0 ? 256 : apdu.sw1sw2[1] & 0xFF)) > maxOutput ))
                            break;
                        
                        getResponseApdu.command[0] = channel;
                        getResponseApdu.command[1] = (byte)0xC0;
                        getResponseApdu.command[2] = 0x0;
                        getResponseApdu.command[3] = 0x0;
                        // P3 of GET RESPONSE asks for exactly the count the card announced in SW2.
                        getResponseApdu.command[4] = apdu.sw1sw2[1];

                        // A SW2 of 00 is read as 256 bytes, matching the 256 used in the loop
                        // test.
                        int le = apdu.sw1sw2[1] & 0xFF;
                        if (le==0)
                            le=256;

                        returnBuffer[0] = le;
                        returnCode = cad.isoOut(getResponseApdu.command, dataOut, returnBuffer, apdu.sw1sw2);

                        if ((returnCode != 0) && (returnCode != 231) && (returnCode != 229)) 
                            throw new TLP224Exception(returnCode);

                        // A reply with no data ends the loop, so a card that keeps answering 61xx
                        // without data cannot loop forever.
                        if (returnBuffer[1] == 0)
                            break;

                        // New data goes right after the bytes already held, and Le then grows by
                        // the same count.
                        System.arraycopy(dataOut, 0, apdu.dataOut, apdu.Le, returnBuffer[1]);

                        apdu.Le = apdu.Le + returnBuffer[1];                        
                    }                    
                }else{                    
                    throw new TLP224Exception(returnCode);
                }
               
                break;
                
            case 3:

                // Case 3 only sends data; Le and dataOut are left untouched.
                returnCode = cad.isoIn(apdu.command, apdu.dataIn, apdu.Lc, apdu.sw1sw2);
                if((returnCode != 0) && (returnCode != 231) && (returnCode != 229))
                    throw new TLP224Exception(returnCode);
                
                break;
                                
            case 4:
                
                returnCode = cad.isoIn(apdu.command, apdu.dataIn, apdu.Lc, apdu.sw1sw2);
                if((returnCode != 0) && (returnCode != 231) && (returnCode != 229))
                    throw new TLP224Exception(returnCode);

                apdu.dataOut = new byte[maxOutputExt];
                // isoIn returns no data here, so the response length starts at zero and only GET
                // RESPONSE data is counted.
                apdu.Le = 0;

                while(true){

                    if (!auto61xx || apdu.sw1sw2[0] != 0x61 || 
                            ( ( apdu.Le + (apdu.sw1sw2[1] == 0 ? 256 : apdu.sw1sw2[1] & 0xFF)) > maxOutput ))
                        break;

                    getResponseApdu.command[0] = channel;
                    getResponseApdu.command[1] = (byte)0xC0;
                    getResponseApdu.command[2] = 0x0;
                    getResponseApdu.command[3] = 0x0;
                    getResponseApdu.command[4] = apdu.sw1sw2[1];

                    int le = apdu.sw1sw2[1] & 0xFF;
                    if (le==0)
                        le=256;

                    returnBuffer[0] = le;
                    returnCode = cad.isoOut(getResponseApdu.command, dataOut, returnBuffer, apdu.sw1sw2);

                    if((returnCode != 0) && (returnCode != 231) && (returnCode != 229))
                        throw new TLP224Exception(returnCode);
                    // no data was read break
                    if(returnBuffer[1] == 0)
                        break;
                    System.arraycopy(dataOut, 0, apdu.dataOut, apdu.Le, returnBuffer[1]);
                    apdu.Le = apdu.Le + returnBuffer[1];
                }

                break;
                
            case 5:
                
                // Le must lie between 0 and 32767, the size of the buffer allocated next.
                if (apdu.Le > maxOutputExt || apdu.Le < 0)
                    throw new IllegalArgumentException();
                                
                apdu.dataOut = new byte[maxOutputExt];
                
                //assume le is 00
                returnBuffer[0] = 00;
                
                returnCode = cad.isoOut(apdu.command, apdu.dataOut, returnBuffer, apdu.sw1sw2);
                if((returnCode != 0) && (returnCode !=231) && (returnCode !=229))
                    throw new TLP224Exception(returnCode);

                // set the received length of returned data
                // to Le. return buffer[1] contains the remaining buffer
                // length to be read
                apdu.Le = returnBuffer[1];
                    
                while(true){

                    // Unlike cases 1, 2 and 4, chaining here may run up to the 32767-byte buffer
                    // size.
                    if ( !auto61xx || apdu.sw1sw2[0] != 0x61 ||
                            ( (apdu.Le + (apdu.sw1sw2[1] == 0 ? 256 : apdu.sw1sw2[1] & 0xFF)) > maxOutputExt ))
                        break;

                    getResponseApdu.command[0] = channel;
                    getResponseApdu.command[1] = (byte)0xC0;
                    getResponseApdu.command[2] = 0x0;
                    getResponseApdu.command[3] = 0x0;
                    getResponseApdu.command[4] = apdu.sw1sw2[1];

                    int le = apdu.sw1sw2[1]&0xFF;
                        if (le==0)
                        le=256;

                    returnBuffer[0] = le;
                    returnCode = cad.isoOut(getResponseApdu.command, dataOut, returnBuffer, apdu.sw1sw2);

                    if ( ( returnCode != 0 ) && ( returnCode != 231 ) && ( returnCode != 229) )                   
                        throw new TLP224Exception(returnCode);
                    
                    if(returnBuffer[1] == 0)
                    break;

                    System.arraycopy(dataOut, 0, apdu.dataOut, apdu.Le, returnBuffer[1]);
                    apdu.Le = apdu.Le + returnBuffer[1];                     
                }

                break; 
                                
            case 6:
                
                // The extended command is sent as a series of ENVELOPE commands, in the order
                // envelopeAPDU built them.
                Vector parts = envelopeAPDU(apdu);
                
                for (Enumeration chunk = parts.elements(); chunk.hasMoreElements(); ) {
                    Apdu part = (Apdu)chunk.nextElement();
                    boolean hasMore = true;
                    // The final envelope is detected when the enumeration has no more elements
                    // after it.
                    if (!chunk.hasMoreElements()) {
                        hasMore = false;
                    }
                    
                    returnCode = cad.isoIn(part.command,part.dataIn,part.Lc,part.sw1sw2);
                    if((returnCode != 0) && (returnCode != 231) && (returnCode != 229))
                        throw new TLP224Exception(returnCode);
                    
                    // The last envelope's status becomes the APDU's status; an earlier envelope
                    // answering 9000 lets sending go on; any other status is copied and the
                    // remaining envelopes are not sent.
                    if ( !hasMore ) {
                        apdu.sw1sw2[0] = part.sw1sw2[0];
                        apdu.sw1sw2[1] = part.sw1sw2[1];
                        
                    } else if ( part.sw1sw2[0] == (byte)0x90 && part.sw1sw2[1] == (byte)0x00 ) {
                        continue;                        
                    } else {                        
                        apdu.sw1sw2[0] = part.sw1sw2[0];
                        apdu.sw1sw2[1] = part.sw1sw2[1];
                        break;   
                    }                    
                }
                
                break;
                
            case 7:
                                
                // Both lengths must be between 0 and 32767 before the command is split and the
                // response buffer is allocated.
                if (apdu.Le > maxOutputExt || apdu.Lc > maxOutputExt || apdu.Le < 0 || apdu.Lc < 0)
                    throw new IllegalArgumentException();
                                
                apdu.dataOut = new byte[maxOutputExt];
                                
                Vector envelopes = envelopeAPDU(apdu);
                
                for (Enumeration chunk = envelopes.elements(); chunk.hasMoreElements(); ) {
                    Apdu part = (Apdu)chunk.nextElement();
                    boolean hasMore = true;
                    if (!chunk.hasMoreElements()) {
                        hasMore = false;
                    }
                    
                    returnCode = cad.isoIn(part.command,part.dataIn,part.Lc,part.sw1sw2);
                    if((returnCode != 0) && (returnCode != 231) && (returnCode != 229))
                        throw new TLP224Exception(returnCode);
                    
                    if ( !hasMore ) {
                        apdu.sw1sw2[0] = part.sw1sw2[0];
                        apdu.sw1sw2[1] = part.sw1sw2[1];
                        
                    } else if ( part.sw1sw2[0] == (byte)0x90 && part.sw1sw2[1] == (byte)0x00 ) {
                        continue;                        
                        
                    } else {                        
                        apdu.sw1sw2[0] = part.sw1sw2[0];
                        apdu.sw1sw2[1] = part.sw1sw2[1];
                        break;   
                    }                    
                }
                
                // No isoOut ran in this case, so returnBuffer[1] is still its initial 0 and the
                // response length starts at zero.
                apdu.Le = returnBuffer[1];
                    
                while(true){

                    if ( !auto61xx || apdu.sw1sw2[0] != 0x61 ||
                            ( (apdu.Le + (apdu.sw1sw2[1] == 0 ? 256 : apdu.sw1sw2[1] & 0xFF)) > maxOutputExt ))
                        break;

                    getResponseApdu.command[0] = channel;
                    getResponseApdu.command[1] = (byte)0xC0;
                    getResponseApdu.command[2] = 0x0;
                    getResponseApdu.command[3] = 0x0;
                    getResponseApdu.command[4] = apdu.sw1sw2[1];

                    int le = apdu.sw1sw2[1]&0xFF;
                        if (le==0)
                        le=256;

                    returnBuffer[0] = le;
                    returnCode = cad.isoOut(getResponseApdu.command, dataOut, returnBuffer, apdu.sw1sw2);
                    
                    if ( ( returnCode != 0 ) && ( returnCode != 231 ) && ( returnCode != 229) )                   
                        throw new TLP224Exception(returnCode);

                    if(returnBuffer[1] == 0)
                    break;

                    System.arraycopy(dataOut, 0, apdu.dataOut, apdu.Le, returnBuffer[1]);
                    apdu.Le = apdu.Le + returnBuffer[1];
                      
                }

                break;                
           
            default:
                
                // Any case number other than 1 to 7 is rejected.
                throw new TLP224Exception(23);
        }
    }
            
    /**
     * Builds one byte stream from the 4 header bytes, a 0 marker, a two-byte Lc, the Lc data bytes
     * and, when Le > 0, a two-byte Le. It then cuts that stream into ENVELOPE APDUs of at most 219
     * data bytes each. Example: Lc=300, Le=0 gives 307 bytes, sent as envelopes of 219 and 88
     * bytes.
     */
    private Vector envelopeAPDU(Apdu deliverable) {
        
        byte channel = deliverable.getChannelInfo();
        Vector result = new Vector();
        
        // The 7 bytes are header, marker and Lc; 2 more are added when an Le must be sent.
        // Example: Lc=10, Le=256 gives 19.
        int totalChunkSize = deliverable.Le > 0 ? 9 + deliverable.Lc : 7 + deliverable.Lc;
        
        // those are data of envelope byte and LC etc
        int lengthOfMergedData = totalChunkSize; 
        boolean firstChunk = true;
        
        // lengthOfMergedData counts stream bytes not yet placed into an envelope; the loop ends
        // when it reaches zero.
        while (lengthOfMergedData > 0) {            
            // max chunk leng is fixed
            int len = MAX_APDU_SIZE;
            boolean last = false;
            // Only a chunk that holds all remaining bytes is marked last; every earlier chunk is
            // filled to 219 bytes.
            if ( lengthOfMergedData > (MAX_APDU_SIZE-5) )
                len = MAX_APDU_SIZE-5;
            else {
                len = lengthOfMergedData;
                last = true;
            }
            
            // create envelope APDU and fill its parameters
            Apdu newApdu = new Apdu();
            newApdu.command[0] = channel;
            newApdu.command[1] = ENVELOPE_INS;
            newApdu.command[2] = 0;
            newApdu.command[3] = 0;
            // P3 and Lc equal the chunk length, at most 219, so the length fits in one unsigned
            // byte.
            newApdu.command[4] = (byte)len;
            newApdu.Lc = len;
            newApdu.Le = 0;
            newApdu.dataIn = new byte[len];
            int offset = 0;
            
            // Only the first envelope carries the 7-byte header, so its room for source data is 7
            // bytes less.
            if ( firstChunk ) {
                firstChunk = false;
                System.arraycopy(deliverable.command, 0, newApdu.dataIn, offset, 4); //doing class CLA INS P1 P2 
                offset = offset + 4;
                newApdu.dataIn[offset++] = 0; // extended length marker, followed by two Lc bytes
                newApdu.dataIn[offset++] = (byte)((deliverable.Lc >> 8) & 0xff);
                newApdu.dataIn[offset++] = (byte)(deliverable.Lc & 0xff);
                lengthOfMergedData -= 7; //length already consumed
            }
            
            // This is the index into the source data, found from how much of the stream is already
            // used, less the 7 header and Lc bytes that the first chunk always carries. Once the
            // high Le byte has gone out in an earlier chunk, that count runs one past Lc.
            int currentIndex = Math.min(totalChunkSize - 7 - lengthOfMergedData, deliverable.Lc); // had 7 at the beginning in any case ,7 = 4 + 3           
            // In the last chunk, room is kept for the Le bytes so that data copying does not take
            // it.
            if ( last && deliverable.Le > 0 ) len -= 2; // two bytes are reserved to write LE
            
            len -= offset;           
            // This can go negative when the last chunk holds only Le bytes and no data. Example:
            // Lc=211 with Le set leaves a second chunk of length 1, giving 1 - 2 = -1, which is
            // clamped to 0.
            if ( len < 0 ) len = 0;
            
            // if insufficeint data in source APDU
            if ( deliverable.Lc - currentIndex < len )
                len = deliverable.Lc - currentIndex;
            
            // Copies the next slice of the source data behind any header bytes already placed in
            // this envelope.
            System.arraycopy(deliverable.dataIn, currentIndex, newApdu.dataIn, offset, len);
            offset += len;     
            currentIndex += len;
            lengthOfMergedData -= len;
            
            // Le bytes are written only if this envelope still has room after the data and an Le
            // is being sent.
            if (offset != MAX_APDU_SIZE-5 && deliverable.Le > 0) {                
                if ( lengthOfMergedData == 1 && last ) {
                    newApdu.dataIn[offset++] = (byte)(deliverable.Le & 0xFF); //one byte Le
                    lengthOfMergedData -= 1;                    
                } else if (lengthOfMergedData == 2 && !last) {
                    newApdu.dataIn[offset++] = (byte)((deliverable.Le >> 8) & 0xff); //one byte Le
                    lengthOfMergedData -= 1;                                      
                } else if ( last ) {
                    newApdu.dataIn[offset++] = (byte)((deliverable.Le >> 8) & 0xff); //one byte Le
                    newApdu.dataIn[offset++] = (byte)(deliverable.Le & 0xFF); //one byte Le
                    lengthOfMergedData -= 2;                      
                }                
            }                      
            
            // Envelopes are added in stream order, which is the order exchangeApdu sends them.
            result.add(newApdu);            
        }       
        
        return result;
    }    
}
