/*
 * Persists feeds and their items in two MIDP record stores. "feedv2" holds one serialized record
 * per feed, and the record id assigned when the feed is added becomes its feed id. "feeditemv2"
 * holds one record per item, each starting with its feed id, so FeedIdFilter can select a feed's
 * items. Each method that opens a store closes it before returning, including on failure. Every
 * public method except loadAllFeeds is synchronized on the class, so writers do not overlap.
 */
package unnamed;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Vector;

import javax.microedition.rms.InvalidRecordIDException;
import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordFilter;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;
import javax.microedition.rms.RecordStoreFullException;
import javax.microedition.rms.RecordStoreNotOpenException;

public final class FeedStore {
    public FeedStore() {
        super();
    }

    /**
     * Returns the new feed id, or -1 if the record was not added; every Throwable is caught, so a
     * failure after the add, such as while saving items, still returns the new id.
     */
    public static final synchronized int addFeed(Feed feed) throws RecordStoreNotOpenException, RecordStoreException, RecordStoreFullException, IOException {
        byte[] data;
        DataOutputStream dataStream;
        ByteArrayOutputStream byteStream;
        int recordId = -1;
        RecordStore store = null;
        byteStream = null;
        dataStream = null;
        try {
            byteStream = new ByteArrayOutputStream();
            dataStream = new DataOutputStream(byteStream);
            store = RecordStore.openRecordStore("feedv2", true);
            data = feed.serialize(byteStream, dataStream);
            recordId = store.addRecord(data, 0, data.length);
            // saveItems keys the item records by feed.feedId, so the new id is given to the feed
            // first.
            feed.setFeedId(recordId);
            saveItems(feed);
        }
        catch (Throwable e) {
            if (store != null) {
                store.closeRecordStore();
            }

            byteStream.close();
            dataStream.close();
            return recordId;
        }

        if (store != null) {
            store.closeRecordStore();
        }

        byteStream.close();
        dataStream.close();
        return recordId;
    }

    // Parses a "url|title|..." line into a feed
    private static Feed parseFeedLine(String line) {
        // For "u|News|x" the url is "u" and channelTitle is "News", and text after the second bar
        // is dropped; a line with fewer than two bars makes substring throw
        // StringIndexOutOfBoundsException.
        String rest = line;
        int separator = rest.indexOf('|');
        String url = rest.substring(0, separator);
        rest = rest.substring((separator + 1));
        separator = rest.indexOf('|');
        Feed feed = new Feed();
        feed.url = url;
        feed.channelTitle = rest.substring(0, separator);
        rest.substring((separator + 1));
        return feed;
    }

    /**
     * Parses every feed record into a Feed along with its record id; the null comparator leaves
     * the order to the store. Any Throwable ends the scan, and the feeds read so far are returned.
     */
    public static final Vector loadAllFeeds() throws RecordStoreException, RecordStoreNotOpenException, InvalidRecordIDException, RecordStoreNotOpenException {
        System.out.println("In get all feeds");
        Vector feeds = new Vector();
        RecordStore store = null;
        RecordEnumeration records = null;
        try {
            store = RecordStore.openRecordStore("feedv2", true);
            records = store.enumerateRecords(null, null, false);
            byte[] record = null;
            int recordId = 0;
            Feed feed = null;
            while (records.hasNextElement()) {
                recordId = records.nextRecordId();
                record = store.getRecord(recordId);
                feed = new Feed();
                feed.parseFeed(record, record.length, recordId);
                feeds.addElement(feed);
            }
        }
        catch (Throwable e) {
            if (records != null) {
                records.destroy();
            }

            if (store != null) {
                store.closeRecordStore();
            }

            System.out.println("exiting get all feeds");
            return feeds;
        }

        if (records != null) {
            records.destroy();
        }

        if (store != null) {
            store.closeRecordStore();
        }

        System.out.println("exiting get all feeds");
        return feeds;
    }

    /**
     * Seeds the feed store from FeedConfig.feedList only when fewer than two record stores exist
     * and "feedv2" is empty; a line that fails to parse stops the seeding, and feeds added before
     * it remain.
     */
    public static final synchronized void ensureDefaults() {
        RecordStore store = null;
        try {
            String[] storeNames = RecordStore.listRecordStores();
            System.out.println(new StringBuffer().append("Record stores: ").append(storeNames).toString());
            if ((storeNames == null) || (storeNames.length < 2)) {
                System.out.println("CREATING DEFAULTS!");
                store = RecordStore.openRecordStore("feedv2", true);
                if (store.getNumRecords() == 0) {
                    int i = 0;
                    while (i < FeedConfig.feedList.length) {
                        FeedStore.addFeed(FeedStore.parseFeedLine(FeedConfig.feedList[i]));
                        ++i;
                    }

                    // Returning here still runs the finally block, which closes the store.
                    return;
                }
            }
        }
        catch (Exception e) {
            e.printStackTrace();
            return;
        }
        finally {
            try {
                if (store != null) {
                    store.closeRecordStore();
                }
            }
            catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Removes only the feed record; its item records stay until deleteItems is called.
     */
    public static final synchronized void deleteFeed(Feed feed) throws RecordStoreException, RecordStoreNotOpenException {
        RecordStore store = null;
        try {
            store = RecordStore.openRecordStore("feedv2", true);
            // The feed id is the record id that addFeed assigned.
            store.deleteRecord(feed.feedId);
        }
        finally {
            if (store != null) {
                store.closeRecordStore();
            }
        }
    }

    /**
     * Overwrites the feed's existing record in place; the feed id must name a record in "feedv2",
     * and item records are left unchanged.
     */
    public static final synchronized void updateFeed(Feed feed) throws IOException, RecordStoreException, RecordStoreNotOpenException {
        byte[] data;
        ByteArrayOutputStream byteStream = null;
        DataOutputStream dataStream = null;
        RecordStore store = null;
        try {
            store = RecordStore.openRecordStore("feedv2", true);
            byteStream = new ByteArrayOutputStream();
            dataStream = new DataOutputStream(byteStream);
            data = feed.serialize(byteStream, dataStream);
            store.setRecord(feed.feedId, data, 0, data.length);
        }
        finally {
            if (store != null) {
                store.closeRecordStore();
            }

            byteStream.close();
            dataStream.close();
        }
    }

    /**
     * Appends each stored item to the feed without its description, which FeedItem.getDescription
     * loads later; items the feed already holds are kept.
     */
    public static final synchronized Feed loadItems(Feed feed) throws RecordStoreException, RecordStoreNotOpenException {

        // open the store
        RecordStore recordStore = null;
        RecordEnumeration itemEnum = null;
        RecordFilter filter = null;

        int key = feed.feedId;

        try {
            recordStore = RecordStore.openRecordStore("feeditemv2", true);

            filter = new FeedIdFilter(key);
            itemEnum = recordStore.enumerateRecords(filter, null, false);

            while (itemEnum.hasNextElement()) {
                int nextId = itemEnum.nextRecordId();
                byte[] bytes = recordStore.getRecord(nextId);

                FeedItem i = new FeedItem();
                i.parseRecord(bytes, bytes.length, nextId, false);
                feed.addItem(i);
            }
        } catch (Throwable t) {
            // any failure while reading keeps the items loaded so far
        } finally {
            if (itemEnum != null)
                itemEnum.destroy();

            if (recordStore != null)
                recordStore.closeRecordStore();
        }
        return feed;
    }

    /**
     * Re-parses the item's record, this time with its description, using the record id from the
     * earlier load; failures propagate after the store is closed.
     */
    public static final synchronized FeedItem loadItem(FeedItem item) throws RecordStoreException, RecordStoreNotOpenException {

        // open the store
        RecordStore recordStore = null;

        try {
            recordStore = RecordStore.openRecordStore("feeditemv2", true);
            byte[] bytes = recordStore.getRecord(item.recordId);
            item.parseRecord(bytes, bytes.length, item.recordId, true);
        } finally {
            if (recordStore != null)
                recordStore.closeRecordStore();
        }
        return item;
    }

    /**
     * Deletes every item record whose leading int equals this feed's id.
     */
    public static final synchronized void deleteItems(Feed feed) throws RecordStoreException, RecordStoreNotOpenException {
        // open the store
        RecordStore recordStore = null;

        RecordEnumeration itemEnum = null;
        RecordFilter itemFilter = null;

        int key = feed.feedId;

        try {
            recordStore = RecordStore.openRecordStore("feeditemv2", true);

            itemFilter = new FeedIdFilter(key);
            itemEnum = recordStore.enumerateRecords(itemFilter, null, false);

            int nextId;
            while (itemEnum.hasNextElement()) {
                nextId = itemEnum.nextRecordId();
                recordStore.deleteRecord(nextId);
            }
        } finally {
            if (itemEnum != null)
                itemEnum.destroy();

            if (recordStore != null)
                recordStore.closeRecordStore();
        }
    }

    /**
     * Replaces a feed's items by deleting its old item records and adding each current item as a
     * new record, so record ids held by earlier FeedItem objects no longer point to these items.
     */
    public static final synchronized void saveItems(Feed feed) throws RecordStoreException, RecordStoreNotOpenException {
        // open the store
        RecordStore recordStore = null;
        RecordEnumeration itemEnumeration = null;
        RecordFilter itemFilter = null;

        int key = feed.feedId;
        try {
            recordStore = RecordStore.openRecordStore("feeditemv2", true);

            itemFilter = new FeedIdFilter(key);
            itemEnumeration = recordStore.enumerateRecords(itemFilter, null, false);

            while (itemEnumeration.hasNextElement()) {
                int nextId = itemEnumeration.nextRecordId();
                recordStore.deleteRecord(nextId);
            }

            int count = feed.size();
            byte[] bytes = null;
            FeedItem item = null;
            ByteArrayOutputStream baos = null;
            DataOutputStream dos = null;

            // One stream pair serves every item because toBytes resets the buffer before each
            // write.
            baos = new ByteArrayOutputStream();
            dos = new DataOutputStream(baos);

            for (int i = 0; i < count; i++) {
                item = feed.getItem(i);
                bytes = item.toBytes(baos, dos);
                recordStore.addRecord(bytes, 0, bytes.length);
            }
        } finally {
            if (itemEnumeration != null)
                itemEnumeration.destroy();

            if (recordStore != null)
                recordStore.closeRecordStore();
        }
    }
}
