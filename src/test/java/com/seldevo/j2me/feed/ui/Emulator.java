/*
 * Starts a local HTTP server and a separate proxy process once per JVM, then boots
 * FeedReaderMIDlet headless in MicroEmulator so tests can drive it and watch what it shows.
 * servers() is guarded by the static base field: the first call starts a JDK HttpServer that
 * answers from the served map, launches the Java source in stubs/ as a child process and points
 * the JVM's HTTP proxy properties at it. start() builds or reuses a Common emulator with in-memory
 * record stores and RecordingDevice, whose event dispatcher appends every screen about to be shown
 * to the shown list. await polls a supplier every 20 ms for up to 20 seconds, and the screen,
 * alert, get, command and text helpers build on it or on reflection.
 */
package com.seldevo.j2me.feed.ui;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.ZoneOffset;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.function.Supplier;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.StringItem;
import javax.microedition.lcdui.TextBox;

import org.microemu.DisplayComponent;
import org.microemu.EmulatorContext;
import org.microemu.app.Common;
import org.microemu.app.ui.noui.NoUiDisplayComponent;
import org.microemu.app.util.DeviceEntry;
import org.microemu.device.DeviceDisplay;
import org.microemu.device.FontManager;
import org.microemu.device.InputMethod;
import org.microemu.device.j2se.J2SEDevice;
import org.microemu.device.j2se.J2SEDeviceDisplay;
import org.microemu.device.j2se.J2SEFontManager;
import org.microemu.device.j2se.J2SEInputMethod;
import org.microemu.device.ui.AlertUI;
import org.microemu.device.ui.CanvasUI;
import org.microemu.device.ui.CommandUI;
import org.microemu.device.ui.EventDispatcher;
import org.microemu.device.ui.FormUI;
import org.microemu.device.ui.ListUI;
import org.microemu.device.ui.TextBoxUI;
import org.microemu.device.ui.UIFactory;

/**
 * Runs FeedReaderMIDlet in MicroEmulator's headless mode, with the FeedBurner stand-in from
 * stubs/ as the HTTP proxy and a local server for the tests' own feeds.
 */
public final class Emulator {

    /**
     * Keyed by request path with its leading slash; concurrent because the server thread reads it
     * while test threads write it, and serving the same name again replaces the body.
     */
    static final Map<String, String> served = new ConcurrentHashMap<>();
    /**
     * URLs the MIDlet handed to platformRequest, in call order; nothing is opened, the context
     * only records them.
     */
    public static final List<String> platformRequests = new CopyOnWriteArrayList<>();
    /** Each screen the MIDlet has asked the display to show since its start, in order. */
    public static final List<Displayable> shown = new CopyOnWriteArrayList<>();
    /**
     * Given to the proxy process as its second argument; the email test reads every file in it to
     * see what was sent.
     */
    public static Path outbox;
    /**
     * Null until servers() has run, so it doubles as the started flag; serve builds its URLs from
     * it.
     */
    private static String base;
    /**
     * Kept across start calls so start(true) reuses the same emulator and therefore the same
     * in-memory record stores.
     */
    private static Common common;

    /** Serves a document at /name, without a Last-Modified header when name begins with "bare-"; returns its URL. */
    public static String serve(String name, String xml) {
        served.put("/" + name, xml);
        return base + "/" + name;
    }

    /**
     * Synchronized with the base check so concurrent callers start the servers at most once; later
     * calls return at once.
     */
    private static synchronized void servers() throws Exception {
        if (base != null) {
            return;
        }
        // Port 0 lets the OS choose a free port, read back below into base.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            // Looks up by path alone, so a query string does not change which document is served.
            String xml = served.get(exchange.getRequestURI().getPath());
            if (xml == null) {
                exchange.sendResponseHeaders(404, -1);
            } else {
                byte[] body = xml.getBytes(StandardCharsets.UTF_8);
                // Last-Modified is always the current time, so every fetch looks freshly modified;
                // paths starting with "/bare-" get no such header, which the update tests rely on.
                if (!exchange.getRequestURI().getPath().startsWith("/bare-")) {
                    exchange.getResponseHeaders().set("Last-Modified",
                            DateTimeFormatter.RFC_1123_DATE_TIME.format(ZonedDateTime.now(ZoneOffset.UTC)));
                }
                exchange.sendResponseHeaders(200, body.length);
                exchange.getResponseBody().write(body);
            }
            // Closing ends the exchange in both branches; without it the client would wait for the
            // response to finish.
            exchange.close();
        });
        server.start();
        base = "http://127.0.0.1:" + server.getAddress().getPort();

        int port;
        // Binds and releases a socket only to learn a free port, which the proxy process then
        // binds itself.
        try (ServerSocket socket = new ServerSocket(0)) {
            port = socket.getLocalPort();
        }
        outbox = Files.createTempDirectory("outbox");
        // Runs the stub source with the same Java installation in source-file mode; inheritIO
        // sends its output to the test output.
        Process stub = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "stubs/FeedBurnerStub.java",
                String.valueOf(port), outbox.toString()).inheritIO().start();
        // Kills the child process when the JVM exits, since nothing else stops it.
        Runtime.getRuntime().addShutdownHook(new Thread(stub::destroy));
        // Returning null on a refused connection makes await retry until the process accepts
        // connections.
        await("stand-in listening", () -> {
            try (Socket socket = new Socket("127.0.0.1", port)) {
                return true;
            } catch (Exception e) {
                return null;
            }
        });
        // Set only after the proxy accepts connections; these JVM-wide properties are what the
        // email test later repoints and restores.
        System.setProperty("http.proxyHost", "127.0.0.1");
        System.setProperty("http.proxyPort", String.valueOf(port));
    }

    /** Starts the MIDlet on fresh record stores, or on the same ones when restart is true. */
    public static FeedReaderMIDlet start(boolean restart) throws Exception {
        // The servers must exist before the MIDlet starts, since it may fetch feeds or serve calls
        // may follow.
        servers();
        // A new Common means new in-memory record stores, so start(false) always begins from empty
        // stores while start(true) keeps the stored feeds and preferences.
        if (!restart || common == null) {
            // NoUiDisplayComponent makes the display headless; the other members are plain J2SE
            // device parts the emulator needs.
            EmulatorContext context = new EmulatorContext() {
                final DisplayComponent display = new NoUiDisplayComponent();
                final InputMethod input = new J2SEInputMethod();
                final DeviceDisplay deviceDisplay = new J2SEDeviceDisplay(this);
                final FontManager fonts = new J2SEFontManager();

                public DisplayComponent getDisplayComponent() { return display; }
                public InputMethod getDeviceInputMethod() { return input; }
                public DeviceDisplay getDeviceDisplay() { return deviceDisplay; }
                public FontManager getDeviceFontManager() { return fonts; }
                // Resources resolve against the MIDlet's class, so they come from the test
                // classpath.
                public InputStream getResourceAsStream(String name) { return FeedReaderMIDlet.class.getResourceAsStream(name); }
                public boolean platformRequest(String url) {
                    platformRequests.add(url);
                    return false;
                }
            };
            common = new Common(context);
            // memory record stores, the system class loader for the MIDlet and the manifest as its
            // properties, with RecordingDevice as the device class.
            common.initParams(new ArrayList<>(List.of("--rms", "memory", "--appclassloader", "system",
                    FeedReaderMIDlet.class.getName(), "--propertiesjad", new File("src/main/midlet/MANIFEST.MF").getPath())),
                    new DeviceEntry("Default device", null, "org/microemu/device/default/device.xml", true, false),
                    RecordingDevice.class);
        }
        // Static fields outlive a restart in this JVM; clearing instance makes the await below
        // wait for the new MIDlet instead of returning the old one.
        FeedReaderMIDlet.preferences = null;
        FeedReaderMIDlet.instance = null;
        // Cleared before startup so index 0 of shown is the first screen of this run, such as the
        // splash.
        shown.clear();
        common.initMIDlet(true);
        FeedReaderMIDlet midlet = await("the MIDlet", () -> FeedReaderMIDlet.instance);
        // Returns only once the feeds list is current, so callers never start on the splash
        // screen.
        await("Subscribed Feeds", () -> midlet.display.getCurrent() == midlet.feedsList ? midlet : null);
        return midlet;
    }

    /** The emulator's device, its display's event thread recording each screen it is asked to show. */
    public static class RecordingDevice extends J2SEDevice {
        /**
         * Default factory of the J2SE device; every UI part except the event dispatcher is
         * delegated to it.
         */
        private final UIFactory device = super.getUIFactory();
        private final UIFactory factory = new UIFactory() {
            public EventDispatcher createEventDispatcher(Display display) {
                EventDispatcher dispatcher = new EventDispatcher() {
                    public void put(Event event) {
                        // Recording happens in put, on the caller's thread, so shown keeps the
                        // order in which screens were requested.
                        if (event instanceof ShowNotifyEvent) {
                            try {
                                // Reads the next screen through two private fields by name; if
                                // either lookup fails, the AssertionError fails the test instead
                                // of recording nothing.
                                shown.add((Displayable) get(get(event, "runnable"), "val$nextDisplayable"));
                            } catch (Exception e) {
                                throw new AssertionError(e);
                            }
                        }
                        super.put(event);
                        // MicroEmulator sets an alert as current at once but other screens only from this queue,
                        // so a screen set just before an alert could cover it: as on a phone, let it show first
                        if (event instanceof ShowNotifyEvent && !EVENT_DISPATCHER_NAME.equals(Thread.currentThread().getName())) {
                            CountDownLatch shownNow = new CountDownLatch(1);
                            // Queued right behind the show event, so the latch opens once that
                            // event has been handled.
                            super.put(shownNow::countDown);
                            try {
                                // Waits at most one second and goes on either way; a late show
                                // only delays, it never blocks the caller.
                                shownNow.await(1, TimeUnit.SECONDS);
                            } catch (InterruptedException e) {
                                throw new AssertionError(e);
                            }
                        }
                    }
                };
                // The thread takes the constant name that the check above compares against, and is
                // a daemon so it cannot keep the JVM alive.
                Thread thread = new Thread(dispatcher, EventDispatcher.EVENT_DISPATCHER_NAME);
                thread.setDaemon(true);
                thread.start();
                return dispatcher;
            }
            public AlertUI createAlertUI(Alert alert) { return device.createAlertUI(alert); }
            public CanvasUI createCanvasUI(Canvas canvas) { return device.createCanvasUI(canvas); }
            public CommandUI createCommandUI(Command command) { return device.createCommandUI(command); }
            public FormUI createFormUI(Form form) { return device.createFormUI(form); }
            public ListUI createListUI(javax.microedition.lcdui.List list) { return device.createListUI(list); }
            public TextBoxUI createTextBoxUI(TextBox textBox) { return device.createTextBoxUI(textBox); }
        };

        /**
         * The emulator asks the device for its factory, so overriding this is what installs the
         * recording dispatcher.
         */
        public UIFactory getUIFactory() {
            return factory;
        }
    }

    /**
     * Any value other than null and Boolean.FALSE ends the wait, so a supplier may return a
     * boolean or the object itself; false for three polls and then a screen returns that screen
     * after about 60 ms, while 20000 ms without one throws.
     */
    public static <T> T await(String what, Supplier<T> condition) {
        long end = System.currentTimeMillis() + 20000;
        while (System.currentTimeMillis() < end) {
            T value = condition.get();
            if (value != null && !Boolean.FALSE.equals(value)) {
                return value;
            }
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
        throw new AssertionError("timed out waiting for " + what);
    }

    /** Waits until the screen shown has that title and returns it. */
    public static Displayable screen(FeedReaderMIDlet midlet, String title) {
        return await("screen " + title, () -> {
            Displayable current = midlet.display.getCurrent();
            // Null keeps polling, so a screen with another title, or no screen yet, never matches.
            return current != null && title.equals(current.getTitle()) ? current : null;
        });
    }

    public static Alert alert(FeedReaderMIDlet midlet, String title) {
        // Waits by title only; a titled screen that is not an Alert fails here with
        // ClassCastException.
        return (Alert) screen(midlet, title);
    }

    /** The MIDlet's own private command of that field name. */
    public static Command command(String name) throws Exception {
        // Commands are static fields of the MIDlet class, hence the class as target.
        return (Command) get(FeedReaderMIDlet.class, name);
    }

    /** A private field of target, or a static one when target is a class. */
    public static Object get(Object target, String name) throws Exception {
        // Looks only at fields declared on the class itself, so a private field of a superclass
        // throws NoSuchFieldException.
        return target instanceof Class ? field((Class<?>) target, name).get(null) : field(target.getClass(), name).get(target);
    }

    private static Field field(Class<?> type, String name) throws Exception {
        Field field = type.getDeclaredField(name);
        field.setAccessible(true);
        return field;
    }

    /** The text of a form's items, one line each. */
    public static String text(Form form) {
        // Only StringItems count, each followed by a newline even when last: items "A" and "B"
        // give "A\nB\n".
        StringBuilder text = new StringBuilder();
        for (int i = 0; i < form.size(); i++) {
            if (form.get(i) instanceof StringItem) {
                text.append(((StringItem) form.get(i)).getText()).append('\n');
            }
        }
        return text.toString();
    }
}
