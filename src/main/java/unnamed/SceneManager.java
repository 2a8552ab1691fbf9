/*
 * Runs scripted scenes on a map. loadScene reads a scene file into static tables, hero and sprite
 * placements and a cache of script chunks, and loadBlock then selects the chunk and block to run.
 * Each frame, updateEffects advances the live effect records; once none of them holds the script,
 * it calls runScript. runScript decodes the next block's opcodes, which either change game state
 * in MapScene, ResultScene, GameMenu and MapSystem directly or allocate effect records from a
 * reusable pool. renderEffects draws the letterbox bars and every live effect, and handleInput and
 * handleRelease let keys end dialog pages, notices, menus and key prompts. All state is static and
 * shared, and scriptBlocks is only set by loadBlock, so a chunk must be loaded before runScript
 * runs.
 */
package unnamed;

import controller.GameMIDlet;

import java.io.DataInputStream;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Cutscene / dialog script engine. Owns its own loadScene(), block loading,
 * script interpreter (runScript) and effect list (allocEffect).
 */
public final class SceneManager {
    // ---- scene descriptor (parsed from /scene/sceneN.bin) ----
    public static String sceneName = "";
    /**
     * musicId and mapId are the first two header bytes of the scene file; opcode 30 also
     * overwrites musicId. sceneFlag is read just before the scene name.
     */
    public static byte mapId = 0, musicId = 0, sceneFlag = 0;
    /**
     * Holds triples parsed from the first header string. loadScene replaces the second byte of
     * each triple with (first << 2) + (second - 1); for example, a triple 2,3,x stores 10 in that
     * slot.
     */
    public static byte[] coordTable = null;
    /**
     * Holds the count-prefixed byte list parsed from the second header string, one entry per
     * listed value.
     */
    public static byte[] dataTable = null;
    /**
     * The first two bytes of the selected entry point, kept as cell values; the hero's pixel
     * position is set separately from the next two bytes.
     */
    public static int spawnCol = 0, spawnRow = 0;
    /**
     * The event count itself is not stored; it equals (length - 2) / 3 for each row.
     */
    public static byte[][] hotspots = null; // per-cell entries: [0],[1] = cell, then one byte triple per event

    // ---- script resources ----
    public static Hashtable chunkCache = null; // chunk key -> script blocks: byte[block][bytes]
    /**
     * loadBlock looks this up in chunkCache by sceneIndex written as a decimal string; a key that
     * is not in the cache leaves it null.
     */
    public static byte[][] scriptBlocks = null; // active chunk used by runScript/loadBlock

    // ---- scene text / animation state ----
    public static int sceneIndex = 0;
    /**
     * panelX and panelY are the top-left of the dialog panel. textPos is the reveal counter shared
     * by every text effect: chars shown for dialog and full-screen text, options shown (up to 6)
     * for menus, and frames elapsed for notices. runScript resets it at the start of each block.
     */
    public static int panelX = 0, panelY = 0, textPos = 0;
    /**
     * Dropped by reset and loaded again by loadImages on the next loadBlock.
     */
    public static Image pressImage = null; // "press key" prompt image
    /**
     * Loaded once by loadImages; reset does not clear it, so it stays loaded across scenes.
     */
    public static Image[] menuImages = null; // generic UI images: 0 = panel edge, 1 = corner
    /**
     * Opcode 22 fills the first three slots from script bytes and zeroes the fourth. reset sets it
     * to null and init recreates it, so init must run before opcode 22 after a reset.
     */
    public static int[] choiceValues = new int[4];
    /**
     * Emptied by reset; nothing in this class adds to it.
     */
    public static Vector scriptQueue = new Vector();

    /**
     * -1 means no fill; any other value is an RGB colour filled over the whole screen before the
     * bars. It is set by opcode 4 and by a fade that ends on its colour.
     */
    public static int bgColor = -1;
    /**
     * Set by opcode 22 and cleared by reset; this class never reads it.
     */
    public static boolean shakeEnabled = false;
    /**
     * Each text-making opcode (dialog, 6, 7, 27, 28) replaces this array, so only the most recent
     * text is available to draw.
     */
    public static char[] textChars = null;
    /**
     * The first and last values are inclusive indices into textChars. renderEffects uses the first
     * triple whose range contains the char.
     */
    public static int[] colorRanges = null; // triples: first char, last char, color
    /**
     * Holds the textChars index where the current dialog page starts. handleInput moves it forward
     * by two lines per page.
     */
    public static int textOffset = 0;
    /** Text shown in the label box above the dialog panel. */
    public static String dialogText = "";
    /**
     * Its formula depends on the effect kind: dialog uses (width - 8) / glyph width - 1,
     * full-screen text uses (width - 20) / cjkCharWidth, and menus use 160 / cjkCharWidth. For
     * example, a width of 176 and a glyph width of 12 give 13 per dialog line.
     */
    public static int charsPerLine = 0;
    /**
     * renderEffects sets this once the dialog page is fully revealed or the text has run out;
     * handleInput uses it to choose between skipping the reveal and turning the page.
     */
    public static boolean textDone = false;
    /**
     * Only released and cleared in reset; nothing here assigns it.
     */
    public static Animation bgLayer = null;
    /**
     * Shared by the dialog panel, which draws it over currentActor, and by 0x12 bubble effects,
     * which set its animation and frame before each draw.
     */
    public static Animation bubbleSprite = new Animation("paopao2", 0);
    // portrait drawn from "brow/ap<id>" during dialog (null when none)
    public static Animation browSprite = null;
    // key-prompt sprite ("anniu"), drawn by effect 0x2F
    public static Animation buttonSprite = null;
    /**
     * Branch opcodes replace this with later blocks while they scan, so after a branch it may no
     * longer be the block that blockIndex - 1 pointed to at the start.
     */
    public static byte[] currentBlock = null;
    /**
     * Index into MapScene.spriteBuffer; the dialog bubble is drawn 48 px above that sprite's
     * position.
     */
    public static int currentActor = 0;
    /**
     * A scratch buffer for label text, emptied right after each use so the next dialog line starts
     * with it empty.
     */
    public static StringBuffer textBuffer = new StringBuffer();
    // true while inside a taken branch; the next branch opcode skips to the end marker (37)
    public static boolean skipMode = false;
    /** Option picked in the last choice menu; read by branch opcodes. */
    public static int selectedIndex = 0;

    // pool of script effects; a record's score is its effect kind
    private static Progress[] effects = new Progress[5];

    /**
     * The pixel height of the top and bottom black bars. It moves by 4 px per frame between 0 and
     * 24, so a full grow or shrink takes six frames.
     */
    private static int panelHeight = 0;
    /** 1 = letterbox bars grow, 2 = bars shrink, 0 = idle. */
    public static int transitionState = 0;
    /**
     * opCode is the last decoded command, made positive for negative bytes. blockIndex is the next
     * block runScript takes. animTick counts dialog frames, wraps after 100000, and picks the
     * press-image frame.
     */
    public static int opCode = 0, blockIndex = 0, animTick = 0;

    /** The dialog panel sits 51 px above the bottom edge. */
    static {
        panelX = 0;
        panelY = GameConfig.screenHeight - 51;
        // Created once here. reset only clears it, and nothing in this class sets it to null.
        chunkCache = new Hashtable();
    }

    /**
     * Get a free effect record from the pool: first an empty slot, else the first
     * finished one, else grow the pool by 10 and use a new slot.
     */
    private static Progress allocEffect() {
        // i is declared outside the loop so that, when no slot is free, it equals the old pool
        // length, which is the first slot of the grown pool. A reused record keeps its old counts
        // unless the caller replaces them.
        int i;
        for (i = 0; i < effects.length; i++) {
            if (effects[i] == null) return effects[i] = new Progress();
            // unlocked means finished for every effect kind. Clearing it revives the record for a
            // new kind that the caller sets through score.
            if (effects[i].unlocked) {
                effects[i].unlocked = false;
                return effects[i];
            }
        } // grow the pool and claim a fresh slot
        // For example, five busy slots grow to fifteen, and the new record goes into slot 5.
        Progress[] bigger = new Progress[effects.length + 10];
        System.arraycopy(effects, 0, bigger, 0, effects.length);
        effects = bigger;
        return effects[i] = new Progress();
    }

    /** Scene-script render: draws the letterbox bars and each active effect. */
    public static final void renderEffects(Graphics g) {
        // The clip is reset to the full screen first because the dialog panel narrows it on the
        // previous frame.
        g.setClip(0, 0, GameConfig.screenWidth, GameConfig.screenHeight);
        if (bgColor != -1) {
            g.setColor(bgColor);
            g.fillRect(0, 0, GameConfig.screenWidth, GameConfig.screenHeight);
        }
        // Both bars are drawn every frame from panelHeight, which is 0 when no letterbox is shown.
        g.setColor(0x000000);
        g.fillRect(0, 0, GameConfig.screenWidth, panelHeight);
        g.fillRect(0, GameConfig.screenHeight - panelHeight, GameConfig.screenWidth, panelHeight);

        // While the bars move, the method returns before drawing any effect, and updateEffects
        // also returns, so the script waits. Growing from 0 reaches 24 after six frames, and on
        // the seventh frame the state returns to 0 and effects are drawn again.
        if (transitionState == 1) {
            if (panelHeight < 24) {
                panelHeight += 4;
                return;
            }
            transitionState = 0;
        } else if (transitionState == 2) {
            if (panelHeight > 0) {
                panelHeight -= 4;
                return;
            }
            transitionState = 0;
        }

        int i, colIndex;
        g.setFont(GraphicsUtil.font);
        // Effects are drawn in pool order, so a record in a later slot is drawn over earlier ones.
        for (int j = 0; j < effects.length; j++) {
            if (effects[j] == null || effects[j].unlocked) continue;
            int offX, offY;
            switch (effects[j].score) {
                case 0x00: // dialog panel
                    g.setClip(0, 0, GameConfig.screenWidth, GameConfig.screenHeight);
                    // The bubble is skipped while MapScene.phase is 4. Its frame advances only
                    // when it is drawn.
                    if (bubbleSprite != null && MapScene.phase != 4) {
                        bubbleSprite.drawAt(g, MapScene.spriteBuffer[currentActor].posX, MapScene.spriteBuffer[currentActor].posY - 48);
                        bubbleSprite.nextFrame();
                    }
                    if ((opCode % 10 >= 0) && browSprite != null) {
                        browSprite.drawAt(g, panelX, panelY);
                    }

                    // The clip is limited to the 50 px panel so both text lines and the frame stay
                    // inside it.
                    g.setClip(panelX, panelY, GameConfig.screenWidth, 50);
                    g.setColor(0xFFBA6E);
                    g.fillRect(panelX, panelY, GameConfig.screenWidth, 50);
                    g.setColor(0x392634);
                    g.fillRect(panelX + 4, panelY + 4, GameConfig.screenWidth - 8, 42);
                    g.setColor(0x000000);
                    g.drawRect(panelX, panelY, GameConfig.screenWidth - 1, 49);
                    g.drawRect(panelX + 3, panelY + 3, GameConfig.screenWidth - 1 - 6, 43);
                    g.drawImage(menuImages[0], -1, panelY, 0);
                    g.drawImage(menuImages[1], 0, GameConfig.screenHeight, Graphics.LEFT | Graphics.BOTTOM);
                    GraphicsUtil.drawRegionCopy(g, menuImages[1], 0, 0, 11, 13, GameConfig.screenWidth - 11, GameConfig.screenHeight - 13, 2);
                    GraphicsUtil.drawRegionCopy(g, menuImages[1], 0, 0, 11, 13, GameConfig.screenWidth - 11, panelY, 3);
                    // i counts visible columns on the first line, and colIndex walks textChars
                    // from the page start. The loop stops at textPos, so only chars already
                    // revealed are drawn.
                    i = 0;
                    colIndex = textOffset;
                    for (; i < charsPerLine && colIndex < textChars.length; i++, colIndex++) {
                        if (i >= textPos) break;
                        // Each char brightens over five frames: alpha = min(textPos - i, 5). The
                        // base colour 51,47,37 then reaches 255,235,185. For example, textPos 7
                        // and i 4 give alpha 3 and the colour (153,141,111).
                        int alpha = (textPos - i >= 5 ? 5 : textPos - i);
                        g.setColor(51 * alpha, 47 * alpha, 37 * alpha);
                        if (colorRanges != null) {
                            for (int c = 0; c < colorRanges.length; c += 3) {
                                if (colIndex >= colorRanges[c] && colIndex <= colorRanges[c + 1]) {
                                    // Each channel of the range colour is divided by 5 and then
                                    // scaled by alpha. Integer division can drop up to 4 per
                                    // channel, so 0xFF reaches 255 but 0x80 reaches only 125.
                                    g.setColor((colorRanges[c + 2] >> 16 & 0xFF) / 5 * alpha,
                                            (colorRanges[c + 2] >> 8 & 0xFF) / 5 * alpha,
                                            (colorRanges[c + 2] & 0xFF) / 5 * alpha);
                                    break;
                                }
                            }
                        }
                        g.drawChar(textChars[colIndex], panelX + 12 + i * GraphicsUtil.cjkCharWidth, panelY + 4, Graphics.TOP | Graphics.LEFT);
                    }
                    // The second line is drawn only when the first line is full. Its indices
                    // restart at textOffset + charsPerLine, and its reveal lags by charsPerLine so
                    // it starts after the first line finishes.
                    if (i >= charsPerLine) {
                        colIndex = textOffset + charsPerLine;
                        for (i = 0; i < charsPerLine && colIndex < textChars.length; i++, colIndex++) {
                            if (i >= textPos - charsPerLine) break;
                            int alpha = (textPos - charsPerLine - i >= 5 ? 5 : textPos - charsPerLine - i);
                            g.setColor(51 * alpha, 47 * alpha, 37 * alpha);
                            if (colorRanges != null) {
                                for (int c = 0; c < colorRanges.length; c += 3) {
                                    if (colIndex >= colorRanges[c] && colIndex <= colorRanges[c + 1]) {
                                        g.setColor((colorRanges[c + 2] >> 16 & 0xFF) / 5 * alpha,
                                                (colorRanges[c + 2] >> 8 & 0xFF) / 5 * alpha,
                                                (colorRanges[c + 2] & 0xFF) / 5 * alpha);
                                        break;
                                    }
                                }
                            }
                            g.drawChar(textChars[colIndex], panelX + 12 + i * GraphicsUtil.cjkCharWidth, panelY + 24, Graphics.TOP | Graphics.LEFT);
                        }
                    }
                    // The cap is 2 * charsPerLine + 6: the extra six frames let the last char
                    // finish its five-step fade. With 13 chars per line the cap is 32.
                    if (textPos < charsPerLine * 2 + 6) {
                        textPos++;
                    }
                    textDone = false;
                    // colIndex is the index after the last char drawn. A short final page
                    // therefore counts as done as soon as its last char appears, and a full page
                    // counts as done when the cap is reached.
                    if (textPos == charsPerLine * 2 + 6 || colIndex >= textChars.length) {
                        textDone = true;
                    }
                    if (textDone) {
                        // The prompt cycles through four frames using animTick at the bottom-right
                        // corner.
                        GraphicsUtil.drawFrameLeft(g, pressImage, animTick % 4, GameConfig.screenWidth - 16, GameConfig.screenHeight - 18, 12, 13);
                    }
                    // The label box is 80x30 and right-aligned just above the panel. The label
                    // text is centred 40 px from the right edge.
                    g.setClip(0, 0, GameConfig.screenWidth, GameConfig.screenHeight);
                    g.setColor(0xFFBA6E);
                    g.fillRect(GameConfig.screenWidth - 80, panelY - 26, 80, 30);
                    g.setColor(0x392634);
                    g.fillRect(GameConfig.screenWidth - 80 + 4, panelY - 26 + 4, 80 - 8, 26 - 4);
                    g.setColor(0x000000);
                    g.drawRect(GameConfig.screenWidth - 80, panelY - 26, 80 - 1, 30 - 1);
                    g.drawRect(GameConfig.screenWidth - 80 + 3, panelY - 26 + 3, 80 - 1 - 6, 26 - 3);
                    GraphicsUtil.drawRegionCopy(g, menuImages[1], 0, 0, 11, 13, GameConfig.screenWidth - 80 - 1, panelY - 26, 1);
                    GraphicsUtil.drawRegionCopy(g, menuImages[1], 0, 0, 11, 13, GameConfig.screenWidth - 11, panelY - 26, 3);
                    g.drawImage(menuImages[1], GameConfig.screenWidth - 80 - 1, panelY + 4, Graphics.LEFT | Graphics.BOTTOM);
                    GraphicsUtil.drawRegionCopy(g, menuImages[1], 0, 0, 11, 13, GameConfig.screenWidth - 11, panelY - 13 + 4, 2);
                    g.setColor(0xFFF685);
                    g.drawString(dialogText, GameConfig.screenWidth - 40, panelY - 22, Graphics.TOP | Graphics.HCENTER);
                    break;

                case 0x07: // centered notice box
                    g.setClip(0, 0, GameConfig.screenWidth, GameConfig.screenHeight);
                    g.setColor(0xFFBA6E);
                    g.fillRect(GameConfig.screenCenterX - 88, GameConfig.screenCenterY - 16, 176, 32);
                    g.setColor(0x392634);
                    g.fillRect(GameConfig.screenCenterX - 88 + 3, GameConfig.screenCenterY - 16 + 3, 176 - 6, 32 - 6);
                    g.setColor(0x000000);
                    g.drawRect(GameConfig.screenCenterX - 88, GameConfig.screenCenterY - 16, 176 - 1, 32 - 1);
                    GraphicsUtil.drawRegionCopy(g, menuImages[1], 0, 0, 11, 13, GameConfig.screenCenterX - 88 - 2, GameConfig.screenCenterY - 16 - 2, 1);
                    GraphicsUtil.drawRegionCopy(g, menuImages[1], 0, 0, 11, 13, GameConfig.screenCenterX + 88 - 11 + 2, GameConfig.screenCenterY - 16 - 2, 3);
                    g.drawImage(menuImages[1], GameConfig.screenCenterX - 88 - 2, GameConfig.screenCenterY + 16 + 2, Graphics.LEFT | Graphics.BOTTOM);
                    GraphicsUtil.drawRegionCopy(g, menuImages[1], 0, 0, 11, 13, GameConfig.screenCenterX + 88 - 11 + 2, GameConfig.screenCenterY + 16 - 13 + 2, 2);
                    g.setClip(0, 0, GameConfig.screenWidth, GameConfig.screenHeight);
                    // The notice is centred horizontally: 6 chars at 12 px each start at centerX -
                    // 36. There is no fade, and range colours apply as is, with indices compared
                    // directly to i because a notice has no page offset.
                    int startX = GameConfig.screenCenterX - (textChars.length * GraphicsUtil.cjkCharWidth >> 1);
                    for (i = 0; i < textChars.length; i++) {
                        g.setColor(0xFFECBA);
                        if (colorRanges != null) {
                            for (int c = 0; c < colorRanges.length; c += 3) {
                                if (i >= colorRanges[c] && i <= colorRanges[c + 1]) {
                                    g.setColor(colorRanges[c + 2]);
                                    break;
                                }
                            }
                        }
                        g.drawChar(textChars[i], startX + i * GraphicsUtil.cjkCharWidth, GameConfig.screenCenterY - 9, Graphics.TOP | Graphics.LEFT);
                    }
                    break;

                case 0x06: // full-screen typewriter text
                    // counts[0] = background color; counts[1] = text color; counts[2] = y of the first row
                    g.setClip(0, 0, GameConfig.screenWidth, GameConfig.screenHeight);
                    // counts come from opcode 6; counts[2] is computed there so the rows are
                    // centred vertically.
                    g.setColor(effects[j].counts[0]);
                    g.fillRect(0, 0, GameConfig.screenWidth, GameConfig.screenHeight);
                    g.setColor(effects[j].counts[1]);
                    g.setFont(GraphicsUtil.font);

                    g.setClip(0, 0, GameConfig.screenWidth, GameConfig.screenHeight);
                    for (i = 0; i < textChars.length; i++) {
                        if (i >= textPos) break;
                        int alpha = (textPos - i >= 5 ? 5 : textPos - i);
                        // 0x333333 * 5 equals 0xFFFFFF exactly, and no channel carries into the
                        // next for alpha values up to 5, so plain text fades from black to white.
                        g.setColor(0x333333 * alpha);
                        if (colorRanges != null) {
                            for (int c = 0; c < colorRanges.length; c += 3) {
                                if (i >= colorRanges[c] && i <= colorRanges[c + 1]) {
                                    g.setColor((colorRanges[c + 2] >> 16 & 0xFF) / 5 * alpha,
                                            (colorRanges[c + 2] >> 8 & 0xFF) / 5 * alpha,
                                            (colorRanges[c + 2] & 0xFF) / 5 * alpha);
                                    break;
                                }
                            }
                        }
                        // The column is i % charsPerLine and the row is i / charsPerLine. Rows are
                        // 24 px apart from counts[2], and the first column is at x = 10.
                        g.drawChar(textChars[i], 10 + (i % charsPerLine) * GraphicsUtil.cjkCharWidth,
                                effects[j].counts[2] + (i / charsPerLine) * 24,
                                Graphics.TOP | Graphics.LEFT);
                    }
                    // textPos keeps growing after the reveal. When all chars are shown, i equals
                    // the text length, so a 30-char text closes by itself once textPos passes 50.
                    ++textPos;
                    if (textPos > i + 20) effects[j].unlocked = true;
                    break;

                case 0x12: // speech bubble above a sprite
                    // counts[0] is the sprite, counts[1] the animation, and counts[2] the frame,
                    // which increases on every draw so the bubble plays one frame per render.
                    bubbleSprite.setAnimation(effects[j].counts[1]);
                    bubbleSprite.setFrame(effects[j].counts[2]++);
                    bubbleSprite.drawAt(g, MapScene.spriteBuffer[effects[j].counts[0]].posX,
                            MapScene.spriteBuffer[effects[j].counts[0]].posY - 48);
                    break;

                case 0x2F: // key prompt next to a sprite
                    buttonSprite.nextFrame();
                    g.setClip(0, 0, GameConfig.screenWidth, GameConfig.screenHeight);
                    // counts[1] holds the normalized key code that handleRelease compares. -4
                    // places the prompt 30 px right, -3 30 px left, -2 5 px below, and -1 64 px
                    // above. Any other value skips drawing this record.
                    switch (effects[j].counts[1]) {
                        case -4:
                            offX = MapScene.spriteBuffer[effects[j].counts[0]].posX + 30;
                            offY = MapScene.spriteBuffer[effects[j].counts[0]].posY - 20;
                            break;
                        case -3:
                            offX = MapScene.spriteBuffer[effects[j].counts[0]].posX - 30;
                            offY = MapScene.spriteBuffer[effects[j].counts[0]].posY - 20;
                            break;
                        case -2:
                            offX = MapScene.spriteBuffer[effects[j].counts[0]].posX;
                            offY = MapScene.spriteBuffer[effects[j].counts[0]].posY + 5;
                            break;
                        case -1:
                            offX = MapScene.spriteBuffer[effects[j].counts[0]].posX;
                            offY = MapScene.spriteBuffer[effects[j].counts[0]].posY - 64;
                            break;
                        default: continue;
                    }
                    buttonSprite.drawAt(g, offX, offY);
                    break;

                case 0x27: // choice menu
                    // box origin = stored (x,y), size = stored (w,h)
                    g.setClip(0, 0, GameConfig.screenWidth, GameConfig.screenHeight);
                    g.setColor(0xFFBA6E);
                    // counts[0..3] are the box's x, y, width and height, set by opcode 39.
                    // counts[4] is the option count, counts[5] the highlighted option, and from 6
                    // on each option's length is followed by its chars.
                    g.fillRect(effects[j].counts[0], effects[j].counts[1], effects[j].counts[2], effects[j].counts[3]);
                    g.setColor(0x392634);
                    g.fillRect(effects[j].counts[0] + 3, effects[j].counts[1] + 3, effects[j].counts[2] - 6, effects[j].counts[3] - 6);
                    g.setColor(0x000000);
                    g.drawRect(effects[j].counts[0], effects[j].counts[1], effects[j].counts[2] - 1, effects[j].counts[3] - 1);
                    GraphicsUtil.drawRegionCopy(g, menuImages[1], 0, 0, 11, 13, effects[j].counts[0] - 2, effects[j].counts[1] - 2, 1);
                    GraphicsUtil.drawRegionCopy(g, menuImages[1], 0, 0, 11, 13, effects[j].counts[0] + effects[j].counts[2] - 11 + 2, effects[j].counts[1] - 2, 3);
                    g.drawImage(menuImages[1], effects[j].counts[0] - 2, effects[j].counts[1] + effects[j].counts[3] + 2, Graphics.LEFT | Graphics.BOTTOM);
                    GraphicsUtil.drawRegionCopy(g, menuImages[1], 0, 0, 11, 13, effects[j].counts[0] + effects[j].counts[2] - 11 + 2, effects[j].counts[1] + effects[j].counts[3] - 13 + 2, 2);
                    // option strings with the selected one framed
                    int pos = 6;
                    int row = 0;
                    // textPos grows by one per frame up to 6, so option y appears on frame y + 1
                    // and at most six options are drawn.
                    for (int y = 0; y < effects[j].counts[4]; y++) {
                        if (y >= textPos) break;
                        int x = 0;
                        int rowStart = row;
                        // The length is stored plus one because the pre-decrement loop then runs
                        // exactly len times. A zero-length option draws nothing but still takes a
                        // row.
                        int byteLen = effects[j].counts[pos++] + 1;
                        g.setColor(0xFFECBA);
                        while (--byteLen != 0) {
                            g.drawChar((char) effects[j].counts[pos++], effects[j].counts[0] + 8 + x * GraphicsUtil.cjkCharWidth,
                                    effects[j].counts[1] + 8 + row * GraphicsUtil.lineHeight, 0);
                            x++;
                            // Text wraps after charsPerLine chars. row keeps counting across
                            // options, so each option starts below the rows used by the previous
                            // one.
                            if (x == charsPerLine) {
                                x = 0;
                                row++;
                            }
                        }
                        row++;
                        // The highlight frame appears only after the reveal ends at 6. It spans
                        // every row of the highlighted option, from rowStart to the row after its
                        // last char.
                        if (textPos == 6 && effects[j].counts[5] == y) {
                            g.setColor(0x50E0D8);
                            g.drawRect(effects[j].counts[0] + 4, effects[j].counts[1] + 6 + rowStart * GraphicsUtil.lineHeight, effects[j].counts[2] - 9, (row - rowStart) * GraphicsUtil.lineHeight);
                        }
                    }
                    // handleInput also waits for textPos 6 before it accepts menu keys.
                    if (textPos < 6) textPos++;
                    break;

                case 0x29: // screen fade
                    // The 16-row ARGB strip is drawn in bands down the screen, so SY 208 needs 13
                    // bands (a band below the screen throws in the emulator); the data starts at
                    // offset 3, after the control fields.
                    for (int k = 0; k < (GameConfig.screenHeight + 15 >> 4); k++) {
                        // processAlpha is true, so the strip's per-pixel alpha, which
                        // updateEffects rewrites each frame, blends over the scene.
                        g.drawRGB(effects[j].counts, 3, GameConfig.screenWidth, 0, k << 4, GameConfig.screenWidth, 16, true);
                    }
                    break;

            } // end switch (effect score)
        } // end for (each effect)
    }

    /** Restarts the current chunk from block 0 when the argument is above 1. */
    public static final boolean tryAdvance(int code) {
        // Any code above 1 restarts the current chunk, with sceneIndex unchanged, at block 0. This
        // also finishes every effect through loadBlock. It returns whether the restart happened.
        if (code > 1) {
            loadBlock(0);
            return true;
        }
        return false;
    }

    /** Runs the next script block, applying its opcodes in order. */
    private static void runScript() {
        // rerun is set when a branch opcode has replaced currentBlock; the method then calls
        // itself to run the next block.
        boolean rerun = false;
        // Each call consumes one block, unless a branch makes it run again. Past the last block,
        // control returns to MapScene by copying phase into state.
        if (blockIndex < scriptBlocks.length) {
            int i, sceneCode, limit, count;
            textPos = 0;
            currentBlock = scriptBlocks[blockIndex++];
            i = 0;
            Progress e;
            // A byte that is zero or positive starts a dialog line, which consumes the rest of the
            // block. A negative byte is a command whose operands follow it.
            while (i < currentBlock.length) {
                opCode = currentBlock[i++];
                // A dialog line is laid out as: portrait id, portrait animation, actor, bubble
                // animation, range count, ranges of 2 index bytes and 4 colour bytes each, label
                // chars in byte pairs up to the terminator, then the dialog chars to the end of
                // the block.
                if (opCode >= 0) {
                    // dialog line: portrait id is the opcode itself
                    if (browSprite != null) {
                        browSprite.release();
                        browSprite = null;
                    }
                    // The portrait animation byte is read even for id 0, which shows no portrait,
                    // so the layout stays fixed.
                    byte frame = currentBlock[i++];
                    if (opCode > 0) {
                        browSprite = new Animation("brow/ap" + opCode, 0);
                        browSprite.setAnimation(frame);
                    }
                    currentActor = currentBlock[i++]; // sprite the bubble is drawn over
                    frame = currentBlock[i++];
                    bubbleSprite.setAnimation(frame);

                    textOffset = 0;
                    colorRanges = null;
                    // A count of 0 leaves colorRanges null, so the text draws in its default
                    // colour. j and k both step through the triples.
                    if ((count = currentBlock[i++]) > 0) {
                        colorRanges = new int[count * 3];
                        for (int j = 0, k = 0; k < colorRanges.length; k += 3) {
                            colorRanges[j++] = currentBlock[i++];
                            colorRanges[j++] = currentBlock[i++];
                            colorRanges[j] = GraphicsUtil.packInt(currentBlock[i++], currentBlock[i++], currentBlock[i++], currentBlock[i++]);
                            j++;
                        }
                    }

                    // label text: one char per 2 bytes up to the -230 terminator
                    short ch;
                    // Each char is two bytes packed by packShort. The loop ends at the pair whose
                    // packed value is -230, and that pair is not added.
                    while ((ch = GraphicsUtil.packShort(currentBlock[i++], currentBlock[i++])) != -230)
                        textBuffer.append((char) ch);
                    dialogText = textBuffer.toString();
                    textBuffer.delete(0, textBuffer.length());

                    // dialog text takes the remaining bytes
                    textChars = null;
                    // The remaining bytes are halved to get the char count; for example, 20 bytes
                    // left give 10 chars. After this loop i equals the block length, so the outer
                    // while ends.
                    textChars = new char[(currentBlock.length - i) >> 1];
                    for (int j = 0; i < currentBlock.length; j++) {
                        ch = GraphicsUtil.packShort(currentBlock[i++], currentBlock[i++]);
                        textChars[j] = (char) ch;
                    }
                    // The line width comes from the font's width for the given char literal, minus
                    // one column. For example, width 176 and a glyph width of 12 give 13.
                    charsPerLine = (GameConfig.screenWidth - 8) / GraphicsUtil.font.charWidth('\u6211') - 1;
                    e = allocEffect();
                    e.score = 0x00;
                    // continue goes back to the while test. It is only reached with the block
                    // fully read, so the command switch is skipped.
                    continue;
                }
                // For example, the byte -20 becomes command 20.
                opCode = -opCode;
                switch (opCode) {
                    case 1: // remove items
                        // The item id is made unsigned with & 0xFF, giving 0..255; the second byte
                        // is passed as is.
                        GameMenu.removeItems(currentBlock[i++] & 0xFF, currentBlock[i++]);
                        break;
                    case 2:
                        // The unsigned id picks the layout. Above 200 it reads a hero index and
                        // one 2-byte value (3 more bytes); otherwise it reads one byte and ten
                        // 2-byte values (21 more bytes).
                        if ((limit = currentBlock[i++] & 0xFF) > 200) {
                            // ids above 200 boost a hero stat instead of adding an item
                            int statIndex = limit - 256;
                            sceneCode = currentBlock[i++];
                            int value = GraphicsUtil.packShort(currentBlock[i++], currentBlock[i++]);
                            MapScene.heroes[sceneCode].applyStatBoost(statIndex, value);
                        } else {
                            GameMenu.addItem(limit, currentBlock[i++],
                                    GraphicsUtil.packShort(currentBlock[i++], currentBlock[i++]),
                                    GraphicsUtil.packShort(currentBlock[i++], currentBlock[i++]),
                                    GraphicsUtil.packShort(currentBlock[i++], currentBlock[i++]),
                                    GraphicsUtil.packShort(currentBlock[i++], currentBlock[i++]),
                                    GraphicsUtil.packShort(currentBlock[i++], currentBlock[i++]),
                                    GraphicsUtil.packShort(currentBlock[i++], currentBlock[i++]),
                                    GraphicsUtil.packShort(currentBlock[i++], currentBlock[i++]),
                                    GraphicsUtil.packShort(currentBlock[i++], currentBlock[i++]),
                                    GraphicsUtil.packShort(currentBlock[i++], currentBlock[i++]),
                                    GraphicsUtil.packShort(currentBlock[i++], currentBlock[i++]));
                        }
                        break;
                    case 3: { // wait a number of frames
                        e = allocEffect();
                        e.score = 0x03;
                        // updateEffects decrements counts[0] once per frame and finishes at 0 or
                        // below, so a count of 0 or less still holds the script for one frame.
                        e.counts = new int[]{currentBlock[i++]};
                    }
                    break;
                    case 4:
                        bgColor = GraphicsUtil.packInt(currentBlock[i++], currentBlock[i++], currentBlock[i++], currentBlock[i++]);
                        break;
                    case 5: { // scroll the view to a cell
                        e = allocEffect();
                        e.score = 0x05;
                        e.counts = new int[4];

                        // limit and count are reused as the column and row distances from the view
                        // centre. Steps = |distance| * 24 / scrollStep; for example, 3 columns at
                        // step 4 take 18 frames. The step stays changed until the pan ends and
                        // scrollSpeed is restored.
                        limit = currentBlock[i++] - MapSystem.getCenterCol();
                        count = currentBlock[i++] - MapSystem.getCenterRow();
                        MapSystem.scrollStep = currentBlock[i++];
                        e.counts[0] = Math.abs(limit) * 24 / MapSystem.scrollStep;
                        e.counts[1] = limit == 0 ? 0 : (limit > 0 ? 3 : 2);
                        e.counts[2] = Math.abs(count) * 24 / MapSystem.scrollStep;
                        e.counts[3] = count == 0 ? 0 : (count > 0 ? 1 : 0);
                    }
                    break;
                    case 6: { // full-screen text
                        e = allocEffect();
                        e.score = 0x06;
                        e.counts = new int[3];

                        // counts[0] is the background colour filled over the screen, and counts[1]
                        // is the text colour.
                        e.counts[0] = GraphicsUtil.packInt(currentBlock[i++], currentBlock[i++], currentBlock[i++], currentBlock[i++]);
                        e.counts[1] = GraphicsUtil.packInt(currentBlock[i++], currentBlock[i++], currentBlock[i++], currentBlock[i++]);
                        colorRanges = null;
                        if ((count = currentBlock[i++]) > 0) {
                            colorRanges = new int[count * 3];
                            for (int j = 0, k = 0; k < colorRanges.length; k += 3) {
                                colorRanges[j++] = currentBlock[i++];
                                colorRanges[j++] = currentBlock[i++];
                                colorRanges[j] = GraphicsUtil.packInt(currentBlock[i++], currentBlock[i++], currentBlock[i++], currentBlock[i++]);
                                j++;
                            }
                        }
                        textChars = null;
                        textChars = new char[(currentBlock.length - i) >> 1];
                        for (int j = 0; i < currentBlock.length; j++) {
                            short c = GraphicsUtil.packShort(currentBlock[i++], currentBlock[i++]);
                            textChars[j] = (char) c;
                        }
                        charsPerLine = (GameConfig.screenWidth - 20) / GraphicsUtil.cjkCharWidth;
                        // This centres the text vertically: rows = length / charsPerLine, and the
                        // block height is rows * 24 + 24. For example, height 208, 30 chars and 13
                        // per line give (208 - 48 - 24) / 2 = 68.
                        e.counts[2] = (GameConfig.screenHeight - textChars.length / charsPerLine * 24 - 24) >> 1;
                    }
                    break;

                    // The notice text is the rest of the block. It is drawn by renderEffects,
                    // closed after 20 frames by updateEffects or earlier by a key, and its counts
                    // are not read.
                    case 7: // centered notice
                        e = allocEffect();
                        e.score = 0x07;
                        colorRanges = null;
                        if ((count = currentBlock[i++]) > 0) {
                            colorRanges = new int[count * 3];
                            for (int j = 0, k = 0; k < colorRanges.length; k += 3) {
                                colorRanges[j++] = currentBlock[i++];
                                colorRanges[j++] = currentBlock[i++];
                                colorRanges[j] = GraphicsUtil.packInt(currentBlock[i++], currentBlock[i++], currentBlock[i++], currentBlock[i++]);
                                j++;
                            }
                        }
                        textChars = null;
                        textChars = new char[(currentBlock.length - i) >> 1];
                        for (int j = 0; i < currentBlock.length; j++) {
                            short c = GraphicsUtil.packShort(currentBlock[i++], currentBlock[i++]);
                            textChars[j] = (char) c;
                        }
                        break;
                    case 8: { // set sprite animation and frame
                        byte sprite = currentBlock[i++];
                        byte anim = currentBlock[i++];
                        // The sprite index is a signed byte, so it must be 0..127 to index
                        // spriteBuffer.
                        MapScene.spriteBuffer[sprite].setAnimation(anim);
                        byte frame = currentBlock[i++];
                        MapScene.spriteBuffer[sprite].setFrame(frame);
                    }
                    break;
                    case 9: { // walk a sprite for a number of frames
                        e = allocEffect();
                        e.score = 0x09;
                        byte sprite = currentBlock[i++];
                        byte direction = currentBlock[i++];
                        // counts are the sprite, the direction, the per-frame step (also used as
                        // the view step for a looping sprite), and the number of frames.
                        int anim = currentBlock[i++];
                        MapScene.spriteBuffer[sprite].setAnimation(anim);
                        e.counts = new int[]{sprite, direction, currentBlock[i++], currentBlock[i++]};
                    }
                    break;

                    case 10: { // place a sprite on a cell
                        byte sprite = currentBlock[i++];
                        // Cells convert to pixels at the cell's horizontal centre and bottom edge:
                        // x = col * 24 + 12, y = row * 24 + 24. Cell (5,3) becomes (132,96).
                        int x = currentBlock[i++] * 24 + 12;
                        int y = currentBlock[i++] * 24 + 24;
                        MapScene.spriteBuffer[sprite].setPosition(x, y);
                        // update is called for its effect on the sprite after the move; its result
                        // is ignored.
                        MapScene.spriteBuffer[sprite].update();
                        MapScene.spriteBuffer[sprite].setAnimation(currentBlock[i++]);
                        MapScene.spriteBuffer[sprite].active = true;
                        MapScene.spriteBuffer[sprite].onMap = true;
                        MapScene.updateSprites();
                    }
                    break;

                    case 11: { // place a sprite at pixel values
                        byte sprite = currentBlock[i++];
                        // Unlike opcode 10, the position here is two 2-byte pixel values.
                        int x = GraphicsUtil.packShort(currentBlock[i++], currentBlock[i++]);
                        int y = GraphicsUtil.packShort(currentBlock[i++], currentBlock[i++]);
                        MapScene.spriteBuffer[sprite].setPosition(x, y);
                        MapScene.spriteBuffer[sprite].update();
                        MapScene.spriteBuffer[sprite].setAnimation(currentBlock[i++]);
                        MapScene.spriteBuffer[sprite].active = true;
                        MapScene.spriteBuffer[sprite].onMap = true;
                        MapScene.updateSprites();
                    }
                    break;

                    case 12:
                        sceneCode = currentBlock[i++];
                        // This hides the sprite only; its position and animation are kept.
                        MapScene.spriteBuffer[sceneCode].active = false;
                        break;

                    case 13: {
                        byte sprite = currentBlock[i++];
                        byte anim = currentBlock[i++];
                        MapScene.spriteBuffer[sprite].setAnimation(anim);
                    }
                    break;

                    case 14: {
                        byte sprite = currentBlock[i++];
                        byte frames = currentBlock[i++];
                        // continue skips the break and carries on with the next opcode, so no
                        // effect is created. Any other count makes a 0x0E effect that advances the
                        // sprite's frame for that many frames.
                        if (frames == -1) { // pause the sprite
                            MapScene.spriteBuffer[sprite].animating = true;
                            continue;
                        }
                        e = allocEffect();
                        e.score = 0x0E;
                        e.counts = new int[]{sprite, frames};
                    }
                    break;

                    case 15:
                        sceneCode = currentBlock[i++];
                        MapScene.spriteBuffer[sceneCode].animating = false;
                        break;

                    case 16:
                        sceneCode = currentBlock[i++];
                        MapScene.spriteBuffer[sceneCode].looping = true;
                        break;
                    case 17:
                        sceneCode = currentBlock[i++];
                        MapScene.spriteBuffer[sceneCode].looping = false;
                        break;

                    case 18: // show a speech bubble over a sprite
                        e = allocEffect();
                        e.score = 0x12;
                        // counts are the sprite, the bubble animation, and a start frame of 0,
                        // which renderEffects increases.
                        e.counts = new int[]{currentBlock[i++], currentBlock[i++], 0};
                        break;
                    case 19: { // remove the speech bubble of a sprite
                        byte sprite = currentBlock[i++];
                        // Only the first matching live or finished bubble record is marked
                        // finished.
                        for (int j = 0; j < effects.length; j++) {
                            if (effects[j] != null && effects[j].score == 0x12 && effects[j].counts[0] == sprite) {
                                effects[j].unlocked = true;
                                break;
                            }
                        }
                    }
                    break;

                    case 20: // switch maps
                        // The current map number is kept in GameConfig.lastMapNumber before opcode 20's new map
                        // and entry point are stored.
                        GameConfig.lastMapNumber = GameConfig.mapNumber;
                        GameConfig.mapNumber = currentBlock[i++];
                        GameConfig.entryPoint = currentBlock[i++];
                        // The remaining bytes of the block are still decoded after the screen
                        // switch is requested.
                        GameMIDlet.canvas.switchScene(4);
                        break;
                    case 21:
                        // Byte one indexes missionFlags and byte two is stored as its value.
                        // refreshMonsters then runs so map sprites follow the new flags.
                        MapScene.missionFlags[currentBlock[i++]] = currentBlock[i++];
                        MapScene.refreshMonsters();
                        break;
                    case 22:
                        choiceValues[0] = currentBlock[i++];
                        choiceValues[1] = currentBlock[i++];
                        choiceValues[2] = currentBlock[i++];
                        choiceValues[3] = 0;
                        shakeEnabled = true;
                        break;

                    case 23: {
                        byte slotCount;
                        // Each enemy slot reads a byte pair. The second byte becomes (first << 2)
                        // + (second - 1), the same encoding as coordTable, so the pair 2,3 becomes
                        // 10.
                        ResultScene.enemies = new AnimatedSprite[slotCount = currentBlock[i++]];
                        ResultScene.enemyTypes = new byte[slotCount * 2];
                        for (int j = 0; j < slotCount * 2; j += 2) {
                            ResultScene.enemyTypes[j] = currentBlock[i++];
                            ResultScene.enemyTypes[j + 1] = currentBlock[i++];
                            ResultScene.enemyTypes[j + 1] = (byte) ((ResultScene.enemyTypes[j] << 2) + (ResultScene.enemyTypes[j + 1] - 1));
                        }

                        count = currentBlock[i++];
                        ResultScene.rewards = null;
                        // Each reward row has 12 shorts, but only column 1 is filled, from one
                        // script byte per row.
                        ResultScene.rewards = new short[count][12];
                        for (int j = 0; j < count; j++) {
                            ResultScene.rewards[j][1] = (short) currentBlock[i++];
                        }
                        // A nonzero byte allows reviving. firstStage is cleared and
                        // MapScene.transitioning is set so the fight can start.
                        ResultScene.canRevive = (currentBlock[i++] != 0x00);
                        ResultScene.firstStage = false;
                        MapScene.transitioning = true;
                    }
                    break;
                    case 24:
                        // Returning here leaves the rest of the block unread and skips the rerun
                        // check.
                        MapScene.transitioning = true;
                        return;
                    case 25:
                        // fightRecord holds a 2-byte value followed by one byte.
                        ResultScene.fightRecord = new int[]{GraphicsUtil.packShort(currentBlock[i++], currentBlock[i++]), currentBlock[i++]};
                        MapScene.state = MapScene.phase;
                        break;
                    case 26:
                        // The byte is read without advancing i because the method returns straight
                        // away.
                        ShopPanel.filterItems(currentBlock[i]);
                        MapScene.state = 7;
                        return;
                    case 27: { // a hero joins at the tail of the party chain
                        sceneCode = currentBlock[i++];
                        // The walk finds the last hero through partnerId up to -1 so the joining
                        // hero can be linked after it.
                        int seat = 0, last = 0;
                        // The walk starts at hero 0 and follows partnerId until it reaches -1, so
                        // the chain must end in -1. For example, with chain 0→2, joining hero 1
                        // sets hero 2's partnerId to 1, hero 1's linkedId to 2, and hero 0's
                        // linkedId to 1.
                        while (seat != -1) {
                            last = seat;
                            MapScene.heroes[seat].attackReady = false;
                            MapScene.heroes[seat].moveIndex = 0;
                            seat = MapScene.heroes[seat].partnerId;
                        }
                        MapScene.heroes[last].partnerId = sceneCode;
                        MapScene.heroes[sceneCode].linkedId = last;
                        MapScene.activeCount++;
                        // Hero 0's linkedId holds the last hero in the chain; the new member
                        // starts on hero 0, as every member does when a map is loaded.
                        MapScene.heroes[0].linkedId = sceneCode;
                        MapScene.heroes[sceneCode].setPosition(MapScene.heroes[0].mapX, MapScene.heroes[0].mapY);
                        MapScene.heroes[sceneCode].active = MapScene.heroes[sceneCode].onMap = true;

                        textChars = null;
                        // The notice text is the hero's name followed by a fixed suffix. The new
                        // 0x07 record shows it, and textPos is already 0 from the start of the
                        // block.
                        textChars = new StringBuffer().append(MapScene.heroNames[sceneCode]).append("\u5165\u961f").toString().toCharArray();
                        e = allocEffect();
                        e.score = 0x07;
                    }
                    break;

                    case 28: { // a hero leaves the party chain
                        sceneCode = currentBlock[i++];
                        // Unlinking makes the predecessor point past the leaving hero. If there is
                        // a successor, its linkedId points back to the predecessor.
                        int prev = MapScene.heroes[sceneCode].linkedId;
                        MapScene.heroes[prev].partnerId = MapScene.heroes[sceneCode].partnerId;
                        if (MapScene.heroes[sceneCode].partnerId != -1) {
                            MapScene.heroes[MapScene.heroes[sceneCode].partnerId].linkedId = prev;
                        }
                        MapScene.heroes[sceneCode].linkedId = -1;
                        MapScene.heroes[sceneCode].partnerId = -1;

                        // regroup the remaining chain on hero 0
                        int seat = 0, last = 0;
                        // Every remaining member is moved to hero 0's position, animation and
                        // frame. The last one found becomes hero 0's linkedId, keeping the tail
                        // pointer right.
                        while (seat != -1) {
                            last = seat;
                            MapScene.heroes[seat].attackReady = false;
                            MapScene.heroes[seat].moveIndex = 0;
                            MapScene.heroes[seat].setPosition(MapScene.heroes[0].mapX, MapScene.heroes[0].mapY);
                            MapScene.heroes[seat].setAnimation(MapScene.heroes[0].animIndex);
                            MapScene.heroes[seat].setFrame(MapScene.heroes[0].frameIndex);
                            seat = MapScene.heroes[seat].partnerId;
                        }
                        MapScene.heroes[0].linkedId = last;
                        MapScene.activeCount--;

                        textChars = null;
                        textChars = new StringBuffer().append(MapScene.heroNames[sceneCode]).append("\u51fa\u961f").toString().toCharArray();
                        e = allocEffect();
                        e.score = 0x07;
                    }
                    break;
                    case 29:
                        // The current weather kind is released before the new one starts, so two
                        // kinds are not active at once.
                        MapScene.releaseWeather(MapScene.weatherKind);
                        MapScene.initWeather(currentBlock[i++]);
                        break;

                    case 30: // play music
                        musicId = currentBlock[i++];
                        // The file name is the id followed by ".mid". The old sound always stops,
                        // and the new one plays only when sound is enabled.
                        GameConfig.soundPlayer.soundName = new StringBuffer().append(musicId)
                                .append(".mid").toString();
                        GameConfig.soundPlayer.stop();
                        if (GameConfig.soundEnabled) {
                            GameConfig.soundPlayer.play(0, -1);
                            GameConfig.soundPlayer.start();
                        }
                        break;
                    case 31:
                        GameMenu.addMission(currentBlock[i++]);
                        break;
                    case 32:
                        GameMenu.removeMission(currentBlock[i++]);
                        break;
                    case 33:
                        Hero.unlockFlags[currentBlock[i++]] = true;
                        break;
                    case 34:
                    case 35:
                    // A branch block starts with its opcode, followed by a kind and an operand.
                    // Kind 2 matches selectedIndex and kind 3 matches ResultScene.battleOver. If
                    // nothing matches, blocks are skipped until 35 (test again), 36 (taken
                    // unconditionally) or 37 (end). For example, with selectedIndex 1 and the
                    // sequence [-34,2,0] A [-35,2,1] B [-37], block A is skipped and B runs.
                    case 36: // conditional branch: 2 = chosen option, 3 = result code
                        if (!skipMode) {
                            branchScan:
                            while (true) {
                                // i is reset to 1 so every test reads the header of the block now
                                // in currentBlock, which may be a later -35 block found by the
                                // scan.
                                i = 1;
                                byte kind = currentBlock[i++];
                                if (kind == 2) {
                                    i++;
                                    if (selectedIndex == currentBlock[2]) {
                                        skipMode = true;
                                        // This break leaves the while (true) loop, not the switch.
                                        // With skipMode set, the branch body runs next, and a
                                        // later -35 or -36 header skips to the end marker.
                                        break;
                                    }
                                }
                                if (kind == 3 && ResultScene.battleOver == currentBlock[i++]) {
                                    skipMode = true;
                                    break;
                                }
                                do {
                                    currentBlock = scriptBlocks[blockIndex++];
                                    opCode = -currentBlock[0];
                                    if (opCode == 37) {
                                        skipMode = false;
                                        break branchScan;
                                    }
                                    if (opCode == 36) {
                                        skipMode = true;
                                        break branchScan;
                                    }
                                } while (opCode != 35);
                            }
                        } else {
                            // a branch was already taken: skip to the end marker (37)
                            do {
                                currentBlock = scriptBlocks[blockIndex++];
                                opCode = -currentBlock[0];
                            } while (opCode != 37);
                            skipMode = false;
                        }
                        // continue resumes the opcode loop on whatever currentBlock now holds.
                        // rerun then makes runScript run again straight away, so the selected body
                        // starts without waiting a frame.
                        rerun = true;
                        continue;
                    case 37: // branch end
                        skipMode = false;
                        break;
                    case 38:
                        // Returning here leaves the rest of the block unread.
                        GameMIDlet.canvas.switchScene(3);
                        return;

                    case 39: { // choice menu
                        int lines = 0;
                        // 160 is the 176 px box width less an 8 px margin on each side.
                        charsPerLine = 160 / GraphicsUtil.cjkCharWidth;
                        e = allocEffect();
                        e.score = 0x27;
                        byte optionCount = currentBlock[i++];
                        // The byte is unsigned so up to 255 chars fit. The array has 6 header
                        // slots, one length slot per option, and one slot per char.
                        int charCount = currentBlock[i++] & 0xFF;
                        e.counts = null;
                        e.counts = new int[6 + optionCount + charCount];
                        e.counts[4] = optionCount;
                        e.counts[5] = 0;
                        int pos = 6;
                        for (int j = 0; j < optionCount; j++) {
                            int len = currentBlock[i++] & 0xFF;
                            e.counts[pos++] = len;
                            for (int k = 0; k < len; k++) {
                                e.counts[pos++] = GraphicsUtil.packShort(currentBlock[i++], currentBlock[i++]);
                            }
                            // Each option uses ceil(len / charsPerLine) rows; for example, 15
                            // chars at 13 per line take 2 rows.
                            lines += len / charsPerLine + (len % charsPerLine == 0 ? 0 : 1);
                        }
                        // Subtraction binds before >>, so this is (width - 176) / 2, and the
                        // height below is lines * lineHeight + 16, centred the same way.
                        e.counts[0] = GameConfig.screenWidth - 176 >> 1;
                        e.counts[1] = GameConfig.screenHeight - lines * GraphicsUtil.lineHeight - 16 >> 1;
                        e.counts[2] = 176;
                        e.counts[3] = lines * GraphicsUtil.lineHeight + 16;
                        textPos = 0;
                    }
                    break;

                    case 40: // start a sub scene
                        MapScene.menuScene = null;
                        switch (currentBlock[i++]) {
                            case 0:
                                // Each sub screen gets a different Hero.slotTiers entry. phase and
                                // state change to 8 only when a screen was created, but the music
                                // below switches whenever sound is on.
                                MapScene.menuScene = new MoleGameScreen(Hero.slotTiers[3]);
                                break;
                            case 1:
                                MapScene.menuScene = new ForgeScreen(Hero.slotTiers[0]);
                                break;
                            case 2:
                                MapScene.menuScene = new FishingScene(Hero.slotTiers[1]);
                                break;
                            case 3:
                                MapScene.menuScene = new EndScene(Hero.slotTiers[2]);
                                break;
                            default:
                                break;
                        }
                        if (MapScene.menuScene != null) {
                            MapScene.menuScene.load();
                            MapScene.phase = 8;
                            MapScene.state = 8;
                        }
                        if (GameConfig.soundEnabled) {
                            GameConfig.soundPlayer.soundName = "8.mid";
                            GameConfig.soundPlayer.stop();
                            GameConfig.soundPlayer.play(0, -1);
                            GameConfig.soundPlayer.start();
                        }
                        break;

                    case 41: { // fade the screen in or out
                        int color = GraphicsUtil.packInt(currentBlock[i++], currentBlock[i++], currentBlock[i++], currentBlock[i++]);
                        // A zero byte starts at alpha 0 with direction +1, fading in to the
                        // colour; any other value starts at 255 with direction -1, fading out.
                        // counts[1] is the alpha, counts[2] the frames elapsed, and pixels start
                        // at index 3.
                        int startAlpha = currentBlock[i++] == 0 ? 0 : 255;

                        e = allocEffect();
                        e.score = 0x29;
                        // The strip holds 16 rows of screenWidth pixels; renderEffects tiles it
                        // down the screen.
                        e.counts = new int[GameConfig.screenWidth * 16 + 3];
                        e.counts[0] = startAlpha == 0 ? 1 : -1;
                        e.counts[1] = startAlpha;
                        for (int j = 3; j < e.counts.length; j++) {
                            e.counts[j] = startAlpha << 24 | (color & 0xFFFFFF);
                        }
                    }
                    break;
                    case 42: // jump to another chunk
                        sceneIndex = currentBlock[i++];
                        // loadBlock finishes every effect and starts the new chunk at the given
                        // block. The block's last byte is read without advancing i because the
                        // method returns.
                        loadBlock(currentBlock[i]);
                        return;
                    case 43:
                        // Opcode 43 grows the bars and opcode 44 shrinks them. Both pause effects
                        // and the script until the bars stop.
                        transitionState = 1;
                        break;
                    case 44:
                        transitionState = 2;
                        break;

                    case 45: // hero moves with the keys
                        e = allocEffect();
                        e.score = 0x2D;
                        // A new prompt sprite is created each time. Opcode 47 calls this sprite,
                        // which only this opcode creates, and opcode 46 releases it.
                        buttonSprite = new Animation("anniu", 0);
                        break;
                    case 46:
                        // Every movement effect is finished, not just the first one.
                        for (int j = 0; j < effects.length; j++) {
                            if (effects[j] != null && effects[j].score == 0x2D) {
                                effects[j].unlocked = true;
                            }
                        }
                        if (buttonSprite != null) {
                            buttonSprite.release();
                            buttonSprite = null;
                        }
                        break;
                    case 47: { // wait for a key, showing its prompt next to a sprite
                        e = allocEffect();
                        e.score = 0x2F;
                        // counts are the sprite and the normalized key code. An unknown direction
                        // skips the break with counts[1] still 0, so renderEffects never draws the
                        // record.
                        e.counts = new int[]{currentBlock[i++], 0};
                        switch (currentBlock[i++]) {
                            case 0:
                                e.counts[1] = -1;
                                buttonSprite.setAnimation(2);
                                break;
                            case 1:
                                e.counts[1] = -2;
                                buttonSprite.setAnimation(8);
                                break;
                            case 2:
                                e.counts[1] = -3;
                                buttonSprite.setAnimation(4);
                                break;
                            case 3:
                                e.counts[1] = -4;
                                buttonSprite.setAnimation(6);
                                break;
                            default:
                                continue;
                        }
                    }
                    break;
                    default:
                        break;

                } // end switch opcode
            } // end while: opcode scan inside block
        } else {
            // When the chunk is exhausted, the map goes back to its own phase.
            MapScene.state = MapScene.phase;
        } // end if: block bounds
        // Each rerun adds a nested call, one per branch header in a row.
        if (rerun) runScript();
    }

    /** Marks every effect as finished. */
    private static void finishEffects() {
        // Marking records finished lets allocEffect reuse them; empty slots stay empty.
        for (int j = 0; j < effects.length; j++) {
            if (effects[j] != null) effects[j].unlocked = true;
        }
    }

    /** Key press: advances dialog text or moves the choice highlight. */
    public static final void handleInput(int keyState) {
        // One key press reaches every live effect of a kind that handles it.
        for (int j = 0; j < effects.length; j++) {
            if (effects[j] == null || effects[j].unlocked) continue;
            switch (effects[j].score) {
                case 0x00: { // dialog: show the whole page, then the next page, then close
                    if (textDone) {
                        // A page is two lines. For example, with 30 chars and 13 per line, the
                        // first press after page one moves textOffset to 26, and the next press
                        // finds 52 ≥ 30 and closes.
                        if (textOffset + (charsPerLine * 2) < textChars.length) {
                            textPos = 0;
                            textOffset += charsPerLine * 2;
                        } else {
                            effects[j].unlocked = true;
                        }
                    } else {
                        // Jumping straight to the cap makes the next render draw the whole page
                        // and set textDone.
                        textPos = charsPerLine * 2 + 6;
                    }
                }
                break;
                case 0x06: { // full-screen text: show all, close once faded in
                    // The first press reveals everything. A later press closes the text only after
                    // more than 10 further frames; renderEffects also closes it on its own 20
                    // frames after the reveal.
                    if (textPos < textChars.length) {
                        textPos = textChars.length;
                    } else if (textPos > textChars.length + 10) {
                        effects[j].unlocked = true;
                    }
                }
                break;
                case 0x07: { // notice box
                    // Presses are ignored for the first 7 frames so the notice stays readable;
                    // updateEffects closes it after 20 frames.
                    if (textPos > 7) {
                        effects[j].unlocked = true;
                    }
                }
                break;
                case 0x27: { // choice menu: confirm or move the highlight
                    if (textPos == 6) {
                        // -5 stores the highlight in selectedIndex and closes the menu. -2 moves
                        // down, wrapping to 0, and -1 moves up, wrapping to the last option; with
                        // 3 options, -2 from 2 gives 0.
                        switch (KeyState.normalize(keyState)) {
                            case -5:
                                selectedIndex = effects[j].counts[5];
                                effects[j].unlocked = true;
                                break;
                            case -2:
                                ++effects[j].counts[5];
                                effects[j].counts[5] = effects[j].counts[5] >= effects[j].counts[4] ? 0 : effects[j].counts[5];
                                break;
                            case -1:
                                --effects[j].counts[5];
                                effects[j].counts[5] = effects[j].counts[5] < 0 ? effects[j].counts[4] - 1 : effects[j].counts[5];
                                break;
                            default:
                                break;
                        }
                    }
                }
                break;
            } // end switch (effect score)
        } // end for (active effects)

    }

    /** Key release: closes a key-prompt effect whose key was released. */
    public static final void handleRelease(int keyState) {
        for (int j = 0; j < effects.length; j++) {
            if (effects[j] == null || effects[j].unlocked) continue;
            switch (effects[j].score) {
                case 0x2F:
                    // The record closes only when the released key normalizes to the code stored
                    // by opcode 47.
                    if (KeyState.normalize(keyState) == effects[j].counts[1]) {
                        effects[j].unlocked = true;
                    }
                    break;
            } // end switch (effect score)
        } // end for (active effects)
    }

    /**
     * Per-frame update of the effect pool; runs the next script block once no
     * effect is waiting.
     */
    public static final void updateEffects() {
        // While the bars move, nothing advances and no block runs.
        if (transitionState != 0) return;
        int i;
        // This stays true only if no effect holds the script. Movement (0x2D), unknown kinds, and
        // a fade on its last frame leave it untouched, so the script continues past them.
        boolean clamped = true;

        for (int j = 0; j < effects.length; j++) {
            if (effects[j] == null || effects[j].unlocked) continue;
            switch (effects[j].score) {
                case 0x00: { // dialog panel: advance the tick
                    // Wrapping after 100000 keeps the % 4 prompt frame cycling.
                    if (++animTick > 100000) animTick = 0;
                    clamped = false;
                }
                break;

                case 0x03: { // frame countdown
                    if (--effects[j].counts[0] <= 0) effects[j].unlocked = true;
                    clamped = false;
                }
                break;

                case 0x05: { // pan the view axis by axis, then finish
                    // Both axes step in the same frame while their counts last; scrollStep is
                    // restored only when both reach 0.
                    if (effects[j].counts[0] > 0) {
                        --effects[j].counts[0];
                        MapSystem.moveView(effects[j].counts[1]);
                    }
                    if (effects[j].counts[2] > 0) {
                        --effects[j].counts[2];
                        MapSystem.moveView(effects[j].counts[3]);
                    }
                    if (effects[j].counts[0] <= 0 && effects[j].counts[2] <= 0) {
                        MapSystem.scrollStep = MapSystem.scrollSpeed;
                        effects[j].unlocked = true;
                    }
                    clamped = false;
                }
                break;

                // Full-screen text is closed by renderEffects or handleInput; here it only holds
                // the script.
                case 0x06:
                    clamped = false;
                    break;

                case 0x07: { // notice box stays for 20 frames
                    // For a notice, textPos counts frames from its block, so it closes on the 21st
                    // update.
                    if (++textPos > 20) effects[j].unlocked = true;
                    clamped = false;
                }
                break;

                case 0x09: { // walk a sprite; a looping sprite drags the view along
                    // The sprite moves by the direction and step. A looping sprite scrolls the
                    // view at the same step so the view follows it; counts[3] counts the frames
                    // down.
                    MapScene.spriteBuffer[effects[j].counts[0]].move(effects[j].counts[1], effects[j].counts[2]);
                    MapScene.spriteBuffer[effects[j].counts[0]].nextFrame();
                    MapScene.spriteBuffer[effects[j].counts[0]].update();
                    MapScene.spriteBuffer[effects[j].counts[0]].active = true;
                    if (MapScene.spriteBuffer[effects[j].counts[0]].looping) {
                        MapSystem.scrollStep = effects[j].counts[2];
                        MapSystem.moveView(effects[j].counts[1]);
                    }
                    if (--effects[j].counts[3] <= 0) {
                        MapSystem.scrollStep = MapSystem.scrollSpeed;
                        effects[j].unlocked = true;
                    }
                    clamped = false;
                }
                break;

                case 0x0E: { // animate a sprite for a number of frames
                    MapScene.spriteBuffer[effects[j].counts[0]].nextFrame();
                    if (--effects[j].counts[1] <= 0) effects[j].unlocked = true;
                    clamped = false;
                }
                break;

                case 0x27:
                    clamped = false;
                    break;

                case 0x29: { // fade: step the alpha over 10 frames
                    // The alpha changes by 25 per frame and every pixel keeps its RGB. Fading in
                    // goes 0→250 and fading out 255→5 over 10 frames.
                    effects[j].counts[1] += effects[j].counts[0] * 0x19;
                    for (i = 3; i < effects[j].counts.length; i++) {
                        effects[j].counts[i] = (effects[j].counts[1] << 24) | (effects[j].counts[i] & 0xFFFFFF);
                    }

                    if (++effects[j].counts[2] == 10) {
                        effects[j].unlocked = true;
                        if (effects[j].counts[0] == 1) { // faded to the color: keep it as background
                            // The strip's colour without alpha becomes the background, so the
                            // screen stays filled after the effect is gone.
                            bgColor = effects[j].counts[3] & 0xFFFFFF;
                        }
                    } else clamped = false;

                    // Fading out clears the background at once so the fade shows the scene
                    // underneath.
                    if (effects[j].counts[0] == -1 && bgColor != -1) {
                        bgColor = -1;
                    }
                }
                continue;

                case 0x2D: { // held direction drives the hero
                    // The held keys move the hero every frame without holding the script.
                    MapScene.handleDirection(KeyState.pressedKeys, true);
                    MapScene.updateSprites();
                }
                continue;

                case 0x2F:
                    clamped = false;
                    break;

                default:
                    continue;
            } // end switch (effect score)
        } // end for (active effects)

        // Sprites update once per frame after all effects, whether or not a block runs.
        MapScene.updateSprites();

        // Effects created by the new block are first advanced on the next frame.
        if (clamped) runScript();
    }

    /** Release runtime/scene-scoped resources and reset the field defaults. */
    public static final void reset() {
        // The effect pool, scriptBlocks, menuImages and panelHeight are left as they are.
        sceneName = "";
        mapId = musicId = sceneFlag = 0;
        spawnCol = spawnRow = 0;
        hotspots = null;

        // The cache is only emptied, so loadScene can refill the same table.
        if (SceneManager.chunkCache != null) {
            SceneManager.chunkCache.clear();
        }

        sceneIndex = 0;
        textPos = 0;
        pressImage = null;
        // init recreates this array before loading the next scene.
        choiceValues = null;
        scriptQueue.removeAllElements();
        bgColor = -1;
        shakeEnabled = false;
        textChars = null;
        colorRanges = null;
        textOffset = 0;
        dialogText = "";
        charsPerLine = 0;
        textDone = false;
        if (bgLayer != null) {
            bgLayer.release();
            bgLayer = null;
        }
        opCode = 0;
        blockIndex = 0;
        animTick = 0;
        skipMode = false;
        // -1 matches no menu option, so kind-2 branches fail until a menu sets it.
        selectedIndex = -1;
        transitionState = 0;

    }

    /** Selects the chunk for sceneIndex and starts it at the given block. */
    private static void loadBlock(int block) {
        // Finishing the effects first means nothing from the previous block keeps holding or
        // drawing once the new chunk starts.
        loadImages();
        finishEffects();
        skipMode = false;
        blockIndex = block;
        // The key is sceneIndex written as a decimal string, matching how loadScene stores chunks;
        // sceneIndex 3 uses "3".
        scriptBlocks = (byte[][]) chunkCache.get(Integer.toString(sceneIndex));
    }

    /** Load menuImages[] / pressImage on first use (shared UI assets). */
    private static void loadImages() {
        // Each image loads once, on the first loadBlock.
        if (menuImages == null) {
            menuImages = new Image[2];
            menuImages[0] = GraphicsUtil.loadImage("/gamemenu/gamemenu0.png");
            menuImages[1] = GraphicsUtil.loadImage("/gamemenu/gamemenu1.png");
        }
        if (pressImage == null) pressImage = GraphicsUtil.loadImage("/scene/press.png");
    }

    /**
     * Called by MapScene when a map is being loaded: re-creates choiceValues, which reset() drops,
     * then loads the scene file.
     */
    public static final void init() {
        // This must run before loadScene because opcode 22 writes into this array and reset nulls
        // it.
        choiceValues = new int[4];
        loadScene();
    }

    /**
     * Loads /scene/scene&lt;id&gt;.bin: scene header, the selected hero entry point,
     * cell hotspots, sprites and script chunks, then starts the chunk picked by the
     * entry's mission flags.
     */
    public static final void loadScene() {
        // found becomes true only when a mission-flag triple of the selected entry matches; only
        // then does a chunk start and MapScene.state become 1.
        boolean found = false;
        // The resource is looked up through the String class, so the path must be absolute; the
        // file number is GameConfig.mapNumber, which opcode 20 sets before switching screens.
        DataInputStream dataif = new DataInputStream("".getClass().getResourceAsStream("/scene/scene" + GameConfig.mapNumber + ".bin"));
        try {
            int objInx, distX, startX, i;
            String stransTrigger;

            // The header is the music id, the map id and an enemy count. The Chaser array is sized
            // from the count, but its entries are left null here.
            musicId = dataif.readByte();
            mapId = dataif.readByte();

            MapScene.enemies = null;
            byte objectCount;
            if ((objectCount = dataif.readByte()) != 0) {
                MapScene.enemies = new Chaser[objectCount];
            }

            // ---- coordinate triples: "count,a,b,c,..." ----
            stransTrigger = dataif.readUTF();
            // The first value is the triple count. Each value ends at the next comma, so the last
            // one needs a trailing comma. For example, "2,1,3,4,2,2,5," gives second bytes of
            // (1<<2)+2 = 6 and (2<<2)+1 = 9.
            objInx = stransTrigger.indexOf(",");
            coordTable = new byte[Integer.parseInt(stransTrigger.substring(0, objInx)) * 3];
            for (i = 0; i < coordTable.length; i += 3) {
                startX = objInx + 1;
                distX = stransTrigger.indexOf(",", startX);
                coordTable[i] = (byte) Integer.parseInt(stransTrigger.substring(startX, distX));

                startX = distX + 1;
                distX = stransTrigger.indexOf(",", startX);
                coordTable[i + 1] = (byte) Integer.parseInt(stransTrigger.substring(startX, distX));

                startX = distX + 1;
                objInx = stransTrigger.indexOf(",", startX);
                coordTable[i + 2] = (byte) Integer.parseInt(stransTrigger.substring(startX, objInx));

                coordTable[i + 1] = (byte) ((coordTable[i] << 2) + (coordTable[i + 1] - 1));
            }

            // ---- byte list: "count,v,..." ----
            stransTrigger = dataif.readUTF();
            objInx = stransTrigger.indexOf(",");
            // The same format holds: "3,7,8,9," gives {7,8,9}.
            dataTable = new byte[Integer.parseInt(stransTrigger.substring(0, objInx))];
            for (i = 0; i < dataTable.length; i++) {
                startX = objInx + 1;
                objInx = stransTrigger.indexOf(",", startX);
                dataTable[i] = (byte) Integer.parseInt(stransTrigger.substring(startX, objInx));
            }

            // ---- entry points; only the selected one is applied ----
            sceneFlag = dataif.readByte();
            sceneName = dataif.readUTF();
            // Each entry has spawn col, spawn row, hero cell x and y, an animation, a triple
            // count, and that many triples. Unselected entries are skipped as 5 bytes plus count *
            // 3.
            objInx = dataif.readByte();
            for (i = 0; i < objInx; i++) {
                if (i == GameConfig.entryPoint) {
                    spawnCol = dataif.readByte();
                    spawnRow = dataif.readByte();
                    // Hero 0 is placed at the cell's centre and bottom edge, the same conversion
                    // as opcode 10.
                    int sx = dataif.readByte() * 24 + 12;
                    int sy = dataif.readByte() * 24 + 24;
                    MapScene.heroes[0].setPosition(sx, sy);
                    MapScene.heroes[0].setAnimation(dataif.readByte());

                    // (flag, value, chunk) triples: the first matching flag picks the chunk
                    distX = dataif.readByte();
                    found = false;
                    for (int k = 0; k < distX; k++) {
                        byte flag = dataif.readByte();
                        byte value = dataif.readByte();
                        byte chunk = dataif.readByte();
                        // The first matching flag picks the chunk, but every triple is still read
                        // to keep the stream aligned. If none match, no chunk starts.
                        if (!found && MapScene.missionFlags[flag] == value) {
                            sceneIndex = chunk;
                            found = true;
                        }
                    }
                } else {
                    // skip an unused entry
                    dataif.readByte();
                    dataif.readByte();
                    dataif.readByte();
                    dataif.readByte();
                    dataif.readByte();
                    dataif.skip(dataif.readByte() * 3);
                }
            }

            // ---- cell hotspots: cell x, cell y, event count, then event triples ----
            hotspots = new byte[dataif.readByte()][];
            for (i = 0; i < hotspots.length; i++) {
                byte cellX = dataif.readByte();
                byte cellY = dataif.readByte();
                distX = dataif.readByte(); // event count
                hotspots[i] = new byte[distX * 3 + 2];
                hotspots[i][0] = cellX;
                hotspots[i][1] = cellY;
                for (int ii = 0; ii < distX; ii++) {
                    hotspots[i][ii * 3 + 2] = dataif.readByte();
                    hotspots[i][ii * 3 + 3] = dataif.readByte();
                    hotspots[i][ii * 3 + 4] = dataif.readByte();
                }
            }

            // ---- 1003: sprites ----
            if (dataif.readShort() == 1003) {
                objInx = dataif.readByte();
                MapScene.monsters = null;
                MapScene.monsters = new Hotspot[objInx - 3];

                // first sprite entry is read and ignored
                dataif.readUTF();
                dataif.readByte();
                dataif.readByte();
                dataif.readByte();
                dataif.readByte();
                distX = dataif.readByte();
                for (i = 0; i < distX; i++) {
                    dataif.readByte();
                    dataif.readByte();
                    dataif.readByte();
                }

                // heroes 1 and 2
                for (i = 1; i < 3; i++) {
                    dataif.readUTF();
                    MapScene.heroes[i].setAnimation(dataif.readByte());

                    int x = dataif.readByte() * 24 + 12;
                    int y = dataif.readByte() * 24 + 24;
                    MapScene.heroes[i].setPosition(x, y);
                    MapScene.heroes[i].active = (dataif.readByte() != 0);
                    MapScene.heroes[i].onMap = true;

                    distX = dataif.readByte();
                    for (int k = 0; k < distX; k++) {
                        dataif.readByte();
                        dataif.readByte();
                        dataif.readByte();
                    }
                }

                // remaining sprites
                for (i = 0; i < MapScene.monsters.length; i++) {
                    MapScene.monsters[i] = new Hotspot(dataif.readUTF(), 0);
                    MapScene.monsters[i].startSequence = dataif.readByte();
                    MapScene.monsters[i].setAnimation(MapScene.monsters[i].startSequence);
                    int x = dataif.readByte() * 24 + 12;
                    int y = dataif.readByte() * 24 + 24;
                    MapScene.monsters[i].setPosition(x, y);
                    // Map sprites get ids from 50 upward.
                    MapScene.monsters[i].id = 50 + i;
                    MapScene.monsters[i].onMap = true;
                    // A mode above 0 makes the sprite active. Only mode 2 is stored as its mode;
                    // every other value stores 1.
                    byte mode = dataif.readByte();
                    MapScene.monsters[i].active = (mode > 0);
                    MapScene.monsters[i].animating = true;
                    MapScene.monsters[i].mode = 1;
                    // Mode 2 gives a count of 2; every mode leaves the sprite animating, and only a
                    // mode above 0 makes it active.
                    if (mode == 2) {
                        MapScene.monsters[i].mode = mode;
                        MapScene.monsters[i].animating = true;
                    } else if (mode == 3) {
                        MapScene.monsters[i].animating = true;
                    }
                    distX = dataif.readByte();
                    // Each sprite keeps its triples in codes, three bytes per entry.
                    MapScene.monsters[i].codes = new byte[distX * 3];
                    for (int k = 0; k < distX; k++) {
                        MapScene.monsters[i].codes[k * 3] = dataif.readByte();
                        MapScene.monsters[i].codes[k * 3 + 1] = dataif.readByte();
                        MapScene.monsters[i].codes[k * 3 + 2] = dataif.readByte();
                    }
                }
            }

            // ---- 1004: script chunks ----
            while (dataif.readShort() == 1004) {
                byte chunkKey = dataif.readByte();
                short blockCount;
                // Each chunk is a key byte and a block count, followed by each block as a 2-byte
                // length and its bytes.
                byte[][] blocks = new byte[blockCount = dataif.readShort()][];
                for (i = 0; i < blockCount; i++) {
                    blocks[i] = new byte[dataif.readShort()];
                    // readFully waits for the whole block, which a single read may deliver only
                    // in part.
                    dataif.readFully(blocks[i]);
                }
                // A chunk stored under a key that already exists replaces the earlier one.
                SceneManager.chunkCache.put(Integer.toString(chunkKey), blocks);
            }

            // The script starts at block 0 of the chunk chosen by the entry's flags.
            if (found) {
                loadBlock(0);
                MapScene.state = 1;
            }
        } catch (Exception e) {
            // Any read or parse error stops loading at that point; fields already read keep their
            // new values.
            e.printStackTrace();
        } finally {
            try {
                // Closing in finally releases the stream on both success and failure; an error on
                // close is ignored.
                dataif.close();
            } catch (Exception e) {
            }
        }
    }


} // end class SceneManager
