/*
 * Turns raw byte arrays received on SIP connections into parsed SipMessage objects and queues them
 * for the caller. The caller drains the queue by iterating over the packetizer itself. Each
 * addMessage call parses its bytes as one whole message, and bad input is logged and dropped.
 */
package zalvidor.sip;

import com.motorola.wsm.android.tools.Log;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;

import zalvidor.generic.exceptions.SyntaxParseException;
import zalvidor.interfaces.SipConnectionInterface;
import zalvidor.sip.parser.SipMessage;

public class SipPacketizer implements Iterable<SipMessage>, Iterator<SipMessage> {
    
    private HashMap<String, byte[]> _partialMassages = new HashMap<String, byte[]>();
    /**
     * FIFO queue, filled by saveMessage and drained by next().
     */
    private ArrayList<SipMessage> _parsedMessages = new ArrayList<SipMessage>();
	
    public void addMessage(byte[] aMessage, SipConnectionInterface sipConnection) {
        saveMessage(aMessage, sipConnection);
    }
    
    @Override
    public boolean hasNext() {
        return _parsedMessages.size() > 0;
    }

    @Override
    public Iterator<SipMessage> iterator() {
        // Returns itself, so every iterator shares one queue and iterating consumes the messages.
        return this;
    }

    @Override
    public SipMessage next() {
        // Removes and returns the oldest message. On an empty queue ArrayList.remove(0) throws
        // IndexOutOfBoundsException, so check hasNext first.
        return _parsedMessages.remove(0);
    }

    @Override
    public void remove() { throw new UnsupportedOperationException(); }

    /** Parses the given bytes and adds the resulting message to {@link #_parsedMessages}. */
    private SipMessage saveMessage(byte[] messageBytes, SipConnectionInterface sipConnection) {
        // On any parse failure the message is not queued and null is returned.
        SipMessage result = null;
        try {
            result = SipMessage.create(messageBytes);
            // Tags the message with the connection it arrived on before next() can hand it out.
            result.setSipConnection(sipConnection);
            _parsedMessages.add(result);
        } catch (SyntaxParseException ex) {
            Log.sip.err("Received badly constructed message: " + ex.getMessage(), "SipPacketizer");
            _partialMassages.remove(sipConnection.id());
        } catch (Exception ex) {
            Log.sip.err("Received badly constructed message: " + ex.getMessage(), "SipPacketizer");
            _partialMassages.remove(sipConnection.id());
        }
        return result;
    }
}
