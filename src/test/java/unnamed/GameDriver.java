package unnamed;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.function.BooleanSupplier;

import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/**
 * Test helper: starts controller.GameMIDlet in MicroEmulator's Headless mode (one game a JVM) and
 * reaches the running game through the MIDlet's own class loader.
 */
final class GameDriver {
    private static ClassLoader loader;

    static synchronized void start() {
        if (loader != null)
            return;
        Thread t = new Thread(() -> Headless.main(new String[] {"--appclasspath", "target/classes", "--rms", "memory", "--resizableDevice", "240", "320", "controller.GameMIDlet"}));
        t.setDaemon(true);
        t.start();
        waitFor("the MIDlet", () -> MIDletBridge.getCurrentMIDlet() != null, 20000);
        loader = MIDletBridge.getCurrentMIDlet().getClass().getClassLoader();
        waitFor("the canvas", () -> get("controller.GameMIDlet", "canvas") != null, 20000);
    }

    static Class<?> type(String name) {
        try {
            return Class.forName(name.indexOf('.') < 0 ? "unnamed." + name : name, true, loader);
        } catch (ClassNotFoundException e) {
            throw new AssertionError(e);
        }
    }

    private static Field field(Class<?> c, String name) throws NoSuchFieldException {
        for (; c != null; c = c.getSuperclass()) {
            try {
                Field f = c.getDeclaredField(name);
                f.setAccessible(true);
                return f;
            } catch (NoSuchFieldException e) {
                // look in the superclass
            }
        }
        throw new NoSuchFieldException(name);
    }

    /** A static field of a game class (a String names the class) or a field of a game object. */
    static Object get(Object owner, String name) {
        try {
            return owner instanceof String ? field(type((String) owner), name).get(null) : field(owner.getClass(), name).get(owner);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    static int getInt(Object owner, String name) {
        return ((Number) get(owner, name)).intValue();
    }

    static void set(Object owner, String name, Object value) {
        try {
            if (owner instanceof String)
                field(type((String) owner), name).set(null, value);
            else
                field(owner.getClass(), name).set(owner, value);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    /** Calls a method by name on a game object, or a static one when owner is a class name. */
    static Object call(Object owner, String name, Object... args) {
        Class<?> c = owner instanceof String ? type((String) owner) : owner.getClass();
        for (; c != null; c = c.getSuperclass())
            for (Method m : c.getDeclaredMethods())
                if (m.getName().equals(name) && m.getParameterCount() == args.length) {
                    try {
                        m.setAccessible(true);
                        return m.invoke(owner instanceof String ? null : owner, args);
                    } catch (ReflectiveOperationException e) {
                        throw new AssertionError(e);
                    }
                }
        throw new AssertionError("no method " + name);
    }

    /** How many of an item the bag holds (GameMenu.countItem). */
    static int count(int item) {
        return (Integer) call("GameMenu", "countItem", item);
    }

    static Object canvas() {
        return get("controller.GameMIDlet", "canvas");
    }

    static Object scene() {
        return get("GameCanvas", "currentScene");
    }

    static String sceneName() {
        Object s = scene();
        return s == null ? null : s.getClass().getSimpleName();
    }

    /** Presses and releases one key, once the game thread has taken the one before it. */
    static void key(int code) {
        waitFor("the game to take the last key", () -> !(Boolean) get("GameCanvas", "keyPending"), 5000);
        synchronized (GameDriver.class) {
            call(canvas(), "keyPressed", code);
        }
        waitFor("the game to take key " + code, () -> !(Boolean) get("GameCanvas", "keyPending"), 5000);
        call(canvas(), "keyReleased", code);
    }

    /** Holds a key until `moved` holds (at most 400 ms), so that a walk takes one step a press. */
    static void hold(int code, BooleanSupplier moved) {
        waitFor("the game to take the last key", () -> !(Boolean) get("GameCanvas", "keyPending"), 5000);
        call(canvas(), "keyPressed", code);
        long end = System.currentTimeMillis() + 400;
        while (!moved.getAsBoolean() && System.currentTimeMillis() < end)
            sleep(5);
        call(canvas(), "keyReleased", code);
        waitFor("the game to take key " + code, () -> !(Boolean) get("GameCanvas", "keyPending"), 5000);
    }

    static void keys(int... codes) {
        for (int code : codes)
            key(code);
    }

    static void waitFor(String what, BooleanSupplier done, long millis) {
        long end = System.currentTimeMillis() + millis;
        while (!done.getAsBoolean()) {
            if (System.currentTimeMillis() > end)
                throw new AssertionError("timed out waiting for " + what);
            sleep(20);
        }
    }

    static void waitScene(String name) {
        waitFor("scene " + name, () -> name.equals(sceneName()), 20000);
    }

    static void sleep(long millis) {
        try {
            Thread.sleep(millis);
        } catch (InterruptedException e) {
            throw new AssertionError(e);
        }
    }

    /** From the start to the main menu: the sound prompt is answered with F1 (yes) or F2 (no). */
    static void toMainMenu(boolean sound) {
        start();
        waitFor("the sound prompt", () -> sceneName().equals("SplashScreen") && getInt(scene(), "splashStage") == -50, 20000);
        key(sound ? -6 : -7);
        waitScene("MainMenuScreen");
        waitFor("the menu", () -> getInt(scene(), "screenState") == 6, 20000);
    }

    // ---- the walking map

    static Object hero() {
        return ((Object[]) get("MapScene", "heroes"))[0];
    }

    static int heroX() {
        return getInt(hero(), "mapX");
    }

    static int heroY() {
        return getInt(hero(), "mapY");
    }

    /** Presses an arrow key n times (-1 up, -2 down, -3 left, -4 right). */
    static void walk(int arrow, int n) {
        for (int i = 0; i < n; i++) {
            int x = heroX(), y = heroY();
            hold(arrow, () -> heroX() != x || heroY() != y || getInt("MapScene", "state") != 0);
        }
    }

    /** Walks with one arrow until `done` holds, at most n steps. */
    static void walkUntil(int arrow, BooleanSupplier done, int n) {
        for (int i = 0; i < n && !done.getAsBoolean(); i++)
            walk(arrow, 1);
    }

    static void waitMap(int map) {
        waitScene("MapScene");
        waitFor("map " + map, () -> getInt("GameConfig", "mapNumber") == map && "MapScene".equals(sceneName())
            && getInt("MapScene", "state") == 0 && get("GameCanvas", "nextScene") == null, 20000);
    }

    /** From the main menu through the intro (skipped with F1) to walking on the first map. */
    static void newGame() {
        toMainMenu(false);
        key(-6);
        waitScene("IntroScreen");
        key(-6);
        waitMap(2);
    }

    /** Paints the current scene once on a 240x320 off-screen image in the test thread, so that a
     *  fault in paint (which the game thread only prints) fails the test. */
    static void paintOnce() {
        Object image = call("javax.microedition.lcdui.Image", "createImage", 240, 320);
        call(scene(), "paint", call(image, "getGraphics"));
    }

    // ---- battles (ResultScene)

    /** From a new game to map 3, the field: east out of map 2, then north through the city. */
    static void toField() {
        newGame();
        walkUntil(-2, () -> heroY() >= 264, 60);
        walkUntil(-4, () -> getInt("GameConfig", "mapNumber") == 1, 120);
        waitMap(1);
        walkUntil(-4, () -> heroX() >= 10 * 24 + 12, 80);
        walkUntil(-1, () -> getInt("GameConfig", "mapNumber") == 3, 80);
        waitMap(3);
    }

    static int battle(String name) {
        return getInt("ResultScene", name);
    }

    static String text() {
        char[] chars = (char[]) get("SceneManager", "textChars");
        return chars == null ? null : new String(chars);
    }

    /** Walks west along map 3's entry row to the sword master, who speaks and starts his fight
     * (opcodes 23 and 24 fade into it, opcode 25 hands it over). */
    static void toMastersFight() {
        walkUntil(-3, () -> getInt("MapScene", "state") == 1, 80);
        waitFor("the master's words", () -> "年轻人，和我过几招吧！".equals(text()), 10000);
        long end = System.currentTimeMillis() + 30000;
        while (getInt("MapScene", "phase") == 0 && System.currentTimeMillis() < end) {
            if (getInt("MapScene", "state") == 1 && !(Boolean) get("MapScene", "transitioning"))
                key(-5);
            sleep(50);
        }
        waitFor("the scripted fight", () -> getInt("MapScene", "state") == 4 && getInt("MapScene", "phase") == 4, 20000);
    }

    /** Waits for the hero's turn (or the end of the fight) and gives a command from the wheel:
     * 0 attack (the first enemy offered), 1 the first skill (on the first enemy offered), 2 guard.
     * Returns false when the fight is over. */
    static boolean command(int entry) {
        waitFor("the hero's turn", () -> getInt("MapScene", "phase") != 4 || battle("state") == 14 || battle("state") == 16
            || !(Boolean) get("MapScene", "transitioning") && battle("state") == 0 && !(Boolean) get("ResultScene", "enemyTurn"), 60000);
        if (getInt("MapScene", "phase") != 4 || battle("state") == 14 || battle("state") == 16)
            return false;
        key(-5);
        waitFor("the command wheel", () -> battle("state") == 1, 10000);
        for (int i = 0; i < entry; i++) {
            key(-4);
            waitFor("the wheel to turn", () -> battle("state") == 1, 10000);
        }
        key(-5);
        if (entry != 2)
            key(-5);
        if (entry == 1)
            key(-5);
        return true;
    }

    /** Through the result screen, confirming level-up popups, until the fight's picture is gone. */
    static void throughResults() {
        long end = System.currentTimeMillis() + 60000;
        while (getInt("MapScene", "phase") == 4) {
            if (battle("state") == 14 && battle("levelUpPhase") == 4)
                key(-5);
            sleep(50);
            if (System.currentTimeMillis() > end)
                throw new AssertionError("the result screen does not end");
        }
    }
}
