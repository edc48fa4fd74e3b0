/*
 * Runs on its own thread to rebuild the shared feed details list from one feed's item titles. If
 * the feed has items, the list is refilled, each entry gets a small plain font, the commands are
 * reset and the list becomes current. The feed record is then rewritten on a second background
 * thread. If the feed has no items, an alert offering an online update is shown instead.
 */
package com.seldevo.j2me.feed.ui;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.Choice;
import javax.microedition.lcdui.Font;

import unnamed.FeedStore;
import unnamed.Feed;

/**
 * Fills the feed details list with the feed's item titles and shows it,
 * or offers an update when the feed has no items.
 */
public final class FeedDetailsLoader extends Thread {
    /**
     * Provides the display and is passed to the static accessors that return the shared list and
     * the default commands.
     */
    private final FeedReaderMIDlet midlet;
    private final Feed feed;

    public FeedDetailsLoader(FeedReaderMIDlet midlet, Feed feed) {
        this.midlet = midlet;
        this.feed = feed;
    }

    public final void run() {
        int itemCount = this.feed.size();
        // The list is shared across feeds, so it is emptied first; without this, titles from the
        // previously viewed feed would stay.
        FeedReaderMIDlet.getFeedDetailsList(this.midlet).deleteAll();
        FeedReaderMIDlet.getFeedDetailsList(this.midlet).setFitPolicy(Choice.TEXT_WRAP_ON);
        if (itemCount > 0) {
            Font font = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_SMALL);
            int itemIndex = 0;
            while (itemIndex < itemCount) {
                // Titles are appended in item order, so list index i is feed item i.
                FeedReaderMIDlet.getFeedDetailsList(this.midlet).append(this.feed.getItemTitle(itemIndex), null);
                itemIndex++;
            }
            int listSize = FeedReaderMIDlet.getFeedDetailsList(this.midlet).size();
            int entryIndex = 0;
            // Applies the font to each entry; once the index reaches the list size, the commands
            // are set up and the method returns from inside the loop.
            while(true) {
                if (entryIndex >= listSize) {
                    // Resets the commands for this feed: the browse and preview commands are
                    // swapped for the default ones, and Back is removed here only to be added
                    // again after Email and Update.
                    FeedReaderMIDlet.getFeedDetailsList(this.midlet).removeCommand(FeedReaderMIDlet.getBrowseItemCommand());
                    FeedReaderMIDlet.getFeedDetailsList(this.midlet).removeCommand(FeedReaderMIDlet.getBrowseItemSecondCommand());
                    FeedReaderMIDlet.getFeedDetailsList(this.midlet).removeCommand(FeedReaderMIDlet.getPreviewCommand());
                    FeedReaderMIDlet.getFeedDetailsList(this.midlet).removeCommand(FeedReaderMIDlet.getPreviewSecondCommand());
                    FeedReaderMIDlet.getFeedDetailsList(this.midlet).removeCommand(FeedReaderMIDlet.getBackCommand());
                    FeedReaderMIDlet.getFeedDetailsList(this.midlet).addCommand(FeedReaderMIDlet.getDefaultBrowseCommand(this.midlet));
                    FeedReaderMIDlet.getFeedDetailsList(this.midlet).addCommand(FeedReaderMIDlet.getDefaultPreviewCommand(this.midlet));
                    // This command runs when an entry is chosen with the select key.
                    FeedReaderMIDlet.getFeedDetailsList(this.midlet).setSelectCommand(FeedReaderMIDlet.getAlternateItemCommand(this.midlet));
                    FeedReaderMIDlet.getFeedDetailsList(this.midlet).addCommand(FeedReaderMIDlet.getEmailCommand());
                    FeedReaderMIDlet.getFeedDetailsList(this.midlet).addCommand(FeedReaderMIDlet.getUpdateCommand());
                    FeedReaderMIDlet.getFeedDetailsList(this.midlet).addCommand(FeedReaderMIDlet.getBackCommand());
                    this.midlet.display.setCurrent(FeedReaderMIDlet.getFeedDetailsList(this.midlet));
                    this.feed.fetched = false;
                    // Store the feed in the background; failures are ignored
                    new Thread() {
                        // FeedStore.updateFeed is synchronized, so this write waits for any other
                        // FeedStore call in progress; the list is already current when it runs.
                        public final void run() {
                            try {
                                FeedStore.updateFeed(feed);
                            } catch (Exception e) {
                            }
                        }
                    }.start();
                    return;
                }
                FeedReaderMIDlet.getFeedDetailsList(this.midlet).setFont(entryIndex, font);
                entryIndex++;
            }
        } else {
            // With no timeout the alert stays until the user picks Update or Cancel, and both are
            // handled by the MIDlet.
            Alert alert = new Alert("Confirm", "This feed has no items.  Update feed online?", null, null);
            alert.setTimeout(Alert.FOREVER);
            alert.addCommand(FeedReaderMIDlet.getUpdateCommand());
            alert.addCommand(FeedReaderMIDlet.cancelCommand);
            alert.setCommandListener(this.midlet);
            this.midlet.display.setCurrent(alert);
        }
    }
}
