/*
 * Checks HttpRequest's UTF-8 URL encoding and the order in which a request calls its LoadListener:
 * loadFromCache first when caching is asked for, then parseResponse and saveToCache on a miss,
 * onError on an HTTP error, and nothing after cancel. Recorder queues each call as text and holds
 * loadFromCache on a latch so a test can cancel while the request waits. The constructor returns
 * while that latch is still closed, so the request runs off the test thread.
 */
package rendator.net;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.IOException;
import java.io.InputStream;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.Test;

import rendator.Emulator;

public class HttpRequestTest {
    /** Records what the request tells it; loadFromCache answers as told, after the latch opens. */
    private static final class Recorder implements LoadListener {
        final LinkedBlockingQueue<String> calls = new LinkedBlockingQueue<>();
        final CountDownLatch cacheAnswer = new CountDownLatch(1);
        /**
         * What loadFromCache returns; true is a cache hit, after which no fetch follows.
         */
        final boolean cached;

        Recorder(boolean cached) {
            this.cached = cached;
        }

        public void onError(IOException e) {
            calls.add("onError " + e.getMessage());
        }

        public void parseResponse(InputStream in, int length) throws IOException {
            in.read(new byte[length]);
            calls.add("parseResponse " + length);
        }

        public boolean loadFromCache(String params) {
            calls.add("loadFromCache " + params);
            try {
                cacheAnswer.await();
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
            return cached;
        }

        public void saveToCache(String params) {
            calls.add("saveToCache " + params);
        }

        /**
         * Gives null after ten seconds with no call, failing the assert that follows.
         */
        String next() throws InterruptedException {
            return calls.poll(10, TimeUnit.SECONDS);
        }
    }

    @Test
    public void encodeAndDecodeCyrillicAsUtf8() {
        // Each Cyrillic letter takes two UTF-8 bytes, comma is %2C and space %20; decode also
        // reads + as a space.
        assertEquals("%D0%9B%D0%B5%D0%BD%D0%B8%D0%BD%D0%B0%2C%201", HttpRequest.encode("Ленина, 1"));
        assertEquals("Ёлка / шины", HttpRequest.decode("%D0%81%D0%BB%D0%BA%D0%B0+%2F+%D1%88%D0%B8%D0%BD%D1%8B"));
        assertEquals("Озёрный 5", HttpRequest.decode(HttpRequest.encode("Озёрный 5")));
    }

    @Test
    public void cachedRequestIsServedFromTheCacheOrSavesWhatItParsed() throws Exception {
        Emulator.boot();
        long before = HttpRequest.totalBytes;
        Recorder kept = new Recorder(true);
        kept.cacheAnswer.countDown();
        // With true as the fourth argument the cache is asked first; the three-argument form below
        // skips it and goes straight to onError.
        new HttpRequest("http://backend.citymap.example/city.aspx", "", kept, true);
        assertEquals("loadFromCache ", kept.next());
        // A hit brings no further call within half a second and counts no bytes.
        assertNull(kept.calls.poll(500, TimeUnit.MILLISECONDS));
        assertEquals(before, HttpRequest.totalBytes);

        Recorder loaded = new Recorder(false);
        loaded.cacheAnswer.countDown();
        new HttpRequest("http://backend.citymap.example/city.aspx", "", loaded, true);
        assertEquals("loadFromCache ", loaded.next());
        assertTrue(loaded.next().startsWith("parseResponse "));
        assertEquals("saveToCache ", loaded.next());
        assertTrue(HttpRequest.totalBytes > before);
    }

    @Test
    public void cancelledRequestTellsNothingAndAnErrorAnswerReachesOnError() throws Exception {
        Emulator.boot();
        Recorder cancelled = new Recorder(false);
        HttpRequest request = new HttpRequest("http://backend.citymap.example/city.aspx", "", cancelled, true);
        assertEquals("loadFromCache ", cancelled.next());
        // Cancelled while loadFromCache waits; once released with a miss, no call follows within a
        // second.
        request.cancel();
        cancelled.cacheAnswer.countDown();
        assertNull(cancelled.calls.poll(1, TimeUnit.SECONDS));

        Recorder failed = new Recorder(false);
        failed.cacheAnswer.countDown();
        new HttpRequest("http://backend.citymap.example/firm.aspx", "cityId=1&firmId=999", failed);
        assertEquals("onError HTTP 404", failed.next());
    }
}
