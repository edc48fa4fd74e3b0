/*
 * A midlet subclass whose constructor opens the record store "disco", creating it if absent. It
 * adds one record holding the bytes of "disco" and ignores any exception.
 */
package unnamed;

import com.seldevo.j2me.feed.ui.FeedReaderMIDlet;

import javax.microedition.rms.RecordStore;

public class voron extends FeedReaderMIDlet {

    public voron() {
        try {
            RecordStore rs = null;
            
            rs = RecordStore.openRecordStore("disco", true);
            // A new record is added each time the class is constructed.
            rs.addRecord("disco".getBytes(), 0, "disco".getBytes().length);
        } catch (Exception excpt) {
        }

    }
}
