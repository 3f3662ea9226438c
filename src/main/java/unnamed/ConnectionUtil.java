package unnamed;

import java.io.IOException;

import javax.microedition.io.Connection;
import javax.microedition.io.HttpConnection;

/**
 * Checks an opened connection before it is used: an HTTP connection must answer 200.
 */
public class ConnectionUtil {

    /**
     * Throws IOException for any HTTP status other than 200, including redirects.
     */
    public static void validate(Connection connection) throws IOException {
        // Other connection types pass unchecked.
        if (connection instanceof HttpConnection && ((HttpConnection) connection).getResponseCode() != HttpConnection.HTTP_OK) {
            // The message carries the status, e.g. "HTTP 404".
            throw new IOException("HTTP " + ((HttpConnection) connection).getResponseCode());
        }
    }
}
