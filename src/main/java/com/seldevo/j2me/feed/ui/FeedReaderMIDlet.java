/*
 * Runs a feed reader on a MIDP device. It shows a list of subscribed feeds, a per-feed item list,
 * an item description screen, preference and registration forms, e-mail sending and timed
 * background updates. startApp starts a loader thread that waits for the started flag, then loads
 * preferences, draws the unread marker, loads saved feeds into the feeds vector and arms the
 * update timer. Both commandAction methods route each command by object identity to one handler,
 * and the handlers read the current selection from feedsList and feedDetailsList, whose indexes
 * must line up with the feeds vector and with the selected feed's items. Network fetches, e-mail
 * and OPML import run on their own threads and report back through the display.
 */
package com.seldevo.j2me.feed.ui;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Timer;
import java.util.Vector;

import javax.microedition.io.ConnectionNotFoundException;
import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;
import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Gauge;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.ImageItem;
import javax.microedition.lcdui.Item;
import javax.microedition.lcdui.ItemCommandListener;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.StringItem;
import javax.microedition.lcdui.TextField;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

import unnamed.AboutForm;
import unnamed.AddressForm;
import unnamed.EmailForm;
import unnamed.Feed;
import unnamed.FeedFetcher;
import unnamed.FeedSelectForm;
import unnamed.FeedStore;
import unnamed.HttpUtil;
import unnamed.OpmlImporter;
import unnamed.PrefsStore;
import unnamed.ProgressForm;
import unnamed.UpdateAllTask;

/**
 * Feed reader MIDlet: subscribed feeds list, item preview, e-mail, preferences,
 * registration and background updates.
 */
public class FeedReaderMIDlet
        extends MIDlet
        implements CommandListener, ItemCommandListener {

    /**
     * Commands are compared by identity in commandAction, so commands that share a label, such as
     * the three OK commands or the two Delete commands, still reach different handlers.
     */
    private static final Command aboutCommand = new Command("About", Command.SCREEN, 1);
    private static final Command newCommand = new Command("New", Command.SCREEN, 0);

    private static final Command newFeedOkCommand = new Command("OK", Command.SCREEN, 0);
    private static final Command backCommand = new Command("Back", Command.BACK, 0);
    /**
     * The browse and preview commands come in pairs that differ only in priority. The item-default
     * preference decides which command of each pair is handed out, so the preferred action gets
     * priority 0.
     */
    private static final Command browseItemCommand =
            new Command("Browse", "Browse Item", Command.SCREEN, 0);

    private static final Command browseItemSecondCommand =
            new Command("Browse", "Browse Item", Command.SCREEN, 1);

    public static final Command cancelCommand = new Command("Cancel", Command.SCREEN, 0);
    private static final Command previewCommand =
            new Command("Preview", "Preview Item", Command.SCREEN, 0);

    private static final Command previewSecondCommand =
            new Command("Preview", "Preview Item", Command.SCREEN, 1);

    private static final Command viewCommand = new Command("View", Command.SCREEN, 0);
    private static final Command registerCodeCommand = new Command("Register", Command.SCREEN, 1);
    private static final Command emailCommand = new Command("Email", "Email Item", Command.SCREEN, 0);
    private static final Command exitCommand = new Command("Exit", Command.EXIT, 0);
    private static final Command opmlOkCommand = new Command("OK", Command.SCREEN, 0);
    private static final Command loadOpmlCommand = new Command("Load OPML", Command.SCREEN, 1);
    private static final Command nextCommand = new Command("Next", Command.SCREEN, 0);
    private static final Command preferencesCommand = new Command("Preferences", Command.SCREEN, 0);
    private static final Command prevCommand = new Command("Prev", Command.SCREEN, 0);

    private static final Command registerCommand = new Command("Register", Command.SCREEN, 1);
    private static final Command deleteConfirmCommand = new Command("Delete", Command.SCREEN, 1);
    private static final Command deleteCommand = new Command("Delete", Command.SCREEN, 1);
    private static final Command prefsOkCommand = new Command("OK", Command.SCREEN, 0);
    private static final Command updateCommand = new Command("Update", Command.SCREEN, 0);
    private static final Command updateAllCommand = new Command("Update All", Command.SCREEN, 1);
    /**
     * Built once at class load from platform properties; a property the device does not define is
     * concatenated as the text null. emailItem sends this string as the User-Agent header.
     */
    public static String userAgent = "BD3FeedReader/2.1 (+http://www.feedburner.com  "
            + System.getProperty("microedition.platform") + " "
            + System.getProperty("microedition.locale") + "/"
            + System.getProperty("microedition.encoding") + ")";
    /**
     * Each choice table pairs a label shown in a ChoiceGroup with the value kept in preferences,
     * and findChoiceIndex maps a stored value back to its row. Intervals are in minutes, and 0
     * means no repeating updates.
     */
    private static String[][] updateIntervals = {
        {"Never", "0"},
        {"15 Minutes", "15"},
        {"30 Minutes", "30"},
        {"1 Hour", "60"},
        {"6 Hours", "360"},};
    /**
     * The wml and chtml values make buildProxyUrl route item links through the transcoding proxy;
     * any other value, here n, opens the link unchanged.
     */
    private static String[][] browseFormats = {
        {"WML", "wml"},
        {"xHTML", "chtml"},
        {"Platform", "n"},};
    private static String[][] itemDefaults = {
        {"Browse", "b"},
        {"Description", "d"},};
    /**
     * Stored as text and parsed with Integer.parseInt before being passed to FeedFetcher; the
     * Unlimited row stores 0.
     */
    private static String[][] maxItemsChoices = {
        {"5", "5"},
        {"10", "10"},
        {"15", "15"},
        {"Unlimited", "0"},
    };
    /**
     * The values are the Font size constants turned into text, so buildFeedsList can parse them
     * straight back into a size for Font.getFont.
     */
    private static String[][] fontSizes = {
        {"Small", String.valueOf(Font.SIZE_SMALL)},
        {"Medium", String.valueOf(Font.SIZE_MEDIUM)},
        {"Large", String.valueOf(Font.SIZE_LARGE)},};
    /**
     * Set by checkRegistration from the record store and by registerCode. It decides which
     * commands appear and whether the feed limit and the OPML gate apply.
     */
    public static boolean registered = false;


    /**
     * Stores itself as the shared instance and builds the screens.
     */
    public FeedReaderMIDlet() {
        super();
        try {
            // The shared instance is set before anything else in the constructor runs.
            FeedReaderMIDlet.instance = this;
            // Registration must be known before the list is built, because it decides whether the
            // Load OPML and Register commands are added.
            checkRegistration();
            feedsList = new List("Subscribed Feeds", List.IMPLICIT);
            feedsList.addCommand(newCommand);
            feedsList.addCommand(viewCommand);
            if (registered) {
                feedsList.addCommand(loadOpmlCommand);
            }
            feedsList.addCommand(deleteCommand);
            feedsList.addCommand(updateCommand);
            feedsList.addCommand(updateAllCommand);
            feedsList.addCommand(preferencesCommand);
            feedsList.addCommand(aboutCommand);
            if (!registered) {
                feedsList.addCommand(registerCommand);
            }
            feedsList.addCommand(exitCommand);
            // Selecting a row fires viewCommand, which commandAction acts on only when a row is
            // selected.
            feedsList.setSelectCommand(viewCommand);
            feedsList.setCommandListener(this);
            // The details list gets no commands here, but its listener is this MIDlet, so
            // item-level commands reach commandAction.
            feedDetailsList = new List("Feed Details", List.IMPLICIT);
            feedDetailsList.setCommandListener(this);
            newFeedForm = new AddressForm("New Feed");
            newFeedForm.addCommand(newFeedOkCommand);
            newFeedForm.addCommand(cancelCommand);
            newFeedForm.setCommandListener(this);
            // The five choice groups are appended in a fixed order: font size, max items,
            // interval, item default, browse format. showPreferences and savePreferences read them
            // back by index 0 to 4, so that order and the matching tables must stay in step.
            preferencesForm = new Form("Preferences");
            ChoiceGroup fontSizeChoiceGroup = new ChoiceGroup("Font Size", ChoiceGroup.POPUP);
            for (int i = 0; i < fontSizes.length; i++) {
                fontSizeChoiceGroup.append(fontSizes[i][0], null);
            }
            preferencesForm.append(fontSizeChoiceGroup);
            ChoiceGroup maxItemChoiceGroup = new ChoiceGroup("Max most recent items per feed", ChoiceGroup.POPUP);
            for (int i = 0; i < maxItemsChoices.length; i++) {
                maxItemChoiceGroup.append(maxItemsChoices[i][0], null);
            }
            preferencesForm.append(maxItemChoiceGroup);
            ChoiceGroup updateIntervalChoiceGroup = new ChoiceGroup("Choose how often background updates should occur", ChoiceGroup.POPUP);
            for (int i = 0; i < updateIntervals.length; i++) {
                updateIntervalChoiceGroup.append(updateIntervals[i][0], null);
            }

            preferencesForm.append(updateIntervalChoiceGroup);


            ChoiceGroup itemDefaultChoiceGroup = new ChoiceGroup("Choose the default action for feed items", ChoiceGroup.POPUP);
            for (int i = 0; i < itemDefaults.length; i++) {
                itemDefaultChoiceGroup.append(itemDefaults[i][0], null);
            }
            preferencesForm.append(itemDefaultChoiceGroup);



            ChoiceGroup browseFormatChoiceGroup = new ChoiceGroup("Choose your browse format",
                    ChoiceGroup.POPUP);
            for (int i = 0; i < browseFormats.length; i++) {
                browseFormatChoiceGroup.append(browseFormats[i][0], null);
            }
            preferencesForm.append(browseFormatChoiceGroup);


            preferencesForm.addCommand(prefsOkCommand);
            preferencesForm.addCommand(cancelCommand);
            preferencesForm.setCommandListener(this);
            descriptionForm = new Form("Description");
            descriptionForm.addCommand(browseItemCommand);
            descriptionForm.addCommand(emailCommand);
            descriptionForm.addCommand(backCommand);
            descriptionForm.setCommandListener(this);
            FeedStore.ensureDefaults();
            display = Display.getDisplay(this);
            return;
        } catch (OutOfMemoryError ex) {
            ex.printStackTrace();
            return;
        } catch (SecurityException ex) {
            return;
        } catch (Exception ex) {
            ex.printStackTrace();
            System.out.println(ex.getMessage());
            Alert a = new Alert("Problem Loading from database", ex.getMessage(), null, null);
            a.setTimeout(Alert.FOREVER);
            display.setCurrent(a);
        }
    }
    /**
     * Points at whichever progress gauge is active: the splash form's gauge during start-up, then
     * the loading gauge in loadFeeds, and null afterwards, which turns getProgressValue and
     * setProgressValue into no-ops.
     */
    private Gauge progressGauge;
    public static FeedReaderMIDlet instance;
    public Display display;
    public List feedsList;
    private List feedDetailsList;
    private Form descriptionForm;
    private AddressForm newFeedForm;
    /**
     * Holds Feed objects in the same order as the rows of feedsList. It stays null until loadFeeds
     * runs, and loadFeeds does nothing once it is set.
     */
    public Vector feeds = null;
    /**
     * Shared preference table whose keys are fontsize, maxitems, updateint, itemdefault and
     * bproxy, each holding a string; loadPreferences loads it once.
     */
    public static Hashtable preferences = null;
    private Form preferencesForm;

    private Form registerForm;
    /**
     * The loader thread started by startApp spins until this is true and only then begins loading.
     */
    public boolean started = false;
    /**
     * Drawn once by showDescription at the form's width at that moment and reused for every item
     * after that.
     */
    private static Image separatorImage = null;
    private Form progressForm;
    private EmailForm emailScreen;
    private AddressForm opmlForm;
    /**
     * scheduleUpdates schedules on this timer without a null check, so the start-up thread must
     * have created it first.
     */
    private Timer updateTimer;
    /**
     * Only one UpdateAllTask is kept. Both scheduleUpdates and startApp cancel it before replacing
     * it, so only the newest task stays scheduled.
     */
    private UpdateAllTask updateTask;
    /**
     * Set by showPreferences, then restored and cleared by savePreferences.
     */
    public Displayable previousScreen = null;
    private static Image unreadImage = null;
    static {
        // If the resource cannot be read, the image stays null and feed rows show no icon until
        // startApp replaces it with a drawn marker.
        try {
            unreadImage = Image.createImage("/res/unread.png");
        } catch (IOException ex) {
        }
        Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_SMALL);
    }

    public static final Command getEmailCommand() {
        return emailCommand;
    }

    public static final Command getUpdateCommand() {
        return updateCommand;
    }

    public static final Command getBrowseItemCommand() {
        return browseItemCommand;
    }

    public static final Command getBrowseItemSecondCommand() {
        return browseItemSecondCommand;
    }

    public static final Command getPreviewCommand() {
        return previewCommand;
    }

    public static final Command getPreviewSecondCommand() {
        return previewSecondCommand;
    }

    public static final Command getBackCommand() {
        return backCommand;
    }

    /**
     * These static wrappers hand out the preference-dependent item commands of a given instance.
     */
    public static final Command getDefaultBrowseCommand(FeedReaderMIDlet fm) {
        return fm.getDefaultBrowseCommand();
    }

    public static final Command getDefaultPreviewCommand(FeedReaderMIDlet fm) {
        return fm.getDefaultPreviewCommand();
    }

    public static final Command getAlternateItemCommand(FeedReaderMIDlet fm) {
        return fm.getAlternateItemCommand();
    }

    /**
     * Appends the URL to the proxy query exactly as given, without encoding, and asks for RSS 2
     * output.
     */
    public final String feedProxyUrl(String url) {
        return "http://mobile.feedburner.com/~proxy?u=" + url + "&d=rss2";
    }

    /**
     * Saves each feed in array order through saveFeed.
     */
    public final void saveFeeds(Feed[] fds) {
        for (int i = 0; i < fds.length; i++) {
            saveFeed(fds[i]);
        }
    }

    /**
     * Opens the store named disco, creating it if it is absent, and marks the user registered only
     * when record 1 holds exactly the bytes of that name. A failure while reading resets
     * registered to false; only an error from closing the store reaches the caller.
     */
    public final void checkRegistration() throws RecordStoreException {
        RecordStore rs = null;
        try {
            rs = RecordStore.openRecordStore("disco", true);
            if (rs.getNumRecords() > 0) {
                // Record ids start at 1, so this reads the first record ever added, and any later
                // records are ignored.
                byte[] d = rs.getRecord(1);
                if ("disco".equals(new String(d))) {
                    registered = true;
                }
            }
        } catch (Exception ex) {
            System.out.println(ex.getMessage());
            registered = false;
        } finally {
            if (rs != null) {
                rs.closeRecordStore();
            }
        }
        return;
    }

    /**
     * Item commands come from the title hyperlink built in showDescription, so only the two browse
     * commands are handled here.
     */
    public final void commandAction(Command command,
            Item item) {
        if ((command == browseItemCommand) || (command == browseItemSecondCommand)) {
            browseItem();
        }
    }

    /**
     * Each test is independent rather than part of an else-if chain. Every command is a distinct
     * object, so at most one branch matches a given command.
     */
    public final void commandAction(Command command,
            Displayable screen) {
        // View is ignored when no row is selected, because viewFeed reads the selected feed.
        if ((command == viewCommand) && (feedsList.getSelectedIndex() >= 0)) {
            viewFeed();
        }
        if (command == emailCommand) {
            showEmailItemForm();
        }
        if ((command == browseItemCommand) || (command == browseItemSecondCommand)) {
            browseItem();
        }


        if ((command == previewCommand) || (command == previewSecondCommand)) {
            showDescription();
        }
        if (command == nextCommand) {
            nextItem();
        }
        if (command == prevCommand) {
            prevItem();
        }
        // From the description screen, Back returns to the item list. From anywhere else it
        // rebuilds the feeds list with nothing selected explicitly.
        if (command == backCommand) {
            if (display.getCurrent() == descriptionForm) {
                display.setCurrent(feedDetailsList);
            } else {
                buildFeedsList(-1);
            }

        }

        // New acts only while the feeds list is the current screen.
        if ((command == newCommand)
                && (display.getCurrent() == feedsList)) {
            showNewFeedForm();
        }

        if (command == newFeedOkCommand) {
            addFeed(newFeedForm);
        }
        if (command == updateCommand) {
            updateCurrentFeed();
        }
        // Update All runs the update task at once and, if an interval is set, keeps repeating it.
        if (command == updateAllCommand) {
            scheduleUpdates(true);
        }
        // This command comes from the alert built by confirmDelete, and it deletes the feed still
        // selected in feedsList.
        if (command == deleteConfirmCommand) {
            deleteCurrentFeed();
        }
        if ((command == deleteCommand) && (feedsList.getSelectedIndex() >= 0)) {
            confirmDelete(getSelectedFeed());
        }


        // Cancel is shared by several forms and by the delete alert. It rebuilds the feeds list
        // and keeps the current selection.
        if (command == cancelCommand) {
            showFeedsList();
        }
        if (command == preferencesCommand) {
            showPreferences(feedsList);
        }

        if (command == prefsOkCommand) {
            savePreferences();
        }
        if (command == registerCommand) {
            showRegisterForm(feedsList);
        }
        if (command == registerCodeCommand) {
            registerCode();
        }
        if (command == loadOpmlCommand) {
            showLoadOpml();
        }

        if (command == aboutCommand) {
            showAbout(feedsList);
        }
        if (command == opmlOkCommand) {
            importOpml();
        }

        if (command == exitCommand) {
            notifyDestroyed();
        }
    }

    /**
     * Fills an empty table with first-run defaults: small font, 5 items, no background updates,
     * description as the item default and the platform browser. Each value matches a row in the
     * choice tables.
     */
    private Hashtable applyDefaultPreferences(Hashtable prefs) {
        prefs.put("fontsize", String.valueOf(Font.SIZE_SMALL));
        prefs.put("maxitems", "5");
        prefs.put("updateint", "0");
        prefs.put("itemdefault", "d");
        prefs.put("bproxy", "n");

        return prefs;
    }

    /**
     * Removes the feed from memory first, then from the store. A store error is shown, but the
     * method still returns true and the feed stays out of the list. It returns false only when the
     * feed is not in the vector.
     */
    public final boolean deleteFeed(Feed feed) {
        int pos = feeds.indexOf(feed);
        if (pos >= 0) {
            feeds.removeElementAt(pos);
            try {
                //exists - erase
                FeedStore.deleteFeed(feed);
                FeedStore.deleteItems(feed);
            } catch (Exception ex) {
                ex.printStackTrace();
                Alert fa = new Alert("Problem Deleting Feed From Database", ex.getMessage(), null, null);
                fa.setTimeout(Alert.FOREVER);
                display.setCurrent(fa, feedsList);
            }

            return true;
        }
        return false;
    }

    public final void destroyApp(boolean unconditional) {
    }

    /**
     * Uses the AboutImage application property when it is set and non-empty, otherwise the bundled
     * logo; if the image cannot be read, the alert shows without one. The remaining texts come
     * from application properties, which getAppProperty returns as null when they are absent.
     */
    public final void showAbout(Displayable returnScreen) {
        Image aboutImage = null;
        String aboutImageFilename = null;
        try {
            aboutImageFilename = getAppProperty("AboutImage");
            if ((aboutImageFilename == null) || "".equals(aboutImageFilename)) {
                aboutImageFilename = "/res/fb_logo.png";
            }
            aboutImage = Image.createImage(aboutImageFilename);
        } catch (IOException e) {
            System.out.println(e.getMessage());
            e.printStackTrace();
        }
        String aboutName = getAppProperty("AboutName");
        String aboutCopy = getAppProperty("AboutCopy");
        String aboutUrl = getAppProperty("AboutURL");
        String aboutRegMsg = registered ? "Registered" : "Unregistered";
        Alert a = new Alert(aboutName,
                aboutCopy + "\n" + aboutUrl
                + "\nVersion " + "2.1"
                + "\n" + aboutRegMsg, aboutImage, null);
        a.setTimeout(Alert.FOREVER);
        display.setCurrent(a, returnScreen);
    }

    public final void showNewFeedForm() {
        display.setCurrent(newFeedForm);
    }

    /**
     * Shows an indefinite progress screen only for a feed whose items are not loaded yet, then
     * starts a FeedDetailsLoader for that feed.
     */
    public final void viewFeed() {
        Feed feed = getSelectedFeed();
        feedDetailsList.setTitle(feed.channelTitle);
        if (!feed.loaded) {
            System.out.println("doing wait form");
            Gauge progressGauge = new Gauge(null, false, Gauge.INDEFINITE, Gauge.CONTINUOUS_RUNNING);
            Form progressForm = new Form("Loading...");
            progressForm.append(progressGauge);
            display.setCurrent(progressForm);
        }

        FeedDetailsLoader fl = new FeedDetailsLoader(this, feed);
        fl.start();
    }

    public final void showEmailItemForm() {

        // A new EmailForm is built on each request.
        emailScreen = new EmailForm("Email Item", this);

        display.setCurrent(emailScreen);

    }

    /**
     * Builds a fresh list each time rather than editing the old one, so the commands, fonts and
     * unread marker reflect the current feeds vector. A selectedIndex of -1 leaves the list's
     * default selection in place.
     */
    public final void buildFeedsList(final int selectedIndex) {
        //refresh
        feedsList = new List("Subscribed Feeds", List.IMPLICIT);
        feedsList.addCommand(newCommand);
        feedsList.addCommand(loadOpmlCommand);

        feedsList.addCommand(viewCommand);

        feedsList.addCommand(deleteCommand);
        feedsList.addCommand(updateCommand);
        feedsList.addCommand(updateAllCommand);
        feedsList.addCommand(preferencesCommand);
        feedsList.addCommand(aboutCommand);
        if (!registered) {
            feedsList.addCommand(registerCommand);
        }
        feedsList.addCommand(exitCommand);
        feedsList.setSelectCommand(viewCommand);
        feedsList.setCommandListener(this);

        // fontsize holds a Font size constant as text; a missing key makes parseInt throw.
        Font plainFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN,
                Integer.parseInt((String) getPreferences().get("fontsize")));

        Font boldFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD,
                Integer.parseInt((String) getPreferences().get("fontsize")));

        for (int i = 0, feedsSize = feeds.size(); i < feedsSize; i++) {
            Feed feed = (Feed) feeds.elementAt(i);
            try {

                // Fetched feeds get the unread marker here and a bold font in the loop below; all
                // other feeds stay plain.
                if (feed.fetched) {
                    feedsList.append(feed.channelTitle, unreadImage);
                } else {
                    feedsList.append(feed.channelTitle, null);
                }
            } catch (ArrayIndexOutOfBoundsException ex) {
                ex.printStackTrace();
            }
        }
        // Row i is matched to element i of feeds, so this loop relies on every feed having been
        // appended in order.
        int listSize = feedsList.size();
        for (int i = 0; i < listSize; i++) {
            Feed f = (Feed) feeds.elementAt(i);
            if (f.fetched) {
                feedsList.setFont(i, boldFont);
            } else {
                feedsList.setFont(i, plainFont);
            }
        }
        // After the first row is deleted, the caller passes -1, so no row is selected explicitly.
        if (selectedIndex >= 0) {
            feedsList.setSelectedIndex(selectedIndex, true);
        }
        display.setCurrent(feedsList);
    }

    public final void showFeedsList() {
        // Keeps the current selection. An empty list reports -1, so no row is selected.
        buildFeedsList(feedsList.getSelectedIndex());
    }

    public final void showPreferences(Displayable returnScreen) {
        previousScreen = returnScreen;
        // Sets each choice group from its stored value: for example, updateint 360 selects row 4,
        // 6 Hours. A missing or unknown value selects row 0.
        ChoiceGroup cg = (ChoiceGroup) preferencesForm.get(0);


        //restore font size, maxitems, and update interval

        cg.setSelectedIndex(findChoiceIndex(
                (String) preferences.get("fontsize"), fontSizes), true);
        cg = (ChoiceGroup) preferencesForm.get(1);
        cg.setSelectedIndex(findChoiceIndex(
                (String) preferences.get("maxitems"), maxItemsChoices), true);
        cg = (ChoiceGroup) preferencesForm.get(2);
        cg.setSelectedIndex(findChoiceIndex(
                (String) preferences.get("updateint"), updateIntervals), true);
        cg = (ChoiceGroup) preferencesForm.get(3);
        cg.setSelectedIndex(findChoiceIndex(
                (String) preferences.get("itemdefault"), itemDefaults), true);
        cg = (ChoiceGroup) preferencesForm.get(4);
        String bproxy = (String) preferences.get("bproxy");
        System.out.println("browseProxy " + bproxy);
        cg.setSelectedIndex(findChoiceIndex(bproxy, browseFormats), true);

        display.setCurrent(preferencesForm);
    }

    /**
     * Builds a new form on each call, and registerCode reads its text field as item 0. The field
     * accepts at most 12 characters.
     */
    public final void showRegisterForm(Displayable returnScreen) {
        registerForm = new Form("Register");
        registerForm.addCommand(registerCodeCommand);
        registerForm.addCommand(cancelCommand);
        TextField regCode = new TextField("Enter Code", "",
                12,
                TextField.NON_PREDICTIVE);
        regCode.setLayout(Item.LAYOUT_EXPAND | Item.LAYOUT_VEXPAND);
        registerForm.append(regCode);
        registerForm.setCommandListener(this);
        display.setCurrent(registerForm);
    }

    /**
     * Without registration, at most four feeds outside the hosted-feed address prefix are allowed.
     * Hosted feeds are not counted and this limit never blocks them. For example, with four other
     * feeds and two hosted ones, a fifth other address is refused and a third hosted one is still
     * fetched.
     */
    public final void addFeed(AddressForm afm) {
        try {
            TextField addressField = afm.urlField;
            String address = addressField.getString();
            if (!registered) {
                int currentFeedCount = 0;
                Enumeration e = feeds.elements();
                while (e.hasMoreElements()) {
                    Feed f = (Feed) e.nextElement();
                    if (!f.url.toLowerCase().startsWith("http://feeds.feedburner")) {
                        currentFeedCount++;
                    }
                }
                if ((currentFeedCount >= 4)
                        && !address.toLowerCase().startsWith("http://feeds.feedburner")) {
                    Alert a = new Alert("License Required", "This product requires a license to add more than 4 non FeedBurner.com feeds.\nPlease register, it's cheap!", null, null);
                    a.setTimeout(Alert.FOREVER);
                    display.setCurrent(a, feedsList);
                    return;
                }
            }

            // The fetch runs on its own thread with a new Feed and the maxitems preference, so
            // this method returns before any network work happens.
            int maxItems = Integer.parseInt((String) getPreferences().get("maxitems"));
            Feed feed = new Feed();

            FeedFetcher ff = new FeedFetcher(this, feed, address, maxItems);
            Thread t = new Thread(ff);
            t.start();
        } catch (Exception ex) {
            ex.printStackTrace();
            Alert a = new Alert("Problem Adding Feed", ex.getMessage(), null, null);
            a.setTimeout(Alert.FOREVER);
            display.setCurrent(a, feedsList);
        } finally {
            System.gc();
        }

    }

    /**
     * Takes the feed from the row selected in feedsList and the item from the row selected in
     * feedDetailsList. It turns the link into a proxy URL when the browse format asks for one and
     * passes it to platformRequest; a failure shows an alert that returns to the item list.
     */
    public final void browseItem() {

        Feed feed = (Feed) feeds.elementAt(feedsList.getSelectedIndex());
        String url = buildProxyUrl(feed.getItemLink(feedDetailsList.getSelectedIndex()), (String) preferences.get("bproxy"));

        try {
            platformRequest(url);
        } catch (Exception ex) {
            ex.printStackTrace();
            Alert a = new Alert("Launch Problem", ex.getMessage(), null, null);
            a.setTimeout(Alert.FOREVER);
            display.setCurrent(a, feedDetailsList);
        }

    }

    public final void showDescription() {
        // The separator is a 2-pixel-high image with one line drawn along its lower row, made once
        // at the form width seen on the first call.
        if (separatorImage == null) {
            separatorImage = Image.createImage(descriptionForm.getWidth(), 2);
            Graphics g = separatorImage.getGraphics();
            g.setColor(0x0001);
            g.drawLine(0, 1, descriptionForm.getWidth(), 1);
        }
        // Next and Prev are offered only when a neighbouring item exists. With three items and row
        // 0 selected only Next is added; with row 2 selected only Prev is added.
        boolean nextItem = feedDetailsList.getSelectedIndex() < feedDetailsList.size() - 1;
        boolean prevItem = feedDetailsList.getSelectedIndex() > 0;

        if (nextItem) {
            descriptionForm.addCommand(nextCommand);
        } else {
            descriptionForm.removeCommand(nextCommand);
        }
        if (prevItem) {
            descriptionForm.addCommand(prevCommand);
        } else {
            descriptionForm.removeCommand(prevCommand);
        }
        Feed feed = (Feed) feeds.elementAt(feedsList.getSelectedIndex());
        String description = feed.getItemDescription(feedDetailsList.getSelectedIndex());
        String date = feed.getItemDate(feedDetailsList.getSelectedIndex());

        descriptionForm.setTitle(getSelectedFeed().channelTitle);
        String title = getSelectedFeed().getItemTitle(feedDetailsList.getSelectedIndex());
        // The title is a hyperlink whose default command is the browse command chosen by
        // preference; activating it arrives at commandAction(Command, Item).
        StringItem titleItem = new StringItem("", title, Item.HYPERLINK);
        titleItem.setDefaultCommand(getDefaultBrowseCommand());
        titleItem.setItemCommandListener(this);
        titleItem.setLayout(Item.LAYOUT_NEWLINE_AFTER);
        ImageItem separatorItem = new ImageItem("", separatorImage, Item.LAYOUT_NEWLINE_AFTER, "", ImageItem.PLAIN);
        // A known date is appended after a blank line and a -- separator.
        if (date != null) {
            description = description + "\n\n--\n" + date;
        }
        // deleteAll clears the previous item before the new one is appended.
        descriptionForm.deleteAll();
        descriptionForm.append(titleItem);
        descriptionForm.append(separatorItem);
        descriptionForm.append(description);
        display.setCurrent(descriptionForm);
    }

    /**
     * Item fields are read on the calling thread, so the worker sends the item that was selected
     * when emailItem was called, even if the selection changes afterwards.
     */
    public final void emailItem(final String emailAddress) {
        Feed feed = (Feed) feeds.elementAt(feedsList.getSelectedIndex());
        final String itemTitle = feed.getItemTitle(feedDetailsList.getSelectedIndex());
        final String itemLink = feed.getItemLink(feedDetailsList.getSelectedIndex());
        final String itemDescription = feed.getItemDescription(feedDetailsList.getSelectedIndex());

        Thread thread = new Thread() {

            // The gauge steps from 1 to 4 out of 5 as the request is built, sent, answered and
            // read.
            public final void run() {
                ProgressForm pf = new ProgressForm();
                Gauge progressGauge = pf.gauge;
                progressGauge.setLabel("Sending Email");
                progressGauge.setMaxValue(5);
                progressGauge.setValue(1);
                display.setCurrent(pf);

                String urlString = "http://mobile.feedburner.com/~sendmail";

                String userAgent = FeedReaderMIDlet.userAgent;


                // The body is form-encoded: sender, title, link and description are URL-encoded,
                // and the recipient address is appended as given.
                StringBuffer body = new StringBuffer();
                body.append("to=").append(emailAddress);
                body.append("&from=").append(HttpUtil.urlEncode("reader@mailer.example"));
                body.append("&title=").append(HttpUtil.urlEncode(itemTitle));
                body.append("&link=").append(HttpUtil.urlEncode(itemLink));
                body.append("&description=").append(HttpUtil.urlEncode(itemDescription));
                body.append("&partner=").append("fb");

                // A CRLF ends the body.
                body.append("\r\n");

                String urlMethod = "POST";
                String contentType = "application/x-www-form-urlencoded";
                String postData = body.toString();

                OutputStream os = null;
                System.out.println(postData);
                try {
                    progressGauge.setValue(2);
                    HttpConnection session = (HttpConnection) Connector.open(urlString, Connector.READ_WRITE);
                    session.setRequestMethod(urlMethod);
                    session.setRequestProperty("User-Agent", userAgent);
                    session.setRequestProperty("Content-Type", contentType);

                    // Write the post text
                    os = session.openOutputStream();
                    os.write(postData.getBytes());
                    os.flush();
                    os.close();
                    progressGauge.setValue(3);
                    int httpStatus =
                            session.getResponseCode();
                    // Only an HTTP 200 reply is read. Any other status is thrown as an IOException
                    // and lands in the same network-error alert as a failed connection.
                    if (httpStatus == HttpConnection.HTTP_OK) {
                        StringBuffer result = null;

                        // Read the response to the POST
                        result = new StringBuffer();
                        DataInputStream dis =
                                new DataInputStream(session.openInputStream());
                        long contentLength = session.getLength();
                        // With a known length, exactly that many reads are made and end-of-stream
                        // results are skipped; with length -1 it reads until the stream ends. Each
                        // byte becomes one char, so multi-byte text is not decoded.
                        if (contentLength != -1) {
                            for (int i = 0; i < contentLength; i++) {
                                int ch = dis.read();
                                if (ch != -1) {
                                    result.append((char) ch);
                                }
                            }
                        } else {
                            int ch;
                            while ((ch = dis.read()) != -1) {
                                result.append((char) ch);
                            }

                        }
                        progressGauge.setValue(4);
                        dis.close();
                        System.out.println(result.toString());
                        // Success is decided by the reply body containing a code attribute that
                        // starts with 200, not by the HTTP status alone.
                        if (result.toString().indexOf("code=\"200") > -1) {
                            Alert a = new Alert("Email Sent", "Your email was successfully sent", null, AlertType.CONFIRMATION);
                            a.setTimeout(Alert.FOREVER);
                            a.addCommand(Alert.DISMISS_COMMAND);
                            display.setCurrent(a, feedDetailsList);
                        } else {
                            Alert a = new Alert("Email Error", result.toString(), null, AlertType.ERROR);
                            a.setTimeout(Alert.FOREVER);
                            a.addCommand(Alert.DISMISS_COMMAND);
                            display.setCurrent(a, feedDetailsList);
                        }
                    } else {
                        throw new IOException("Response Code: " + httpStatus);
                    }

                } catch (IOException ex) {
                    Alert a = new Alert("Please try again later", "There was a network error, please try sending later", null, AlertType.ERROR);
                    a.setTimeout(Alert.FOREVER);
                    a.addCommand(Alert.DISMISS_COMMAND);
                    display.setCurrent(a, feedDetailsList);
                }
            }
        };
        thread.start();


    }

    /**
     * Reads the OPML address and imports on a separate thread, so the network wait does not block
     * the command listener. On success a FeedSelectForm lists the feeds found; on failure nothing
     * new is shown.
     */
    public final void importOpml() {
        Thread t = new Thread() {

            public final void run() {
                String uri = opmlForm.urlField.getString();
                OpmlImporter oi = new OpmlImporter();

                try {
                    oi.importOpml(uri);
                    FeedSelectForm fi = new FeedSelectForm("Load Feeds", oi.feeds);
                    display.setCurrent(fi);
                } catch (ConnectionNotFoundException ex) {
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            }
        };
        t.start();
    }

    /**
     * Static accessor to the item list of a given instance.
     */
    public static final List getFeedDetailsList(FeedReaderMIDlet rm) {
        return rm.feedDetailsList;
    }

    public final void showLoadOpml() {
        // Unregistered users get an alert that returns to the feeds list. Otherwise the address
        // form is built on first use and reused afterwards, keeping the last address typed.
        if (!registered) {
            Alert a = new Alert("License required", "This application must be licensed to use this feature.", null, AlertType.INFO);
            a.setTimeout(Alert.FOREVER);
            display.setCurrent(a, feedsList);

            return;
        }
        if (opmlForm == null) {
            opmlForm = new AddressForm("Load OPML File");
            opmlForm.addCommand(opmlOkCommand);
            opmlForm.addCommand(cancelCommand);

            opmlForm.setCommandListener(this);
        }
        display.setCurrent(opmlForm);

    }

    /**
     * Moves the item selection by one and redraws. showDescription offers Next and Prev only when
     * the move stays inside the list.
     */
    public final void nextItem() {
        feedDetailsList.setSelectedIndex(feedDetailsList.getSelectedIndex() + 1, true);
        showDescription();
    }

    public final void prevItem() {
        feedDetailsList.setSelectedIndex(feedDetailsList.getSelectedIndex() - 1, true);
        showDescription();
    }

    public final void registerCode() {
        boolean registeredTemp = false;
        TextField tf = (TextField) registerForm.get(0);
        String cd = tf.getString();
        // The code is lowercased before the tests, so the check ignores case.
        cd = cd.toLowerCase();

        // a code is accepted by one of these prefixes or suffixes
        if (cd.startsWith("ord")) {
            registeredTemp = true;
        }
        if (cd.startsWith("ewr")) {
            registeredTemp = true;
        }
        if (cd.startsWith("lga")) {
            registeredTemp = true;
        }
        if (cd.endsWith("lax")) {
            registeredTemp = true;
        }
        if (cd.endsWith("sfo")) {
            registeredTemp = true;
        }
        if (cd.endsWith("sea")) {
            registeredTemp = true;
        }
        // A rejected code returns before the record store is touched.
        if (registeredTemp) {
            registered = true;
        } else {
            Alert a = new Alert("Registration Not Successful", "Please check your code and try again.", null, null);
            a.setTimeout(Alert.FOREVER);
            display.setCurrent(a, feedsList);
            return;
        }

        // Each successful registration appends a new record, while checkRegistration reads only
        // record 1.
        RecordStore rs = null;

        try {
            try {
                rs = RecordStore.openRecordStore("disco", true);
                rs.addRecord("disco".getBytes(), 0, "disco".getBytes().length);
            } finally {
                if (rs != null) {
                    rs.closeRecordStore();
                }
                // The success alert sits in finally. If adding the record throws, it is shown and
                // then replaced by the failure alert from the catch, while registered stays true
                // for this session.
                if (registered) {
                    Alert a = new Alert("Registration Successful", "You now have unlimited use.", null, null);
                    a.setTimeout(Alert.FOREVER);
                    display.setCurrent(a, feedsList);

                }
            }
        } catch (RecordStoreException ex) {
            Alert a = new Alert("Problem Registering", "Please contact customer support.", null, null);
            a.setTimeout(Alert.FOREVER);
            display.setCurrent(a, feedsList);

        }
    }

    /**
     * The alert carries its own commands with this MIDlet as listener, so Delete goes to
     * deleteCurrentFeed and Cancel goes to showFeedsList.
     */
    public final void confirmDelete(Feed feed) {
        Alert a = new Alert("Confirm", "Are you sure you want to delete " + feed.channelTitle + "?", null, null);
        a.setTimeout(Alert.FOREVER);
        a.addCommand(deleteConfirmCommand);
        a.addCommand(cancelCommand);
        a.setCommandListener(this);
        display.setCurrent(a);
    }

    /**
     * Takes the feed and its index before deleting, then rebuilds the list one row up: deleting
     * row 2 selects row 1, and deleting row 0 passes -1.
     */
    public final void deleteCurrentFeed() {
        Feed feed = getSelectedFeed();
        int index = feedsList.getSelectedIndex();
        deleteFeed(feed);
        buildFeedsList(index - 1);
    }

    /**
     * Replaces any scheduled update task. With interval 0 the task runs once after the delay;
     * otherwise it repeats every interval minutes, so 60 gives a period of 3,600,000 ms. The delay
     * is 0 when now is true and otherwise the raw interval passed as milliseconds, so with
     * interval 30 the first run comes 30 ms later.
     */
    public final void scheduleUpdates(boolean now) {
        int interval = Integer.parseInt((String) getPreferences().get("updateint"));
        int delay = now ? 0 : interval;
        if (updateTask != null) {
            updateTask.cancel();
        }
        updateTask = new UpdateAllTask(this);
        if (interval == 0) {
            updateTimer.schedule(updateTask, delay);
        } else {
            updateTimer.schedule(updateTask, delay, 60000 * interval);
        }

    }

    /**
     * Refetches the selected feed from its stored URL on its own thread. A feed with no items
     * first has its last-modified value set to an empty string.
     */
    public final void updateCurrentFeed() {
        try {
            Feed feed = getSelectedFeed();

            if (feed.size() == 0) {
                feed.setLastModified("");
            }
            int maxItems = Integer.parseInt((String) getPreferences().get("maxitems"));
            FeedFetcher ff = new FeedFetcher(this, feed, feed.url, maxItems);
            Thread t = new Thread(ff);
            t.start();
        } catch (Exception ex) {
            ex.printStackTrace();
            Alert a = new Alert("Problem Adding Feed", ex.getMessage(), null, null);
            a.setTimeout(Alert.FOREVER);
            display.setCurrent(a, feedsList);
        } finally {
            System.gc();
        }

    }

    /**
     * Returns the row whose stored value equals value; a null or unmatched value gives 0, the
     * first row. For example, 60 in updateIntervals gives 3.
     */
    public final int findChoiceIndex(String value, String[][] choices) {
        if (value == null) {
            return 0;
        }

        int itemIdx = 0;
        for (int i = 0; i < choices.length; i++) {
            if (value.equals(choices[i][1])) {
                itemIdx = i;
                break;
            }
        }
        return itemIdx;
    }

    /**
     * Item default b hands out the priority 0 browse command; any other value hands out the
     * priority 1 one.
     */
    private Command getDefaultBrowseCommand() {
        if ("b".equals(preferences.get("itemdefault"))) {
            return browseItemCommand;
        }
        return browseItemSecondCommand;
    }

    /**
     * Item default d hands out the priority 0 preview command; any other value hands out the
     * priority 1 one.
     */
    private Command getDefaultPreviewCommand() {
        if ("d".equals(preferences.get("itemdefault"))) {
            return previewCommand;
        }
        return previewSecondCommand;

    }

    /**
     * Returns the priority 0 preview command for item default d and the priority 0 browse command
     * for any other value.
     */
    private Command getAlternateItemCommand() {
        if ("d".equals(preferences.get("itemdefault"))) {
            return previewCommand;
        }
        return browseItemCommand;
    }

    /**
     * Returns 0 when no gauge is active.
     */
    public final int getProgressValue() {
        if (progressGauge != null) {
            return progressGauge.getValue();
        }
        return 0;
    }

    private String buildProxyUrl(String url, String browseProxy) {
        if (!"wml".equals(browseProxy) && !"chtml".equals(browseProxy)) {
            return url;
        }
        // letters and digits pass, everything else becomes @ plus its hex code
        StringBuffer encodedUrl = new StringBuffer(100);
        for (int i = 0; i < url.length(); i++) {
            char c = url.charAt(i);
            if (((c >= '0') && (c <= '9'))
                    || ((c >= 'A') && (c <= 'Z'))
                    || ((c >= 'a') && (c <= 'z'))) {
                encodedUrl.append(c);
            } else {
                // Codes of 16 or more already give at least two hex digits; smaller codes are
                // padded with one zero, and chars above 0xff give three or four digits.
                if (c > 15) {
                    encodedUrl.append("@").append(Integer.toHexString(c));
                } else {
                    encodedUrl.append("@").append("0").append(Integer.toHexString(c));
                }
            }
        }
        String proxyUrl = "http://wmlproxy.google.com/" + browseProxy
                + "trans/h=en/u=" + encodedUrl.toString() + "/c=0";
        return proxyUrl;
    }

    /**
     * Returns the shared table, which is null until loadPreferences has run.
     */
    public final static Hashtable getPreferences() {
        return preferences;
    }

    /**
     * Throws when nothing is selected, because getSelectedIndex then returns -1.
     */
    public final Feed getSelectedFeed() {
        return (Feed) feeds.elementAt(feedsList.getSelectedIndex());
    }

    /**
     * Runs only once; when feeds is already set, nothing happens. It shows a progress form sized
     * to the feed count plus one and steps it once per loaded feed. In finally it drops the gauge
     * and shows the feeds list, even after a load error.
     */
    private void loadFeeds() {
        if (feeds == null) {
            try {
                progressGauge = new Gauge("Progress", false, 5, 0);
                progressForm = new Form("Progress");
                progressForm.append(progressGauge);

                feeds = FeedStore.loadAllFeeds();
                System.out.println("size " + feeds.size());
                progressGauge.setMaxValue(feeds.size() + 1);
                display.setCurrent(progressForm);
                progressGauge.setValue(0);
                progressGauge.setLabel("Loading saved feeds...");
                Enumeration e = feeds.elements();
                int count = 0;
                while (e.hasMoreElements()) {
                    e.nextElement();
                    progressGauge.setValue(++count);

                }
            } catch (Exception ex) {
                ex.printStackTrace();
                Alert a = new Alert("Problem Loading feeds from database", ex.getMessage(), null, null);
                a.setTimeout(Alert.FOREVER);
                display.setCurrent(a);
            } finally {
                // Clearing progressGauge makes the remaining setProgressValue calls in startApp do
                // nothing.
                progressGauge = null;
                progressForm = null;
                showFeedsList();
            }
        }
    }

    /**
     * Loads only while preferences is still null. An empty stored table is filled with defaults in
     * memory only; in this class they are written to the store only by savePreferences.
     */
    private void loadPreferences() {
        if (FeedReaderMIDlet.preferences == null) {
            try {
                FeedReaderMIDlet.preferences = PrefsStore.loadPrefs();
                if (preferences.isEmpty()) {
                    preferences = applyDefaultPreferences(preferences);
                }

            } catch (Exception ex) {
                ex.printStackTrace();
                Alert a = new Alert("Problem Loading prefs from database", ex.getMessage(), null, null);
                a.setTimeout(Alert.FOREVER);
                display.setCurrent(a);
            }
        }
    }

    public final void pauseApp() {
    }

    public final void savePreferences() {
        // Reads the five choice groups by position and maps each selected row to its stored value;
        // for example, row 3 of the interval group stores 60.
        ChoiceGroup cg = (ChoiceGroup) preferencesForm.get(0);
        int fontItemIdx = cg.getSelectedIndex();
        String selectedFontSize = fontSizes[fontItemIdx][1];
        preferences.put("fontsize", selectedFontSize);

        cg = (ChoiceGroup) preferencesForm.get(1);
        int maxItemsIdx = cg.getSelectedIndex();
        String selectedMaxItems = maxItemsChoices[maxItemsIdx][1];
        preferences.put("maxitems", selectedMaxItems);

        cg = (ChoiceGroup) preferencesForm.get(2);
        int intervalIndex = cg.getSelectedIndex();
        String selectedInterval = updateIntervals[intervalIndex][1];
        // The old interval is kept so that updates are rescheduled only when the interval actually
        // changes.
        String prevInterval = (String) preferences.get("updateint");
        preferences.put("updateint", selectedInterval);

        cg = (ChoiceGroup) preferencesForm.get(3);
        int itemDefaultIdx = cg.getSelectedIndex();
        String selectedItemDefault = itemDefaults[itemDefaultIdx][1];
        preferences.put("itemdefault", selectedItemDefault);


        cg = (ChoiceGroup) preferencesForm.get(4);
        int browseFormatIdx = cg.getSelectedIndex();
        String selectedBProxy = browseFormats[browseFormatIdx][1];
        preferences.put("bproxy", selectedBProxy);


        // A save error shows an alert, but the new values stay in memory and still take effect.
        try {
            PrefsStore.savePrefs(FeedReaderMIDlet.preferences);
        } catch (RecordStoreException ex) {
            ex.printStackTrace();
            Alert a = new Alert("Problem Saving Preferences", ex.getMessage(), null, null);
            a.setTimeout(Alert.FOREVER);
            display.setCurrent(a, feedsList);
        }

        if ((selectedInterval != null) && !selectedInterval.equals(prevInterval)) {
            scheduleUpdates(false);
        }
        // Returns to the screen recorded by showPreferences and clears the reference.
        display.setCurrent(previousScreen);
        previousScreen = null;
    }

    public final void setProgressValue(int value) {
        if (progressGauge != null) {
            progressGauge.setValue(value);
        }
    }

    /**
     * Only the first call does any work. It starts the splash form's thread, takes its gauge, and
     * starts a loader thread that waits for started, then loads preferences, draws the unread
     * marker, loads feeds and arms the timer, advancing the gauge after each step.
     */
    public final void startApp() {
        if (!this.started) {
            AboutForm af = new AboutForm(this);
            progressGauge = af.progressGauge;
            (new Thread(af)).start();
            Thread t = new Thread(new Runnable() {

                public final void run() {
                    // Busy-waits, yielding the CPU on each pass, until started becomes true.
                    while (true) {
                        if (!started) {
                            Thread.yield();
                            continue;
                        } else {
                            break;
                        }
                    }

                    setProgressValue(getProgressValue() + 1);


                    // Preferences are loaded before feeds because buildFeedsList, reached from
                    // loadFeeds, reads fontsize.
                    loadPreferences();

                    // Replaces any image loaded from the resource with a 6 by 6 red rounded marker
                    // with a black outline.
                    unreadImage = Image.createImage(6, 6);
                    Graphics g = unreadImage.getGraphics();
                    g.setColor(0xB22222);
                    g.fillRoundRect(0, 0, 6, 6, 5, 5);
                    g.setColor(0);
                    g.drawRoundRect(0, 0, 6, 6, 5, 5);

                    setProgressValue(getProgressValue() + 1);


                    loadFeeds();

                    setProgressValue(getProgressValue() + 1);




                    // The timer and task are created here even when the interval is 0, so Update
                    // All can later schedule on the timer.
                    if (updateTimer == null) {
                        updateTimer = new Timer();
                    }
                    if (updateTask != null) {
                        updateTask.cancel();
                    }
                    updateTask = new UpdateAllTask(FeedReaderMIDlet.this);
                    setProgressValue(getProgressValue() + 1);

                    try {
                        int delay = Integer.parseInt((String) getPreferences().get("updateint"));
                        if (delay > 0) {
                            // Background updates start five minutes after start-up and repeat
                            // every interval minutes; 360 gives a period of 21,600,000 ms. A
                            // stored 0 or an unparsable value leaves only manual updates.
                            updateTimer.schedule(updateTask, 5 * 60 * 1000, delay * 60000);
                        }
                    } catch (NumberFormatException ex) {
                    }

                    // If nothing is on screen at this point, the feeds list is shown.
                    if (display.getCurrent() == null) {
                        showFeedsList();
                    }


                }
            });
            t.start();
        }
    }

    /**
     * Stores a feed: a known feed is replaced and, when fetched or empty,
     * persisted with its items; a new feed is added.
     */
    public final void saveFeed(Feed feed) {
        // Finds the feed with Vector.indexOf, which compares with equals. A known feed is written
        // with its items only when it is fetched or has no items, and an empty feed has its
        // last-modified value set to null first. A new feed is appended and stored, but its items
        // are not saved here.
        int pos = feeds.indexOf(feed);
        if (pos >= 0) {
            feeds.setElementAt(feed, pos);
            if (feed.fetched || (feed.size() == 0)) {
                try {
                    if (feed.size() == 0) {
                        feed.setLastModified(null);
                    }
                    FeedStore.updateFeed(feed);
                    FeedStore.saveItems(feed);
                } catch (Exception ex) {
                    ex.printStackTrace();
                    Alert a = new Alert("Problem peristing items in database", ex.getMessage(), null, null);
                    a.setTimeout(Alert.FOREVER);
                    display.setCurrent(a);
                }



            }

            return;
        }

        feeds.addElement(feed);
        try {
            FeedStore.addFeed(feed);
        } catch (Exception ex) {
            ex.printStackTrace();
            Alert a = new Alert("Problem Adding Feed To Database", ex.getMessage(), null, null);
            a.setTimeout(Alert.FOREVER);
            display.setCurrent(a);
        }

    }
}
