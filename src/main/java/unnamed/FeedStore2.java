package unnamed;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;

import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordFilter;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;
import javax.microedition.rms.RecordStoreNotOpenException;

public final class FeedStore2 {

	public static final synchronized Feed loadItems(Feed items) throws RecordStoreException, RecordStoreNotOpenException {

		// open the store
		RecordStore recordStore = null;
		RecordEnumeration alternateItems = null;
		RecordFilter filter = null;

		int key = items.feedId;

		try {
			recordStore = RecordStore.openRecordStore("feeditemv2", true);

			filter = new RecordIdFilter(key);
			alternateItems = recordStore.enumerateRecords(filter, null, false);

			String tmp = null;
			while (alternateItems.hasNextElement()) {
				int nextId = alternateItems.nextRecordId();
				byte[] bytes = recordStore.getRecord(nextId);
				tmp = new String(bytes);
				tmp = null;

				FeedItem i = new FeedItem();
				i.parseRecord(bytes, bytes.length, nextId, false);
				items.addItem(i);
			}
		} catch (Throwable t) {
			// any failure while reading keeps the items loaded so far
		} finally {
			if (alternateItems != null)
				alternateItems.destroy();

			if (recordStore != null)
				recordStore.closeRecordStore();
		}
		return items;
	}

	public static final synchronized FeedItem loadItem(FeedItem item) throws RecordStoreException, RecordStoreNotOpenException {

		// open the store
		RecordStore recordStore = null;

		try {
			recordStore = RecordStore.openRecordStore("feeditemv2", true);
			byte[] bytes = recordStore.getRecord(item.index);
			item.parseRecord(bytes, bytes.length, item.index, true);
		} finally {
			if (recordStore != null)
				recordStore.closeRecordStore();
		}
		return item;
	}

	public static final synchronized void deleteItems(Feed item) throws RecordStoreException, RecordStoreNotOpenException {
		// open the store
		RecordStore recordStore = null;

		RecordEnumeration itemEnum = null;
		RecordFilter itemFilter = null;

		int c = 0;
		int[] old = null;

		int key = item.feedId;

		try {
			recordStore = RecordStore.openRecordStore("feeditemv2", true);

			itemFilter = new RecordIdFilter(key);
			itemEnum = recordStore.enumerateRecords(itemFilter, null, false);
			old = new int[itemEnum.numRecords()];

			int nextId;
			while (itemEnum.hasNextElement()) {
				nextId = itemEnum.nextRecordId();
				old[c++] = nextId;
				recordStore.deleteRecord(nextId);
			}
		} finally {
			if (itemEnum != null)
				itemEnum.destroy();

			if (recordStore != null)
				recordStore.closeRecordStore();
		}
		return;
	}

	public static final synchronized void saveItems(Feed items) throws RecordStoreException, RecordStoreNotOpenException {
		// open the store
		RecordStore recordStore = null;
		RecordEnumeration itemEnumeration = null;
		RecordFilter itemFilter = null;

		int key = items.feedId;
		try {
			recordStore = RecordStore.openRecordStore("feeditemv2", true);

			itemFilter = new RecordIdFilter(key);
			itemEnumeration = recordStore.enumerateRecords(itemFilter, null, false);

			while (itemEnumeration.hasNextElement()) {
				int nextId = itemEnumeration.nextRecordId();
				recordStore.deleteRecord(nextId);
			}

			int count = items.size();
			byte[] bytes = null;
			String url = null,
			name = null;
			FeedItem item = null;
			ByteArrayOutputStream baos = null;
			DataOutputStream dos = null;

			baos = new ByteArrayOutputStream();
			dos = new DataOutputStream(baos);

			for (int i = 0; i < count; i++) {
				item = items.getItem(i);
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
