/*
 * Launches the program in MicroEmulator's Headless launcher and gives tests reflective access to
 * its classes, plus ways to press keys, run commands, choose list items and wait. The static
 * initializer runs before any start, so headless AWT and a fresh temporary user.home are set
 * first; the file record stores therefore begin empty in each JVM and persist across restart. Most
 * helpers poll with until, which retries every 50 ms and treats a RuntimeException from its
 * condition as not yet, so reading a field before its class or instance exists just waits. start
 * must set midlet before display, cls or get by class name can work.
 */
import java.io.File;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.function.BooleanSupplier;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.Item;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.StringItem;
import javax.microedition.midlet.MIDlet;

import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/**
 * Runs the program in MicroEmulator's Headless host, as the host starts it, with file record
 * stores in a temporary folder. The program's classes come from the host's MIDlet class loader,
 * so their members are reached by reflection.
 */
public final class Host {

    static {
        System.setProperty("java.awt.headless", "true");
        try {
            // A failure here is rethrown unchecked, which fails the initialization of Host itself.
            System.setProperty("user.home", Files.createTempDirectory("rms").toString());
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * Set by start; cls uses its class loader and display uses it to reach the host's display.
     */
    public static MIDlet midlet;

    public static void start() throws Exception {
        start(new File("game.jad").getAbsolutePath());
    }

    public static void start(String jad) throws Exception {
        // The previous MIDlet is remembered so that, after a restart, the wait ignores the
        // instance being replaced.
        MIDlet old = midlet;
        // The arguments select file record stores, name LocalizedMidlet as the MIDlet class and
        // read the properties from the given JAD.
        Headless.main(new String[] {"--rms", "file", "LocalizedMidlet", "--propertiesjad", jad});
        until(() -> MIDletBridge.getCurrentMIDlet() != old && MIDletBridge.getCurrentMIDlet() != null, "start");
        midlet = MIDletBridge.getCurrentMIDlet();
        // Startup counts as done once HighScoreCanvas has a gameState and a nonzero lastFrameTime,
        // which a run of its frame loop records.
        until(() -> get("HighScoreCanvas", "gameState") != null && (Long) get("HighScoreCanvas", "lastFrameTime") != 0, "initialize");
    }

    /** Closes the program as the host does, then starts it again. */
    public static void restart() throws Exception {
        MIDletBridge.getMIDletAccess(midlet).destroyApp(true);
        Thread.sleep(200);
        start();
    }

    public static DisplayAccess display() {
        return MIDletBridge.getMIDletAccess(midlet).getDisplayAccess();
    }

    public static Displayable current() {
        return display().getCurrent();
    }

    public static Class<?> cls(String name) {
        try {
            // Passing true initializes the class if needed; a missing class becomes an unchecked
            // exception, which until treats as not ready.
            return Class.forName(name, true, midlet.getClass().getClassLoader());
        } catch (ClassNotFoundException e) {
            throw new RuntimeException(e);
        }
    }

    private static Field field(Class<?> c, String name) throws NoSuchFieldException {
        // Walks up the superclasses so inherited fields are found; the most derived declaration
        // wins, and setAccessible opens private ones.
        for (; c != null; c = c.getSuperclass()) {
            try {
                Field f = c.getDeclaredField(name);
                f.setAccessible(true);
                return f;
            } catch (NoSuchFieldException e) {
            }
        }
        throw new NoSuchFieldException(name);
    }

    /** A static field of the named class, or a field of its static instance. */
    public static Object get(String className, String name) {
        Class<?> c = cls(className);
        try {
            Field f = field(c, name);
            // A static field is read with a null target; otherwise the class's static field
            // "instance" supplies the object, so such classes must have one.
            return f.get(java.lang.reflect.Modifier.isStatic(f.getModifiers()) ? null : field(c, "instance").get(null));
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    public static Object get(Object target, String name) {
        try {
            // The lookup starts from the runtime class of target; a null target fails inside the
            // try and is rethrown unchecked.
            return field(target.getClass(), name).get(target);
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    public static void set(String className, String name, Object value) {
        try {
            // Writes with a null target, so only static fields can be set this way.
            field(cls(className), name).set(null, value);
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    public static Object call(Object target, String name, Object... args) {
        Class<?> c = target instanceof Class ? (Class<?>) target : target.getClass();
        // The first public method, inherited ones included, with this name and argument count is
        // invoked; argument types are not compared. A Class target means a static call with a null
        // receiver.
        for (Method m : c.getMethods()) {
            if (m.getName().equals(name) && m.getParameterCount() == args.length) {
                try {
                    return m.invoke(target instanceof Class ? null : target, args);
                } catch (Exception e) {
                    throw new RuntimeException(e);
                }
            }
        }
        throw new RuntimeException("no method " + name);
    }

    /** A field of the running GameScreen. */
    public static int screenInt(String name) {
        // The value goes through Number so a field of any numeric type is returned as an int.
        return ((Number) get(get("HighScoreCanvas", "gameState"), name)).intValue();
    }

    public static String text(int i) {
        return ((String[]) get("LocalizedMidlet", "texts"))[i];
    }

    /** Waits up to ten seconds for the condition. */
    public static void until(BooleanSupplier condition, String what) throws InterruptedException {
        // A RuntimeException from the condition, such as a field not set yet, counts as false and
        // the polling goes on.
        for (int i = 0; i < 200; i++) {
            try {
                if (condition.getAsBoolean()) {
                    return;
                }
            } catch (RuntimeException e) {
            }
            Thread.sleep(50);
        }
        throw new AssertionError("timed out waiting for " + what);
    }

    /** Presses and releases a key, as the host delivers it to the canvas. */
    public static void key(int code) throws InterruptedException {
        hold(code, 120);
    }

    public static void hold(int code, int millis) throws InterruptedException {
        display().keyPressed(code);
        Thread.sleep(millis);
        display().keyReleased(code);
        // The 60 ms after release keeps two quick key taps apart.
        Thread.sleep(60);
    }

    /** Runs a command on the current screen, as the host's soft keys do. */
    public static void command(String label) throws Exception {
        Displayable d = current();
        // getCommands is reached with getDeclaredMethod and setAccessible; it yields the screen's
        // commands as a Vector, and the first one with an exactly equal label runs.
        Method commands = Displayable.class.getDeclaredMethod("getCommands");
        commands.setAccessible(true);
        for (Object o : (java.util.Vector<?>) commands.invoke(d)) {
            Command c = (Command) o;
            if (c.getLabel().equals(label)) {
                display().commandAction(c, d);
                dispatched(label);
                return;
            }
        }
        throw new AssertionError("no command " + label + " on " + d.getTitle());
    }

    /** Selects the list item with this text, as the host does for an implicit list. */
    public static void choose(String item) throws InterruptedException {
        select(item);
        dispatched(item);
    }

    /**
     * Waits until the game thread has taken the queued command and, done with it, sleeps between
     * frames.
     */
    static void dispatched(String what) throws InterruptedException {
        // Done when pendingCommand is null and every thread with HighScoreCanvas.run on its stack
        // has a sleep method on top and no dispatchCommand frame. With no such thread allMatch
        // holds at once.
        until(() -> get("HighScoreCanvas", "pendingCommand") == null && Thread.getAllStackTraces().values().stream()
                .filter(s -> Arrays.stream(s).anyMatch(e -> e.getClassName().equals("HighScoreCanvas") && e.getMethodName().equals("run")))
                .allMatch(s -> s[0].getMethodName().startsWith("sleep")
                        && Arrays.stream(s).noneMatch(e -> e.getMethodName().equals("dispatchCommand"))), what);
    }

    public static List select(String item) throws InterruptedException {
        until(() -> current() instanceof List && indexOf((List) current(), item) >= 0, "item " + item);
        List list = (List) current();
        // The item is selected first so that SELECT_COMMAND, delivered as the host does for an
        // implicit list, acts on it.
        list.setSelectedIndex(indexOf(list, item), true);
        display().commandAction(List.SELECT_COMMAND, list);
        return list;
    }

    public static int indexOf(List list, String item) {
        for (int i = 0; i < list.size(); i++) {
            if (list.getString(i).equals(item)) {
                return i;
            }
        }
        // Returns -1 when no row matches; callers test for >= 0.
        return -1;
    }

    /** The texts the current form shows. */
    public static String formText() {
        Form form = (Form) current();
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < form.size(); i++) {
            Item item = form.get(i);
            // A StringItem gives its text, any other item its label, each followed by a newline,
            // so a form with one StringItem "x" gives "x\n".
            sb.append(item instanceof StringItem ? ((StringItem) item).getText() : item.getLabel()).append('\n');
        }
        return sb.toString();
    }

    /** The running level's GameScreen. */
    public static Object game() {
        return get("GameScreen", "instance");
    }

    public static Object hero() {
        return get(game(), "hero");
    }

    public static boolean flag(String name) {
        return (Boolean) get(game(), name);
    }

    /** The strings one paint of the program's canvas draws. */
    public static java.util.List<String> drawn() {
        java.util.List<String> strings = new java.util.ArrayList<>();
        // paint runs directly on the canvas with a Graphics that records only drawString; other
        // drawing does nothing and the clip reports a 240 by 320 area.
        call(get("HighScoreCanvas", "instance"), "paint", new Graphics() {
            public void drawString(String s, int x, int y, int anchor) {
                strings.add(s);
            }
            public void drawImage(Image image, int x, int y, int anchor) {}
            public void fillRect(int x, int y, int w, int h) {}
            public void setColor(int rgb) {}
            public void setFont(Font font) {}
            public void setClip(int x, int y, int w, int h) {}
            public void clipRect(int x, int y, int w, int h) {}
            public int getClipX() { return 0; }
            public int getClipY() { return 0; }
            public int getClipWidth() { return 240; }
            public int getClipHeight() { return 320; }
        });
        return strings;
    }

    /** Main menu: New game, then waits until level 0 runs. */
    public static void newGame() throws Exception {
        choose(text(1));
        // Waits for screen state 3, a finished init, a hero and the canvas on screen together.
        until(() -> screenInt("state") == 3 && !flag("needsInit") && hero() != null && current() == get("HighScoreCanvas", "instance"), "level");
    }

    /** Waits for this many frames of game time. */
    public static void frames(int n) throws InterruptedException {
        // Counts 50 ms of game time per frame. Example: n = 2 with lastFrameTime 1000 waits until
        // it reaches 1100.
        long end = (Long) get("HighScoreCanvas", "lastFrameTime") + 50L * n;
        until(() -> (Long) get("HighScoreCanvas", "lastFrameTime") >= end, n + " frames");
    }

    /** From the splash, a key opens the main menu. */
    public static void toMainMenu() throws Exception {
        // Waits until the splash timer passes 60 or a list already shows, then presses '5' until a
        // List is current.
        until(() -> screenInt("timer") > 60 || current() instanceof List, "splash");
        while (!(current() instanceof List)) {
            key('5');
        }
        until(() -> current() == get("HighScoreCanvas", "mainMenu"), "main menu");
    }
}
