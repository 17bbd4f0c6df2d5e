package rendator.net;

import java.io.IOException;
import java.io.InputStream;

/**
 * Receives the outcome of an {@link HttpRequest}.
 */
public interface LoadListener {
	/**
	 * Called when the request fails, a non-200 answer included.
	 */
	void onError(IOException e);

	/**
	 * Runs on the request's thread. The length is the HTTP content length, or -1 when unknown.
	 */
	void parseResponse(InputStream in, int length) throws IOException;

	/**
	 * Asked first by a cached request; true means the data kept for these parameters is shown and
	 * nothing is loaded.
	 */
	boolean loadFromCache(String params);

	/**
	 * Called by a cached request after a successful parse, to keep what was parsed.
	 */
	void saveToCache(String params);
}
