/*
 * Shows a loading image with a progress bar while scenes are swapped. GameCanvas.switchScene
 * resets it through load and makes it current. update releases the old scene and drives
 * GameCanvas.nextScene's load, and paint makes that scene current once loading has finished.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class LoadingScene extends Screen {
    public LoadingScene(GameCanvas presentCanvas) {
        super();
        canvas = presentCanvas;
    }

    public final void keyPressed(int keycode) {
    }

    public final void keyReleased(int keycode) {
    }

    /**
     * Called each frame: on the third call the previous scene is freed, then the next scene is
     * loaded each frame until it reports ready.
     */
    public final void update() {
        ++progress;
        if(progress == 3 && !switching) {
            // Clears pressed keys so input from the old scene does not carry over.
            KeyState.pressedKeys = 0;
            switching = true;
            if(GameCanvas.previousScene != null) {
                GameCanvas.previousScene.dispose();
                GameCanvas.previousScene = null;
                System.gc();
            }
        }
        else if(switching && GameCanvas.nextScene != null && GameCanvas.nextScene.load()) {
            loadDone = true;
        }
    }

    public final void resume() {
    }

    public final boolean load() {
        progress = 0;
        loadDone = false;
        switching = false;
        loadingImage = GraphicsUtil.loadImage("/loading.png");
        return true;
    }

    public final void paint(Graphics g) {
        g.drawImage(loadingImage, 0, 0, 0);
        g.setColor(6629888);
        // The bar grows 8 pixels per frame from x 33.
        g.fillRect(33, 279, progress * 8, 6);
        g.setColor(16764016);
        g.drawLine(33, 280, 32 + (progress * 8), 280);
        g.setColor(16729088);
        g.drawLine(33, 283, 32 + (progress * 8), 283);
        // The swap happens after this frame's bar is drawn, so the next loop pass updates the new
        // scene.
        if(loadDone) {
            loadDone = false;
            switching = false;
            GameCanvas.currentScene = GameCanvas.nextScene;
            GameCanvas.nextScene = null;
            loadingImage = null;
        }
    }

    public final void dispose() {
    }

    private Image loadingImage = null;
    private int progress = 0;
    private boolean switching = false;
    private boolean loadDone = false;
}
