/*
 * Asks for an email address in a single field limited to 30 characters. On OK the typed text goes
 * to the midlet's emailItem. On the shared cancel command the feeds list is shown again. The form
 * is its own command listener.
 */
package unnamed;

import com.seldevo.j2me.feed.ui.FeedReaderMIDlet;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.TextField;

public final class EmailForm extends Form implements CommandListener {

	private static final Command okCommand = new Command("OK", Command.SCREEN, 0);

	public FeedReaderMIDlet midlet;
	public TextField emailField;

	public EmailForm(String title, FeedReaderMIDlet midlet) {
		super(title);
		this.midlet = midlet;

		this.emailField = new TextField("Email address to send to", "", 30, TextField.EMAILADDR);

		this.append(this.emailField);

		this.addCommand(okCommand);
		this.addCommand(FeedReaderMIDlet.cancelCommand);

		this.setCommandListener(this);
	}

	/**
	 * Commands are matched by object identity, so only this form's OK command and the shared
	 * cancel command act; any other command is ignored.
	 */
	public final void commandAction(Command comm, Displayable pdisplay) {
		if (comm == okCommand) {
			midlet.emailItem(this.emailField.getString());
		}
		if (comm == FeedReaderMIDlet.cancelCommand) {
			midlet.showFeedsList();
		}
	}
}
