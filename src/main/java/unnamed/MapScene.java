/*
 * Runs the field map and the world map between cities. It switches among field walking, scripted
 * scenes, menus, crafting, the shop, fights and the world map through the static state and phase
 * codes that keyPressed, update and paint all read. load is called repeatedly with a rising stage,
 * reading a save record or starting fresh, then building the map, party, chasers, exit arrows and
 * the sorted sprite list until it returns true. Scene changes go through transitioning and
 * fadeStep: paint blacks the screen and advances the step, and update does the loading for that
 * step and hands it back. The static initializer reads the experience, mission name, skill,
 * monster and smelting tables once.
 */
package unnamed;

import controller.GameMIDlet;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class MapScene extends Screen {
	/**
	 * Filled by loadExpreTable with seven shorts per entry. expreNames holds two strings per
	 * entry, and the second always ends in an appended full-width comma.
	 */
	public static short[][] expreStats = null;
	public static String[][] expreNames = null;

	/**
	 * One byte per mission, read from the mission table or from a save record. Indexes 11 to 20
	 * also act as the ten world map city flags: 0 refuses entry, 1 shows an alert marker, and any
	 * value of 1 or more lets the player enter. refreshMonsters hides map objects whose flag is 5.
	 */
	public static byte[] missionFlags = null;

	/**
	 * Six strings per mission, filled once by loadMissionList.
	 */
	public static String[] missionList = null;

	/**
	 * Seven columns per skill; the first two come from single bytes and the rest from shorts.
	 */
	public static short[][] skillStats = null;
	public static String[] skillNames = null;

	/**
	 * Names and stat rows are read with separate counts, so their lengths can differ; each stat
	 * row has eleven shorts.
	 */
	public static short[][] bugbearStats = null;
	public static String[] bugbearNames = null;
	public static String[] heroNames = {"周武龙", "张宇真", "史青"};

	/**
	 * Eight raw bytes per smelting recipe, as read by loadSmeltList.
	 */
	public static byte[][] smeltList = null;

	/**
	 * Routes a key press by state and drops presses while a fade runs. Every accepted press sets
	 * needRedraw, so the world map hero restarts its walking animation on its next move.
	 */
	public final void keyPressed(int key) {
		if (transitioning) return;

		needRedraw = true;

		switch (state) {
			case 0 -> {
				switch (key) {
					// Key code 49 is the 1 key; it opens the crafting screen at its first menu.
					case 49 -> {
						CraftScreen.menuState = 1;
						CraftScreen.cursor = 0;
						state = 6;
					}
					// This soft key opens the game menu on its first page.
					case -6 -> {
						GameMenu.focusIndex = 0;
						GameMenu.subMode = 0;
						GameMenu.mode = 6;
						state = 3;
					}
					// The right soft key opens the menu straight on the missions screen.
					case -7 -> {
						GameMenu.focusIndex = 0;
						GameMenu.subMode = 2;
						GameMenu.mode = 6;
						state = 3;
					}
				}
			}
			case 1 -> SceneManager.handleInput(key);
			case 3 -> GameMenu.handleKey(key);
			case 8 -> menuScene.onKey(key);
			case 4 -> ResultScene.handleKey(key);
			// On the world map only the select key is handled; it either enters the city under the
			// hero or shows the refusal box.
			case 5 -> {
				switch (KeyState.normalize(key)) {
					case -5 -> {
						if (currentCity == -1) break;
						// The first select on a locked city shows the message and returns so the
						// box stays up. The next key press reaches the clearing line below and
						// closes the box without entering.
						if (message.equals("") && missionFlags[currentCity + 11] == 0) {
							message = "不可以进入";
							return;
						}
						if (missionFlags[currentCity + 11] >= 1) {
							// Columns 4 and 5 of the city rectangle are the map number and entry
							// point handed to the field scene.
							GameConfig.mapNumber = cityRects[currentCity][4];
							GameConfig.entryPoint = cityRects[currentCity][5];
							canvas.switchScene(4);
						}
					}
				}
				// Any key that did not return above clears the world map message.
				message = "";
				return;
			}
			case 6 -> CraftScreen.handleKey(key);
			case 7 -> ShopPanel.onKey(key);
		}

	}

	/**
	 * Key released handler.
	 */
	public final void keyReleased(int key) {
		if (transitioning) return;

		needRedraw = true;

		switch (state) {
			case 0 -> {
			}
			case 1 -> SceneManager.handleRelease(key);
			case 8 -> menuScene.onKeyReleased(key);
		}
	}

	/**
	 * phase picks the base layer (field, fight, world map or menu scene) and state picks any
	 * overlay drawn on top. The fade block draws last so it covers everything.
	 */
	public final void paint(Graphics g) {
		switch (phase) {
			case 0 -> {
				// For the shake, choiceValues[3] counts painted frames. On odd counts the whole
				// field is offset by choiceValues[0] and choiceValues[1], so the map jumps back
				// and forth every other frame.
				if (SceneManager.shakeEnabled && ++SceneManager.choiceValues[3] % 2 != 0) g.translate(SceneManager.choiceValues[0], SceneManager.choiceValues[1]);
				MapSystem.drawMap(g);

				// Exit arrows are hidden while a scripted scene plays.
				if (state != 1 && exitArrows != null) {
					for (int i = 0; i < exitArrows.length; i++) {
						if (exitArrows[i] != null) {
							exitArrows[i].nextFrame();
							exitArrows[i].update();
							exitArrows[i].draw(g);
						}
					}
				}

				// updateSprites keeps sprites sorted by Y, so drawing in array order puts lower
				// sprites in front. drawFrontTiles after each sprite repaints foreground tiles
				// over it.
				for (int i = 0; i < sprites.length; i++) {
					// load gives chasers ids from 300 up, so this check hides them during a
					// scripted scene while heroes and map objects stay.
					if (sprites[i].visible && sprites[i].active && (sprites[i].id < 300 || state != 1)) {
						if (sprites[i].missionMark != 0) {
							// missionMark 1 to 3 selects mark animation 0 to 2. It is drawn 48
							// pixels above the sprite and stepped by the shared frame counter.
							missionStateSprite.setAnimation(sprites[i].missionMark - 1);
							missionStateSprite.setFrame(frameCounter);
							missionStateSprite.drawAt(g, sprites[i].posX, sprites[i].posY - 48);
						}

						sprites[i].draw(g);
						MapSystem.drawFrontTiles(g, sprites[i].posX, sprites[i].posY);
					}
				}

				if (sceneNameImage != null) {
					g.setClip(0, 40, GameConfig.screenWidth, 39);
					g.drawImage(sceneNameImage, GameConfig.screenCenterX, 40, 17);
					g.setColor(0xfde1b0);
					g.drawString(SceneManager.sceneName, GameConfig.screenCenterX, 50, 17);

					// After load resets the timer, the banner is kept for 31 paints; then the
					// image is dropped and the banner disappears.
					if (++sceneNameTimer > 30) sceneNameImage = null;
				}

				if (showNewMission) newMissionSprite.drawAt(g, 120, 20);
				if (SceneManager.shakeEnabled) {
					// Translating by the negated current offset puts the origin back at 0,0
					// whether or not this frame was shifted. Once the frame counter reaches
					// choiceValues[2], the shake ends.
					g.translate(-g.getTranslateX(), -g.getTranslateY());
					if (SceneManager.choiceValues[2] <= SceneManager.choiceValues[3]) SceneManager.shakeEnabled = false;
				}
			}
			case 4 -> ResultScene.paint(g);
			case 5 -> {
				g.drawImage(mapImages[0], 0, 0, 20);
				// The city name frame index equals the city index, and its position is the pair at
				// 2*city in cityIconCoords; for city 1 that is (178, 220).
				if (currentCity != -1) GraphicsUtil.drawFrameLeft(g, mapImages[1], currentCity, cityIconCoords[currentCity << 1], cityIconCoords[(currentCity << 1) + 1], 18, 64);
				heroSprite.draw(g);
				for (int i = 0; i < 10; i++) {
					// Alert markers go at the centre of each city rectangle whose flag is exactly
					// 1; for city 0 that is (165+24, 165+13) = (189, 178).
					if (missionFlags[i + 11] == 1) alertSprite.drawAt(g, cityRects[i][0] + (cityRects[i][2] >> 1), cityRects[i][1] + (cityRects[i][3] >> 1));
				}

				alertSprite.nextFrame();

				if (!message.equals("")) {
					GraphicsUtil.drawFilledBox(g, 0x372015, 0x6e3612, 0xfff685, 0x994e35, GameConfig.screenCenterX - 80, GameConfig.screenCenterY - 20, 160, 30);
					g.setColor(0xffffff);
					g.drawString(message, GameConfig.screenCenterX, GameConfig.screenCenterY - 14, 17);
				}
			}
			case 8 -> menuScene.paint(g);
		}

		// Weather is only drawn over the field layer.
		if (phase == 0) paintWeather(g, weatherKind);

		switch (state) {
			case 1 -> SceneManager.renderEffects(g);
			case 3 -> {
				if (GameMenu.mode != 6) GameMenu.paint(g);
			}
			case 6 -> {
				// Subtraction binds before the shift, so the 176 by 208 panel is centred; on a 240
				// by 320 screen the offset is (32, 56). The same offset is removed after painting.
				g.translate(GameConfig.screenWidth - 176 >> 1, GameConfig.screenHeight - 208 >> 1);
				CraftScreen.paint(g);
				g.translate(-(GameConfig.screenWidth - 176 >> 1), -(GameConfig.screenHeight - 208 >> 1));
			}
			case 7 -> {
				// Centres the 187 by 215 shop panel in the same way.
				g.translate(GameConfig.screenWidth - 187 >> 1, GameConfig.screenHeight - 215 >> 1);
				ShopPanel.render(g);
				g.translate(-(GameConfig.screenWidth - 187 >> 1), -(GameConfig.screenHeight - 215 >> 1));
			}
		}

		// The clip is reset so the fade fill covers the whole screen.
		g.setClip(0, 0, GameConfig.screenWidth, GameConfig.screenHeight);

		// The fade state machine runs in both paint and update. Paint moves 0→4, 7→8 and 10→11 after
		// blacking the screen. Step 4 picks 3, 5 or 2 from state, and 8 moves to 6. Update performs
		// the load for 2, 3, 5, 6 or 11 and then sets 1. Paint then clears transitioning.
		if (transitioning) {
			switch (fadeStep) {
				case 0, 7, 10 -> {
					g.setColor(0);
					g.fillRect(0, 0, GameConfig.screenWidth, GameConfig.screenHeight);
					if (fadeStep == 7) fadeStep = 8;
					else if (fadeStep == 0) fadeStep = 4;
					else if (fadeStep == 10) fadeStep = 11;
				}
				// This is the last black frame of a fade; after it, input and normal updates
				// resume.
				case 1 -> {
					g.setColor(0);
					g.fillRect(0, 0, GameConfig.screenWidth, GameConfig.screenHeight);
					fadeStep = 0;
					transitioning = false;
				}
				case 8 -> {
					g.setClip(0, 0, GameConfig.screenWidth, GameConfig.screenHeight);
					g.setColor(0);
					g.fillRect(0, 0, GameConfig.screenWidth, GameConfig.screenHeight);
					fadeStep = 6;
				}
				case 4 -> {
					g.setClip(0, 0, GameConfig.screenWidth, GameConfig.screenHeight);
					g.setColor(0);
					g.fillRect(0, 0, GameConfig.screenWidth, GameConfig.screenHeight);
					// Step 4 sends the end of a fight (state 4) to 3, a fight inside a scripted
					// scene (state 1) to 5, and chaser contact on the field (state 0) to 2. With
					// any other state, step 4 keeps repainting black without advancing.
					if (state == 4) fadeStep = 3;
					else if (state == 1) fadeStep = 5;
					else if (state == 0) fadeStep = 2;
				}
				// Keeps the screen black until update loads the world map at step 11.
				case 11 -> {
					g.setClip(0, 0, GameConfig.screenWidth, GameConfig.screenHeight);
					g.setColor(0);
					g.fillRect(0, 0, GameConfig.screenWidth, GameConfig.screenHeight);
				}
			}
		}
	}

	// Random rain particle array
	public static int[][] rainDrops = null;
	/**
	 * Sprite for the rain splashes or for the cloud, depending on weatherKind.
	 */
	public static Hotspot weather = null;
	/**
	 * The number of grid slots a splash can land on, (screen width / 20) * 32; that is 384 on a
	 * 240 pixel wide screen. A slot maps to x = (slot % 12) * 20 and y = (slot / 12) * 10.
	 */
	public static int rainSlots = 0;
	/**
	 * Ten splash positions stored as x, y pairs.
	 */
	public static short[] rainPositions = null;
	/**
	 * Party size, counted along the partner chain in load stage 13.
	 */
	public static int activeCount = 1;

	/**
	 * Release weather resources
	 */
	public static final void releaseWeather(int kind) {
		// Kind 1 frees all rain state. Kind 2 frees only the cloud sprite and leaves its position
		// in rainDrops. Kind 0 frees nothing but still asks for garbage collection.
		switch (kind) {
			case 1 -> {
				rainSlots = 0;
				rainPositions = null;
				if (weather != null) {
					weather.release();
					weather = null;
				}

				for (int i = 0; i < rainImages.length; i++) rainImages[i] = null;

				rainImages = null;
				rainDrops = null;
			}
			case 2 -> {
				weather.release();
				weather = null;
			}
		}

		System.gc();
	}

	/**
	 * Initialize weather by type
	 */
	public static final void initWeather(int kind) {
		// Sets up weather kind 1 (rain) or 2 (cloud) and records the kind in weatherKind, which
		// paint and dispose use to choose drawing and release. Any other kind only sets
		// weatherKind.
		switch (kind) {
			case 1 -> { // Rain
				rainSlots = (GameConfig.screenWidth / 20) * 32;
				rainPositions = new short[20];

				int index = 0;

				for (int i2 = 0; i2 < 20; i2 += 2) {
					int slot = GraphicsUtil.randomInt(rainSlots);
					rainPositions[i2] = (short) ((slot % 12) * 20);
					rainPositions[i2 + 1] = (short) ((slot / 12) * 10);
				}

				weather = new Hotspot("rainy", 0);

				// Generate translucent overlay images
				// These are two solid black strips with alpha 0x66 and 0x33, each one screen wide
				// and 16 rows tall (width<<4 pixels). The paint code tiles them down the screen.
				int data[][] = new int[2][GameConfig.screenWidth << 4];

				for (int i2 = 0; i2 < GameConfig.screenWidth << 4; i2++) {
					data[0][i2] |= 0x66000000;
					data[1][i2] |= 0x33000000;
				}

				rainImages = new Image[2];
				rainImages[1] = Image.createRGBImage(data[0], GameConfig.screenWidth, 16, true);
				rainImages[0] = Image.createRGBImage(data[1], GameConfig.screenWidth, 16, true);

				// Shuffle grid cells for the drop start positions
				int cells[] = new int[(GameConfig.screenWidth / 20) * (GameConfig.screenHeight / 10)];
				// Row 0 holds each drop's x and y, with the live value in the low 16 bits and the
				// restart value in the high 16 bits. Row 1 holds two values per drop: the first is
				// passed to drawSlash and the second is the step per frame.
				rainDrops = new int[2][cells.length * 1 / 6 * 2];

				int n = cells.length - 1, speed = 0, pick = 0, swap = 0;

				for (int i2 = 0; i2 < cells.length; i2++) cells[i2] = i2 + 1;
				// A half shuffle: each pass swaps a random cell into the tail and shrinks the tail
				// by one, so the cells read below mix untouched and swapped values.
				for (int i2 = 0; i2 < cells.length >> 1; i2++) {
					pick = GraphicsUtil.randomInt(cells.length);
					swap = cells[pick];
					cells[pick] = cells[n];
					cells[n--] = swap;
				}

				for (int i2 = 0; i2 < rainDrops[0].length; i2 += 2, index++) {
					// Cells are laid out 12 per row whatever the screen width; cell 30 gives x =
					// (6+1)*20 = 140 and y = (2+1)*10 = 30.
					rainDrops[0][i2] = ((cells[index] % 12) + 1) * 20;
					rainDrops[0][i2 + 1] = (cells[index] / 12 + 1) * 10;

					// The high 16 bits keep the position a drop restarts from
					if (rainDrops[0][i2 + 1] - ((GameConfig.screenWidth - rainDrops[0][i2]) << 1) < 0) {
						rainDrops[0][i2] |= (rainDrops[0][i2] + (rainDrops[0][i2 + 1] >> 1)) << 16;
					} else {
						rainDrops[0][i2 + 1] |= (rainDrops[0][i2 + 1] - ((GameConfig.screenWidth - rainDrops[0][i2]) << 1)) << 16;
						rainDrops[0][i2] |= GameConfig.screenWidth << 16;
					}

					// Rain fall speed
					speed = GraphicsUtil.randomInt(3) * 5 + 3;
					rainDrops[1][i2] = speed;
					speed = GraphicsUtil.randomInt(15) + 5;
					rainDrops[1][i2 + 1] = speed;
				}

				// Rain starts in the steady state, with the dark overlay drawn.
				rainState = 1;
			}
			case 2 -> { // Cloud
				rainDrops = new int[1][3];
				// The cloud lives in map pixel coordinates (24 pixel tiles). It starts 30 pixels
				// past the right edge of the current view, at a random height within one screen,
				// and moves left 2 to 5 pixels per frame.
				rainDrops[0][0] = MapSystem.viewCol * 24 + GameConfig.screenWidth + 30;
				rainDrops[0][1] = MapSystem.viewRow * 24 + GraphicsUtil.randomInt(GameConfig.screenHeight);
				rainDrops[0][2] = GraphicsUtil.randomInt(4) + 2;

				weather = new Hotspot("yun", 0);
				weather.setAnimation(0);
			}
		}

		weatherKind = kind;
		System.gc();
	}

	/**
	 * Draw the current weather over the map
	 */
	private static void paintWeather(Graphics g, int kind) {
		// Called after the field layer on each paint; kind 0 draws nothing.
		g.setClip(0, 0, GameConfig.screenWidth, GameConfig.screenHeight);

		switch (kind) {
			case 0 -> {
				return;
			}
			case 1 -> { // Rain
				// Occasional lightning flash
				if (rainState == 1 && GraphicsUtil.randomInt(100) < 5) rainState = -2;

				// The number of 16 pixel overlay strips; a 320 pixel screen needs 20.
				int rows = GameConfig.screenHeight >> 4;

				// rainState -2 paints one white frame, and -1 and 0 each skip the overlay for one
				// frame. At 1 the overlay is drawn again, so a flash lasts three frames before the
				// darkening returns.
				switch (rainState) {
					case -2 -> {
						g.setColor(0xffffff);
						g.fillRect(0, 0, GameConfig.screenWidth, GameConfig.screenHeight);
						rainState++;
					}
					case -1, 0 -> rainState++;
					case 1 -> {
						for (int i = 0; i < rows; i++) g.drawImage(rainImages[rainState], 0, i << 4, 20);
					}
				}

				g.setColor(0xdae4ef);

				int count = rainDrops[0].length;

				for (int i = 0; i < count; i += 2) {
					// A drop stops at x 0 rather than borrowing from the restart x in the high half.
					rainDrops[0][i] -= Math.min(rainDrops[1][i + 1], rainDrops[0][i] & 0xffff);
					// y falls twice as fast as x moves, matching the slope used for restart points
					// in initWeather.
					rainDrops[0][i + 1] += rainDrops[1][i + 1] << 1;
					// drawSlash receives the first row-1 value, the live x, and the live y raised
					// by 13.
					GraphicsUtil.drawSlash(g, rainDrops[1][i] & 0xffff, rainDrops[0][i] & 0xffff, (rainDrops[0][i + 1] & 0xffff) - 13);

					// A drop restarts when x nears the left edge or y passes the bottom. It also
					// restarts on a 10 percent chance each frame, so drops do not fall in step.
					if ((rainDrops[0][i] & 0xfff) < 6 || (rainDrops[0][i + 1] & 0xfff) > GameConfig.screenHeight || GraphicsUtil.randomInt(100) < 10) {
						// Restart the drop from its stored position
						int startX = rainDrops[0][i] >> 16;
						// & binds before |, so the high half is kept and only the low half is
						// overwritten with the restart value.
						rainDrops[0][i] = rainDrops[0][i] & ~0xffff | startX & 0xffff;
						int startY = rainDrops[0][i + 1] >> 16;
						rainDrops[0][i + 1] = rainDrops[0][i + 1] & ~0xffff | startY & 0xffff;

						// Each restart also rolls fresh row-1 values, with the same ranges as
						// initWeather.
						int speed = GraphicsUtil.randomInt(3) * 5 + 3;
						rainDrops[1][i] = speed;
						speed = GraphicsUtil.randomInt(15) + 5;
						rainDrops[1][i + 1] = speed;
					}
				}

				for (int i = 0; i < 20; i += 2) weather.drawAt(g, rainPositions[i], rainPositions[i + 1]);

				weather.nextFrame();

				// When the splash animation wraps, all ten splashes move to new random slots and a
				// random animation 0 to 2 is picked.
				if (weather.isFirstFrame()) {
					for (int i = 0; i < 20; i += 2) {
						int slot = GraphicsUtil.randomInt(rainSlots);
						rainPositions[i] = (short) ((slot % 12) * 20);
						rainPositions[i + 1] = (short) ((slot / 12) * 10);
					}

					weather.setAnimation(GraphicsUtil.randomInt(3));
					return;
				}
			}
			case 2 -> { // Cloud
				for (int i = 0; i < rainDrops.length; i++) {
					// Map coordinates become screen coordinates by subtracting the view's tile
					// origin and adding the sub-tile scroll offset.
					int x = rainDrops[i][0] + MapSystem.offsetX - MapSystem.viewCol * 24;
					int y = rainDrops[i][1] + MapSystem.offsetY - MapSystem.viewRow * 24;

					weather.drawAt(g, x, y);
					rainDrops[i][0] -= rainDrops[i][2];

					// A cloud that drifts past the left edge, or too far above or below the
					// screen, is placed again past the right edge with a new speed.
					if (x < -70 || y > GameConfig.screenHeight + 30 || y < -30) {
						rainDrops[0][0] = MapSystem.viewCol * 24 + GameConfig.screenWidth + 30;
						rainDrops[0][1] = MapSystem.viewRow * 24 + GraphicsUtil.randomInt(GameConfig.screenHeight);
						rainDrops[i][2] = GraphicsUtil.randomInt(4) + 2;
					}
				}
			}
		}
	}

	// Current city index
	public static int currentCity = 0;
	// World map city coordinates
	public static int cityIconCoords[] = {206, 149, 178, 220, 66, 230, 52, 115, 135, 123, 69, 56, 35, 7, 102, 0, 127, 53, 184, 1};
	// World map city rectangles
	public static int cityRects[][] = {{165, 165, 48, 27, 1, 2}, {135, 217, 72, 80, 5, 1}, {9, 232, 75, 60, 31, 1}, {6, 133, 63, 64, 43, 1}, {107, 138, 31, 45, 53, 1}, {16, 70, 71, 54, 64, 1}, {14, 19, 24, 36, 71, 1}, {120, 0, 24, 19, 76, 1}, {107, 60, 22, 28, 81, 1}, {203, 0, 32, 64, 91, 1}};
	// Map ids that belong to each city
	public static int cityMissionIds[][] = {{1}, {5, 6}, {31, 33}, {43}, {51, 53}, {62, 64}, {71}, {76}, {81, 83}, {91}};
	// Set on key input; the world map hero picks its walking animation again
	private static boolean needRedraw = false;

	/**
	 * Counts non-fading update ticks and wraps to 0 after 1,000,000; paint also uses it as the
	 * mission mark frame.
	 */
	public static int frameCounter = 0;

	/**
	 * sprites is the draw list, kept sorted by Y. spriteBuffer keeps the build order: heroes, then
	 * map objects, then chasers.
	 */
	public static Animation sprites[] = null, spriteBuffer[] = null;
	/**
	 * Party members; the walking order starts at index 0 and follows partnerId until -1.
	 */
	public static Hero heroes[] = null;
	/**
	 * Map objects; their codes come in triples whose first value indexes missionFlags.
	 */
	public static Hotspot monsters[] = null;
	/**
	 * Chasers spawned from tiles 221 to 230; the array is allocated outside this class and only
	 * filled here.
	 */
	public static Chaser enemies[] = null;
	public static Animation exitArrows[] = null;
	/**
	 * When false, touching a chaser does not start a fight.
	 */
	public static boolean encounterEnabled = true;

	/**
	 * Text of the world map message box; the empty string means no box is shown.
	 */
	public static String message = "";

	// Alternates the side tried when sliding around an obstacle
	private static boolean moveToggle = false;
	/**
	 * Four x, y offsets from the world map hero tested for collision: (-4,-4), (4,-4), (-4,0) and
	 * (4,0).
	 */
	private static byte cornerOffsets[] = {-4, -4, 4, -4, -4, 0, 4, 0};
	/**
	 * Six x, y probe points around the field hero: the four corners of a 24 by 12 box, plus the
	 * middle of its top and bottom edges.
	 */
	private static byte probeOffsets[] = {-12, -8, 12, -8, -12, 4, 12, 4, 0, -8, 0, 4};
	/**
	 * state picks input, update and overlay handling: 0 field, 1 scripted scene, 3 menu, 4 fight,
	 * 5 world map, 6 crafting, 7 shop, 8 menu scene. phase picks the base layer: 0 field, 4 fight,
	 * 5 world map, 8 menu scene.
	 */
	public static int state = 0, phase = 0;

	/**
	 * While true, keys and normal updates are ignored, and paint and update only run the fade
	 * steps.
	 */
	public static boolean transitioning = false;
	public static int fadeStep = 0;
	public static int sceneNameTimer = 0;
	public static Image sceneNameImage = null;
	public static Animation missionStateSprite = null;
	/**
	 * -2 is the lightning flash, -1 and 0 are recovery frames, and 1 is steady rain.
	 */
	public static int rainState = 0;
	public static Image[] rainImages = null;
	public static int weatherKind = 0;
	public static Scene menuScene = null;
	/**
	 * While set, newMissionSprite is drawn at (120, 20); update switches it to animation 1 after
	 * animation 0 finishes.
	 */
	public static boolean showNewMission = false;
	public static Animation newMissionSprite = new Animation("newmission", 0);
	/**
	 * The save record reader is kept across load stages. Closing a ByteArrayInputStream has no
	 * effect, so the close in load's finally block does not stop later stages from reading. The
	 * stream also keeps its own reference to the bytes after dataBuffer is cleared.
	 */
	private DataInputStream reader = null;
	private byte[] dataBuffer = null;
	public static Animation alertSprite = null;
	public static Animation heroSprite = null;
	public static Image[] mapImages = null;
	/**
	 * World map collision grid; a value of 1 blocks movement.
	 */
	private static byte[][] mapGrid = null;

	public MapScene(GameCanvas canvas) {
		this.canvas = canvas;
	}

	/**
	 * Called repeatedly; each call does one stage and only the call at stage 16 returns true. With
	 * a save record, stages 0 to 10 read it in fixed order: map number, spawn column and row,
	 * weather, music, heroes, items and gold, mission flags, then mission ids. Stages not listed
	 * just advance. Without a record, stage 0 resets state and stage 1 calls SceneManager.init.
	 * Both paths then run stages 11 to 16. Exceptions are printed and loading continues with the
	 * next stage.
	 */
	public final boolean load() {
		int i = 0, j = 0;

		if (GameConfig.recordToLoad != 0) try {
			switch (stage) {
				case 0 -> {
					state = 0;
					weatherKind = 0;
					dataBuffer = SaveManager.readRecord(GameConfig.recordToLoad);
					reader = new DataInputStream(new ByteArrayInputStream(dataBuffer));
				}
				case 3 -> {
					GameConfig.mapNumber = reader.readInt();
					// -1 is stored instead of an entry point. The spawn column and row are read
					// after SceneManager.init, so init cannot overwrite them.
					GameConfig.entryPoint = -1;
					SceneManager.init();
					SceneManager.spawnCol = reader.readInt();
					SceneManager.spawnRow = reader.readInt();
					weatherKind = reader.readByte();
					SceneManager.musicId = reader.readByte();
					initWeather(weatherKind);
				}
				case 5 -> {
					// Reset here; stage 13 counts the party again.
					activeCount = 0;
					for (i = 0; i < heroes.length; i++) {
						heroes[i].load(reader);
						if (heroes[i].id != -1) heroes[i].animating = true;
					}
				}
				case 6 -> {
					GameMenu.itemCount = reader.readShort();
					GameMenu.equippedCount = reader.readShort();
					GameMenu.itemSlots = null;
					// Each item row holds twelve shorts.
					GameMenu.itemSlots = new short[GameMenu.itemCount][12];
					for (i = 0; i < GameMenu.itemCount; i++) {
						for (j = 0; j < 12; j++) GameMenu.itemSlots[i][j] = reader.readShort();
					}
					GameMenu.gold = reader.readInt();
				}
				case 7 -> {
					int count = reader.readShort();

					missionFlags = null;
					missionFlags = new byte[count];

					for (i = 0; i < count; i++) missionFlags[i] = reader.readByte();
				}
				case 9 -> {
					GameMenu.missionCount = reader.readByte();
					GameMenu.missionIds = null;
					GameMenu.missionIds = new byte[GameMenu.missionCount];
					for (i = 0; i < GameMenu.missionCount; i++) GameMenu.missionIds[i] = reader.readByte();
					// The missions page reads the parsed rows, so they are rebuilt for the loaded missions.
					GameMenu.parseMissionData();
					GameMenu.updateMissionStatus();
				}
				// Clearing recordToLoad turns off the save branch, so stage 11 onward and any
				// later load use the common path.
				case 10 -> GameConfig.recordToLoad = 0;
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			try {
				if (reader != null) {
					dataBuffer = null;
					reader.close();
				}
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		else {
			switch (stage) {
				case 0 -> {
					state = 0;
					weatherKind = 0;
				}
				case 1 -> SceneManager.init();
			}
		}

		switch (stage) {
			case 11 -> MapSystem.loadMap();
			case 12 -> refreshMonsters();
			case 13 -> {
				// Walks the partner chain from hero 0, putting each member on hero 0's position,
				// animation and frame, and counts them. A chain 0 → 2 → -1 gives activeCount 2.
				for (activeCount = 0, i = 0; i != -1; i = heroes[i].partnerId, activeCount++) {
					heroes[i].attackReady = false;
					heroes[i].moveIndex = 0;
					heroes[i].setPosition(heroes[0].mapX, heroes[0].mapY);
					heroes[i].setAnimation(heroes[0].animIndex);
					heroes[i].setFrame(heroes[0].frameIndex);
					heroes[i].active = true;
					heroes[i].onMap = true;
					heroes[i].update();
				}

				// Advances the stage itself, which has the same effect as the shared increment at
				// the end.
				stage++;
				return false;
			}
			case 14 -> {
				int enemyIndex = 0, arrowIndex = 0, tile = 0;
				exitArrows = new Animation[SceneManager.hotspots.length];

				for (int row = 0; row < MapSystem.tileIds.length; row++) {
					for (int col = 0; col < MapSystem.tileIds[row].length; col++) {
						// The low byte of a tile is its marker. Values 221 to 230 spawn a chaser
						// of variant tile - 221, and 231 to 238 an exit arrow of direction tile -
						// 231.
						if ((tile = MapSystem.tileIds[row][col] & 255) >= 221 && tile <= 230) {
							if (enemies != null && enemyIndex < enemies.length) {
								enemies[enemyIndex] = new Chaser("guai", 0, tile - 221);
								enemies[enemyIndex].setPosition(col, row);

								// Ids from 300 mark chasers for paint and break Y ties in the
								// sort.
								enemies[enemyIndex].id = 300 + enemyIndex;

								// Masking with 0xff00 keeps the high byte and clears the marker,
								// so later loads do not spawn it again. Markers beyond the enemies
								// array length stay in place.
								MapSystem.tileIds[row][col] &= 65280;
								enemyIndex++;
							}
						} else if (tile >= 231 && tile <= 238) {
							int direction = tile - 231;

							if (arrowIndex < exitArrows.length) {
								exitArrows[arrowIndex] = new Hotspot("exitArrow", 0);
								exitArrows[arrowIndex].setAnimation(direction);

								exitArrows[arrowIndex].onMap = true;
								// The arrow sits at the tile's horizontal centre and bottom edge.
								exitArrows[arrowIndex].setPosition(col * 24 + 12, row * 24 + 24);

								MapSystem.tileIds[row][col] &= 65280;
								arrowIndex++;
							}
						}
					}
				}
			}
			case 15 -> {
				int heroCount = heroes == null ? 0 : heroes.length;
				int enemyCount = enemies == null ? 0 : enemies.length;
				int monsterCount = monsters == null ? 0 : monsters.length;
				// The order is heroes, map objects, chasers; spriteBuffer keeps that order while
				// sprites gets re-sorted.
				sprites = new Animation[heroCount + enemyCount + monsterCount];
				spriteBuffer = new Animation[heroCount + enemyCount + monsterCount];
				int offset = 0;

				if (heroCount != 0) {
					for (i = 0; i < heroes.length; i++) sprites[i] = heroes[i];

					offset += heroCount;
				}

				if (monsterCount != 0) {
					System.arraycopy(monsters, 0, sprites, offset, monsters.length);
					offset += monsterCount;
				}

				if (enemyCount != 0) System.arraycopy(enemies, 0, sprites, offset, enemies.length);

				System.arraycopy(sprites, 0, spriteBuffer, 0, spriteBuffer.length);

				for (i = 0; i < sprites.length; i++) sprites[i].update();
			}
			case 16 -> {
				// Sorts and steps the sprites once, so the first painted frame is already in depth
				// order.
				updateSprites();
				sceneNameTimer = 0;

				sceneNameImage = GraphicsUtil.loadImage("/scene/sceneNameBack.png");
				// The music file is the music id plus ".mid"; for example, id 3 plays "3.mid".
				GameConfig.soundPlayer.soundName = SceneManager.musicId + ".mid";

				if (GameConfig.soundEnabled) {
					GameConfig.soundPlayer.stop();
					GameConfig.soundPlayer.play(0, -1);
					GameConfig.soundPlayer.start();
				}

				missionStateSprite = new Animation("missionstate", 0);

				return true;
			}
		}

		this.stage++;
		return false;
	}

	// Update map object visibility and mission marks from the mission flags
	public static void refreshMonsters() {
		int i, count, flag = 0;
		for (i = 0; i < monsters.length; i++) {
			count = monsters[i].codes.length;
			monsters[i].onMap = true;
			monsters[i].missionMark = 0;

			// Example: triples whose flags are 2 then 1 give mark 2. A flag of 5 hides the object
			// and ends the scan at that triple, and flags above 3 other than 5 are ignored.
			for (int i2 = 0; i2 < count; i2 += 3) {
				if ((flag = missionFlags[monsters[i].codes[i2]]) == 5) {
					monsters[i].onMap = false;
					break;
				} else if (flag >= 0 && flag <= 3 && flag > monsters[i].missionMark) monsters[i].missionMark = flag;
			}
		}
	}

	public final void resume() {
	}

	/**
	 * Release world map resources
	 */
	private static void releaseWorldMap() {
		mapGrid = null;

		for (int i = 0; mapImages != null && i < mapImages.length; i++) mapImages[i] = null;

		mapImages = null;

		if (alertSprite != null) {
			alertSprite.release();
			alertSprite = null;
		}

		if (heroSprite != null) {
			heroSprite.release();
			heroSprite = null;
		}
	}

	/**
	 * Load world map images, collision grid and hero position
	 */
	private static void loadWorldMap() {
		mapImages = new Image[2];
		mapImages[0] = GraphicsUtil.loadImage("/scene/worldMap.png");
		mapImages[1] = GraphicsUtil.loadImage("/scene/cityName.png");

		try {
			// world0.bin holds a column count byte, a row count byte, then rows*cols bytes in row
			// order. Read errors are swallowed, leaving the grid filled only as far as reading
			// got.
			DataInputStream stream = new DataInputStream("".getClass().getResourceAsStream("/scene/world0.bin"));
			byte cols = stream.readByte();
			byte rows = stream.readByte();

			mapGrid = new byte[rows][cols];

			for (int row = 0; row < rows; row++) {
				for (int col = 0; col < cols; col++) mapGrid[row][col] = stream.readByte();
			}

			stream.close();
		} catch (Exception e) {
		}

		// Start at the city that contains the previous map
		search:
		for (int i = 0; i < cityMissionIds.length; i++) {
			// If no city lists lastMapNumber, currentCity keeps its previous value.
			for (int k = 0; k < cityMissionIds[i].length; k++) {
				if (GameConfig.lastMapNumber == cityMissionIds[i][k]) {
					currentCity = i;
					break search;
				}
			}
		}

		alertSprite = new Animation("tanhao", 0);
		heroSprite = new Animation("hero01", 0);
		heroSprite.setAnimation(1);
		// The hero starts at the centre of the city rectangle; lastMapNumber 6 gives city 1 and a
		// start of (135+36, 217+40) = (171, 257).
		heroSprite.posX = cityRects[currentCity][0] + (cityRects[currentCity][2] >> 1);
		heroSprite.posY = cityRects[currentCity][1] + (cityRects[currentCity][3] >> 1);
	}

	/**
	 * Load smelting recipe list
	 */
	private static void loadSmeltList() {
		InputStream is = "".getClass().getResourceAsStream("/scene/XSmeltList.sys");
		DataInputStream inputStream = new DataInputStream(is);

		try {
			// The format is a count byte, then eight bytes per recipe; a read error leaves the
			// remaining rows zero.
			byte count = inputStream.readByte();
			smeltList = new byte[count][8];

			for (int i = 0; i < count; i++) {
				smeltList[i][0] = inputStream.readByte();
				smeltList[i][1] = inputStream.readByte();
				smeltList[i][2] = inputStream.readByte();
				smeltList[i][3] = inputStream.readByte();
				smeltList[i][4] = inputStream.readByte();
				smeltList[i][5] = inputStream.readByte();
				smeltList[i][6] = inputStream.readByte();
				smeltList[i][7] = inputStream.readByte();
			}
		} catch (Exception e) {
		} finally {
			try {
				inputStream.close();
				is = null;
			} catch (Exception ex) {
			}
		}
	}

	/**
	 * Load experience data
	 */
	private static void loadExpreTable() {
		InputStream is = "".getClass().getResourceAsStream("/scene/XExpre.sys");
		DataInputStream inputStream = new DataInputStream(is);

		try {
			// The format is a short count, then per entry two UTF strings and seven shorts.
			short sz = inputStream.readShort();

			expreStats = null;
			expreNames = null;

			expreStats = new short[sz][7];
			expreNames = new String[sz][2];

			for (int i = 0; i < expreStats.length; i++) {
				expreNames[i][0] = inputStream.readUTF();
				expreNames[i][1] = inputStream.readUTF() + "，";

				expreStats[i][0] = inputStream.readShort();
				expreStats[i][1] = inputStream.readShort();
				expreStats[i][2] = inputStream.readShort();
				expreStats[i][3] = inputStream.readShort();

				expreStats[i][4] = inputStream.readShort();

				expreStats[i][5] = inputStream.readShort();
				expreStats[i][6] = inputStream.readShort();
			}
		} catch (Exception e) {
		} finally {
			try {
				inputStream.close();
				is = null;
			} catch (Exception ex) {
			}
		}
	}

	/**
	 * Load mission flags
	 */
	public static void loadMissionFlags() {
		InputStream is = "".getClass().getResourceAsStream("/scene/XMission.sys");
		DataInputStream inputStream = new DataInputStream(is);

		try {
			// The table must start with the UTF header "MissionB"; otherwise the canvas switches
			// to scene 3 and missionFlags is left unchanged.
			if (inputStream.readUTF().equals("MissionB")) {
				short count = inputStream.readShort();

				missionFlags = null;
				missionFlags = new byte[count];

				for (int i = 0; i < count; i++) {
					missionFlags[i] = inputStream.readByte();
				}
			} else {
				GameMIDlet.canvas.switchScene(3);
			}
		} catch (Exception e) {
		} finally {
			try {
				inputStream.close();
				is = null;
			} catch (Exception ex) {
			}
		}
	}

	/**
	 * Load mission names
	 */
	private static void loadMissionList() {
		if (missionList == null) {
			InputStream is = "".getClass().getResourceAsStream("/scene/XMissionList.sys");
			DataInputStream inputStream = new DataInputStream(is);

			try {
				// The count is multiplied by 6 because each mission has six strings; the table is
				// loaded only while missionList is null.
				int count = inputStream.readShort() * 6;

				missionList = new String[count];

				for (int i = 0; i < count; i++) missionList[i] = inputStream.readUTF();
			} catch (Exception e) {
			} finally {
				try {
					inputStream.close();
					is = null;
				} catch (Exception ex) {
				}
			}
		}
	}

	/**
	 * Load skill table
	 */
	private static void loadSkillTable() {
		if (skillStats == null) {
			InputStream is = "".getClass().getResourceAsStream("/scene/XSkill.sys");
			DataInputStream inputStream = new DataInputStream(is);

			try {
				// Requires the "SkillB" header, then an int count, then per skill a name, two
				// bytes and five shorts. A wrong header switches to scene 3.
				if (inputStream.readUTF().equals("SkillB")) {
					int count = inputStream.readInt();

					skillStats = new short[count][7];
					skillNames = new String[count];

					for (int i2 = 0; i2 < count; i2++) {
						skillNames[i2] = inputStream.readUTF();

						skillStats[i2][0] = inputStream.readByte();
						skillStats[i2][1] = inputStream.readByte();

						skillStats[i2][2] = inputStream.readShort();
						skillStats[i2][3] = inputStream.readShort();
						skillStats[i2][4] = inputStream.readShort();
						skillStats[i2][5] = inputStream.readShort();
						skillStats[i2][6] = inputStream.readShort();
					}
				} else GameMIDlet.canvas.switchScene(3);
			} catch (Exception e) {
			} finally {
				try {
					inputStream.close();
					is = null;
				} catch (Exception ex) {
				}
			}
		}

		// Runs on every call, even when the table is already loaded. The length is (width >> 4) +
		// 2, entry 1 is height >> 4 and entry 0 is 0; a 240 by 320 screen gives 17 entries with
		// entry 1 set to 20. update sets entry 0 back to 0 after each fade load.
		MapScene.rowBuffer = new byte[(GameConfig.screenWidth >> 4) + 2];
		MapScene.rowBuffer[1] += (GameConfig.screenHeight >> 4);
		MapScene.rowBuffer[0] = 0;
	}

	/**
	 * Load monster table
	 */
	private static void loadBugbearTable() {
		if (bugbearStats == null) {
			InputStream is = "".getClass().getResourceAsStream("/scene/XBugbear.sys");
			DataInputStream inputStream = new DataInputStream(is);

			try {
				// The format is a short name count and a short row count, then all the names, then
				// eleven shorts per row.
				short nameCount = inputStream.readShort(), count = inputStream.readShort(), j = 0;

				bugbearNames = new String[nameCount];
				bugbearStats = new short[count][11];

				for (int i = 0; i < nameCount; i++) bugbearNames[i] = inputStream.readUTF();
				for (int i = 0; i < count; i++) {
					for (j = 0; j < 11; j++) bugbearStats[i][j] = inputStream.readShort();
				}
			} catch (Exception e) {
			} finally {
				try {
					inputStream.close();
					is = null;
				} catch (Exception ex) {
				}
			}
		}
	}

	/**
	 * Release
	 */
	public final void dispose() {
		// Releases map objects and chasers and clears the sprite lists; heroes are only
		// unreferenced there. Then it frees map, fight, menu, shop, weather and world map
		// resources and resets the mode fields, so the next load starts in the field state.
		int n = 0;

		for (n = 0; monsters != null && n < monsters.length; n++) {
			monsters[n].release();
			monsters[n] = null;
		}

		monsters = null;

		for (n = 0; enemies != null && n < enemies.length; n++) {
			enemies[n].release();
			enemies[n] = null;
		}

		enemies = null;

		for (n = 0; sprites != null && n < sprites.length; n++) sprites[n] = null;
		sprites = null;

		// This loop stops at the first null entry.
		for (n = 0; spriteBuffer != null && n < spriteBuffer.length && spriteBuffer[n] != null; n++) spriteBuffer[n] = null;
		spriteBuffer = null;

		MapSystem.releaseMap();
		// Fight resources are only released here when the fight layer is showing.
		if (phase == 4) ResultScene.release();

		SceneManager.reset();

		GameMenu.releaseImages();
		ShopPanel.reset();

		// Uses weatherKind before it is cleared below, so the matching weather resources are
		// freed.
		releaseWeather(weatherKind);

		weatherKind = 0;

		releaseWorldMap();
		GameConfig.soundPlayer.stop();

		needRedraw = false;
		encounterEnabled = true;
		state = 0;
		phase = 0;
		transitioning = false;
		fadeStep = 0;
		activeCount = 0;
		weatherKind = 0;
		sceneNameTimer = 0;
		sceneNameImage = null;
	}

	public final void update() {
		// Without a fade, advances the current mode. During a fade, it performs the load for the
		// step paint reached, then sets step 1 so the next paint ends the fade.
		int i = 0;

		if (!transitioning) {
			if (++frameCounter > 1000000) frameCounter = 0;

			switch (state) {
				case 0 -> {
					// pressedKeys bits are 1 up, 2 down, 4 left and 8 right. true marks real
					// input, so a blocked move may slide sideways once.
					handleDirection(KeyState.pressedKeys, true);
					updateSprites();

					if (showNewMission) {
						// Animation 0 plays once, then animation 1 takes over.
						if (newMissionSprite.nextFrame() && newMissionSprite.animIndex == 0) newMissionSprite.setAnimation(1);
					}
				}
				case 1 -> SceneManager.updateEffects();
				case 3 -> GameMenu.update();
				case 4 -> ResultScene.update();
				case 5 -> {
					// i becomes the walking animation for the pressed direction (0 up, 1 down, 2
					// left, 3 right) and stays -1 when no direction is pressed.
					i = -1;

					if ((KeyState.pressedKeys & 1) != 0) {
						i = 0;
						heroSprite.posY -= 4;

						// When blocked, the step is undone and a sideways slide is tried.
						// moveToggle picks the side and flips only when that slide is blocked too,
						// so the hero alternates sides along a wall.
						if (isBlocked()) {
							heroSprite.posY += 4;
							if (moveToggle) moveToggle = !tryMoveHero(4);
							else moveToggle = tryMoveHero(8);
						}
					} else if ((KeyState.pressedKeys & 8) != 0) {
						i = 3;
						heroSprite.posX += 4;

						if (isBlocked()) {
							heroSprite.posX -= 4;

							if (moveToggle) {
								if (tryMoveHero(1)) moveToggle = false;
							} else {
								if (tryMoveHero(2)) moveToggle = true;
							}
						}
					} else if ((KeyState.pressedKeys & 2) != 0) {
						i = 1;
						heroSprite.posY += 4;

						if (isBlocked()) {
							heroSprite.posY -= 4;

							if (moveToggle) {
								if (tryMoveHero(4)) moveToggle = false;
							} else {
								if (tryMoveHero(8)) moveToggle = true;
							}
						}
					} else if ((KeyState.pressedKeys & 4) != 0) {
						i = 2;
						heroSprite.posX -= 4;

						if (isBlocked()) {
							heroSprite.posX += 4;

							if (moveToggle) {
								if (tryMoveHero(1)) moveToggle = false;
							} else {
								if (tryMoveHero(2)) moveToggle = true;
							}
						}
					}

					if (i != -1) {
						// The animation is reset only after a key event has set needRedraw; while
						// a key is held, the frames just advance.
						if (needRedraw) {
							needRedraw = false;
							heroSprite.setAnimation(i);
						}

						heroSprite.nextFrame();
					}

					currentCity = -1;

					for (int i2 = 0; i2 < 10; i2++) {
						// The hero's x + 8 and y must lie inside a city rectangle, and the first
						// match wins. At (171, 257), city 0 fails on y (165 to 192); city 1
						// matches with 179 in 135 to 207 and 257 in 217 to 297.
						if (heroSprite.posX + 8 >= cityRects[i2][0] && (heroSprite.posX + 8) <= cityRects[i2][0] + cityRects[i2][2] && heroSprite.posY >= cityRects[i2][1] && heroSprite.posY <= cityRects[i2][1] + cityRects[i2][3]) {
							currentCity = i2;
							break;
						}
					}
				}
				case 6 -> CraftScreen.update();
				case 7 -> {
				}
				case 8 -> menuScene.update();
			}
		} else {
			switch (fadeStep) {
				// Step 3 returns from a fight to the field and restarts the map music.
				case 3 -> {
					ResultScene.release();
					System.gc();
					GameConfig.soundPlayer.soundName = SceneManager.musicId + ".mid";

					if (GameConfig.soundEnabled) {
						GameConfig.soundPlayer.stop();
						GameConfig.soundPlayer.play(0, -1);
						GameConfig.soundPlayer.start();
					}

					MapSystem.renderMap();
					state = phase = 0;
				}
				// Step 5 switches between field and fight inside a scripted scene. With any other
				// phase it returns and leaves the step at 5.
				case 5 -> {
					if (phase == 0) {
						ResultScene.startFight();
						phase = 4;
					} else if (phase == 4) {
						phase = 0;
					} else {
						return;
					}
				}
				// Step 6 ends the menu scene fade (7, 8, 6) and returns to the scripted scene.
				case 6 -> {
					ResultScene.release();
					System.gc();
					MapSystem.renderMap();
					state = 1;
					phase = 0;
				}
				// Step 2 follows chaser contact on the field and starts a fresh fight.
				case 2 -> {
					ResultScene.firstStage = true;
					ResultScene.canRevive = true;

					ResultScene.startFight();
					state = phase = 4;
				}
				// Step 11 enters the world map, which always plays "5.mid".
				case 11 -> {
					loadWorldMap();
					GameConfig.soundPlayer.soundName = 5 + ".mid";

					if (GameConfig.soundEnabled) {
						GameConfig.soundPlayer.stop();
						GameConfig.soundPlayer.play(0, -1);
						GameConfig.soundPlayer.start();
					}

					state = phase = 5;
				}
				// Steps 0, 4, 7, 8 and 10 are advanced by paint, so update waits.
				default -> {
					return;
				}
			}

			rowBuffer[0] = 0;
			fadeStep = 1;
		}
	}

	public static void handleDirection(int joyKeyState, boolean isPressed) {
		// Moves the field hero one scrollStep for the direction bit in joyKeyState; i is the
		// direction index and i2 a result code. A result of 1 from MapSystem.isBlocked is treated
		// as a wall and 0 as free ground; on free ground, a touched map object's trigger result
		// replaces it, and -1 also acts as a wall. After a move the followers step, and codes 11
		// to 20 or 50 and above leave the map or start a scripted scene.
		int i = -1, i2 = 0;
		if ((joyKeyState & 1) != 0) {
			i = 0;

			// On a wall, a real press tries one sideways step, with isPressed false so it cannot
			// recurse again. Vertical moves slide right when moveToggle is set and left otherwise.
			// If the sideways step is blocked, moveToggle flips instead.
			if ((i2 = MapSystem.isBlocked(heroes[0].mapX, heroes[0].mapY - MapSystem.scrollStep)) == 1 || i2 == 0 && (i2 = checkMonsterEncounter(heroes[0].posX, heroes[0].posY - MapSystem.scrollStep, 4, 5)) == -1) {
				if (isPressed) handleDirection(moveToggle ? 8 : 4, false);
				else moveToggle = !moveToggle;
				return;
			}

			if (i2 == 0) {
				// At the map edge a zero move is recorded, so followers still get a history entry
				// with the facing.
				if (heroes[0].mapY > 0) heroes[0].recordMove(0, -MapSystem.scrollStep, 0);
				else heroes[0].recordMove(0, 0, 0);

				// The view scrolls only once the hero is past the screen centre in the direction
				// of travel.
				if (heroes[0].posY < GameConfig.screenCenterY) MapSystem.moveView(0);
			}
		} else if ((joyKeyState & 2) != 0) {
			i = 1;
			if ((i2 = MapSystem.isBlocked(heroes[0].mapX, heroes[0].mapY + MapSystem.scrollStep)) == 1 || i2 == 0 && (i2 = checkMonsterEncounter(heroes[0].posX, heroes[0].posY + MapSystem.scrollStep, 5, 4)) == -1) {
				if (isPressed) handleDirection(moveToggle ? 8 : 4, false);
				else moveToggle = !moveToggle;
				return;
			}

			if (i2 == 0) {
				if (heroes[0].mapY < MapSystem.mapPixelHeight) heroes[0].recordMove(0, MapSystem.scrollStep, 1);
				else heroes[0].recordMove(0, 0, 1);

				if (heroes[0].posY > GameConfig.screenCenterY) MapSystem.moveView(1);
			}
		} else if ((joyKeyState & 4) != 0) {
			i = 2;
			if ((i2 = MapSystem.isBlocked(heroes[0].mapX - MapSystem.scrollStep, heroes[0].mapY)) == 1 || i2 == 0 && (i2 = checkMonsterEncounter(heroes[0].posX - MapSystem.scrollStep, heroes[0].posY, 6, 7)) == -1) {
				if (isPressed) handleDirection(moveToggle ? 1 : 2, false);
				else moveToggle = !moveToggle;
				return;
			}

			if (i2 == 0) {
				if (heroes[0].mapX > 0) heroes[0].recordMove(-MapSystem.scrollStep, 0, 2);
				else heroes[0].recordMove(0, 0, 2);

				if (heroes[0].posX < GameConfig.screenCenterX) MapSystem.moveView(2);
			}
		} else if ((joyKeyState & 8) != 0) {
			i = 3;
			if ((i2 = MapSystem.isBlocked(heroes[0].mapX + MapSystem.scrollStep, heroes[0].mapY)) == 1 || i2 == 0 && (i2 = checkMonsterEncounter(heroes[0].posX + MapSystem.scrollStep, heroes[0].posY, 7, 6)) == -1) {
				if (isPressed) handleDirection(moveToggle ? 1 : 2, false);
				else moveToggle = !moveToggle;
				return;
			}

			if (i2 == 0) {
				if (heroes[0].mapX < MapSystem.mapPixelWidth) heroes[0].recordMove(MapSystem.scrollStep, 0, 3);
				else heroes[0].recordMove(0, 0, 3);

				if (heroes[0].posX > GameConfig.screenCenterX) MapSystem.moveView(3);
			}
		}

		// Followers replay the recorded moves of the hero in front of them
		if (i >= 0 && i2 == 0) {
			int leader = 0, follower = 0;

			// The chain stops at the first leader whose attackReady is false. Each follower
			// repeats the leader's recorded move at moveIndex, stored as dx, dy and direction.
			for (; (follower = heroes[leader].partnerId) != -1 && heroes[leader].attackReady; leader = follower) {
				if (heroes[follower].animIndex != heroes[leader].moveHistory[heroes[leader].moveIndex * 3 + 2]) heroes[follower].setAnimation(heroes[leader].moveHistory[heroes[leader].moveIndex * 3 + 2]);

				heroes[follower].recordMove(heroes[leader].moveHistory[heroes[leader].moveIndex * 3], heroes[leader].moveHistory[heroes[leader].moveIndex * 3 + 1], heroes[leader].moveHistory[heroes[leader].moveIndex * 3 + 2]);
				heroes[follower].nextFrame();
			}

			if (heroes[0].animIndex != i) heroes[0].setAnimation(i);
		} else if (i == -1 && heroes[0].animIndex < 4) heroes[0].setAnimation(heroes[0].animIndex + 4);

		// Codes 11 to 20 select hotspot row code - 11: [0] is the target map and [1] the entry
		// point, followed by triples of flag index, required value and scene index. The first
		// triple whose flag matches starts that scene instead of leaving.
		if (i2 >= 11 && i2 <= 20) {
			int rowLength = 0;

			if ((rowLength = SceneManager.hotspots[i2 - 11].length) > 2) {
				for (int i5 = 2; i5 < rowLength; i5 += 3) {
					if (missionFlags[SceneManager.hotspots[i2 - 11][i5]] == SceneManager.hotspots[i2 - 11][i5 + 1]) {
						SceneManager.sceneIndex = SceneManager.hotspots[i2 - 11][i5 + 2];
						SceneManager.tryAdvance(i2);
						state = 1;
						return;
					}
				}
			}

			// lastMapNumber lets loadWorldMap place the hero at the city just left.
			GameConfig.lastMapNumber = GameConfig.mapNumber;
			GameConfig.mapNumber = SceneManager.hotspots[i2 - 11][0];
			GameConfig.entryPoint = SceneManager.hotspots[i2 - 11][1];

			// Map 0 is the world map, reached through fade steps 10 and 11 rather than a scene
			// switch.
			if (GameConfig.mapNumber == 0) {
				transitioning = true;
				fadeStep = 10;
			} else {
				GameMIDlet.canvas.switchScene(4);
			}
		} else if (i2 >= 50) {
			// Codes 50 and above start a scripted event.
			SceneManager.tryAdvance(i2);
			state = 1;
		}

	}

	private static boolean tryMoveHero(int dirCode) {
		// Codes 1 up, 8 right, 2 down and 4 left move the world map hero 4 pixels. A blocked step
		// is undone and returns true, so true means the slide failed.
		if (dirCode == 1) {
			heroSprite.posY -= 4;

			if (isBlocked()) {
				heroSprite.posY += 4;
				return true;
			}
		} else if (dirCode == 8) {
			heroSprite.posX += 4;

			if (isBlocked()) {
				heroSprite.posX -= 4;
				return true;
			}
		} else if (dirCode == 2) {
			heroSprite.posY += 4;

			if (isBlocked()) {
				heroSprite.posY -= 4;
				return true;
			}
		} else if (dirCode == 4) {
			heroSprite.posX -= 4;

			if (isBlocked()) {
				heroSprite.posX += 4;
				return true;
			}
		}

		return false;
	}

	private static boolean isBlocked() {
		// The hero must stay 8 pixels from the left, top and right edges and 4 from the bottom.
		if (heroSprite.posY + 4 > GameConfig.screenHeight || heroSprite.posY < 8 || (heroSprite.posX + 8) > GameConfig.screenWidth || heroSprite.posX < 8) return true;

		int col = 0, row = 0;

		for (int i2 = 0; i2 < mapGrid.length; i2++) {
			for (int i3 = 0; i3 < mapGrid[0].length; i3++) {
				for (int i4 = 0; i4 < 4; i4++) {
					// Each corner maps to a cell of 24 pixel tiles; the hero at (171, 257) tests
					// cells at column 6 row 10, column 7 row 10, and then the same two cells
					// again.
					col = (heroSprite.posX + cornerOffsets[i4 << 1]) / 24;
					row = (heroSprite.posY + cornerOffsets[(i4 << 1) + 1]) / 24;

					if (mapGrid[row][col] == 1) return true;
				}
			}
		}

		return false;
	}

	public static byte rowBuffer[] = null;

	/**
	 * Update sprite frames and z-sort
	 */
	public static final void updateSprites() {
		// Steps every sprite and re-sorts the draw list by Y. Then it moves the chasers and starts
		// a fight fade on the first one touching hero 0.
		int i = 0, cur = 0, prev = 0;

		for (i = 0; i < sprites.length; i++) {
			sprites[i].update();

			if (sprites[i].animating) sprites[i].nextFrame();
		}

		Animation sprite;

		// Insertion sort by Y
		for (i = 1; i < sprites.length; i++) {
			// Lower Y moves earlier in the list, so it is drawn first and appears behind; on equal
			// Y the higher id goes first. Sorting Y values [50, 30, 40] yields [30, 40, 50].
			for (cur = i, prev = i - 1; sprites[cur].posY < sprites[prev].posY || (sprites[cur].posY == sprites[prev].posY && sprites[cur].id > sprites[prev].id); ) {
				sprite = sprites[cur];
				sprites[cur] = sprites[prev];
				sprites[prev] = sprite;

				// Arrays bound detection
				if (--prev < 0 || --cur < 0) break;
			}
		}

		// Chasers only move and collide in the plain field state.
		if (enemies != null && state == 0) {
			for (i = 0; i < enemies.length; i++) {
				if (enemies[i].active) {
					enemies[i].nextFrame();
					enemies[i].move(0, 0);

					if (encounterEnabled && enemies[i].contains(heroes[0].posX, heroes[0].posY)) {
						enemies[i].active = false;
						enemies[i].update();

						// Fade step 0 with state 0 leads paint to step 2, where update starts the
						// fight. Returning here stops the check for other chasers this frame.
						transitioning = true;
						fadeStep = 0;

						return;
					}
				}
			}
		}
	}

	/**
	 * Checks the probe points around (x, y) against the active map objects and triggers the first one touched
	 */
	private static int checkMonsterEncounter(int x, int y, int heroAnimation, int monsterAnimation) {
		// Only objects with mode 1 that are active and visible count. Objects are checked in array
		// order against all six probes. The first hit turns the hero and the object to the
		// animations the caller passes (moving up passes 4 and 5, moving down 5 and 4) and returns
		// the object's trigger result; 0 means nothing was touched.
		for (int i3 = 0; i3 < monsters.length; i3++) {
			for (int i4 = 0; i4 < 12; i4 += 2) {
				if (monsters[i3].mode == 1 && monsters[i3].active && monsters[i3].visible && monsters[i3].contains(x + probeOffsets[i4], y + probeOffsets[i4 + 1])) {
					heroes[0].setAnimation(heroAnimation);
					monsters[i3].setAnimation(monsterAnimation);

					return monsters[i3].trigger();
				}
			}
		}

		return 0;
	}

	static {
		// Runs once when the class is first used, so these tables are shared by every MapScene;
		// mission flags are not loaded here.
		loadExpreTable();
		loadMissionList();
		loadSkillTable();
		loadBugbearTable();
		loadSmeltList();
	}
}
