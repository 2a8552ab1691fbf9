/*
 * Runs a whack-a-mole minigame on a 3x3 grid of holes as a Scene with four sub-states: a start
 * prompt, play, a results panel and a paged help box. After load() builds a mole, a pickaxe and a
 * flying-ore animation for each slot and loads the images, update() advances play each frame. It
 * counts down time, spawns moles through a difficulty-weighted roll, and steps each slot's mole,
 * pickaxe and ore state machines. onKey() turns digit keys 1-9 into swings on the matching slot.
 * paint() draws the backdrop, the state-specific content and then the bottom panel, reading the
 * same per-slot arrays and counters that update() and onKey() write. Leaving the results state
 * adds the ore counts, money and proficiency gain to Hero and GameMenu, tells MapScene to resume,
 * and releases every resource.
 */
package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * The sub-state in state selects what paint(), update() and onKey() do, and every transition is a
 * plain assignment to it. Keys move it from 0 to 1 or 3, play moves from 1 to 2 when time runs out
 * or on -7, and help returns from 3 to 0.
 */
public final class MoleGameScreen extends Scene
{

    /** 当前子状态（0=准备界面 1=游戏进行中 2=结算界面 3=帮助界面） */
    public int state;
    /**
     * Per-slot animations indexed 0-8 like moleX and moleY. A mole's animIndex doubles as its
     * state: 0-8 rising (one per type), 9-17 waiting above ground, 18-20 struck, 21 leaving
     * unstruck, and 22 the penalty after a type 8 mole is left alone.
     */
    private Animation[] moleSprites;
    /**
     * Pickaxe per slot. Animation 23 is the swing and 24 the follow-through after a hit;
     * drawMoles() draws it 60 pixels right of and 50 up from the hole.
     */
    private Animation[] hammerSprites;
    /**
     * Flying ore per slot, using animations 25-31 for types 0-6. It starts at the hole, and
     * update() then moves its own posX and posY.
     */
    private Animation[] effectSprites;
    private Image background;
    /**
     * Activity flags parallel the three sprite arrays; only flagged entries are drawn and stepped.
     */
    private boolean[] moleActive;
    private boolean[] hammerActive;
    private boolean[] effectActive;
    /**
     * Set when a type 8 mole finishes its wait unstruck, and cleared once flashFrame passes 4.
     */
    private boolean hitFlash;
    /**
     * Cap on moles on screen at once, raised to 2 below 40 time units and to 3 below 20.
     */
    private int maxActiveMoles = 1;
    /** 难度等级（1-5），由熟练度决定 */
    private int difficulty;
    /** 当前关卡游戏得分 */
    private int score;
    /** 熟练度，决定难度等级 */
    private int level;
    /** 当前场上活跃地鼠数量 */
    private int activeMoleCount;
    /** 9个槽位的屏幕X坐标 */
    private int moleX[] = {38, 120, 199, 28, 121, 209, 37, 120, 200};
    /** 9个槽位的屏幕Y坐标 */
    private int moleY[] = {99, 86, 93, 151, 145, 145, 203, 208, 200};
    /** 各槽位的状态计时器 */
    private int stateTimers[] = {0, 0, 0, 0, 0, 0, 0, 0, 0};
    /**
     * Overlay colors for flash frames 2 and 4. The index is (flashFrame >> 1) - 1, which gives 0
     * and then 1.
     */
    private int flashColors[] = {0x0FF00000, 0x990000};
    private int flashFrame;
    /** 通用帧计数器，也用于递减剩余时间 */
    private int tick;
    /** 产生地鼠的间隔（帧数），默认15 → 每15帧产生一只 */
    private int spawnInterval = 15;
    /** 剩余游戏时间，初始60，归零时游戏自动结束 */
    private int timeLeft = 60;
    /**
     * Green component of the time bar's color, lowered by 5 per time unit so the bar shifts from
     * yellow toward red. Starting at 255, it reaches 0 after 51 units.
     */
    private int barGreen = 255;
    /**
     * 玩家获得的各类矿石数量（索引0-5），索引6按金钱结算
     */
    private int earnedCounts[] = {0, 0, 0, 0, 0, 0, 0};
    /**
     * Shared images: 0 and 1 are corner ornaments, 2 is a grid of 16-pixel ore cells, 3 and 4 are
     * the proficiency bar's pieces and fill, 5 holds the digit glyphs, and 6 supplies a 5x7 piece
     * drawn between the two numbers.
     */
    private Image icons[] = new Image[7];
    /**
     * While true, update() skips all play logic and onKey() accepts only the soft keys.
     */
    private boolean paused;

    /**
     * Raw help paragraphs, one per rule; initLevel() wraps them into helpLines.
     */
    private String[] helpTexts;
    /** 帮助文本折行后的行列表 */
    private Vector helpLines;
    /** 当前查看的帮助页码（从1开始） */
    private int helpPage;
    /** 帮助文本总页数 */
    private int helpPageCount;

    /**
     * Only stores the proficiency value. load() builds the arrays, difficulty and images later, so
     * it must run before the first paint() or update().
     */
    public MoleGameScreen(int level)
    {
        // 帮助文本
        helpTexts = new String[]{
            "1、键盘上1~9键的位置对应屏幕中9个地鼠洞，*号键帮助，左软键暂停游戏，右软键退出游戏。",
            "2、当公地鼠用头顶出矿石的时候按对应数字键用铁镐击打地鼠便可获得矿石。",
            "3、游戏过程中如打到母地鼠会扣除相应积分。",
            "4、没有在第一时间内杀死毒蛇会被毒蛇咬伤，缩短相应的游戏时间。",
            "5、熟练度越高出现高品质矿石的几率就越高。",
            "6、获得的矿石除了可以贩卖之外还可用于打造材料。"};
        // Must exist before load(), because initLevel() clears and refills it.
        helpLines = new Vector();
        helpPage = 1;
        helpPageCount = 0;
        this.level = level;
    }

    public final void load()
    {
        // Both steps must finish before the first paint(): drawBackground() reads background and
        // icons, and drawMoles() reads the sprite and flag arrays.
        initLevel();
        loadImages();
    }

    /** 初始化地鼠动画、难度和帮助文本 */
    private void initLevel()
    {
        moleSprites = new Animation[9];
        hammerSprites = new Animation[9];
        effectSprites = new Animation[9];
        moleActive = new boolean[9];
        hammerActive = new boolean[9];
        effectActive = new boolean[9];
        // Each slot gets three separate Animation instances from the same resource, so a mole, its
        // pickaxe and its ore advance frames independently. Pickaxes start on swing animation 23.
        for(int i = 0; i < 9; i++)
        {
            moleSprites[i] = new Animation("dadishu", 0);
            hammerSprites[i] = new Animation("dadishu", 0);
            effectSprites[i] = new Animation("dadishu", 0);
            hammerSprites[i].setAnimation(23);
            moleActive[i] = false;
            hammerActive[i] = false;
            effectActive[i] = false;
        }

        // Proficiency maps to difficulty in bands of 20: level 45 gives 3, and anything from 80 up
        // gives 5. Difficulty selects both the spawn table and the penalty for type 7.
        if(level < 20) difficulty = 1;
        else if(level < 40) difficulty = 2;
        else if(level < 60) difficulty = 3;
        else if(level < 80) difficulty = 4;
        else difficulty = 5;

        // 帮助信息
        helpLines.removeAllElements();
        // Each paragraph is appended to helpLines as wrapped lines, passing 160 as the wrap limit.
        for(int i = 0; i < helpTexts.length; i++)
            GraphicsUtil.wrapTextByChar(helpLines, helpTexts[i], 160);
        // Eight lines per page, e.g. 13 wrapped lines give (13 + 7) / 8 = 2 pages.
        helpPageCount = (helpLines.size() + 7) / 8;
    }

    private void loadImages()
    {
        // Images are loaded once per scene and dropped by releaseResources().
        background = GraphicsUtil.loadImage("/smallgame/SG1BackGround.png");
        icons[0] = GraphicsUtil.loadImage("/gamemenu/gamemenu0.png");
        icons[1] = GraphicsUtil.loadImage("/gamemenu/gamemenu1.png");
        icons[2] = GraphicsUtil.loadImage("/gamemenu/gamemenu27.png");
        icons[3] = GraphicsUtil.loadImage("/gamemenu/gamemenu6.png");
        icons[4] = GraphicsUtil.loadImage("/gamemenu/gamemenu7.png");
        icons[5] = GraphicsUtil.loadImage("/gamemenu/gamemenu5.png");
        icons[6] = GraphicsUtil.loadImage("/gamemenu/gamemenu8.png");
    }

    public final void paint(Graphics g)
    {
        // Background and frame are drawn in every sub-state. drawPanel() comes last so the bottom
        // panel and the results box sit on top.
        drawBackground(g);
        switch(state)
        {
        case 1: // 游戏中
            drawMoles(g);
            break;

        case 3: // 帮助界面
            // Centers the 172x208 help box by translating by half the spare width and height. This
            // translate and the extra -1 shift must be undone by the two translates at the end, or
            // all later drawing is offset.
            g.translate(-1, -1);
            g.translate(GameConfig.screenWidth - 172 >> 1, GameConfig.screenHeight - 208 >> 1);
            // 边框框体
            g.setColor(0x392634);
            g.fillRect(2, 2, 171, 207);
            g.setColor(0);
            g.drawLine(2, 2, 172, 2);
            g.drawLine(2, 5, 172, 5);
            g.setColor(0xFFBA6E);
            g.fillRect(2, 3, 170, 2);
            g.setColor(0);
            g.drawLine(2, 205, 172, 205);
            g.drawLine(2, 208, 172, 208);
            g.setColor(0xFFBA6E);
            g.fillRect(2, 206, 170, 2);
            g.setColor(0);
            g.drawLine(2, 5, 2, 205);
            g.drawLine(5, 5, 5, 205);
            g.setColor(0xFFBA6E);
            g.fillRect(3, 5, 2, 200);
            g.setColor(0);
            g.drawLine(169, 5, 169, 205);
            g.drawLine(172, 5, 172, 205);
            g.setColor(0xFFBA6E);
            g.fillRect(170, 5, 2, 200);
            // 四角装饰
            g.drawImage(icons[0], 1, 1, 0);
            g.drawImage(icons[1], 1, 209, 36);
            GraphicsUtil.drawRegionCopy(g, icons[1], 0, 0, icons[1].getWidth(), icons[1].getHeight(), 
                    173 - icons[1].getWidth(), 209 - icons[1].getHeight(), 2);
            GraphicsUtil.drawRegionCopy(g, icons[1], 0, 0, icons[1].getWidth(), icons[1].getHeight(), 
                    173 - icons[1].getWidth(), 1, 3);
            g.setClip(0, 0, GameConfig.screenWidth, GameConfig.screenHeight);
            // 标题和内容
            g.drawString("游戏帮助", 86, 7, 17);
            // Page p shows lines (p-1)*8 through (p-1)*8+7 and stops early on the last page. For
            // example, page 2 of 13 lines shows indices 8-12 at y 27, 47, 67, 87 and 107.
            for(int line = 0; line < 8 && (helpPage - 1 << 3) + line < helpLines.size(); line++)
                g.drawString((String)helpLines.elementAt((helpPage - 1 << 3) + line), 10, 27 + line * 20, 20);
            // 页次
            g.drawString(new StringBuffer().append(helpPage).append("/").append(helpPageCount).toString(), 86, 187, 17);
            // Undoes both translations in reverse order, so drawPanel() draws in screen
            // coordinates.
            g.translate(-(GameConfig.screenWidth - 172 >> 1), -(GameConfig.screenHeight - 208 >> 1));
            g.translate(1, 1);
            break;

        // The start and results screens have no game-area content; drawPanel() draws all their
        // text.
        case 0: // 准备界面（显示控制提示）
        case 2: // 结算界面
            break;
        }
        drawPanel(g);
    }

    private void drawBackground(Graphics g)
    {
        // The clip is reset first because drawPanel() ends the previous frame with a narrower clip
        // still set.
        g.setClip(0, 0, GameConfig.screenWidth, GameConfig.screenHeight);
        g.drawImage(background, 0, 0, Graphics.TOP | Graphics.LEFT);
        // 底部状态区域
        g.setColor(0x392634);
        // The bottom panel fills the last 98 pixels of the screen. The fixed y values 221-224
        // below line up with this only when screenHeight is 320.
        g.fillRect(0, GameConfig.screenHeight - 98, GameConfig.screenWidth, 98);
        g.setColor(0);
        g.drawLine(0, 221, GameConfig.screenWidth, 221);
        g.drawLine(0, 224, GameConfig.screenWidth, 224);
        g.setColor(0xFFBA6E);
        g.fillRect(0, 222, GameConfig.screenWidth, 2);
        // 底部边框
        g.setColor(0);
        g.drawLine(0, GameConfig.screenHeight - 5, GameConfig.screenWidth, GameConfig.screenHeight - 5);
        g.drawLine(0, GameConfig.screenHeight - 2, GameConfig.screenWidth, GameConfig.screenHeight - 2);
        g.setColor(0xFFBA6E);
        g.fillRect(0, GameConfig.screenHeight - 4, GameConfig.screenWidth, 2);
        g.setColor(0);
        g.drawLine(1, 222, 1, GameConfig.screenHeight - 1);
        g.drawLine(4, 222, 4, GameConfig.screenHeight - 1);
        g.setColor(0xFFBA6E);
        g.fillRect(2, 222, 2, 96);
        g.setColor(0);
        g.drawLine(GameConfig.screenWidth - 4, 222, GameConfig.screenWidth - 4, GameConfig.screenHeight - 1);
        g.drawLine(GameConfig.screenWidth - 1, 222, GameConfig.screenWidth - 1, GameConfig.screenHeight - 1);
        g.setColor(0xFFBA6E);
        g.fillRect(GameConfig.screenWidth - 3, 222, 2, 96);
        // 四角装饰
        g.drawImage(icons[0], -1, 220, 0);
        g.drawImage(icons[1], 0, GameConfig.screenHeight, 36);
        GraphicsUtil.drawRegionCopy(g, icons[1], 0, 0, icons[1].getWidth(), icons[1].getHeight(), 
                GameConfig.screenWidth - icons[1].getWidth(), GameConfig.screenHeight - icons[1].getHeight(), 2);
        GraphicsUtil.drawRegionCopy(g, icons[1], 0, 0, icons[1].getWidth(), icons[1].getHeight(), 
                GameConfig.screenWidth - icons[1].getWidth(), 220, 3);
    }

    private void drawPanel(Graphics g)
    {
        // py is the top of the panel text area, 8 pixels above the background image's bottom edge;
        // every panel clip below starts at it.
        int py = background.getHeight() - 8;
        switch(state)
        {
        // The prompt lines are ordered on screen by their lineHeight multiple, not by statement
        // order, so they read start, help, then exit.
        case 0:
            g.setClip(0, py, GameConfig.screenWidth, GameConfig.screenHeight - py);
            g.setColor(0xEAFCF3);
            g.drawString("请按键选择", GameConfig.screenCenterX, py + 5, 17);
            g.drawString("左软键：开始游戏", GameConfig.screenCenterX, py + 5 + GraphicsUtil.lineHeight * 1, 17);
            g.drawString("右软键：退出游戏", GameConfig.screenCenterX, py + 5 + GraphicsUtil.lineHeight * 3, 17);
            g.drawString("*号键：游戏帮助", GameConfig.screenCenterX, py + 5 + GraphicsUtil.lineHeight * 2, 17);
            break;
            
        case 1: // 游戏中 HUD：底部显示矿石获取数量、熟练度和时间条
            g.setColor(0xFFECBA);
            // 6种矿石的获得数量
            for(int i = 0; i < 6; i++)
            {
                // Ore counts sit in a 3x2 grid, 60 pixels apart across and 25 down. The clip cuts
                // one 16x16 cell from icons[2], drawn shifted left by i*16 and up by 32. For
                // example, i = 4 clips at (80, 285) and draws the sheet at (16, 253).
                g.setClip(20 + i % 3 * 60, 260 + i / 3 * 25, 16, 16);
                g.drawImage(icons[2], 20 + i % 3 * 60 - i * 16, 260 + i / 3 * 25 - 32, 0);
                // The panel clip is restored before each number, because the cell clip would hide
                // it.
                g.setClip(0, py, GameConfig.screenWidth, GameConfig.screenHeight - py);
                g.drawString(new StringBuffer().append("").append(earnedCounts[i]).toString(), 20 + i % 3 * 60 + 18, 260 + i / 3 * 25, 0);
            }
            g.setClip(0, py, GameConfig.screenWidth, GameConfig.screenHeight - py);
            g.drawString("熟练度", 20, GameConfig.screenHeight - 90, 0);
            // The proficiency frame is drawn in clipped pieces: a 23-wide left end, three 20-wide
            // middle pieces taken from x 20 of icons[3], and a right end anchored at x 186 with
            // anchor 24 (TOP|RIGHT).
            g.setClip(80, GameConfig.screenHeight - 80, 23, 100);
            g.drawImage(icons[3], 80, GameConfig.screenHeight - 80, 0);
            for(int j = 0; j < 3; j++)
            {
                g.setClip(103 + j * 20, GameConfig.screenHeight - 80, 20, 100);
                g.drawImage(icons[3], 103 + j * 20 - 20, GameConfig.screenHeight - 80, 0);
            }
            g.setClip(163, GameConfig.screenHeight - 80, 23, 100);
            g.drawImage(icons[3], 186, GameConfig.screenHeight - 80, 24);
            // The fill is clipped to level pixels wide from x 83, so bar length equals proficiency
            // directly (45 shows 45 pixels). The fill image is drawn at both x 83 and x 133 to
            // extend it.
            g.setClip(83, GameConfig.screenHeight - 80 + 3, level, 2);
            g.drawImage(icons[4], 83, GameConfig.screenHeight - 80 + 3 - 6, 0);
            g.drawImage(icons[4], 133, GameConfig.screenHeight - 80 + 3 - 6, 0);
            // Proficiency is right-aligned to end at x 130 and 100 is left-aligned from x 135. The
            // 5x7 window at x 130 shows icons[6] from its x offset 40 between the two numbers.
            GraphicsUtil.drawDigitsRight(g, icons[5], 130, GameConfig.screenHeight - 80 - 5, 5, 7, GraphicsUtil.digitCount(level), level);
            GraphicsUtil.drawDigitsLeft(g, icons[5], 135, GameConfig.screenHeight - 80 - 5, 5, 7, 3, 100);
            g.setClip(130, GameConfig.screenHeight - 80 - 5, 5, 7);
            g.drawImage(icons[6], 90, GameConfig.screenHeight - 80 - 5, 0);
            g.setClip(0, py, GameConfig.screenWidth, GameConfig.screenHeight - py);
            g.setColor(0);
            // Drawn twice, first black one pixel down and right, then yellow, forming a drop
            // shadow; anchor 40 is BOTTOM|RIGHT.
            g.drawString("时间", GameConfig.screenWidth - 9, GameConfig.screenHeight - 4, 40);
            g.setColor(0xFFE900);
            g.drawString("时间", GameConfig.screenWidth - 10, GameConfig.screenHeight - 5, 40);
            // 时间进度条，颜色随时间由黄变红
            g.setColor(0x547E86);
            g.drawRect(GameConfig.screenWidth - 36, py + 11, 23, 63);
            g.setColor(0); 
            g.drawRect(GameConfig.screenWidth - 35, py + 12, 21, 61);
            g.setColor(0x000033);
            g.fillRect(GameConfig.screenWidth - 34, py + 13, 20, 60);
            g.setColor(0xff, barGreen, 0);
            // The bar is timeLeft pixels tall inside a 60-pixel well and fills from the bottom. At
            // 45 units its top starts 15 pixels below the well's top.
            g.fillRect(GameConfig.screenWidth - 34, py + 13 + 60 - timeLeft, 20, timeLeft);
            break;
            
        case 2: // 结算界面
            // Centers the results box. Money is earnedCounts[6] * 50, so 3 gives 150, and the
            // proficiency gain shown is score / 40 + 1, so a score of 85 shows 3. Both figures
            // match what update() and onKey() commit, and the translate at the end must mirror
            // this one.
            g.translate(GameConfig.screenCenterX - 94, GameConfig.screenCenterY - 107);
            g.setColor(0);
            g.fillRect(2, 2, 187, 218);
            g.setColor(0xFFBA6E);
            g.drawRect(3, 3, 182, 214);
            g.drawRect(4, 4, 180, 212);
            g.setColor(0x392634);
            g.fillRect(7, 7, 176, 208);
            g.setClip(0, 0, GameConfig.screenWidth, GameConfig.screenHeight);
            g.drawImage(icons[0], 0, 0, 20);
            GraphicsUtil.drawRegionCopy(g, icons[1], 0, 0, 11, 13, 177, 0, 3);
            g.drawImage(icons[1], 1, 206, 20);
            GraphicsUtil.drawRegionCopy(g, icons[1], 0, 0, 11, 13, 177, 206, 2);
            // 获得矿石数量
            for(int l = 0; l < 6; l++)
            {
                // Ore cell l labels each count row; rows are 20 pixels apart starting at y 5.
                GraphicsUtil.drawFrameOffset(g, icons[2], 2, l, 20, 5 + 20 * l, 16, 16);
                g.setClip(0, 0, GameConfig.screenWidth, GameConfig.screenHeight);
                g.setColor(0xFFFFFF);
                g.drawString(new StringBuffer().append("获得").append(earnedCounts[l]).append("个").toString(), 40, 5 + 20 * l, 20);
            }
            // 获得金钱
            g.drawString(new StringBuffer().append("获得金钱").append(earnedCounts[6] * 50).toString(), 40, 125, 20);
            // 获得熟练度
            g.drawString(new StringBuffer().append("获得熟练度").append((score / 40) + 1).toString(), 40, 145, 20);
            g.translate(-GameConfig.screenCenterX + 94, -GameConfig.screenCenterY + 107);
            break;
            
        case 3: // 帮助界面
            break;
            
        default:
            break;
        }
    }

    /** 绘制地鼠、铁镐、飞行的矿石和受伤闪屏 */
    private void drawMoles(Graphics g)
    {
        // Three separate passes make every pickaxe draw over every mole, and every flying ore over
        // both.
        for(int i = 0; i < 9; i++)
        {
            if(moleActive[i])
                moleSprites[i].drawAt(g, moleX[i], moleY[i]);
        }
        for(int i = 0; i < 9; i++)
        {
            if(hammerActive[i])
                hammerSprites[i].drawAt(g, moleX[i] + 60, moleY[i] - 50);
        }
        for(int i = 0; i < 9; i++)
        {
            if(effectActive[i])
                effectSprites[i].drawAt(g, effectSprites[i].posX, effectSprites[i].posY - 55);
        }
        // Only even flashFrame values draw. update() has already raised flashFrame to 1 in the
        // same update that sets hitFlash, so the overlay draws at 2 with flashColors[0] and at 4
        // with flashColors[1].
        if(hitFlash && flashFrame % 2 == 0)
        {
            // The overlay covers only the play area, stopping 10 pixels short of the background's
            // bottom.
            g.setClip(0, 0, GameConfig.screenWidth, background.getHeight() - 10);
            g.setColor(flashColors[(flashFrame >> 1) - 1]);
            g.fillRect(0, 0, GameConfig.screenWidth, background.getHeight() - 10);
        }
    }

    /**
     * 游戏主循环
     * 每帧递增tick，每10帧减少剩余时间
     * 每spawnInterval帧尝试产生一只地鼠：随机选槽位，按出现概率选类型，若槽位空闲则激活
     * 处理各地鼠、铁镐、特效的动画状态
     * 时间耗尽时进入结算状态
     */
    public final void update()
    {
        switch(state)
        {
        case 0: // 准备界面无需更新
            return;

        case 1: // 游戏中
            if(!paused)
            {
            	// 时间归零→结算
                if(timeLeft <= 0) 
                {
                    state = 2;
                    tick = 0;
                    return;
                }
                
                // 帧计数
                if(++tick > 100000) 
                {
                    tick = 0;
                }
                // One time unit passes per 10 updates, so the starting 60 lasts 600 updates.
                if(tick % 10 == 9)
                {
                    timeLeft--;
                    // Pacing only tightens: timeLeft only falls, and nothing restores the starting
                    // cap of 1 and interval of 15.
                    if(timeLeft < 20)
                    {
                        maxActiveMoles = 3;
                        spawnInterval = 5; // Fast spawn
                    }
                    else if(timeLeft < 40)
                    {
                        maxActiveMoles = 2;
                        spawnInterval = 10;
                    }
                    // Decrease progress bar
                    barGreen -= 5;
                    if(barGreen < 0) barGreen = 0;
                }

				// 产生新地鼠：选槽位，按出现概率选类型，若槽位空闲则激活
                if(tick % spawnInterval == 0 && activeMoleCount < maxActiveMoles)
                {
                    int slot = GraphicsUtil.randomRange(0, 8);
                    int type;
                    // 重掷类型直到通过出现概率判定
                    for(type = GraphicsUtil.randomRange(0, 8); !rollSpawn(type); type = GraphicsUtil.randomRange(0, 8));
                    if(!moleActive[slot])
                    {
                        moleActive[slot] = true;
                        // The rising animation index equals the type; later phases recover the
                        // type with % 9.
                        moleSprites[slot].setAnimation(type);
                        activeMoleCount++;
                    }
                }

				// 逐槽位更新地鼠/铁镐/特效动画状态机
                for(int s = 0; s < 9; s++)
                {
                    if(moleActive[s])
                    {
                        boolean done;
                        // 动画播完一轮
                        if((done = moleSprites[s].nextFrame()) && moleSprites[s].animIndex < 9)
                            moleSprites[s].setAnimation(moleSprites[s].animIndex + 9);
                        else if(moleSprites[s].animIndex >= 9 && moleSprites[s].animIndex < 18)
                        {
                            // A waiting mole stays 16 updates. After that, type 8 (index 17) goes
                            // to penalty 22, type 7 (index 16) earns 1 point for being left alone,
                            // and the rest leave via 21.
                            if(++stateTimers[s] > 15)
                            {
                                if(moleSprites[s].animIndex == 17)
                                    moleSprites[s].setAnimation(22);
                                else
                                {
                                    if(moleSprites[s].animIndex == 16)
                                        score++;
                                    moleSprites[s].setAnimation(21);
                                }
                                stateTimers[s] = 0;
                            }
                        }
                        else if(moleSprites[s].animIndex >= 18 && moleSprites[s].animIndex < 21)
                        {
                            // A struck mole (18-20) lingers until stateTimers[s] passes 5, then
                            // frees the slot.
                            if(++stateTimers[s] > 5)
                            {
                                moleActive[s] = false;
                                activeMoleCount--;
                                stateTimers[s] = 0;
                            }
                        }
                        else if(moleSprites[s].animIndex == 21)
                        {
                            // A leaving mole (21) frees its slot only when its animation cycle
                            // completes.
                            if(done)
                            {
                                moleActive[s] = false;
                                activeMoleCount--;
                            }
                        }
                        else if(moleSprites[s].animIndex == 22)
                        {
                            // Index 22 costs 5 units of time and starts the flash on its own first
                            // update, counted in stateTimers[s]; the slot clears on the next one.
                            if(stateTimers[s]++ == 0) // First frame of flash
                            {
                                hitFlash = true;
                                timeLeft -= 5;
                            }
                            else
                            {
                                moleActive[s] = false;
                                activeMoleCount--;
                                stateTimers[s] = 0;
                            }
                        }
                    }
                    if(hammerActive[s])
                    {
                        boolean swingDone;
                        // 铁镐播完一轮
                        if((swingDone = hammerSprites[s].nextFrame()) && moleActive[s] && hammerSprites[s].animIndex == 23 && moleSprites[s].animIndex < 18)
                        {
                            hammerSprites[s].setAnimation(24);
                            // Adds the type's value and floors the score at 0. For example, score
                            // 3 hitting type 7 at difficulty 3 gives -3, which is clamped to 0.
                            score += scoreForType(moleSprites[s].animIndex % 9);
                            if(score < 0) score = 0;
                            // Types 0-6 add to earnedCounts and launch flying ore 25 + type from
                            // the hole. Types 7 and 8 only switch to their struck animations, 19
                            // and 20.
                            if(moleSprites[s].animIndex % 9 < 7)
                            {
                                earnedCounts[moleSprites[s].animIndex % 9]++;
                                effectSprites[s].setAnimation(moleSprites[s].animIndex % 9 + 25);
                                moleSprites[s].setAnimation(18);
                                effectActive[s] = true;
                                effectSprites[s].posX = moleX[s];
                                effectSprites[s].posY = moleY[s];
                            }
                            else if(moleSprites[s].animIndex % 9 == 7)
                                moleSprites[s].setAnimation(19);
                            else
                                moleSprites[s].setAnimation(20);
                        }
                        else if(swingDone && hammerSprites[s].animIndex == 24)
                        {
                            hammerActive[s] = false;
                            hammerSprites[s].setAnimation(23);
                        }
                        else if(swingDone)
                        {
                            hammerActive[s] = false;
                            if(--score < 0) score = 0;
                        }
                    }
                    // 特效飞行动画（posX→左, posY→下）
                    if(effectActive[s])
                    {
                        // Each update halves the distance to the off-screen target (-15,
                        // screenHeight + 50). Integer halving stalls one short, hence the snap: x
                        // 120 goes 53, 19, 2, -6, -10, -12, -13, -14 and then -15.
                        effectSprites[s].posX -= effectSprites[s].posX + 15 >> 1;
                        if(effectSprites[s].posX <= -14)
                            effectSprites[s].posX = -15;
                        effectSprites[s].posY += GameConfig.screenHeight - effectSprites[s].posY + 50 >> 1;
                        if(effectSprites[s].posY >= GameConfig.screenHeight + 49)
                            effectSprites[s].posY = GameConfig.screenHeight + 50;
                        // The ore is retired only once both coordinates have snapped to the
                        // target.
                        if(effectSprites[s].posX == -15 && effectSprites[s].posY == GameConfig.screenHeight + 50)
                            effectActive[s] = false;
                    }
                }


                // flashFrame counts 1-5 while the flash runs; on 5 both are reset, so the next
                // penalty starts from 0.
                if(hitFlash && ++flashFrame > 4) // Number of frames the screen flashes
                {
                    flashFrame = 0;
                    hitFlash = false;
                }
                break;
            }
        break;

        case 2: // 结算界面
            // Results close on their own after 100 updates. This commit block is repeated in
            // onKey() for -7 and -5, and the two copies must stay in step.
            if(++tick > 100) // 100帧后自动返回地图界面
            {
                Hero.statValues[12] += earnedCounts[0];
                Hero.statValues[13] += earnedCounts[1];
                Hero.statValues[14] += earnedCounts[2];
                Hero.statValues[15] += earnedCounts[3];
                Hero.statValues[16] += earnedCounts[4];
                Hero.statValues[17] += earnedCounts[5];
                GameMenu.gold += earnedCounts[6] * 50;
                // The proficiency gain score / 40 + 1 goes to Hero.slotTiers[3], so even a score
                // of 0 adds 1.
                Hero.slotTiers[3] += score / 40 + 1;
                // Hands control back to the map scene, then drops this scene's references.
                MapScene.phase = 0;
                MapScene.state = 1;
                releaseResources();
            }
            break;

        case 3: // 帮助界面
            break;
        }
    }

    /**
     * 根据地鼠类型返回得分（9种类型）
     * 类型7扣分，扣分多少由difficulty决定
     */
    private int scoreForType(int type)
    {
        // Type 7 has the only negative values, dropping by 2 per difficulty step. Type 8 gives 1
        // and types 0-6 give 2-11. Any other type, or a difficulty outside 1-5, falls through to
        // 0.
        switch(type)
        {
        case 0:  return 2;                          
        case 1:  return 3;                          
        case 2:  return 5;                          
        case 3:  return 7;                          
        case 4:  return 9;                          
        case 5:  return 11;                         
        case 6:  return 10; 
        case 8:  return 1;  
        case 7:
        {
            switch(difficulty)
            {
            case 1:  return -2;
            case 2:  return -4;
            case 3:  return -6;
            case 4:  return -8;
            case 5:  return -10;
            }
        }
        }
        return 0;
    }

    /**
     * 按当前难度下的出现概率随机判定
     * @param type 地鼠类型（0-8）
     * @return true=判定通过
     */
    private boolean rollSpawn(int type)
    {
        // Compares a draw from 1-100 with the chance, so a chance of 100 passes every roll.
        if(GraphicsUtil.randomRange(1, 100) <= getSpawnChance(type))
            return true;
        return false;
    }

    /** 查表获取当前难度下该类型地鼠的出现概率（0-100） */
    private int getSpawnChance(int type)
    {
        // Rows are difficulties and columns are types. Chances rise with difficulty, and type 0 is
        // 100 in every row.
        int levelStep1[] = {100, 50, 30, 20, 10, 5, 5, 40, 40};
        int levelStep2[] = {100, 60, 50, 40, 20, 10, 10, 55, 55};
        int levelStep3[] = {100, 70, 60, 50, 30, 25, 25, 70, 70};
        int levelStep4[] = {100, 80, 70, 60, 50, 40, 40, 85, 85};
        int levelStep5[] = {100, 100, 80, 70, 50, 50, 50, 100, 100};
        int chances[] = new int[9];
        switch(difficulty)
        {
        case 1:  chances = levelStep1; break;
        case 2:  chances = levelStep2; break;
        case 3:  chances = levelStep3; break;
        case 4:  chances = levelStep4; break;
        case 5:  chances = levelStep5; break;
        }
        // Out-of-range types get chance 0, so rollSpawn() rejects them.
        if(type >= 0 && type < chances.length)
            return chances[type];
        return 0;
    }

    /**
     * 游戏按键处理
     * 1-9：对应屏幕中9个地鼠洞，激活对应槽位的铁镐
     * *：帮助界面
     * 左软键：开始/暂停游戏
     * 右软键：退出游戏
     */
    public final void onKey(int key)
    {
        switch(state)
        {
        case 1: // 游戏中
            // While playing, -6 pauses, -7 jumps to results, and '1'-'9' start a swing on slot key
            // - '1' unless one is already running. moleX and moleY are laid out in keypad order.
            if(!paused)
            {
                switch(key)
                {
                case -6: // 暂停
                    paused = true;
                    break;

                case -7: // 结束游戏
                    state = 2;
                    tick = 0;
                    break;

                case '1':
                    if(!hammerActive[0]) hammerActive[0] = true;
                    break;
                case '2':
                    if(!hammerActive[1]) hammerActive[1] = true;
                    break;
                case '3':
                    if(!hammerActive[2]) hammerActive[2] = true;
                    break;
                case '4':
                    if(!hammerActive[3]) hammerActive[3] = true;
                    break;
                case '5':
                    if(!hammerActive[4]) hammerActive[4] = true;
                    break;
                case '6':
                    if(!hammerActive[5]) hammerActive[5] = true;
                    break;
                case '7':
                    if(!hammerActive[6]) hammerActive[6] = true;
                    break;
                case '8':
                    if(!hammerActive[7]) hammerActive[7] = true;
                    break;
                case '9':
                    if(!hammerActive[8]) hammerActive[8] = true;
                    break;
                }
                break;
            }
            // Reached only while paused: -6 resumes, -7 still ends the round, and digit keys are
            // ignored.
            switch(key)
            {
            case -6:
                paused = false;
                break;

            case -7:
                state = 2;
                tick = 0;
                break;
            }
            break;

        case 0: // 准备界面
            switch(key)
            {
            // Score, counts and time are not reset here; play starts from the field values.
            case -6: // 开始游戏
                if(state == 0) 
                	state = 1;
                break;

            // Exiting from the prompt releases resources without adding any rewards.
            case -7: // 退出游戏
                MapScene.phase = 0;
                MapScene.state = 1;
                releaseResources();
                break;

            case '*': // 查看帮助界面
                if(state == 0)
                {
                    helpPage = 1;
                    state = 3;
                }
                break;
            }
            break;

        case 2: // 结算界面
            switch(key)
            {
            // Either key commits the rewards exactly as update() does after 100 updates.
            case -7: 
            case -5:
                Hero.statValues[12] += earnedCounts[0];
                Hero.statValues[13] += earnedCounts[1];
                Hero.statValues[14] += earnedCounts[2];
                Hero.statValues[15] += earnedCounts[3];
                Hero.statValues[16] += earnedCounts[4];
                Hero.statValues[17] += earnedCounts[5];
                GameMenu.gold += earnedCounts[6] * 50;
                Hero.slotTiers[3] += score / 40 + 1;
                MapScene.phase = 0;
                MapScene.state = 1;
                releaseResources();
                break;
            }
            break;

        case 3: // 帮助界面
            switch(key)
            {
            // -7 returns from help to the prompt and resets the page. -4 and -3 step pages,
            // clamped to the range 1 to helpPageCount.
            case -7:
                helpPage = 1;
                state = 0;
                break;

            case -4:
                if(++helpPage > helpPageCount)
                    helpPage = helpPageCount;
                break;

            case -3:
                if(--helpPage < 1)
                    helpPage = 1;
                break;
            }
            break;
		default: break;
        }
    }

    /**
     * Key releases are not used by this minigame.
     */
    public final void onKeyReleased(int key)
    {
    }


    /** 从内存中删除以释放资源 */
    private void releaseResources()
    {
        // Each Animation gets release() before its array is dropped; the other arrays and the
        // images are only unreferenced. The null checks let a second call skip what is already
        // gone.
        if(moleSprites != null)
        {
            for(int i = 0; i < 9; i++)
                moleSprites[i].release();
            moleSprites = null;
        }
        if(effectSprites != null)
        {
            for(int i = 0; i < 9; i++)
                effectSprites[i].release();
            effectSprites = null;
        }
        if(hammerSprites != null)
        {
            for(int i = 0; i < 9; i++)
                hammerSprites[i].release();
            hammerSprites = null;
        }
        if(moleActive != null)
            moleActive = null;
        if(hammerActive != null)
            hammerActive = null;
        if(effectActive != null)
            effectActive = null;
        if(moleX != null)
            moleX = null;
        if(moleY != null)
            moleY = null;
        if(flashColors != null)
            flashColors = null;
        background = null;
        if(icons != null)
        {
            for(int i = 0; i < icons.length; i++)
                icons[i] = null;
            icons = null;
        }
    }
}
