/*
 * Form listing candidate feeds as a multiple-choice group, one entry per feed in the vector's
 * order. Add Selected saves the checked feeds through the MIDlet and returns to the feeds list;
 * Cancel returns without saving.
 */
package unnamed;

import com.seldevo.j2me.feed.ui.FeedReaderMIDlet;

import java.util.Vector;

import javax.microedition.lcdui.Choice;
import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;

public final class FeedSelectForm extends Form implements CommandListener {
    public Command addCommand;
    public Command cancelCommand;
    public ChoiceGroup feedChoices;
    public Vector feeds;
    public int commandCounter;

    public FeedSelectForm(String title, Vector feeds) {
        super(title);
        this.commandCounter = 0;
        this.feedChoices = new ChoiceGroup("Select the feeds to add to your update list", Choice.MULTIPLE);
        // The counter hands out priorities, so Add gets 0 and Cancel 1.
        this.addCommand = new Command("Add Selected", Command.SCREEN, this.commandCounter++);
        this.cancelCommand = new Command("Cancel", Command.CANCEL, this.commandCounter++);
        this.feeds = feeds;
        try {
            // A failure while building the form is ignored, which leaves it partly built.
            this.populateChoices();
        }
        catch (Exception e) {
        }
    }

    public final void addSelectedFeeds() {
        // The flag array is sized from the vector, and this matches the group because
        // populateChoices appends one entry per feed. With three feeds and the first and third
        // checked, selectedCount is 2 and selectedFeeds holds feeds 0 and 2.
        boolean[] selected = new boolean[this.feeds.size()];
        int selectedCount = this.feedChoices.getSelectedFlags(selected);
        Feed[] selectedFeeds = new Feed[selectedCount];
        int next = 0;
        int i = 0;
        while (i < this.feeds.size()) {
            if (selected[i]) {
                selectedFeeds[next++] = (Feed) this.feeds.elementAt(i);
            }

            ++i;
        }
        FeedReaderMIDlet.instance.saveFeeds(selectedFeeds);
        FeedReaderMIDlet.instance.showFeedsList();
    }

    public final void commandAction(Command command, Displayable displayable) {
        if (command == this.addCommand) {
            this.addSelectedFeeds();
        }
        if (command == this.cancelCommand) {
            FeedReaderMIDlet.instance.showFeedsList();
        }

    }

    public final void populateChoices() throws Exception {
        int i = 0;
        int count = this.feeds.size();
        while (i < count) {
            this.feedChoices.append(((Feed) this.feeds.elementAt(i)).channelTitle, null);
            ++i;
        }
        this.append(this.feedChoices);
        this.addCommand(this.addCommand);
        this.addCommand(this.cancelCommand);
        this.setCommandListener(this);
    }
}
