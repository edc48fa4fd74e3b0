/*
 * Timer task that updates each feed held by the MIDlet in turn, subscribing through its URL and
 * proxy URL and saving it, while a progress form names the feed in progress. It then returns to
 * the feeds list. A failure on one feed is reported or printed, and the loop moves on to the next
 * feed.
 */
package unnamed;

import com.seldevo.j2me.feed.ui.FeedReaderMIDlet;

import java.util.TimerTask;
import java.util.Vector;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Gauge;
import javax.microedition.lcdui.Item;

public final class UpdateAllTask extends TimerTask {
    private Vector feeds;
    private Gauge progressGauge;
    private FeedReaderMIDlet midlet;
    private Form progressForm;

    public UpdateAllTask(FeedReaderMIDlet midlet) {
        super();
        this.midlet = midlet;
        this.progressGauge = new Gauge("Progress", false, 5, 0);
        this.progressGauge.setLayout(Item.LAYOUT_VCENTER);
        this.progressForm = new Form("Progress");
        this.progressForm.append(this.progressGauge);
        this.progressForm.setCommandListener(midlet);
    }

    public final void run() {
        Alert alert;
        Feed feed;
        this.feeds = this.midlet.feeds;
        // One step per feed plus one, so three feeds give a maximum of 4 and values 1, 2 and 3,
        // ending at 3 of 4.
        this.progressGauge.setMaxValue((this.feeds.size() + 1));
        this.progressGauge.setValue(0);
        this.progressGauge.setLabel("Updating feeds");
        this.midlet.display.setCurrent(this.progressForm);
        // Read once for all feeds; a missing or non-numeric maxitems entry throws
        // NumberFormatException before any feed is updated.
        int maxItems = Integer.parseInt((String) FeedReaderMIDlet.getPreferences().get("maxitems"));
        int count = this.feeds.size();
        int i = 0;
        while (i < count) {
            feed = (Feed) this.feeds.elementAt(i);
            feed.maxItems = maxItems;
            try {
                this.progressGauge.setLabel(new StringBuffer().append("updating ").append(feed.channelTitle).toString());
                this.progressGauge.setValue((i + 1));
                feed.subscribe(feed.url, this.midlet.feedProxyUrl(feed.url));
                this.midlet.saveFeed(feed);
            }
            catch (OutOfMemoryError e) {
                System.gc();
                alert = new Alert("Network Exception", "Not enough memory to load this feed.", null, null);
                alert.setTimeout(Alert.FOREVER);
                // The alert leads back to the feeds list, but the loop keeps going and
                // showFeedsList runs at the end.
                this.midlet.display.setCurrent(alert, this.midlet.feedsList);
            }
            catch (Exception e) {
                e.printStackTrace();
            }

            ++i;
        }

        this.progressGauge.setLabel("done updating");
        this.midlet.showFeedsList();
    }
}
