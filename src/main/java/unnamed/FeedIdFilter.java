/*
 * Matches record store entries whose first four bytes, read as a big-endian int, equal the feed
 * id; FeedStore uses it to pick out one feed's item records.
 */
package unnamed;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.rms.RecordFilter;

public final class FeedIdFilter implements RecordFilter {
    private int feedId;

    public FeedIdFilter(int feedId) {
        super();
        this.feedId = feedId;
    }

    public final boolean matches(byte[] candidate) {
        ByteArrayInputStream byteStream = new ByteArrayInputStream(candidate);
        DataInputStream dataStream = new DataInputStream(byteStream);
        try {
            boolean matches = this.feedId == dataStream.readInt();
            byteStream.close();
            dataStream.close();
            return matches;
        }
        catch (IOException e) {
            // A record shorter than four bytes hits end of stream and counts as no match.
            return false;
        }
    }
}
