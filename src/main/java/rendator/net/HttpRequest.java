package rendator.net;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;

/**
 * One GET request, run on its own thread. The response goes to the listener unless the request
 * is cancelled first.
 */
public final class HttpRequest implements Runnable {
	/**
	 * Bytes downloaded by all requests.
	 */
	public static long totalBytes = 0;

	private String url;
	private String params;
	private LoadListener listener;
	private boolean cached;

	/**
	 * Written by cancel on the caller's thread and read on the request's thread, hence volatile.
	 */
	private volatile boolean cancelled = false;
	private HttpConnection connection;

	public HttpRequest(String url, String params, LoadListener listener) {
		this(url, params, listener, false);
	}

	public HttpRequest(String url, String params, LoadListener listener, boolean cached) {
		this.url = url;
		this.params = params;
		this.listener = listener;
		this.cached = cached;
		// The thread starts here, so the listener must be ready for calls before this constructor
		// returns.
		new Thread(this).start();
	}

	/**
	 * Drops the request: the listener hears nothing more from it.
	 */
	public void cancel() {
		cancelled = true;
		try {
			if (connection != null) {
				// An IOException this close causes in run is not reported, as cancelled is already
				// set.
				connection.close();
			}
		} catch (IOException e) {
		}
	}

	public void run() {
		// A cache hit ends the request before any connection is opened.
		if (cancelled || (cached && listener.loadFromCache(params))) {
			return;
		}

		InputStream in = null;
		try {
			connection = (HttpConnection) Connector.open(url + "?" + params);
			if (connection.getResponseCode() != HttpConnection.HTTP_OK) {
				throw new IOException("HTTP " + connection.getResponseCode());
			}
			in = new CountingStream(connection.openInputStream());
			// Checked again so that a cancel during the connect skips the parse.
			if (cancelled) {
				return;
			}
			// getLength is -1 when the server sends no length; that value is passed on as it is.
			listener.parseResponse(in, (int) connection.getLength());
			// Nothing is saved when the request was cancelled during the parse.
			if (cached && !cancelled) {
				listener.saveToCache(params);
			}
		} catch (IOException e) {
			if (!cancelled) {
				listener.onError(e);
			}
		} finally {
			try {
				if (in != null) {
					in.close();
				}
				if (connection != null) {
					connection.close();
				}
			} catch (IOException e) {
			}
		}
	}

	/**
	 * Encodes a query value as UTF-8 with %XX escapes.
	 */
	public static String encode(String s) {
		StringBuffer sb = new StringBuffer();
		byte[] bytes;
		try {
			bytes = s.getBytes("UTF-8");
		} catch (IOException e) {
			// Falls back to the platform encoding when UTF-8 is unsupported.
			bytes = s.getBytes();
		}
		for (int i = 0; i < bytes.length; i++) {
			int b = bytes[i] & 0xFF;
			// A space becomes %20, not '+'. For example, "a b" gives "a%20b".
			if ((b >= 'a' && b <= 'z') || (b >= 'A' && b <= 'Z') || (b >= '0' && b <= '9')
					|| b == '-' || b == '_' || b == '.' || b == '*') {
				sb.append((char) b);
			} else {
				sb.append('%');
				sb.append("0123456789ABCDEF".charAt(b >> 4));
				sb.append("0123456789ABCDEF".charAt(b & 0xF));
			}
		}
		return sb.toString();
	}

	/**
	 * Decodes a URL-encoded UTF-8 value: %XX escapes, '+' as a space.
	 */
	public static String decode(String s) {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		for (int i = 0; i < s.length(); i++) {
			char c = s.charAt(i);
			// A '%' with fewer than two characters after it is copied as it is. A '%' followed by
			// non-hex characters makes parseInt throw NumberFormatException.
			if (c == '%' && i + 2 < s.length()) {
				out.write(Integer.parseInt(s.substring(i + 1, i + 3), 16));
				i += 2;
			} else if (c == '+') {
				out.write(' ');
			} else {
				// Only the low 8 bits of each char are written, so the input is expected to be
				// ASCII.
				out.write(c);
			}
		}
		try {
			return new String(out.toByteArray(), "UTF-8");
		} catch (IOException e) {
			return new String(out.toByteArray());
		}
	}

	/**
	 * Counts the bytes read into totalBytes and ends the stream once the request is cancelled.
	 */
	private final class CountingStream extends InputStream {
		private InputStream in;

		CountingStream(InputStream in) {
			this.in = in;
		}

		/**
		 * InputStream's bulk reads call this method once per byte, so every byte is counted and a
		 * cancel stops the parse at the next byte.
		 */
		public int read() throws IOException {
			if (cancelled) {
				throw new IOException("cancelled");
			}
			int b = in.read();
			if (b != -1) {
				totalBytes++;
			}
			return b;
		}

		public void close() throws IOException {
			in.close();
		}
	}
}
