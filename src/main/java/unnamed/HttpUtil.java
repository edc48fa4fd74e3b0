/*
 * Opens HTTP connections while following redirects, and percent-encodes text for use in URLs.
 */
package unnamed;

import java.io.IOException;

import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;

public final class HttpUtil {
    public HttpUtil() {
        super();
    }

    /**
     * On status 301, 302, 303 or 307, reads Location, closes the connection and opens the new
     * address; any other status returns the connection still open, for the caller to close. The
     * client's headers are applied on every hop, keyed by the first URL.
     */
    public static final HttpConnection openFollowingRedirects(String url, HttpClient client) throws IOException {
        HttpConnection connection = null;
        String originalUrl = url;
        while (true) {
            if (url == null) {
                return connection;
            }

            connection = (HttpConnection) Connector.open(url);
            if (client != null) {
                client.applyHeaders(originalUrl, connection);
            }

            int responseCode = connection.getResponseCode();
            switch (responseCode) {
                case HttpConnection.HTTP_MOVED_PERM:
                case HttpConnection.HTTP_MOVED_TEMP:
                case HttpConnection.HTTP_SEE_OTHER:
                case HttpConnection.HTTP_TEMP_REDIRECT:
                    url = connection.getHeaderField("Location");
                    if (url != null && url.startsWith("/")) {
                        StringBuffer buffer = new StringBuffer();
                        buffer.append("http://");
                        buffer.append(connection.getHost());
                        buffer.append(':');
                        buffer.append(connection.getPort());
                        buffer.append(url);
                        url = buffer.toString();
                    }
                    else if (url != null && url.startsWith("ttp:")) {
                        // Restore a Location that lost its leading 'h'
                        url = new StringBuffer().append("h").append(url).toString();
                    }

                    connection.close();
                    continue;
                default:
                    // Clearing url makes the next pass return the current connection.
                    url = null;
                    continue;
            }
        }
    }

    /**
     * Keeps ASCII digits and letters, and writes each other char as % plus its lowercase hex code,
     * with codes under 16 padded to two digits: space becomes %20 and tab %09. Codes above 255
     * give more digits, so 0x20AC becomes %20ac. Null input returns null.
     */
    public static final String urlEncode(String text) {
        try {
            if (text == null) {
                return text;
            }

            StringBuffer encoded = new StringBuffer(100);
            int i = 0;
            while (i < text.length()) {
                char c = text.charAt(i);
                if (c >= '0' && (c <= '9' || (c >= 'A' && (c <= 'Z' || (c >= 'a' && c <= 'z'))))) {
                    encoded.append(c);
                }
                else if (c > 15) {
                    encoded.append(new StringBuffer().append("%").append(Integer.toHexString(c)).toString());
                }
                else {
                    encoded.append(new StringBuffer().append("%0").append(Integer.toHexString(c)).toString());
                }

                ++i;
            }

            return encoded.toString();
        }
        catch (Exception e) {
            StringBuffer message = new StringBuffer();
            message.append("Exception, URLencode string is ");
            message.append(text);
            System.out.println(message.toString());
            return null;
        }
    }
}
