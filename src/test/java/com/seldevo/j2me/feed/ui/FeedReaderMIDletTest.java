/*
 * Drives FeedReaderMIDlet the way a user would, by calling commandAction with the MIDlet's private
 * Command fields fetched through reflection, then waiting on the display through Emulator's
 * polling helpers. Feeds are RSS or Atom documents generated here and served by Emulator's local
 * server, and the add, select, view, update, updatedAll and preview helpers chain the usual
 * command sequences. Each test starts with Emulator.start(false) to get fresh record stores, and
 * several call start(true) to check what survives a restart. The tests share the JVM's static
 * emulator state, so each relies on that fresh start rather than on the others.
 */
package com.seldevo.j2me.feed.ui;

import static com.seldevo.j2me.feed.ui.Emulator.alert;
import static com.seldevo.j2me.feed.ui.Emulator.await;
import static com.seldevo.j2me.feed.ui.Emulator.command;
import static com.seldevo.j2me.feed.ui.Emulator.get;
import static com.seldevo.j2me.feed.ui.Emulator.screen;
import static com.seldevo.j2me.feed.ui.Emulator.serve;
import static com.seldevo.j2me.feed.ui.Emulator.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.stream.Stream;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Gauge;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.TextField;

import org.junit.Test;

import unnamed.AboutForm;
import unnamed.AddressForm;
import unnamed.EmailForm;
import unnamed.Feed;
import unnamed.FeedConfig;
import unnamed.FeedSelectForm;
import unnamed.OpmlImporter;
import unnamed.PrefsStore;

/** One test a job, driving FeedReaderMIDlet through its own commands in the headless emulator. */
public class FeedReaderMIDletTest {

    /** An RSS 2.0 document with one item a title; each item links to /title and says "About title". */
    static String rss(String channel, String... titles) {
        // Titles go in unescaped, so a title with an ampersand must come already escaped; the
        // item's pubDate day is "0" plus its position, so the third title gets day 03 and the form
        // holds only for up to nine titles.
        StringBuilder xml = new StringBuilder("<?xml version=\"1.0\"?><rss version=\"2.0\"><channel><title>")
                .append(channel).append("</title><link>http://127.0.0.1/</link>");
        for (int i = 0; i < titles.length; i++) {
            xml.append("<item><title>").append(titles[i]).append("</title><link>http://127.0.0.1/").append(titles[i])
                    .append("</link><description>About ").append(titles[i]).append("</description><pubDate>Tue, 0")
                    .append(i + 1).append(" Dec 2026 10:00:00 GMT</pubDate></item>");
        }
        return xml.append("</channel></rss>").toString();
    }

    /** New feed, OK: waits for the feeds list with one feed more, or an alert. */
    static Displayable add(FeedReaderMIDlet midlet, String url) throws Exception {
        // The count before adding lets the wait tell a new feed from the list simply being shown
        // again.
        int before = midlet.feeds.size();
        // New is issued from the feeds list, so that list is made current first even after an
        // alert.
        show(midlet, midlet.feedsList);
        midlet.commandAction(command("newCommand"), midlet.feedsList);
        AddressForm form = (AddressForm) screen(midlet, "New Feed");
        form.urlField.setString(url);
        midlet.commandAction(command("newFeedOkCommand"), form);
        // Ends on either outcome: an alert, or the feeds list current with more feeds than before.
        return await("feed added or refused", () -> {
            Displayable current = midlet.display.getCurrent();
            return current instanceof Alert || (midlet.feeds.size() > before && current == midlet.feedsList) ? current : null;
        });
    }

    /** Sets the screen, as dismissing an alert does, and waits until the display shows it. */
    static void show(FeedReaderMIDlet midlet, Displayable screen) {
        midlet.display.setCurrent(screen);
        // setCurrent is not immediate in the emulator, so the helper waits until the display
        // reports it.
        await("screen shown", () -> midlet.display.getCurrent() == screen);
    }

    static Feed select(FeedReaderMIDlet midlet, String title) {
        for (int i = 0; i < midlet.feedsList.size(); i++) {
            if (midlet.feedsList.getString(i).equals(title)) {
                midlet.feedsList.setSelectedIndex(i, true);
                // Returns whatever the MIDlet reports as selected after the selection is set; a
                // missing title fails the test.
                return midlet.getSelectedFeed();
            }
        }
        throw new AssertionError("no feed " + title);
    }

    /** View on the feed of that title: the item titles the details list shows. */
    static String view(FeedReaderMIDlet midlet, String title) throws Exception {
        select(midlet, title);
        midlet.commandAction(command("viewCommand"), midlet.feedsList);
        List details = (List) get(midlet, "feedDetailsList");
        // Requires a non-empty list as well, so a feed without items, which gets a Confirm alert
        // instead, would time out here.
        await("items of " + title, () -> midlet.display.getCurrent() == details && details.size() > 0);
        StringBuilder titles = new StringBuilder();
        for (int i = 0; i < details.size(); i++) {
            titles.append(i == 0 ? "" : ",").append(details.getString(i));
        }
        return titles.toString();
    }

    /** Update on the feed of that title: waits for the feeds list built anew after it. */
    static void update(FeedReaderMIDlet midlet, String title) throws Exception {
        select(midlet, title);
        // An update builds a new feeds list object, so a change of identity marks that the update
        // has finished.
        List before = midlet.feedsList;
        midlet.commandAction(command("updateCommand"), before);
        await("update of " + title, () -> midlet.feedsList != before && midlet.display.getCurrent() == midlet.feedsList);
    }

    /** Waits for the update task of now to be done and for the feeds list built anew after it. */
    static void updatedAll(FeedReaderMIDlet midlet, List before) throws Exception {
        // The gauge of the update task is read through two private fields; its label changes to
        // "done updating" at the end.
        Gauge progress = (Gauge) get(get(midlet, "updateTask"), "progressGauge");
        await("Update All", () -> "done updating".equals(progress.getLabel()));
        // The rebuilt list must also be current before callers select in it.
        await("feeds list", () -> midlet.feedsList != before && midlet.display.getCurrent() == midlet.feedsList);
    }

    static Form preview(FeedReaderMIDlet midlet, String feed, int item) throws Exception {
        view(midlet, feed);
        ((List) get(midlet, "feedDetailsList")).setSelectedIndex(item, true);
        // The current screen is the details list that view just waited for.
        midlet.commandAction(command("previewCommand"), midlet.display.getCurrent());
        return (Form) get(midlet, "descriptionForm");
    }

    @Test
    public void startShowsSplashThenTheDefaultFeeds() throws Exception {
        FeedReaderMIDlet midlet = Emulator.start(false);
        // Index 0 is the first screen of this run because start clears shown, so this checks the
        // splash came first.
        assertTrue(Emulator.shown.toString(), Emulator.shown.get(0) instanceof AboutForm);
        assertTrue(text((Form) Emulator.shown.get(0)).contains("FeedBurner.com\nhttp://www.feedburner.com\nVersion 2.1\nUnregistered"));
        assertEquals("Subscribed Feeds", midlet.feedsList.getTitle());
        // Eighteen default feeds; each shown title must appear between '|' separators in the
        // joined configuration entries.
        assertEquals(18, midlet.feedsList.size());
        for (int i = 0; i < FeedConfig.feedList.length; i++) {
            assertTrue(String.join("\n", FeedConfig.feedList).contains("|" + midlet.feedsList.getString(i) + "|"));
        }
    }

    @Test
    public void newFeedAddsRssAndAtomFeedsUpToTheUnregisteredLimit() throws Exception {
        FeedReaderMIDlet midlet = Emulator.start(false);
        // The escaped ampersand is read back as a plain one, and the new feed lands at index 18,
        // after the defaults.
        add(midlet, serve("news.xml", rss("Local News &amp; More", "First", "Second")));
        assertEquals("Local News & More", midlet.feedsList.getString(18));
        add(midlet, serve("atom.xml", "<feed xmlns=\"http://www.w3.org/2005/Atom\"><title>Atom Side</title>"
                + "<entry><title>Atom one</title><link href=\"http://127.0.0.1/a1\"/><summary>S</summary>"
                + "<updated>2026-12-01T10:00:00Z</updated></entry></feed>"));
        assertEquals("Atom one", view(midlet, "Atom Side"));

        // An address with no host is refused with the carrier alert and leaves the count at 20, 18
        // defaults plus two.
        Alert network = (Alert) add(midlet, "http://");
        assertEquals("Your carrier can't find this URL", network.getString());
        assertEquals(20, midlet.feeds.size());

        add(midlet, serve("third.xml", rss("Third", "3")));
        add(midlet, serve("fourth.xml", rss("Fourth", "4")));
        // Two more feeds reach 22; the next add gets License Required, so unregistered use stops
        // at four added feeds.
        Alert license = (Alert) add(midlet, serve("fifth.xml", rss("Fifth", "5")));
        assertEquals("License Required", license.getTitle());
        assertEquals(22, midlet.feeds.size());
    }

    @Test
    public void viewListsItemTitlesAndOffersAnUpdateForAnEmptyFeed() throws Exception {
        FeedReaderMIDlet midlet = Emulator.start(false);
        add(midlet, serve("view.xml", rss("Viewed", "One", "Two", "Three")));
        assertEquals("One,Two,Three", view(midlet, "Viewed"));

        // A feed with no items: view then asks to update rather than showing the details list.
        add(midlet, serve("empty.xml", rss("Empty")));
        select(midlet, "Empty");
        midlet.commandAction(command("viewCommand"), midlet.feedsList);
        assertTrue(alert(midlet, "Confirm").getString().contains("Update feed online?"));
    }

    @Test
    public void previewShowsTitleDescriptionAndDateWithNextAndPrev() throws Exception {
        FeedReaderMIDlet midlet = Emulator.start(false);
        add(midlet, serve("preview.xml", rss("Previewed", "One", "Two")));
        // The form shows the first item; next and prev step through items in document order.
        Form form = preview(midlet, "Previewed", 0);
        assertEquals("One\nAbout One\n\n--\nTue, 01 Dec 2026 10:00:00 GMT\n", text(form));
        midlet.commandAction(command("nextCommand"), form);
        assertTrue(text(form).startsWith("Two\nAbout Two"));
        midlet.commandAction(command("prevCommand"), form);
        assertTrue(text(form).startsWith("One\nAbout One"));
    }

    @Test
    public void browseOpensTheLinkDirectlyOrThroughTheWmlProxy() throws Exception {
        FeedReaderMIDlet midlet = Emulator.start(false);
        add(midlet, serve("browse.xml", rss("Browsed", "Page")));
        Form form = preview(midlet, "Browsed", 0);
        midlet.commandAction(command("browseItemCommand"), form);
        // Browse first hands the item's own link to the platform.
        await("platform request", () -> Emulator.platformRequests.contains("http://127.0.0.1/Page"));

        // Choice group 4 of the preferences set to index 0 makes browse go through the WML proxy,
        // so the same item then yields a proxied URL with the link escaped in its path.
        midlet.commandAction(command("preferencesCommand"), midlet.feedsList);
        Form prefs = (Form) screen(midlet, "Preferences");
        ((ChoiceGroup) prefs.get(4)).setSelectedIndex(0, true);
        midlet.commandAction(command("prefsOkCommand"), prefs);
        midlet.commandAction(command("browseItemCommand"), form);
        await("WML proxy request", () -> Emulator.platformRequests.contains(
                "http://wmlproxy.google.com/wmltrans/h=en/u=http@3a@2f@2f127@2e0@2e0@2e1@2fPage/c=0"));
    }

    @Test
    public void emailSendsTheItemOrReportsABadAddress() throws Exception {
        FeedReaderMIDlet midlet = Emulator.start(false);
        add(midlet, serve("mail.xml", rss("Mailed", "Letter")));
        Form form = preview(midlet, "Mailed", 0);
        // The OK command is a private static field of EmailForm, not of the MIDlet.
        Command ok = (Command) get(EmailForm.class, "okCommand");

        midlet.commandAction(command("emailCommand"), form);
        EmailForm email = (EmailForm) screen(midlet, "Email Item");
        email.emailField.setString("reader@example.com");
        email.commandAction(ok, email);
        alert(midlet, "Email Sent");
        String mails = "";
        // Sent mail reaches the proxy process, which writes it to the outbox; all files are joined
        // since their names are not known.
        try (Stream<Path> files = Files.list(Emulator.outbox)) {
            for (Path file : files.toList()) {
                mails += Files.readString(file);
            }
        }
        assertTrue(mails.contains("To: reader@example.com\n"));
        assertTrue(mails.contains("Subject: Letter\n"));
        assertTrue(mails.contains("http://127.0.0.1/Letter\n\nAbout Letter"));

        midlet.commandAction(command("emailCommand"), form);
        email = (EmailForm) screen(midlet, "Email Item");
        // An address the send refuses gives an Email Error alert instead.
        email.emailField.setString("nobody");
        email.commandAction(ok, email);
        alert(midlet, "Email Error");

        String proxyPort = System.getProperty("http.proxyPort");
        // A port that was bound and then released has no listener, so the send fails to connect
        // and the MIDlet asks to try later.
        try (java.net.ServerSocket closed = new java.net.ServerSocket(0)) {
            System.setProperty("http.proxyPort", String.valueOf(closed.getLocalPort()));
        }
        try {
            midlet.commandAction(command("emailCommand"), form);
            email = (EmailForm) screen(midlet, "Email Item");
            email.emailField.setString("reader@example.com");
            email.commandAction(ok, email);
            alert(midlet, "Please try again later");
        } finally {
            // Restored in finally so a failure here cannot leave later tests with an unreachable
            // proxy.
            System.setProperty("http.proxyPort", proxyPort);
        }
    }

    @Test
    public void updateShowsTheChangedItemsOfAFeedServedWithoutLastModified() throws Exception {
        FeedReaderMIDlet midlet = Emulator.start(false);
        // A bare- path has no Last-Modified header; the second serve replaces the body before the
        // update runs.
        add(midlet, serve("bare-update.xml", rss("Updated", "Old")));
        serve("bare-update.xml", rss("Updated", "New one", "New two"));
        update(midlet, "Updated");
        assertEquals("New one,New two", view(midlet, "Updated"));

        // The DOCTYPE and undeclared &nbsp; make the document invalid; the alert quotes the
        // offending text, and the items stored earlier must survive the failed update.
        serve("bare-update.xml", rss("Updated", "Not&nbsp;parsed").replace("<rss", "<!DOCTYPE rss SYSTEM \"rss.dtd\"><rss"));
        show(midlet, midlet.feedsList);
        select(midlet, "Updated");
        midlet.commandAction(command("updateCommand"), midlet.feedsList);
        assertTrue(alert(midlet, "Feed Not Valid").getString().contains("&nbsp;"));
        show(midlet, midlet.feedsList);
        // Compared as sets, since only the stored items and not their order are checked.
        assertEquals(java.util.Set.of("New one", "New two"), java.util.Set.of(view(midlet, "Updated").split(","))); // as stored
    }

    @Test
    public void updateAllAfterARestartRefreshesEachFeedOnceAndAgainOnTheTimer() throws Exception {
        FeedReaderMIDlet midlet = Emulator.start(false);
        add(midlet, serve("same.xml", rss("Same", "A", "B", "C")));
        // An update on an unchanged document, done before the restart.
        update(midlet, "Same");
        add(midlet, serve("bare-changed.xml", rss("Changed", "Before")));
        // Changed is served with new content only after it was added, so only an update after the
        // restart can show "After".
        serve("bare-changed.xml", rss("Changed", "After"));

        // Restart keeps the record stores, so both feeds are still there.
        FeedReaderMIDlet restarted = Emulator.start(true);
        List before = restarted.feedsList;
        restarted.commandAction(command("updateAllCommand"), before);
        // Update All must refresh both feeds: Same keeps its three items and Changed gets the new
        // one.
        updatedAll(restarted, before);
        assertEquals("A,B,C", view(restarted, "Same"));
        show(restarted, restarted.feedsList);
        assertEquals("After", view(restarted, "Changed"));

        // Fresh content for the timer run; choice group 2 set to index 1 turns on timed updates,
        // and updatedAll then waits for the next list built by that timer.
        serve("bare-changed.xml", rss("Changed", "Timed"));
        List shownBefore = restarted.feedsList;
        show(restarted, shownBefore);
        restarted.commandAction(command("preferencesCommand"), shownBefore);
        Form prefs = (Form) screen(restarted, "Preferences");
        ((ChoiceGroup) prefs.get(2)).setSelectedIndex(1, true);
        restarted.commandAction(command("prefsOkCommand"), prefs);
        updatedAll(restarted, shownBefore);
        assertEquals("Timed", view(restarted, "Changed"));
    }

    @Test
    public void deleteRemovesTheFeedAfterConfirmation() throws Exception {
        FeedReaderMIDlet midlet = Emulator.start(false);
        select(midlet, "Boing Boing");
        // Delete asks for confirmation first; only the confirm command removes the feed.
        midlet.commandAction(command("deleteCommand"), midlet.feedsList);
        Alert confirm = alert(midlet, "Confirm");
        assertEquals("Are you sure you want to delete Boing Boing?", confirm.getString());
        midlet.commandAction(command("deleteConfirmCommand"), confirm);
        assertEquals(17, midlet.feedsList.size());
        for (int i = 0; i < midlet.feedsList.size(); i++) {
            assertFalse(midlet.feedsList.getString(i).equals("Boing Boing"));
        }
        // Seventeen after a restart shows the delete was stored.
        FeedReaderMIDlet restarted = Emulator.start(true);
        assertEquals(17, restarted.feedsList.size());

        // Deletes each remaining feed through its confirmation until the list is empty.
        while (restarted.feedsList.size() > 0) {
            restarted.commandAction(command("deleteCommand"), restarted.feedsList);
            restarted.commandAction(command("deleteConfirmCommand"), alert(restarted, "Confirm"));
        }
        // View and Delete on an empty list must leave the feeds list current rather than failing.
        restarted.commandAction(command("viewCommand"), restarted.feedsList);
        restarted.commandAction(command("deleteCommand"), restarted.feedsList);
        assertEquals(restarted.feedsList, restarted.display.getCurrent());
    }

    @Test
    public void preferencesAreSavedRestoredAndApplied() throws Exception {
        FeedReaderMIDlet midlet = Emulator.start(false);
        midlet.commandAction(command("preferencesCommand"), midlet.feedsList);
        Form prefs = (Form) screen(midlet, "Preferences");
        // Choice group 1 is the item limit; index 0 is selected by default, and index 3 is stored
        // as "0".
        assertEquals(0, ((ChoiceGroup) prefs.get(1)).getSelectedIndex());
        ((ChoiceGroup) prefs.get(1)).setSelectedIndex(3, true);
        midlet.commandAction(command("prefsOkCommand"), prefs);
        assertEquals("0", PrefsStore.loadPrefs().get("maxitems"));

        FeedReaderMIDlet restarted = Emulator.start(true);
        restarted.commandAction(command("preferencesCommand"), restarted.feedsList);
        prefs = (Form) screen(restarted, "Preferences");
        // After restart the stored "0" is shown as Unlimited.
        assertEquals("Unlimited", ((ChoiceGroup) prefs.get(1)).getString(((ChoiceGroup) prefs.get(1)).getSelectedIndex()));
        restarted.commandAction(FeedReaderMIDlet.cancelCommand, prefs);
        // With no limit all seven items appear.
        add(restarted, serve("long.xml", rss("Long", "1", "2", "3", "4", "5", "6", "7")));
        assertEquals("1,2,3,4,5,6,7", view(restarted, "Long"));
    }

    @Test
    public void aboutShowsNameCopyUrlVersionAndRegistration() throws Exception {
        FeedReaderMIDlet midlet = Emulator.start(false);
        midlet.commandAction(command("aboutCommand"), midlet.feedsList);
        // About shows the same text as the splash screen at start.
        Alert about = alert(midlet, "FeedReader");
        assertEquals("FeedBurner.com\nhttp://www.feedburner.com\nVersion 2.1\nUnregistered", about.getString());
    }

    @Test
    public void registerRefusesAWrongCodeAndAStartLeavesItUnregistered() throws Exception {
        FeedReaderMIDlet midlet = Emulator.start(false);
        add(midlet, serve("reg.xml", rss("Reg", "R")));
        midlet.commandAction(command("registerCommand"), midlet.feedsList);
        Form form = (Form) screen(midlet, "Register");
        ((TextField) form.get(0)).setString("wrongcode");
        // A wrong code gives the failure alert and leaves the static registered flag false.
        midlet.commandAction(command("registerCodeCommand"), form);
        alert(midlet, "Registration Not Successful");
        assertFalse(FeedReaderMIDlet.registered);

        // A restart must not turn registration on; About still ends in Unregistered.
        FeedReaderMIDlet restarted = Emulator.start(true);
        assertFalse(FeedReaderMIDlet.registered);
        restarted.commandAction(command("aboutCommand"), restarted.feedsList);
        assertTrue(alert(restarted, "FeedReader").getString().endsWith("Unregistered"));
    }

    @Test
    public void loadOpmlNeedsALicenseAndAddsTheChosenFeeds() throws Exception {
        FeedReaderMIDlet midlet = Emulator.start(false);
        // Through the menu, loading an OPML list needs a license.
        midlet.commandAction(command("loadOpmlCommand"), midlet.feedsList);
        assertEquals("This application must be licensed to use this feature.", alert(midlet, "License required").getString());

        // The importer and the select form are used directly, skipping the license check; the
        // first outline points at a served feed, the second at a path not served.
        OpmlImporter importer = new OpmlImporter();
        String list = serve("list.opml", "<?xml version=\"1.0\"?><opml version=\"1.0\"><head><title>L</title></head><body>"
                + "<outline title=\"Opml One\" xmlUrl=\"" + serve("o1.xml", rss("Opml One", "x")) + "\"/>"
                + "<outline title=\"Opml Two\" xmlUrl=\"http://127.0.0.1/o2.xml\"/></body></opml>");
        importer.importOpml(list);
        FeedSelectForm select = new FeedSelectForm("Load Feeds", importer.feeds);
        assertEquals(2, select.feedChoices.size());
        select.feedChoices.setSelectedIndex(0, true);
        select.commandAction(select.addCommand, select);
        // Adding the one chosen feed reaches the running MIDlet's list at index 18.
        assertEquals(19, midlet.feedsList.size());
        assertEquals("Opml One", midlet.feedsList.getString(18));

        try {
            // A path the server does not know gets 404, which the importer must report as
            // IOException.
            new OpmlImporter().importOpml(list.replace("list.opml", "missing.opml"));
            throw new AssertionError("imported a missing list");
        } catch (java.io.IOException expected) {
        }
    }

    @Test
    public void cancelOnTheEmailFormAndTheOpmlListReturnsToTheFeeds() throws Exception {
        FeedReaderMIDlet midlet = Emulator.start(false);
        add(midlet, serve("cancel.xml", rss("Cancelled", "C")));
        Form form = preview(midlet, "Cancelled", 0);
        midlet.commandAction(command("emailCommand"), form);
        EmailForm email = (EmailForm) screen(midlet, "Email Item");
        // Cancel on the email form goes back to the feeds list.
        email.commandAction(FeedReaderMIDlet.cancelCommand, email);
        screen(midlet, "Subscribed Feeds");

        // An empty select form, shown only to test its cancel command.
        FeedSelectForm select = new FeedSelectForm("Load Feeds", new java.util.Vector());
        show(midlet, select);
        select.commandAction(select.cancelCommand, select);
        screen(midlet, "Subscribed Feeds");
        // Nineteen: 18 defaults plus the feed added at the start; neither cancel added anything.
        assertEquals(19, midlet.feeds.size());
    }
}
