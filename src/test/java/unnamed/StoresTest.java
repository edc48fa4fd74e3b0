package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.seldevo.j2me.feed.ui.Emulator;
import com.sun.net.httpserver.HttpServer;

import java.io.InputStreamReader;
import java.io.Reader;
import java.net.InetSocketAddress;
import java.util.Hashtable;
import java.util.Vector;

import org.junit.BeforeClass;
import org.junit.Test;

/** Record stores and HTTP, on the emulator's RMS and connections. */
public class StoresTest {

    @BeforeClass
    public static void start() throws Exception {
        Emulator.start(false);
    }

    @Test
    public void feedAndItemsSurviveAStoreAndLoad() throws Exception {
        Feed feed = new Feed();
        feed.url = "http://example.com/rss";
        feed.channelTitle = "Stored";
        feed.setLastModified("Tue, 01 Dec 2026 10:00:00 GMT");
        for (int i = 0; i < 7; i++) {
            FeedItem item = new FeedItem();
            item.title = "T" + i;
            item.link = "http://example.com/" + i;
            item.description = "D" + i;
            item.date = i == 6 ? null : "date " + i;
            feed.addItem(item);
        }
        feed.loaded = true; // as Feed.fetch leaves a feed it has read
        int id = FeedStore.addFeed(feed);

        Vector feeds = FeedStore.loadAllFeeds();
        Feed loaded = null;
        for (int i = 0; i < feeds.size(); i++) {
            loaded = ((Feed) feeds.elementAt(i)).feedId == id ? (Feed) feeds.elementAt(i) : loaded;
        }
        assertEquals("Stored", loaded.channelTitle);
        assertEquals("http://example.com/rss", loaded.url);
        assertEquals("Tue, 01 Dec 2026 10:00:00 GMT", loaded.lastModified);
        assertEquals(7, loaded.size());
        for (int i = 0; i < 7; i++) {
            int n = Integer.parseInt(loaded.getItemTitle(i).substring(1));
            assertEquals("http://example.com/" + n, loaded.getItemLink(i));
            assertEquals(n == 6 ? "" : "date " + n, loaded.getItemDate(i));
            assertNull(loaded.getItem(i).description);
            assertEquals("D" + n, loaded.getItemDescription(i));
        }

        FeedStore.deleteFeed(loaded);
        FeedStore.deleteItems(loaded);
        assertEquals(feeds.size() - 1, FeedStore.loadAllFeeds().size());
        Feed gone = new Feed();
        gone.feedId = id;
        assertEquals(0, gone.size());
    }

    @Test
    public void preferencesSurviveASaveAndLoad() throws Exception {
        Hashtable prefs = new Hashtable();
        prefs.put("maxitems", "0");
        prefs.put("bproxy", "wml");
        prefs.put("odd", "a|b");
        PrefsStore.savePrefs(prefs);
        assertEquals(prefs, PrefsStore.loadPrefs());
        prefs.remove("odd");
        PrefsStore.savePrefs(prefs);
        assertEquals(prefs, PrefsStore.loadPrefs());
    }

    @Test
    public void httpClientFollowsRedirectsAndUrlEncodeEscapes() throws Exception {
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            String path = exchange.getRequestURI().getPath();
            if (path.equals("/old")) {
                exchange.getResponseHeaders().set("Location", "/moved");
                exchange.sendResponseHeaders(301, -1);
            } else if (path.equals("/moved")) {
                exchange.getResponseHeaders().set("Location", "http://127.0.0.1:" + server.getAddress().getPort() + "/new");
                exchange.sendResponseHeaders(302, -1);
            } else {
                byte[] body = exchange.getRequestHeaders().getFirst("X-Test").getBytes();
                exchange.sendResponseHeaders(200, body.length);
                exchange.getResponseBody().write(body);
            }
            exchange.close();
        });
        server.start();
        try {
            HttpClient client = new HttpClient();
            client.setHeader("X-Test", "carried");
            assertTrue(client.open("http://127.0.0.1:" + server.getAddress().getPort() + "/old"));
            assertEquals(200, client.responseCode);
            Reader reader = new InputStreamReader(client.inputStream);
            char[] text = new char[7];
            assertEquals(7, reader.read(text));
            assertEquals("carried", new String(text));
            client.close();
        } finally {
            server.stop(0);
        }
        assertEquals("a%20b%26c%3d%2fd%0a%e9Z9", HttpUtil.urlEncode("a b&c=/d\n\u00e9Z9"));
        assertNull(HttpUtil.urlEncode(null));
    }
}
