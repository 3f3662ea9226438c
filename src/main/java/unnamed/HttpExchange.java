/*
 * Performs one request-response exchange with a server over HTTP, sending and decoding tables
 * keyed by Byte values. The constructor takes a shared sequence number and stores the session
 * data; callers then add outgoing entries, set requestMode and call send, which returns an int
 * status and also leaves it in the status field. Modes 0 and 6 POST a serialized form of the
 * outgoing table and decode the reply into incoming; mode 3 only opens and validates the address;
 * other modes just read the response code. Static counters record in-flight requests, bytes moved
 * and how many steps the last send reached.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Hashtable;

import javax.microedition.io.Connection;
import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;

public class HttpExchange {

    public HttpExchange(String serverUrl, byte sessionData[], byte channel) {
        transportTag = "{Footprint.Transport.Operation}";
        expectBody = true;
        url = null;
        redirectUrl = null;
        outgoing = new Hashtable();
        incoming = new Hashtable();
        outputStream = null;
        inputStream = null;
        url = serverUrl;
        this.channel = channel;
        // Each exchange takes the shared MessageKinds.sequenceNumber and advances it for the next
        // one.
        sequence = MessageKinds.sequenceNumber++;
        if(sessionData != null)
            putOutgoing(MessageKinds.dataKey, sessionData);
    }

    public void putOutgoing(Byte key, Object value) {
        outgoing.put(key, value);
    }

    public Object getIncoming(Byte key) {
        return incoming.get(key);
    }

    /**
     * Status codes: 0 success, or the value under statusKey in a decoded reply; 40 no url; 41 a
     * redirect url is set; 42 an I/O failure or a non-200 reply; 503 service unavailable; 203 a
     * security failure outside mode 3; 404 any failure in mode 3.
     */
    public int send() {
        status = 0;
        if(url == null) {
            status = 40;
            return status;
        }
        // The finally block decrements this after closing, and the early returns inside the try
        // also pass through it.
        activeRequests++;
        // Incremented at each stage, so after a failure its value shows how far the exchange got.
        stepCounter = 0;
        HttpConnection httpconnection = null;
        OutputStream outputstream = null;
        InputStream inputstream = null;
        try
        {
            if(requestMode == 3)
            {
                // mode 3 only opens the address, no request is sent
                Connection connection = Connector.open(url);
                ConnectionUtil.validate(connection);
                connection.close();
                status = 0;
                return status;
            }
            httpconnection = (HttpConnection)Connector.open(url);
            stepCounter++;
            // Only modes 0 and 6 write a body; in other modes the connection keeps the default GET
            // method.
            switch(requestMode)
            {
            case 0:
            case 6:
                byte body[] = MessageKinds.serializeMessage(outgoing, false, channel, sequence);
                stepCounter++;
                httpconnection.setRequestMethod("POST");
                // Request properties must be set before openOutputStream, since the connection
                // leaves its setup state once the stream opens.
                httpconnection.setRequestProperty("Content-Length", Integer.toString(body.length));
                if(MessageKinds.enabled)
                    httpconnection.setRequestProperty("Connection", "Keep-Alive");
                stepCounter++;
                outputstream = httpconnection.openOutputStream();
                stepCounter++;
                outputstream.write(body);
                // The timestamp is taken after the body is written, so the latency below runs from
                // the end of the upload to the response code; a write finishing at 1000 ms and a
                // response at 1350 ms give 350.
                TransportSender.lastTimestamp = System.currentTimeMillis();
                TransportSender.byteCount += body.length;
                stepCounter++;
                break;
            }
            int responseCode = httpconnection.getResponseCode();
            MessageKinds.lastLatency = (short)(System.currentTimeMillis() - TransportSender.lastTimestamp);
            stepCounter++;
            // 503 returns at once; every other non-200 code becomes 42 and still reaches the
            // redirect check below.
            if(responseCode != HttpConnection.HTTP_OK) {
                if(responseCode == HttpConnection.HTTP_UNAVAILABLE) {
                    status = 503;
                    return status;
                }
                status = 42;
            } else
            if(!expectBody) {
                status = 0;
                return status;
            } else {
                stepCounter++;
                int contentLength = (int)httpconnection.getLength();
                TransportSender.byteCount += contentLength;
                inputstream = httpconnection.openInputStream();
                switch(requestMode) {
                case 0:
                case 6:
                    // The decoded reply fills incoming, where the status key is read at the end of
                    // send.
                    MessageKinds.readHashtableInto(inputstream, incoming, true);
                    break;

                }
                stepCounter++;
            }
        }
        catch(SecurityException e)
        {
            if(requestMode == 3)
                status = 404;
            else
                status = 203;
        }
        catch(IOException e)
        {
            if(requestMode == 3)
                status = 404;
            else
                status = 42;
        }
        finally
        {
            stepCounter++;
            try
            {
                if(inputstream != null)
                    inputstream.close();
                if(outputstream != null)
                    outputstream.close();
            }
            catch(IOException e) { }
            try
            {
                if(httpconnection != null)
                    httpconnection.close();
                httpconnection = null;
                activeRequests--;
            }
            catch(IOException e) { }
        }
        if(redirectUrl != null)
        {
            // A set redirectUrl overrides any earlier status.
            status = 41;
        }
        // Only modes 0 and 6 decode a reply, which must carry the status key, or this cast fails.
        if(status == 0 && (requestMode == 0 || requestMode == 6))
            status = ((Integer)incoming.get(MessageKinds.statusKey)).intValue();
        return status;
    }

    private final String transportTag;
    /**
     * 0 and 6 POST and decode the reply, 3 only opens the address, and other values just read the
     * response code.
     */
    public byte requestMode;
    private boolean expectBody;
    public String url;
    private String redirectUrl;
    public Hashtable outgoing;
    public Hashtable incoming;
    public int status;
    public byte channel;
    public short sequence;
    private DataOutputStream outputStream;
    private DataInputStream inputStream;
    public static final byte headerBytes[] = {
        69, 71, 78, 1, 3, 1, 4, 0, 0, 6
    };
    public static final byte loginPacket[] = {
        -2, 0, 0, 0, 18, 0, 69, 71, 78, 0, 
        2, 2, 5, 1, 2, 0, 0, 0, 0, 1, 
        0, 0, 0, 0
    };
    public static final byte closePacket[] = {
        -2, 0, 0, 0, 0, 1
    };
    /**
     * Shared count of sends that have opened a connection but not yet closed it.
     */
    public static int activeRequests;
    public static int stepCounter;

}
