/*
 * Builds the program's about screen when run is called, typically on a separate thread. It loads
 * an icon from the AboutImage application property, falling back to a bundled PNG. It then joins
 * the AboutCopy and AboutURL properties with a fixed version and the registration state into one
 * text block. Finally it appends the icon, text and progress gauge, shows the form and marks the
 * midlet as started.
 */
package unnamed;

import com.seldevo.j2me.feed.ui.FeedReaderMIDlet;

import java.io.IOException;

import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Gauge;
import javax.microedition.lcdui.Image;

/**
 * AboutForm provides a form displaying
 * basic information about the program
 *
 */
public final class AboutForm extends Form implements Runnable {

	/**
	 * Non-interactive gauge that starts at 0 and ranges up to 5.
	 */
	public Gauge progressGauge = new Gauge("Progress", false, 5, 0);
	public FeedReaderMIDlet midlet;

	public AboutForm(FeedReaderMIDlet midlet) {
		super("");
		this.midlet = midlet;
	}

	public final void run() {
		Image icon = null;
		String iconPath = null;
		String copyText = null;
		String newsFeedURI = null;
		String registration = null;
		String bodyString = null;

		// check if 'AboutImage' is set
		try {
			// The assignment happens inside the test, so a missing property and an empty one both
			// lead to the default resource path.
			if ((iconPath = midlet.getAppProperty("AboutImage")) == null || ("".equals(iconPath)))
				iconPath = "/res/fb_logo.png";              // use default image
			icon = Image.createImage(iconPath);
		} catch (IOException ioex) {
			System.out.println(ioex.getMessage());
			ioex.printStackTrace();
		}

		//begin pulling version related info
		copyText = midlet.getAppProperty("AboutCopy");
		newsFeedURI = midlet.getAppProperty("AboutURL");

		if (FeedReaderMIDlet.registered) {
			registration = "Registered";
		} else {
			registration = "Unregistered";
		}

		bodyString =
			copyText +
			"\n" +
			newsFeedURI +
			"\nVersion " +
			"2.1" +
			"\n" +
			registration;

		this.append(icon);
		this.append(bodyString);
		this.append(progressGauge);

		// The form is made current only after every item is appended, so it first appears
		// complete.
		midlet.display.setCurrent(this);
		midlet.started = true;
	}
}
