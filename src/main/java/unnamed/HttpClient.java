/*
 * Wraps one HttpConnection per request: setHeader collects custom headers, open() connects through
 * HttpUtil, records the status and opens the body only for 200, and close() releases stream and
 * connection. open and close are synchronized, and open closes any previous request first.
 */
package unnamed;

import java.io.IOException;
import java.io.InputStream;
import java.util.Enumeration;
import java.util.Hashtable;

import javax.microedition.io.HttpConnection;

public final class HttpClient {

	private HttpConnection connection;
	public InputStream inputStream;
	private Hashtable requestHeaders = new Hashtable();
	public int responseCode;

	/**
	 * responseCode is left untouched, so callers can still check the status after close.
	 */
	public final synchronized void close() {
		if (inputStream != null) {
			try {
				inputStream.close();
			} catch (Exception e) {
			}
			inputStream = null;
		}
		if (connection != null) {
			try {
				connection.close();
			} catch (Exception e) {
			}
			connection = null;
		}
	}

	/**
	 * Needs a live connection, that is, an open() not yet followed by close().
	 */
	public final String getHeader(String name) throws IOException {
		return connection.getHeaderField(name);
	}

	public final synchronized boolean open(String url) throws IOException {

		close();

		System.out.println("real url: " + url);

		connection = HttpUtil.openFollowingRedirects(url, this);

		responseCode = connection.getResponseCode();

		if (responseCode == HttpConnection.HTTP_OK) {
			inputStream = connection.openInputStream();
		}
		// For any status other than 200 no body is opened, so the connection is closed and false
		// returned.
		if (inputStream != null) {
			return true;
		}
		close();
		return false;
	}

	/**
	 * Defaults are set first and custom headers after them, so a key given to setHeader, such as
	 * User-Agent, is applied last.
	 */
	public final void applyHeaders(String url, HttpConnection conn) throws IOException {

		conn.setRequestMethod(HttpConnection.GET);
		conn.setRequestProperty("User-Agent", "Profile/MIDP-1.0 Configuration/CLDC-1.0");
		conn.setRequestProperty("Content-Language", "en-US");
		conn.setRequestProperty("Accept", "text/html");
		conn.setRequestProperty("Accept-Charset", "iso-8859-1");
		conn.setRequestProperty("connection", "close");

		// Add any custom headers

		Enumeration e = requestHeaders.keys();
		while (e.hasMoreElements()) {
			String key = (String) e.nextElement();
			conn.setRequestProperty(key, (String) requestHeaders.get(key));
		}
	}

	/**
	 * A repeated key replaces its earlier value; Hashtable rejects null keys and values.
	 */
	public final void setHeader(String key, String value) {
		requestHeaders.put(key, value);
	}
}
