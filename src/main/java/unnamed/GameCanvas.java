/*
 * Runs the game on its own thread as a fixed-rate loop. Each pass hands at most one buffered key
 * press to the current scene, updates that scene and repaints it synchronously. Scenes are held in
 * static fields shared with LoadingScene. switchScene makes the loading scene current, records the
 * outgoing scene in previousScene and the target scene in nextScene; the loading scene later frees
 * the first and installs the second. When the system hides the canvas, the loop pauses and sound
 * stops, and a prompt is drawn until a key or touch arrives.
 */
package unnamed;

import controller.GameMIDlet;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

public final class GameCanvas extends Canvas implements Runnable {
    public static Screen currentScene = null;
    public static Screen nextScene = null;
    public static Screen previousScene = null;
    public Screen loadingScene = null;
    private GameMIDlet midlet = null;
    private boolean paused = false;
    private boolean running = false;
    private Thread gameThread = null;
    /**
     * The event thread sets this in keyPressed, and the game loop clears it after delivering
     * lastKey. While it is set, further presses are dropped. Because it starts true, the first
     * frame passes key code 0 to the first scene.
     */
    public static boolean keyPending = true;
    public static int lastKey = 0;
    /**
     * Target frame length in milliseconds; frameTime holds how long the last unpaused frame took.
     */
    private int frameDelay = 80;
    public long frameTime = 0;

    public GameCanvas(GameMIDlet midlet) {
        super();
        setFullScreenMode(true);
        this.midlet = midlet;
        loadingScene = new LoadingScene(this);
        currentScene = new SplashScreen(this);
        currentScene.load();
        gameThread = new Thread(this);
        gameThread.start();
    }

    private static void renderScene(Graphics g) {
        g.setFont(GraphicsUtil.font);
        currentScene.paint(g);
    }

    private static void updateScene() {
        currentScene.update();
    }

    /**
     * While paused, any key only resumes: sound restarts and the scene's resume runs, but the key
     * itself is not passed on.
     */
    public final void keyPressed(int keyCode) {
        if (paused) {
            paused = false;
            if (GameConfig.soundEnabled) {
                GameConfig.soundPlayer.play(0, -1);
                GameConfig.soundPlayer.start();
            }
            currentScene.resume();
        }
        else if (!keyPending) {
            KeyState.press(keyCode);
            lastKey = keyCode;
            keyPending = true;
        }
    }

    public final void keyReleased(int keyCode) {
        if (!paused) {
            KeyState.release(keyCode);
            currentScene.keyReleased(keyCode);
        }
    }

    /**
     * The loading scene is loaded first so its counters and flags are reset before it becomes
     * current. Codes 3 and 9 both give a main menu, and an unknown code makes nextScene the
     * loading scene itself.
     */
    public final void switchScene(int targetScene) {
        loadingScene.load();
        previousScene = currentScene;
        currentScene = loadingScene;
        nextScene = createScene(targetScene);
    }

    private Screen createScene(int targetScene) {
        switch (targetScene) {
            case 1: {
                return new SplashScreen(this);
            }
            case 3: {
                return new MainMenuScreen(this);
            }
            case 4: {
                return new MapScene(this);
            }
            case 7: {
                return new IntroScreen(this);
            }
            case 9: {
                return new MainMenuScreen(this);
            }
            default: {
                return loadingScene;
            }
        }
    }

    public final void showNotify() {
    }

    public final void hideNotify() {
        paused = true;
        if (GameConfig.soundEnabled) {
            GameConfig.soundPlayer.stop();
        }
    }

    public final void pointerPressed(int x, int y) {
        if (!paused) {
            // Touches in the bottom-left or bottom-right 40-pixel corner act as key codes -6 and
            // -7; on a 240x320 screen that means y > 280 with x < 40 or x > 200. Other touches are
            // ignored.
            if ((x < 40) && (y > GameConfig.screenHeight - 40)) {
                keyPressed(-6);
            }
            else if ((x > GameConfig.screenWidth - 40) && (y > GameConfig.screenHeight - 40)) {
                keyPressed(-7);
            }
        }
        else {
            // A touch while paused only unpauses; it does not call the scene's resume, and it
            // restarts the player only when music is on and effects are off.
            paused = false;
            if (!GameConfig.sfxEnabled && GameConfig.musicEnabled && GameConfig.soundPlayer != null) {
                GameConfig.soundPlayer.start();
            }
        }
    }

    private void openUrl(String url) {
        try {
            midlet.platformRequest(url);
        }
        catch (Exception e) {
            e.printStackTrace();
        }
    }

    public final void openWebsite() {
        openUrl("http://games.example");
    }

    public final void run() {
        running = true;
        long startTime = 0;
        // Each pass lasts at least frameDelay: a 30 ms frame sleeps 50 ms, and an 80 ms frame does
        // not sleep. While paused, the last frameTime is reused for the sleep.
        while (running) {
            startTime = System.currentTimeMillis();
            if (!paused) {
                if (keyPending) {
                    currentScene.keyPressed(lastKey);
                    keyPending = false;
                }
                updateScene();
                repaintNow();
                frameTime = System.currentTimeMillis() - startTime;
            }
            if (frameDelay - frameTime > 0) {
                try {
                    Thread.sleep(frameDelay - frameTime);
                }
                catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
        midlet.notifyDestroyed();
    }

    public final void stop() {
        running = false;
    }

    private void repaintNow() {
        // serviceRepaints blocks until paint has run, so each frame's paint, including a scene
        // swap done there, finishes before the next update.
        repaint(0, 0, GameConfig.screenWidth, GameConfig.screenHeight);
        serviceRepaints();
    }

    public final void paint(Graphics g) {
        g.setClip(0, 0, 240, 320);
        g.setColor(0);
        g.fillRect(0, 0, 240, 320);
        renderScene(g);
        // The pause overlay blanks the scene and draws a centred 160x30 box. Anchor 17 centres the
        // text horizontally at its top edge.
        if (paused) {
            g.setClip(0, 0, GameConfig.screenWidth, GameConfig.screenHeight);
            g.setColor(0);
            g.fillRect(0, 0, GameConfig.screenWidth, GameConfig.screenHeight);
            GraphicsUtil.drawFilledBox(g, 3612693, 7222802, 16774789, 10047029, GameConfig.screenCenterX - 80, GameConfig.screenCenterY - 15, 160, 30);
            g.setFont(GraphicsUtil.font);
            g.setColor(16774789);
            g.drawString("请按任意键", GameConfig.screenCenterX, GameConfig.screenCenterY - 10, 17);
        }
    }
}
