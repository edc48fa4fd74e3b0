/*
 * Fetches one feed from a URL and stores it, while a progress form's gauge moves through 3, 7 and
 * 10 out of 10. The feed is fetched through Feed.subscribe with both the direct URL and the
 * MIDlet's proxy URL, then saved by the MIDlet, and the feeds list is shown. Any failure shows an
 * alert that leads back to the feeds list instead.
 */
package unnamed;

import com.seldevo.j2me.feed.ui.FeedReaderMIDlet;

import java.io.IOException;

import javax.microedition.io.ConnectionNotFoundException;
import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Gauge;
import javax.microedition.lcdui.Item;

public final class FeedFetcher implements Runnable {
    public Feed feed;
    public String url;
    private Gauge progressGauge;
    private FeedReaderMIDlet midlet;
    private Form progressForm;

    /**
     * Sets the feed's item limit here, before run calls subscribe.
     */
    public FeedFetcher(FeedReaderMIDlet midlet, Feed feed, String url, int maxItems) {
        super();
        feed.maxItems = maxItems;
        this.midlet = midlet;
        this.feed = feed;
        this.url = url;
        this.progressGauge = new Gauge("Progress", false, 10, 0);
        this.progressGauge.setLayout(Item.LAYOUT_VCENTER);
        this.progressForm = new Form("Progress");
        this.progressForm.append(this.progressGauge);
        this.progressForm.setCommandListener(midlet);
    }

    public final void run() {
        Alert alert;
        try {
            this.progressGauge.setValue(3);
            this.progressGauge.setLabel("Retrieving Feed");
            this.midlet.display.setCurrent(this.progressForm);
            System.out.println(new StringBuffer().append("url: ").append(this.url).toString());
            this.feed.subscribe(this.url, this.midlet.feedProxyUrl(this.url));
            this.progressGauge.setValue(7);
            this.progressGauge.setLabel("Updating");
            this.midlet.saveFeed(this.feed);
            this.progressGauge.setValue(10);
            this.progressGauge.setLabel("Done");
            this.midlet.showFeedsList();
            return;
        }
        catch (ConnectionNotFoundException e) {
            // ConnectionNotFoundException is a subclass of IOException, so its catch has to come
            // before the general IOException one.
            alert = new Alert("URL Not Found", "Please check to make sure you entered the correct URL", null, null);
            alert.setTimeout(Alert.FOREVER);
            // The alert must be dismissed, and the feeds list then becomes current.
            this.midlet.display.setCurrent(alert, this.midlet.feedsList);
        }
        catch (IOException e) {
            e.printStackTrace();
            alert = new Alert("Network Exception", "Your carrier can\'t find this URL", null, null);
            alert.setTimeout(Alert.FOREVER);
            this.midlet.display.setCurrent(alert, this.midlet.feedsList);
        }
        catch (OutOfMemoryError e) {
            // OutOfMemoryError is not an Exception, so it needs its own catch; a collection is
            // requested before the alert is built.
            System.gc();
            alert = new Alert("Network Exception", "Not enough memory to load this feed.", null, null);
            alert.setTimeout(Alert.FOREVER);
            this.midlet.display.setCurrent(alert, this.midlet.feedsList);
        }
        catch (Exception e) {
            e.printStackTrace();
            // The exception's message becomes the alert text and may be null.
            alert = new Alert("Feed Not Valid", e.getMessage(), null, null);
            alert.setTimeout(Alert.FOREVER);
            this.midlet.display.setCurrent(alert, this.midlet.feedsList);
        }
    }
}
