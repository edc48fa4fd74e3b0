/*
 * Holds one subscribed feed: channel title, URL, Last-Modified value, fetched flag and a growable
 * array of items. fetch() downloads the feed with a conditional If-Modified-Since request and
 * pull-parses its item elements into the array. serialize() and parseFeed() write and read only
 * the metadata, in the same order. Items are otherwise pulled lazily from FeedStore the first time
 * an item getter or size() needs them, and feedId is copied onto each item, both when added and
 * when setFeedId changes it.
 */
package unnamed;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStreamReader;

import javax.microedition.rms.RecordStoreException;

import org.xmlpull.v1.XmlPullParser;

public final class Feed {

	private FeedItem[] items;
	public int itemCount;
	public int maxItems;
	public String url;
	public int feedId;
	public String lastModified;

	public boolean loaded;
	public boolean fetched = false;
	public String channelTitle;

	public Feed() {
		this.items = new FeedItem[5];
		this.itemCount = 0;
		this.lastModified = "0";
		this.loaded = false;
	}

	/**
	 * Grows by five slots when full; e.g. the sixth item finds length 5, is copied into a 10-slot
	 * array and lands at index 5.
	 */
	public final void addItem(FeedItem item) {
		item.feedId = feedId;
		if (itemCount >= items.length) {
			FeedItem[] tmp = new FeedItem[itemCount + 5];
			System.arraycopy(items, 0, tmp, 0, itemCount);
			items = tmp;
		}
		items[itemCount] = item;
		itemCount++;
	}//addItem()

	/**
	 * writeUTF throws on null, so unset fields are written as empty strings.
	 */
	private String orEmpty(String s) {
		if (s == null)
			return "";
		else
			return s;
	}

	/**
	 * Resets the caller's buffer first, so dos must write into baos, and both can be reused across
	 * feeds; returns null if writing fails.
	 */
	public final byte[] serialize(ByteArrayOutputStream baos, DataOutputStream dos) {
		try {
			baos.reset();
			dos.writeUTF(orEmpty(channelTitle));
			dos.writeUTF(orEmpty(url));
			dos.writeUTF(orEmpty(lastModified));
			dos.writeBoolean(fetched);
			dos.flush();
			return baos.toByteArray();
		} catch (Exception e) {
			System.out.println("Error in Feed.getBytes():");
			e.printStackTrace();
			return null;
		} finally {
		}
	}

	/**
	 * Unlike the getters below, reads the array directly without triggering load().
	 */
	public final FeedItem getItem(int index) {
		return items[index];
	}

	public final String getItemDescription(int index) {
		return load()[index].getDescription();
	}

	public final String getItemLink(int index) {
		return load()[index].link;
	}

	public final String getItemDate(int index) {
		return load()[index].date;
	}

	public final String getItemTitle(int index) {
		return load()[index].title;
	}

	/**
	 * loaded is set only after FeedStore.loadItems returns, so a RecordStoreException leaves it
	 * false and the next call tries again; the array is returned either way.
	 */
	private FeedItem[] load() {
		if (!loaded) {
			try {
				FeedStore.loadItems(this );
				loaded = true;
			} catch (RecordStoreException rse) {
			}
		}
		return items;
	}

	public final int size() {
		if (!loaded)
			load();
		return itemCount;
	}

	public final void subscribe(String url, String uri) throws IOException, FeedParseException {
		this.url = url;
		fetch(uri);
	}

	public final void fetch(String uri) throws IOException, FeedParseException {

		HttpClient client = new HttpClient();
		XmlParser parser = new XmlParser();
		client.setHeader("User-Agent", FeedConfig.userAgent);
		client.setHeader("If-Modified-Since", orEmpty(this.lastModified));
		client.open(uri);

		System.out.println("Response Code: " + client.responseCode);

		if (client.responseCode == 304 /*Not Modified*/)
			return;
		if (client.responseCode == 406 /*NotAcceptable */)
			return;

		if (client.responseCode == 500 /*Internal Server Error */)
			throw new IOException("Please enter a valid RSS or Atom Feed URI. Autodiscovery not supported at this time.");
		
		if (client.responseCode == 404 /*NotFound */)
			throw new IOException("This feed was not found. Please enter a valid RSS or Atom Feed URI.");

		if (client.inputStream == null)
			throw new IOException("Response Code: " + client.responseCode);

		// Items are replaced only once a 200 body is present, since the early returns above keep
		// the previous items; loaded is set true so a later load() does not overwrite the fresh
		// items with stored ones.
		items = new FeedItem[5];
		itemCount = 0;
		loaded = true;

		FeedItem item = null;

		// the content encoding is read but not acted on
		String compressedType = client.getHeader("Content-Encoding");

		InputStreamReader reader = new InputStreamReader(client.inputStream, "UTF-8");

		try
		{
			parser.setInput(reader);

			parser.next();

			parser.next();

			// Skips elements before the first "item", taking the first title start tag met as the
			// channel title.
			while (!"item".equals(parser.tagName) &&
				parser.eventType != XmlPullParser.END_DOCUMENT) {
				if (parser.eventType == XmlPullParser.START_TAG &&
					"title".equals(parser.tagName) &&
					channelTitle == null) {

					channelTitle = parser.readText();
				}
				parser.skip();
			}

			do {
				parser.expect(XmlPullParser.START_TAG, null, "item");
				item = new FeedItem();
				// Each child element of an item is read as text; only title, description, link and
				// pubDate are kept.
				while (parser.next() != XmlPullParser.END_TAG) {
					parser.expect(XmlPullParser.START_TAG, null, null);

					String tag = parser.tagName;

					String text = parser.readText();

					if ("title".equals(tag))
						item.title = text;

					if ("description".equals(tag))
						item.description = text;

					if ("link".equals(tag))
						item.link = text;

					if ("pubDate".equals(tag))
						item.date = text;

					parser.expect(XmlPullParser.END_TAG, null, tag);
				}
				parser.expect(XmlPullParser.END_TAG, null, "item");

				this.addItem(item);
			} while ((maxItems == 0 || itemCount < maxItems) &&
				(!((parser.next() == XmlPullParser.END_TAG) ||
				(!"item".equals(parser.tagName)))));

			// Last-Modified and fetched are updated only after a full parse, so a failed fetch
			// keeps the old If-Modified-Since value.
			this.setLastModified(client.getHeader("Last-Modified"));
		    fetched = true;
		} catch (IOException e) {
			e.printStackTrace();
			loaded = false;
			itemCount = 0;
			throw e;
		} catch (FeedParseException e) {
			e.printStackTrace();
			// a well-formed document without items is an empty feed
			if (parser.eventType != XmlPullParser.END_DOCUMENT) {
				loaded = false;
				itemCount = 0;
				throw e;
			}
		} finally {
			client.close();
		}
	}//fetch()

	/**
	 * Reads the fields serialize() writes, in the same order; numBytes bounds the read so a larger
	 * reused buffer can be passed. Errors are printed, and fields read before the error stay set.
	 */
	public final void parseFeed(byte[] bytes, int numBytes, int id) {
		if (bytes == null) return;
		try {

			ByteArrayInputStream bais = new ByteArrayInputStream(bytes, 0, numBytes);
			DataInputStream dis = new DataInputStream(bais);

			this.channelTitle = dis.readUTF();
			this.url = dis.readUTF();
			this.setLastModified(dis.readUTF());
			try
			{
				this.fetched = dis.readBoolean();
			}catch (EOFException eofe)
			{
				/* older records lack the fetched flag */
				System.out.println("record needs data update");
			}
			this.setFeedId(id);

			dis.close();
			bais.close();
		} catch (Exception e) {
			System.out.println("Error in RSSFeed.parseFeed():");
			e.printStackTrace();
		} finally {
		}

	}

	/**
	 * Propagates the id to each item already held so they stay matched to this feed.
	 */
	public final void setFeedId(int id) {
		this.feedId = id;
		FeedItem item = null;
		for (int i = 0; i < itemCount; i++) {
			item = this.items[i];
			item.feedId = this.feedId;
		}
	}

	public final void setLastModified(String s) {
		System.out.println("Setting last modified from server:" + s);
		lastModified = s; 
	}
}
