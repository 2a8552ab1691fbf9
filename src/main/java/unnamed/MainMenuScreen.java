/*
 * Runs the title menu as a state machine on screenState: 6 is the top list of seven entries picked
 * by cursor, and 2, 3, 4, 5, 7 and 999 are the sound setting, paged help, quit confirmation, save
 * slots, scrolling about text and a promo page. keyPressed moves between states and starts or
 * loads a game by replacing MapScene.heroes and switching the canvas scene. paint draws the
 * current state inside a centred 188 by 220 panel, and update only ticks animTimer for the
 * blinking background. load runs in steps across repeated calls before any of this, and dispose
 * drops the title images and stops the music.
 */
package unnamed;

import controller.GameMIDlet;

import java.io.DataInputStream;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class MainMenuScreen extends Screen {
    /**
     * Starts at 0 and is set to 6 by load; the values used are 6 top menu, 2 sound setting, 3 help
     * pages, 4 quit confirmation, 5 save slots, 7 about text and 999 promo page.
     */
    private int screenState = 0;
    private Image[] menuImages = null;
    private Image[] gameMenuImages = null;
    private Vector helpLines = new Vector();
    /**
     * Inside the slot state: 0 while choosing a slot, 2 while asking to confirm the load.
     */
    private int subState = 0;
    /**
     * Top-menu entry from 0 to 6, wrapping at both ends; paint also passes it to drawFrameUp with
     * the text strip.
     */
    private int cursor = 0;
    private String message = "";
    private Vector aboutLines = new Vector();
    /**
     * Pixels the about text has scrolled; negative values draw as zero, which holds the text still
     * at the top.
     */
    private int scrollOffset = 0;
    private boolean quitOnConfirm = false;
    /**
     * Save slot from 0 to 2 highlighted in the slot state.
     */
    public int selectedSlot = 0;
    /**
     * Current help page, counted from 1 up to pageCount.
     */
    public int pageIndex = 0;
    public int pageCount = 0;
    /**
     * Counter for the blinking lower background; moving the cursor sets it to 120 so the image
     * shows at once, since 120 % 10 is 0.
     */
    private int animTimer = 0;
    /**
     * Each entry is wrapped to 160 pixels and appended to helpLines when help is opened.
     */
    public static String[] helpTexts = {"一个21世纪的特种兵，在一次实验意外中回到了过去，一个知道历史的人，重回到那个历史，会发生什么呢。爱情，友情，敌人，朋友，在其中他将如何周旋，他还能否回到现世，这个惊心动魄的故事由此开始，让我们同他一起踏上传奇之路，踏上找寻返回之门的路吧！！", "<操作>", "上下左右键/2468键:相应移动", "左软键:属性菜单/确定", "右软键:返回", "中键/5号键：确定"};

    public MainMenuScreen(GameCanvas canvas) {
        this.canvas = canvas;
    }

    /**
     * Called once per step until it returns true; every other call advances stage by one, so
     * images load on the first call, the about text at stage 10, and music at stage 16, which
     * returns true without advancing.
     */
    public final boolean load() {
        switch (stage) {
            case 0:
                this.animTimer = 120;
                loadImages();
                screenState = 6;
                break;

            case 10:
                aboutLines = new Vector();
                DataInputStream stream = new DataInputStream(getClass().getResourceAsStream("/about.ab"));

                try {
                    // about.ab holds a signed byte count followed by that many UTF strings; a
                    // count above 127 reads as negative and adds nothing, and each string is
                    // wrapped to the screen width less 20 and may add several lines.
                    byte count = stream.readByte();

                    for (int i = 0; i < count; ++i) {
                        GraphicsUtil.wrapTextByChar(aboutLines, stream.readUTF(), GameConfig.screenWidth - 20);
                    }

                    stream.close();
                } catch (Exception e) {
                    e.printStackTrace();
                }
                break;

            case 16:
                // Sets the track name on every pass through this stage but starts playback only
                // when soundEnabled is on and sfxEnabled is off.
                GameConfig.soundPlayer.soundName = "5.mid";
                if (!GameConfig.sfxEnabled && GameConfig.soundEnabled) {
                    GameConfig.soundPlayer.play(0, -1);
                    GameConfig.soundPlayer.start();
                }
                return true;
        }
        ++stage;


        return false;
    }

    /**
     * Loads the image drawn at the top, the blinking image near the bottom, the menu text strip
     * and the logo used by the promo page, then the two images that decorate the panel.
     */
    private final void loadImages() {
        this.menuImages = new Image[4];

        this.menuImages[0] = GraphicsUtil.loadImage("/mainmenu/bgUp.png");
        this.menuImages[1] = GraphicsUtil.loadImage("/mainmenu/bgDown.png");

        this.menuImages[2] = GraphicsUtil.loadImage("/mainmenu/text.png");

        this.menuImages[3] = GraphicsUtil.loadImage("/logo/last.png");



        this.gameMenuImages = new Image[2];

        this.gameMenuImages[0] = GraphicsUtil.loadImage("/gamemenu/gamemenu0.png");
        this.gameMenuImages[1] = GraphicsUtil.loadImage("/gamemenu/gamemenu1.png");
    }

    public final void paint(Graphics g) {
        g.setColor(0);
        g.setClip(0, 0, GameConfig.screenWidth, GameConfig.screenHeight);
        g.fillRect(0, 0, GameConfig.screenWidth, GameConfig.screenHeight);
        g.drawImage(this.menuImages[0], 0, 0, 20);
        // Visible for five ticks out of ten, e.g. animTimer 120 to 124 draws it and 125 to 129
        // does not.
        if (this.animTimer % 10 < 5)
            g.drawImage(this.menuImages[1], 54, GameConfig.screenHeight - 54, 20);
        GraphicsUtil.drawFrameUp(g, this.menuImages[2], cursor, 80, GameConfig.screenHeight - 50, 81, 17);

        // Shifts the origin so panel coordinates start 94 pixels left of and 107 above the screen
        // centre; the shift back at the end uses the same numbers, and both skip the promo page,
        // which draws in screen coordinates.
        if (screenState != 999)
            g.translate(GameConfig.screenCenterX - 94, GameConfig.screenCenterY - 107);

        // The top menu draws only the background and text strip; every other state gets the
        // bordered panel first.
        if (screenState != 6) {
            g.setClip(0, 0, 188, 220);
            g.setColor(0);
            g.fillRect(2, 2, 187, 218);
            g.setColor(16759406);
            g.drawRect(3, 3, 182, 214);
            g.drawRect(4, 4, 180, 212);
            g.setColor(3745332);
            g.fillRect(7, 7, 176, 208);
            g.drawImage(this.gameMenuImages[0], 0, 0, 20);
            GraphicsUtil.drawRegionCopy(g, this.gameMenuImages[1], 0, 0, 11, 13, 177, 0, 3);
            g.drawImage(this.gameMenuImages[1], 1, 206, 20);
            GraphicsUtil.drawRegionCopy(g, this.gameMenuImages[1], 0, 0, 11, 13, 177, 206, 2);
            g.setFont(GraphicsUtil.font);
            switch (screenState) {
                case 2:
                    g.setColor(16777215);
                    // Anchor 17 centres text horizontally on x with its top at y; 36 and 40 below
                    // pin labels to the bottom-left and bottom-right.
                    g.drawString("游戏设置", 88, 10, 17);
                    g.drawString("声音:" + (GameConfig.soundEnabled ? "开" : "关"), 88, 100, 17);
                    break;
                case 3:
                    g.setColor(16777215);
                    g.drawString("游戏帮助", 88, 10, 17);

                    for (int i = 0; i < 8 && (pageIndex - 1 << 3) + i < helpLines.size(); ++i) {
                        g.drawString((String) helpLines.elementAt((pageIndex - 1 << 3) + i), 15, 30 + i * 20, 20);
                    }

                    g.drawString(pageIndex + "/" + pageCount, 88, 190, 17);
                    break;


                case 4:
                    g.setColor(16777215);
                    g.drawString("是否退出游戏", 95, 70, 17);
                    g.drawString("是", 10, 206, 36);
                    g.drawString("否", 174, 206, 40);
                    break;

                case 5:
                    for (int i = 0; i < 3; ++i) {
                        // Slots with no loaded name draw only their frame; rows are 63 pixels
                        // apart, so slot 2 sits at y 142.
                        if (GameConfig.slotTable[i][0] != null) {
                            g.setColor(16246106);
                            g.drawString(GameConfig.slotTable[i][0], 94, 16 + i * 63, 17);
                            g.drawString(GameConfig.slotTable[i][1], 94, 35 + i * 63, 17);
                            g.drawString(GameConfig.slotTable[i][2], 94, 54 + i * 63, 17);
                        }

                        g.setColor(10047029);
                        g.drawRect(16, 16 + i * 63 - 3, 156, 60);
                    }

                    // Three nested rectangles in different colours highlight the chosen slot; any
                    // other subState shows the message box instead.
                    if (subState == 0) {
                        g.setColor(7222802);
                        g.drawRect(14, 16 + selectedSlot * 63 - 5, 160, 64);
                        g.setColor(16246106);
                        g.drawRect(15, 16 + selectedSlot * 63 - 4, 158, 62);
                        g.setColor(10047029);
                        g.drawRect(16, 16 + selectedSlot * 63 - 3, 156, 60);
                    } else {
                        GraphicsUtil.drawInsetBox(g, 9264158, 0, 16246106, 6, 85, 176, 30);
                        g.setColor(16777215);
                        g.drawString(message, 94, 90, 17);
                    }
                    break;

                case 7:
                    g.setColor(16777215);
                    g.drawString("游戏关于", 88, 10, 17);

                    for (int i = 0; i < aboutLines.size(); ++i) {
                        // Lines sit 20 pixels apart and move up by scrollOffset once it is
                        // positive.
                        g.drawString((String) aboutLines.elementAt(i), 10,
                                30 + i * 20 - (scrollOffset < 0 ? 0 : scrollOffset), 0);
                    }


                    // Auto-scroll the about text when it does not fit, wrapping around after the last line
                    if (aboutLines.size() * 20 > 190) {
                        // The scroll advances once per paint; with 12 lines (240 pixels) it runs
                        // up to 240, restarts at -20, and the 21 paints from -20 to 0 all draw
                        // unshifted as a pause.
                        ++scrollOffset;
                        if (scrollOffset > aboutLines.size() * 20)
                            scrollOffset = -20;
                    }
                    break;




                // The panel is painted first, but this state resets the clip to the whole screen
                // and fills it black, so only the promo text and logo remain.
                case 999:
                    g.setColor(0);
                    g.setClip(0, 0, GameConfig.screenWidth, GameConfig.screenHeight);
                    g.fillRect(0, 0, GameConfig.screenWidth, GameConfig.screenHeight);
                    g.setColor(-1);
                    g.drawImage(this.menuImages[3], GameConfig.screenCenterX, GameConfig.screenCenterY, 3);
                    g.drawString("更多精彩游戏", GameConfig.screenCenterX, GameConfig.screenCenterY - GraphicsUtil.font.getHeight(), 33);
                    g.drawString("尽在游戏频道", GameConfig.screenCenterX, GameConfig.screenCenterY - (GraphicsUtil.font.getHeight() >> 1), 17);
                    g.drawString("gamechannel.example", GameConfig.screenCenterX, GameConfig.screenCenterY + GraphicsUtil.font.getHeight(), 17);
                    g.drawString("联网并退出游戏", GameConfig.screenCenterX, GameConfig.screenCenterY + GraphicsUtil.font.getHeight() * 2 + (GraphicsUtil.font.getHeight() >> 1), 17);
                    g.drawString("确定", 0, GameConfig.screenHeight, 36);
                    g.drawString(quitOnConfirm ? "退出" : "返回", GameConfig.screenWidth, GameConfig.screenHeight, 40);
                    break;
                default:
                    break;
            }
        }

        if (screenState != 999)
            g.translate(-GameConfig.screenCenterX + 94, -GameConfig.screenCenterY + 107);
    }


    /**
     * Wrapping past 100000 keeps the counter bounded; the blink test only uses it modulo 10.
     */
    public final void update() {
        if (++animTimer > 100000)
            animTimer = 0;
    }

    /**
     * Dispatches on screenState, then on the key as KeyState.normalize maps it: -7 backs out of
     * each state except the top menu, -6 and -5 confirm, and -1 to -4 move the selection or page.
     */
    public final void keyPressed(int key) {
        switch (screenState) {
            case 2:
                switch (KeyState.normalize(key)) {
                    case -7:
                        screenState = 6;
                        break;

                    case -6:
                    case -5:
                        // Toggling starts or stops playback immediately rather than waiting for
                        // the next load.
                        GameConfig.soundEnabled = !GameConfig.soundEnabled;
                        if (GameConfig.soundEnabled) {
                            GameConfig.soundPlayer.play(0, -1);
                            GameConfig.soundPlayer.start();
                        } else

                            GameConfig.soundPlayer.stop();
                        break;
                }

                break;
            case 3:
                switch (KeyState.normalize(key)) {
                    case -4:
                        ++pageIndex;
                        // Page moves clamp to the range 1 to pageCount instead of wrapping.
                        pageIndex = pageIndex > pageCount ? pageCount : pageIndex;
                        break;
                    case -3:
                        --pageIndex;
                        pageIndex = pageIndex < 1 ? 1 : pageIndex;
                        break;
                    case -7:
                        screenState = 6;
                        --pageIndex;
                        pageIndex = pageIndex < 1 ? 1 : pageIndex;
                        break;
                }

                break;
            case 4:
                switch (KeyState.normalize(key)) {
                    case -7:
                        screenState = 6;
                        break;
                    case -6:
                        // Entering the promo from quit confirm sets quitOnConfirm. With it set,
                        // the right softkey labelled 退出 stops the canvas instead of returning to
                        // the menu. The "more games" entry clears it.
                        quitOnConfirm = true;
                        screenState = 999;
                        break;
                }

                break;
            case 5:
                switch (subState) {
                    case 0:
                        switch (KeyState.normalize(key)) {
                            case -7:
                                selectedSlot = 0;
                                screenState = 6;
                                break;
                            case -6:
                            case -5:
                                // Slots still marked 无记录 cannot be opened; confirm does nothing
                                // there.
                                if (!GameConfig.slotTable[selectedSlot][0].equals("无记录")) {
                                    message = "是否读取记录";
                                    subState = 2;
                                }
                                break;
                            case -2:
                                ++selectedSlot;
                                // Slot selection wraps: down from slot 2 returns to 0, up from 0
                                // goes to 2.
                                selectedSlot = selectedSlot > 2 ? 0 : selectedSlot;
                                break;
                            case -1:
                                --selectedSlot;
                                selectedSlot = selectedSlot < 0 ? 2 : selectedSlot;
                                break;
                        }

                        break;

                    case 2:
                        switch (KeyState.normalize(key)) {
                            case -7:
                                subState = 0;
                                break;
                            case -6:
                            case -5:
                                // The old party is released entry by entry before the array is
                                // dropped, which expects all three entries to be present whenever
                                // the array exists.
                                if (MapScene.heroes != null) {
                                    MapScene.heroes[0].release();
                                    MapScene.heroes[0] = null;

                                    MapScene.heroes[1].release();
                                    MapScene.heroes[1] = null;
                                    MapScene.heroes[2].release();
                                    MapScene.heroes[2] = null;

                                    MapScene.heroes = null;
                                }

                                // The heroes are rebuilt without initStats; recordToLoad becomes
                                // slot + 2, the record number SaveManager uses for that slot, e.g.
                                // slot 1 is record 3.
                                MapScene.heroes = new Hero[3];
                                MapScene.heroes[0] = new Hero("hero01", 0, 0);
                                MapScene.heroes[1] = new Hero("hero02", 0, 1);
                                MapScene.heroes[2] = new Hero("hero03", 0, 2);

                                GameConfig.recordToLoad = selectedSlot + 2;

                                GameMIDlet.canvas.switchScene(4);
                                break;
                        }

                        break;
                }

                break;
            case 6:
                switch (KeyState.normalize(key)) {
                    case -6:
                    case -5:


                        // Entries map as 0 new game, 1 promo page, 2 save slots, 3 help, 4 sound
                        // setting, 5 about and 6 quit confirmation.
                        switch (cursor) {
                            case 0:
                                if (MapScene.heroes != null) {
                                    MapScene.heroes[0].release();
                                    MapScene.heroes[0] = null;

                                    MapScene.heroes[1].release();
                                    MapScene.heroes[1] = null;
                                    MapScene.heroes[2].release();
                                    MapScene.heroes[2] = null;

                                    MapScene.heroes = null;
                                }

                                // Starting a new game rebuilds the party with fresh stats, pauses
                                // each hero, and resets menu items and global progress before
                                // switching to the intro (scene 7), which leads on to the map.
                                MapScene.heroes = new Hero[3];
                                MapScene.heroes[0] = new Hero("hero01", 0, 0);
                                MapScene.heroes[1] = new Hero("hero02", 0, 1);
                                MapScene.heroes[2] = new Hero("hero03", 0, 2);
                                MapScene.heroes[0].initStats();
                                MapScene.heroes[1].initStats();
                                MapScene.heroes[2].initStats();

                                MapScene.heroes[0].animating = true;
                                MapScene.heroes[1].animating = true;
                                MapScene.heroes[2].animating = true;
                                MapScene.loadMissionFlags();
                                GameMenu.itemCount = 0;
                                GameMenu.reset();
                                GameConfig.recordToLoad = 0;
                                GameConfig.mapNumber = 2;
                                GameConfig.entryPoint = 1;
                                this.canvas.switchScene(7);
                                break;
                            case 2:
                                subState = 0;
                                screenState = 5;
                                break;
                            case 3:
                                int idx;
                                // Help lines are rebuilt on each opening, so reopening does not
                                // append them twice.
                                helpLines.removeAllElements();

                                for (idx = 0; idx < helpTexts.length; ++idx) {
                                    GraphicsUtil.wrapTextMode(helpLines, helpTexts[idx], 160, 0);
                                }

                                pageIndex = 1;
                                // Eight lines a page: 16 lines give 2 pages and 17 give 3.
                                pageCount = (helpLines.size() + 7) / 8;
                                screenState = 3;
                                break;
                            case 4:
                                screenState = 2;
                                break;
                            case 5:
                                screenState = 7;
                                break;
                            case 6:
                                screenState = 4;
                                break;
                            case 1:
                                quitOnConfirm = false;
                                screenState = 999;
                        }
                        break;

                    case -4:
                    case -2:
                        animTimer = 120;
                        ++cursor;
                        // The cursor wraps from 6 to 0 and, below, from 0 to 6.
                        cursor = cursor > 6 ? 0 : cursor;
                        break;

                    case -3:
                    case -1:
                        animTimer = 120;
                        --cursor;
                        cursor = cursor < 0 ? 6 : cursor;
                }

                break;
            case 7:
                switch (KeyState.normalize(key)) {
                    case -7:
                        screenState = 6;
                }

                break;

            case 999:
                // This state compares the raw key code rather than the normalized one.
                switch (key) {
                    case -7:
                        if (quitOnConfirm)
                            canvas.stop();
                        else
                            screenState = 6;
                        break;
                    case -6:
                        // Confirm opens the website and then stops the canvas, whichever way the
                        // page was entered.
                        canvas.openWebsite();
                        canvas.stop();
                }
        }

    }


    public final void keyReleased(int i) {
    }


    /**
     * Clears the menuImages entries and the array, then stops the music.
     */
    public final void dispose() {
        for (int i = 0; i < menuImages.length; ++i) {
            menuImages[i] = null;
        }

        menuImages = null;
        GameConfig.soundPlayer.stop();
    }

    /**
     * Resuming while on the promo page lands on the top menu instead.
     */
    public final void resume() {
        if (screenState == 999)
            screenState = 6;
    }
}
