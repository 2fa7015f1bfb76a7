import static org.junit.Assert.fail;

import java.io.ByteArrayOutputStream;
import java.io.OutputStream;
import java.io.PrintStream;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

/**
 * Starts the MIDlet once per JVM on MicroEmulator's headless device and drives it like a user:
 * key presses, waits on Game's private statics, and a record of every screen/match state seen.
 */
final class GameDriver {
    // MicroEmulator key codes
    static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, LSOFT = -6, RSOFT = -7;

    private static Game game;
    private static boolean booted;
    /** States seen from the start to the main menu. */
    static List<String> bootSeen = new ArrayList<String>();
    static String bootOutput = "";
    /** The title asked the sound question (dialog 30). */
    static boolean bootSoundQuestion;
    /** The copyright screen (3) showed its first text. */
    static boolean bootCopyrightFirst;
    /** "screenState/gameState" each time either changes. */
    private static final List<String> seen = new ArrayList<String>();
    private static final ByteArrayOutputStream log = new ByteArrayOutputStream();

    private GameDriver() {
    }

    /** Starts the MIDlet if needed and returns its canvas. */
    static synchronized Game start() {
        if (game != null) {
            return game;
        }
        PrintStream err = System.err;
        System.setErr(new PrintStream(new Tee(err, log), true));
        System.setOut(new PrintStream(new Tee(System.out, log), true));
        Thread t = new Thread(() -> {
            try {
                org.microemu.app.Headless.main(new String[]{"--rms", "memory", "--appclassloader", "system", "GloftBLOK",
                        "--propertiesjad", "src/main/resources/GloftBLOK.jad"});
            } catch (Throwable e) {
                e.printStackTrace();
            }
        });
        t.setDaemon(true);
        t.start();
        waitFor("canvas created", 20, () -> field(GloftBLOK.class, "canvas") != null);
        game = (Game) field(GloftBLOK.class, "canvas");
        Thread rec = new Thread(() -> {
            String last = "";
            while (true) {
                String now = get("screenState") + "/" + get("gameState");
                if (!now.equals(last)) {
                    synchronized (seen) {
                        seen.add(now);
                    }
                    last = now;
                }
                sleep(5);
            }
        });
        rec.setDaemon(true);
        rec.start();
        return game;
    }

    // ---- reflection ----

    static Object field(Class<?> c, String name) {
        try {
            Field f = c.getDeclaredField(name);
            f.setAccessible(true);
            return f.get(null);
        } catch (Exception e) {
            throw new AssertionError("no field " + name, e);
        }
    }

    static Object get(String name) {
        return field(Game.class, name);
    }

    static int i(String name) {
        return ((Number) get(name)).intValue();
    }

    static boolean b(String name) {
        return (Boolean) get(name);
    }

    static void set(String name, Object value) {
        try {
            Field f = Game.class.getDeclaredField(name);
            f.setAccessible(true);
            f.set(null, value);
        } catch (Exception e) {
            throw new AssertionError("no field " + name, e);
        }
    }

    /** Calls a static method of Game by name (first one with that many arguments). */
    static Object call(String name, Object... args) {
        for (Method m : Game.class.getDeclaredMethods()) {
            if (m.getName().equals(name) && m.getParameterTypes().length == args.length) {
                try {
                    m.setAccessible(true);
                    return m.invoke(null, args);
                } catch (java.lang.reflect.InvocationTargetException e) {
                    throw new AssertionError(name + " threw " + e.getCause(), e.getCause());
                } catch (Exception e) {
                    throw new AssertionError(e);
                }
            }
        }
        throw new AssertionError("no method " + name);
    }

    /** A pixel (0xRRGGBB) of the device's screen as last painted. */
    static int pixel(int x, int y) {
        java.awt.image.BufferedImage screen = (java.awt.image.BufferedImage) ((org.microemu.device.j2se.J2SEMutableImage)
                org.microemu.device.DeviceFactory.getDevice().getDeviceDisplay().getDisplayImage()).getImage();
        return screen.getRGB(x, y) & 0xffffff;
    }

    static int screen() {
        return i("screenState");
    }

    static int match() {
        return i("gameState");
    }

    /** String id of the selected list item. */
    static int selectedId() {
        return ((int[]) get("itemCodes"))[i("selectedMenuItem")] & 0xfffffff;
    }

    /** A yes/no dialog is up. */
    static boolean dialogUp() {
        return b("overlayShown") && i("dialogMode") == 1;
    }

    // ---- waiting ----

    static void sleep(int ms) {
        try {
            Thread.sleep(ms);
        } catch (InterruptedException e) {
            throw new AssertionError(e);
        }
    }

    static void waitFor(String what, int seconds, BooleanSupplier cond) {
        long end = System.currentTimeMillis() + seconds * 1000L;
        while (System.currentTimeMillis() < end) {
            try {
                if (cond.getAsBoolean()) {
                    return;
                }
            } catch (RuntimeException e) {
                // not ready yet
            }
            sleep(50);
        }
        fail("timed out after " + seconds + " s waiting for " + what + "; " + where());
    }

    static void waitScreen(int state, int seconds) {
        waitFor("screenState " + state, seconds, () -> screen() == state);
        sleep(200); // let the state run its enter message and fade in
    }

    static void waitMatch(int state, int seconds) {
        waitFor("gameState " + state + " in the match", seconds, () -> screen() == 16 && match() == state);
    }

    /** Where the game stands, the states seen since the last mark and any exception printed. */
    static String where() {
        StringBuilder s = new StringBuilder();
        try {
            s.append("screenState=").append(get("screenState")).append(" gameState=").append(get("gameState"))
                    .append(" dialog=").append(dialogUp()).append(" loopStatus=").append(get("loopStatus"));
        } catch (AssertionError e) {
            s.append(e.getMessage());
        }
        s.append(" seen=").append(seen());
        String out = output();
        int at = out.indexOf("Exception");
        if (at < 0) {
            at = out.indexOf("Error");
        }
        if (at >= 0) {
            int from = out.lastIndexOf('\n', at) + 1;
            s.append("\nprinted: ").append(out, from, Math.min(out.length(), from + 600));
        }
        return s.toString();
    }

    /** Starts a fresh record of seen states and printed output. */
    static void mark() {
        synchronized (seen) {
            seen.clear();
            seen.add(screen() + "/" + match());
        }
        synchronized (log) {
            log.reset();
        }
    }

    /** Fails if a stack trace through the game's own classes was printed since the last mark. */
    static void assertNoGameException() {
        assertNoGameException(output());
    }

    static void assertNoGameException(String printed) {
        StringBuilder found = new StringBuilder();
        for (String block : printed.split("\n(?=\\S)")) {
            boolean device = block.contains("javax.sound") || block.contains("MediaException") || block.contains("Midi");
            String[] lines = block.split("\n", 3);
            String head = lines.length > 1 ? lines[0] + "\n" + lines[1] : block;
            if (!device && found.indexOf(head) < 0 && found.length() < 2500
                    && block.matches("(?s).*\tat (Game|Board|CellGrid|Unit|Renderer|AnimationPlayer|GloftBLOK)\\..*")) {
                found.append(block, 0, Math.min(block.length(), 700)).append('\n');
            }
        }
        if (found.length() > 0) {
            fail("exceptions printed during the job (" + where().replaceAll("(?s)\nprinted:.*", "") + "):\n" + found);
        }
    }

    static List<String> seen() {
        synchronized (seen) {
            return new ArrayList<String>(seen);
        }
    }

    static boolean sawScreen(int state) {
        for (String s : seen()) {
            if (s.startsWith(state + "/")) {
                return true;
            }
        }
        return false;
    }

    static boolean sawMatch(int state) {
        return seen().contains("16/" + state);
    }

    static String output() {
        synchronized (log) {
            return log.toString();
        }
    }

    // ---- keys ----

    /** One press and release; the game reads keys once per 62 ms frame. */
    static void key(int code) {
        game.keyPressed(code);
        sleep(120);
        game.keyReleased(code);
        sleep(120);
    }

    static void keys(int... codes) {
        for (int c : codes) {
            key(c);
        }
    }

    /** Moves the list selection down until item id is selected, then fires. */
    static void choose(int id) {
        int n = i("itemCount");
        for (int k = 0; k <= n && selectedId() != id; k++) {
            key(DOWN);
        }
        if (selectedId() != id) {
            fail("item " + id + " not in the list " + items() + "; " + where());
        }
        key(FIRE);
    }

    static List<Integer> items() {
        List<Integer> l = new ArrayList<Integer>();
        int[] codes = (int[]) get("itemCodes");
        for (int k = 0; k < i("itemCount"); k++) {
            l.add(codes[k] & 0xfffffff);
        }
        return l;
    }

    /** Answers the yes/no dialog: first option (dialogAnswer 1) or second (dialogAnswer 0). */
    static void answer(boolean first) {
        waitFor("a dialog", 5, GameDriver::dialogUp);
        sleep(300);
        int want = first ? 1 : 0;
        for (int k = 0; k < 2 && i("dialogAnswer") != want; k++) {
            key(DOWN);
        }
        key(FIRE);
        waitFor("dialog closed", 5, () -> !dialogUp());
    }

    /** Confirms the loading screen once it is done (with the sprites loaded it waits for 5). */
    static void passLoading(int seconds) {
        long end = System.currentTimeMillis() + seconds * 1000L;
        while (screen() == 5 && System.currentTimeMillis() < end) {
            key(FIRE); // read as a press only once loading has finished; then keys are cleared
            sleep(300);
        }
        if (screen() == 5) {
            fail("loading screen did not finish in " + seconds + " s; " + where());
        }
    }

    // ---- whole paths ----

    /** Boots through logo, loading, title (sound question answered 'no') to the main menu. */
    static void boot() {
        start();
        if (booted) {
            return;
        }
        booted = true;
        waitFor("loading screen after the logo", 15, () -> screen() == 5);
        passLoading(20);
        waitFor("title", 15, () -> {
            if (screen() == 3 && ((String[]) get("copyrightTexts"))[0].equals(get("currentText"))) {
                bootCopyrightFirst = true;
            }
            return screen() == 4;
        });
        long end = System.currentTimeMillis() + 3000;
        while (!dialogUp() && System.currentTimeMillis() < end) {
            sleep(50);
        }
        if (dialogUp()) {
            bootSoundQuestion = i("overlayTextId") == 30;
            answer(false); // sound question (dialog 30): 'no'
        }
        sleep(300);
        key(FIRE);
        waitScreen(7, 10);
        bootSeen = seen();
        bootOutput = output();
    }

    /** Brings the game back to the main menu the way a user would, else forces it. */
    static void toMainMenu() {
        boot();
        mark();
        if (i("loopStatus") < 0) {
            fail("the game's main loop has ended (maxFrames < 0) in an earlier job; " + where());
        }
        for (int tries = 0; tries < 4 && screen() != 7; tries++) {
            if (dialogUp()) {
                answer(false);
            } else if (screen() == 16) {
                key(LSOFT);
                sleep(500);
            } else if (screen() == 11) {
                choose(31);
                answer(true);
                sleep(500);
            } else if (screen() == 5) {
                passLoading(20);
            } else {
                key(RSOFT);
                sleep(800);
            }
        }
        if (screen() != 7) {
            // The user path failed (the test that left it reports why): force the menu. Out of a
            // match it goes through the leaving load (style 3), which puts the menu strings back.
            boolean inMatch = Game.players != null && screen() != 8 && screen() != 10 && screen() != 19
                    && screen() != 20 && screen() != 21 && screen() != 30 && screen() != 31 && screen() != 32
                    && screen() != 33 && screen() != 41 && screen() != 42 && screen() != 44;
            set("overlayShown", false);
            set("pendingResult", false);
            set("fadeOutAction", 0);
            set("nextState", 7);
            if (inMatch) {
                set("loadingStyle", 3);
            }
            set("mode", inMatch ? 5 : 7);
            set("screenChangePending", true);
            if (inMatch) {
                waitFor("leaving load", 10, () -> screen() == 5);
                passLoading(20);
            }
        }
        waitScreen(7, 10);
        sleep(300);
        mark();
    }

    private static final class Tee extends OutputStream {
        private final OutputStream a;
        private final OutputStream b;

        Tee(OutputStream a, OutputStream b) {
            this.a = a;
            this.b = b;
        }

        @Override
        public void write(int c) throws java.io.IOException {
            a.write(c);
            synchronized (b) {
                b.write(c);
            }
        }

        @Override
        public void write(byte[] buf, int off, int len) throws java.io.IOException {
            a.write(buf, off, len);
            synchronized (b) {
                b.write(buf, off, len);
            }
        }
    }
}
