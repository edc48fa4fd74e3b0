/*
 * Holds one feed entry and converts it to and from a record laid out as int feed id, short flags,
 * then UTF strings for title, link, description and date. Parsing can skip the description, and
 * getDescription later loads it through FeedStore.loadItem by re-reading the record.
 */
package unnamed;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.EOFException;

import javax.microedition.rms.RecordStoreException;

public final class FeedItem {
    public String description;
    public int feedId;
    /**
     * Record id in the item store, set by parseRecord; getDescription needs it to read the record
     * again.
     */
    public int recordId;
    public String link;
    public String date;
    public int flags;
    public String title;

    public FeedItem() {
        super();
        this.flags = 0;
    }

    /**
     * writeUTF does not accept null, so missing strings are written empty and come back as ""
     * rather than null.
     */
    private String emptyIfNull(String value) {
        if (value == null) {
            value = "";
        }

        return value;
    }

    /**
     * Resets the caller's buffer first so one stream pair can serve many items; returns null if
     * writing fails.
     */
    public final byte[] toBytes(ByteArrayOutputStream byteStream, DataOutputStream dataStream) {
        try {
            byteStream.reset();
            dataStream.writeInt(this.feedId);
            // Only the low 16 bits are kept and readShort sign-extends them, so 0x8000 comes back
            // as -32768.
            dataStream.writeShort(this.flags);
            dataStream.writeUTF(this.emptyIfNull(this.title));
            dataStream.writeUTF(this.emptyIfNull(this.link));
            dataStream.writeUTF(this.emptyIfNull(this.description));
            dataStream.writeUTF(this.emptyIfNull(this.date));
            dataStream.flush();
            return byteStream.toByteArray();
        }
        catch (Exception e) {
            System.out.println("Error in Feed.getBytes():");
            e.printStackTrace();
            return null;
        }
    }

    public final String getDescription() {
        if (this.description == null) {
            try {
                // Re-parses the stored record with the description; if that fails, the description
                // stays null and null is returned.
                FeedStore.loadItem(this);
            }
            catch (RecordStoreException e) {
                e.printStackTrace();
            }
        }

        return this.description;
    }

    public final void parseRecord(byte[] data, int length, int recordId, boolean withDescription) {
        if (data == null) {
            return;
        }

        try {
            ByteArrayInputStream byteStream = new ByteArrayInputStream(data, 0, length);
            DataInputStream dataStream = new DataInputStream(byteStream);
            this.recordId = recordId;
            this.feedId = dataStream.readInt();
            this.flags = dataStream.readShort();
            this.title = dataStream.readUTF();
            this.link = dataStream.readUTF();
            if (withDescription) {
                this.description = dataStream.readUTF();
            }
            else {
                // The description is still read so the stream moves past it to the date.
                dataStream.readUTF();
            }

            // Older records may end before the date
            try {
                this.date = dataStream.readUTF();
            }
            catch (EOFException e) {
            }

            dataStream.close();
            byteStream.close();
            return;
        }
        catch (Exception e) {
            // Fields read before the failure keep their new values.
            System.out.println("Error in Feed.parseFeed():");
            e.printStackTrace();
            return;
        }
    }
}
