/*
 * Intro scene: load runs in steps that load two images and start music when sound is enabled, then
 * paint draws a background and a title sliding right 3 px per frame, and switches to scene 4 once
 * the title leaves the screen or key -6 is pressed.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class IntroScreen extends Screen {
	
	private Image[] images = null;
	private int slideX = 0;          
	public IntroScreen(GameCanvas gameCanvas) {
		super.canvas = gameCanvas;
	}

	public final boolean load() {
		// Each call advances stage by one: images load at stage 4 and sound at 8, and the call at
		// stage 16 returns true without advancing, so every later call also reports done.
		switch (super.stage) {
		case 4:
			images = new Image[2];
			images[0] = GraphicsUtil.loadImage("/intro/introBack.png");
			images[1] = GraphicsUtil.loadImage("/intro/introText.png");
			break;
		case 8:
			GameConfig.soundPlayer.soundName = "4.mid";
			if (GameConfig.soundEnabled) {
				GameConfig.soundPlayer.play(0, -1);
				GameConfig.soundPlayer.start();
			}
			break;
		case 16:
			return true;
		default:
			break;
		}
		super.stage++;
		return false;
	}

	public final void keyPressed(int keyEvent) {
		switch (keyEvent) {
		case -6:
			super.canvas.switchScene(4);
			break;
		default:
			break;
		}
	}

	public final void keyReleased(int keyEvent) {

	}

	public final void paint(Graphics graphics) {
		graphics.drawImage(images[0], 0, 0, 20);    // 背景


		// Anchor 24 puts the image's right edge at slideX, so the title enters from the left.
		graphics.drawImage(images[1], slideX, 30, 24);    // 标题滑行
		
		graphics.setColor(16777215);

		graphics.drawString("进入游戏", 2, GameConfig.screenHeight - 2, 36);
		slideX += 3;
		// Equivalent to the title's left edge, slideX minus its width, passing the screen width.
		if(slideX > GameConfig.screenWidth+images[1].getWidth()){
			super.canvas.switchScene(4);
		}
	}

	public final void update() {

	}

	public final void resume() {

	}

	/**
	 * Assumes load reached stage 4; before that images is null.
	 */
	public final void dispose() {
		for (int i = 0; i < images.length; i++) {
			images[i] = null;
		}
		images = null;
		GameConfig.soundPlayer.stop();
	}
}
