/*
 * Runs a forging mini-game. The player picks an equipment category (state 102), then a recipe
 * (state 101), then plays a three-lane rhythm round (state 1) in which bars fall and digit keys
 * must be pressed as the bars reach the bottom strike zone. Each tick, update() advances spawning,
 * scrolling, timers and animations, while onKey() moves menu cursors and judges presses through
 * checkHit(). paint() draws the current state over the panels from drawPanels(), and all three
 * methods share the lane arrays, counters and noteTypes that recordLane() fills in spawn order.
 * load() must run init() before any paint or update, and release() drops the round's data when
 * control returns to MapScene. A round ends in state 3 when progress reaches 60, which grants the
 * rollCraft() item and consumes materials, or in state 2 when timeLeft reaches zero.
 */
package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class ForgeScreen extends Scene{

	/**
	 * 状态
	 */
	public int state = 0;

	/**
	 * 熟练度
	 */
	private int level = 0;
	/**
	 * 目标动画
	 */
	private Animation[] slots = null;

	/**
	 * 目标命中
	 */
	private boolean[] slotFilled = null;

	/**
	 * 工具
	 */
	private Animation[] tools = null;

	/**
	 * 合成结果
	 */
	private String resultName = null;
	/**
	 * 下落容量
	 */
	private int capacity = 0;

	/**
	 * 说明文字滚动计数
	 */
	private int idleTicks = 0;

	/**
	 * 音符面板位置
	 */
	private int panelX = 0;
	/**
	 * panelX, panelY, panelWidth and panelHeight bound the black three-lane note panel. init()
	 * sets them to 15, 16, 79 and 288, so the panel bottom, where bars stop and misses are
	 * counted, is at y 304.
	 */
	private int panelY = 0;
	private int panelWidth = 0;
	private int panelHeight = 0;
	//侧面板

	private int boxX = 0;
	/**
	 * Box to the right of the panel that frames the hammer animation tools[3], which is drawn at
	 * (boxX + 51, boxY + 102).
	 */
	private int boxY = 0;
	private int boxWidth = 0;
	private int boxHeight = 0;

	/**
	 * 装备类型
	 */
	private int category = 0;
	/**
	 * 配方索引
	 */
	private int subIndex = 0;
	/**
	 * 光标
	 */
	private int cursor = 0;
	/**
	 * 帮助页码
	 */
	private int page = 0;

	/**
	 * Number of help pages, computed in init() as (line count + 7) / 8 because each page shows
	 * eight lines; for example, 10 wrapped lines give 2 pages and 16 give 2.
	 */
	private int pageCount = 0;
	/**
	 * 积分
	 */
	private int points = 0;

	/**
	 * Frame around the result name. infoWidth is the text width plus 8 and is recomputed when a
	 * recipe is chosen. infoY and infoHeight also set the vertical step of the label rows below
	 * the box.
	 */
	private int infoX = 0;
	private int infoY = 0;
	private int infoWidth = 0;
	private int infoHeight = 0;

	/**
	 * Time bar frame. Its inner fill is timeLeft pixels wide, so the starting value of 60 fills 60
	 * of the 68-pixel frame.
	 */
	private int barX1 = 0;
	private int barY1 = 0;
	private int barWidth1 = 0;
	private int barHeight1 = 0;

	/**
	 * Progress bar frame, one infoHeight below the time bar. Its inner fill is progress pixels
	 * wide, and 60 counts as complete.
	 */
	private int barX2 = 0;
	private int barY2 = 0;
	private int barWidth2 = 0;
	private int barHeight2 = 0;

	/**
	 * Narrow column right of the lanes in which the digit that scores each falling note is drawn;
	 * it is sized to the panel height plus 7.
	 */
	private int sideX = 0;
	private int sideY = 0;
	private int sideWidth = 0;
	private int sideHeight = 0;
	/**
	 * 连击计数
	 */
	private int comboCount = 0;
	/**
	 * 时间计数
	 */
	private int timeLeft = 60;

	/**
	 * 提示消息
	 */
	private String message = null;

	//音道左侧位置
	private int[] lane1 = null;
	/**
	 * lane1 to lane3 hold the y of each bar in the left, middle and right lanes, written in spawn
	 * order. A 0 entry marks the end of the used part, because new bars start at panelY, which is
	 * never 0; every loop over these arrays stops at the first 0.
	 */
	private int[] lane2 = null;
	private int[] lane3 = null;
	//节拍右侧位置
	private int[] lane4 = null;
	/**
	 * Type of each spawned note, parallel to lane4. Types 0 to 2 are single lanes, 3 to 5 are lane
	 * pairs (1+2, 1+3, 2+3) and 6 is all three lanes. Type 7 marks a note already hit or missed,
	 * which is no longer drawn or judged.
	 */
	private int[] noteTypes = null;

	/**
	 * patternState[0] is the index of the running pattern in nextPattern(), and patternState[1] is
	 * the position inside that pattern.
	 */
	private int[] patternState = null;

	/**
	 * True while notes are chosen at random; false while nextPattern() is playing out a scripted
	 * pattern.
	 */
	private boolean randomNotes = true;
	/**
	 * Spawn tuning set by init(). [0] is the percent chance per random spawn of starting a
	 * pattern, [1] is the upper bound passed to randomRange for the pattern index, and [2] is the
	 * upper bound for a random note type.
	 */
	private int[] patternParams = null;
	/**
	 * 时间计数器
	 */
	private int tickCounter = 0;

	/**
	 * counters[0..2] are the next free slots in lane1..lane3, and counters[3] is the next spawn
	 * index in lane4 and noteTypes. counters[4] is the oldest note not yet hit or missed, which
	 * checkHit() compares with the pressed key.
	 */
	private int[] counters = null;

	/**
	 * 滚动线位置
	 */
	private int scrollY1 = 0;
	/**
	 * scrollY1 and scrollY2 are two guide lines that start half a panel apart. scrollSpeed is the
	 * number of pixels per tick that they and every bar move.
	 */
	private int scrollY2 = 0;
	private int scrollSpeed = 0;

	/**
	 * 难度
	 */
	private int difficulty = 0;
	/**
	 * 生成间隔
	 */
	private int spawnInterval = 0;

	/**
	 * Set when the last press scored; while it is true, update() steps the hammer animation
	 * tools[3] until it finishes.
	 */
	private boolean craftPending = false;

	//数字图片
	private Image[] numberImages = null;

	/**
	 * animX and animY shift the combo digits by one pixel after a scoring press and are reset to 0
	 * when the hammer reaches frame 2. barGreen is the green part of the time bar colour, so the bar
	 * fades from yellow to red. progress is the completion count shown as a bar and as a
	 * percentage.
	 */
	private int animX = 0;
	private int animY = 0;
	private int barGreen = 255;
	private int progress = 0;

	/**
	 * Top of the start screen's text area, also used as the top of its clip.
	 */
	private int helpY = 217;

	/**
	 * Remaining paint calls for which the combo counter is shown; drawEffects() decrements it.
	 */
	private int effectTimer = 0;

	/**
	 * Menu frame images loaded in init(); indices 1 and 9 load the same file.
	 */
	private Image[] images = new Image[10];


	/**
	 * True while the combo counter overlay is showing.
	 */
	private boolean effectActive = false;

	/**
	 * Category names for state 102. The selected index becomes category, which selects a block of
	 * 12 recipes in Hero.skillTable.
	 */
	private String[] categoryNames = {"武器", "衣服", "护腿", "帽子", "鞋子", "护腕" };

	/**
	 * Help paragraphs, wrapped into helpLines by init() for the paged help screen.
	 */
	private String[] helpTexts= {
			"1、	根据右侧下落的数字按相应按键。*号键帮助，左软键暂停游戏，右软键退出游戏。",
			"2、	当竖条中有条状浮物掉落至节点时按相应键位击打。",
			"3、	击中后会获得相应积分。",
			"4、	在规定时间内完成度满的时候则打造成功。",
			"5、	高级配方需要高熟练度去打造。",
			"6、	打造出的物品除可装备外还可以贩卖。"
	};
	/**
	 * Wrapped help lines; paint() shows eight of them per page.
	 */
	private Vector helpLines = new Vector();

	/**
	 * Stores the level so init() can derive the difficulty, and starts in category selection
	 * (state 102); nothing else is usable until load() runs.
	 */
	public ForgeScreen(int level) {
		this.level = level;
		this.resultName = "";
		this.state = 102;
	}

	/**
	 * Draws the background and panels first, then the overlay for the current state, so menus and
	 * result boxes appear on top of the game panels.
	 */
	public final void paint(Graphics g) {
		g.setClip(0, 0, GameConfig.screenWidth, GameConfig.screenHeight);
		g.setColor(0x1a2b2d);
		g.fillRect(0, 0, GameConfig.screenWidth, GameConfig.screenHeight);
		drawPanels(g);
		switch (state) {
			// Start screen: a framed band across the bottom 98 pixels holding the key hints, with
			// the text clipped from helpY down.
			case 0:
				g.setClip(0, 0, GameConfig.screenWidth, GameConfig.screenHeight);
				g.setColor(0x392634);
				g.fillRect(0, GameConfig.screenHeight - 98, GameConfig.screenWidth, 98);
				g.setColor(0x000000);
				g.drawLine(0, 221, GameConfig.screenWidth, 221);
				g.drawLine(0, 224, GameConfig.screenWidth, 224);
				g.setColor(0xffba6e);
				g.fillRect(0, 222, GameConfig.screenWidth, 2);
				g.setColor(0x000000);
				g.drawLine(0, GameConfig.screenHeight - 5, GameConfig.screenWidth, GameConfig.screenHeight - 5);
				g.drawLine(0, GameConfig.screenHeight - 2, GameConfig.screenWidth, GameConfig.screenHeight - 2);
				g.setColor(0xffba6e);
				g.fillRect(0, GameConfig.screenHeight - 4, GameConfig.screenWidth, 2);
				g.setColor(0x000000);
				g.drawLine(1, 222, 1, GameConfig.screenHeight - 1);
				g.drawLine(4, 222, 4, GameConfig.screenHeight - 1);
				g.setColor(0xffba6e);
				g.fillRect(2, 222, 2, 96);
				g.setColor(0x000000);
				g.drawLine(GameConfig.screenWidth - 4, 222, GameConfig.screenWidth - 4, GameConfig.screenHeight - 1);
				g.drawLine(GameConfig.screenWidth - 1, 222, GameConfig.screenWidth - 1, GameConfig.screenHeight - 1);
				g.setColor(0xffba6e);
				g.fillRect(GameConfig.screenWidth - 3, 222, 2, 96);
				g.drawImage(images[0], -1, 220, 0);
				g.drawImage(images[1], 0, GameConfig.screenHeight, Graphics.LEFT | Graphics.BOTTOM);
				GraphicsUtil.drawRegionCopy(g, images[1], 0, 0, images[1].getWidth(), images[1].getHeight(), GameConfig.screenWidth - images[1].getWidth(), GameConfig.screenHeight - images[1].getHeight(), 2);
				GraphicsUtil.drawRegionCopy(g, images[1], 0, 0, images[1].getWidth(), images[1].getHeight(), GameConfig.screenWidth - images[1].getWidth(), 220, 3);
				// Hint lines are placed at multiples of lineHeight: the exit hint uses row 3 and
				// the help hint row 2, so the drawing order differs from the on-screen order.
				g.setClip(0, helpY, GameConfig.screenWidth, GameConfig.screenHeight - helpY);
				g.setColor(0xeafcf3);
				g.drawString("请按键选择", GameConfig.screenCenterX, helpY + 5, 17);
				g.drawString("左软键：开始游戏", GameConfig.screenCenterX, helpY + 5 + GraphicsUtil.lineHeight * 1, 17);
				g.drawString("右软键：退出游戏", GameConfig.screenCenterX, helpY + 5 + GraphicsUtil.lineHeight * 3, 17);
				g.drawString("*号键：游戏帮助", GameConfig.screenCenterX, helpY + 5 + GraphicsUtil.lineHeight * 2, 17);
				break;
			case 1:
				drawLaneLines(g);
				drawNotes(g);
				drawEffects(g);
				break;
			// Failure box; update() leaves this state after 30 more ticks.
			case 2:
				g.setClip(0, 0, GameConfig.screenWidth, GameConfig.screenHeight);
				g.setColor(0xffba6e);
				g.fillRect(GameConfig.screenCenterX - 88, GameConfig.screenCenterY - 16, 176, 32);
				g.setColor(0x392634);
				g.fillRect(GameConfig.screenCenterX - 88 + 3, GameConfig.screenCenterY - 16 + 3, 170, 26);
				g.setColor(0x000000);
				g.drawRect(GameConfig.screenCenterX - 88, GameConfig.screenCenterY - 16, 175, 31);
				GraphicsUtil.drawRegionCopy(g, images[9], 0, 0, 11, 13, GameConfig.screenCenterX - 88 - 2, GameConfig.screenCenterY - 16 - 2, 1);
				GraphicsUtil.drawRegionCopy(g, images[9], 0, 0, 11, 13, GameConfig.screenCenterX + 88 - 11 + 2, GameConfig.screenCenterY - 16 - 2, 3);
				g.drawImage(images[9], GameConfig.screenCenterX - 88 - 2, GameConfig.screenCenterY + 16 + 2, Graphics.LEFT | Graphics.BOTTOM);
				GraphicsUtil.drawRegionCopy(g, images[9], 0, 0, 11, 13, GameConfig.screenCenterX + 88 - 11 + 2, GameConfig.screenCenterY + 16 - 13 + 2, 2);
				g.setColor(0xffecba);
				g.drawString("合成失败", GameConfig.screenCenterX, GameConfig.screenCenterY - 10, 17);
				break;
			// Success box showing the crafted item's name, framed the same way as the failure box.
			case 3:
				g.setClip(0, 0, GameConfig.screenWidth, GameConfig.screenHeight);
				g.setColor(0xffba6e);
				g.fillRect(GameConfig.screenCenterX - 88, GameConfig.screenCenterY - 16, 176, 32);
				g.setColor(0x392634);
				g.fillRect(GameConfig.screenCenterX - 88 + 3, GameConfig.screenCenterY - 16 + 3, 170, 26);
				g.setColor(0x000000);
				g.drawRect(GameConfig.screenCenterX - 88, GameConfig.screenCenterY - 16, 175, 31);
				GraphicsUtil.drawRegionCopy(g, images[9], 0, 0, 11, 13, GameConfig.screenCenterX - 88 - 2, GameConfig.screenCenterY - 16 - 2, 1);
				GraphicsUtil.drawRegionCopy(g, images[9], 0, 0, 11, 13, GameConfig.screenCenterX + 88 - 11 + 2, GameConfig.screenCenterY - 16 - 2, 3);
				g.drawImage(images[9], GameConfig.screenCenterX - 88 - 2, GameConfig.screenCenterY + 16 + 2, Graphics.LEFT | Graphics.BOTTOM);
				GraphicsUtil.drawRegionCopy(g, images[9], 0, 0, 11, 13, GameConfig.screenCenterX + 88 - 11 + 2, GameConfig.screenCenterY + 16 - 13 + 2, 2);
				g.setColor(0xffecba);
				g.drawString(("获得" + this.resultName), GameConfig.screenCenterX, GameConfig.screenCenterY - 10, 17);
				break;
			// Help screen. The origin is moved so that a 172 by 208 box is centred, and both
			// translations are undone at the end so later drawing uses screen coordinates again.
			case 99:
				g.setClip(0, 0, GameConfig.screenWidth, GameConfig.screenHeight);
				g.translate(-1, -1);
				g.translate(GameConfig.screenWidth - 172 >> 1, GameConfig.screenHeight - 208 >> 1);
				g.setColor(0x392634);
				g.fillRect(2, 2, 171, 207);
				g.setColor(0x000000);
				g.drawLine(2, 2, 172, 2);
				g.drawLine(2, 5, 172, 5);
				g.setColor(0xffba6e);
				g.fillRect(2, 3, 170, 2);
				g.setColor(0x000000);
				g.drawLine(2, 205, 172, 205);
				g.drawLine(2, 208, 172, 208);
				g.setColor(0xffba6e);
				g.fillRect(2, 206, 170, 2);
				g.setColor(0x000000);
				g.drawLine(2, 5, 2, 205);
				g.drawLine(5, 5, 5, 205);
				g.setColor(0xffba6e);
				g.fillRect(3, 5, 2, 200);
				g.setColor(0x000000);
				g.drawLine(169, 5, 169, 205);
				g.drawLine(172, 5, 172, 205);
				g.setColor(0xffba6e);
				g.fillRect(170, 5, 2, 200);
				g.drawImage(images[0], 1, 1, 0);
				g.drawImage(images[1], 1, 209, Graphics.LEFT | Graphics.BOTTOM);
				GraphicsUtil.drawRegionCopy(g, images[1], 0, 0, images[1].getWidth(), images[1].getHeight(), 173 - images[1].getWidth(), 209 - images[1].getHeight(), 2);
				GraphicsUtil.drawRegionCopy(g, images[1], 0, 0, images[1].getWidth(), images[1].getHeight(), 173 - images[1].getWidth(), 1, 3);
				g.setClip(0, 0, GameConfig.screenWidth, GameConfig.screenHeight);
				g.drawString("游戏帮助", 86, 7, 17);
				for (int i = 0; i < 8 && (page - 1 << 3) + i < helpLines.size(); i++) {
					g.drawString(((String) helpLines.elementAt((page - 1 << 3) + i)), 10, 27 + i * 20, 20);
				}
				g.drawString(page + "/" + pageCount, 86, 187, 17);
				g.translate(-(GameConfig.screenWidth - 172 >> 1), -(GameConfig.screenHeight - 208 >> 1));
				g.translate(1, 1);
				break;
			// Recipe list. The origin is moved to (screenCenterX - 94, screenCenterY - 107), so
			// the title's local x of 94 lands on the screen centre.
			case 101: {
				g.translate(GameConfig.screenCenterX - 94, GameConfig.screenCenterY - 107);
				g.setClip(0, 0, GameConfig.screenWidth, GameConfig.screenHeight);
				g.setColor(0x000000);
				g.fillRect(2, 2, 187, 218);
				g.setColor(0xffba6e);
				g.drawRect(3, 3, 182, 214);
				g.drawRect(4, 4, 180, 212);
				g.setColor(0x392634);
				g.fillRect(7, 7, 176, 208);
				g.setClip(0, 0, GameConfig.screenWidth, GameConfig.screenHeight);
				g.drawImage(images[0], 0, 0, 20);
				GraphicsUtil.drawRegionCopy(g, images[1], 0, 0, 11, 13, 177, 0, 3);
				g.drawImage(images[1], 1, 206, 20);
				GraphicsUtil.drawRegionCopy(g, images[1], 0, 0, 11, 13, 177, 206, 2);
				g.setColor(0xffbb66);
				g.drawString("请选择装备", GameConfig.screenCenterX - (GameConfig.screenCenterX - 94), 8, 17);
				int i;
				for (i = 0; i < 6; i++) {
					g.setClip(0, 0, GameConfig.screenWidth, GameConfig.screenHeight);
					g.setColor(0xffffff);
					// Row i shows recipe i + subIndex + category * 12; for example, category 1,
					// subIndex 2 and row 3 show entry 17. Recipes not enabled in Hero.enabledItems
					// show ??? instead of a name.
					g.drawString(Hero.enabledItems[i + subIndex + category * 12] ? (MapScene.expreNames[Hero.skillTable[i + category * 12 + subIndex][0]][0]) : ("???"), 30, 25 + 20 * i, 20);
				}
				// 列表下方的翻页提示
				g.drawImage(images[8], 15, 32 + 20 * i, 20);
				g.drawImage(images[7], 15, 30 + 20 * cursor, 20);
				g.setClip(5, 160, 170, 45);
				StringBuffer buf = new StringBuffer(20);
				// For an enabled recipe, each required material is listed as name, owned amount,
				// slash and needed amount. A skillTable row stores the material count at [1],
				// followed by (stat id, amount) pairs starting at [2].
				if (Hero.enabledItems[cursor + subIndex + category * 12])
					for (int j = 0; j < Hero.skillTable[cursor + subIndex + category * 12][1]; j++) {
						buf.append(getMaterialName(Hero.skillTable[cursor + subIndex + category * 12][2 + j * 2]) + Hero.statValues[Hero.skillTable[cursor + subIndex + category * 12][2 + j * 2]] + "/" + Hero.skillTable[cursor + subIndex + category * 12][3 + j * 2] + "，");
					}
				String str = null;
				if ((str = buf.toString()) != null)
					if (GraphicsUtil.drawTextBlock(g, str, 32, 155, 170, 60, -1, idleTicks, 1))
						idleTicks = 0;
				// The translation is undone before the message box, which is placed in screen
				// coordinates.
				g.translate(-GameConfig.screenCenterX + 94, -GameConfig.screenCenterY + 107);
				// message is set to 材料不足 when a recipe lacks materials, and update() clears it
				// after 30 ticks.
				if (message == null) {
					break;
				}
				g.setClip(0, 0, GameConfig.screenWidth, GameConfig.screenHeight);
				g.setColor(0xffba6e);
				g.fillRect(GameConfig.screenCenterX - 88, GameConfig.screenCenterY - 16, 176, 32);
				g.setColor(0x392634);
				g.fillRect(GameConfig.screenCenterX - 88 + 3, GameConfig.screenCenterY - 16 + 3, 170, 26);
				g.setColor(0x000000);
				g.drawRect(GameConfig.screenCenterX - 88, GameConfig.screenCenterY - 16, 175, 31);
				GraphicsUtil.drawRegionCopy(g, images[9], 0, 0, 11, 13, GameConfig.screenCenterX - 88 - 2, GameConfig.screenCenterY - 16 - 2, 1);
				GraphicsUtil.drawRegionCopy(g, images[9], 0, 0, 11, 13, GameConfig.screenCenterX + 88 - 11 + 2, GameConfig.screenCenterY - 16 - 2, 3);
				g.drawImage(images[9], GameConfig.screenCenterX - 88 - 2, GameConfig.screenCenterY + 16 + 2, Graphics.LEFT | Graphics.BOTTOM);
				GraphicsUtil.drawRegionCopy(g, images[9], 0, 0, 11, 13, GameConfig.screenCenterX + 88 - 11 + 2, GameConfig.screenCenterY + 16 - 13 + 2, 2);
				g.setColor(0xffecba);
				g.drawString(message, GameConfig.screenCenterX, GameConfig.screenCenterY - 10, 17);
				break;
			}
			// Category list, using the same frame as state 101, with the six names and the cursor
			// arrow at y 30 + 20 * cursor.
			case 102:
				g.translate(GameConfig.screenCenterX - 94, GameConfig.screenCenterY - 107);
				g.setClip(0, 0, GameConfig.screenWidth, GameConfig.screenHeight);
				g.setColor(0x000000);
				g.fillRect(2, 2, 187, 218);
				g.setColor(0xffba6e);
				g.drawRect(3, 3, 182, 214);
				g.drawRect(4, 4, 180, 212);
				g.setColor(0x392634);
				g.fillRect(7, 7, 176, 208);
				g.setClip(0, 0, GameConfig.screenWidth, GameConfig.screenHeight);
				g.drawImage(images[0], 0, 0, 20);
				GraphicsUtil.drawRegionCopy(g, images[1], 0, 0, 11, 13, 177, 0, 3);
				g.drawImage(images[1], 1, 206, 20);
				GraphicsUtil.drawRegionCopy(g, images[1], 0, 0, 11, 13, 177, 206, 2);
				g.setColor(0xffbb66);
				g.drawString("请选择类型", GameConfig.screenCenterX - (GameConfig.screenCenterX - 94), 8, 17);
				for (int i = 0; i < categoryNames.length; i++) {
					g.setClip(0, 0, GameConfig.screenWidth, GameConfig.screenHeight);
					g.setColor(0xffffff);
					g.drawString(categoryNames[i], 30, 25 + 20 * i, 20);
				}
				g.drawImage(images[7], 15, 30 + 20 * cursor, 20);
				g.translate(-GameConfig.screenCenterX + 94, -GameConfig.screenCenterY + 107);
				break;
		}
	}

	/**
	 * Draws the two moving guide lines across the lane panel at scrollY1 and scrollY2.
	 */
	private void drawLaneLines(Graphics g) {
		g.setClip(0, 0, GameConfig.screenWidth, GameConfig.screenHeight);
		g.setColor(0x523535);
		g.fillRect(panelX, scrollY1, panelWidth, 1);
		g.fillRect(panelX, scrollY2, panelWidth, 1);
	}

	/**
	 * Draws every spawned bar in its lane, clipped to the panel plus the side column. Bars past
	 * the panel bottom stay in the arrays but fall outside the clip.
	 */
	private void drawNotes(Graphics g) {
		g.setClip(panelX, panelY, panelWidth + sideWidth, panelHeight);
		if (lane1 != null) {
			for (int i = 0; i < lane1.length; i++) {
				// Bars are drawn at x + 1, x + 28 and x + 55 so they sit between the dividers that
				// drawPanels() paints at x + 25 and x + 52; the middle lane uses the orange
				// palette.
				if (lane1[i] != 0)
					drawNoteHead(g, panelX + 1, lane1[i], 1);
				else
					break;
			}
		}
		if (lane2 != null) {
			for (int i = 0; i < lane2.length; i++) {
				if (lane2[i] != 0)
					drawNoteHead(g, panelX + 28, lane2[i], 0);
				else
					break;
			}
		}
		if (lane3 != null) {
			for (int i = 0; i < lane3.length; i++) {
				if (lane3[i] != 0)
					drawNoteHead(g, panelX + 56 - 1, lane3[i], 1);
				else
					break;
			}
		}
		if (lane4 != null) {
			for (int i = 0; i < lane4.length; i++) {
				if (lane4[i] != 0) {
					// Resolved notes (type 7) are skipped. The frame matches the digit of the key
					// that scores the type: types 0 to 5 use frames 4 to 9 for keys 4 to 9, and
					// type 6 uses frame 0 for key 0.
					if (noteTypes[i] < 7) {
						int frame = 0;
						switch (noteTypes[i]) {
							case 6:
								frame = 0;
								break;
							default:
								frame = noteTypes[i] + 4;
								break;
						}
						GraphicsUtil.drawFrameLeft(g, numberImages[0], frame, sideX + 5, lane4[i] - 3, 5, 7);
					}
				} else
					break;
			}
		}

	}

	/**
	 * Draws one 23 by 4 bar as nested rectangles in four shades, orange for type 0 and blue for
	 * any other value, with the brightest shade in the centre 5 pixels.
	 */
	private static void drawNoteHead(Graphics g, int x, int y, int type) {
		int colors[] = new int[4];
		if (type == 0) {
			colors[0] = 0x532700;
			colors[1] = 0x863f00;
			colors[2] = 0xd26200;
			colors[3] = 0xff9435;
		} else {
			colors[0] = 0x223d42;
			colors[1] = 0x3a656d;
			colors[2] = 0x5ea5b2;
			colors[3] = 0xa3e7f3;
		}
		g.setColor(colors[0]);
		g.fillRect(x, y, 23, 4);
		g.setColor(colors[1]);
		g.fillRect(x + 1, y + 1, 21, 2);
		g.setColor(colors[2]);
		g.fillRect(x + 5, y + 1, 13, 2);
		g.setColor(colors[3]);
		g.fillRect(x + 9, y + 1, 5, 2);
	}

	/**
	 * Draws the frame shared by every state: the lane panel with its dividers and a red band near
	 * the bottom, the side digit column, the hammer box and animation, the name, time, progress
	 * and points readouts, and the three lane slots.
	 */
	private void drawPanels(Graphics g) {
		g.setColor(0x000000);
		g.fillRect(panelX, panelY, panelWidth, panelHeight);
		g.setColor(0x1d74);
		g.drawRect(panelX - 1, panelY - 1, panelWidth + 1, panelHeight + 1);
		g.drawRect(panelX - 4, panelY - 4, panelWidth + 7, panelHeight + 7);
		g.setColor(0x5aaeb6);
		g.drawRect(panelX - 2, panelY - 2, panelWidth + 3, panelHeight + 3);
		g.drawRect(panelX - 3, panelY - 3, panelWidth + 5, panelHeight + 5);
		g.setClip(0, 0, GameConfig.screenWidth, GameConfig.screenHeight);
		// With the panel at y 16 and height 288, the red bands span y 274 to 291, behind the 278
		// to 289 window used by checkHit().
		g.setColor(0x9c0000);
		g.fillRect(panelX, panelY + panelHeight - 11 - 2, panelWidth, 1);
		g.setColor(0x810000);
		g.fillRect(panelX, panelY + panelHeight - 11 - 4, panelWidth, 2);
		g.fillRect(panelX, panelY + panelHeight - 11 - 9, panelWidth, 4);
		g.setColor(0xd10000);
		g.fillRect(panelX, panelY + panelHeight - 11 - 5, panelWidth, 1);
		g.setColor(0x5e0000);
		g.fillRect(panelX, panelY + panelHeight - 11 - 12, panelWidth, 3);
		g.setColor(0x400000);
		g.fillRect(panelX, panelY + panelHeight - 11 - 16, panelWidth, 4);
		g.setColor(0x220000);
		g.fillRect(panelX, panelY + panelHeight - 11 - 19, panelWidth, 3);

		g.setColor(0x404040);
		g.fillRect(panelX + 25, panelY, 2, panelHeight);
	    g.fillRect(panelX + 52, panelY, 2, panelHeight);

		g.setColor(0x2f003c);
		g.drawRect(sideX, sideY, sideWidth, sideHeight);
		g.drawRect(sideX + 2, sideY + 2, sideWidth - 4, sideHeight - 4);
		g.setColor(0x715369);
		g.drawRect(sideX + 1, sideY + 1, sideWidth - 2, sideHeight - 2);
		g.setColor(0x000000);
		g.fillRect(sideX + 3, sideY + 3, sideWidth - 5, sideHeight - 5);

		g.setColor(0x1a5a);
		g.drawRect(boxX, boxY, boxWidth, boxHeight);
        g.drawRect(boxX + 3, boxY + 3, boxWidth - 6, boxHeight - 6);
		g.setColor(0x113b);
		g.fillRect(barX1, barY1, barWidth1, barHeight1);
		g.fillRect(barX2, barY2, barWidth2, barHeight2);
		g.setColor(0x428d91);
		g.drawRect(boxX + 1, boxY + 1, boxWidth - 2, boxHeight - 2);
        g.drawRect(boxX + 2, boxY + 2, boxWidth - 4, boxHeight - 4);
        g.drawRect(barX1 + 1, barY1 + 1, barWidth1 - 3, barHeight1 - 3);
        g.drawRect(barX1 + 2, barY1 + 2, barWidth1 - 5, barHeight1 - 5);

		g.drawRect(barX2 + 1, barY2 + 1, barWidth2 - 3, barHeight2 - 3);
		g.drawRect(barX2 + 2, barY2 + 2, barWidth2 - 5, barHeight2 - 5);
		tools[3].drawAt(g, boxX + 51, boxY + 102);



		g.setClip(0, 0, GameConfig.screenWidth, GameConfig.screenHeight);
		g.setColor(0x55005a);
		g.drawRect(infoX, infoY, infoWidth, infoHeight);
        g.drawRect(infoX + 3, infoY + 3, infoWidth - 6, infoHeight - 6);
        g.setColor(0xcd9843);
		g.drawRect(infoX + 1, infoY + 1, infoWidth - 2, infoHeight - 2);
        g.drawRect(infoX + 2, infoY + 2, infoWidth - 4, infoHeight - 4);
        g.setColor(0x1a2b2d);
		g.fillRect(infoX + 4, infoY + 4, infoWidth - 6, infoHeight - 6);

		// Each label is drawn once in black and again one pixel up and to the left in white,
		// giving a shadow; the rows step by infoHeight below the box.
		g.setColor(0x000000);
		g.drawString(("时间"), infoX + 1, panelY + infoY + boxHeight + 5 + 1, 20);
		g.drawString(("完成度"), infoX + 1, panelY + infoY + boxHeight + infoHeight + 5 + 1, 20);
		g.drawString(("积分"), infoX + 1, panelY + infoY + boxHeight + infoHeight + infoHeight + 5 + 1, 20);

		g.setColor(0xFFFFFF);
		g.drawString(this.resultName, infoX + 4, infoY + 4, 20);
		g.drawString(("时间"), infoX, panelY + infoY + boxHeight + 5, 20);
		g.drawString(("完成度"), infoX, panelY + infoY + boxHeight + infoHeight + 5, 20);
		g.drawString(("积分"), infoX, panelY + infoY + boxHeight + infoHeight + infoHeight + 5, 20);

		g.drawString((this.points + ""), infoX + 40, panelY + infoY + boxHeight + infoHeight + infoHeight + 5, 20);

		// The time bar is timeLeft pixels wide and coloured (255, barGreen, 0).
		g.setColor(255, barGreen, 0);
		g.fillRect(barX1 + 4, barY1 + 4, timeLeft, 10);

		g.setColor(0xffff00);
		g.fillRect(barX2 + 4, barY2 + 4, progress, 10);


		g.setColor(0xdc24e8);
		g.drawString(("" + this.timeLeft), infoX + 71, panelY + infoY + boxHeight + 7, 20);

		// Progress is shown as a percentage of 60; for example, progress 30 prints 50%.
		g.drawString(("" + progress * 100 / 60 + "%"), infoX + 71, panelY + infoY + boxHeight + infoHeight + 5 + 1, 20);


		// Each slot animation sits at the panel bottom under its lane, 27 pixels apart, the same
		// step as the lanes.
		for (int i = 0; i < slots.length; i++) {
			slots[i].drawAt(g, panelX + 13 + 27 * i, panelY + panelHeight);
		}
	}
	/**
	 * Draws the lane slots again, the hit flashes for lanes flagged in slotFilled, and the combo
	 * counter while effectActive. It also counts effectTimer down, so the counter lasts three
	 * paint calls.
	 */
	private void drawEffects(Graphics g) {
		for (int i = 0; i < slots.length; i++) {
			slots[i].drawAt(g, panelX + 13 + 27 * i, panelY + panelHeight);
		}
		if (slotFilled != null) {
			if (slotFilled[0]) {
				tools[0].drawAt(g, panelX + 13, panelY + panelHeight - 5);
			}
			if (slotFilled[1]) {
				tools[1].drawAt(g, panelX + 13 + 27, panelY + panelHeight - 5);
			}
			if (slotFilled[2]) {
				tools[2].drawAt(g, panelX + 13 + 54, panelY + panelHeight - 5);
			}
		}
		if (effectActive) {
			effectTimer--;
			if (effectTimer == 0) {
				effectActive = false;
			}
			g.setClip(0, 0, GameConfig.screenWidth, GameConfig.screenHeight);
			g.drawImage(numberImages[1], panelX + 52, GameConfig.screenCenterY + 0, 20);
			g.setClip(panelX + 25 + animX, GameConfig.screenCenterY - 15 + animY, 20, 33);
			// numberImages[2] is a strip of 20-pixel cells, so shifting it left by 20 * digit
			// inside a 20 by 33 clip shows that digit. For example, combo 13 shifts the ones strip
			// by 60 and the tens strip by 20.
			g.drawImage(numberImages[2], panelX + 25 + animX - 20 * (comboCount % 10), GameConfig.screenCenterY - 15 + animY, 20);
			g.setClip(panelX + 5 + animX, GameConfig.screenCenterY - 15 + animY, 20, 33);
			// Below 10, the tens digit uses -1, which shifts the strip right by 20 so that it
			// starts at the clip's right edge and none of it shows.
			g.drawImage(numberImages[2], (panelX + 5 + animX - 20 * ((comboCount / 10 == 0) ? -1 : comboCount / 10)), GameConfig.screenCenterY - 15 + animY, 20);
		}
	}

	/**
	 * Advances the current state by one tick. In play (state 1) it runs, in order: slot
	 * animations, the win check, the clock, spawning, scrolling with miss detection, and the
	 * hammer and flash animations.
	 */
	public final void update() {
		switch (state) {
			case 0:
				break;
			case 1:
				for (int i = 0; i < slots.length; i++) {
					// A pressed slot uses animation 2 or 3; once that finishes, it returns to
					// animation 0 or 1, its resting pose.
					if (slots[i].animIndex > 1 && slots[i].nextFrame()) {
						slots[i].setAnimation(slots[i].animIndex - 2);
					}
				}
				// Reaching 60 progress (30 scoring presses at 2 each) wins the round; the tick
				// counter restarts so that state 3 can count its 30-tick delay.
				if (progress >= 60) {
					tickCounter = 0;
					state = 3;
					Hero.raiseProficiency(0, points / 40 + 1);
				}
				tickCounter++;
				// Restarts the counter once it passes 100000; the checks below use only its
				// remainder.
				if (tickCounter > 100000) {
					tickCounter = 0;
				}
				// Every tenth tick takes one unit of time and removes 5 from the bar's green.
				// Starting from 60, the round times out at tick 599, and green reaches 0 after 51
				// steps.
				if (tickCounter % 10 == 9) {
					timeLeft--;
					if (timeLeft == 0) {
						tickCounter = 0;
						state = 2;
						Hero.raiseProficiency(0, points / 40 + 1);
					}
					barGreen -= 5;
					if (barGreen < 0)
						barGreen = 0;
				}
				// A note spawns every spawnInterval ticks. Outside a pattern there is a
				// patternParams[0] percent chance to start one, but this tick's note is still
				// random, so the pattern begins on the next spawn.
				if (tickCounter % spawnInterval == 0) {
					if (randomNotes) {
						if (GraphicsUtil.randomRange(1, 100) <= patternParams[0]) {
							randomNotes = false;
							patternState[0] = GraphicsUtil.randomRange(0, patternParams[1]);
						}
						noteTypes[counters[3]] = GraphicsUtil.randomRange(0, patternParams[2]);
					} else {
						noteTypes[counters[3]] = nextPattern(patternState[0]);
					}
					// recordLane() writes lane4 at the current counters[3] before the counter
					// advances, which keeps lane4 aligned with noteTypes.
					recordLane(noteTypes[counters[3]]);
					counters[3]++;
				}
				// A guide line restarts at 0 once it would pass panelHeight.
				scrollY1 = scrollY1 + scrollSpeed > panelHeight ? 0 : scrollY1 + scrollSpeed;
				scrollY2 = scrollY2 + scrollSpeed > panelHeight ? 0 : scrollY2 + scrollSpeed;
				if (lane1 != null) {
					for (int i = 0; i < lane1.length; i++) {
						if (lane1[i] != 0) {
							// A bar moves while it is at or above the panel bottom (304 with
							// init()'s layout). At speed 8, a bar starting at 16 reaches 304 after
							// 36 ticks, moves once more to 312 and then stays there.
							if (lane1[i] <= panelY + panelHeight) {
								lane1[i] += scrollSpeed;
							}
						} else {
							break;
						}
					}
				}
				if (lane2 != null) {
					for (int i = 0; i < lane2.length; i++) {
						if (lane2[i] != 0) {
							if (lane2[i] <= panelY + panelHeight) {
								lane2[i] += scrollSpeed;
							}
						} else
							break;
					}
				}
				if (lane3 != null) {
					for (int i = 0; i < lane3.length; i++) {
						if (lane3[i] != 0) {
							if (lane3[i] <= panelY + panelHeight) {
								lane3[i] += scrollSpeed;
							}
						} else
							break;
					}
				}
				if (lane4 != null) {
					for (int i = 0; i < lane4.length; i++) {
						if (lane4[i] != 0) {
							if (lane4[i] <= panelY + panelHeight) {
								lane4[i] += scrollSpeed;
								// The first time a note in lane4 reaches the panel bottom
								// unresolved, it counts as a miss: the combo resets, the note is
								// marked 7, and counters[4] moves on to the next note.
								if (noteTypes[i] != 7 && lane4[i] >= panelY + panelHeight) {
									comboCount = 0;
									noteTypes[i] = 7;
									counters[4]++;
								}
							}
						} else
							break;
					}
				}


				// While the hammer plays after a scoring press, frame 2 puts the combo digits back
				// in place, and the end of the animation returns the hammer to idle animation 6.
				if (craftPending) {
					boolean finished = tools[3].nextFrame();
					if (tools[3].frameIndex == 2) {
						animX = 0;
						animY = 0;
					}
					if (finished) {
						craftPending = false;
						tools[3].setAnimation(6);
					}
				}
				// Each lane's hit flash plays once and clears its flag when it finishes.
				if (slotFilled != null) {
					for (int i = 0; i < slotFilled.length; i++) {
						if (slotFilled[i]) {
							boolean finished = tools[i].nextFrame();
							if (finished) {
								slotFilled[i] = false;
							}
						}
					}
				}


				break;
			// Failure: after 30 ticks, control goes back to MapScene and the round's data is
			// released, and the method returns at once after release().
			case 2:
				tickCounter++;
				if (tickCounter > 30) {
					MapScene.phase = 0;
					MapScene.state = 1;
					release();
					return;
				}
				break;
			// Success: after 30 ticks, the item is rolled and added, each required material amount
			// is subtracted from Hero.statValues, and control goes back to MapScene.
			case 3:
				tickCounter++;
				if (tickCounter > 30) {
					short[] stats = rollCraft(Hero.skillTable[cursor + subIndex + category * 12][0]);
					GameMenu.addItem(stats[1], stats[0], stats[2], stats[3], stats[4], stats[5], stats[6], stats[7], stats[8], stats[9], stats[10], stats[11]);
					for (int i = 0; i < Hero.skillTable[cursor + subIndex + category * 12][1]; i++)
						Hero.statValues[Hero.skillTable[cursor + subIndex + category * 12][2 + i * 2]] -= Hero.skillTable[cursor + subIndex + category * 12][3 + i * 2];
					MapScene.phase = 0;
					MapScene.state = 1;
					release();
					return;
				}
				break;
			// Recipe menu: counts the 30-tick display of the message box and advances the text
			// scroll counter.
			case 101:
				if (message != null) {
					tickCounter++;
					if (tickCounter > 30) {
						message = null;
						tickCounter = 0;
					}
				}
				idleTicks++;
				break;
		}
	}

	/**
	 * Returns the next note type of the given pattern and advances patternState[1]. At the end of
	 * the pattern it rewinds and sets randomNotes, so the next spawn is random again; for
	 * example, pattern 8 yields 1, 4, 1, 4, 1 and then ends. Pattern entries are note types as
	 * stored in noteTypes.
	 */
	private int nextPattern(int index) {
		int[][] patterns = {
				{0, 1, 2, 1, 0, 1, 2, 1, 0},
				{2, 1, 0, 1, 2, 1, 0, 1, 2},
				{0, 1, 0, 2, 0, 1, 0},
				{2, 1, 2, 0, 2, 1, 0},
				{0, 0, 1, 1, 2, 2, 1, 1, 0, 0},
				{2, 2, 1, 1, 0, 0, 1, 1, 2, 2},
				{0, 0, 0, 1, 1, 1, 2, 2, 2, 1, 1, 1, 0, 0, 0},
				{2, 2, 2, 1, 1, 1, 0, 0, 0, 1, 1, 1, 2, 2, 2},
				{1, 4, 1, 4, 1},
				{4, 1, 4, 1, 4},
				{3, 5, 3, 5, 3},
				{5, 3, 5, 3, 5},
				{6, 1, 4, 1, 6} };
		int pick = patterns[index][patternState[1]];
		patternState[1]++;
		if (patternState[1] >= patterns[index].length) {
			randomNotes = true;
			patternState[1] = 0;
		}
		return pick;
	}

	/**
	 * Places a new bar at the panel top in each lane the note type covers and advances that lane's
	 * counter. It also records the top position in lane4 at counters[3], which the caller then
	 * increments; types outside 0 to 6 write only lane4.
	 */
	private void recordLane(int noteType) {
		switch (noteType) {
			case 0:
				lane1[counters[0]] = panelY;
				counters[0]++;
				break;
			case 1:
				lane2[counters[1]] = panelY;
				counters[1]++;
				break;
			case 2:
				lane3[counters[2]] = panelY;
				counters[2]++;
				break;
			case 3:
				lane1[counters[0]] = panelY;
				counters[0]++;
				lane2[counters[1]] = panelY;
				counters[1]++;
				break;
			case 4:
				lane1[counters[0]] = panelY;
				counters[0]++;
				lane3[counters[2]] = panelY;
				counters[2]++;
				break;
			case 5:
				lane2[counters[1]] = panelY;
				counters[1]++;
				lane3[counters[2]] = panelY;
				counters[2]++;
				break;
			case 6:
				lane1[counters[0]] = panelY;
				counters[0]++;
				lane2[counters[1]] = panelY;
				counters[1]++;
				lane3[counters[2]] = panelY;
				counters[2]++;
				break;
		}
		lane4[counters[3]] = panelY;
	}

	/**
	 * Handles a key for the current state. Help (99) returns at once. The menus (101, 102) handle
	 * navigation and, unless they return, fall through to the shared switch below, which exits on
	 * -7, starts play from state 0 on -6 and judges digit keys.
	 */
	public final void onKey(int keyCode) {
		if (state == 99) {
			switch (keyCode) {
				case -7:
					page = 1;
					state = 0;
					break;
				case -4:
					// Pages stay within 1 to pageCount.
					page = ++page > pageCount ? pageCount : page;
					break;
				case -3:
					page = --page < 1 ? 1 : page;
					break;
			}
			return;
		} else if (state == 101) {
			// Keys are normalised through KeyState before matching, and the shared switch below
			// also sees the normalised value.
			switch (keyCode = KeyState.normalize(keyCode)) {
				case -7:
					state = 102;
					idleTicks = 0;
					return;
				case -6:
					idleTicks = 0;
					// A recipe starts only if it is enabled and, for every material pair,
					// Hero.statValues holds at least the needed amount; otherwise the message box
					// appears and the state is unchanged. The start screen (state 0) comes next, and
					// the name frame is resized to fit the item name.
					if (Hero.enabledItems[cursor + subIndex + category * 12]) {
						for (int i = 0; i < Hero.skillTable[cursor + subIndex + category * 12][1]; i++) {
							if (Hero.statValues[Hero.skillTable[cursor + subIndex + category * 12][2 + i * 2]] < Hero.skillTable[cursor + subIndex + category * 12][3 + i * 2]) {
								message = "材料不足";
								return;
							}
						}
						state = 0;
						this.resultName = MapScene.expreNames[Hero.skillTable[cursor + subIndex + category * 12][0]][0];
						this.infoWidth = GraphicsUtil.stringWidth(this.resultName) + 8;
						return;
					}
					break;
				case -4:
				case -2:
					// Moving down steps the cursor through the six rows, then scrolls subIndex up
					// to 2 for category 0 or 6 for the others, then wraps to the top. Category 0
					// therefore reaches its first 8 recipes and the other categories all 12.
					if (cursor < 5) {
						cursor++;
					} else if (subIndex < (category == 0 ? 2 : 6)) {
						subIndex++;
					} else {
						cursor = 0;
						subIndex = 0;
					}
					idleTicks = 0;
					break;
				case -3:
				case -1:
					// Moving up mirrors this and wraps to the last row at the deepest scroll.
					if (cursor > 0) {
						cursor--;
					} else if (subIndex > 0) {
						subIndex--;
					} else {
						cursor = 5;
						subIndex = category == 0 ? 2 : 6;
					}
					idleTicks = 0;
					break;
			}
		} else if (state == 102) {
			switch (keyCode = KeyState.normalize(keyCode)) {
				case -7:
					MapScene.phase = 0;
					MapScene.state = 1;
					release();
					idleTicks = 0;
					break;
				case -6:
					state = 101;
					category = cursor;
					cursor = 0;
					subIndex = 0;
					break;
				case -4:
				case -2:
					// The category cursor wraps within 0 to 5, the six entries of categoryNames.
					cursor = cursor + 1 > 5 ? 0 : cursor + 1;
					idleTicks = 0;
					break;
				case -3:
				case -1:
					cursor = cursor - 1 < 0 ? 5 : cursor - 1;
					idleTicks = 0;
					break;
			}
		}
		switch (keyCode) {
			case -7:
				// Exit: outside state 3 it simply leaves. In state 3 it grants the item and
				// consumes materials at once, the same as the end of state 3 in update().
				if (state != 3) {
					MapScene.phase = 0;
					MapScene.state = 1;
					release();
					return;
				}
				short[] stats = rollCraft(Hero.skillTable[cursor + subIndex + category * 12][0]);
				GameMenu.addItem(stats[1], stats[0], stats[2], stats[3], stats[4], stats[5], stats[6], stats[7], stats[8], stats[9], stats[10], stats[11]);
				for (int i = 0; i < Hero.skillTable[cursor + subIndex + category * 12][1]; i++)
					Hero.statValues[Hero.skillTable[cursor + subIndex + category * 12][2 + i * 2]] -= Hero.skillTable[cursor + subIndex + category * 12][3 + i * 2];
				MapScene.phase = 0;
				MapScene.state = 1;
				release();
				return;
			case -6:
				if (state == 0)
					state = 1;
				return;
			// '*' on the start screen opens the help pages.
			case 42:
				if (state == 0) {
					page = 1;
					state = 99;
				}
				return;
			// Key 0 scores only an all-lanes note (type 6) with a bar of each lane in the window,
			// adding 3 to the combo and 30 points.
			case 48:
				// The pressed slots show animation 2 (side lanes) or 3 (middle lane) whether or
				// not the press scores.
				slots[0].setAnimation(2);
				slots[1].setAnimation(3);
				slots[2].setAnimation(2);
				// craftPending takes the hit result, so a non-scoring press also ends the hammer
				// loop.
				craftPending = checkHit(48);
				if (craftPending) {
					tools[3].setAnimation(7);
					comboCount += 3;
					animX = 1;
					animY = 1;
					// A scoring press marks the oldest pending note as resolved and moves
					// counters[4] on.
					noteTypes[counters[4]] = 7;
					counters[4]++;
					if (comboCount >= 3) {
						effectActive = true;
						effectTimer = 3;
					}
					points += 30;
					progress += 2;
					return;
				}
				// Any non-scoring digit press resets the combo.
				comboCount = 0;
				break;
			// Keys 4, 5 and 6 score the single-lane types 0, 1 and 2 for 10 points and 1 combo.
			// Every scoring press adds 2 progress.
			case 52:
				slots[0].setAnimation(2);
				craftPending = checkHit(52);
				if (craftPending) {
					tools[3].setAnimation(7);
					comboCount++;
					animX = 1;
					animY = 1;
					noteTypes[counters[4]] = 7;
					counters[4]++;
					points += 10;
					if (comboCount >= 3) {
						effectActive = true;
						effectTimer = 3;
					}
					progress += 2;
					return;
				}
				comboCount = 0;
				break;
			case 53:
				slots[1].setAnimation(3);
				craftPending = checkHit(53);
				if (craftPending) {
					tools[3].setAnimation(7);
					comboCount++;
					animX = 1;
					animY = 1;
					noteTypes[counters[4]] = 7;
					counters[4]++;
					points += 10;
					if (comboCount >= 3) {
						effectActive = true;
						effectTimer = 3;
					}
					progress += 2;
					return;
				}
				comboCount = 0;
				break;
			case 54:
				slots[2].setAnimation(2);
				craftPending = checkHit(54);
				if (craftPending) {
					tools[3].setAnimation(7);
					comboCount++;
					animX = 1;
					animY = 1;
					noteTypes[counters[4]] = 7;
					counters[4]++;
					points += 10;
					if (comboCount >= 3) {
						effectActive = true;
						effectTimer = 3;
					}
					progress += 2;
					return;
				}
				comboCount = 0;
				break;
			// Keys 7, 8 and 9 score the pair types 3 (lanes 1+2), 4 (lanes 1+3) and 5 (lanes 2+3)
			// for 20 points and 2 combo.
			case 55:
				slots[0].setAnimation(2);
				slots[1].setAnimation(3);
				craftPending = checkHit(55);
				if (craftPending) {
					tools[3].setAnimation(7);
					comboCount++;
					comboCount++;
					animX = 1;
					animY = 1;
					noteTypes[counters[4]] = 7;
					counters[4]++;
					points += 20;
					if (comboCount >= 3) {
						effectActive = true;
						effectTimer = 3;
					}
					progress += 2;
					return;
				}
				comboCount = 0;
				break;
			case 56:
				slots[0].setAnimation(2);
				slots[2].setAnimation(2);
				craftPending = checkHit(56);
				if (craftPending) {
					tools[3].setAnimation(7);
					comboCount++;
					comboCount++;
					animX = 1;
					animY = 1;
					noteTypes[counters[4]] = 7;
					counters[4]++;
					points += 20;
					if (comboCount >= 3) {
						effectActive = true;
						effectTimer = 3;
					}
					progress += 2;
					return;
				}
				comboCount = 0;
				break;
			case 57:
				slots[1].setAnimation(3);
				slots[2].setAnimation(2);
				craftPending = checkHit(57);
				if (craftPending) {
					tools[3].setAnimation(7);
					comboCount++;
					comboCount++;
					animX = 1;
					animY = 1;
					noteTypes[counters[4]] = 7;
					counters[4]++;
					points += 20;
					if (comboCount >= 3) {
						effectActive = true;
						effectTimer = 3;
					}
					progress += 2;
					return;
				}
				comboCount = 0;
				break;
		}
	}

	/**
	 * 判定线在 278~289 之间为完美命中，多出一次滚动距离内为普通命中
	 */
	private boolean checkHit(final int keyCode) {
		// A press succeeds only if the oldest pending note (counters[4]) has the matching type and
		// each lane that type covers holds a bar in the window. With scrollSpeed 8 the wide window
		// is 270 to 297. Animation 4 marks the narrow band and animation 5 the wider one, and
		// slotFilled starts that lane's flash.
		int i;
		switch (keyCode) {
			case 48: {
				int parry = 0;
				// For multi-lane keys, every bar in the window adds to parry, and the key scores
				// once the total reaches the number of lanes. Flashes already started stay on even
				// when the total falls short.
				if (noteTypes[counters[4]] == 6) {
					if (lane1 != null) {
						for (i = 0; i < lane1.length; i++) {
							if (lane1[i] != 0) {
								if (lane1[i] <= panelY + panelHeight) {
									if (lane1[i] >= 78 + 200 & lane1[i] <= (78 + 200 + 11)) {
										tools[0].setAnimation(4);
										slotFilled[0] = true;
										parry++;
										continue;
									}
									if (lane1[i] >= (78 + 200 - scrollSpeed) & lane1[i] <= (78 + 200 + 11 + scrollSpeed)) {
										tools[0].setAnimation(5);
										slotFilled[0] = true;
										parry++;
										continue;
									}
								}
							} else {
								break;
							}
						}
					}
					if (lane2 != null) {
						for (i = 0; i < lane2.length; i++) {
							if (lane2[i] != 0) {
								if (lane2[i] <= panelY + panelHeight) {
									if (lane2[i] >= 78 + 200 & lane2[i] <= (78 + 200 + 11)) {
										tools[1].setAnimation(4);
										slotFilled[1] = true;
										parry++;
										continue;
									}
									if (lane2[i] >= (78 + 200 - scrollSpeed) & lane2[i] <= (78 + 200 + 11 + scrollSpeed)) {
										tools[1].setAnimation(5);
										slotFilled[1] = true;
										parry++;
										continue;
									}
								}
							} else {
								break;
							}
						}
					}
					if (lane3 != null) {
						for (i = 0; i < lane3.length; i++) {
							if (lane3[i] != 0) {
								if (lane3[i] <= panelY + panelHeight) {
									if (lane3[i] >= 78 + 200 & lane3[i] <= (78 + 200 + 11)) {
										tools[2].setAnimation(4);
										slotFilled[2] = true;
										parry++;
										continue;
									}
									if (lane3[i] >= (78 + 200 - scrollSpeed) & lane3[i] <= (78 + 200 + 11 + scrollSpeed)) {
										tools[2].setAnimation(5);
										slotFilled[2] = true;
										parry++;
										continue;
									}
								}
							} else {
								break;
							}
						}
					}
					if (parry >= 3)
						return true;
				}
				break;
			}
			case 52: {
				// Single-lane keys return at the first bar in the window, checking the narrow band
				// before the wide one.
				if (noteTypes[counters[4]] == 0 && lane1 != null) {
					for (i = 0; i < lane1.length; i++) {
						if (lane1[i] != 0) {
							if (lane1[i] <= panelY + panelHeight) {
								if (lane1[i] >= 78 + 200 & lane1[i] <= (78 + 200 + 11)) {
									tools[0].setAnimation(4);
									slotFilled[0] = true;
									return true;
								}
								if (lane1[i] >= (78 + 200 - scrollSpeed) & lane1[i] <= (78 + 200 + 11 + scrollSpeed)) {
									tools[0].setAnimation(5);
									slotFilled[0] = true;
									return true;
								}
							}
						} else {
							break;
						}
					}
				}
				break;
			}
			case 53: {
				if (noteTypes[counters[4]] == 1 && lane2 != null) {
					for (i = 0; i < lane2.length; i++) {
						if (lane2[i] != 0) {
							if (lane2[i] <= panelY + panelHeight) {
								if (lane2[i] >= 78 + 200 & lane2[i] <= (78 + 200 + 11)) {
									tools[1].setAnimation(4);
									slotFilled[1] = true;
									return true;
								}
								if (lane2[i] >= (78 + 200 - scrollSpeed) & lane2[i] <= (78 + 200 + 11 + scrollSpeed)) {
									tools[1].setAnimation(5);
									slotFilled[1] = true;
									return true;
								}
							}
						} else {
							break;
						}
					}
				}
				break;
			}
			case 54: {
				if (noteTypes[counters[4]] == 2 && lane3 != null) {
					for (i = 0; i < lane3.length; i++) {
						if (lane3[i] != 0) {
							if (lane3[i] <= panelY + panelHeight) {
								if (lane3[i] >= 78 + 200 & lane3[i] <= (78 + 200 + 11)) {
									tools[2].setAnimation(4);
									slotFilled[2] = true;
									return true;
								}
								if (lane3[i] >= (78 + 200 - scrollSpeed) & lane3[i] <= (78 + 200 + 11 + scrollSpeed)) {
									tools[2].setAnimation(5);
									slotFilled[2] = true;
									return true;
								}
							}
						} else {
							break;
						}
					}
				}
				break;
			}
			case 55: {
				int parry = 0;
				if (noteTypes[counters[4]] == 3) {
					if (lane1 != null) {
						for (i = 0; i < lane1.length; i++) {
							if (lane1[i] != 0) {
								if (lane1[i] <= panelY + panelHeight) {
									if (lane1[i] >= 78 + 200 & lane1[i] <= (78 + 200 + 11)) {
										tools[0].setAnimation(4);
										slotFilled[0] = true;
										parry++;
										continue;
									}
									if (lane1[i] >= (78 + 200 - scrollSpeed) & lane1[i] <= (78 + 200 + 11 + scrollSpeed)) {
										tools[0].setAnimation(5);
										slotFilled[0] = true;
										parry++;
										continue;
									}
								}
							} else {
								break;
							}
						}
					}
					if (lane2 != null) {
						for (i = 0; i < lane2.length; i++) {
							if (lane2[i] != 0) {
								if (lane2[i] <= panelY + panelHeight) {
									if (lane2[i] >= 78 + 200 & lane2[i] <= (78 + 200 + 11)) {
										tools[1].setAnimation(4);
										slotFilled[1] = true;
										parry++;
										continue;
									}
									if (lane2[i] >= (78 + 200 - scrollSpeed) & lane2[i] <= (78 + 200 + 11 + scrollSpeed)) {
										tools[1].setAnimation(5);
										slotFilled[1] = true;
										parry++;
										continue;
									}
								}
							} else {
								break;
							}
						}
					}
					if (parry >= 2)
						return true;
				}
				break;
			}
			case 56: {
				int parry = 0;
				if (noteTypes[counters[4]] == 4) {
					if (lane1 != null) {
						for (i = 0; i < lane1.length; i++) {
							if (lane1[i] != 0) {
								if (lane1[i] <= panelY + panelHeight) {
									if (lane1[i] >= 78 + 200 & lane1[i] <= (78 + 200 + 11)) {
										tools[0].setAnimation(4);
										slotFilled[0] = true;
										parry++;
										continue;
									}
									if (lane1[i] >= (78 + 200 - scrollSpeed) & lane1[i] <= (78 + 200 + 11 + scrollSpeed)) {
										tools[0].setAnimation(5);
										slotFilled[0] = true;
										parry++;
										continue;
									}
								}
							} else {
								break;
							}
						}
					}
					if (lane3 != null) {
						for (i = 0; i < lane3.length; i++) {
							if (lane3[i] != 0) {
								if (lane3[i] <= panelY + panelHeight) {
									if (lane3[i] >= 78 + 200 & lane3[i] <= (78 + 200 + 11)) {
										tools[2].setAnimation(4);
										slotFilled[2] = true;
										parry++;
										continue;
									}
									if (lane3[i] >= (78 + 200 - scrollSpeed) & lane3[i] <= (78 + 200 + 11 + scrollSpeed)) {
										tools[2].setAnimation(5);
										slotFilled[2] = true;
										parry++;
										continue;
									}
								}
							} else {
								break;
							}
						}
					}
					if (parry >= 2)
						return true;
				}
				break;
			}
			case 57: {
				int parry = 0;
				if (noteTypes[counters[4]] == 5) {
					if (lane2 != null) {
						for (i = 0; i < lane2.length; i++) {
							if (lane2[i] != 0) {
								if (lane2[i] <= panelY + panelHeight) {
									if (lane2[i] >= 78 + 200 & lane2[i] <= (78 + 200 + 11)) {
										tools[1].setAnimation(4);
										slotFilled[1] = true;
										parry++;
										continue;
									}
									if (lane2[i] >= (78 + 200 - scrollSpeed) & lane2[i] <= (78 + 200 + 11 + scrollSpeed)) {
										tools[1].setAnimation(5);
										slotFilled[1] = true;
										parry++;
										continue;
									}
								}
							} else {
								break;
							}
						}
					}
					if (lane3 != null) {
						for (i = 0; i < lane3.length; i++) {
							if (lane3[i] != 0) {
								if (lane3[i] <= panelY + panelHeight) {
									if (lane3[i] >= 78 + 200 & lane3[i] <= (78 + 200 + 11)) {
										tools[2].setAnimation(4);
										slotFilled[2] = true;
										parry++;
										continue;
									}
									if (lane3[i] >= (78 + 200 - scrollSpeed) & lane3[i] <= (78 + 200 + 11 + scrollSpeed)) {
										tools[2].setAnimation(5);
										slotFilled[2] = true;
										parry++;
										continue;
									}
								}
							} else {
								break;
							}
						}
					}
					if (parry >= 2)
						return true;
				}
				break;
			}
		}

		return false;
	}

	public final void onKeyReleased(int keyCode) {
	}

	/**
	 * Drops the animations, lane data, counters and digit images; helpLines, images and scalar
	 * fields are kept. paint() and update() must not run again until load(), because drawPanels()
	 * and state 1 use these fields without checks.
	 */
	private void release() {
		if (slots != null) {
			for (int i = 0; i < slots.length; i++) {
				slots[i] = null;
			}
			slots = null;
		}
		if (tools != null) {
			for (int i = 0; i < tools.length; i++) {
				tools[i] = null;
			}
			tools = null;
		}

		if (lane1 != null) {
			lane1 = null;
		}
		if (lane2 != null) {
			lane2 = null;
		}
		if (lane3 != null) {
			lane3 = null;
		}
		if (lane4 != null) {
			lane4 = null;
		}
		if (counters != null) {
			counters = null;
		}
		if (noteTypes != null) {
			noteTypes = null;
		}
		if (patternState != null) {
			patternState = null;
		}
		if (patternParams != null) {
			patternParams = null;
		}
		if (numberImages != null) {
			numberImages = null;
		}
		if (slotFilled != null) {
			slotFilled = null;
		}
	}

	/**
	 * Public entry that runs init(); it must be called before the first paint().
	 */
	public final void load() {
		init();
	}

	/**
	 * Rebuilds the help pages, loads images, allocates lanes, counters and animations sized from
	 * the difficulty, then lays out every panel. The layout depends on GraphicsUtil.lineHeight and
	 * the screen width.
	 */
	private void init() {
		helpLines.removeAllElements();
		for (int i = 0; i < helpTexts.length; i++)
			GraphicsUtil.wrapTextByChar(helpLines, helpTexts[i], 160);
		pageCount = (helpLines.size() + 7) / 8;
		page = 1;
		images[0] = GraphicsUtil.loadImage("/gamemenu/gamemenu0.png");
		images[1] = GraphicsUtil.loadImage("/gamemenu/gamemenu1.png");
		images[2] = GraphicsUtil.loadImage("/gamemenu/gamemenu27.png");
		images[3] = GraphicsUtil.loadImage("/gamemenu/gamemenu6.png");
		images[4] = GraphicsUtil.loadImage("/gamemenu/gamemenu7.png");
		images[5] = GraphicsUtil.loadImage("/gamemenu/gamemenu5.png");
		images[6] = GraphicsUtil.loadImage("/gamemenu/gamemenu8.png");
		images[7] = GraphicsUtil.loadImage("/gamemenu/gamemenu28.png");
		images[8] = GraphicsUtil.loadImage("/gamemenu/gamemenu9.png");
		images[9] = GraphicsUtil.loadImage("/gamemenu/gamemenu1.png");

		patternParams = null;
		patternParams = new int[3];
		slotFilled = null;
		slotFilled = new boolean[3];
		numberImages = null;
		numberImages = new Image[3];
		numberImages[0] = GraphicsUtil.loadImage("/smallgame/shuzi.png");
		numberImages[1] = GraphicsUtil.loadImage("/smallgame/lianji.png");
		numberImages[2] = GraphicsUtil.loadImage("/smallgame/lianjishuzi.png");
		// Levels map to difficulty 1 to 5 in bands of 20 (80 and up give 5), and all five bands get the
		// same settings below.
		if (level < 20) {
			this.difficulty = 1;
		} else if (level < 40) {
			this.difficulty = 2;
		} else if (level < 60) {
			this.difficulty = 3;
		} else if (level < 80) {
			this.difficulty = 4;
		} else {
			this.difficulty = 5;
		}
		switch (difficulty) {
			case 1:
			case 2:
			case 3:
			case 4:
			case 5:
				this.scrollSpeed = 8;
				spawnInterval = 10;
				// capacity sizes every lane array and noteTypes. At one spawn per 10 ticks, a
				// round that times out spawns about 60 notes.
				capacity = 200;
				patternParams[0] = 50;
				patternParams[1] = 12;
				patternParams[2] = 6;
		}
				slots = null;
				slots = new Animation[3];
				tools = null;
				tools = new Animation[4];
				patternState = null;
				patternState = new int[2];
				lane1 = null;
				lane1 = new int[capacity];
				lane2 = null;
				lane2 = new int[capacity];
				lane3 = null;
				lane3 = new int[capacity];
				lane4 = null;
				lane4 = new int[capacity];
				counters = null;
				counters = new int[5];
				noteTypes = null;
				noteTypes = new int[capacity];
				// Slot 1 (middle lane) rests on animation 1 and the side slots on 0, matching the
				// 3 versus 2 press animations used in onKey().
				for (int i = 0; i < slots.length; i++) {
					slots[i] = new Animation("jinyuetuan", 0);
					tools[i] = new Animation("jinyuetuan", 0);
					if (i == 1) {
						slots[i].setAnimation(1);
					}
				}
        // tools[3] is the hammer; it idles on animation 6 until a scoring press switches it to 7.
        tools[3] = new Animation("jinyuetuan", 0);
			tools[3].setAnimation(6);

		panelX = 15;
		panelY = 16;
		panelWidth = 79;
		panelHeight = 288;
		sideX = panelX + panelWidth + 3;
		sideY = panelY - 4;
		sideWidth = 14;
		sideHeight = panelHeight + 7;
		boxX = 125;
		boxY = 58;
		boxWidth = 100;
		boxHeight = 105;
		infoX = boxX;
		// The name frame sits above the hammer box, raised by half a line plus 4.
		infoY = boxY - (GraphicsUtil.lineHeight >> 1) - 4;
		infoWidth = GraphicsUtil.stringWidth(this.resultName) + 8;
		infoHeight = GraphicsUtil.lineHeight + 8;
		barX1 = GameConfig.screenWidth - 75;
		// Both bars are 18 pixels high and placed one infoHeight apart, matching the label rows
		// drawn in drawPanels().
		barY1 = panelY + infoY + boxHeight + 5;
		barWidth1 = 68;
		barHeight1 = 18;
		barX2 = GameConfig.screenWidth - 75;
		barY2 =barY1+infoHeight;
		barWidth2 = 68;
		barHeight2 = 18;

		// The guide lines start at the panel top and halfway down.
		scrollY1 = panelY;
		scrollY2 = panelY + (panelHeight >> 1);
	}

	/**
	 * Builds the 12-value record passed to GameMenu.addItem(): [0] is the grade, [1] the recipe
	 * id, and [2..11] ten bonus stats, of which at most count are non-zero. A roll below 15 gives
	 * grade 4 with 4 bonuses, below 30 grade 3, below 45 grade 2, below 60 grade 1, and otherwise
	 * none; for example, roll 37 gives grade 2 with two bonuses.
	 */
	private static short[] rollCraft(int recipeId) {
		short[] r = new short[12];
		r[1] = (short)recipeId;
		int roll = GraphicsUtil.randomInt(100);
		int count;
		short grade;
		if (roll < 15) {
			count = 4;
			grade = 4;
		} else if (roll < 30) {
			count = 3;
			grade = 3;
		} else if (roll < 45) {
			count = 2;
			grade = 2;
		} else if (roll < 60) {
			count = 1;
			grade = 1;
		} else {
			count = 0;
			grade = 0;
		}
		r[0] = grade;
		int key=0,i=0;
		int[] pool = { 0, 1, 2, 3, 4, 5, 6, 7, 8, 9 };
		// Each step swaps two entries, so pool stays a permutation, and pool[0..count-1] holds
		// count distinct stat indices from 0 to 9.
		for (i=0;i<count;i++){
			int tmpIndex = GraphicsUtil.randomInt(pool.length);
			int temp = pool[tmpIndex];
			pool[tmpIndex] = pool[i];
			pool[i] = temp;
		}
        for (i = 0; i < count; i++) {
            key = pool[i];
            // Each chosen stat takes column key from a random ResultScene.stageTable row, limited
            // to the recipe's expreStats entry [6] plus 2 rows.
            r[2+key] = (short) ResultScene.stageTable[GraphicsUtil.randomInt(MapScene.expreStats[r[1]][6] + 2)][key];
        }
		return r;
	}

	/**
	 * Maps a material id from skillTable to its name; ids 6 to 17 have names and lower ids map to
	 * empty strings.
	 */
	static String getMaterialName(int statId) {
		String[] names = { "", "", "", "", "", "", "兔皮", "鹿皮", "鹰皮", "蛇皮", "猪皮", "熊皮", "铁矿", "铜矿", "红晶矿", "黑晶矿",
				"蓝晶矿", "白晶矿" };
		return names[statId];
	}
}
