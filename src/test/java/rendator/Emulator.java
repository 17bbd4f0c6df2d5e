/*
 * Drives the program inside a headless MicroEmulator for the tests. boot starts a local HTTP
 * server, points the proxy properties at it, launches the MIDlet and records each new screen until
 * the menu titled Меню appears. The other helpers read or act on the current Displayable through
 * MIDletBridge's display access, reaching commands, item listeners and fields by reflection. Waits
 * poll every 20 ms under a timeout and fail the test when it expires; settle runs first so that
 * screens already requested have been shown.
 */
package rendator;

import static org.junit.Assert.fail;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;
import java.util.Vector;
import java.util.function.Predicate;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Displayable;

import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;

/** Boots the MIDlet once per JVM in headless MicroEmulator and acts on it as the user does. */
public final class Emulator {
    /** The classes of the screens shown while booting, in order. */
    public static final List<String> bootScreens = new ArrayList<>();

    /**
     * Stops a second boot in the same JVM; boot is synchronized, so concurrent callers also see
     * this flag.
     */
    private static boolean booted;

    public static synchronized void boot() {
        if (booted) {
            return;
        }
        booted = true;
        try {
            // the stand-in for the back-ends, reached through the proxy settings
            Object server = Class.forName("BackendStub").getMethod("start", int.class).invoke(null, 0);
            // start is called by reflection, and the port is read back from the returned server's
            // address rather than fixed in advance.
            int port = ((com.sun.net.httpserver.HttpServer) server).getAddress().getPort();
            // The program's HTTP connections then go to that local server, whatever host their
            // URLs name.
            System.setProperty("http.proxyHost", "127.0.0.1");
            System.setProperty("http.proxyPort", String.valueOf(port));
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
        // Runs the MIDlet with an in-memory record store and the system class loader, so the tests
        // share static state, such as the instance fields, with the program.
        org.microemu.app.Headless.main(new String[] {"--rms", "memory", "--appclassloader", "system",
                "--logCallLocation", "false", "--propertiesjad", "rendator.jad", "rendator.MapMIDlet"});
        long end = System.currentTimeMillis() + 20000;
        while (System.currentTimeMillis() < end) {
            Displayable d = current();
            String name = d == null ? null : d.getClass().getName();
            // A class is added only when it differs from the last one recorded, so bootScreens
            // lists the sequence of screens, e.g. the splash and then the menu, without the
            // repeats that polling would produce.
            if (name != null && (bootScreens.isEmpty() || !bootScreens.get(bootScreens.size() - 1).equals(name))) {
                bootScreens.add(name);
            }
            // Boot ends at the first screen titled Меню; if none appears within 20 seconds the
            // test fails and lists the screens seen.
            if ("Меню".equals(title(d))) {
                return;
            }
            sleep(20);
        }
        fail("no main menu after boot: " + bootScreens);
    }

    public static DisplayAccess access() {
        return MIDletBridge.getMIDletAccess().getDisplayAccess();
    }

    public static Displayable current() {
        // Returns null while the emulator has no MIDlet access yet, as early in boot.
        return MIDletBridge.getMIDletAccess() == null ? null : access().getCurrent();
    }

    public static String title(Displayable d) {
        return d == null ? null : d.getTitle();
    }

    /** Waits until the screens asked for so far are shown, as the user would see them. */
    private static void settle() {
        // callSerially runs the countdown after the display's pending events, so once it runs,
        // earlier setCurrent calls have taken effect; the wait is capped at 2 seconds.
        java.util.concurrent.CountDownLatch shown = new java.util.concurrent.CountDownLatch(1);
        MapMIDlet.instance.getDisplay().callSerially(shown::countDown);
        try {
            shown.await(2, java.util.concurrent.TimeUnit.SECONDS);
        } catch (InterruptedException e) {
            throw new AssertionError(e);
        }
    }

    /**
     * Checks the predicate, settling first each round, for up to 10 seconds. On timeout it fails
     * with the current screen and its title; the trailing null is never reached because fail
     * throws.
     */
    public static Displayable waitFor(String what, Predicate<Displayable> p) {
        long end = System.currentTimeMillis() + 10000;
        while (System.currentTimeMillis() < end) {
            settle();
            Displayable d = current();
            if (d != null && p.test(d)) {
                return d;
            }
            sleep(20);
        }
        fail("timed out waiting for " + what + ", showing " + current() + " " + title(current()));
        return null;
    }

    public static Displayable waitTitle(String title) {
        return waitFor(title, d -> title.equals(d.getTitle()));
    }

    @SuppressWarnings("unchecked")
    public static List<String> commands(Displayable d) {
        List<String> labels = new ArrayList<>();
        // The commands come from Displayable's getCommands, called by reflection, as a Vector of
        // Command.
        for (Command c : (Vector<Command>) invoke(d, "getCommands")) {
            labels.add(c.getLabel());
        }
        return labels;
    }

    /** Fires the screen's command with this label. */
    @SuppressWarnings("unchecked")
    public static void command(Displayable d, String label) {
        settle();
        for (Command c : (Vector<Command>) invoke(d, "getCommands")) {
            if (c.getLabel().equals(label)) {
                // Delivered through the display access, as a soft-key press would be, after settle
                // so the screen and its commands are in place.
                access().commandAction(c, d);
                return;
            }
        }
        fail("no command " + label + " on " + title(d) + ": " + commands(d));
    }

    /** Chooses the list row with this text. */
    public static void select(javax.microedition.lcdui.List list, String row) {
        for (int i = 0; i < list.size(); i++) {
            if (list.getString(i).equals(row)) {
                list.setSelectedIndex(i, true);
                // Marking the row and then firing SELECT_COMMAND is how choosing a row of an
                // implicit list reaches its listener.
                access().commandAction(javax.microedition.lcdui.List.SELECT_COMMAND, list);
                return;
            }
        }
        fail("no row " + row + " in " + list.getTitle());
    }

    /** Fires the item's command with this label, as the platform does. */
    @SuppressWarnings("unchecked")
    public static void itemCommand(javax.microedition.lcdui.Item item, String label) {
        // The commands and the listener are read from the fields commands and commandListener
        // declared on Item, and the listener is called directly on the caller's thread.
        for (Command c : (Vector<Command>) field(item, javax.microedition.lcdui.Item.class, "commands")) {
            if (c.getLabel().equals(label)) {
                ((javax.microedition.lcdui.ItemCommandListener) field(item, javax.microedition.lcdui.Item.class,
                        "commandListener")).commandAction(c, item);
                return;
            }
        }
        fail("no item command " + label);
    }

    public static String[] rows(javax.microedition.lcdui.List list) {
        String[] rows = new String[list.size()];
        for (int i = 0; i < rows.length; i++) {
            rows[i] = list.getString(i);
        }
        return rows;
    }

    /** The labels of a form's items. */
    public static List<String> labels(javax.microedition.lcdui.Form form) {
        List<String> labels = new ArrayList<>();
        for (int i = 0; i < form.size(); i++) {
            labels.add(form.get(i).getLabel());
        }
        return labels;
    }

    /** The list with this title, once it holds rows. */
    public static javax.microedition.lcdui.List list(String title) {
        // Matches only a List with this title and at least one row, so a list still being filled
        // is not returned.
        return (javax.microedition.lcdui.List) waitFor(title, d -> d instanceof javax.microedition.lcdui.List
                && title.equals(d.getTitle()) && ((javax.microedition.lcdui.List) d).size() > 0);
    }

    /** The form with this title, once it holds more than a progress gauge. */
    public static javax.microedition.lcdui.Form form(String title) {
        // A form whose first item is a Gauge counts as still loading and is skipped.
        return (javax.microedition.lcdui.Form) waitFor(title, d -> d instanceof javax.microedition.lcdui.Form
                && title.equals(d.getTitle()) && ((javax.microedition.lcdui.Form) d).size() > 0
                && !(((javax.microedition.lcdui.Form) d).get(0) instanceof javax.microedition.lcdui.Gauge));
    }

    /** Waits for the alert with this text and dismisses it. */
    public static void alert(String text) {
        Displayable alert = waitFor("alert " + text, d -> d instanceof javax.microedition.lcdui.Alert
                && text.equals(((javax.microedition.lcdui.Alert) d).getString()));
        access().commandAction(javax.microedition.lcdui.Alert.DISMISS_COMMAND, alert);
    }

    /**
     * Sends one press followed by one release and no repeat events; holding a key needs the
     * separate calls.
     */
    public static void key(int code) {
        access().keyPressed(code);
        access().keyReleased(code);
    }

    /** A field of the program's object, read as the screen shows it. */
    public static Object field(Object target, String name) {
        return field(target, target.getClass(), name);
    }

    /**
     * The class passed must be the one that declares the field, e.g. Item.class for an item's
     * commands, because getDeclaredField does not search superclasses.
     */
    public static Object field(Object target, Class<?> type, String name) {
        try {
            java.lang.reflect.Field f = type.getDeclaredField(name);
            f.setAccessible(true);
            return f.get(target);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    private static Object invoke(Object target, String name) {
        try {
            // The method is looked up on Displayable itself, so only methods declared there can be
            // called this way.
            Method m = Displayable.class.getDeclaredMethod(name);
            m.setAccessible(true);
            return m.invoke(target);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    public static void sleep(long ms) {
        try {
            Thread.sleep(ms);
        } catch (InterruptedException e) {
            throw new AssertionError(e);
        }
    }
}
