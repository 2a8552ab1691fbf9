/*
 * Runs the in-game menu as one static state machine. handleKey reads the normalized key and
 * changes mode, subMode, the cursors and the pending values. update advances arrow, blink and
 * slide counters once per tick, and in mode 6 it performs the open and close transitions that load
 * or release the images. paint draws the current mode from the same fields. The bag (itemSlots,
 * itemCount) and the accepted missions (missionIds, missionData, bMission) also live here.
 * MapScene and Hero read and change them, and saveRecord serializes them. reset must run before
 * the bag or mission methods are used, and images must be loaded before paint runs.
 */
package unnamed;

import controller.GameMIDlet;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.util.Calendar;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Every member is static, so there is only one menu state, and it survives between openings until
 * reset or a mode change overwrites it.
 */
public final class GameMenu {

	/**
	 * Active screen: 0 attribute points, 1 bag grid, 2 talents, 3 missions, 4 system list, 5 side
	 * panel, 6 open/close transition, 8 equipment slots, 9 titles and lists, 10 return-to-menu
	 * prompt.
	 */
	public static int mode = 0;

	/**
	 * Sub-state within the current mode. Each mode gives its values their own meaning, such as the
	 * row, the focus area or the pending dialog.
	 */
	public static int subMode = 0;

	/**
	 * Action chosen in the bag's item dialog: 0 equips or uses, 1 sells. Up and down wrap between
	 * the two.
	 */
	public static int subIndex = 0;

	/**
	 * Equipment slot (0..8) that was chosen in mode 8. It is kept so the slot can be restored
	 * after the candidate strip reuses cursor.
	 */
	public static int savedSlot = 0;

	/**
	 * General selection index. Its range depends on the mode: 0..20 in the bag grid, 0..6 on the
	 * side panel, 0..2 in the save slots.
	 */
	public static int cursor = 0;

	/**
	 * Scroll offset for the lists. In the bag it counts rows of seven items, so the item under the
	 * cursor is page * 7 + cursor.
	 */
	public static int page = 0;

	/**
	 * Copy of MapScene.expreStats[item][0] for the selected bag item. The low byte is the item
	 * category, and the high byte holds the flags that are tested with & 8 and & 3.
	 */
	public static int itemInfo = 0;

	/**
	 * Number of seven-item rows the bag fills, rounded up. addItem, removeItem and the side
	 * panel's bag entry recompute it.
	 */
	public static int pageCount = 0;

	/**
	 * Counts the bag entries whose type has flag bit 8 set in expreStats. addItem adds one for
	 * each new row of such a type, and removeItem subtracts one when such a row disappears.
	 */
	public static int equippedCount = 0;

	/**
	 * Number of used rows in itemSlots. Rows at or past this index are kept zeroed, because
	 * addItem adds into them.
	 */
	public static short itemCount = 0;

	/**
	 * One row of 12 shorts per bag entry. [0] packs the icon frame (high byte) with the value
	 * addItem receives as lvlRequirement (low byte), which paint also uses to index colors. [1]
	 * packs the stack count (high byte) with the item type (low byte). [2..11] are bonus values.
	 */
	public static short itemSlots[][] = null;

	/**
	 * Number of valid entries at the front of missionIds, missionData and bMission. It is a byte,
	 * so at most 127.
	 */
	public static byte missionCount = 0;

	/**
	 * Accepted mission ids, kept in ascending order by addMission. Each id selects a block of six
	 * strings in MapScene.missionList.
	 */
	public static byte missionIds[] = null;

	/**
	 * Number of valid bag indices in matchIndices after mode 8 collects the candidates for a slot.
	 */
	public static short matchCount = 0;

	/**
	 * Bag row indices of the items that fit the chosen equipment slot. Unused entries of the
	 * initial seven are -1, and paint and handleKey treat -1 as an empty cell.
	 */
	public static short matchIndices[] = null;

	/**
	 * Stat deltas that applyItemStats computes for swapping the equipped item for a bag candidate.
	 * The array is cleared on each call.
	 */
	public static short changeStats[] = new short[11];

	/**
	 * Item type id (the low byte of itemSlots[..][1]) that the current bag or equip action works
	 * on.
	 */
	public static int selectedItem = 0;

	/**
	 * Index into MapScene.heroes of the hero being shown. linkedId and partnerId chains move it,
	 * and -1 falls back to 0.
	 */
	public static int selectedRole = 0;

	/**
	 * Multipurpose counter. update cycles it 0..5 as a blink phase, and 7 freezes that cycle while
	 * a grid has focus. In mode 6 it counts transition ticks.
	 */
	public static int focusIndex = 0;

	/**
	 * Tick counter that update advances. paint uses it for blinking (% 5, % 6) and as text-scroll
	 * progress, and resets it to 0 when a text block reports done.
	 */
	public static int animTick = 0;

	/**
	 * When set, the next key in mode 0 is consumed without effect. Only mode 0 reads it.
	 */
	public static boolean skipInput = false;

	public static boolean hasMatch = false;

	/**
	 * Popup text. handleKey clears it on every key, so a message stays on screen until the next
	 * key press.
	 */
	public static String message = "";

	/**
	 * Result code of the last bag action: 1 for a blocked use, 3, 4 or 5 from Hero.equipItem, 5
	 * after selling, and -1 when the level is too low.
	 */
	public static int actionResult = 0;

	/**
	 * Text colours for item descriptions, indexed by the low byte of itemSlots[..][0]. Only values
	 * 0..4 have an entry.
	 */
	public static int colors[] = { 15789292, 1488384, 28893, 10696174,
			12845056 };

	/**
	 * Menu artwork, loaded by index from /gamemenu/gamemenuN.png. It is null while the menu is
	 * closed.
	 */
	public static Image images[] = null;

	/**
	 * Scratch buffer for building messages. Each user empties it right after calling toString, so
	 * it starts empty for the next use.
	 */
	public static StringBuffer textBuffer = new StringBuffer();

	/**
	 * Wrapped text lines, 160 pixels wide. The help pages and item and mission descriptions refill
	 * it.
	 */
	public static Vector lines = new Vector();

	public static int gold = 0;

	/**
	 * Save/load dialog state: 0 means no prompt, 1 asks to overwrite a slot, 2 asks to load one.
	 */
	public static int confirmMode = 0;

	/**
	 * Current help page, starting at 1. Left and right clamp it to 1..helpPageCount.
	 */
	public static int helpPage = 0;

	public static int helpPageCount = 0;

	public static int scrollOffset = 0;

	/**
	 * Vertical position of the side panel. It starts at 445, below the 320-pixel area that paint
	 * covers, and update slides it up through its table of steps.
	 */
	private static int panelY = 445;

	/**
	 * Pending talent levels for entries 0..11, plus free points in [12]. They are edited here and
	 * written to the hero only on commit.
	 */
	private static int talentPoints[] = new int[13];

	/**
	 * One row per listed mission. [0..7] hold up to four (item id, count) requirement pairs and
	 * [16] says how many are used. [8..15] hold reward pairs and [17] gives their count.
	 */
	private static int missionData[][] = new int[5][18];

	/**
	 * Completion flag per listed mission, recomputed by updateMissionStatus from the item counts.
	 */
	private static boolean bMission[] = new boolean[17];

	/**
	 * Number of entries in the list being paged: the matches in mode 8, or the list length in mode
	 * 9.
	 */
	private static int iCount = 0;

	/**
	 * Animation offset for the selection arrows. update cycles it 0..3 or 0..1 depending on the
	 * screen.
	 */
	private static int arrowOffset = 0;

	/**
	 * Scratch values shared by two screens. In mode 0, [7..10] hold pending attribute points, [11]
	 * the free points, and [0..6] the derived stat gains. In mode 8, [7] is the slot row, [8] the
	 * slot column and [9] the strip position.
	 */
	private static int tempStats[] = new int[12];

	/**
	 * Set to -1 when the mission screen opens with no missions. The next key in mode 3 then
	 * returns straight to the side panel.
	 */
	public static int arrowPos = 0;

	/**
	 * Column (0..3) of the talent grid cursor. Left and right wrap it.
	 */
	private static int tCursorX = 0;

	/**
	 * Row (0..3) of the talent grid cursor. nSlots maps the row and column to a talent index.
	 */
	private static int tCursorY = 0;

	/**
	 * Maps a talent-grid cell [row][column] to a talent index. The outer columns list talents 4..7
	 * and 8..11. Each middle cell appears in two consecutive rows because the four central talents
	 * 0..3 are larger icons.
	 */
	private static int nSlots[][] = { { 4, 0, 1, 8 }, { 5, 0, 1, 9 },
			{ 6, 2, 3, 10 }, { 7, 2, 3, 11 } };

	/**
	 * Index into the side panel's slide table in update. It is reset to 0 whenever the close
	 * transition starts.
	 */
	private static int scrollStep = 0;

	/**
	 * Empties the bag and the mission list and rebuilds both from scratch. The 8-row bag grows on
	 * demand in addItem.
	 */
	public static void reset() {
		equippedCount = 0;
		itemCount = 0;
		itemSlots = new short[8][12];

		// Adds item types 110 and 111 ten times each. Whether the copies share one stacked row
		// depends on those types' flags in expreStats.
		for (int i = 0; i < 10; i++) {
			addItem(110, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0);
			addItem(111, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0);
		}

		missionCount = 0;
		// Each mission takes six strings in missionList, so this length holds one id per mission
		// that exists.
		missionIds = new byte[MapScene.missionList.length / 6];
		parseMissionData();
		updateMissionStatus();
		lines.removeAllElements();
		textBuffer.delete(0, textBuffer.length());
	}

	private static boolean loadImages() {
		images = new Image[32];
		int length = images.length;
		for (int i = 0; i < length; i++) {
			images[i] = GraphicsUtil.loadImage("/gamemenu/gamemenu" + i
					+ ".png");
		}
		return false;
	}

	public static void releaseImages() {
		if (images != null) {
			for (int i = 0; i < images.length; i++) {
				images[i] = null;
			}
			images = null;
			System.gc();
		}
	}

	/**
	 * Turns the pending points in tempStats[7..10] into the preview gains tempStats[0..6]. Each
	 * gain sums Hero.tableBonus(points, attribute table 0..3, stat index, hero) over the
	 * attributes that feed that stat. For example, stat 0 comes from tempStats[9] through table 2
	 * and from tempStats[10] through table 3. Call it after every change to [7..10] so the preview
	 * numbers that paint draws stay current.
	 */
	private static void recalcStats() {
		int r = selectedRole;
		tempStats[0] = Hero.tableBonus(tempStats[9], 2, 0, r)
				+ Hero.tableBonus(tempStats[10], 3, 0, r);
		tempStats[1] = Hero.tableBonus(tempStats[9], 2, 1, r)
				+ Hero.tableBonus(tempStats[10], 3, 1, r);
		tempStats[2] = Hero.tableBonus(tempStats[7], 0, 2, r)
				+ Hero.tableBonus(tempStats[8], 1, 2, r)
				+ Hero.tableBonus(tempStats[10], 3, 2, r);
		tempStats[3] = Hero.tableBonus(tempStats[7], 0, 3, r)
				+ Hero.tableBonus(tempStats[9], 2, 3, r)
				+ Hero.tableBonus(tempStats[10], 3, 3, r);
		tempStats[4] = Hero.tableBonus(tempStats[8], 1, 4, r)
				+ Hero.tableBonus(tempStats[10], 3, 4, r);
		tempStats[5] = Hero.tableBonus(tempStats[7], 0, 5, r);
		tempStats[6] = Hero.tableBonus(tempStats[8], 1, 6, r);
	}

	public static void handleKey(int key) {
		// Every key first clears the popup message, so a message drawn by paint disappears on the
		// next press, whatever the key does.
		key = KeyState.normalize(key);
		message = "";
		switch (mode) {
		case 0: {
			if (skipInput) {
				skipInput = false;
				return;
			}
			switch (key) {
			// Leaves the attribute screen for the side panel, with its cursor on entry 0. Points
			// that are still pending stay in tempStats until a screen change resets them.
			case -7: {
				cursor = 0;
				subMode = 0;
				mode = 5;
				break;
			}
			// Commits the pending allocation, except on the cancel button (subMode 6), whose own
			// code below discards it. Points go into the four attributes, recalcStats derives the
			// stats from them, and then the pending values are cleared against the new free-point
			// total.
			case -6:
				if (subMode != 0 && subMode != 6) {
					MapScene.heroes[selectedRole].baseStrength += tempStats[7];
					MapScene.heroes[selectedRole].baseAgility += tempStats[8];
					MapScene.heroes[selectedRole].baseSpirit += tempStats[9];
					MapScene.heroes[selectedRole].baseWisdom += tempStats[10];
					MapScene.heroes[selectedRole].bonusPoints = tempStats[11];
					MapScene.heroes[selectedRole].recalcStats();

					for (int i = 7; i < 11; ++i) {
						tempStats[i] = 0;
					}
					tempStats[11] = MapScene.heroes[selectedRole].bonusPoints;
					recalcStats();
				}
				break;
			// Up and down move through rows 0..6 and clamp at both ends. The row changes before
			// the second switch runs, so that switch sees the new row, and the up and down keys
			// have no case there.
			case -2:
				subMode = ++subMode > 6 ? 0 : subMode;
				break;
			case -1:
				subMode = --subMode < 0 ? 0 : subMode;
				break;
			}
			switch (subMode) {
			case 0:
				switch (key) {
				case -3:
					// linkedId and partnerId are -1 at the end of the chain, which falls back to
					// hero 0.
					selectedRole = MapScene.heroes[selectedRole].linkedId;
					if (selectedRole == -1) {
						selectedRole = 0;
					}
					break;
				case -4:
					selectedRole = MapScene.heroes[selectedRole].partnerId;
					if (selectedRole == -1) {
						selectedRole = 0;
					}
					break;
				}
				// The pending points belong to the hero left, so a switch starts the next one clean.
				if (key == -3 || key == -4) {
					for (int i = 0; i < 12; i++)
						tempStats[i] = i < 11 ? 0 : MapScene.heroes[selectedRole].bonusPoints;
				}
				break;
			// Rows 1..4 each edit one pending attribute, tempStats[7..10]. Right moves one free
			// point into it and left takes one back, never below zero. For example, with 3 free
			// points, two presses of right on row 1 give tempStats[7] = 2 and tempStats[11] = 1.
			case 1:
				switch (key) {
				case -4:
					if (tempStats[11] != 0) {
						tempStats[7]++;
						tempStats[11]--;
						recalcStats();
					}
					break;
				case -3:
					if (tempStats[7] > 0) {
						tempStats[7]--;
						tempStats[11]++;
						recalcStats();
					}
					break;
				}
				break;
			case 2:
				switch (key) {
				case -4:
					if (tempStats[11] != 0) {
						tempStats[8]++;
						tempStats[11]--;
						recalcStats();
					}
					break;
				case -3:
					if (tempStats[8] > 0) {
						tempStats[8]--;
						tempStats[11]++;
						recalcStats();
					}
					break;
				}
				break;
			case 3:
				switch (key) {
				case -4:
					if (tempStats[11] != 0) {
						tempStats[9]++;
						tempStats[11]--;
						recalcStats();
					}
					break;
				case -3:
					if (tempStats[9] > 0) {
						tempStats[9]--;
						tempStats[11]++;
						recalcStats();
					}
					break;
				}
				break;
			case 4:
				switch (key) {
				case -4:
					if (tempStats[11] != 0) {
						tempStats[10]++;
						tempStats[11]--;
						recalcStats();
					}
					break;
				case -3:
					if (tempStats[10] > 0) {
						tempStats[10]--;
						tempStats[11]++;
						recalcStats();
					}
					break;
				}
				break;
			// Row 5 is the confirm button. Pressing it commits the pending points just as the -6
			// key does above. Left or right moves across to the cancel button, row 6.
			case 5:
				switch (key) {
				case -5:
					MapScene.heroes[selectedRole].baseStrength += tempStats[7];
					MapScene.heroes[selectedRole].baseAgility += tempStats[8];
					MapScene.heroes[selectedRole].baseSpirit += tempStats[9];
					MapScene.heroes[selectedRole].baseWisdom += tempStats[10];
					MapScene.heroes[selectedRole].bonusPoints = tempStats[11];
					MapScene.heroes[selectedRole].recalcStats();

					for (int i = 7; i < 11; ++i) {
						tempStats[i] = 0;
					}
					tempStats[11] = MapScene.heroes[selectedRole].bonusPoints;
					recalcStats();
					break;
				case -4:
				case -3:
					subMode = 6;
					break;
				}
				break;
			// Row 6 is the cancel button. It clears the pending points and restores the free-point
			// count from the hero. Left or right moves back to confirm.
			case 6:
				switch (key) {
				case -5:
				case -6:
					for (int i = 7; i < 11; ++i) {
						tempStats[i] = 0;
					}
					tempStats[11] = MapScene.heroes[selectedRole].bonusPoints;
					recalcStats();
					break;
				case -4:
				case -3:
					subMode = 5;
					break;
				}
				break;
			}
			break;
		}
		// Bag screen. subMode 0 has focus on the hero selector, 1 on the item grid, 2 shows the
		// action dialog and 3 the result popup.
		case 1:
			switch (subMode) {
			case 0:
				switch (key) {
				case -1:
				case -7:
					cursor = 2;
					subMode = 1;
					mode = 5;
					break;
				case -3:
					selectedRole = MapScene.heroes[selectedRole].linkedId;
					if (selectedRole == -1) {
						selectedRole = 0;
					}
					break;
				case -4:
					selectedRole = MapScene.heroes[selectedRole].partnerId;
					if (selectedRole == -1) {
						selectedRole = 0;
					}
					break;
				// Entering the grid resets the selection to the first item and wraps that item's
				// name and description into lines for paint. With an empty bag, lines keeps its
				// old content.
				case -2:
					focusIndex = 7;
					cursor = 0;
					page = 0;
					animTick = 0;
					if (itemCount > 0) {
						lines.removeAllElements();
						GraphicsUtil.wrapTextMode(
								lines,
								MapScene.expreNames[itemSlots[0][1] & 0xFF][0],
								160, 0);
						GraphicsUtil.wrapTextMode(
								lines,
								MapScene.expreNames[itemSlots[0][1] & 0xFF][1],
								160, 0);
					}
					subMode = 1;
					break;
				}
				break;
			case 1:
				switch (key) {
				case -3:
					// The grid holds three rows of seven cells, numbered 0..20. Left and right
					// step one cell and clamp at both ends, without wrapping or scrolling.
					cursor = --cursor < 0 ? 0 : cursor;
					animTick = 0;
					break;
				case -4:
					cursor = ++cursor > 20 ? 20 : cursor;
					animTick = 0;
					break;
				// Up and down move a whole row of seven. Past the top or bottom row they scroll
				// page instead. Scrolling down stops at the last row the bag fills, pageCount - 1.
				case -1:
					if (cursor > 6) {
						cursor -= 7;
					} else if (page > 0) {
						page--;
					}
					animTick = 0;
					break;
				case -2:
					if (cursor < 14) {
						cursor += 7;
					} else if (page < pageCount - 1) {
						page++;
					}
					animTick = 0;
					break;
				case -7:
					focusIndex = 0;
					cursor = 1;
					subMode = 0;
					animTick = 0;
					break;
				case -5:
				case -6:
					// Acts only on a cell that holds an item. For example, with 10 items on page
					// 1, cursor 5 points at index 12, which exists, while cursor 4 on a later page
					// does not.
					if (page * 7 + cursor < itemCount) {
						subIndex = 0;

						selectedItem = itemSlots[page * 7 + cursor][1] & 0xFF;

						itemInfo = MapScene.expreStats[selectedItem][0];

						// Items of category 12 open no dialog. They only show a popup, so they can
						// be neither used nor sold from here.
						if ((itemInfo & 0xFF) != 12) {
							subMode = 2;
							break;
						}

						skipInput = true;
						message = "任务物品";
					}
					break;
				}
				break;
			case 2:
				switch (key) {
				case -7:
					subMode = 1;
					break;
				case -2:
					// The dialog has two entries, equip/use and sell. Both directions wrap between
					// them.
					subIndex = ++subIndex > 1 ? 0 : subIndex;
					break;
				case -1:
					subIndex = --subIndex < 0 ? 1 : subIndex;
					break;
				case -5:
				case -6:
					message = "";

					switch (subIndex) {
					case 0:
						// Categories 0..2 are tied to one hero: usable only when the category
						// equals the selected hero's id. Otherwise the popup names the hero it
						// belongs to.
						if ((itemInfo & 0xFF) >= 0 && (itemInfo & 0xFF) <= 2
								&& (itemInfo & 0xFF) != MapScene.heroes[selectedRole].id) {
							textBuffer.append(MapScene.heroNames[itemInfo & 0xFF]);
							textBuffer.append("专属物品");
							message = textBuffer.toString();

							textBuffer.delete(0, textBuffer.length());
							actionResult = 1;
						} else if ((itemInfo & 0xFF) == 11) {
							message = "合成材料不能使用";
							actionResult = 1;
						} else if (MapScene.heroes[selectedRole].level >= MapScene.expreStats[selectedItem][5]) {
							textBuffer
									.append(MapScene.expreNames[selectedItem][0]);

							actionResult = MapScene.heroes[selectedRole].equipItem(
									selectedItem, page * 7 + cursor,
									itemSlots[page * 7 + cursor]);
							if (actionResult == 3) {
								textBuffer.append("装备成功");
							} else if (actionResult == 4) {
								textBuffer.append("使用成功");
							} else if (actionResult == 5) {
								textBuffer.append("无法使用");
							}
							// After a successful equip or use, the description is rebuilt from
							// whatever item now sits at the cursor. If the index now lies past the
							// end of the bag, lines stays empty.
							if (actionResult == 3 || actionResult == 4) {
								lines.removeAllElements();
								if (page * 7 + cursor < itemCount) {
									int itemId = itemSlots[page * 7 + cursor][1] & 0xFF;
									GraphicsUtil
											.wrapTextMode(lines,
													MapScene.expreNames[itemId][0],
													160, 0);
									GraphicsUtil
											.wrapTextMode(lines,
													MapScene.expreNames[itemId][1],
													160, 0);
								}
							}
							message = textBuffer.toString();
							textBuffer.delete(0, textBuffer.length());
						} else {
							message = "等级不足无法装备";
							actionResult = -1;
						}
						// Every branch of the equip/use path ends in the result popup, subMode 3.
						// There, any key returns to the grid.
						hasMatch = true;
						subMode = 3;
						break;
					case 1:
						// Selling pays half of expreStats[item][1], rounded down by the shift. A
						// value of 301 pays 150. removeItem then takes one unit off that stack, or
						// removes the row if it was the last one.
						textBuffer.append("获得金钱:");
						textBuffer
								.append(MapScene.expreStats[selectedItem][1] >> 1);
						message = textBuffer.toString();
						textBuffer.delete(0, textBuffer.length());
						gold += MapScene.expreStats[selectedItem][1] >> 1;
						actionResult = 5;
						removeItem(page * 7 + cursor);
						subMode = 3;
						break;
					}
					break;
				}
				break;
			// The result popup (subMode 3) swallows the key that dismisses it and returns to the
			// grid.
			case 3:
				subMode = 1;
				break;
			case 4:
				subMode = 2;
				break;
			}
			break;
		// Talent screen. subMode 0 is the hero selector, 1 moves on the talent grid, 4 edits the
		// chosen talent, and 2 and 3 are button rows.
		case 2:
			switch (subMode) {
			case 0:
				switch (key) {
				case -3:
					selectedRole = MapScene.heroes[selectedRole].linkedId;
					if (selectedRole == -1) {
						selectedRole = 0;
					}
					break;
				case -4:
					selectedRole = MapScene.heroes[selectedRole].partnerId;
					if (selectedRole == -1) {
						selectedRole = 0;
					}
					break;
				case -2:
					// Entering the grid leaves talentPoints unchanged. They were loaded when the
					// screen opened or when the hero last changed.
					focusIndex = 7;
					cursor = 0;
					page = 0;
					subMode = 1;
					break;
				case -1:
				case -7:
					cursor = 3;
					subMode = 0;
					mode = 5;
					break;
				}
				// A hero switch reloads the pending talents from the hero now shown.
				if (key == -3 || key == -4) {
					for (int i = 0; i < 12; i++)
						talentPoints[i] = MapScene.heroes[selectedRole].skillLevels[i][5];
					talentPoints[12] = MapScene.heroes[selectedRole].promotions;
				}
				break;
			case 1:
				switch (key) {
				case -7:
					focusIndex = 0;
					animTick = 0;
					subMode = 0;
					break;
				case -5:
				case -6:
					animTick = 0;
					// Switches to edit mode and returns at once, so the cursor update at the end
					// of this branch is skipped. The cursor keeps the talent index that was just
					// selected.
					subMode = 4;
					return;
				case -4:
					// Left and right wrap across the four grid columns. nSlots then turns the new
					// cell into a talent index.
					tCursorX = ++tCursorX > 3 ? 0 : tCursorX;
					animTick = 0;
					break;
				case -3:
					tCursorX = --tCursorX < 0 ? 3 : tCursorX;
					animTick = 0;
					break;
				case -2: {
					// skip a row that points at the same slot
					int prev = nSlots[tCursorY][tCursorX];
					tCursorY = ++tCursorY > 3 ? 0 : tCursorY;
					// For example, starting at row 0, column 1 (talent 0), moving down reaches row
					// 1, which is still talent 0, so the cursor continues to row 2 (talent 2).
					if (prev == nSlots[tCursorY][tCursorX]) {
						tCursorY = ++tCursorY > 3 ? 0 : tCursorY;
					}
					animTick = 0;
					break;
				}
				case -1: {
					int prev = nSlots[tCursorY][tCursorX];
					tCursorY = --tCursorY < 0 ? 3 : tCursorY;
					if (prev == nSlots[tCursorY][tCursorX]) {
						tCursorY = --tCursorY < 0 ? 3 : tCursorY;
					}
					animTick = 0;
					break;
				}
				}
				// The talent index is always taken from the grid position, so later code can use
				// cursor directly as an index into talentPoints and skillLevels.
				cursor = nSlots[tCursorY][tCursorX];
				break;
			case 2:
				switch (key) {
				case -4:
				case -2:
					cursor = 0;
					subMode = 3;
					break;
				case -1:
				case -3:
					cursor = 11;
					subMode = 1;
					break;
				case -7:
					cursor = 3;
					subMode = 0;
					mode = 5;
					break;
				}
				break;
			case 3:
				switch (key) {
				case -7:
					cursor = 3;
					subMode = 0;
					mode = 5;
					break;
				case -5:
				case -6:
					// Discards every pending change by reloading the levels and free points from
					// the hero.
					for (int i = 0; i < 12; i++) {
						talentPoints[i] = MapScene.heroes[selectedRole].skillLevels[i][5];
					}
					talentPoints[12] = MapScene.heroes[selectedRole].promotions;
					break;
				case -4:
				case -2:
					cursor = 0;
					subMode = 0;
					break;
				case -3:
				case -1:
					cursor = 0;
					subMode = 2;
					break;
				}
				break;
			case 4:
				switch (key) {
				// Backs out the pending change for the current talent only and refunds those
				// points. For example, a talent stored at 2 and raised to 5 gives 3 points back.
				case -7: {
					int temp = talentPoints[cursor]
							- MapScene.heroes[selectedRole].skillLevels[cursor][5];
					talentPoints[cursor] = MapScene.heroes[selectedRole].skillLevels[cursor][5];
					talentPoints[12] += temp;
					subMode = 1;
					animTick = 0;
					break;
				}
				// Commits every pending talent. For talents 4..7, the matching attribute grows by
				// three per level gained, so raising talent 5 from 1 to 3 adds 6 to agility. Then
				// the new level is stored, Hero.learnSkill is called and the free points are
				// copied.
				case -6:
					animTick = 0;
					for (int i = 0; i < 12; i++) {
						if (talentPoints[i] != 0) {
							int delta = talentPoints[i]
									- MapScene.heroes[selectedRole].skillLevels[i][5];
							switch (i) {
							case 4:
								MapScene.heroes[selectedRole].strength += 3 * delta;
								break;
							case 5:
								MapScene.heroes[selectedRole].agility += 3 * delta;
								break;
							case 6:
								MapScene.heroes[selectedRole].spirit += 3 * delta;
								break;
							case 7:
								MapScene.heroes[selectedRole].wisdom += 3 * delta;
								break;
							}
							MapScene.heroes[selectedRole].skillLevels[i][5] = (short) (talentPoints[i]);
							MapScene.heroes[selectedRole].learnSkill(selectedRole, i,
									talentPoints[i]);
							// The free points are written only when at least one talent is
							// nonzero. If all twelve are zero, the hero's promotions are left as
							// they were.
							MapScene.heroes[selectedRole].promotions = talentPoints[12];
						}
					}
					// Recomputes the hero's derived stats once, after every talent is written,
					// then reloads the pending copy so it matches what was stored.
					MapScene.heroes[selectedRole].recalcStats();
					for (int i = 0; i < 12; i++) {
						talentPoints[i] = MapScene.heroes[selectedRole].skillLevels[i][5];
					}

					talentPoints[12] = MapScene.heroes[selectedRole].promotions;
					subMode = 1;
					break;
				case -4:
					// Talent 2 can only be raised once the hero's level is above 100. The early
					// return skips the animation reset below.
					if (cursor == 2 && MapScene.heroes[selectedRole].level <= 100) {
						message = "等级不足";
						return;
					}
					// Caps: talent 3 stops at 1 and talents 0..2 at 10. Talents 4..7 stop at 50
					// and talents 8..11 at 10.
					if (cursor == 3 && talentPoints[3] >= 1 || cursor < 4
							&& talentPoints[cursor] >= 10 || cursor >= 4
							&& cursor < 8 && talentPoints[cursor] >= 50 || cursor >= 8
							&& talentPoints[cursor] >= 10) {
						message = "技能已满";
						return;
					}
					// Raising needs a free point. With none left, the key does nothing and no
					// message is shown.
					if (talentPoints[12] > 0) {
						talentPoints[cursor] += 1;
						talentPoints[12] -= 1;
					}
					animTick = 0;
					break;
				case -3:
					// Lowering is allowed only down to the level already stored on the hero, so
					// committed levels cannot be refunded.
					if (talentPoints[cursor] - MapScene.heroes[selectedRole].skillLevels[cursor][5] != 0) {
						talentPoints[cursor] -= 1;
						talentPoints[12] += 1;
					}
					animTick = 0;
					break;
				}
				break;
			}
			break;
		// Mission list. Three rows are visible: cursor is the row (0..2) and page is the index of
		// the first visible mission.
		case 3: {
			if (arrowPos == -1) {
				arrowPos = 0;
				cursor = 4;
				subMode = 0;
				mode = 5;
				break;
			}
			switch (key) {
			// Above the first row, the list scrolls up one mission, or, at the top, hands focus
			// back with subMode 0.
			case -1:
				cursor--;
				if (cursor < 0) {
					if (page > 0) {
						page--;
						cursor = 0;
					} else {
						focusIndex = 0;
						cursor = 0;
						subMode = 0;
					}
				}
				if (missionCount > 1) {
					animTick = 0;
				}
				break;
			case -2:
				cursor++;
				// For example, with 5 missions, pressing down on row 2 at page 0 scrolls to page
				// 1. At page 2, 2 + 2 reaches the last index, 4, and scrolling stops. With fewer
				// than 3 missions, the cursor is held on the last one.
				if (cursor > 2) {
					cursor = 2;
					if (page + cursor >= missionCount - 1) {
						break;
					}
					page++;
				} else {
					cursor = cursor < missionCount ? cursor : --cursor;
				}

				if (missionCount > 1) {
					animTick = 0;
				}
				break;
			case -7:
				cursor = 4;
				subMode = 0;
				mode = 5;
				break;
			}
			break;
		}
		// System screen. subMode 5 is the six-entry list, 0 and 1 are the save and load slot lists
		// (which share code), and 3 is the help reader.
		case 4: {
			switch (subMode) {
			case 0:
			case 1:
				switch (confirmMode) {
				case 0:
					switch (key) {
					case -2:
						// The cursor wraps over the three save slots.
						cursor = ++cursor > 2 ? 0 : cursor;
						break;
					case -1:
						cursor = --cursor < 0 ? 2 : cursor;
						break;
					case -5:
					case -6:
						if (subMode == 0) {
							// A slot still labelled with the placeholder text is saved at once. An
							// occupied slot asks before it is overwritten. While loading, a
							// placeholder slot is ignored.
							if (GameConfig.slotTable[cursor][0].equals("无记录")) {
								saveRecord(cursor);
							} else {
								confirmMode = 1;
							}
						} else {
							if (GameConfig.slotTable[cursor][0].equals("无记录")) {
								break;
							} else {
								confirmMode = 2;
							}
						}
						break;
					case -7:
						cursor = 0;
						subMode = 5;
						break;
					}
					break;
				// Confirming the overwrite saves and then falls through into the -7 case, so
				// confirmMode returns to 0 after both yes and no.
				case 1:
					switch (key) {
					case -5:
					case -6:
						saveRecord(cursor);
					case -7:
						confirmMode = 0;
						break;
					}
					break;
				case 2:
					switch (key) {
					case -5:
					case -6:
						// Loading leaves this screen: openDialog switches scenes and nothing here
						// resets confirmMode.
						openDialog(cursor);
						break;
					case -7:
						confirmMode = 0;
						break;
					}
					break;
				}
				break;
			case 3:
				switch (key) {
				case -4:
					// Help pages are 1-based and clamp at both ends instead of wrapping.
					helpPage = ++helpPage > helpPageCount ? helpPageCount
							: helpPage;
					break;
				case -3:
					helpPage = --helpPage < 1 ? 1 : helpPage;
					break;
				case -7:
					subMode = 5;
					break;
				}
				break;
			// The six system entries are: save, load, sound toggle, help, return to the main menu,
			// and close the menu.
			case 5:
				switch (key) {
				case -7:
					cursor = 6;
					subMode = 0;
					mode = 5;
					break;
				case -1:
					cursor = --cursor < 0 ? 5 : cursor;
					break;
				case -2:
					cursor = ++cursor > 5 ? 0 : cursor;
					break;
				case -5:
				case -6:
					switch (cursor) {
					case 0:
					case 1:
						confirmMode = 0;
						// Entries 0 and 1 reuse the cursor value as the subMode, so save and load
						// open the same slot list in different modes.
						subMode = cursor;
						cursor = 0;
						break;
					case 2:
						// Toggling sound starts or stops GameConfig.soundPlayer right away, so the
						// new setting is heard before the menu closes.
						GameConfig.soundEnabled = !GameConfig.soundEnabled;
						if (GameConfig.soundEnabled) {
							GameConfig.soundPlayer.play(0, -1);
							GameConfig.soundPlayer.start();
						} else {
							GameConfig.soundPlayer.stop();
						}
						break;
					case 3:
						// Help rewraps all of MainMenuScreen.helpTexts into lines each time it
						// opens, then pages through them eight lines at a time.
						lines.removeAllElements();
						for (int i = 0; i < MainMenuScreen.helpTexts.length; i++) {
							GraphicsUtil
									.wrapTextMode(lines,
											MainMenuScreen.helpTexts[i], 160, 0);
						}
						helpPage = 1;
						// Eight lines per help page. For example, 20 lines give 3 pages and 16 give 2.
						helpPageCount = (lines.size() + 7) / 8;
						subMode = 3;
						break;
					case 4:
						// Opens the return-to-menu prompt. Its -7 key comes back to mode 4 with
						// subMode still 5.
						mode = 10;
						break;
					case 5:
						// Starts the close transition. update counts its ticks in focusIndex and
						// then releases the images.
						subMode = 1;
						mode = 6;
						animTick = 0;
						scrollStep = 0;
						panelY = 445;
						break;
					}
					break;
				}
				break;
			}
			break;
		}
		// Side panel with seven entries. The cursor wraps over 0..6.
		case 5: {
			switch (key) {
			case -1:
				cursor = --cursor < 0 ? 6 : cursor;
				break;
			case -2:
				cursor = ++cursor > 6 ? 0 : cursor;
				break;
			case -5:
			case -6:
				// Each side-panel entry opens its own screen and primes the state that screen
				// reads, for hero 0, with no key left to swallow.
				selectedRole = 0;
				skipInput = false;
				switch (cursor) {
				case 0:
					subMode = 0;
					mode = 0;
					for (int i = 0; i < 12; i++) {
						tempStats[i] = i < 11 ? 0
								: MapScene.heroes[selectedRole].bonusPoints;
					}
					break;
				case 1:
					// The equipment screen reuses tempStats for its grid position, so all twelve
					// entries are cleared to put the grid at row 0, column 0.
					for (int i = 0; i < 12; i++)
						tempStats[i] = 0;
					subMode = 0;
					mode = 8;
					break;
				case 2:
					subMode = 0;
					// The bag's row count is rounded up: 15 items give 3 rows, 14 give 2 and an
					// empty bag gives 0.
					pageCount = itemCount % 7 == 0 ? itemCount / 7
							: itemCount / 7 + 1;
					mode = 1;
					break;
				case 3:
					subMode = 0;
					mode = 2;

					for (int i = 0; i < 12; i++) {
						talentPoints[i] = MapScene.heroes[selectedRole].skillLevels[i][5];
					}
					talentPoints[12] = MapScene.heroes[selectedRole].promotions;
					animTick = 0;
					break;
				case 4:
					// With no missions, arrowPos is set so that the next key on the mission screen
					// comes straight back here. paint draws the empty notice meanwhile.
					if (missionCount == 0) {
						arrowPos = -1;
					}
					subMode = 0;
					animTick = 0;
					scrollOffset = -10;
					mode = 3;
					MapScene.showNewMission = false;
					break;
				case 5:
					subMode = 0;
					cursor = 0;
					mode = 9;
					animTick = 0;
					break;
				case 6:
					subMode = 5;
					mode = 4;
					break;
				}
				// After any entry, the cursor, page and focus restart at zero and hero 0 is shown.
				// This overrides the cursor value set inside the entries above.
				focusIndex = 0;
				cursor = 0;
				page = 0;
				selectedRole = 0;
				break;
			case -7:
				// The back key on the panel closes the whole menu through the mode 6 transition,
				// with subMode 1 and the slide state reset.
				subMode = 1;
				mode = 6;
				animTick = 0;
				scrollStep = 0;
				panelY = 445;
				break;
			}
			break;
		}
		// Equipment screen. subMode 0 is the hero selector, 1 picks one of nine slots on a 4-by-3
		// grid, and 2 picks a bag item for that slot from a horizontal strip.
		case 8: {
			switch (subMode) {
			case 0:
				switch (key) {
				case -3:
				case -1:
					selectedRole = MapScene.heroes[selectedRole].linkedId;
					if (selectedRole == -1)
						selectedRole = 0;
					break;
				case -4:
					selectedRole = MapScene.heroes[selectedRole].partnerId;
					if (selectedRole == -1)
						selectedRole = 0;
					break;
				case -2:
				case -5:
				case -6:
					subMode = 1;
					break;
				case -7:
					cursor = 1;
					subMode = 0;
					mode = 5;
					animTick = 0;
					break;
				}
				break;
			case 1:
				switch (key) {
				case -1:
					// tempStats[7] is the grid row and wraps over 0..3. tempStats[8] is the column
					// and wraps over 0..2. update turns the pair into a slot number in cursor.
					tempStats[7] = --tempStats[7] < 0 ? 3 : tempStats[7];
					animTick = 0;
					break;
				case -2:
					tempStats[7] = ++tempStats[7] > 3 ? 0 : tempStats[7];
					animTick = 0;
					break;
				case -3:
					tempStats[8] = --tempStats[8] < 0 ? 2 : tempStats[8];
					animTick = 0;
					break;
				case -4:
					tempStats[8] = ++tempStats[8] > 2 ? 0 : tempStats[8];
					animTick = 0;
					break;
				case -7:
					subMode = 0;
					animTick = 0;
					break;
				case -5:
				case -6: {
					focusIndex = 0;
					animTick = 0;
					tempStats[9] = 0;
					hasMatch = false;
					matchCount = 0;
					iCount = 0;
					// Rebuilds the candidate list from scratch with seven empty (-1) cells, enough
					// to fill the visible strip.
					matchIndices = null;
					matchIndices = new short[7];
					for (int i = 0; i < matchIndices.length; i++) {
						matchIndices[i] = -1;
					}

					// collect the bag items that fit the selected equipment slot
					if (itemSlots != null) {
						for (short i = 0; i < itemCount; i++) {
							hasMatch = false;
							matchIndices[matchCount] = -1;

							// Skips rows whose stack count is zero.
							if (!(itemSlots[i][1] >> 8 > 0)) {
								continue;
							}

							// cursor is the slot that update derived from the grid. Each slot
							// accepts one item category. Slot 1 also accepts the category equal to
							// the hero's index, so hero-specific items fit there as well as
							// category 3. Slots 7 and 8 both take category 10.
							switch (cursor) {
							case 0:
								if ((MapScene.expreStats[itemSlots[i][1] & 0xFF][0] & 0xFF) == 6) {
									hasMatch = true;
								}
								break;
							case 1:
								if ((MapScene.expreStats[itemSlots[i][1] & 0xFF][0] & 0xFF) == 3
										|| (MapScene.expreStats[itemSlots[i][1] & 0xFF][0] & 0xFF) == selectedRole) {
									hasMatch = true;
								}
								break;
							case 2:
								if ((MapScene.expreStats[itemSlots[i][1] & 0xFF][0] & 0xFF) == 5) {
									hasMatch = true;
								}
								break;
							case 3:
								if ((MapScene.expreStats[itemSlots[i][1] & 0xFF][0] & 0xFF) == 7) {
									hasMatch = true;
								}
								break;
							case 4:
								if ((MapScene.expreStats[itemSlots[i][1] & 0xFF][0] & 0xFF) == 4) {
									hasMatch = true;
								}
								break;
							case 5:
								if ((MapScene.expreStats[itemSlots[i][1] & 0xFF][0] & 0xFF) == 8) {
									hasMatch = true;
								}
								break;
							case 6:
								if ((MapScene.expreStats[itemSlots[i][1] & 0xFF][0] & 0xFF) == 9) {
									hasMatch = true;
								}
								break;
							case 7:
								if ((MapScene.expreStats[itemSlots[i][1] & 0xFF][0] & 0xFF) == 10) {
									hasMatch = true;
								}
								break;
							case 8:
								if ((MapScene.expreStats[itemSlots[i][1] & 0xFF][0] & 0xFF) == 10) {
									hasMatch = true;
								}
								break;
							}

							if (hasMatch) {
								iCount++;
								matchIndices[matchCount++] = i;

								// When the list fills up, it is grown by five so the next write at
								// matchCount stays in range. For example, the seventh match makes
								// the array 12 long.
								if (matchCount == matchIndices.length) {
									short tempIndices[] = new short[matchIndices.length + 5];
									System.arraycopy(matchIndices, 0, tempIndices, 0, matchCount);
									matchIndices = null;
									matchIndices = tempIndices;
								}
							}

						}
					}
					// Keeps the chosen slot, because cursor and page are reused as strip positions
					// from here on.
					savedSlot = cursor;
					page = 0;
					cursor = 0;
					int itemId = -1;
					int content = -1;
					int equipedContent = -1;
					int equipedItemId = -1;
					int equipedSlotIndex = 0;
					int curSlotIndex = 0;

					// Previews the first candidate against the item already in the slot. page and
					// cursor were just zeroed, so this reads matchIndices[0]. With no candidates,
					// every id stays -1 and applyItemStats only clears changeStats.
					if (page + cursor < matchCount
							&& matchIndices[page + cursor] != -1) {
						selectedItem = itemSlots[matchIndices[page + cursor]][1] & 0xFF;
						itemInfo = MapScene.expreStats[selectedItem][0];

						// A slot whose [0] entry is -1 is empty. An empty slot contributes nothing
						// to the comparison.
						if (MapScene.heroes[selectedRole].equipSlots[savedSlot][0] != -1) {
							equipedItemId = MapScene.heroes[selectedRole].equipSlots[savedSlot][1] & 0xFF;
							equipedContent = MapScene.expreStats[equipedItemId][0];
						} else {
							equipedItemId = -1;
							equipedContent = -1;
						}

						itemId = selectedItem;
						content = itemInfo;
						equipedSlotIndex = savedSlot;
						curSlotIndex = matchIndices[page + cursor];
					}

					applyItemStats(equipedItemId, equipedContent, itemId,
							content, equipedSlotIndex, curSlotIndex);
					subMode = 2;
					break;
				}
				}
				break;
			case 2:
				switch (key) {
				case -7:
					subMode = 1;
					animTick = 0;
					iCount = 0;
					break;
				case -5:
				case -6:
					animTick = 0;
					// The selected cell is matchIndices[strip position + page]. -1 marks an empty
					// cell, which only produces a popup.
					if (matchIndices[tempStats[9] + page] != -1) {
						if (MapScene.heroes[selectedRole].level >= MapScene.expreStats[itemSlots[matchIndices[tempStats[9]
								+ page]][1] & 0xFF][5]) {
							selectedItem = itemSlots[matchIndices[tempStats[9] + page]][1] & 0xFF;
							textBuffer.append(MapScene.expreNames[selectedItem][0]);
							textBuffer.append("已装备");
							message = textBuffer.toString();
							textBuffer.delete(0, textBuffer.length());
							// Equipping uses the same Hero.equipItem call as the bag screen, with
							// the candidate's bag index and row. The cursor then returns to the
							// slot that was being filled.
							MapScene.heroes[selectedRole].equipItem(selectedItem,
									matchIndices[tempStats[9] + page],
									itemSlots[matchIndices[tempStats[9] + page]]);
							cursor = savedSlot;
							subMode = 1;
							focusIndex = 7;
						} else {
							message = "等级不足无法装备";
						}
					} else {
						message = "没有装备";
					}
					subMode = 1;
					skipInput = true;
					iCount = 0;
					break;
				case -4:
				case -2:
					// The strip shows seven cells. Moving right walks tempStats[9] to 6, then
					// scrolls page until the last match is visible, then wraps to the start. For
					// example, with 9 matches, page goes 0, 1, 2 and then back to 0.
					if (tempStats[9] < 6) {
						tempStats[9]++;
					} else if (page < iCount - 7) {
						page++;
					} else {
						tempStats[9] = 0;
						page = 0;
					}
					animTick = 0;
					break;
				case -3:
				case -1:
					animTick = 0;
					if (tempStats[9] > 0) {
						tempStats[9]--;
					} else if (page > 0) {
						page--;
					} else {
						tempStats[9] = 6;
						// Moving left from the very first cell wraps to the last cell of the last
						// page. With fewer than seven matches, page becomes 0.
						page = (iCount >= 7 ? iCount : 7) - 7;
					}
					break;
				}
				break;
			}
			break;
		}
		// Title and list viewer. subMode 0 chooses between the current title (cursor 0) and four
		// lists (cursor 1, page 0..3). subMode 1 lists the titles, and 2..5 list the other
		// entries.
		case 9:
			switch (subMode) {
			case 0:
				switch (key) {
				case -1:
					cursor = --cursor < 0 ? 1 : cursor;
					break;
				case -2:
					cursor = ++cursor > 1 ? 0 : cursor;
					break;
				case -3:
					page = --page < 0 ? 3 : page;
					break;
				case -4:
					page = ++page > 3 ? 0 : page;
					break;
				case -7:
					cursor = 5;
					subMode = 0;
					page = 0;
					mode = 5;
					break;
				case -5:
				case -6:
					if (cursor == 0) {
						subMode = 1;
					} else {
						subMode = page + 2;
						// Sets the length of the list being paged: 9 entries for subMode 2, 12 for
						// subMode 3 and 24 for subModes 4 and 5.
						iCount = subMode == 2 ? 9 : subMode == 3 ? 12 : 24;
					}
					cursor = 0;
					page = 0;
					animTick = 0;
					break;
				}
				break;
			case 1:
				switch (key) {
				case -4:
				case -2:
					if (cursor < 4) {
						cursor++;
					} else if (page < Hero.unlockFlags.length - 5) {
						page++;
					} else {
						cursor = 0;
						page = 0;
					}
					animTick = 0;
					break;
				case -7:
					cursor = 0;
					subMode = 0;
					page = 0;
					animTick = 0;
					page = 0;
					break;
				case -5:
				case -6:
					if (page + cursor < Hero.unlockFlags.length
							&& Hero.unlockFlags[page + cursor]) {
						// Only unlocked titles can be chosen. The index is stored in
						// Hero.slotTiers[4], and paint treats -1 there as "no title".
						Hero.slotTiers[4] = (byte) (page + cursor);
						cursor = 0;
						subMode = 0;
						page = 0;
						// The title is shared, so every hero takes its bonus.
						for (int i = 0; i < MapScene.heroes.length; i++)
							MapScene.heroes[i].recalcStats();
					}
					break;
				case -3:
				case -1:
					if (cursor > 0) {
						cursor--;
					} else if (page > 0) {
						page--;
					} else {
						cursor = 4;
						page = Hero.unlockFlags.length - 5;
					}
					animTick = 0;
					break;
				}
				break;
			// The four other lists share this navigation: five visible rows over iCount entries.
			// From the top, moving up wraps to the last five.
			case 2:
			case 3:
			case 4:
			case 5:
				switch (key) {
				case -4:
				case -2:
					if (cursor < 4) {
						cursor++;
					} else if (page < iCount - 5) {
						page++;
					} else {
						cursor = 0;
						page = 0;
					}
					animTick = 0;
					break;
				case -3:
				case -1:
					if (cursor > 0) {
						cursor--;
					} else if (page > 0) {
						page--;
					} else {
						cursor = 4;
						page = iCount - 5;
					}
					animTick = 0;
					break;
				case -7:
					cursor = 0;
					page = 0;
					subMode = 0;
					animTick = 0;
					page = 0;
					break;
				}
				break;
			}
			break;
		case 10:
			switch (key) {
			// Confirms the prompt by switching the canvas to scene 3. Back returns to the system
			// list.
			case -6:
				GameMIDlet.canvas.switchScene(3);
				break;
			case -7:
				mode = 4;
				break;
			}
			break;
		}
	}

	/**
	 * Computes the preview changeStats for replacing the equipped item with a bag candidate. The
	 * old item's category bonuses and its stored bonus values are subtracted, and the new item's
	 * are added. Categories map expreStats columns onto the stat slots. For example, for
	 * categories 0..3, column 3 feeds slot 2 and column 2 feeds slot 3. If the old item has column
	 * 2 = 5 and column 3 = 20 and the new one has 8 and 30, slot 2 changes by +10 and slot 3 by
	 * +3, before the stored bonuses are counted.
	 */
	private static void applyItemStats(int oldId, int oldContent, int newId,
			int newContent, int equipSlot, int curIndex) {
		for (int i = 0; i < changeStats.length; i++) {
			changeStats[i] = 0;
		}

		// An oldId of -1 means the slot is empty, so nothing is subtracted.
		if (oldId != -1) {
			int itemId = oldId;
			switch (oldContent & 0xFF) {
			case 0:
			case 1:
			case 2:
			case 3:
				changeStats[2] -= MapScene.expreStats[itemId][3];
				changeStats[3] -= MapScene.expreStats[itemId][2];
				break;
			case 4:
				changeStats[4] -= MapScene.expreStats[itemId][2];
				break;
			case 5:
				changeStats[2] -= MapScene.expreStats[itemId][2];
				changeStats[3] -= MapScene.expreStats[itemId][2];
				changeStats[5] -= MapScene.expreStats[itemId][3];
				changeStats[6] -= MapScene.expreStats[itemId][4];
				break;
			case 6:
				changeStats[0] -= MapScene.expreStats[itemId][2];
				changeStats[1] -= MapScene.expreStats[itemId][3];
				changeStats[4] -= MapScene.expreStats[itemId][4];
				break;
			}

			// The equipped copy's bonus values come from the hero's equipSlots row. Its column 2
			// counts toward both slot 2 and slot 3, and columns 3..9 go to slots 4..10.
			changeStats[2] -= MapScene.heroes[selectedRole].equipSlots[equipSlot][2];
			changeStats[3] -= MapScene.heroes[selectedRole].equipSlots[equipSlot][2];
			changeStats[4] -= MapScene.heroes[selectedRole].equipSlots[equipSlot][3];
			changeStats[5] -= MapScene.heroes[selectedRole].equipSlots[equipSlot][4];
			changeStats[6] -= MapScene.heroes[selectedRole].equipSlots[equipSlot][5];
			changeStats[7] -= MapScene.heroes[selectedRole].equipSlots[equipSlot][6];
			changeStats[8] -= MapScene.heroes[selectedRole].equipSlots[equipSlot][7];
			changeStats[9] -= MapScene.heroes[selectedRole].equipSlots[equipSlot][8];
			changeStats[10] -= MapScene.heroes[selectedRole].equipSlots[equipSlot][9];
		}

		if (newId != -1) {
			int itemId = newId;
			switch (newContent & 0xFF) {
			case 0:
			case 1:
			case 2:
			case 3:
				changeStats[2] += MapScene.expreStats[itemId][3];
				changeStats[3] += MapScene.expreStats[itemId][2];
				break;
			case 4:
				changeStats[4] += MapScene.expreStats[itemId][2];
				break;
			case 5:
				changeStats[2] += MapScene.expreStats[itemId][2];
				changeStats[3] += MapScene.expreStats[itemId][2];
				changeStats[5] += MapScene.expreStats[itemId][3];
				changeStats[6] += MapScene.expreStats[itemId][4];
				break;
			case 6:
				changeStats[0] += MapScene.expreStats[itemId][2];
				changeStats[1] += MapScene.expreStats[itemId][3];
				changeStats[4] += MapScene.expreStats[itemId][4];
				break;
			}
			// The candidate's bonus values come from its bag row, which uses the same
			// column-to-slot mapping as the equipped copy. Bag columns 10 and 11 are not counted.
			changeStats[2] += itemSlots[curIndex][2];
			changeStats[3] += itemSlots[curIndex][2];
			changeStats[4] += itemSlots[curIndex][3];
			changeStats[5] += itemSlots[curIndex][4];
			changeStats[6] += itemSlots[curIndex][5];
			changeStats[7] += itemSlots[curIndex][6];
			changeStats[8] += itemSlots[curIndex][7];
			changeStats[9] += itemSlots[curIndex][8];
			changeStats[10] += itemSlots[curIndex][9];
		}
	}

	/**
	 * Turns save slot 0..2 into record number 2..4 for GameConfig.recordToLoad, then hands control
	 * to scene 4.
	 */
	private static void openDialog(int slot) {
		GameConfig.recordToLoad = slot + 2;
		GameMIDlet.canvas.switchScene(4);
	}

	/**
	 * Writes the current game to a save slot. It labels slotTable with the scene name, date and
	 * time, then serializes the game state and passes the bytes to SaveManager.writeRecord.
	 */
	private static void saveRecord(int slot) {
		byte data[] = null;
		ByteArrayOutputStream baos;

		DataOutputStream dos;

		// The label row is taken from cursor, not slot. Both callers pass cursor as the slot, so
		// the label and the record match.
		GameConfig.slotTable[cursor][0] = SceneManager.sceneName;

		Calendar calendar = Calendar.getInstance();
		textBuffer.append(calendar.get(Calendar.YEAR));
		textBuffer.append("/");
		// Calendar months start at zero, hence the +1. Fields are not zero-padded, so a minute of
		// 5 is written as "5" and not "05".
		textBuffer.append(calendar.get(Calendar.MONTH) + 1);
		textBuffer.append("/");
		textBuffer.append(calendar.get(Calendar.DAY_OF_MONTH));

		GameConfig.slotTable[cursor][1] = textBuffer.toString();
		textBuffer.delete(0, textBuffer.length());

		textBuffer.append(calendar.get(Calendar.HOUR_OF_DAY));
		textBuffer.append(":");
		textBuffer.append(calendar.get(Calendar.MINUTE));
		textBuffer.append(":");
		textBuffer.append(calendar.get(Calendar.SECOND));

		GameConfig.slotTable[cursor][2] = textBuffer.toString();
		textBuffer.delete(0, textBuffer.length());

		baos = new ByteArrayOutputStream();
		dos = new DataOutputStream(baos);
		// The byte layout is positional: map number, map centre column and row, weather, music,
		// each hero's own data, item and equipped counts, 12 shorts per bag row, gold, the mission
		// flags with their length, and the mission ids with their count. Any reader must take the
		// fields in exactly this order.
		try {

			dos.writeInt(GameConfig.mapNumber);

			dos.writeInt(MapSystem.getCenterCol());
			dos.writeInt(MapSystem.getCenterRow());
			dos.writeByte(MapScene.weatherKind);
			dos.writeByte(SceneManager.musicId);

			for (int i = 0; i < MapScene.heroes.length; i++) {
				MapScene.heroes[i].save(dos);
			}

			// Only itemCount rows are written. The zeroed spare rows are not stored.
			dos.writeShort(itemCount);
			dos.writeShort(equippedCount);

			for (int i = 0; i < itemCount; i++) {
				for (int j = 0; j < 12; j++) {
					dos.writeShort(itemSlots[i][j]);
				}
			}

			dos.writeInt(gold);

			dos.writeShort(MapScene.missionFlags.length);
			for (int i = 0; i < MapScene.missionFlags.length; i++) {
				dos.writeByte(MapScene.missionFlags[i]);
			}

			dos.writeByte(missionCount);
			for (int i = 0; i < missionCount; i++) {
				dos.writeByte(missionIds[i]);
			}

			data = baos.toByteArray();
			dos.close();
		} catch (Exception ex) {
			ex.printStackTrace();
		}

		SaveManager.writeRecord(slot, data);
	}

	/**
	 * Fills a box and rounds its corners. It paints the corner pixels in one colour and their
	 * neighbours in another. The clip is left set to the box, so the digits drawn right after a
	 * call land inside it.
	 */
	private static void drawFrame(Graphics g, int i, int j, int width,
			int height) {
		g.setClip(i, j, width, height);
		g.setColor(9801107);
		g.fillRect(i, j, width, height);

		g.setColor(4528948);
		g.fillRect(i, j, 1, 1);
		g.fillRect(i, j + height - 1, 1, 1);
		g.fillRect(i + width - 1, j, 1, 1);
		g.fillRect(i + width - 1, j + height - 1, 1, 1);

		g.setColor(7762549);
		g.fillRect(i + 1, j, 1, 1);
		g.fillRect(i, j + 1, 1, 1);
		g.fillRect(i + 1, j + height - 1, 1, 1);
		g.fillRect(i, j + height - 2, 1, 1);
		g.fillRect(i + width - 2, j, 1, 1);
		g.fillRect(i + width - 1, j + 1, 1, 1);
		g.fillRect(i + width - 2, j + height - 1, 1, 1);
		g.fillRect(i + width - 1, j + height - 2, 1, 1);
	}

	/**
	 * Scales original by numerator/denominator using long arithmetic, so large products do not
	 * overflow int. The 1000 factors cancel. For example, scaleValue(55, 300, 1200) is 13, which
	 * gives the width of a 55-pixel bar at 300 of 1200.
	 */
	private static int scaleValue(int original, int numerator, int denominator) {
		// original * numerator / denominator, computed in long
		return (int) (original * 1000L * numerator / (denominator * 1000L));
	}

	/**
	 * Draws the whole menu over the current scene. It darkens the screen, frames the 188x220 panel
	 * around the screen centre and draws the current mode. The popup message comes last.
	 */
	public static void paint(Graphics g) {
		g.setClip(0, 0, 188, 220);

		g.setClip(0, 0, GameConfig.screenWidth, GameConfig.screenHeight);

		// 半透明黑色遮罩
		int width = 240;
		int height = 320;
		// One ARGB value per pixel of the 240x320 area, rebuilt each frame. drawRGB is called with
		// alpha processing, so the map stays visible through the shade.
		int[] rgb = new int[76800];
		for (int i7 = 0; i7 < rgb.length; i7++) {
			rgb[i7] = 0x4C000000;
		}

		g.drawRGB(rgb, 0, 240, 0, 0, width, height, true);

		// Most screens move the origin to the panel's top-left corner. On a 240x320 screen centred
		// at (120,160), that corner is (26,53). The same condition at the end undoes the move, so
		// the two conditions must stay identical.
		if (mode != 5 && (mode != 3 || missionCount != 0)) {
			g.translate(GameConfig.screenCenterX - 94,
					GameConfig.screenCenterY - 107);

			g.setColor(0);
			g.fillRect(2, 2, 187, 218);

			g.setColor(16759406);
			g.drawRect(3, 3, 182, 214);
			g.drawRect(4, 4, 180, 212);

			g.setColor(3745332);
			g.fillRect(7, 7, 176, 208);

			g.drawImage(images[0], 0, 0, 20);
			GraphicsUtil.drawRegion(g, images[1], 0, 0, 11, 13, 177, 0, 3);

			g.drawImage(images[1], 1, 206, 20);
			GraphicsUtil.drawRegion(g, images[1], 0, 0, 11, 13, 177, 206, 2);
		}

		switch (mode) {
		case 0: {
			g.drawImage(images[10], 14, 50, 20);

			MapScene.heroes[selectedRole].setAnimation(5);
			MapScene.heroes[selectedRole].drawAt(g, 38, 63);
			GraphicsUtil.drawFrameOffset(g, images[2], 0, selectedRole,
					19, 13, 37, 13);
			// On the hero row, the two selector arrows bob outward by arrowOffset. On other rows
			// they are drawn still in their second frame.
			if (subMode == 0) {
				GraphicsUtil.drawFrameUp(g, images[3], 0, 52 + arrowOffset, 38,
						14, 7);
				g.setClip(10 - arrowOffset, 38, 14, 7);
				GraphicsUtil.drawRegion(g, images[3], 0, 0, 14, 7,
						10 - arrowOffset, 38, 2);
			} else {
				GraphicsUtil.drawFrameUp(g, images[3], 1, 52, 38, 14, 7);
				g.setClip(10, 38, 14, 7);
				GraphicsUtil.drawRegion(g, images[3], 0, 7, 14, 7, 10, 38, 2);
			}

			GraphicsUtil.drawFrameOffset(g, images[4], 0, 0, 72, 12, 25, 13);
			GraphicsUtil.drawFrameOffset(g, images[4], 0, 1, 72, 28, 25, 13);
			GraphicsUtil.drawFrameOffset(g, images[4], 0, 2, 72, 44, 25, 13);
			GraphicsUtil.drawFrameOffset(g, images[4], 0, 3, 72, 60, 25, 13);
			// The level box is 9 pixels wide for one digit and 14 for two.
			if (MapScene.heroes[selectedRole].level < 10)
				drawFrame(g, 102, 13, 9, 11);
			else
				drawFrame(g, 102, 13, 14, 11);
			GraphicsUtil.drawIntLeft(g, images[5],
					MapScene.heroes[selectedRole].level, 104, 15, 5, 7);

			for (int i15 = 0; i15 < 3; ++i15) {
				GraphicsUtil.drawFrameOffset(g, images[6], 0, 0, 102, 32
						+ i15 * 16, 63, 9);
			}

			// HP, MP and experience bars are each 55 pixels at full value. scaleValue gives the
			// filled width, for example 13 pixels at 300 of 1200 HP.
			int hpBar = scaleValue(55, MapScene.heroes[selectedRole].hp,
					MapScene.heroes[selectedRole].totalMaxHp);
			int mpBar = scaleValue(55, MapScene.heroes[selectedRole].mp,
					MapScene.heroes[selectedRole].totalMaxMp);
			int expBar = scaleValue(55, MapScene.heroes[selectedRole].exp,
					MapScene.heroes[selectedRole].expNeeded);

			GraphicsUtil.drawFrameUp(g, images[7], 0, 106, 35, hpBar, 2);
			GraphicsUtil.drawFrameUp(g, images[7], 1, 106, 51, mpBar, 2);
			GraphicsUtil.drawFrameUp(g, images[7], 2, 106, 67, expBar, 2);

			for (int i16 = 0; i16 < 3; ++i16) {
				GraphicsUtil.drawFrameLeft(g, images[8], 8, 132, 27 + i16 * 16,
						5, 7);
			}
			GraphicsUtil.drawIntRight(g, images[5],
					MapScene.heroes[selectedRole].hp, 131, 27, 5, 7);
			GraphicsUtil.drawIntRight(g, images[5],
					MapScene.heroes[selectedRole].mp, 131, 43, 5, 7);
			GraphicsUtil.drawIntRight(g, images[5],
					MapScene.heroes[selectedRole].exp, 131, 59, 5, 7);
			GraphicsUtil.drawIntLeft(g, images[5],
					MapScene.heroes[selectedRole].totalMaxHp, 138, 27, 5, 7);
			GraphicsUtil.drawIntLeft(g, images[5],
					MapScene.heroes[selectedRole].totalMaxMp, 138, 43, 5, 7);
			GraphicsUtil.drawIntLeft(g, images[5],
					MapScene.heroes[selectedRole].expNeeded, 138, 59, 5, 7);
			GraphicsUtil.drawFrameLeft(g, images[9], 0, 21, 80, 148, 1);
			GraphicsUtil.drawFrameOffset(g, images[4], 0, 4, 15, 89, 25, 13);
			GraphicsUtil.drawFrameLeft(g, images[11], 0, 40, 91, 4, 15);

			GraphicsUtil.drawFrameOffset(g, images[4], 1, 0, 15, 108, 25, 13);
			GraphicsUtil.drawFrameOffset(g, images[4], 1, 1, 15, 127, 25, 13);
			GraphicsUtil.drawFrameOffset(g, images[4], 1, 2, 15, 146, 25, 13);
			GraphicsUtil.drawFrameOffset(g, images[4], 2, 2, 15, 169, 25, 13);
			GraphicsUtil.drawIntLeft(g, images[5], gold, 44, 173, 5, 7);

			GraphicsUtil.drawFrameOffset(g, images[4], 1, 3, 101, 89, 25, 13);
			GraphicsUtil.drawFrameOffset(g, images[4], 1, 4, 101, 108, 25, 13);
			GraphicsUtil.drawFrameOffset(g, images[4], 2, 0, 101, 127, 25, 13);
			GraphicsUtil.drawFrameOffset(g, images[4], 2, 1, 101, 146, 25, 13);
			GraphicsUtil.drawFrameOffset(g, images[4], 3, 3, 101, 169, 25, 13);

			GraphicsUtil.drawFrameLeft(g, images[9], 0, 21, 190, 148, 1);
			GraphicsUtil.drawFrameOffset(g, images[4], 2, 4, 62, 195, 25, 13);
			// blink the confirm button while points are allocated
			for (int l9 = 7; l9 < 11; l9++) {
				if (tempStats[l9] != 0) {
					if (subMode < 5 && animTick % 5 < 3) {
						GraphicsUtil.drawFrameOffset(g, images[4], 3, 0,
								62, 195, 25, 13);
					}
					break;
				}
			}
			GraphicsUtil.drawFrameOffset(g, images[4], 3, 2, 103, 195, 25, 13);

			// The free-points box widens by 5 pixels per digit: 9, 14, 19 or 24 pixels for 1 to 4
			// digits.
			drawFrame(g, 129, 171, tempStats[11] < 10 ? 9 : tempStats[11] < 100 ? 14
					: tempStats[11] < 1000 ? 19 : 24, 11);
			GraphicsUtil.drawIntLeft(g, images[5], tempStats[11], 131, 173, 5,
					7);

			GraphicsUtil.drawIntLeft(g, images[5],
					MapScene.heroes[selectedRole].strength, 128, 93, 5, 7);
			GraphicsUtil.drawIntLeft(g, images[5],
					MapScene.heroes[selectedRole].agility, 128, 112, 5, 7);
			GraphicsUtil.drawIntLeft(g, images[5],
					MapScene.heroes[selectedRole].spirit, 128, 131, 5, 7);
			GraphicsUtil.drawIntLeft(g, images[5],
					MapScene.heroes[selectedRole].wisdom, 128, 150, 5, 7);

			// Row i15 + 1 is the attribute being edited, and its left and right arrows animate.
			// The other rows show still arrows. Each row has its own value box.
			for (int i15 = 0; i15 < 4; i15++) {
				if (subMode == i15 + 1) {
					g.setClip(147 - arrowOffset, 93 + 19 * i15, 5, 7);
					GraphicsUtil.drawRegion(g, images[13], 0, 0, 5, 7,
							147 - arrowOffset, 93 + 19 * i15, 2);
					GraphicsUtil.drawFrameUp(g, images[13], 0, 173
							+ arrowOffset, 93 + 19 * i15, 5, 7);
				} else {
					g.setClip(147, 93 + 19 * i15, 5, 7);
					GraphicsUtil.drawRegion(g, images[13], 0, 7, 5, 7, 147,
							93 + 19 * i15, 2);
					GraphicsUtil.drawFrameUp(g, images[13], 1, 173, 93
							+ 19 * i15, 5, 7);
				}
				drawFrame(g, 153, 91 + 19 * i15, 19, 11);
			}

			// Pending points are drawn in a second digit set, moved left by 3 pixels for two
			// digits and 5 for three, so they stay inside the box.
			for (int i16 = 7; i16 < 11; ++i16) {
				int k16 = 160;
				if (tempStats[i16] / 100 != 0)
					k16 = 155;
				else if (tempStats[i16] / 10 != 0)
					k16 = 157;
				GraphicsUtil.drawIntLeft(g, images[23], tempStats[i16],
						k16, 93 + 19 * (i16 - 7), 5, 7);
			}
			GraphicsUtil.drawIntRight(g, images[5],
					MapScene.heroes[selectedRole].totalAttack, 64, 87, 5, 7);
			GraphicsUtil.drawIntRight(g, images[5],
					MapScene.heroes[selectedRole].totalDefense, 64, 99, 5, 7);
			GraphicsUtil.drawIntRight(g, images[5],
					MapScene.heroes[selectedRole].totalAccuracy, 64, 112, 5, 7);
			// The whole part and the hundredths are computed separately with integer division. For
			// example, totalMagic 1234 gives 4 and 411 % 100 = 11. 1509 gives 5 and 3, and the
			// hundredths below 10 get a leading 0.
			int i24 = MapScene.heroes[selectedRole].totalMagic * 100 / 30000;

			GraphicsUtil.drawIntRight(g, images[5], i24, 54, 131, 5, 7);
			GraphicsUtil.drawFrameLeft(g, images[8], 2, 54, 131, 5, 7);

			int k10 = MapScene.heroes[selectedRole].totalMagic * 10000 / 30000;
			if (k10 % 100 < 10) {
				GraphicsUtil.drawIntLeft(g, images[5], 0, 59, 131, 5, 7);
				GraphicsUtil.drawIntLeft(g, images[5], k10 % 100, 64, 131, 5, 7);
			} else {
				GraphicsUtil.drawIntLeft(g, images[5], k10 % 100, 59, 131, 5, 7);
			}
			GraphicsUtil.drawFrameLeft(g, images[8], 5, 69, 131, 5, 7);
			int j9 = MapScene.heroes[selectedRole].totalSpeed * 100 / 39960;
			GraphicsUtil.drawIntRight(g, images[5], j9, 54, 150, 5, 7);
			GraphicsUtil.drawFrameLeft(g, images[8], 2, 54, 150, 5, 7);

			int l7 = MapScene.heroes[selectedRole].totalSpeed * 10000 / 39960;
			if (l7 % 100 < 10) {
				GraphicsUtil.drawIntLeft(g, images[5], 0, 59, 150, 5, 7);
				GraphicsUtil.drawIntLeft(g, images[5], l7 % 100, 64, 150, 5, 7);
			} else {
				GraphicsUtil.drawIntLeft(g, images[5], l7 % 100, 59, 150, 5, 7);
			}
			GraphicsUtil.drawFrameLeft(g, images[8], 5, 69, 150, 5, 7);

			// Shows the preview gains in tempStats[0..6] next to their stats. Entries of zero are
			// skipped. Stats 5 and 6 use the same whole-and-hundredths layout as the totals above.
			for (int i34 = 0; i34 < 7; ++i34) {
				if (tempStats[i34] == 0)
					continue;
				switch (i34) {
				default:
					break;
				case 0: {
					GraphicsUtil.drawFrameLeft(g, images[8], 6, 157, 27, 5, 7);
					GraphicsUtil.drawIntLeft(g, images[12], tempStats[i34],
							163, 27, 5, 7);
					break;
				}
				case 1: {
					GraphicsUtil.drawFrameLeft(g, images[8], 6, 157, 43, 5, 7);
					GraphicsUtil.drawIntLeft(g, images[12], tempStats[i34],
							163, 43, 5, 7);
					break;
				}
				case 2: {
					GraphicsUtil.drawFrameLeft(g, images[8], 6, 65, 87, 5, 7);
					GraphicsUtil.drawIntLeft(g, images[12], tempStats[i34],
							71, 87, 5, 7);
					break;
				}
				case 3: {
					GraphicsUtil.drawFrameLeft(g, images[8], 6, 65, 99, 5, 7);
					GraphicsUtil.drawIntLeft(g, images[12], tempStats[i34],
							71, 99, 5, 7);
					break;
				}
				case 4: {
					GraphicsUtil.drawFrameLeft(g, images[8], 6, 65, 112, 5, 7);
					GraphicsUtil.drawIntLeft(g, images[12], tempStats[i34],
							71, 112, 5, 7);
					break;
				}
				case 5: {
					GraphicsUtil.drawFrameLeft(g, images[8], 6, 54, 139, 5, 7);
					GraphicsUtil.drawFrameLeft(g, images[8], 3, 84, 139, 5, 7);
					int k8 = tempStats[i34] * 100 / 30000;
					GraphicsUtil.drawIntRight(g, images[12], k8, 69, 139, 5, 7);
					GraphicsUtil.drawFrameLeft(g, images[8], 0, 69, 139, 5, 7);
					int frac = tempStats[i34] * 10000 / 30000;
					if (frac % 100 < 10) {
						GraphicsUtil.drawIntLeft(g, images[12], 0, 74,
								139, 5, 7);
						GraphicsUtil.drawIntLeft(g, images[12], frac % 100,
								79, 139, 5, 7);
					} else {
						GraphicsUtil.drawIntLeft(g, images[12], frac % 100,
								74, 139, 5, 7);
					}
					break;
				}
				case 6: {
					GraphicsUtil.drawFrameLeft(g, images[8], 6, 54, 158, 5, 7);
					GraphicsUtil.drawFrameLeft(g, images[8], 3, 84, 158, 5, 7);
					int k8 = tempStats[i34] * 100 / 39960;
					GraphicsUtil.drawIntRight(g, images[12], k8, 69, 158, 5, 7);
					GraphicsUtil.drawFrameLeft(g, images[8], 0, 69, 158, 5, 7);
					int frac = tempStats[i34] * 10000 / 39960;
					if (frac % 100 < 10) {
						GraphicsUtil.drawIntLeft(g, images[12], 0, 74,
								158, 5, 7);
						GraphicsUtil.drawIntLeft(g, images[12], frac % 100,
								79, 158, 5, 7);
					} else {
						GraphicsUtil.drawIntLeft(g, images[12], frac % 100,
								74, 158, 5, 7);
					}
					break;
				}
				}
			}

			// Marks the confirm button (row 5) or the cancel button (row 6) when focus is on it.
			if (subMode == 5) {
				GraphicsUtil
						.drawFrameOffset(g, images[14], 0, 0, 60, 193, 29, 17);
				GraphicsUtil.drawFrameOffset(g, images[4], 3, 0, 62, 195, 25, 13);
			} else if (subMode == 6) {
				GraphicsUtil
						.drawFrameOffset(g, images[14], 0, 0, 101, 193, 29, 17);
				GraphicsUtil.drawFrameOffset(g, images[4], 3, 1, 103, 195, 25, 13);
			}
			break;
		}
		case 1: {

			// The selector arrows only animate while the hero row has focus.
			if (subMode != 0) {
				GraphicsUtil.drawFrameUp(g, images[3], 1, 61, 28, 14, 7);
				g.setClip(20, 28, 14, 7);
				GraphicsUtil
						.drawRegion(g, images[3], 0, 7, 14, 7, 20, 28, 2);
			} else {
				GraphicsUtil.drawFrameUp(g, images[3], 1, 61 + arrowOffset, 28,
						14, 7);
				g.setClip(20 - arrowOffset, 28, 14, 7);
				GraphicsUtil.drawRegion(g, images[3], 0, 7, 14, 7,
						20 - arrowOffset, 28, 2);
			}
			GraphicsUtil
					.drawFrameOffset(g, images[24], 0, selectedRole, 38,
							18, 19, 21);

			GraphicsUtil.drawFrameOffset(g, images[2], 0, selectedRole, 29,
					12, 37, 13);
			// The first clip is replaced by the next one. Each clip shows a 12x13 window of
			// images[4] at a different offset, so two separate labels come from one strip.
			g.setClip(0, 0, 188, 220);
			g.setClip(90, 12, 12, 13);
			g.drawImage(images[4], 52, 12, 20);

			g.setClip(90, 27, 12, 13);
			g.drawImage(images[4], 27, 27, 20);

			for (int i17 = 0; i17 < 2; ++i17) {
				GraphicsUtil.drawFrameOffset(g, images[6], 0, 0, 103, 15
						+ 15 * i17, 63, 9);
			}

			int hpBar = scaleValue(55, MapScene.heroes[selectedRole].hp,
					MapScene.heroes[selectedRole].totalMaxHp);
			int mpBar = scaleValue(55, MapScene.heroes[selectedRole].mp,
					MapScene.heroes[selectedRole].totalMaxMp);
			GraphicsUtil.drawFrameUp(g, images[7], 0, 107, 18, hpBar, 2);
			GraphicsUtil.drawFrameUp(g, images[7], 1, 107, 33, mpBar, 2);

			for (int i18 = 0; i18 < 2; ++i18) {
				GraphicsUtil.drawFrameLeft(g, images[8], 8, 130, 10
						+ i18 * 15, 5, 7);
			}
			GraphicsUtil.drawIntRight(g, images[5],
					MapScene.heroes[selectedRole].hp, 129, 10, 5, 7);
			GraphicsUtil.drawIntRight(g, images[5],
					MapScene.heroes[selectedRole].mp, 129, 25, 5, 7);
			GraphicsUtil.drawIntLeft(g, images[5],
					MapScene.heroes[selectedRole].totalMaxHp, 136, 10, 5, 7);
			GraphicsUtil.drawIntLeft(g, images[5],
					MapScene.heroes[selectedRole].totalMaxMp, 136, 25, 5, 7);

			GraphicsUtil.drawFrameLeft(g, images[9], 0, 21, 42, 148, 1);

			g.setColor(0);
			g.fillRect(8, 40, 169, 5);
			g.fillRect(8, 167, 169, 4);

			g.setColor(12433828);
			g.drawLine(8, 41, 177, 41);
			g.drawLine(8, 42, 177, 42);
			g.drawLine(8, 168, 177, 168);

			// k18 counts cells 0..20 in row-major order, so page * 7 + k18 is the bag index of
			// each cell. Each cell is 22 (0x16) pixels wide.
			int i15, k18 = 0;
			for (int i19 = 0; i19 < 3; i19++) {
				for (int j20 = 0; j20 < 7; j20++) {
					int k20 = 16;
					int i21 = 50;
					g.setClip(k20 + j20 * 0x16, i21 + i19 * 0x16, 0x16, 0x16);
					g.drawImage(images[17], k20 + j20 * 0x16, i21 + i19 * 0x16,
							20);
					if (page * 7 + k18 < itemCount) {
						GraphicsUtil.drawFrameLeft(g, images[22],
								itemSlots[page * 7 + k18][0] >> 8, k20 + j20
										* 0x16 + 3, i21 + i19 * 0x16 + 3, 0x10,
								0x10);
						// i15 is the stack count from the high byte. Single items show no number.
						if ((i15 = itemSlots[page * 7 + k18][1] >> 8) != 1) {
							GraphicsUtil.drawNumber(g, images[5], i15, k20
									+ j20 * 0x16 + 11, i21 + i19 * 0x16 + 10, 5,
									7, false);
						}
					}
					k18++;
				}
			}

			GraphicsUtil.drawProgressBar(g, 175, 55, pageCount + 2, 55, page,
					2);

			GraphicsUtil.drawFrameOffset(g, images[4], 2, 2, 50, 118, 25, 13);
			GraphicsUtil.drawIntLeft(g, images[5], gold, 76, 121, 5, 7);
			GraphicsUtil.drawFrameLeft(g, images[9], 0, 21, 135, 148, 1);
			g.setClip(0, 0, 188, 220);
			if (subMode == 0) {
				GraphicsUtil.drawFrameUp(g, images[3], 0, 61 + arrowOffset, 28,
						14, 7);
				g.setClip(20 - arrowOffset, 28, 14, 7);
				GraphicsUtil.drawRegion(g, images[3], 0, 0, 14, 7,
						20 - arrowOffset, 28, 2);
			} else if (subMode == 1) {
				// The selection frame alternates every three ticks between two frames, offset by
				// one pixel, which makes it pulse.
				if (animTick % 6 > 2) {
					GraphicsUtil.drawFrameLeft(g, images[18], 0, 15 + cursor
							% 7 * 22, 49 + cursor / 7 * 22, 24, 24);
				} else {
					GraphicsUtil.drawFrameLeft(g, images[18], 1, 16 + cursor
							% 7 * 22, 50 + cursor / 7 * 22, 24, 24);
				}
				if (page * 7 + cursor < itemCount) {
					int id = itemSlots[page * 7 + cursor][1] & 0xFF;

					StringBuffer buffer = new StringBuffer();
					buffer.append(MapScene.expreNames[id][1]);
					String s2 = "";
					// Builds the description from the item text and then each nonzero bonus column
					// with its label. For columns 4 and 5, a value is shown as a percentage using
					// the same divisors as the stat screen. For example, 600 in column 4 shows 600
					// * 100 / 30000 = 2, so "2%".
					for (int l50 = 2; l50 < itemSlots[0].length; l50++) {
						if (itemSlots[page * 7 + cursor][l50] != 0) {
							switch (l50) {
							case 2:
								s2 = "攻击";
								break;
							case 3:
								s2 = "防御";
								break;
							case 4:
								s2 = "暴击";
								break;
							case 5:
								s2 = "闪避";
								break;
							case 6:
								s2 = "体力";
								break;
							case 7:
								s2 = "身法";
								break;
							case 8:
								s2 = "精元";
								break;
							case 9:
								s2 = "悟性";
								break;
							case 10:
								s2 = "生命";
								break;
							case 11:
								s2 = "精气";
								break;
							}
							buffer.append(s2);
							buffer.append("+");

							if (l50 == 4) {
								buffer.append((new StringBuffer()).append(
										itemSlots[page * 7 + cursor][l50] * 100
												/ 30000).append("%")
										.toString());
							} else if (l50 == 5) {
								buffer.append((new StringBuffer()).append(
										itemSlots[page * 7 + cursor][l50] * 100
												/ 39960).append("%")
										.toString());
							} else {
								buffer.append((new StringBuffer()).append(
										"").append(
										itemSlots[page * 7 + cursor][l50])
										.toString());
							}
							buffer.append("，");
						}
					}
					// drawTextBlock uses animTick as the scroll position. When it reports the text
					// is finished, the counter is reset so the text plays again.
					boolean done = GraphicsUtil.drawTextBlock(g,
							buffer.toString(), 12, 137, 166, 75,
							colors[itemSlots[page * 7 + cursor][0] & 0xFF],
							animTick, 1);
					if (done) {
						animTick = 0;
					}
				}
			} else if (subMode == 2) {
				GraphicsUtil.drawFilledBox(g, 3612693, 7222802, 16774789,
						10047029, 39, 50, 110, 80);
				g.setClip(0, 0, 188, 220);

				g.setColor(3735476);
				g.drawRect(64, 68 + subIndex * 25, 60, 18);

				// The first action reads "use" for items with flag bit 8 in the high byte, or of
				// category 100, and "equip" otherwise. The outlined box follows subIndex, 25
				// pixels apart.
				if ((itemInfo >> 8 & 8) == 0 && (itemInfo & 0xFF) != 100) {
					g.setColor(-1);
					g.drawString("装备", 81, 67, 20);

				} else {
					g.setColor(-1);
					g.drawString("使用", 81, 67, 20);
				}
				g.setColor(-1);
				g.drawString("出售", 81, 92, 20);
			} else if (subMode == 3) {
				// The result box is drawn in screen coordinates. The panel translation is undone,
				// the box is centred, and then the translation is restored so the message text at
				// (94,91) uses panel coordinates. Anchor 17 is TOP|HCENTER.
				g.translate(-GameConfig.screenCenterX + 94, -GameConfig.screenCenterY + 107);
				g.setClip(0, 0, GameConfig.screenWidth, GameConfig.screenHeight);
				g.setColor(16759406);
				g.fillRect(GameConfig.screenCenterX - 88, GameConfig.screenCenterY - 16,
						176, 32);
				g.setColor(3745332);
				g.fillRect(GameConfig.screenCenterX - 88 + 3,
						GameConfig.screenCenterY - 16 + 3, 170, 26);
				g.setColor(0);
				g.drawRect(GameConfig.screenCenterX - 88, GameConfig.screenCenterY - 16,
						175, 31);
				GraphicsUtil.drawRegion(g, images[1], 0, 0, 11, 13,
						GameConfig.screenCenterX - 88 - 2, GameConfig.screenCenterY - 16 - 2, 1);
				GraphicsUtil.drawRegion(g, images[1], 0, 0, 11, 13,
						GameConfig.screenCenterX + 88 - 11 + 2, GameConfig.screenCenterY - 16 - 2, 3);
				g.drawImage(images[1], GameConfig.screenCenterX - 88 - 2,
						GameConfig.screenCenterY + 16 + 2, 36);
				GraphicsUtil.drawRegion(g, images[1], 0, 0, 11, 13,
						GameConfig.screenCenterX + 88 - 11 + 2, GameConfig.screenCenterY + 16
								- 13 + 2, 2);
				g.setColor(16772282);

				g.translate(GameConfig.screenCenterX - 94, GameConfig.screenCenterY - 107);
				g.setClip(0, 0, 188, 220);
				g.drawString(message, 94, 91, 17);
			}
			break;
		}
		case 2: {
			if (subMode != 0) {
				GraphicsUtil.drawFrameUp(g, images[3], 1, 120, 12, 14, 7);
				g.setClip(56, 12, 14, 7);
				GraphicsUtil.drawRegion(g, images[3], 0, 7, 14, 7, 56, 12, 2);
			} else {
				// The hero selector arrows animate only while subMode 0 has focus.
				GraphicsUtil.drawFrameUp(g, images[3], 0, 120 + arrowOffset,
						12, 14, 7);
				g.setClip(56 - arrowOffset, 12, 14, 7);
				GraphicsUtil.drawRegion(g, images[3], 0, 0, 14, 7, 56
						- arrowOffset, 12, 2);
			}

			GraphicsUtil
					.drawFrameOffset(g, images[2], 0, selectedRole, 77, 9,
							37, 13);

			GraphicsUtil.drawFrameLeft(g, images[29], 0, 48, 35, 96, 97);

			for (int i30 = 0; i30 < 4; ++i30) {
				GraphicsUtil.drawFrameLeft(g, images[17], 0, 23, 35 + 23
						* i30, 22, 22);
				GraphicsUtil.drawFrameOffset(g, images[30], 1, i30, 26,
						38 + 23 * i30, 16, 16);
				int i31 = 23;
				// Talents raised above their stored level are drawn in digit set 20, and unchanged
				// ones in set 23. This shows which entries have uncommitted points.
				if (talentPoints[i30 + 4]
						- MapScene.heroes[selectedRole].skillLevels[i30 + 4][5] > 0) {
					i31 = 20;
				}
				GraphicsUtil.drawIntRight(g, images[i31], talentPoints[i30 + 4],
						42, 47 + 23 * i30, 5, 7);

				GraphicsUtil.drawFrameLeft(g, images[17], 0, 145, 35 + 23
						* i30, 22, 22);
				GraphicsUtil.drawFrameOffset(g, images[30], 2, i30, 148,
						38 + 23 * i30, 16, 16);
				int i32 = 23;
				if (talentPoints[i30 + 8]
						- MapScene.heroes[selectedRole].skillLevels[i30 + 8][5] > 0) {
					i32 = 20;
				}
				GraphicsUtil.drawIntRight(g, images[i32], talentPoints[i30 + 8],
						164, 47 + 23 * i30, 5, 7);
			}

			GraphicsUtil.drawFrameLeft(g, images[17], 0, 61, 49, 22, 22);
			GraphicsUtil.drawFrameLeft(g, images[17], 0, 107, 49, 22, 22);
			GraphicsUtil.drawFrameLeft(g, images[17], 0, 61, 95, 22, 22);
			GraphicsUtil.drawFrameLeft(g, images[17], 0, 107, 95, 22, 22);

			GraphicsUtil.drawFrameOffset(g, images[30], 0, 0, 64, 52, 16, 16);
			GraphicsUtil.drawFrameOffset(g, images[30], 0, 1, 110, 52, 16, 16);
			GraphicsUtil.drawFrameOffset(g, images[30], 0, 2, 64, 98, 16, 16);
			GraphicsUtil.drawFrameOffset(g, images[30], 0, 3, 110, 98, 16, 16);

			int i33 = 23;
			if (talentPoints[0] - MapScene.heroes[selectedRole].skillLevels[0][5] > 0) {
				i33 = 20;
			}
			GraphicsUtil
					.drawIntRight(g, images[i33], talentPoints[0], 80, 61, 5, 7);
			int i34 = 23;
			if (talentPoints[1] - MapScene.heroes[selectedRole].skillLevels[1][5] > 0) {
				i34 = 20;
			}
			GraphicsUtil
					.drawIntRight(g, images[i34], talentPoints[1], 126, 61, 5, 7);
			int i35 = 23;
			if (talentPoints[2] - MapScene.heroes[selectedRole].skillLevels[2][5] > 0) {
				i35 = 20;
			}
			GraphicsUtil
					.drawIntRight(g, images[i35], talentPoints[2], 80, 107, 5, 7);
			int i36 = 23;
			if (talentPoints[3] - MapScene.heroes[selectedRole].skillLevels[3][5] > 0) {
				i36 = 20;
			}
			GraphicsUtil
					.drawIntRight(g, images[i36], talentPoints[3], 126, 107, 5, 7);

			GraphicsUtil.drawFrameOffset(g, images[4], 3, 3, 124, 138, 25, 13);
			GraphicsUtil
					.drawIntLeft(g, images[5], talentPoints[12], 150, 141, 5, 7);
			GraphicsUtil.drawFrameLeft(g, images[9], 0, 21, 24, 148, 1);
			GraphicsUtil.drawFrameLeft(g, images[9], 0, 21, 154, 148, 1);
			// The commit button is shown only while the grid or the edit mode has focus.
			if (subMode == 1 || subMode == 4) {
				GraphicsUtil.drawFrameOffset(g, images[4], 3, 0, 8, 203, 25,
						13);
			}

			GraphicsUtil.drawFrameOffset(g, images[4], 5, 4, 155, 203, 25, 13);

			if (subMode == 4) {
				g.setClip(78 - arrowOffset, 141, 5, 7);
				GraphicsUtil.drawRegion(g, images[13], 0, 0, 5, 7,
						78 - arrowOffset, 141, 2);
				GraphicsUtil.drawFrameUp(g, images[13], 0, 104 + arrowOffset,
						141, 5, 7);
			} else {
				g.setClip(78, 141, 5, 7);
				GraphicsUtil.drawRegion(g, images[13], 0, 7, 5, 7, 78, 141, 2);
				GraphicsUtil.drawFrameUp(g, images[13], 1, 104, 141, 5, 7);
			}

			drawFrame(g, 84, 139, 19, 11);

			// The edit box shows the points added in this session. Its x shifts left by the number
			// of digits in the stored level, for example to 88 for a stored level of 12.
			int valueX;
			if (MapScene.heroes[selectedRole].skillLevels[cursor][5] / 100 != 0) {
				valueX = 86;
			} else if (MapScene.heroes[selectedRole].skillLevels[cursor][5] / 10 != 0) {
				valueX = 88;
			} else {
				valueX = 91;
			}
			GraphicsUtil.drawIntLeft(g, images[23], talentPoints[cursor]
					- MapScene.heroes[selectedRole].skillLevels[cursor][5], valueX, 141, 5, 7);

			// The grid frame's position depends on the group: talents 0..3 sit on a 2x2 block 46
			// pixels apart, 4..7 down the left column and 8..11 down the right, 23 pixels apart.
			// Below the grid, the description for the pending level scrolls.
			if (subMode == 1) {
				if (cursor < 4) {
					if (animTick % 6 > 2) {
						GraphicsUtil.drawFrameLeft(g, images[18], 0,
								60 + cursor % 2 * 46, 48 + cursor / 2 * 46,
								24, 24);
					} else {
						GraphicsUtil.drawFrameLeft(g, images[18], 1,
								61 + cursor % 2 * 46, 49 + cursor / 2 * 46, 24,
								24);
					}
				} else if (cursor < 8) {
					if (animTick % 6 > 2) {
						GraphicsUtil.drawFrameLeft(g, images[18], 0, 22, 34
								+ (cursor - 4) * 23, 24, 24);
					} else {
						GraphicsUtil.drawFrameLeft(g, images[18], 1, 23, 35
								+ (cursor - 4) * 23, 24, 24);
					}
				} else {
					if (animTick % 6 > 2) {
						GraphicsUtil.drawFrameLeft(g, images[18], 0, 144, 34
								+ (cursor - 8) * 23, 24, 24);
					} else {
						GraphicsUtil.drawFrameLeft(g, images[18], 1, 145, 35
								+ (cursor - 8) * 23, 24, 24);
					}
				}

				String description = Hero.getSkillDescription(cursor, 1,
						talentPoints[cursor]);
				boolean done = GraphicsUtil.drawTextBlock(g, description, 25, 160, 140,
						42, -1, animTick, 0);
				if (done) {
					animTick = 0;
				}
			} else if (subMode == 2) {
				GraphicsUtil.drawFrameOffset(g, images[14], 0, 0, 9, 136, 29,
						17);
			} else if (subMode == 3) {
				GraphicsUtil.drawFrameOffset(g, images[14], 0, 0, 39, 136, 29,
						17);
			} else if (subMode == 4) {
				String description = Hero.getSkillDescription(cursor, 1,
						talentPoints[cursor]);
				boolean done = GraphicsUtil.drawTextBlock(g, description, 12, 160, 166,
						50, -1, animTick, 0);
				if (done) {
					animTick = 0;
				}
			}

			break;
		}
		case 3: {
			// With no missions, the panel is not translated (see the shared condition above), so
			// the notice box uses screen coordinates. Only then does the code translate, for the
			// text. That translation is not undone at the end of paint.
			if (missionCount == 0) {
				g.setClip(0, 0, GameConfig.screenWidth, GameConfig.screenHeight);
				g.setColor(16759406);
				g.fillRect(GameConfig.screenCenterX - 88, GameConfig.screenCenterY - 16,
						176, 32);
				g.setColor(3745332);
				g.fillRect(GameConfig.screenCenterX - 88 + 3,
						GameConfig.screenCenterY - 16 + 3, 170, 26);
				g.setColor(0);
				g.drawRect(GameConfig.screenCenterX - 88, GameConfig.screenCenterY - 16,
						175, 31);
				GraphicsUtil.drawRegion(g, images[1], 0, 0, 11, 13,
						GameConfig.screenCenterX - 88 - 2, GameConfig.screenCenterY - 16 - 2, 1);
				GraphicsUtil.drawRegion(g, images[1], 0, 0, 11, 13,
						GameConfig.screenCenterX + 88 - 11 + 2, GameConfig.screenCenterY - 16 - 2, 3);
				g.drawImage(images[1], GameConfig.screenCenterX - 88 - 2,
						GameConfig.screenCenterY + 16 + 2, 36);
				GraphicsUtil.drawRegion(g, images[1], 0, 0, 11, 13,
						GameConfig.screenCenterX + 88 - 11 + 2, GameConfig.screenCenterY + 16
								- 13 + 2, 2);
				g.setColor(16772282);

				g.translate(GameConfig.screenCenterX - 94, GameConfig.screenCenterY - 107);
				g.drawString("未接受任务", 94, 94, 17);
			} else {
				GraphicsUtil.drawFrameLeft(g, images[9], 0, 21, 80, 148, 1);

				GraphicsUtil.drawFrameOffset(g, images[4], 5, 0, 12, 83, 25, 13);
				GraphicsUtil.drawFrameOffset(g, images[4], 5, 1, 12, 97, 25, 13);
				for (int i3 = 0; i3 < 4; i3++) {
					if (i3 < 3)
						GraphicsUtil.drawFrameOffset(g, images[17], 0, 0,
								39 + 28 * i3, 117, 22, 22);
					GraphicsUtil.drawFrameOffset(g, images[17], 0, 0,
							39 + 28 * i3, 83, 22, 22);
				}

				GraphicsUtil.drawFrameOffset(g, images[4], 0, 3, 123, 118, 25,
						13);
				GraphicsUtil.drawFrameOffset(g, images[4], 2, 2, 123, 132, 25,
						13);
				GraphicsUtil.drawFrameLeft(g, images[9], 0, 21, 115, 148, 1);
				GraphicsUtil.drawFrameOffset(g, images[4], 5, 2, 12, 118, 25,
						13);
				GraphicsUtil.drawFrameOffset(g, images[4], 5, 3, 12, 132, 25,
						13);

				GraphicsUtil.drawFrameLeft(g, images[9], 0, 21, 150, 148, 1);

				g.setClip(0, 0, 188, 220);
				// Draws at most three mission titles, each from the first of that mission's six
				// strings. The rows are 23 pixels apart.
				for (int i17 = 0; i17 < 3 && i17 < missionCount; i17++) {
					g.setColor(15789292);
					g.drawString(MapScene.missionList[missionIds[page + i17]
							* 6], 30, 20 + i17 * 23, 20);
					// A completed mission is drawn again in a second colour with a completion tag,
					// on top of its plain title.
					if (bMission[page + i17]) {
						g.setColor(16769921);
						g.drawString(MapScene.missionList[missionIds[page
								+ i17]
								* 6], 30, 20 + i17 * 23, 20);
						g.drawString("(完成)", 115, 20 + i17 * 23, 20);
					}
				}

				GraphicsUtil.drawProgressBar(g, 160, 20, missionCount, 46,
						page, 3);
				GraphicsUtil.drawFrameLeft(g, images[28], 0, 15, 21 + 23
						* cursor, 12, 10);

				g.setColor(0);

				g.fillRect(8, 115, 169, 4);

				g.setColor(12433828);

				g.drawLine(8, 116, 177, 116);
				g.setClip(0, 125, 177, 80);
				String text = null;
				// The description is the mission's second string while the mission is open. Once
				// bMission marks it complete, the fifth string is shown instead.
				if (bMission[cursor + page]) {
					text = MapScene.missionList[missionIds[cursor + page] * 6 + 4];
				} else {
					text = MapScene.missionList[missionIds[cursor + page] * 6 + 1];
				}

				boolean done = GraphicsUtil
						.drawTextBlock(g, text, 25, 155, 140, 55, -1, animTick, 0);

				if (done) {
					animTick = 0;
				}

				if (scrollOffset > -50) {
					scrollOffset = -10;
				}
				// Each required pair gets a 28-pixel column: the item icon, the number held (from
				// countItem), a separator and the required count.
				for (int i11 = 0; i11 < missionData[cursor + page][16] * 2; i11 += 2) {
					GraphicsUtil.drawFrameLeft(g, images[22], iconFrameOf(missionData[cursor + page][i11]), 42 + 28 * (i11 / 2), 86, 0x10, 0x10);

					int held = countItem(missionData[cursor + page][i11]);
					GraphicsUtil.drawIntRight(g, images[23], held, 46 + 28
							* (i11 / 2), 105, 5, 7);
					GraphicsUtil
							.drawFrameLeft(g, images[8], 8, 46 + 28 * (i11 / 2),
									105, 5, 7);
					GraphicsUtil.drawIntLeft(g, images[23], missionData[cursor + page][i11 + 1], 53 + 28 * (i11 / 2),
							105, 5, 7);
				}

				// Reward icons start with the second reward pair ([10],[11]). The first pair
				// ([8],[9]) is drawn as two plain numbers on the right. For example, 3 rewards
				// draw icons for the pairs at 10/11 and 12/13.
				for (int i13 = 0; i13 < (missionData[cursor + page][17] - 1) * 2; i13 += 2) {
					GraphicsUtil.drawFrameLeft(g, images[22], iconFrameOf(missionData[cursor + page][i13 + 10]), 42 + 28 * (i13 / 2), 120, 0x10, 0x10);
					GraphicsUtil.drawIntLeft(g, images[23], missionData[cursor + page][i13 + 11], 46 + 28 * (i13 / 2),
							139, 5, 7);
				}
				GraphicsUtil.drawIntLeft(g, images[23], missionData[cursor + page][8],
						148, 123, 5, 7);
				GraphicsUtil.drawIntLeft(g, images[23], missionData[cursor + page][9],
						148, 137, 5, 7);
			}
			break;
		}
		case 4: {
			switch (subMode) {
			case 0:
			case 1: {
				for (int i7 = 0; i7 < 3; i7++) {
					// A slot with no stored title shows the placeholder text. An occupied slot
					// shows three lines: title, date and time. Slots are 63 pixels apart.
					if (GameConfig.slotTable[i7][0] == null) {
						g.setColor(10047029);
						g.drawString("无记录", 94, 35 + i7 * 63, 17);
					} else {
						if (i7 == cursor) {
							g.setColor(15313210);
						} else {
							g.setColor(11632943);
						}
						g.drawString(GameConfig.slotTable[i7][0], 94, 16 + i7 * 63, 17);
						g.drawString(GameConfig.slotTable[i7][1], 94, 35 + i7 * 63, 17);
						g.drawString(GameConfig.slotTable[i7][2], 94, 54 + i7 * 63, 17);
					}
					g.setColor(10047029);
					g.drawRect(16, 16 + i7 * 63 - 3, 156, 60);
				}

				// Without a prompt, the selected slot gets a triple outline. With a prompt, a
				// centred question box appears, and the yes and no boxes go in the bottom screen
				// corners after the panel translation is undone.
				if (confirmMode == 0) {
					g.setColor(7222802);
					g.drawRect(14, 16 + cursor * 63 - 5, 160, 64);
					g.setColor(16246106);
					g.drawRect(15, 16 + cursor * 63 - 4, 158, 62);
					g.setColor(10047029);
					g.drawRect(16, 16 + cursor * 63 - 3, 156, 60);
				} else {
					GraphicsUtil.drawInsetBox(g, 9264158, 0, 16246106, 6, 85,
							176, 30);
					g.setColor(0xFFFFFF);
					if (confirmMode == 1)
						g.drawString("是否替换原有记录", 94, 90, 17);
					else if (confirmMode == 2)
						g.drawString("是否读取记录", 94, 90, 17);
					g.translate(-GameConfig.screenCenterX + 94, -GameConfig.screenCenterY + 107);

					GraphicsUtil.drawInsetBox(g, 9264158, 0, 16246106, 0,
							GameConfig.screenHeight - 30, 30, 30);
					g.setColor(0xFFFFFF);
					g.drawString("是", 15, GameConfig.screenHeight - 25, 17);
					GraphicsUtil.drawInsetBox(g, 9264158, 0, 16246106,
							GameConfig.screenWidth - 30,
							GameConfig.screenHeight - 30, 30, 30);
					g.setColor(0xFFFFFF);
					g.drawString("否", GameConfig.screenWidth - 15, GameConfig.screenHeight - 25, 17);

					g.translate(GameConfig.screenCenterX - 94, GameConfig.screenCenterY - 107);
				}
				break;
			}
			case 3: {
				g.setColor(0xFFFFFF);
				g.drawString("游戏帮助", 88, 10, 17);
				for (int i7 = 0; i7 < 8
						&& (helpPage - 1 << 3) + i7 < (lines.size()); i7++) {
					g.drawString((String) lines
							.elementAt((helpPage - 1 << 3) + i7), 15,
							30 + i7 * 0x14, 20);
				}
				g.drawString((new StringBuffer()).append(helpPage).append("/")
						.append(helpPageCount).toString(), 88, 0xbe, 17);
				break;
			}
			case 5: {
				g.setColor(7222802);
				g.drawRect(44, 38 + cursor * 23 - 5, 100, 24);

				g.setColor(16246106);
				g.drawRect(45, 38 + cursor * 23 - 4, 98, 22);

				g.setColor(10047029);
				g.drawRect(46, 38 + cursor * 23 - 3, 96, 20);
				// The six system entries are frames of one image, 23 pixels apart. The sound icon
				// shows the current setting.
				for (int i6 = 0; i6 < 6; ++i6) {
					GraphicsUtil.drawFrameUp(g, images[25], i6, 70,
							38 + 23 * i6, 49, 13);
				}

				GraphicsUtil.drawFrameLeft(g, images[26],
						GameConfig.soundEnabled ? 0 : 1, 105, 84, 13, 13);
				break;
			}
			}
			break;
		}
		case 5: {
			// The side panel is drawn in screen coordinates at panelY, because mode 5 is excluded
			// from the panel translation.
			g.setClip(0, 0, GameConfig.screenWidth, GameConfig.screenHeight);
			g.setColor(0);
			g.fillRect(2, 2 + panelY, 37, 123);

			g.setColor(16759406);
			g.drawRect(3, 3 + panelY, 33, 118);
			g.drawRect(4, 4 + panelY, 31, 116);

			g.setColor(3745332);
			g.fillRect(7, 7 + panelY, 27, 112);

			g.drawImage(images[0], 0, 0 + panelY, 20);
			GraphicsUtil.drawRegion(g, images[1], 0, 0, 11, 13, 28, 0 + panelY,
					3);

			g.drawImage(images[1], 1, 111 + panelY, 20);
			GraphicsUtil.drawRegion(g, images[1], 0, 0, 11, 13, 28, 111
					+ panelY, 2);

			for (int iL = 0; iL < 7; ++iL) {
				GraphicsUtil.drawFrameOffset(g, images[15], iL, 0, 8, 9
						+ panelY + 16 * iL, 25, 13);
			}

			// All seven entries are drawn in their normal row first, and then the selected entry
			// is drawn again from the highlighted row.
			GraphicsUtil.drawFrameOffset(g, images[15], cursor, 1, 8, 9
					+ panelY + 16 * cursor, 25, 13);
			break;
		}
		case 8: {
			GraphicsUtil.drawFrameOffset(g, images[2], 0, selectedRole, 77,
					10, 37, 13);
			if (subMode != 0) {
				GraphicsUtil.drawFrameUp(g, images[3], 1, 120, 12, 14, 7);
				g.setClip(56, 12, 14, 7);
				GraphicsUtil.drawRegion(g, images[3], 0, 7, 14, 7, 56, 12, 2);
			} else {
				GraphicsUtil.drawFrameUp(g, images[3], 0, 120 + arrowOffset,
						12, 14, 7);
				g.setClip(56 - arrowOffset, 12, 14, 7);
				GraphicsUtil.drawRegion(g, images[3], 0, 0, 14, 7, 56
						- arrowOffset, 12, 2);
			}

			GraphicsUtil.drawFrameLeft(g, images[9], 0, 21, 24, 148, 1);
			GraphicsUtil.drawFrameLeft(g, images[16], 0, 16, 28, 45, 91);

			// Draws the empty 4-by-3 slot grid. The middle column has only one slot, drawn
			// separately at (32,42).
			for (int i16 = 0; i16 < 4; ++i16) {
				GraphicsUtil.drawFrameLeft(g, images[17], 0, 9, 28 + i16 * 24, 0x16, 0x16);
				GraphicsUtil.drawFrameLeft(g, images[17], 0, 55, 28 + i16 * 24, 0x16, 0x16);

				GraphicsUtil.drawFrameOffset(g, images[21], 0, i16, 13, 32 + i16 * 24, 14, 14);
				if (i16 < 3) {
					GraphicsUtil.drawFrameOffset(g, images[21], 1, i16 + 1, 59, 32 + i16 * 24, 14, 14);
				} else {
					GraphicsUtil.drawFrameOffset(g, images[21], 1, 3, 59, 104, 14, 14);
				}
			}

			GraphicsUtil.drawFrameLeft(g, images[17], 0, 32, 42, 0x16, 0x16);
			GraphicsUtil.drawFrameOffset(g, images[21], 1, 0, 36, 46, 14, 14);

			GraphicsUtil.drawFrameOffset(g, images[4], 0, 1, 80, 27, 25, 13);
			GraphicsUtil.drawFrameLeft(g, images[11], 0, 107, 60, 4, 15);

			GraphicsUtil.drawFrameOffset(g, images[4], 0, 2, 80, 43, 25, 13);

			GraphicsUtil.drawFrameOffset(g, images[4], 0, 4, 80, 59, 25, 13);
			GraphicsUtil.drawFrameOffset(g, images[4], 1, 0, 80, 75, 25, 13);
			GraphicsUtil.drawFrameOffset(g, images[4], 1, 1, 80, 91, 25, 13);
			GraphicsUtil.drawFrameOffset(g, images[4], 1, 2, 80, 107, 25, 13);
			GraphicsUtil.drawIntRight(g, images[5], MapScene.heroes[selectedRole].hp, 133, 31, 5, 7);
			GraphicsUtil.drawIntRight(g, images[5], MapScene.heroes[selectedRole].mp, 133, 47, 5, 7);
			GraphicsUtil.drawFrameLeft(g, images[8], 8, 134, 31, 5, 7);
			GraphicsUtil.drawFrameLeft(g, images[8], 8, 134, 47, 5, 7);
			GraphicsUtil.drawIntLeft(g, images[5], MapScene.heroes[selectedRole].totalMaxHp, 139, 31, 5, 7);
			GraphicsUtil.drawIntLeft(g, images[5], MapScene.heroes[selectedRole].totalMaxMp, 139, 47, 5, 7);

			GraphicsUtil.drawIntRight(g, images[5], MapScene.heroes[selectedRole].totalAttack, 133, 58, 5, 7);
			GraphicsUtil.drawIntRight(g, images[5], MapScene.heroes[selectedRole].totalDefense, 133, 66, 5, 7);
			GraphicsUtil.drawIntRight(g, images[5], MapScene.heroes[selectedRole].totalAccuracy, 133, 79, 5, 7);

			int k12 = MapScene.heroes[selectedRole].totalMagic * 100 / 30000;

			GraphicsUtil.drawIntRight(g, images[5], k12, 118, 95, 5, 7);
			GraphicsUtil.drawFrameLeft(g, images[8], 2, 118, 95, 5, 7);

			int l12 = MapScene.heroes[selectedRole].totalMagic * 10000 / 30000;
			if (l12 % 100 < 10) {
				GraphicsUtil.drawIntLeft(g, images[5], 0, 123, 95, 5, 7);
				GraphicsUtil.drawIntLeft(g, images[5], l12 % 100, 128, 95, 5, 7);
			} else {
				GraphicsUtil.drawIntLeft(g, images[5], l12 % 100, 123, 95, 5, 7);
			}
			GraphicsUtil.drawFrameLeft(g, images[8], 5, 133, 95, 5, 7);

			int m12 = MapScene.heroes[selectedRole].totalSpeed * 100 / 39960;

			GraphicsUtil.drawIntRight(g, images[5], m12, 118, 111, 5, 7);
			GraphicsUtil.drawFrameLeft(g, images[8], 2, 118, 111, 5, 7);

			m12 = MapScene.heroes[selectedRole].totalSpeed * 10000 / 39960;
			if (m12 % 100 < 10) {
				GraphicsUtil.drawIntLeft(g, images[5], 0, 123, 111, 5, 7);
				GraphicsUtil.drawIntLeft(g, images[5], m12 % 100, 128, 111, 5, 7);
			} else {
				GraphicsUtil.drawIntLeft(g, images[5], m12 % 100, 123, 111, 5, 7);
			}
			GraphicsUtil.drawFrameLeft(g, images[8], 5, 133, 111, 5, 7);

			GraphicsUtil.drawFrameLeft(g, images[9], 0, 21, 125, 148, 1);
			for (int iL = 0; iL < 7; ++iL) {
				GraphicsUtil.drawFrameLeft(g, images[17], 0, 18 + iL * 22, 129, 0x16, 0x16);
			}
			if (subMode == 2) {
				GraphicsUtil.drawFrameUp(g, images[19], 0, 174 + arrowOffset, 136, 8,
						7);
				g.setClip(8 - arrowOffset, 136, 14, 7);
				GraphicsUtil.drawRegion(g, images[19], 0, 0, 8, 7,
						8 - arrowOffset, 136, 2);
			} else {
				GraphicsUtil.drawFrameUp(g, images[19], 0, 174, 136, 8,
						7);
				g.setClip(8, 136, 14, 7);
				GraphicsUtil.drawRegion(g, images[19], 0, 0, 8, 7, 8, 136, 2);
			}

			GraphicsUtil.drawFrameLeft(g, images[9], 0, 21, 154, 148, 1);
			// Draws the icon of each occupied slot at its cell. Column 0 is slots 0..3, the middle
			// cell is slot 4, and column 2 is slots 5..8. This matches the numbering that update
			// derives from the grid.
			for (int i16 = 0; i16 < 9; ++i16) {
				if ((MapScene.heroes[selectedRole].equipSlots[i16][0]) != -1) {
					switch (i16) {
					case 0:
						GraphicsUtil.drawFrameLeft(g, images[22],
								iconFrameOf(MapScene.heroes[selectedRole].equipSlots[i16][1] & 0xFF), 12, 31, 0x10, 0x10);
						break;
					case 1:
						GraphicsUtil.drawFrameLeft(g, images[22],
								iconFrameOf(MapScene.heroes[selectedRole].equipSlots[i16][1] & 0xFF), 12, 55, 0x10, 0x10);
						break;
					case 2:
						GraphicsUtil.drawFrameLeft(g, images[22],
								iconFrameOf(MapScene.heroes[selectedRole].equipSlots[i16][1] & 0xFF), 12, 79, 0x10, 0x10);
						break;
					case 3:
						GraphicsUtil.drawFrameLeft(g, images[22],
								iconFrameOf(MapScene.heroes[selectedRole].equipSlots[i16][1] & 0xFF), 12, 103, 0x10, 0x10);
						break;
					case 4:
						GraphicsUtil.drawFrameLeft(g, images[22],
								iconFrameOf(MapScene.heroes[selectedRole].equipSlots[i16][1] & 0xFF), 35, 45, 0x10, 0x10);
						break;
					case 5:
						GraphicsUtil.drawFrameLeft(g, images[22],
								iconFrameOf(MapScene.heroes[selectedRole].equipSlots[i16][1] & 0xFF), 58, 31, 0x10, 0x10);
						break;
					case 6:
						GraphicsUtil.drawFrameLeft(g, images[22],
								iconFrameOf(MapScene.heroes[selectedRole].equipSlots[i16][1] & 0xFF), 58, 55, 0x10, 0x10);
						break;
					case 7:
						GraphicsUtil.drawFrameLeft(g, images[22],
								iconFrameOf(MapScene.heroes[selectedRole].equipSlots[i16][1] & 0xFF), 58, 31 + 24 * 2, 0x10, 0x10);
						break;
					case 8:
						GraphicsUtil.drawFrameLeft(g, images[22],
								iconFrameOf(MapScene.heroes[selectedRole].equipSlots[i16][1] & 0xFF), 58, 31 + 24 * 3, 0x10, 0x10);
						break;
					}
				}
			}

			// m switches between 0 and 1 every three ticks. It picks the frame of the selection
			// box and shifts it by one pixel.
			int m = animTick % 6 < 3 ? 0 : 1;

			switch (subMode) {
			case 1: {
				// Places the frame from the column (tempStats[8]) and row (tempStats[7]), using
				// the same mapping that update applies to cursor.
				if (tempStats[8] == 0) {
					GraphicsUtil.drawFrameLeft(g, images[18], m, 8 + m, 27 + m + tempStats[7] * 24, 24, 24);
				} else if (tempStats[8] == 1) {
					GraphicsUtil.drawFrameLeft(g, images[18], m, 31 + m, 41 + m, 24, 24);
				} else {
					GraphicsUtil.drawFrameLeft(g, images[18], m, 54 + m, 27 + m + tempStats[7] * 24, 24, 24);
				}

				if (MapScene.heroes[selectedRole].equipSlots[cursor][0] != -1) {
					int id = MapScene.heroes[selectedRole].equipSlots[cursor][1] & 0xFF;

					StringBuffer buffer = new StringBuffer();
					buffer.append(MapScene.expreNames[id][1]);
					String s2 = "";
					for (int l50 = 2; l50 < 12; l50++) {
						if (MapScene.heroes[selectedRole].equipSlots[cursor][l50] != 0) {
							switch (l50) {
							case 2:
								s2 = "攻击";
								break;
							case 3:
								s2 = "防御";
								break;
							case 4:
								s2 = "暴击";
								break;
							case 5:
								s2 = "闪避";
								break;
							case 6:
								s2 = "体力";
								break;
							case 7:
								s2 = "身法";
								break;
							case 8:
								s2 = "精元";
								break;
							case 9:
								s2 = "悟性";
								break;
							case 10:
								s2 = "生命";
								break;
							case 11:
								s2 = "精气";
								break;
							}
							buffer.append(s2);
							buffer.append("+");

							if (l50 == 4) {
								buffer.append((new StringBuffer()).append(
										MapScene.heroes[selectedRole].equipSlots[cursor][l50] * 100
												/ 30000).append("%")
										.toString());
							} else if (l50 == 5) {
								buffer.append((new StringBuffer()).append(
										MapScene.heroes[selectedRole].equipSlots[cursor][l50] * 100
												/ 39960).append("%")
										.toString());
							} else {
								buffer.append((new StringBuffer()).append(
										"").append(
										MapScene.heroes[selectedRole].equipSlots[cursor][l50])
										.toString());
							}
							buffer.append("，");
						}
					}
					boolean done = GraphicsUtil.drawTextBlock(g,
							buffer.toString(), 25, 158, 140, 55,
							colors[MapScene.heroes[selectedRole].equipSlots[cursor][0] & 0xFF],
							animTick, 1);
					if (done) {
						animTick = 0;
					}
				}
				break;
			}
			case 2: {
				GraphicsUtil.drawFrameLeft(g, images[18], m, 17 + m + tempStats[9] * 22, 128 + m, 24, 24);
				// Shows up to seven candidate icons, starting at page.
				if (matchIndices != null) {
					for (int i16 = 0; i16 < 7 && i16 + page < matchCount; ++i16) {
						GraphicsUtil.drawFrameLeft(g, images[22], iconFrameOf(itemSlots[matchIndices[i16 + page]][1] & 0xFF), 21 + i16 * 22, 132, 0x10, 0x10);
					}
				}

				// Describes the highlighted candidate in the same format as the bag screen,
				// coloured by its bag row's [0] low byte.
				if (matchIndices[tempStats[9] + page] != -1) {
					int id = itemSlots[matchIndices[tempStats[9] + page]][1] & 0xFF;

					StringBuffer buffer = new StringBuffer();
					buffer.append(MapScene.expreNames[id][1]);
					String s2 = "";
					for (int l50 = 2; l50 < itemSlots[0].length; l50++) {
						if (itemSlots[matchIndices[tempStats[9] + page]][l50] != 0) {
							switch (l50) {
							case 2:
								s2 = "攻击";
								break;
							case 3:
								s2 = "防御";
								break;
							case 4:
								s2 = "暴击";
								break;
							case 5:
								s2 = "闪避";
								break;
							case 6:
								s2 = "体力";
								break;
							case 7:
								s2 = "身法";
								break;
							case 8:
								s2 = "精元";
								break;
							case 9:
								s2 = "悟性";
								break;
							case 10:
								s2 = "生命";
								break;
							case 11:
								s2 = "精气";
								break;
							}
							buffer.append(s2);
							buffer.append("+");

							if (l50 == 4) {
								buffer.append((new StringBuffer()).append(
										itemSlots[matchIndices[tempStats[9] + page]][l50] * 100
												/ 30000).append("%")
										.toString());
							} else if (l50 == 5) {
								buffer.append((new StringBuffer()).append(
										itemSlots[matchIndices[tempStats[9] + page]][l50] * 100
												/ 39960).append("%")
										.toString());
							} else {
								buffer.append((new StringBuffer()).append(
										"").append(
										itemSlots[matchIndices[tempStats[9] + page]][l50])
										.toString());
							}
							buffer.append("，");
						}
					}
					boolean done = GraphicsUtil.drawTextBlock(g,
							buffer.toString(), 25, 158, 140, 55,
							colors[itemSlots[matchIndices[tempStats[9] + page]][0] & 0xFF],
							animTick, 1);
					if (done) {
						animTick = 0;
					}
				}
				break;
			}

			default:
				break;
			}
			break;
		}
		case 9: {
			switch (subMode) {
			case 0:
				GraphicsUtil.drawFrameOffset(g, images[4], 4, 0, 14, 10, 25, 13);
				// The title line shows the chosen title's name only when it is unlocked. With no
				// title (-1), the placeholder text is shown.
				if (Hero.slotTiers[4] != -1) {
					if (Hero.unlockFlags[Hero.slotTiers[4]]) {
						g.setClip(0, 0, GameConfig.screenWidth,
								GameConfig.screenHeight);
						g.setColor(2162600);
						g.drawString(Hero.titleTable[Hero.slotTiers[4]][0],
								0x30, 9, 20);
					}
				} else {
					g.setClip(0, 0, GameConfig.screenWidth,
							GameConfig.screenHeight);
					g.setColor(-1);
					g.drawString("未装备", 0x30, 9, 20);
				}
				GraphicsUtil.drawFrameOffset(g, images[4], 4, 1, 14, 31, 25, 13);
				GraphicsUtil.drawFrameOffset(g, images[4], 4, 2, 14, 82, 25, 13);
				GraphicsUtil.drawFrameOffset(g, images[4], 4, 3, 14, 128, 25, 13);
				GraphicsUtil.drawFrameOffset(g, images[4], 4, 4, 14, 174, 25, 13);
				GraphicsUtil.drawFrameLeft(g, images[9], 0, 21, 30, 148, 1);
				GraphicsUtil.drawFrameLeft(g, images[9], 0, 21, 78, 148, 1);
				GraphicsUtil.drawFrameLeft(g, images[9], 0, 21, 124, 148, 1);
				GraphicsUtil.drawFrameLeft(g, images[9], 0, 21, 170, 148, 1);

				GraphicsUtil.drawFrameLeft(g, images[6], 0, 42, 34, 0x35, 0x09);
				GraphicsUtil.drawFrameLeft(g, images[6], 1, 94, 34, 25, 9);
				GraphicsUtil.drawFrameLeft(g, images[6], 1, 119, 34, 32, 9);
				GraphicsUtil.drawFrameUp(g, images[7], 3, 46, 37, 0x37, 2);
				GraphicsUtil.drawFrameUp(g, images[7], 3, 91, 37, 0x37, 2);

				g.setClip(0, 0, GameConfig.screenWidth, GameConfig.screenHeight);
				g.setColor(0);
				// Covers the right part of a 100-pixel bar in black, starting at 46 + value. A
				// value of 40 leaves 40 pixels showing and blacks out the other 60.
				g.fillRect(46 + Hero.slotTiers[0], 37, 100 - Hero.slotTiers[0], 2);
				for (int i16 = 0; i16 < 4; i16++) {
					GraphicsUtil.drawFrameLeft(g, images[17], 0, 34 + 33 * i16, 46, 0x16, 0x16);
				}
				GraphicsUtil.drawFrameOffset(g, images[21], 0, 1, 38, 50, 14, 14);
				GraphicsUtil.drawFrameOffset(g, images[21], 0, 0, 71, 50, 14, 14);
				GraphicsUtil.drawFrameOffset(g, images[21], 1, 0, 104, 50, 14, 14);
				GraphicsUtil.drawFrameOffset(g, images[21], 0, 2, 137, 50, 14, 14);
				if (cursor == 0) {
					GraphicsUtil.drawFrameUp(g, images[3], 1, 160, 54, 14, 7);
					g.setClip(15, 54, 14, 7);
					GraphicsUtil.drawRegion(g, images[3], 0, 7, 14, 7, 15, 54, 2);
				} else {
					GraphicsUtil.drawFrameUp(g, images[3], 0, 160 + arrowOffset, 54, 14, 7);
					g.setClip(15 - arrowOffset, 54, 14, 7);
					GraphicsUtil.drawRegion(g, images[3], 0, 0, 14, 7,
							15 - arrowOffset, 54, 2);
				}

				GraphicsUtil.drawFrameLeft(g, images[6], 0, 42, 85, 0x35, 0x09);
				GraphicsUtil.drawFrameLeft(g, images[6], 1, 94, 85, 25, 9);
				GraphicsUtil.drawFrameLeft(g, images[6], 1, 119, 85, 32, 9);
				GraphicsUtil.drawFrameUp(g, images[7], 3, 46, 88, 0x37, 2);
				GraphicsUtil.drawFrameUp(g, images[7], 3, 91, 88, 0x37, 2);

				g.setClip(0, 0, GameConfig.screenWidth, GameConfig.screenHeight);
				g.setColor(0);
				g.fillRect(46 + Hero.slotTiers[1], 88, 100 - Hero.slotTiers[1], 2);

				GraphicsUtil.drawFrameLeft(g, images[6], 0, 42, 131, 0x35, 0x09);
				GraphicsUtil.drawFrameLeft(g, images[6], 1, 94, 131, 25, 9);
				GraphicsUtil.drawFrameLeft(g, images[6], 1, 119, 131, 32, 9);
				GraphicsUtil.drawFrameUp(g, images[7], 3, 46, 134, 0x37, 2);
				GraphicsUtil.drawFrameUp(g, images[7], 3, 91, 134, 0x37, 2);
				g.setClip(0, 0, GameConfig.screenWidth, GameConfig.screenHeight);
				g.setColor(0);
				g.fillRect(46 + Hero.slotTiers[2], 134, 100 - Hero.slotTiers[2], 2);

				GraphicsUtil.drawFrameLeft(g, images[6], 0, 42, 177, 0x35, 0x09);
				GraphicsUtil.drawFrameLeft(g, images[6], 1, 94, 177, 25, 9);
				GraphicsUtil.drawFrameLeft(g, images[6], 1, 119, 177, 32, 9);
				GraphicsUtil.drawFrameUp(g, images[7], 3, 46, 180, 0x37, 2);
				GraphicsUtil.drawFrameUp(g, images[7], 3, 91, 180, 0x37, 2);
				g.setClip(0, 0, GameConfig.screenWidth, GameConfig.screenHeight);
				g.setColor(0);
				g.fillRect(46 + Hero.slotTiers[3], 180, 100 - Hero.slotTiers[3], 2);

				for (int i16 = 0; i16 < 4; ++i16) {
					// Gives the y position of each of the four rows: 31, 82, 128 and 174, which
					// match the labels drawn above.
					int k16 = ((i16 < 2) ? 31 : 36) + ((i16 == 1) ? 51 : 46) * i16;
					GraphicsUtil.drawIntRight(g, images[5], Hero.slotTiers[i16],
							91, k16, 5, 7);

					GraphicsUtil.drawFrameLeft(g, images[8], 8,
							91, k16, 5, 7);
					GraphicsUtil.drawIntLeft(g, images[5], 100, 96, k16, 5, 7);

					// Rows 1..3 each show six icons with values from Hero.statValues[(row - 1) * 6
					// + k9]. Single-digit values move 5 pixels right so they line up.
					for (int k9 = 0; k9 < 6; ++k9) {
						if (i16 > 0) {
							int k10 = 51;
							if (Hero.statValues[(i16 - 1) * 6 + k9] < 10)
								k10 -= 5;
							GraphicsUtil.drawFrameOffset(g, images[27], i16 - 1, k9,
									34 + 21 * k9, 15 + k16, 16, 16);

							GraphicsUtil.drawIntRight(g, images[23], Hero.statValues[(i16 - 1) * 6 + k9],
									k10 + 21 * k9, 33 + k16, 5, 7);
						}
					}
					// On the title line, four bobbing corner markers surround the title text.
					// Their right edge comes from the text's width. Otherwise a pulsing frame
					// marks one of the four list icons, chosen by page and 33 pixels apart.
					if (cursor == 0) {
						GraphicsUtil.drawFrameOffset(g, images[31], 0, 0,
								43 + animTick % 2, 7 + animTick % 2, 8, 8);
						g.setClip(43 + animTick % 2, 22 - animTick % 2, 8, 8);
						GraphicsUtil.drawRegion(g, images[31], 0, 0, 8, 8, 43
								+ animTick % 2, 22 - animTick % 2, 1);
						int i11 = 45 - animTick % 2
								+ GraphicsUtil
										.stringWidth(Hero.slotTiers[4] != -1 ? Hero.titleTable[Hero.slotTiers[4]][0] : "未装备");
						g.setClip(i11, 7 + animTick % 2, 8, 8);
						GraphicsUtil.drawRegion(g, images[31], 0, 0, 8, 8,
								i11, 7 + animTick % 2, 2);
						g.setClip(i11, 22 - animTick % 2, 8, 8);
						GraphicsUtil.drawRegion(g, images[31], 0, 0, 8, 8,
								i11, 22 - animTick % 2, 3);
					} else {
						if (animTick % 6 > 2) {
							GraphicsUtil.drawFrameLeft(g, images[18], 0, 33 + page * 33, 45, 0x18, 0x18);
						} else {
							GraphicsUtil.drawFrameLeft(g, images[18], 1, 34 + page * 33, 46, 0x18, 0x18);
						}
					}
				}
				break;

			case 1:
			case 2:
			case 3:
			case 4:
			case 5: {
				String title[] = { "称号", "武器", "头盔", "铠甲、护手", "护腿、靴子" };
				g.setColor(16774789);
				g.drawString(title[subMode - 1], 95, 9, 17);
				GraphicsUtil.drawFrameLeft(g, images[9], 0, 21, 25, 148, 1);
				GraphicsUtil.drawFrameLeft(g, images[28], 0, 10, 38 + 23 * cursor, 12, 10);
				GraphicsUtil.drawFrameLeft(g, images[9], 0, 21, 146, 148, 1);
				// The scroll indicator covers the title count for the title list and iCount for
				// the other lists.
				if (subMode == 1) {
					GraphicsUtil.drawProgressBar(g, 0xa0, 0x23,
							Hero.unlockFlags.length, 100, page, 4);
				} else {
					GraphicsUtil.drawProgressBar(g, 0xa0, 0x23, iCount, 100,
							page, 4);
				}

				g.setClip(0, 0, GameConfig.screenWidth, GameConfig.screenHeight);
				g.setColor(-1);
				if (subMode == 1) {
					for (int i25 = 0; i25 < 5; i25++) {
						if (page + i25 < Hero.unlockFlags.length
								&& (Hero.unlockFlags[page + i25]))
							g.drawString(Hero.titleTable[page + i25][0], 26, 35 + 23
									* i25, 20);
						else
							g.drawString("？？？", 26, 35 + 23 * i25, 20);
					}
					if (page + cursor < Hero.unlockFlags.length && Hero.unlockFlags[page + cursor]) {
						boolean done = GraphicsUtil.drawTextBlock(g, Hero.titleTable[page + cursor][1], 20, 150, 153,
								0x3E, -1, animTick, 0);
						if (done) {
							animTick = 0;
						}
					}

				} else if (subMode == 2) {
					// Rows come from Hero.enabledItems, skillTable and equipRecipes. Each list
					// starts at its own offset into them: 0 for subMode 2 and 36 for subMode 3.
					for (int i25 = 0; i25 < 5; i25++) {
						if (Hero.enabledItems[i25 + page]) {
							g.drawString(
									MapScene.expreNames[Hero.skillTable[i25 + page
											+ (subMode - 2) * 12][0]][0], 26,
									35 + 23 * i25, 20);
						}
					}
					if (Hero.enabledItems[cursor + page
							+ (subMode - 2) * 12]) {
						boolean done = GraphicsUtil.drawTextBlock(g, Hero.equipRecipes[cursor + page
								+ (subMode - 2) * 12], 20, 150, 153, 0x3E,
								-1, animTick, 0);
						if (done) {
							animTick = 0;
						}
					}
				} else if (subMode == 3) {
					for (int i25 = 0; i25 < 5; i25++) {
						if (Hero.enabledItems[i25 + page + 36])
							g.drawString(MapScene.expreNames[Hero.skillTable[i25 + page + 36][0]][0], 26, 35 + 23 * i25, 20);
					}
					if (Hero.enabledItems[cursor + page + 36]) {
						boolean done = GraphicsUtil.drawTextBlock(g, Hero.equipRecipes[cursor + page + 36], 20, 150, 153, 0x3E,
								-1, animTick, 0);
						if (done) {
							animTick = 0;
						}
					}
				} else if (subMode == 4) {
					// The 24 entries of subMode 4 come from two ranges: entries 0..11 map to
					// 12..23 and entries 12..23 to 60..71. For example, page 10 row 3 is entry 13,
					// which is index 61.
					for (int i25 = 0; i25 < 5; i25++) {
						if (i25 + page < 12) {
							if (Hero.enabledItems[i25 + page + 12]) {
								g.setClip(0, 0, GameConfig.screenWidth, GameConfig.screenHeight);
								g.drawString(MapScene.expreNames[Hero.skillTable[i25 + page + 12][0]][0], 26, 35 + 23 * i25, 20);
							}
							if (cursor + page < 12 && Hero.enabledItems[cursor + page + 12]) {
								boolean done = GraphicsUtil.drawTextBlock(g, Hero.equipRecipes[cursor + page + 12], 20, 150, 153, 0x3E,
										-1, animTick, 0);
								if (done) {
									animTick = 0;
								}
							}

						} else {
							if (Hero.enabledItems[i25 + page - 12 + 60]) {
								g.setClip(0, 0, GameConfig.screenWidth, GameConfig.screenHeight);
								g.drawString(MapScene.expreNames[Hero.skillTable[i25 + (page - 12) + 60][0]][0], 26, 35 + 23 * i25, 20);
							}
							if (cursor + page >= 12 && Hero.enabledItems[cursor + page - 12 + 60]) {
								boolean done = GraphicsUtil.drawTextBlock(g, Hero.equipRecipes[cursor + page - 12 + 60], 20, 150, 153, 0x3E,
										-1, animTick, 0);
								if (done) {
									animTick = 0;
								}
							}
						}
					}
				} else if (subMode == 5) {
					// subMode 5 is split the same way: entries 0..11 map to 24..35 and entries
					// 12..23 to 48..59.
					for (int i25 = 0; i25 < 5; i25++) {
						if (i25 + page < 12) {
							if (Hero.enabledItems[i25 + page + 24]) {
								g.setClip(0, 0, GameConfig.screenWidth, GameConfig.screenHeight);
								g.drawString(MapScene.expreNames[Hero.skillTable[i25 + page + 24][0]][0], 26, 35 + 23 * i25, 20);
							}
							if (cursor + page < 12 && Hero.enabledItems[cursor + page + 24]) {
								boolean done = GraphicsUtil.drawTextBlock(g, Hero.equipRecipes[cursor + page + 24], 20, 150, 153, 0x3E,
										-1, animTick, 0);
								if (done) {
									animTick = 0;
								}
							}

						} else {
							if (Hero.enabledItems[i25 + page - 12 + 48]) {
								g.setClip(0, 0, GameConfig.screenWidth, GameConfig.screenHeight);
								g.drawString(MapScene.expreNames[Hero.skillTable[i25 + (page - 12) + 48][0]][0], 26, 35 + 23 * i25, 20);
							}
							if (cursor + page >= 12 && Hero.enabledItems[cursor + page - 12 + 48]) {
								boolean done = GraphicsUtil.drawTextBlock(g, Hero.equipRecipes[cursor + page - 12 + 48], 20, 150, 153, 0x3E,
										-1, animTick, 0);
								if (done) {
									animTick = 0;
								}
							}
						}
					}
				}
			}
			}
			break;
		}
		case 10:
			g.setColor(0xFFFFFF);
			g.drawString("是否返回菜单", 95, 70, 17);
			g.drawString("是", 10, 206, 36);
			g.drawString("否", 174, 206, 40);
			break;

		}

		// Draws the popup that handleKey or update left in message. Like the bag result box, it is
		// centred in screen coordinates, and the text is drawn after the panel translation is
		// restored.
		if (message != "") {

			g.translate(-GameConfig.screenCenterX + 94, -GameConfig.screenCenterY + 107);
			g.setClip(0, 0, GameConfig.screenWidth, GameConfig.screenHeight);
			g.setColor(16759406);
			g.fillRect(GameConfig.screenCenterX - 88, GameConfig.screenCenterY - 16, 176, 32);
			g.setColor(3745332);
			g.fillRect(GameConfig.screenCenterX - 88 + 3, GameConfig.screenCenterY - 16 + 3, 170,
					26);
			g.setColor(0);
			g.drawRect(GameConfig.screenCenterX - 88, GameConfig.screenCenterY - 16, 175, 31);
			GraphicsUtil.drawRegion(g, images[1], 0, 0, 11, 13,
					GameConfig.screenCenterX - 88 - 2, GameConfig.screenCenterY - 16 - 2, 1);
			GraphicsUtil.drawRegion(g, images[1], 0, 0, 11, 13,
					GameConfig.screenCenterX + 88 - 11 + 2, GameConfig.screenCenterY - 16 - 2, 3);
			g.drawImage(images[1], GameConfig.screenCenterX - 88 - 2, GameConfig.screenCenterY + 16 + 2,
					36);
			GraphicsUtil.drawRegion(g, images[1], 0, 0, 11, 13,
					GameConfig.screenCenterX + 88 - 11 + 2, GameConfig.screenCenterY + 16 - 13 + 2, 2);
			g.setColor(16772282);

			g.translate(GameConfig.screenCenterX - 94, GameConfig.screenCenterY - 107);
			g.drawString(message, 94, 96, 17);
		}

		// Undoes the panel translation from the start of paint under the same condition, so the
		// caller gets back the Graphics origin it passed in.
		if (mode != 5 && (mode != 3 || missionCount != 0)) {
			g.translate(-GameConfig.screenCenterX + 94, -GameConfig.screenCenterY + 107);
		}
	}

	/**
	 * Adds a mission id, keeping missionIds in ascending order. It then reparses the requirements,
	 * rechecks completion and starts the new-mission notice on the map.
	 */
	public static void addMission(int missionId) {
		// Grows the list by four when it is full, so the shifts below stay in range.
		if (missionCount >= missionIds.length) {
			byte tempMission[] = new byte[missionCount + 4];
			System.arraycopy(missionIds, 0, tempMission, 0, missionCount);
			missionIds = tempMission;
		}
		// keep the mission list sorted by id
		for (int i = 0; i < missionCount; i++) {
			// For example, inserting 7 into [2,5,9] shifts 9 to index 3 and gives [2,5,7,9].
			if (missionIds[i] > missionId) {
				for (int j = missionCount; j > i; j--) {
					missionIds[j] = missionIds[j - 1];
				}
				missionIds[i] = (byte) missionId;
				missionCount++;
				parseMissionData();
				updateMissionStatus();
				MapScene.newMissionSprite.setAnimation(0);
				MapScene.showNewMission = true;
				return;
			}
		}
		// An id larger than all the others, or the first id, is added at the end.
		missionIds[missionCount] = (byte) missionId;
		missionCount++;
		parseMissionData();
		updateMissionStatus();
		MapScene.newMissionSprite.setAnimation(0);
		MapScene.showNewMission = true;
	}

	/**
	 * Removes the first entry with this id. The later ids and their completion flags move up one
	 * place, then everything is reparsed and rechecked. An unknown id changes nothing.
	 */
	public static void removeMission(int missionId) {
		for (int i = 0; i < missionCount; i++) {
			if (missionIds[i] == missionId) {
				for (int j = i; j < missionCount - 1; j++) {
					missionIds[j] = missionIds[j + 1];
					bMission[j] = bMission[j + 1];
				}
				missionCount--;
				parseMissionData();
				updateMissionStatus();
				MapScene.showNewMission = false;
				return;
			}
		}
	}

	/**
	 * Per-tick animation and transitions. It cycles the arrow offsets and blink phases, slides the
	 * side panel in, runs the open and close sequence of mode 6 and, in mode 8, turns the grid
	 * position into a slot number. animTick advances on every call.
	 */
	public static void update() {
		switch (mode) {
		case 0:
			if (subMode == 0) {
				// While the hero row is selected, the arrows bob over four steps. On the attribute
				// rows they bob over two.
				arrowOffset = ++arrowOffset > 3 ? 0 : arrowOffset;
				break;
			}
			if (subMode >= 1 && subMode <= 4) {
				arrowOffset = ++arrowOffset > 1 ? 0 : arrowOffset;
			} else if (focusIndex != 7) {
				focusIndex = ++focusIndex >= 6 ? 0 : focusIndex;
			}
			break;
		case 1:
			if (subMode == 0) {
				arrowOffset = ++arrowOffset > 3 ? 0 : arrowOffset;
			}
			break;
		case 2:
			if (subMode == 4 || subMode == 0) {
				arrowOffset = ++arrowOffset > 3 ? 0 : arrowOffset;
			}
			if (focusIndex != 7) {
				focusIndex = ++focusIndex >= 6 ? 0 : focusIndex;
			}
			break;
		case 5:
			// slide-in offsets of the side panel
			int width[] = { 48, 86, 112, 125, 124, 125 };
			// The panel rises by the table's steps: step 0 puts it at 272, step 3 at 195. After
			// the sixth step panelY is no longer changed and the panel stays at 195.
			if (scrollStep < width.length) {
				panelY = 320 - width[scrollStep];
			}
			scrollStep++;
			break;
		case 6:
			// Each tick advances focusIndex. Once it passes 3, the transition in subMode runs.
			// Coming from 0, that is on the fourth tick.
			if (++focusIndex > 3) {
				switch (subMode) {
				// Opening the menu loads the artwork before entering the side panel, because paint
				// reads images in every mode.
				case 0:
					focusIndex = 0;
					cursor = 0;
					subMode = 5;
					loadImages();
					mode = 5;
					break;
				case 1:
					// Closing frees the artwork and sets MapScene.state to 0. Nothing here resets
					// mode.
					releaseImages();
					MapScene.state = 0;
					break;
				// Opens directly on the mission screen. With missions, the first one's description
				// is wrapped into lines. Without any, a popup is shown and the screen's own empty
				// notice appears.
				case 2:
					focusIndex = 0;
					cursor = 0;
					subMode = 5;
					loadImages();
					if (missionCount != 0) {
						byte missionId = missionIds[0];
						lines.removeAllElements();
						GraphicsUtil.wrapTextMode(
								lines,
								MapScene.missionList[missionId * 6 + 1], 160, 0);
						focusIndex = 0;
						subMode = 0;
						cursor = 0;
						page = 0;
					} else {
						message = "暂时没有接受任何任务";
					}
					mode = 3;
					break;
				}
			}
			break;
		case 8:
			if (subMode == 0) {
				arrowOffset = ++arrowOffset > 3 ? 0 : arrowOffset;
			} else if (subMode == 1) {

				// Turns the grid position into a slot number: column 0 gives slots 0..3 by row,
				// column 1 gives slot 4, and column 2 gives slots 5..8. For example, row 2 in
				// column 2 is slot 7.
				if (tempStats[8] == 0) {
					switch (tempStats[7]) {
					case 0:
						cursor = 0;
						break;
					case 1:
						cursor = 1;
						break;
					case 2:
						cursor = 2;
						break;
					case 3:
						cursor = 3;
						break;
					}
				} else {
					if (tempStats[8] == 1) {
						cursor = 4;
					} else {
						switch (tempStats[7]) {
						case 0:
							cursor = 5;
							break;
						case 1:
							cursor = 6;
							break;
						case 2:
							cursor = 7;
							break;
						case 3:
							cursor = 8;
							break;
						}
					}
				}
				// Hero.altGearMode is set only while slot 7 is selected, and cleared on every
				// other slot.
				if (cursor == 7)
					Hero.altGearMode = true;
				else
					Hero.altGearMode = false;
			} else if (subMode == 2) {
				arrowOffset = ++arrowOffset > 1 ? 0 : arrowOffset;
			}
			break;

		case 9:
			if (subMode == 0) {
				if (cursor == 1) {
					arrowOffset = ++arrowOffset > 3 ? 0 : arrowOffset;
				}
			}
			break;
		default:
			break;
		}
		// Wraps the tick counter long before it could overflow. paint only uses it through small
		// moduli.
		if (++animTick > 10000000) {
			animTick = 0;
		}
	}

	/**
	 * Takes one unit from bag row index. The stack count is the high byte of [1], so 0x0305 (three
	 * of type 5) becomes 0x0205. The row disappears only when its last unit goes. Later rows then
	 * move up and the freed row is zeroed for addItem.
	 */
	public static void removeItem(int index) {
		if (itemCount > 0) {
			short countAndType = itemSlots[index][1];
			if ((countAndType >> 8) == 1) {
				for (int i = index; i < itemCount - 1; i++) {
					for (int j = 0; j < 12; j++) {
						itemSlots[i][j] = itemSlots[i + 1][j];
					}
				}
				itemCount--;
				for (int i = 0; i < 12; i++) {
					itemSlots[itemCount][i] = 0;
				}
				// A row counted by equippedCount (flag bit 8 of its type) gives back its count
				// when it disappears.
				if ((MapScene.expreStats[countAndType & 0xFF][0] >> 8 & 8) != 0) {
					equippedCount--;
				}
			} else {
				itemSlots[index][1] = (short) (itemSlots[index][1] - 256);
			}
		}
		// Recomputes the bag's row count whatever happened, including when the bag was already
		// empty.
		pageCount = itemCount % 7 == 0 ? itemCount / 7 : itemCount / 7 + 1;
	}

	/**
	 * Removes countExpr units of itemId, taking them from the matching stacks in bag order. For
	 * example, with stacks of 3 and 4 and a request for 5, the first stack is emptied (its row
	 * goes away), 2 are still needed, and the second stack drops to 2.
	 */
	public static void removeItems(int itemId, int countExpr) {
		int i = 0;
		for (i = 0; i < itemCount; i++) {
			if ((itemSlots[i][1] & 0xFF) == itemId) {
				int countPack = itemSlots[i][1] >> 8 & 0xFF;
				int j = countPack;
				if (countPack >= countExpr) {
					j = countExpr;
				}
				for (int k = 0; k < j; k++) {
					removeItem(i);
				}
				if ((countExpr -= countPack) <= 0) {
					return;
				}
				// A stack emptied in full takes its row with it and the next row moves into index
				// i. Stepping i back makes the loop examine that row.
				i--;
			}
		}
	}

	/**
	 * Sums the stack counts (high byte of [1]) of all rows holding itemId. It returns 0 when none
	 * do, including for id 0 in unused requirement slots.
	 */
	public static int countItem(int itemId) {
		int i = 0;
		int count = 0;
		for (i = 0; i < itemCount; i++) {
			if ((itemSlots[i][1] & 0xFF) == itemId) {
				count += itemSlots[i][1] >> 8 & 0xFF;
			}
		}
		return count;
	}

	/**
	 * Returns the icon frame in images[22] for an item, chosen from its category. Categories 0..3
	 * share one frame, category 100 picks 9 or 10 from its low flag bits, and any other category
	 * gives -1.
	 */
	private static int iconFrameOf(int itemId) {
		switch (MapScene.expreStats[itemId][0] & 0xFF) {

		case 0:
		case 1:
		case 2:
		case 3: {
			return 1;
		}
		case 4:
			return 8;

		case 5:
			return 2;

		case 6:
			return 0;

		case 7:
			return 3;

		case 8:
			return 5;

		case 9:
			return 4;

		case 10:
			return 6;
		case 12:
			return 11;
		case 100:
			if ((MapScene.expreStats[itemId][0] >> 8 & 3) == 0) {
				return 9;
			}
			return 10;
		default:
			return -1;
		}
	}

	/**
	 * Adds one item to the bag and returns its icon frame. Stackable types (flag bit 8, or
	 * category 11) join an existing row of the same type that holds fewer than 99. Any other item
	 * gets a new row with count 1. The bag is then sorted by type, so row indices held elsewhere
	 * may no longer point to the same item.
	 */
	public static int addItem(int type, int lvlRequirement, int attackRaw,
			int defendRaw, int critRaw, int avoidRaw, int bodyRaw,
			int agilityRaw, int essenceRaw, int karmaRaw, int lifeRaw,
			int spiritRaw) {
		int frame = 0;
		int slotIndex = 0;

		int equipSlot = 0;

		// Grows the bag by seven rows when it is full. The new rows start zeroed.
		if (itemCount >= itemSlots.length) {
			short tempSlots[][] = new short[itemCount + 7][12];
			System.arraycopy(itemSlots, 0, tempSlots, 0, itemCount);
			itemSlots = null;
			itemSlots = tempSlots;
		}

		// stackable items just raise the count of an existing slot
		if ((MapScene.expreStats[type][0] >> 8 & 8) != 0
				|| (MapScene.expreStats[type][0] & 0xFF) == 11) {
			for (int i = 0; i < itemCount; i++) {
				if ((itemSlots[i][1] & 0xFF) == type) {
					// A stack stops taking more at 99, and the next copy searches further or opens
					// a new row. The return value is the existing row's icon frame.
					if (itemSlots[i][1] >> 8 < 99) {
						itemSlots[i][1] = (short) (itemSlots[i][1] + 256);
						return itemSlots[i][0] >> 8 & 0xFF;
					}
				}
			}
		}

		if ((MapScene.expreStats[type][0] >> 8 & 8) != 0) {
			// Stackable items use frame 9 or 10 depending on the low two flag bits, as iconFrameOf
			// does for category 100.
			frame = (MapScene.expreStats[type][0] >> 8 & 3) == 0 ? 9 : 10;
		} else {
			// Equipment takes its icon frame from its category, with the same mapping as
			// iconFrameOf.
			if ((equipSlot = MapScene.expreStats[type][0] & 0xFF) < 4) {
				slotIndex = 1;
			} else if (equipSlot == 4) {
				slotIndex = 8;
			} else if (equipSlot == 5) {
				slotIndex = 2;
			} else if (equipSlot == 6) {
				slotIndex = 0;
			} else if (equipSlot == 7) {
				slotIndex = 3;
			} else if (equipSlot == 8) {
				slotIndex = 5;
			} else if (equipSlot == 9) {
				slotIndex = 4;
			} else if (equipSlot == 10) {
				slotIndex = 6;
			} else if (equipSlot == 12) {
				slotIndex = 11;
			}

			frame = slotIndex;
		}

		// The new row is packed by adding to its zeroed contents: [0] = frame << 8 |
		// lvlRequirement and [1] = 0x100 | type, which is a count of one. For example, type 20
		// with frame 3 and requirement 2 gives [0] = 0x0302 and [1] = 0x0114.
		itemSlots[itemCount][0] = (short) (itemSlots[itemCount][0] + (frame << 8 | lvlRequirement));
		itemSlots[itemCount][1] = (short) (itemSlots[itemCount][1] + (0x100 | type));
		itemSlots[itemCount][2] = (short) (itemSlots[itemCount][2] + attackRaw);
		itemSlots[itemCount][3] = (short) (itemSlots[itemCount][3] + defendRaw);
		itemSlots[itemCount][4] = (short) (itemSlots[itemCount][4] + critRaw);
		itemSlots[itemCount][5] = (short) (itemSlots[itemCount][5] + avoidRaw);
		itemSlots[itemCount][6] = (short) (itemSlots[itemCount][6] + bodyRaw);
		itemSlots[itemCount][7] = (short) (itemSlots[itemCount][7] + agilityRaw);
		itemSlots[itemCount][8] = (short) (itemSlots[itemCount][8] + essenceRaw);
		itemSlots[itemCount][9] = (short) (itemSlots[itemCount][9] + karmaRaw);
		itemSlots[itemCount][10] = (short) (itemSlots[itemCount][10] + lifeRaw);
		itemSlots[itemCount][11] = (short) (itemSlots[itemCount][11] + spiritRaw);

		itemCount++;

		if ((MapScene.expreStats[type][0] >> 8 & 8) != 0) {
			equippedCount++;
		}

		// Getting a category 12 item can complete a mission, so the requirements are reparsed and
		// rechecked.
		if ((MapScene.expreStats[type][0] & 0xFF) == 12) {
			parseMissionData();
			updateMissionStatus();
		}

		// insertion sort, descending by item type
		for (int index = 1; index < itemCount; index++) {
			// Each new row is swapped toward the front while its type is higher than its left
			// neighbour's. For example, types [9,4,7] become [9,7,4].
			for (int k12 = index, k5 = index - 1; (itemSlots[k12][1] & 0xFF) > (itemSlots[k5][1] & 0xFF);) {
				short temp[] = itemSlots[k12];
				itemSlots[k12] = itemSlots[k5];
				itemSlots[k5] = temp;
				// Stops at the front of the array, so the comparison never reads index -1.
				if (--k5 < 0 || --k12 < 0) {
					break;
				}
			}
		}

		pageCount = itemCount % 7 == 0 ? itemCount / 7 : itemCount / 7 + 1;

		return frame;
	}

	/**
	 * Fills missionData from the mission strings. The third string lists the requirements and the
	 * fourth the rewards. Each string starts with a count digit, then after '#' comes a list of
	 * "id,count," pairs, each number ending with a comma. For example, "2#15,3,20,1," gives [16] =
	 * 2, [0] = 15, [1] = 3, [2] = 20 and [3] = 1. Only the first character is read as the count.
	 */
	static void parseMissionData() {
		String substring = null;
		// One row per listed mission, however many are taken.
		if (missionData.length < missionCount) {
			missionData = new int[missionCount][18];
		}
		if (bMission.length < missionCount) {
			bMission = new boolean[missionCount];
		}

		// Every row is zeroed before parsing. Unused pairs therefore read as id 0 with a count of
		// 0, which updateMissionStatus counts as met.
		for (int i = 0; i < missionData.length; i++) {
			for (int j = 0; j < missionData[0].length; j++) {
				missionData[i][j] = 0;
			}
		}

		for (int k = 0; k < missionCount; k++) {
			if ((substring = MapScene.missionList[missionIds[k] * 6 + 2]) != null) {
				missionData[k][16] = Integer.parseInt(substring.substring(0, 1));
				if (missionData[k][16] != 0) {
					String subItem1 = substring.substring(substring
							.indexOf("#") + 1);
					for (int i11 = 0; i11 < missionData[k][16]; i11++) {
						if (subItem1 != null) {
							missionData[k][i11 * 2] = Integer.parseInt(subItem1
									.substring(0, subItem1.indexOf(",")));
							String subItem2 = subItem1.substring(subItem1
									.indexOf(",") + 1);
							missionData[k][i11 * 2 + 1] = Integer
									.parseInt(subItem2.substring(0, subItem2
											.indexOf(",")));
							subItem1 = subItem2.substring(subItem2.indexOf(",") + 1);
						}
					}
				}
			}
			// Reward pairs go to [8 + 2i] and [9 + 2i], and their count goes to [17].
			if ((substring = MapScene.missionList[missionIds[k] * 6 + 3]) != null) {
				missionData[k][17] = Integer
						.parseInt(substring.substring(0, 1));
				if (missionData[k][17] != 0) {
					String subItem = substring.substring(substring
							.indexOf("#") + 1);
					for (int i11 = 0; i11 < missionData[k][17]; i11++) {
						if (subItem != null) {
							missionData[k][i11 * 2 + 8] = Integer
									.parseInt(subItem.substring(0, subItem
											.indexOf(",")));
							String subItem2 = subItem.substring(subItem
									.indexOf(",") + 1);
							missionData[k][i11 * 2 + 9] = Integer
									.parseInt(subItem2.substring(0, subItem2
											.indexOf(",")));
							subItem = subItem2.substring(subItem2.indexOf(",") + 1);
						}
					}
				}
			}
		}
	}

	/**
	 * Recomputes bMission for every listed mission. A mission is complete when it has no
	 * requirements, or when the bag holds enough of all four required pairs. Unused pairs, read as
	 * id 0 and count 0, always pass. Each complete mission also raises the map notice and
	 * refreshes the monsters.
	 */
	static void updateMissionStatus() {
		System.out.println("bMission = " + bMission);
		for (int i = 0; i < bMission.length; i++) {
			bMission[i] = false;
		}

		for (int j = 0; j < missionCount; j++) {
			if (missionData[j][16] == 0
					|| countItem(missionData[j][0]) >= missionData[j][1]
					&& countItem(missionData[j][2]) >= missionData[j][3]
					&& countItem(missionData[j][4]) >= missionData[j][5]
					&& countItem(missionData[j][6]) >= missionData[j][7]) {
				bMission[j] = true;
				MapScene.showNewMission = true;
				// The sixth mission string is parsed as an index into MapScene.missionFlags. Each
				// completion check sets that flag to 3, even if it was already 3.
				MapScene.missionFlags[Integer
						.parseInt(MapScene.missionList[missionIds[j] * 6 + 5])] = 3;
				MapScene.refreshMonsters();
			}
		}
	}
}
