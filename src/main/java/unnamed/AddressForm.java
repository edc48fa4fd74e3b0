package unnamed;

import java.io.IOException;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.ImageItem;
import javax.microedition.lcdui.Item;
import javax.microedition.lcdui.ItemCommandListener;
import javax.microedition.lcdui.TextField;

public final class AddressForm extends Form implements CommandListener, ItemCommandListener {

	private static Command wwwCommand;
	private static Command comCommand;
	private static Command slashCommand;

	private static Image wwwImage;
	private static Image comImage;
	private static Image slashImage;

	public TextField urlField;
	public ImageItem wwwItem, comItem, slashItem;

	static {

		// The commands are created after all three images, so if any image fails to load, all
		// three commands stay null.
		try {
			wwwImage = Image.createImage("/res/www.png");
			comImage = Image.createImage("/res/com.png");
			slashImage = Image.createImage("/res/slash.png");
			wwwCommand = new Command("Add www.", Command.SCREEN, 0);
			comCommand = new Command("Add .com", Command.SCREEN, 0);
			slashCommand = new Command("Add \"/\"", Command.SCREEN, 0);
		} catch (IOException ioex) {
		}
	}

	public AddressForm(String title) {
		super(title);
		try {
			buildForm();
		} catch (Exception ex) {
		}
	}

	public final void commandAction(Command c, Displayable d) {
	}

	public final void commandAction(Command comm, Item item) {
		if (item == wwwItem)
		{
			this.urlField.insert("www.", this.urlField.getCaretPosition());
		}
		if (item == comItem)
		{
			this.urlField.insert(".com", this.urlField.getCaretPosition());
		}
		if (item == slashItem)
		{
			this.urlField.insert("/", this.urlField.getCaretPosition());
		}
	}

	private void buildForm() throws Exception {

		// Created as a 15-character ANY field, then relabelled, switched to URL constraints,
		// widened to 256 characters and given its text below.
		urlField = new TextField("http://", "", 15, TextField.ANY);
		wwwItem = new ImageItem("", wwwImage, ImageItem.LAYOUT_DEFAULT, "www.", ImageItem.BUTTON);
		comItem = new ImageItem("", comImage, ImageItem.LAYOUT_DEFAULT, ".com", ImageItem.BUTTON);
		slashItem = new ImageItem("", slashImage, ImageItem.LAYOUT_DEFAULT, "/", ImageItem.BUTTON);

		wwwItem.setLabel("");
		wwwItem.setAltText("www.");
		wwwItem.setLayout(Item.LAYOUT_LEFT);
		wwwItem.setDefaultCommand(wwwCommand);
		wwwItem.setItemCommandListener(this);

		comItem.setLabel("");
		comItem.setAltText(".com");
		comItem.setLayout(Item.LAYOUT_LEFT);
		comItem.setDefaultCommand(comCommand);
		comItem.setItemCommandListener(this);
		
		slashItem.setLabel("");
		slashItem.setAltText("/");
		slashItem.setLayout(Item.LAYOUT_LEFT);
		slashItem.setDefaultCommand(slashCommand);
		slashItem.setItemCommandListener(this);
		urlField.setLabel("Enter URL");
		urlField.setConstraints(TextField.URL);
		urlField.setMaxSize(256);
		urlField.setString("http://");
		setCommandListener(this);		
		this.append(this.urlField);
		this.append(this.wwwItem);
		this.append(this.comItem);
		this.append(this.slashItem);
	}
}
