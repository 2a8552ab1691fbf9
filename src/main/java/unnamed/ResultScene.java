/*
 * Runs a turn-based battle screen held entirely in static fields. startFight builds the party,
 * rolls the enemy group and its drops, and prepares the images. handleKey turns key presses into
 * command-wheel, list, targeting and confirmation choices. update, called once per tick, advances
 * animations, resolves damage and walks the result screen, while paint draws the frame that
 * matches the same state. All of them branch on the shared state value, and subState, attackPhase
 * and levelUpPhase pick steps inside the attack, action and result sequences. A round alternates a
 * hero phase and an enemy phase through advanceHero and advanceEnemy, and release drops everything
 * once the fight is left.
 */
package unnamed;

import controller.GameMIDlet;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class ResultScene {
    /**
     * When set, update compares it with turnCounter on every tick before anything animates:
     * element 0 against the low 16 bits, which hold the round number, and element 1 against the
     * bits above, which advanceHero sets to 1 for the enemy phase. On a match the array is cleared
     * and MapScene.state becomes 1. A value of 999 in element 0 also changes what happens when
     * every hero falls outside the first stage.
     */
    public static int[] fightRecord = null;
    /**
     * Images are kept in fixed slots that paint addresses by number. startFight fills most slots.
     * Slot 0 lives only long enough to be copied into the map buffer, and slot 1 is loaded only
     * when the defeat fade begins.
     */
    public static Image[] images = null;
    /**
     * Holds indices into the acting hero's skillLevels rows whose kind column 0 is at least 7 and
     * whose level column 5 is nonzero. skillCursor indexes this array while the skill list is
     * open, and update also switches on the chosen entry to pick the skill's choreography.
     */
    public static int[] skillSlots = null;
    /**
     * This field's meaning depends on the phase. For a skill it holds the skill kind: 7 targets a
     * hero and 8 hits every enemy. For an item it holds the target mode: 0 is one fallen hero, 1
     * the whole party, 2 one hero, and 100 the item that ends the fight through a transition.
     * During the enemy phase it is -1 for a single-hero attack and 1 for an attack on every hero.
     */
    public static int skillType = 0;

    /**
     * placeRewards reads bonus values from this table. The row is drawn at random below the item's
     * expreStats column 6 plus 2, and the column is the bonus slot being filled, so a bonus stored
     * in rewards[i][2 + c] comes from column c. Values grow down the rows, so items with a larger
     * column 6 can draw larger bonuses.
     */
    public static int[][] stageTable = {
        {20, 20, 300, 400, 3, 3, 3, 3, 50, 50}, {40, 40, 300, 400, 6, 6, 6, 6, 100, 100},
        {60, 60, 300, 400, 9, 9, 9, 9, 150, 150}, {80, 80, 300, 400, 12, 12, 12, 12, 200, 200},
        {100, 100, 600, 800, 15, 15, 15, 15, 250, 250}, {120, 120, 600, 800, 18, 18, 18, 18, 300, 300},
        {140, 140, 600, 800, 21, 21, 21, 21, 350, 350}, {160, 160, 900, 1200, 24, 24, 24, 24, 400, 400},
        {180, 180, 900, 1200, 27, 27, 27, 27, 450, 450}, {200, 200, 900, 1200, 30, 30, 30, 30, 500, 500}
    };
    /**
     * Index into heroes of the hero whose turn it is. During the enemy phase it is the hero being
     * attacked.
     */
    public static int activeHero = 0;
    /**
     * During the hero phase this is the enemy under the pointer or being struck. During the enemy
     * phase it is the enemy that is acting, and advanceHero and advanceEnemy move it.
     */
    public static int targetIndex = 0;
    /**
     * Copy of activeHero taken when an item is chosen. Picking a single target in state 7 moves
     * activeHero, so the confirm key restores it from here before the item is applied.
     */
    public static int savedHero = 0;
    /**
     * Set to 1 once every hero is down and the defeat fade starts. startFight resets it to 0.
     */
    public static int battleOver = 0;
    /**
     * Party sprites. In this code active means alive, isBlocking means the hero has acted this
     * phase, isCritical marks the guard command, isPoisoned marks an evaded enemy hit, and
     * isDefeated marks the kind-7 buff. The pending fields queue heals, MP changes and damage
     * until an apply method runs.
     */
    public static HeroStatus[] heroes = null;
    /**
     * Enemy sprites. For each one, hp holds current HP and maxHp holds starting HP.
     * pendingDamage holds the damage about to be dealt, stats holds the stat row, and active
     * means alive. gone means the death animation has finished and the sprite is no longer
     * drawn, dodged means it dodged the current hit, and acted means it has already acted this
     * enemy phase.
     */
    public static AnimatedSprite[] enemies = null;
    public static Animation skillEffect = null;
    public static Animation pointer = null;
    public static Animation menuSprite = null;
    public static Animation addSprite = null;
    public static Animation growSprite = null;
    /**
     * Main state shared by handleKey, update and paint. 0 chooses the acting hero. 1 is the
     * command wheel. 2 picks an enemy for a plain attack and is also the enemy-phase decision
     * step. 3 is the attack sequence and 4 a message box. 5, 19 and 20 are wheel animations, 6 a
     * skill or item list, 7 item targeting, 8 an item or skill animation, and 9 skill targeting.
     * 13 plays deaths, 14 is the result screen, 15 the walk-off, 16 the defeat fade, and 17 picks
     * a hero for a skill.
     */
    public static int state = 0;
    /**
     * State to go back to when a message box is dismissed or a plain-attack target choice is
     * cancelled.
     */
    public static int returnState = 0;
    /**
     * Used only on the result screen. In phase 3 it is the hero index tested for level-ups. In
     * phase 7 it is the stat column, 0 to 3, currently being highlighted.
     */
    public static int statIndex = 0;
    /**
     * Bit 1 is set while a melee strike effect plays. Bit 2 is set after an item is confirmed. Bit
     * 4 makes paint lay the dimming screenBuffer over the background during a skill. paint shows
     * item heal numbers only once the whole byte is back to 0.
     */
    public static byte flags = 0;
    /**
     * The low 16 bits count rounds, starting at 1. Bit 16 (65536) is set by advanceHero while the
     * enemies act, and it is cleared when advanceEnemy increments the value and masks it to 16
     * bits.
     */
    public static int turnCounter = 0;
    /**
     * Steps within state 3. 0 runs the hero in and 18 plays the strike. 3 is a short pause before
     * the number appears, and 2 applies damage to the enemy. 4 and 5 play an enemy striking a
     * hero, and 6 brings the enemy back and applies that damage.
     */
    public static int subState = 0;
    /**
     * Incremented once at the end of every update and wrapped past 100000. Steps that set it to -1
     * make it read 0 on the next tick. Most timed waits compare it against small counts, and paint
     * uses it to index shakeOffsets.
     */
    public static int frameCounter = 0;
    /**
     * In the skill list this is an index into skillSlots. In the item and shop lists it is a row
     * from 0 to 3 of the visible window, whose entry is itemList[itemPage + skillCursor].
     */
    public static int skillCursor = 0;
    /**
     * Index of the first itemList entry shown in the four-row item window. It scrolls by one entry
     * at a time.
     */
    public static int itemPage = 0;
    /**
     * Text shown in the state-4 message box and in the result-screen popup.
     */
    public static String message = "";
    /**
     * Row in MapScene.expreStats and MapScene.expreNames of the highlighted or chosen item.
     */
    public static int itemId = 0;
    /**
     * Bits of the chosen item's expreStats column 0 above the low byte. Bit 16 marks a status cure
     * or the fight-ending item, 32 a revive, and 64 a party-wide effect. The low three bits choose
     * the cure or restore kind, and the low two bits also choose the hero's use pose.
     */
    public static int itemFlags = 0;
    /**
     * In the inventory list this holds GameMenu.itemSlots indices of items with the battle-use
     * bit. In the shop list it holds the item ids on sale.
     */
    public static int[] itemList = null;
    /**
     * aimX and aimY form a unit direction scaled to length 100000, computed whenever an attack
     * starts. The enemy return step in subState 6 multiplies them by moveTimer.
     */
    public static int aimY = 0;
    public static int aimX = 0;
    /**
     * Step selector inside state 8: 0 is item use, 1 a skill on enemies, 2 an enemy area attack,
     * and 3 a skill on a hero. It is set to -1 once an enemy attack has resolved.
     */
    public static int attackPhase = 0;
    /**
     * Hero chosen as the target of an item or skill. paint places the pointer and heal numbers on
     * it.
     */
    public static int selectedHero = 0;
    /**
     * Screen shake offsets that paint applies to the battlefield but not to the bottom status
     * panel. The first skill's animation sets them frame by frame and returns them to 0.
     */
    public static int shakeY = 0;
    public static int shakeX = 0;
    /**
     * True during the enemy phase. handleKey ignores every key while it is set, and paint uses it
     * to decide whether numbers go over heroes or over enemies.
     */
    public static boolean enemyTurn = false;
    /**
     * Wrapped description lines of the highlighted skill or item, drawn beneath the list.
     */
    public static Vector lines = new Vector();
    /**
     * 1 for a normal hit and 2 after a critical roll. The damage formulas multiply by it, and
     * paint uses it to pick the larger number font.
     */
    public static byte damageMultiplier = 1;
    /**
     * Splits state 8 into two halves. While false, the wind-up animation runs. When that animation
     * finishes this is set, and the next ticks apply the effect or hand over to state 3.
     */
    public static boolean pendingAction = false;
    /**
     * While true, paint draws the floating damage number, or the dodge image, for the current hit.
     */
    public static boolean showDamage = false;
    /**
     * Step within the result screen, state 14. It normally runs 0, 1, 10, 2, 3, optionally 4 and
     * 7, then 8 and 9, or ends at 11 when there are no drops.
     */
    public static int levelUpPhase = 0;
    /**
     * Sum of column 8 of every enemy's bugbearStats row. The result screen adds a wisdom bonus and
     * grants the total to each hero through HeroStatus.addBonus.
     */
    public static int expReward;
    /**
     * Sum of column 9 of the enemy stat rows divided by the party size. The result screen adds the
     * same wisdom bonus and adds the total to GameMenu.gold.
     */
    public static short goldReward;
    /**
     * Upward pixel offsets for floating numbers, indexed by frameCounter and clamped at the last
     * entry. A number climbs 8 pixels per tick for four ticks and then settles between 27 and 32
     * pixels up.
     */
    public static byte[] shakeOffsets = {8, 16, 24, 32, 28, 30, 27};
    /**
     * Full-screen ARGB pixel array. Every entry is Integer.MIN_VALUE, which is black at half
     * alpha, so drawing it with drawRGB and alpha processing darkens whatever lies beneath.
     */
    public static int[] screenBuffer = null;
    /**
     * Per hero, the amount later granted through addBonus. During result phase 0 it holds random
     * numbers for a rolling display.
     */
    public static int[] expGains = null;
    /**
     * Per hero, the digit count of expReward. It sets how many digits the rolling numbers in
     * result phase 0 have.
     */
    public static int[] expDigits = null;
    /**
     * Per hero, the gold gain. During result phase 0 it holds random rolling numbers.
     */
    public static int[] goldGains = null;
    /**
     * Per hero, the digit count of goldReward, used for the second rolling number.
     */
    public static int[] goldDigits = null;
    /**
     * Per hero, whether it levelled up on the result screen. Phase 7 highlights the changed stat
     * only for these heroes.
     */
    public static boolean[] levelUp = null;
    /**
     * When true, startFight rolls a new enemy group and new drops. When false, it replays
     * enemyTypes and fills the existing enemies array, which must then hold half as many slots as
     * enemyTypes has bytes. Several exit paths set it back to true.
     */
    public static boolean firstStage = true;
    /**
     * Allows an item whose flags have bit 16 and low bits 0 to be chosen. Without it, such an item
     * shows the cannot-use message.
     */
    public static boolean canRevive = false;
    /**
     * Two bytes per enemy: the sprite number, then the row of MapScene.bugbearStats.
     */
    public static byte[] enemyTypes = null;
    /**
     * Per hero snapshot of strength, agility, spirit and wisdom for the result screen. After a
     * level-up, its columns are refreshed one at a time so each change can be animated.
     */
    public static int[][] heroStats = null;
    /**
     * One row of 12 shorts per drop. Column 0 is the quality tier, which is also the
     * GameMenu.colors index for its text, and column 1 is the item id. Columns 2 to 11 are bonus
     * values, passed to GameMenu.addItem in that order.
     */
    public static short[][] rewards = null;
    /**
     * Position a moving sprite returns to: the hero's spot before a melee or skill, or the enemy's
     * own spot before it attacks.
     */
    public static int targetX = 0;
    public static int targetY = 0;
    /**
     * Decreases by 30 each tick of the enemy return step. The offset from targetX and targetY is
     * moveTimer times the aim vector divided by 100000.
     */
    public static int moveTimer = 0;
    /**
     * Command wheel entry from 0 to 4: 0 attacks an enemy, 1 opens the skill list, 2 guards, 3
     * opens usable items, and 4 opens the shop. The wheel's idle animation for entry m is 2m + 1.
     */
    public static int menuMode = 0;
    /**
     * Current half-height of the reward box on the result screen, eased up to 10 plus 10 per drop.
     */
    public static int menuHeight = 0;
    /**
     * A strip 16 rows tall and one screen wide, used for the defeat fade. Every entry starts with
     * zero alpha, and paint tiles the strip down the whole screen each frame while raising its
     * alpha.
     */
    public static int[] fadePixels = null;

    /**
     * 初始化战斗场景
     * 加载资源、生成敌人、设置玩家角色
     */
    public static void startFight() {
        // Allocated on every fight because release drops it. paint reads it both for the skill
        // dimming and for the inactive hero panels.
        screenBuffer = new int[GameConfig.screenWidth * GameConfig.screenHeight];
        battleOver = 0;
        // Integer.MIN_VALUE sets the alpha byte to 0x80 and the colour bytes to zero.
        for (int i = 0; i < screenBuffer.length; i++) {
            screenBuffer[i] = -2147483648;
        }
        // Holds 27 fixed slots. Slots 4, 9 and 10 are never loaded here, and slot 1 stays empty
        // until the defeat fade.
        images = new Image[27];
        // The background is chosen by SceneManager.sceneFlag, drawn once into MapSystem's buffer
        // at anchor 20 (TOP|LEFT) and then released. paint blits MapSystem.bufferImage every frame
        // instead of keeping this image.
        images[0] = GraphicsUtil.loadImage(new StringBuffer().append("/animationFile/fight/fight").append(SceneManager.sceneFlag).append(".png").toString());
        MapSystem.bufferGraphics.setClip(0, 0, GameConfig.screenWidth, GameConfig.screenHeight);
        MapSystem.bufferGraphics.drawImage(images[0], 0, 0, 20);
        images[0] = null;
        images[2] = GraphicsUtil.loadImage("/animationFile/fight/wuxingjiaceng.png");
        images[3] = GraphicsUtil.loadImage("/gamemenu/gamemenu23.png");
        images[5] = GraphicsUtil.loadImage("/animationFile/fight/herohead0.png");
        images[6] = GraphicsUtil.loadImage("/animationFile/fight/herohead1.png");
        images[7] = GraphicsUtil.loadImage("/animationFile/fight/herohead2.png");
        images[8] = GraphicsUtil.loadImage("/animationFile/fight/gang.png");
        images[11] = GraphicsUtil.loadImage("/animationFile/fight/bloodLine.png");
        images[12] = GraphicsUtil.loadImage("/animationFile/fight/fightHP.png");
        images[13] = GraphicsUtil.loadImage("/animationFile/fight/fightMP.png");
        images[14] = GraphicsUtil.loadImage("/animationFile/fight/dodge.png");
        images[15] = GraphicsUtil.loadImage("/animationFile/fight/fightHP+.png");
        images[16] = GraphicsUtil.loadImage("/animationFile/fight/baoji.png");
        images[17] = GraphicsUtil.loadImage("/animationFile/fight/number.png");
        images[18] = GraphicsUtil.loadImage("/gamemenu/gamemenu0.png");
        images[19] = GraphicsUtil.loadImage("/gamemenu/gamemenu1.png");
        images[20] = GraphicsUtil.loadImage("/gamemenu/gamemenu7.png");
        images[21] = GraphicsUtil.loadImage("/animationFile/fight/heroheadlinshi.png");
        images[22] = GraphicsUtil.loadImage("/gamemenu/gamemenu5.png");
        images[23] = GraphicsUtil.loadImage("/gamemenu/gamemenu8.png");
        images[24] = GraphicsUtil.loadImage("/gamemenu/gamemenu9.png");
        images[25] = GraphicsUtil.loadImage("/gamemenu/gamemenu2.png");
        images[26] = GraphicsUtil.loadImage("/animationFile/fight/jianjian.png");
        // The party size is fixed at one here, so only the first case of the placement switch runs
        // and every per-hero array below has length 1.
        MapScene.activeCount = 1;
        heroes = new HeroStatus[MapScene.activeCount];
        int rewardCount = 0;
        // The body runs exactly once: once starts at 0 and the update step sets it to -1.
        for (int once = 0; once != -1; once = -1) {
            heroes[0] = new HeroStatus(new StringBuffer().append("fight/hero10").append(0).toString(), 0);
            heroes[0].setAnimation(0);
            heroes[0].id = 0;
        }
        HeroStatus hero;
        int heroY;
        // Positions depend on party size, spreading heroes diagonally down and to the left. The
        // cases for two and three heroes expect heroes[1] and heroes[2] to exist.
        switch (MapScene.activeCount) {
            case 1:
                heroes[0].posX = 202;
                hero = heroes[0];
                heroY = 232;
                hero.posY = heroY;
                break;
            case 2:
                heroes[0].posX = 165;
                heroes[0].posY = 245;
                heroes[1].posX = 215;
                hero = heroes[1];
                heroY = 205;
                hero.posY = heroY;
                break;
            case 3:
                heroes[0].posX = 215;
                heroes[0].posY = 205;
                heroes[1].posX = 202;
                heroes[1].posY = 232;
                heroes[2].posX = 165;
                hero = heroes[2];
                heroY = 245;
                hero.posY = heroY;
                break;
            default:
                break;
        }
        int enemyCount;
        // A fresh group is rolled only while firstStage is set. Otherwise enemyTypes from an
        // earlier roll or from another caller is replayed.
        if (firstStage) {
            int roll;
            // One roll from 0 to 99 sets the group size: under 10 gives one enemy, under 30 two,
            // otherwise three. A roll of 25 gives two enemies and an enemyCount of 4, because
            // enemyCount counts bytes, two per enemy.
            int groups = (roll = GraphicsUtil.randomInt(100)) < 10 ? 1 : roll < 30 ? 2 : 3;
            // enemyGroups is a flat list of triples (sprite number, stat row, drop chance in
            // percent), so its length divided by 3 is the number of choices.
            int typeCount = SceneManager.coordTable.length / 3;
            enemyTypes = new byte[enemyCount = groups * 2];
            for (int slot = 0; slot < enemyCount; slot += 2) {
                int pick = GraphicsUtil.randomInt(typeCount);
                enemyTypes[slot] = SceneManager.coordTable[pick * 3];
                enemyTypes[slot + 1] = SceneManager.coordTable[pick * 3 + 1];
                // Each enemy adds one drop when a roll from 0 to 99 is below its drop chance.
                // placeRewards rolls the drops themselves.
                if (GraphicsUtil.randomInt(100) < SceneManager.coordTable[pick * 3 + 2]) {
                    rewardCount++;
                }
            }
            placeRewards(rewardCount);
            enemies = new AnimatedSprite[enemyCount / 2];
        } else {
            enemyCount = enemyTypes.length;
        }
        expReward = 0;
        goldReward = 0;
        int typeIdx = 0;
        int enemyIdx = 0;
        // Walks enemyTypes two bytes at a time: typeIdx steps by 2 and enemyIdx by 1, giving one
        // sprite per pair.
        while (typeIdx < enemyCount) {
            byte kind = enemyTypes[typeIdx];
            enemies[enemyIdx] = new AnimatedSprite(new StringBuffer().append("fight/bugbear").append(kind).toString(), 0);
            enemies[enemyIdx].setAnimation(0);
            byte statRow = enemyTypes[typeIdx + 1];
            // The victory totals are sums of columns 8 and 9 over every enemy in the group.
            expReward += MapScene.bugbearStats[statRow][8];
            goldReward += MapScene.bugbearStats[statRow][9];
            // Copies stat columns 0 to 7 into the sprite. Later code subtracts column 2 from hero
            // damage and uses column 4 as the dodge percent, column 3 as the critical percent, and
            // column 5 as the percent chance of a single-hero attack. Column 1 is the value a
            // hero's totalAccuracy is subtracted from, and column 7 scales area attacks.
            System.arraycopy(MapScene.bugbearStats[statRow], 0, enemies[enemyIdx].stats, 0, 8);
            enemies[enemyIdx].stats[8] = MapScene.bugbearStats[statRow][0];
            enemies[enemyIdx].stats[9] = MapScene.bugbearStats[statRow][10];
            // Starting HP is built from two shorts: column 0 supplies the high 16 bits and column
            // 10, read unsigned, the low 16 bits. For example, 0 and -15536 give 0 << 16 plus
            // 50000, an HP of 50000.
            int hiPart = enemies[enemyIdx].stats[0] << 16;
            // A negative short is raised by 65536 so the low half reads from 0 to 65535 instead of
            // sign-extending.
            int loPart = enemies[enemyIdx].stats[9] < 0 ? enemies[enemyIdx].stats[9] + 65536 : (int) enemies[enemyIdx].stats[9];
            enemies[enemyIdx].hp = hiPart + loPart;
            // maxHp keeps the starting HP so paint can size the HP bar as current HP over starting
            // HP.
            enemies[enemyIdx].maxHp = enemies[enemyIdx].hp;
            typeIdx += 2;
            enemyIdx++;
        }
        // Dividing by the party size spreads the gold reward over the heroes, since each hero
        // later adds its own share. With one hero the total is unchanged.
        goldReward = (short) (goldReward / heroes.length);
        AnimatedSprite enemy;
        int enemyY;
        AnimatedSprite[] enemyArr;
        int enemyArrIdx;
        // Places the enemies on the left side by count, mirroring the hero layout. enemyCount is
        // halved because it counts two bytes per enemy.
        switch (enemyCount / 2) {
            case 1:
                enemies[0].posX = 57;
                enemy = enemies[0];
                enemyY = 154;
                enemy.posY = enemyY;
                break;
            case 2:
                enemies[0].posX = 99;
                enemies[0].posY = 143;
                enemies[1].posX = 28;
                enemyArr = enemies;
                enemyArrIdx = 1;
                enemy = enemyArr[enemyArrIdx];
                enemyY = 183;
                enemy.posY = enemyY;
                break;
            case 3:
                enemies[0].posX = 99;
                enemies[0].posY = 143;
                enemies[1].posX = 57;
                enemies[1].posY = 154;
                enemies[2].posX = 28;
                enemyArr = enemies;
                enemyArrIdx = 2;
                enemy = enemyArr[enemyArrIdx];
                enemyY = 183;
                enemy.posY = enemyY;
                break;
            default:
                break;
        }
        // Sets the battle track name even when sound is off. The player is stopped and restarted
        // only when sound is enabled.
        GameConfig.soundPlayer.soundName = "3.mid";
        if (GameConfig.soundEnabled) {
            GameConfig.soundPlayer.stop();
            GameConfig.soundPlayer.play(0, -1);
            GameConfig.soundPlayer.start();
        }
        // Runs applyHeal on every hero with the pending amount cleared to 0 before the fight
        // starts.
        for (int idx = 0; idx < heroes.length; idx++) {
            heroes[idx].pendingHeal = 0;
            heroes[idx].applyHeal();
        }
        pointer = new Animation("fight/point", 0);
        pointer.setAnimation(0);
        menuSprite = new Animation("fight/menu", 0);
        activeHero = 0;
        skillType = 0;
        // Round 1 of the hero phase, with bit 16 clear.
        turnCounter = 1;
        // Result-screen arrays get one entry per hero.
        expGains = new int[heroes.length];
        expDigits = new int[heroes.length];
        goldGains = new int[heroes.length];
        goldDigits = new int[heroes.length];
        levelUp = new boolean[heroes.length];
        heroStats = new int[heroes.length][4];
        // Snapshots the four stats before the fight, so the result screen can show the old values
        // and then reveal increases one column at a time.
        for (int idx = 0; idx < heroes.length; idx++) {
            heroStats[idx][0] = MapScene.heroes[heroes[idx].id].strength;
            heroStats[idx][1] = MapScene.heroes[heroes[idx].id].agility;
            heroStats[idx][2] = MapScene.heroes[heroes[idx].id].spirit;
            heroStats[idx][3] = MapScene.heroes[heroes[idx].id].wisdom;
        }
        for (int idx = 0; idx < heroes.length; idx++) {
            levelUp[idx] = false;
        }
    }

    /**
     * 为战斗放置奖励物品
     */
    private static void placeRewards(int count) {
        // Each drop row has 12 shorts that start at zero, so unrolled bonus slots and the tier
        // stay 0 unless set below.
        rewards = new short[count][12];
        for (int i = 0; i < count; i++) {
            // The item id comes from SceneManager.rewardItems at a random index.
            rewards[i][1] = (short) SceneManager.dataTable[GraphicsUtil.randomInt(SceneManager.dataTable.length)];
            // Items whose expreStats column 0 has a low byte of at most 10 and whose column 6 is
            // nonzero receive random bonuses. Other items get no bonus values at all.
            if ((MapScene.expreStats[rewards[i][1]][0] & 255) <= 10 && (MapScene.expreStats[rewards[i][1]][0] & 255) >= 0 && MapScene.expreStats[rewards[i][1]][6] != 0) {
                int roll;
                int statCount;
                short[] row;
                int slot;
                short tier;
                // One roll from 0 to 99 sets how many bonus stats are added, and the tier stored
                // in column 0 equals that count. Under 15 gives 4, under 30 gives 3, under 45
                // gives 2, under 60 gives 1, and anything else gives none. A roll of 37 gives tier
                // 2 with two bonuses.
                if ((roll = GraphicsUtil.randomInt(100)) < 15) {
                    statCount = 4;
                    row = rewards[i];
                    slot = 0;
                    tier = 4;
                } else if (roll < 30) {
                    statCount = 3;
                    row = rewards[i];
                    slot = 0;
                    tier = 3;
                } else if (roll < 45) {
                    statCount = 2;
                    row = rewards[i];
                    slot = 0;
                    tier = 2;
                } else if (roll < 60) {
                    statCount = 1;
                    row = rewards[i];
                    slot = 0;
                    tier = 1;
                } else {
                    statCount = 0;
                    row = rewards[i];
                    slot = 0;
                    tier = 0;
                }
                row[slot] = tier;
                // Shuffles the ten bonus columns by swapping each position with a randomly chosen
                // one. The entries stay a permutation, so the first statCount picks are distinct
                // columns.
                int[] order = {0, 1, 2, 3, 4, 5, 6, 7, 8, 9};
                for (int j = 0; j < order.length; j++) {
                    int pos = GraphicsUtil.randomInt(10);
                    int tmp = order[pos];
                    order[pos] = order[j];
                    order[j] = tmp;
                }
                // Each picked column c gets stageTable[r][c], with r drawn below the item's column
                // 6 plus 2, and the value is stored at rewards[i][2 + c]. With column 6 equal to
                // 3, r stays below 5, so the bonuses come from the first five rows.
                for (int j = 0; j < statCount; j++) {
                    rewards[i][2 + order[j]] = (short) stageTable[GraphicsUtil.randomInt(MapScene.expreStats[rewards[i][1]][6] + 2)][order[j]];
                }
            } else if (MapScene.expreStats[rewards[i][1]][0] >> 8 < 0) {
                rewards[i][0] = 1;
            }
        }
    }

    /**
     * 释放战斗资源
     */
    public static final void release() {
        // Resets the per-fight fields so the next startFight begins from the same defaults.
        // firstStage, canRevive, fightRecord, enemyTypes and the result arrays keep their values.
        activeHero = 0;
        targetIndex = 0;
        state = 0;
        returnState = 0;
        turnCounter = 0;
        subState = 0;
        frameCounter = 0;
        skillCursor = 0;
        itemPage = 0;
        message = "";
        itemId = 0;
        itemFlags = 0;
        itemList = null;
        aimY = 0;
        aimX = 0;
        attackPhase = 0;
        selectedHero = 0;
        damageMultiplier = 1;
        pendingAction = false;
        enemyTurn = false;
        showDamage = false;
        expReward = 0;
        goldReward = 0;
        rewards = null;
        // The loop condition also covers a null array, so this part runs even if startFight never
        // loaded anything.
        for (int i = 0; images != null && i < images.length; i++) {
            images[i] = null;
        }
        images = null;
        // Before the heroes are released, any hero left inactive gets a pending heal of 1 applied.
        for (int i = 0; heroes != null && i < heroes.length; i++) {
            if (heroes[i] != null && !heroes[i].active) {
                heroes[i].pendingHeal = 1;
                heroes[i].applyHeal();
            }
        }
        for (int i = 0; heroes != null && i < heroes.length; i++) {
            heroes[i].release();
            heroes[i] = null;
        }
        heroes = null;
        for (int i = 0; enemies != null && i < enemies.length; i++) {
            enemies[i].release();
            enemies[i] = null;
        }
        enemies = null;
        if (skillEffect != null) {
            skillEffect.release();
            skillEffect = null;
        }
        if (pointer != null) {
            pointer.release();
            pointer = null;
        }
        // Clears the shared description lines used by the list screens.
        lines.removeAllElements();
        fadePixels = null;
        screenBuffer = null;
        if (menuSprite != null) {
            menuSprite.release();
        }
        if (addSprite != null) {
            addSprite.release();
        }
        if (growSprite != null) {
            growSprite.release();
        }
        // Stops the battle music regardless of the sound setting.
        GameConfig.soundPlayer.stop();
    }

    /**
     * 战斗场景按键处理
     * 处理攻击、技能、物品使用等操作
     */
    public static final void handleKey(int keyCode) {
        // Codes are normalized first. Afterwards -5 confirms, -7 cancels, and the pairs -1/-4 and
        // -2/-3 move one way and the other.
        int key = KeyState.normalize(keyCode);
        // No key is accepted during the enemy phase; update drives that phase alone.
        if (enemyTurn) {
            return;
        }
        // stateSwitch lets inner loops leave the whole dispatch once a valid choice is found.
        // Nothing follows the switch, so breaking out of it is the same as returning.
        stateSwitch:
        switch (state) {
            // Choosing the acting hero: confirm opens the command wheel at entry 0 through its
            // opening animation in state 5.
            case 0:
                switch (key) {
                    case -5:
                        menuMode = 0;
                        state = 5;
                        menuSprite.setAnimation(0);
                        break;
                    case -4:
                    case -1:
                        // Steps backwards with wraparound to the next hero that is alive and has
                        // not acted this phase. After heroes.length steps with no match,
                        // activeHero is back where it started.
                        for (int step = 0; step < heroes.length; step++) {
                            activeHero = --activeHero < 0 ? heroes.length - 1 : activeHero;
                            if (heroes[activeHero].active && !heroes[activeHero].isBlocking) {
                                break stateSwitch;
                            }
                        }
                        return;
                    case -3:
                    case -2:
                        for (int step = 0; step < heroes.length; step++) {
                            activeHero = ++activeHero < heroes.length ? activeHero : 0;
                            if (heroes[activeHero].active && !heroes[activeHero].isBlocking) {
                                break stateSwitch;
                            }
                        }
                        return;
                    default:
                        break;
                }
                return;
            // Command wheel. Cancel plays closing animation 16, and state 20 returns to state 0
            // when that animation loops. The move keys play a turning animation, change menuMode
            // with wraparound over five entries, and wait in state 19 until update restores state
            // 1.
            case 1:
                switch (key) {
                    case -7:
                        menuSprite.setAnimation(16);
                        state = 20;
                        return;
                    case -5:
                        break;
                    case -4:
                    case -2:
                        // Forward turn: the animation for leaving entry m is 2m + 2, and then
                        // menuMode becomes (m + 1) mod 5, so entry 4 goes to 0.
                        menuSprite.setAnimation((menuMode << 1) + 2);
                        menuMode = ++menuMode % 5;
                        state = 19;
                        return;
                    case -3:
                    case -1:
                        menuMode--;
                        if (menuMode < 0) {
                            menuMode = 4;
                        }
                        // Backward turn: the animation is the new entry plus 11, so moving from 0
                        // to 4 plays animation 15.
                        menuSprite.setAnimation(menuMode + 11);
                        state = 19;
                        return;
                    default:
                        return;
                }
                // Attack: the pointer starts on the highest-index living enemy. The search needs
                // at least one enemy alive, which holds while a hero phase runs, because the last
                // kill ends the fight.
                if (menuMode == 0) {
                    int enemyIdx2 = enemies.length - 1;
                    while (!enemies[enemyIdx2].active) {
                        enemyIdx2--;
                    }
                    targetIndex = enemyIdx2;
                    pointer.setAnimation(1);
                    returnState = state;
                    state = 2;
                    return;
                }
                // Guard: the hero takes pose 6, and isCritical later halves single-target enemy
                // damage and skips the extra pause. The turn then passes on; if no other hero is
                // left, advanceHero has already switched to the enemy phase.
                if (menuMode == 2) {
                    heroes[activeHero].setAnimation(6);
                    heroes[activeHero].isCritical = true;
                    if (advanceHero()) {
                        pointer.setAnimation(0);
                        state = 0;
                    }
                    return;
                }
                // Only entries 1, 3 and 4 continue into list building below.
                if (menuMode != 1 && menuMode != 3 && menuMode != 4) {
                    if (menuMode == 3) {
                        message = "还不会任何绝技";
                        returnState = state;
                        state = 4;
                    }
                    return;
                }
                switch (menuMode) {
                    case 1:
                        {
                            // The skill list is built in two passes: the first counts skills with
                            // a kind of at least 7 and a nonzero level, and the second records
                            // their indices, so skillSlots is sized exactly.
                            skillCursor = 0;
                            lines.removeAllElements();
                            skillSlots = null;
                            int usable = 0;
                            for (int j = 0; j < MapScene.heroes[heroes[activeHero].id].skillLevels.length; j++) {
                                if (MapScene.heroes[heroes[activeHero].id].skillLevels[j][0] >= 7 && MapScene.heroes[heroes[activeHero].id].skillLevels[j][5] != 0) {
                                    usable++;
                                }
                            }
                            // With no such skill, a message box opens and returns to the wheel
                            // when dismissed.
                            if (usable == 0) {
                                message = "还不会任何绝技";
                                returnState = state;
                                state = 4;
                                return;
                            }
                            skillSlots = new int[usable];
                            int slot = 0;
                            for (int j = 0; j < MapScene.heroes[heroes[activeHero].id].skillLevels.length; j++) {
                                if (MapScene.heroes[heroes[activeHero].id].skillLevels[j][0] >= 7 && MapScene.heroes[heroes[activeHero].id].skillLevels[j][5] != 0) {
                                    skillSlots[slot] = j;
                                    slot++;
                                }
                            }
                            lines.removeAllElements();
                            // Wraps the description of the first listed skill at 160 pixels per
                            // line, using its level from column 5.
                            GraphicsUtil.wrapTextByChar(lines, Hero.getSkillDescription(skillSlots[skillCursor], 1, MapScene.heroes[heroes[activeHero].id].skillLevels[skillSlots[skillCursor]][5]), 160);
                            break;
                        }
                    case 3:
                        // Inventory: equippedCount sizes the list, and every inventory slot whose
                        // item has the battle-use bit is collected. The first entry's id is taken
                        // from the low byte of itemSlots[..][1].
                        if (GameMenu.equippedCount != 0) {
                            itemList = null;
                            itemList = new int[GameMenu.equippedCount];
                            int slot = 0;
                            for (int j = 0; j < GameMenu.itemCount; j++) {
                                // Tests bit 8 of the bits above the low byte of the item's
                                // expreStats column 0; only those items are offered in battle.
                                if ((MapScene.expreStats[GameMenu.itemSlots[j][1] & 255][0] >> 8 & 8) != 0) {
                                    itemList[slot] = j;
                                    slot++;
                                }
                            }
                            itemId = GameMenu.itemSlots[itemList[0]][1] & 255;
                            lines.removeAllElements();
                            GraphicsUtil.wrapTextMode(lines, MapScene.expreNames[itemId][1], 160, 0);
                            break;
                        }
                        // With an empty usable list, a message box opens and returns to the wheel
                        // when dismissed.
                        message = "无任何药品";
                        returnState = state;
                        state = 4;
                        return;
                    case 4:
                        {
                            // The shop stock is a fixed list built by counting codes up from 110
                            // and skipping 114, 115, 116, 119 and 121, which gives 110, 111, 112,
                            // 113, 117, 118, 120 and 122. A skipped code decrements idx, so the
                            // increment that follows leaves it unchanged.
                            itemList = null;
                            itemList = new int[8];
                            int code = 110;
                            int idx = 0;
                            while (idx < 8) {
                                if (code != 114 && code != 115 && code != 116 && code != 119 && code != 121) {
                                    itemList[idx] = code;
                                } else {
                                    idx--;
                                }
                                idx++;
                                code++;
                            }
                            itemId = itemList[0];
                            lines.removeAllElements();
                            GraphicsUtil.wrapTextMode(lines, MapScene.expreNames[itemId][1], 160, 0);
                            break;
                        }
                    default:
                        break;
                }
                // Every list opens on its first row and page in state 6.
                skillCursor = 0;
                itemPage = 0;
                state = 6;
                return;
            // Target choice for a plain attack: confirm rolls the whole outcome now, and state 3
            // only animates it and applies it later.
            case 2:
                switch (key) {
                    case -7:
                        pointer.setAnimation(0);
                        state = returnState;
                        return;
                    case -5:
                        {
                            // The hero's start position is saved so subState 3 can return the hero
                            // there after the strike.
                            moveTimer = 0;
                            targetX = heroes[activeHero].posX;
                            targetY = heroes[activeHero].posY;
                            // dist is the squared length times 10000, so its integer square root
                            // is 100 times the length, and aimX and aimY come out as the unit
                            // direction times 100000. For dx -120 and dy -50, dist is 169000000,
                            // the root is 13000, aimX is -92307 and aimY is -38461. dx times
                            // 10000000 stays within int only while |dx| is below 215.
                            int dx = heroes[activeHero].posX - enemies[targetIndex].posX - 20;
                            int dy = heroes[activeHero].posY - enemies[targetIndex].posY - 20;
                            int dist = (dx * dx + dy * dy) * 10000;
                            aimX = dx * 10000000 / GraphicsUtil.isqrt((long) dist);
                            aimY = dy * 10000000 / GraphicsUtil.isqrt((long) dist);
                            damageMultiplier = 1;
                            // Dodge roll against the enemy's column 4: the hit deals nothing, and
                            // finished makes paint show the dodge image and update skip the HP
                            // loss.
                            if (GraphicsUtil.randomInt(100) < enemies[targetIndex].stats[4]) {
                                enemies[targetIndex].pendingDamage = 0;
                                enemies[targetIndex].dodged = true;
                            } else {
                                // A roll below the hero's getCombatPercent doubles the damage.
                                if (GraphicsUtil.randomInt(100) < MapScene.heroes[heroes[activeHero].id].getCombatPercent()) {
                                    damageMultiplier = 2;
                                }
                                // The damage range runs from the hero record's totalAttack up to
                                // its totalDefense. While the kind-7 buff (isDefeated) is active,
                                // both ends grow by half.
                                int highRange = MapScene.heroes[heroes[activeHero].id].totalDefense;
                                int lowRange = MapScene.heroes[heroes[activeHero].id].totalAttack;
                                if (heroes[activeHero].isDefeated) {
                                    highRange += highRange / 2;
                                    lowRange += lowRange / 2;
                                }
                                // Damage is the low end plus a random part of the range, minus the
                                // enemy's column 2, times the multiplier. A low end of 40, a high
                                // end of 60, a roll of 7 and a column 2 of 12 give 35, or 70 on a
                                // critical.
                                enemies[targetIndex].pendingDamage = (lowRange + GraphicsUtil.randomInt(highRange - lowRange) - enemies[targetIndex].stats[2]) * damageMultiplier;
                                // Any result below 10, negative ones included, is replaced by 10
                                // plus a roll below 10, so a hit that lands always deals some
                                // damage.
                                if (enemies[targetIndex].pendingDamage < 10) {
                                    enemies[targetIndex].pendingDamage = GraphicsUtil.randomInt(10) + 10;
                                }
                            }
                            frameCounter = 0;
                            // pendingBonus adds up the damage this hero has dealt; a dodged hit
                            // adds 0.
                            heroes[activeHero].pendingBonus += enemies[targetIndex].pendingDamage;
                            subState = 0;
                            state = 3;
                            return;
                        }
                    // Moves the pointer among living enemies with wraparound. The do-while always
                    // moves at least once and stops only on a living enemy.
                    case -4:
                    case -1:
                        do {
                            targetIndex = --targetIndex < 0 ? enemies.length - 1 : targetIndex;
                        } while (!enemies[targetIndex].active);
                        break stateSwitch;
                    case -3:
                    case -2:
                        do {
                            targetIndex = ++targetIndex < enemies.length ? targetIndex : 0;
                        } while (!enemies[targetIndex].active);
                        break stateSwitch;
                    default:
                        return;
                }
            // Any key closes the message box and restores the state that opened it.
            case 4:
                state = returnState;
                return;
            // Any key skips the wheel's opening animation and shows the idle frame of the current
            // entry.
            case 5:
                menuSprite.setAnimation((menuMode << 1) + 1);
                state = 1;
                return;
            // Skill, item and shop lists. Cancel always returns to the wheel, and the other keys
            // depend on menuMode.
            case 6:
                if (key == -7) {
                    state = 1;
                    return;
                }
                switch (menuMode) {
                    case 1:
                        switch (key) {
                            case -5:
                                // Column 2 of the skill row is its MP cost, compared with the
                                // hero's current MP. Kind 7 goes to hero choice in state 17; other
                                // kinds go to enemy targeting in state 9, starting on the last
                                // living enemy.
                                if (heroes[activeHero].getMp() >= MapScene.heroes[heroes[activeHero].id].skillLevels[skillSlots[skillCursor]][2]) {
                                    skillType = MapScene.heroes[heroes[activeHero].id].skillLevels[skillSlots[skillCursor]][0];
                                    if (skillType == 7) {
                                        state = 17;
                                        selectedHero = activeHero;
                                        return;
                                    }
                                    int enemyIdx3 = enemies.length - 1;
                                    while (!enemies[enemyIdx3].active) {
                                        enemyIdx3--;
                                    }
                                    targetIndex = enemyIdx3;
                                    state = 9;
                                    pointer.setAnimation(1);
                                    return;
                                }
                                message = "内力不足";
                                returnState = state;
                                state = 4;
                                break;
                            case -2:
                            case -1:
                                // Moves the skill cursor with wraparound at both ends, then
                                // rewraps the description for the new skill.
                                if (key == -1) {
                                    skillCursor = --skillCursor < 0 ? skillSlots.length - 1 : skillCursor;
                                }
                                if (key == -2) {
                                    skillCursor = ++skillCursor >= skillSlots.length ? 0 : skillCursor;
                                }
                                lines.removeAllElements();
                                GraphicsUtil.wrapTextByChar(lines, Hero.getSkillDescription(skillSlots[skillCursor], 1, MapScene.heroes[heroes[activeHero].id].skillLevels[skillSlots[skillCursor]][5]), 160);
                                return;
                            default:
                                break;
                        }
                        break stateSwitch;
                    case 3:
                    case 4:
                        {
                            // Shop: buying compares the price in expreStats column 1 with
                            // GameMenu.gold, adds one item with zero bonuses and pays for it.
                            // Either way, a message box reports the result.
                            if (key == -5) {
                                if (menuMode == 4) {
                                    if (MapScene.expreStats[itemId][1] <= GameMenu.gold) {
                                        message = "购买成功";
                                        GameMenu.addItem(itemId, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0);
                                        GameMenu.gold -= MapScene.expreStats[itemId][1];
                                    } else {
                                        message = "金钱不足";
                                    }
                                    returnState = state;
                                    state = 4;
                                    return;
                                }
                                // Using an item: the acting hero is saved, and the item is sorted
                                // into a target mode through the labelled blocks. Breaking
                                // itemInner stores mode into skillType, while breaking itemSwitch
                                // keeps the skillType already set.
                                savedHero = activeHero;
                                itemFlags = MapScene.expreStats[itemId][0] >> 8;
                                itemSwitch:
                                {
                                    int mode;
                                    itemInner:
                                    {
                                        // Bit 16 items. Low bits 0 need canRevive and set
                                        // skillType 100. Low bits 1 need a hero with any
                                        // statusEffect above 0, 2 need one with statusEffect 1,
                                        // and 4 need one with statusEffect 2; low bits 3 never
                                        // find a match. Without a match, skillType stays -1 and
                                        // the cannot-use message appears.
                                        if ((itemFlags & 16) != 0) {
                                            skillType = -1;
                                            int pick;
                                            switch (itemFlags & 7) {
                                                case 0:
                                                    if (canRevive) {
                                                        pick = 100;
                                                        skillType = pick;
                                                    }
                                                    break;
                                                case 1:
                                                case 2:
                                                case 3:
                                                case 4:
                                                    skillType = 1;
                                                    for (int idx = 0; idx < heroes.length; idx++) {
                                                        if (heroes[idx] != null && ((itemFlags & 7) == 1 && heroes[idx].pendingExtra > 0 || (itemFlags & 7) == 2 && heroes[idx].pendingExtra == 1 || (itemFlags & 7) == 4 && heroes[idx].pendingExtra == 2)) {
                                                            mode = 1;
                                                            break itemInner;
                                                        }
                                                    }
                                                    pick = -1;
                                                    skillType = pick;
                                                    break;
                                                default:
                                                    break;
                                            }
                                            if (skillType == -1) {
                                                message = "无法使用";
                                                returnState = state;
                                                state = 4;
                                                return;
                                            }
                                            break itemSwitch;
                                        }
                                        // Revive: the first inactive hero is chosen, and its
                                        // pendingHeal becomes the item's column 2 percent of max
                                        // HP plus column 3. Max HP 300 with columns of 50 and 20
                                        // gives 170, and state 7 then asks for confirmation.
                                        if ((itemFlags & 32) != 0) {
                                            for (int pick = 0; pick < heroes.length; pick++) {
                                                if (heroes[pick] != null && !heroes[pick].active) {
                                                    heroes[pick].pendingHeal = MapScene.heroes[heroes[pick].id].totalMaxHp * MapScene.expreStats[itemId][2] / 100 + MapScene.expreStats[itemId][3];
                                                    skillType = 0;
                                                    selectedHero = pick;
                                                    activeHero = pick;
                                                    state = 7;
                                                    return;
                                                }
                                            }
                                            message = "无法使用";
                                            returnState = state;
                                            state = 4;
                                            return;
                                        }
                                        // Any other item targets the whole party when bit 64 is
                                        // set, or one hero otherwise.
                                        mode = (itemFlags & 64) != 0 ? 1 : 2;
                                    }
                                    skillType = mode;
                                }
                                selectedHero = activeHero;
                                pointer.setAnimation(0);
                                state = 7;
                                return;
                            }
                            // The cursor moves within four visible rows. Pressing up on the top
                            // row scrolls itemPage back, and moving down past the fourth row
                            // scrolls forward while entries remain. With 8 items, down on row 3 at
                            // page 0 keeps row 3 and moves to page 1, showing entries 1 to 4; at
                            // page 4 no further scrolling happens.
                            int page;
                            if (key == -1) {
                                skillCursor--;
                                if (skillCursor < 0) {
                                    skillCursor = 0;
                                    if (itemPage > 0) {
                                        page = itemPage - 1;
                                        itemPage = page;
                                    }
                                }
                            } else if (key == -2) {
                                skillCursor += skillCursor + 1 >= itemList.length ? 0 : 1;
                                if (skillCursor > 3) {
                                    skillCursor = 3;
                                    if (itemPage + 4 < itemList.length) {
                                        page = itemPage + 1;
                                        itemPage = page;
                                    }
                                }
                            }
                            lines.removeAllElements();
                            // Shop lists hold item ids directly, while inventory lists hold slot
                            // indices whose id is in the low byte of itemSlots[..][1].
                            itemId = menuMode == 4 ? itemList[itemPage + skillCursor] : GameMenu.itemSlots[itemList[itemPage + skillCursor]][1] & 255;
                            GraphicsUtil.wrapTextMode(lines, MapScene.expreNames[itemId][1], 160, 0);
                            break;
                        }
                    default:
                        break;
                }
                return;
            // Item target confirmation. Cancel returns to the list, confirm applies or queues the
            // effect, and the move keys pick a hero for single-target modes.
            case 7:
                if (key == -7) {
                    state = 6;
                    return;
                }
                if (key == -5) {
                    // The fight-ending item starts a screen transition, using fadeStep 7 when
                    // firstStage was false, and is consumed. The fight then ends through that
                    // transition rather than through this state machine.
                    if (skillType == 100) {
                        MapScene.fadeStep = 0;
                        if (!firstStage) {
                            firstStage = true;
                            MapScene.fadeStep = 7;
                        }
                        MapScene.transitioning = true;
                        GameMenu.removeItem(itemList[itemPage + skillCursor]);
                        return;
                    }
                    // Restores the acting hero, which single-target navigation may have moved.
                    activeHero = savedHero;
                    // Party-wide items queue on every living hero. Type 0 queues an HP heal of
                    // column 2 percent of max HP plus column 3, and type 1 the same for MP. Type 2
                    // queues the gap between each maximum and the current value, which the status
                    // panel reads from hp and mp. Other types are skipped.
                    if ((itemFlags & 64) != 0) {
                        for (int idx = 0; idx < heroes.length; idx++) {
                            if (heroes[idx].active) {
                                int type;
                                if ((type = MapScene.expreStats[itemId][0] >> 8 & 7) == 0) {
                                    int maxHp = MapScene.heroes[heroes[idx].id].totalMaxHp;
                                    heroes[idx].pendingHeal = maxHp * MapScene.expreStats[itemId][2] / 100 + MapScene.expreStats[itemId][3];
                                } else {
                                    HeroStatus hero2;
                                    int newValue;
                                    if (type == 1) {
                                        int maxMp = MapScene.heroes[heroes[idx].id].totalMaxMp;
                                        hero2 = heroes[idx];
                                        newValue = maxMp * MapScene.expreStats[itemId][2] / 100 + MapScene.expreStats[itemId][3];
                                    } else {
                                        if (type != 2) {
                                            continue;
                                        }
                                        heroes[idx].pendingHeal = MapScene.heroes[heroes[idx].id].totalMaxHp - MapScene.heroes[heroes[idx].id].hp;
                                        hero2 = heroes[idx];
                                        newValue = MapScene.heroes[heroes[idx].id].totalMaxMp - MapScene.heroes[heroes[idx].id].mp;
                                    }
                                    hero2.pendingMpHeal = newValue;
                                }
                            }
                        }
                    } else {
                        // Single-target items queue the same percent-plus-flat amount on
                        // selectedHero, for HP with type 0 or MP with type 1.
                        int type;
                        if ((type = MapScene.expreStats[itemId][0] >> 8 & 7) == 0) {
                            int maxHp = MapScene.heroes[heroes[selectedHero].id].totalMaxHp;
                            heroes[selectedHero].pendingHeal = maxHp * MapScene.expreStats[itemId][2] / 100 + MapScene.expreStats[itemId][3];
                        } else if (type == 1) {
                            int maxMp = MapScene.heroes[heroes[selectedHero].id].totalMaxMp;
                            heroes[selectedHero].pendingMpHeal = maxMp * MapScene.expreStats[itemId][2] / 100 + MapScene.expreStats[itemId][3];
                        }
                    }
                    // The item is removed from the inventory slot under the cursor before its
                    // animation plays.
                    GameMenu.removeItem(itemList[itemPage + skillCursor]);
                    flags = (byte) (flags | 2);
                    HeroStatus hero;
                    int anim;
                    // The low two bits of itemFlags choose use pose 10, 11 or 12; with value 3 the
                    // current pose is kept.
                    if ((itemFlags & 3) == 0) {
                        hero = heroes[activeHero];
                        anim = 10;
                        hero.setAnimation(anim);
                    } else if ((itemFlags & 3) == 1) {
                        hero = heroes[activeHero];
                        anim = 11;
                        hero.setAnimation(anim);
                    } else if ((itemFlags & 3) == 2) {
                        hero = heroes[activeHero];
                        anim = 12;
                        hero.setAnimation(anim);
                    }
                    // State 8 with attackPhase 0 plays the use pose; pendingAction then applies
                    // the queued values.
                    frameCounter = 0;
                    attackPhase = 0;
                    state = 8;
                    return;
                }
                // Revive items cycle among fallen heroes, and single-target items cycle among
                // living heroes with activeHero following the choice. Party-wide items need no
                // choice.
                switch (key) {
                    case -4:
                    case -1:
                        // The do-while needs at least one fallen hero, which the revive branch
                        // found before entering this state.
                        if (skillType == 0) {
                            do {
                                selectedHero = --selectedHero < 0 ? heroes.length - 1 : selectedHero;
                            } while (heroes[selectedHero].active);
                            break stateSwitch;
                        }
                        if (skillType == 2) {
                            do {
                                selectedHero = --selectedHero < 0 ? heroes.length - 1 : selectedHero;
                                activeHero = selectedHero;
                            } while (!heroes[selectedHero].active);
                            break stateSwitch;
                        }
                        break;
                    case -3:
                    case -2:
                        if (skillType == 0) {
                            do {
                                selectedHero = ++selectedHero % heroes.length;
                            } while (heroes[selectedHero].active);
                            break stateSwitch;
                        }
                        if (skillType == 2) {
                            do {
                                selectedHero = ++selectedHero >= heroes.length ? 0 : selectedHero;
                                activeHero = selectedHero;
                            } while (!heroes[selectedHero].active);
                        }
                        break;
                    default:
                        break;
                }
                return;
            // Confirming a skill target starts the skill. The hero takes pose 1, its spot is
            // saved, and the MP cost is charged through pendingDamage and applyMpDamage. Damage is
            // rolled now but subtracted later in state 3.
            case 9:
                switch (key) {
                    case -7:
                        pointer.setAnimation(0);
                        state = 6;
                        return;
                    case -5:
                        {
                            heroes[activeHero].setAnimation(1);
                            targetX = heroes[activeHero].posX;
                            targetY = heroes[activeHero].posY;
                            heroes[activeHero].pendingDamage = MapScene.heroes[heroes[activeHero].id].skillLevels[skillSlots[skillCursor]][2];
                            heroes[activeHero].applyMpDamage();
                            damageMultiplier = 1;
                            if (GraphicsUtil.randomInt(100) < MapScene.heroes[heroes[activeHero].id].getCombatPercent()) {
                                damageMultiplier = 2;
                            }
                            int highRange = MapScene.heroes[heroes[activeHero].id].totalDefense;
                            int lowRange = MapScene.heroes[heroes[activeHero].id].totalAttack;
                            if (heroes[activeHero].isDefeated) {
                                highRange += highRange / 2;
                                lowRange += lowRange / 2;
                            }
                            // Kind 8 hits every living enemy; other kinds hit only targetIndex.
                            // Damage is the plain-attack roll scaled by the skill's column 3 as a
                            // percent: a roll of 50 minus a defence of 10, times 150, times 2 on a
                            // critical, divided by 100 gives 120.
                            if (skillType == 8) {
                                for (int idx = 0; idx < enemies.length; idx++) {
                                    if (enemies[idx].active) {
                                        enemies[idx].pendingDamage = (lowRange + GraphicsUtil.randomInt(highRange - lowRange) - enemies[idx].stats[2]) * MapScene.heroes[heroes[activeHero].id].skillLevels[skillSlots[skillCursor]][3] * damageMultiplier / 100;
                                        if (enemies[idx].pendingDamage < 10) {
                                            enemies[idx].pendingDamage = GraphicsUtil.randomInt(10) + 10;
                                        }
                                        heroes[activeHero].pendingBonus += enemies[idx].pendingDamage;
                                    }
                                }
                            } else {
                                enemies[targetIndex].pendingDamage = (lowRange + GraphicsUtil.randomInt(highRange - lowRange) - enemies[targetIndex].stats[2]) * MapScene.heroes[heroes[activeHero].id].skillLevels[skillSlots[skillCursor]][3] * damageMultiplier / 100;
                                if (enemies[targetIndex].pendingDamage < 10) {
                                    enemies[targetIndex].pendingDamage = GraphicsUtil.randomInt(10) + 10;
                                }
                                heroes[activeHero].pendingBonus += enemies[targetIndex].pendingDamage;
                            }
                            // Bit 4 dims the background behind the sprites while the skill plays,
                            // and bit 2 is set as well.
                            flags = (byte) (flags | 6);
                            skillEffect = new Animation("fight/skill00", 0);
                            attackPhase = 1;
                            state = 8;
                            return;
                        }
                    case -4:
                    case -1:
                        do {
                            targetIndex = --targetIndex < 0 ? enemies.length - 1 : targetIndex;
                        } while (!enemies[targetIndex].active);
                        break stateSwitch;
                    case -3:
                    case -2:
                        do {
                            targetIndex = ++targetIndex >= enemies.length ? 0 : targetIndex;
                        } while (!enemies[targetIndex].active);
                        break stateSwitch;
                    default:
                        return;
                }
            // Result popups: in phase 4, confirm returns to phase 3 to look for further level-ups,
            // and in phase 6 it moves to phase 5.
            case 14:
                switch (levelUpPhase) {
                    case 4:
                        if (key == -5) {
                            levelUpPhase = 3;
                        }
                        break stateSwitch;
                    case 6:
                        if (key == -5) {
                            levelUpPhase = 5;
                        }
                        return;
                    default:
                        break;
                }
                return;
            // Defeat screen: confirm switches the canvas to scene 3.
            case 16:
                if (key == -5) {
                    GameMIDlet.canvas.switchScene(3);
                }
                break;
            // Choosing the hero for a kind-7 skill; the move keys cycle among living heroes with
            // wraparound.
            case 17:
                switch (key) {
                    case -7:
                        pointer.setAnimation(0);
                        state = 6;
                        return;
                    case -5:
                        // Charges MP as state 9 does. Kind 7 continues in attackPhase 3, which
                        // applies the buff to selectedHero when its effect loops.
                        heroes[activeHero].setAnimation(13);
                        heroes[activeHero].pendingDamage = MapScene.heroes[heroes[activeHero].id].skillLevels[skillSlots[skillCursor]][2];
                        heroes[activeHero].applyMpDamage();
                        skillEffect = new Animation("fight/skill00", 0);
                        if (skillType == 7) {
                            attackPhase = 3;
                            heroes[activeHero].setAnimation(13);
                        } else {
                            attackPhase = 1;
                        }
                        state = 8;
                        return;
                    case -4:
                    case -1:
                        do {
                            selectedHero = --selectedHero < 0 ? heroes.length - 1 : selectedHero;
                        } while (!heroes[selectedHero].active);
                        break stateSwitch;
                    case -3:
                    case -2:
                        do {
                            selectedHero = ++selectedHero >= heroes.length ? 0 : selectedHero;
                        } while (!heroes[selectedHero].active);
                        break stateSwitch;
                    default:
                        return;
                }
            default:
                break;
        }
    }

    /**
     * 渲染战斗场景
     * 绘制背景、角色、敌人、UI
     */
    public static final void paint(Graphics graphics) {
        // The battlefield is drawn shifted by the shake offsets. The status panel further down
        // undoes the shift so it stays still.
        graphics.setClip(0, 0, GameConfig.screenWidth, GameConfig.screenHeight);
        graphics.translate(shakeX, shakeY);
        // startFight drew the background into MapSystem's buffer, so one blit restores it each
        // frame.
        graphics.drawImage(MapSystem.bufferImage, 0, 0, 20);
        // The pointer advances one frame per paint call, not per update.
        pointer.nextFrame();
        // The labelled blocks choose where the pointer goes. Breaking posBlock draws at drawX and
        // drawY. Breaking posSwitch, or the plain breaks in cases 7 and 17, takes y from
        // heroes[heroIdx]. Breaking paintBlock draws no pointer.
        paintBlock:
        {
            Animation drawSprite;
            Graphics spriteGraphics;
            int drawX;
            int drawY;
            posBlock:
            {
                HeroStatus[] heroArr;
                int heroIdx;
                posSwitch:
                {
                    switch (state) {
                        case 0:
                            drawSprite = pointer;
                            spriteGraphics = graphics;
                            drawX = heroes[activeHero].posX;
                            heroArr = heroes;
                            heroIdx = activeHero;
                            break posSwitch;
                        case 2:
                        case 12:
                            drawSprite = pointer;
                            spriteGraphics = graphics;
                            drawX = enemies[targetIndex].posX;
                            drawY = enemies[targetIndex].posY;
                            break posBlock;
                        // Party-wide and fight-ending items mark every living hero; other item
                        // modes mark selectedHero.
                        case 7:
                            if (skillType != 1 && skillType != 100) {
                                drawSprite = pointer;
                                break;
                            }
                            for (int idx = 0; idx < heroes.length; idx++) {
                                if (heroes[idx].active) {
                                    pointer.drawAt(graphics, heroes[idx].posX, heroes[idx].posY);
                                }
                            }
                            break paintBlock;
                        // Kind-8 skills mark every enemy still drawn, 5 pixels higher than the
                        // plain attack pointer.
                        case 9:
                            if (skillType == 8) {
                                for (int idx = 0; idx < enemies.length; idx++) {
                                    if (!enemies[idx].gone) {
                                        pointer.drawAt(graphics, enemies[idx].posX, enemies[idx].posY - 5);
                                    }
                                }
                                break paintBlock;
                            }
                            drawSprite = pointer;
                            spriteGraphics = graphics;
                            drawX = enemies[targetIndex].posX;
                            drawY = enemies[targetIndex].posY - 5;
                            break posBlock;
                        case 17:
                            drawSprite = pointer;
                            break;
                        default:
                            break paintBlock;
                    }
                    spriteGraphics = graphics;
                    drawX = heroes[selectedHero].posX;
                    heroArr = heroes;
                    heroIdx = selectedHero;
                }
                drawY = heroArr[heroIdx].posY;
            }
            drawSprite.drawAt(spriteGraphics, drawX, drawY);
        }
        // While bit 4 of flags is set, the half-alpha black buffer is laid over the background
        // before any sprite, so only the scenery darkens. It is drawn at a fixed 240 by 320.
        if ((flags & 4) != 0) {
            graphics.setColor(0);
            graphics.setClip(0, 0, GameConfig.screenWidth, GameConfig.screenHeight);
            graphics.drawRGB(screenBuffer, 0, 0, 0, 0, 240, 320, true);
        }
        // Enemies whose death animation has finished are skipped. The HP bar is 32 pixels at full
        // health: 1024 times HP over starting HP, shifted right by 5. An HP of 300 out of 1200
        // gives 256 >> 5, an 8-pixel bar over the empty frame.
        for (int e = 0; e < enemies.length; e++) {
            if (!enemies[e].gone) {
                enemies[e].draw(graphics);
                int barWidth = 1024 * enemies[e].hp / enemies[e].maxHp >> 5;
                GraphicsUtil.drawFrameUp(graphics, images[11], 1, enemies[e].posX - 17, enemies[e].posY - 62, 32, 6);
                GraphicsUtil.drawFrameUp(graphics, images[11], 0, enemies[e].posX - 17, enemies[e].posY - 62, barWidth, 6);
            }
        }
        // Heroes under the kind-7 buff get an extra marker image, images[26], 46 pixels above
        // their position.
        for (int idx = 0; idx < heroes.length; idx++) {
            heroes[idx].draw(graphics);
            if (heroes[idx].isDefeated) {
                graphics.setClip(0, 0, GameConfig.screenWidth, GameConfig.screenHeight);
                graphics.drawImage(images[26], heroes[idx].posX, heroes[idx].posY - 46, 33);
            }
        }
        // Undoes the shake so the status panel is drawn at fixed coordinates.
        graphics.translate(-shakeX, -shakeY);
        graphics.setClip(0, 0, GameConfig.screenWidth, GameConfig.screenHeight);
        graphics.setColor(3745332);
        graphics.fillRect(0, GameConfig.screenHeight - 68, GameConfig.screenWidth, 68);
        // Each hero slot is 80 pixels wide on a 240-wide screen and 120 on a 320-wide one: (320 -
        // 240) / 2 + 80.
        int slotWidth = (GameConfig.screenWidth - 240) / 2;
        slotWidth += 80;
        // Inactive heroes' panels are drawn first, each finished with the dimming buffer clipped
        // to its 80 by 67 area. The acting hero's panel is drawn afterwards without it, so it
        // stands out and lies on top of its neighbours.
        for (int slot = heroes.length - 1; slot >= 0; slot--) {
            if (slot != activeHero) {
                graphics.setClip(0, 0, GameConfig.screenWidth, GameConfig.screenHeight);
                // The portrait comes from the hero record's portraitId and is anchored at 36
                // (BOTTOM|LEFT) on the screen bottom. This panel reads MapScene.heroes at the slot
                // index itself.
                graphics.drawImage(images[5 + MapScene.heroes[slot].id], slotWidth * slot, GameConfig.screenHeight, 36);
                graphics.setClip(1, 0, GameConfig.screenWidth - 2, GameConfig.screenHeight);
                Graphics panelGraphics;
                Image panelImage;
                int panelX;
                int panelX2;
                // On a 320-wide screen, the two frame pieces are centred in the 40-pixel gaps on
                // either side of the 80-pixel slot; for slot 0 they land at x -20 and 100. On
                // other widths they sit at the slot's left edge and 79 pixels in.
                if (GameConfig.screenWidth == 320) {
                    graphics.drawImage(images[8], slotWidth * slot - (slotWidth * slot - (slotWidth * (slot - 1) + 80)) / 2, GameConfig.screenHeight - 60, 0);
                    panelGraphics = graphics;
                    panelImage = images[8];
                    panelX = slotWidth * slot + 80;
                    panelX2 = (slotWidth * (slot + 1) - (slotWidth * slot + 80)) / 2;
                } else {
                    graphics.drawImage(images[8], slotWidth * slot, GameConfig.screenHeight - 60, 0);
                    panelGraphics = graphics;
                    panelImage = images[8];
                    panelX = slotWidth * slot;
                    panelX2 = 79;
                }
                panelGraphics.drawImage(panelImage, panelX + panelX2, GameConfig.screenHeight - 60, 0);
                // Draws current over maximum HP, then current over maximum MP, as digit sprites on
                // either side of a divider at x 48 within the slot.
                GraphicsUtil.drawNumber(graphics, images[22], MapScene.heroes[slot].hp, 43 + slotWidth * slot, GameConfig.screenHeight - 35, 5, 7, false);
                GraphicsUtil.drawFrameLeft(graphics, images[23], 8, 48 + slotWidth * slot, GameConfig.screenHeight - 35, 5, 7);
                GraphicsUtil.drawNumber(graphics, images[22], MapScene.heroes[slot].totalMaxHp, 48 + slotWidth * slot, GameConfig.screenHeight - 35, 5, 7, true);
                GraphicsUtil.drawNumber(graphics, images[22], MapScene.heroes[slot].mp, 43 + slotWidth * slot, GameConfig.screenHeight - 22, 5, 7, false);
                GraphicsUtil.drawFrameLeft(graphics, images[23], 8, 48 + slotWidth * slot, GameConfig.screenHeight - 22, 5, 7);
                GraphicsUtil.drawNumber(graphics, images[22], MapScene.heroes[slot].totalMaxMp, 48 + slotWidth * slot, GameConfig.screenHeight - 22, 5, 7, true);
                // The bar is 49 pixels wide when full: 50176 is 49 times 1024, and the shift
                // removes the 1024. An HP of 150 out of 300 gives 25088 >> 10 = 24. The clip
                // rectangle cuts the full bar image to that width.
                int hpBarWidth = MapScene.heroes[slot].hp * 50176 / MapScene.heroes[slot].totalMaxHp >> 10;
                graphics.setClip(25 + slotWidth * slot, GameConfig.screenHeight - 27, hpBarWidth, 2);
                graphics.drawImage(images[20], 25 + slotWidth * slot, GameConfig.screenHeight - 27, 0);
                int mpBarWidth = MapScene.heroes[slot].mp * 50176 / MapScene.heroes[slot].totalMaxMp >> 10;
                graphics.setClip(25 + slotWidth * slot, GameConfig.screenHeight - 14, mpBarWidth, 2);
                graphics.drawImage(images[20], 25 + slotWidth * slot, GameConfig.screenHeight - 16, 0);
                GraphicsUtil.drawDigitsLeft(graphics, images[3], slotWidth * slot + 65, GameConfig.screenHeight - 47, 5, 7, GraphicsUtil.digitCount(MapScene.heroes[slot].level), MapScene.heroes[slot].level);
                graphics.setClip(slotWidth * slot, GameConfig.screenHeight - 67, 80, 67);
                graphics.drawRGB(screenBuffer, 0, 0, 0, 0, GameConfig.screenWidth, GameConfig.screenHeight, true);
            }
        }
        // The second pass draws only the acting hero's panel, so it appears on top.
        int slot;
        for (slot = 0; slot < heroes.length; slot++) {
            if (slot == activeHero) {
                graphics.setClip(0, 0, GameConfig.screenWidth, GameConfig.screenHeight);
                graphics.drawImage(images[5 + MapScene.heroes[slot].id], slotWidth * slot, GameConfig.screenHeight, 36);
                graphics.setClip(1, 0, GameConfig.screenWidth - 2, GameConfig.screenHeight);
                Graphics panelGraphics;
                Image panelImage;
                int panelX;
                int panelX2;
                if (GameConfig.screenWidth == 320) {
                    graphics.drawImage(images[8], slotWidth * slot - (slotWidth * slot - (slotWidth * (slot - 1) + 80)) / 2, GameConfig.screenHeight - 60, 0);
                    panelGraphics = graphics;
                    panelImage = images[8];
                    panelX = slotWidth * slot + 80;
                    panelX2 = (slotWidth * (slot + 1) - (slotWidth * slot + 80)) / 2;
                } else {
                    graphics.drawImage(images[8], slotWidth * slot, GameConfig.screenHeight - 60, 0);
                    panelGraphics = graphics;
                    panelImage = images[8];
                    panelX = slotWidth * slot;
                    panelX2 = 79;
                }
                panelGraphics.drawImage(panelImage, panelX + panelX2, GameConfig.screenHeight - 60, 0);
                GraphicsUtil.drawNumber(graphics, images[22], MapScene.heroes[slot].hp, 43 + slotWidth * slot, GameConfig.screenHeight - 35, 5, 7, false);
                GraphicsUtil.drawFrameLeft(graphics, images[23], 8, 48 + slotWidth * slot, GameConfig.screenHeight - 35, 5, 7);
                GraphicsUtil.drawNumber(graphics, images[22], MapScene.heroes[slot].totalMaxHp, 48 + slotWidth * slot, GameConfig.screenHeight - 35, 5, 7, true);
                GraphicsUtil.drawNumber(graphics, images[22], MapScene.heroes[slot].mp, 43 + slotWidth * slot, GameConfig.screenHeight - 22, 5, 7, false);
                GraphicsUtil.drawFrameLeft(graphics, images[23], 8, 48 + slotWidth * slot, GameConfig.screenHeight - 22, 5, 7);
                GraphicsUtil.drawNumber(graphics, images[22], MapScene.heroes[slot].totalMaxMp, 48 + slotWidth * slot, GameConfig.screenHeight - 22, 5, 7, true);
                int hpBarWidth = MapScene.heroes[slot].hp * 50176 / MapScene.heroes[slot].totalMaxHp >> 10;
                graphics.setClip(25 + slotWidth * slot, GameConfig.screenHeight - 27, hpBarWidth, 2);
                graphics.drawImage(images[20], 25 + slotWidth * slot, GameConfig.screenHeight - 27, 0);
                int mpBarWidth = MapScene.heroes[slot].mp * 50176 / MapScene.heroes[slot].totalMaxMp >> 10;
                graphics.setClip(25 + slotWidth * slot, GameConfig.screenHeight - 14, mpBarWidth, 2);
                graphics.drawImage(images[20], 25 + slotWidth * slot, GameConfig.screenHeight - 16, 0);
                GraphicsUtil.drawDigitsLeft(graphics, images[3], slotWidth * slot + 65, GameConfig.screenHeight - 47, 5, 7, GraphicsUtil.digitCount(MapScene.heroes[slot].level), MapScene.heroes[slot].level);
            }
        }
        // Frames the status panel with black lines and a two-pixel light band between them on all
        // four sides. Corner pieces from images[18] and images[19] follow, with transform
        // arguments 2 and 3 for the right-hand corners.
        graphics.setClip(0, 0, GameConfig.screenWidth, GameConfig.screenHeight);
        graphics.setColor(0);
        graphics.drawLine(0, GameConfig.screenHeight - 69, GameConfig.screenWidth, GameConfig.screenHeight - 69);
        graphics.drawLine(0, GameConfig.screenHeight - 66, GameConfig.screenWidth, GameConfig.screenHeight - 66);
        graphics.setColor(16759406);
        graphics.fillRect(0, GameConfig.screenHeight - 68, GameConfig.screenWidth, 2);
        graphics.setColor(0);
        graphics.drawLine(0, GameConfig.screenHeight - 5, GameConfig.screenWidth, GameConfig.screenHeight - 5);
        graphics.drawLine(0, GameConfig.screenHeight - 2, GameConfig.screenWidth, GameConfig.screenHeight - 2);
        graphics.setColor(16759406);
        graphics.fillRect(0, GameConfig.screenHeight - 4, GameConfig.screenWidth, 2);
        graphics.setColor(0);
        graphics.drawLine(1, GameConfig.screenHeight - 68, 1, GameConfig.screenHeight - 1);
        graphics.drawLine(4, GameConfig.screenHeight - 68, 4, GameConfig.screenHeight - 1);
        graphics.setColor(16759406);
        graphics.fillRect(2, GameConfig.screenHeight - 68, 2, 68);
        graphics.setColor(0);
        graphics.drawLine(GameConfig.screenWidth - 4, GameConfig.screenHeight - 68, GameConfig.screenWidth - 4, GameConfig.screenHeight - 1);
        graphics.drawLine(GameConfig.screenWidth - 1, GameConfig.screenHeight - 68, GameConfig.screenWidth - 1, GameConfig.screenHeight - 1);
        graphics.setColor(16759406);
        graphics.fillRect(GameConfig.screenWidth - 3, GameConfig.screenHeight - 68, 2, 68);
        graphics.drawImage(images[18], -1, GameConfig.screenHeight - 70, 0);
        graphics.drawImage(images[19], 0, GameConfig.screenHeight, 36);
        GraphicsUtil.drawRegionCopy(graphics, images[19], 0, 0, images[19].getWidth(), images[19].getHeight(), GameConfig.screenWidth - images[19].getWidth(), GameConfig.screenHeight - images[19].getHeight(), 2);
        GraphicsUtil.drawRegionCopy(graphics, images[19], 0, 0, images[19].getWidth(), images[19].getHeight(), GameConfig.screenWidth - images[19].getWidth(), GameConfig.screenHeight - 70, 3);
        // Effects, menus and damage numbers are drawn with the shake applied again.
        graphics.translate(shakeX, shakeY);
        effectSwitch:
        switch (state) {
            // The command wheel is visible while open, while its opening, turning and closing
            // animations play, and while it is idle.
            case 1:
            case 5:
            case 19:
            case 20:
                menuSprite.drawAt(graphics, GameConfig.screenCenterX, GameConfig.screenCenterY);
                break;
            case 3:
                switch (subState) {
                    case 18:
                        if (enemies[targetIndex].animIndex == 2) {
                            skillEffect.drawAt(graphics, enemies[targetIndex].posX, enemies[targetIndex].posY - 40);
                        }
                        break;
                    default:
                        break;
                }
                break;
            case 4:
                // The message box is a filled frame 140 by 30 with the text centred at its top.
                GraphicsUtil.drawFilledBox(graphics, 3612693, 7222802, 16774789, 10047029, GameConfig.screenCenterX - 70, GameConfig.screenCenterY - 5, 140, 30);
                graphics.setColor(16774789);
                graphics.drawString(message, GameConfig.screenCenterX, GameConfig.screenCenterY, 17);
                break;
            case 6:
                paintItemMenu(graphics);
                break;
            // Effects of state 8 by attackPhase; a case that breaks normally draws effectSprite at
            // the chosen position.
            case 8:
                {
                    Animation effectSprite;
                    Graphics effectGraphics;
                    int effectX;
                    int effectY;
                    switch (attackPhase) {
                        case 0:
                            {
                                if (flags != 0) {
                                    break effectSwitch;
                                }
                                // Item numbers wait until flags is 0. update clears it at frame 18
                                // of the use pose, together with frameCounter, so the numbers rise
                                // from the first offset.
                                int shakeIdx = frameCounter < shakeOffsets.length ? frameCounter : shakeOffsets.length - 1;
                                // Single-target items show their heal above selectedHero.
                                // Party-wide and fight-ending items loop over the living heroes
                                // instead.
                                if (skillType != 1 && skillType != 100) {
                                    if (skillType != 100) {
                                        if (heroes[selectedHero].pendingHeal != 0) {
                                            GraphicsUtil.drawNumber(graphics, images[15], heroes[selectedHero].pendingHeal, heroes[selectedHero].posX, heroes[selectedHero].posY - 46 - shakeOffsets[shakeIdx], 15, 23, false);
                                        }
                                        if (heroes[selectedHero].pendingMpHeal != 0) {
                                            GraphicsUtil.drawNumber(graphics, images[13], heroes[selectedHero].pendingMpHeal, heroes[selectedHero].posX, heroes[selectedHero].posY - 46 - shakeOffsets[shakeIdx], 15, 23, false);
                                        }
                                    }
                                    skillEffect.drawAt(graphics, heroes[selectedHero].posX, heroes[selectedHero].posY);
                                    skillEffect.nextFrame();
                                    break effectSwitch;
                                }
                                for (int idx = 0; idx < heroes.length; idx++) {
                                    if (heroes[idx].active) {
                                        if (skillType == 1) {
                                            Graphics barGraphics;
                                            Image barImage;
                                            int barValue;
                                            int barX;
                                            int barY;
                                            int barW;
                                            int barH;
                                            boolean barMirror;
                                            // When both HP and MP are restored, the HP number
                                            // shifts 10 pixels left and the MP number sits 4
                                            // pixels higher so the two do not overlap.
                                            if (heroes[idx].pendingHeal != 0 && heroes[idx].pendingMpHeal != 0) {
                                                GraphicsUtil.drawNumber(graphics, images[15], heroes[idx].pendingHeal, heroes[idx].posX - 10, heroes[idx].posY - 46 - shakeOffsets[shakeIdx], 15, 23, false);
                                                barGraphics = graphics;
                                                barImage = images[13];
                                                barValue = heroes[idx].pendingMpHeal;
                                                barX = heroes[idx].posX - 10;
                                                barY = heroes[idx].posY - 50 - shakeOffsets[shakeIdx];
                                                barW = 15;
                                                barH = 23;
                                                barMirror = true;
                                                GraphicsUtil.drawNumber(barGraphics, barImage, barValue, barX, barY, barW, barH, barMirror);
                                            } else {
                                                if (heroes[idx].pendingHeal != 0) {
                                                    GraphicsUtil.drawNumber(graphics, images[15], heroes[idx].pendingHeal, heroes[idx].posX, heroes[idx].posY - 46 - shakeOffsets[shakeIdx], 15, 23, false);
                                                }
                                                if (heroes[idx].pendingMpHeal != 0) {
                                                    barGraphics = graphics;
                                                    barImage = images[13];
                                                    barValue = heroes[idx].pendingMpHeal;
                                                    barX = heroes[idx].posX;
                                                    barY = heroes[idx].posY - 46 - shakeOffsets[shakeIdx];
                                                    barW = 15;
                                                    barH = 23;
                                                    barMirror = false;
                                                    GraphicsUtil.drawNumber(barGraphics, barImage, barValue, barX, barY, barW, barH, barMirror);
                                                }
                                            }
                                        }
                                        skillEffect.drawAt(graphics, heroes[idx].posX, heroes[idx].posY);
                                        skillEffect.nextFrame();
                                    }
                                }
                                break effectSwitch;
                            }
                        // The skill effect is shown above the hero while it charges in poses 13
                        // and 15. It is then shown on every drawn enemy during the kind-8 sweep in
                        // pose 16, or on the target while that enemy plays hit animation 2.
                        case 1:
                            if (skillEffect != null && (heroes[activeHero].animIndex == 13 || heroes[activeHero].animIndex == 15)) {
                                effectSprite = skillEffect;
                                effectGraphics = graphics;
                                effectX = heroes[activeHero].posX;
                                effectY = heroes[activeHero].posY - 50;
                                break;
                            }
                            if (skillEffect != null) {
                                if (skillType == 8) {
                                    for (int idx = 0; idx < enemies.length; idx++) {
                                        if (!enemies[idx].gone && heroes[activeHero].animIndex == 16) {
                                            skillEffect.drawAt(graphics, enemies[idx].posX, enemies[idx].posY);
                                        }
                                    }
                                } else if (enemies[targetIndex].animIndex == 2) {
                                    effectSprite = skillEffect;
                                    effectGraphics = graphics;
                                    effectX = enemies[targetIndex].posX;
                                    effectY = enemies[targetIndex].posY - 40;
                                    break;
                                }
                            }
                            break effectSwitch;
                        case 2:
                            if (skillType == 1) {
                                for (int idx = 0; idx < heroes.length; idx++) {
                                    if (heroes[idx].active) {
                                        skillEffect.drawAt(graphics, heroes[idx].posX, heroes[idx].posY);
                                    }
                                }
                            }
                            break effectSwitch;
                        // Buff skill: the effect is shown over the caster during pose 13, then on
                        // the hero receiving the buff.
                        case 3:
                            if (heroes[activeHero].animIndex == 13) {
                                effectSprite = skillEffect;
                                effectGraphics = graphics;
                                effectX = heroes[activeHero].posX;
                                effectY = heroes[activeHero].posY - 50;
                                break;
                            }
                            effectSprite = skillEffect;
                            effectGraphics = graphics;
                            effectX = heroes[selectedHero].posX;
                            effectY = heroes[selectedHero].posY;
                            break;
                        default:
                            break effectSwitch;
                    }
                    effectSprite.drawAt(effectGraphics, effectX, effectY);
                    break;
                }
            // Every result phase redraws each hero's 70-pixel column. The four stats sit on a 2 by
            // 2 grid (x 33 plus 32 per column, y 30 plus 15 per row) with two reward figures
            // below. Phases differ only in what those figures show and in overlays.
            case 14:
                {
                    int idx = 0;
                    graphics.setClip(0, 0, GameConfig.screenWidth, GameConfig.screenHeight);
                    switch (levelUpPhase) {
                        // Phases 0 and 11 show expGains and goldGains; in phase 0 update rerolls them
                        // every tick as rolling numbers.
                        case 0:
                        case 11:
                            for (; idx < heroes.length; idx++) {
                                graphics.setClip(0, 0, GameConfig.screenWidth, GameConfig.screenHeight);
                                graphics.setColor(0);
                                graphics.fillRect(15 + idx * 70, 1, 68, 18);
                                graphics.setColor(104052);
                                graphics.fillRect(16 + idx * 70, 2, 66, 16);
                                graphics.setColor(15782016);
                                graphics.fillRect(18 + idx * 70, 4, 62, 12);
                                graphics.drawImage(images[19], 14 + idx * 70, 20, 36);
                                GraphicsUtil.drawRegionCopy(graphics, images[19], 0, 0, images[19].getWidth(), images[19].getHeight(), 14 + idx * 70, 0, 1);
                                GraphicsUtil.drawRegionCopy(graphics, images[19], 0, 0, images[19].getWidth(), images[19].getHeight(), 86 + idx * 70 - images[19].getWidth(), 20 - images[19].getHeight(), 2);
                                GraphicsUtil.drawRegionCopy(graphics, images[19], 0, 0, images[19].getWidth(), images[19].getHeight(), 86 + idx * 70 - images[19].getWidth(), 0, 3);
                                graphics.setClip(0, 0, GameConfig.screenWidth, GameConfig.screenHeight);
                                graphics.drawImage(images[25], 49 + idx * 70, 4, 17);
                                graphics.setColor(3745332);
                                graphics.fillRect(20 + idx * 70, 20, 65, 78);
                                addSprite.drawAt(graphics, 15 + idx * 70, 20);
                                for (int col = 0; col < 4; col++) {
                                    GraphicsUtil.drawDigitsLeft(graphics, images[22], 33 + col % 2 * 32 + idx * 70, 30 + col / 2 * 15, 5, 7, GraphicsUtil.digitCount(heroStats[idx][col]), heroStats[idx][col]);
                                }
                                GraphicsUtil.drawDigitsLeft(graphics, images[22], 50 + idx * 70, 65, 5, 7, GraphicsUtil.digitCount(goldGains[idx]), goldGains[idx]);
                                GraphicsUtil.drawDigitsLeft(graphics, images[22], 50 + idx * 70, 80, 5, 7, GraphicsUtil.digitCount(expGains[idx]), expGains[idx]);
                            }
                            break;
                        // Phase 1 shows the raw totals before the wisdom bonus.
                        case 1:
                            for (; idx < heroes.length; idx++) {
                                graphics.setClip(0, 0, GameConfig.screenWidth, GameConfig.screenHeight);
                                graphics.setColor(0);
                                graphics.fillRect(15 + idx * 70, 1, 68, 18);
                                graphics.setColor(104052);
                                graphics.fillRect(16 + idx * 70, 2, 66, 16);
                                graphics.setColor(15782016);
                                graphics.fillRect(18 + idx * 70, 4, 62, 12);
                                graphics.drawImage(images[19], 14 + idx * 70, 20, 36);
                                GraphicsUtil.drawRegionCopy(graphics, images[19], 0, 0, images[19].getWidth(), images[19].getHeight(), 14 + idx * 70, 0, 1);
                                GraphicsUtil.drawRegionCopy(graphics, images[19], 0, 0, images[19].getWidth(), images[19].getHeight(), 86 + idx * 70 - images[19].getWidth(), 20 - images[19].getHeight(), 2);
                                GraphicsUtil.drawRegionCopy(graphics, images[19], 0, 0, images[19].getWidth(), images[19].getHeight(), 86 + idx * 70 - images[19].getWidth(), 0, 3);
                                graphics.setClip(0, 0, GameConfig.screenWidth, GameConfig.screenHeight);
                                graphics.drawImage(images[25], 49 + idx * 70, 4, 17);
                                graphics.setColor(3745332);
                                graphics.fillRect(20 + idx * 70, 20, 65, 78);
                                addSprite.drawAt(graphics, 15 + idx * 70, 20);
                                for (int col = 0; col < 4; col++) {
                                    GraphicsUtil.drawDigitsLeft(graphics, images[22], 33 + col % 2 * 32 + idx * 70, 30 + col / 2 * 15, 5, 7, GraphicsUtil.digitCount(heroStats[idx][col]), heroStats[idx][col]);
                                }
                                GraphicsUtil.drawDigitsLeft(graphics, images[22], 50 + idx * 70, 65, 5, 7, GraphicsUtil.digitCount(goldReward), goldReward);
                                GraphicsUtil.drawDigitsLeft(graphics, images[22], 50 + idx * 70, 80, 5, 7, GraphicsUtil.digitCount(expReward), expReward);
                            }
                            break;
                        // Phase 2 shows the final gains in the larger font, bobbing one pixel with
                        // the parity of growSprite's frame, with images[2] centred behind them.
                        case 2:
                            graphics.setClip(0, 0, GameConfig.screenWidth, GameConfig.screenHeight);
                            graphics.drawImage(images[2], GameConfig.screenCenterX, GameConfig.screenCenterY, 3);
                            for (; idx < heroes.length; idx++) {
                                graphics.setClip(0, 0, GameConfig.screenWidth, GameConfig.screenHeight);
                                graphics.setColor(0);
                                graphics.fillRect(15 + idx * 70, 1, 68, 18);
                                graphics.setColor(104052);
                                graphics.fillRect(16 + idx * 70, 2, 66, 16);
                                graphics.setColor(15782016);
                                graphics.fillRect(18 + idx * 70, 4, 62, 12);
                                graphics.drawImage(images[19], 14 + idx * 70, 20, 36);
                                GraphicsUtil.drawRegionCopy(graphics, images[19], 0, 0, images[19].getWidth(), images[19].getHeight(), 14 + idx * 70, 0, 1);
                                GraphicsUtil.drawRegionCopy(graphics, images[19], 0, 0, images[19].getWidth(), images[19].getHeight(), 86 + idx * 70 - images[19].getWidth(), 20 - images[19].getHeight(), 2);
                                GraphicsUtil.drawRegionCopy(graphics, images[19], 0, 0, images[19].getWidth(), images[19].getHeight(), 86 + idx * 70 - images[19].getWidth(), 0, 3);
                                graphics.setClip(0, 0, GameConfig.screenWidth, GameConfig.screenHeight);
                                graphics.drawImage(images[25], 49 + idx * 70, 4, 17);
                                graphics.setColor(3745332);
                                graphics.fillRect(20 + idx * 70, 20, 65, 78);
                                addSprite.drawAt(graphics, 15 + idx * 70, 20);
                                for (int col = 0; col < 4; col++) {
                                    GraphicsUtil.drawDigitsLeft(graphics, images[22], 33 + col % 2 * 32 + idx * 70, 30 + col / 2 * 15, 5, 7, GraphicsUtil.digitCount(heroStats[idx][col]), heroStats[idx][col]);
                                }
                                GraphicsUtil.drawDigitsLeft(graphics, images[12], 50 + idx * 70, 60 + growSprite.frameIndex % 2, 15, 23, GraphicsUtil.digitCount(goldGains[idx]), goldGains[idx]);
                                GraphicsUtil.drawDigitsLeft(graphics, images[12], 50 + idx * 70, 75 + growSprite.frameIndex % 2, 15, 23, GraphicsUtil.digitCount(expGains[idx]), expGains[idx]);
                                growSprite.drawAt(graphics, 80 + idx * 70, 70);
                                growSprite.drawAt(graphics, 80 + idx * 70, 85);
                            }
                            break;
                        // Phases 4 and 6 add a centred popup with message over the columns; phases
                        // 3 and 5 show the columns alone.
                        case 3:
                        case 4:
                        case 5:
                        case 6:
                            for (; idx < heroes.length; idx++) {
                                graphics.setClip(0, 0, GameConfig.screenWidth, GameConfig.screenHeight);
                                graphics.setColor(0);
                                graphics.fillRect(15 + idx * 70, 1, 68, 18);
                                graphics.setColor(104052);
                                graphics.fillRect(16 + idx * 70, 2, 66, 16);
                                graphics.setColor(15782016);
                                graphics.fillRect(18 + idx * 70, 4, 62, 12);
                                graphics.drawImage(images[19], 14 + idx * 70, 20, 36);
                                GraphicsUtil.drawRegionCopy(graphics, images[19], 0, 0, images[19].getWidth(), images[19].getHeight(), 14 + idx * 70, 0, 1);
                                GraphicsUtil.drawRegionCopy(graphics, images[19], 0, 0, images[19].getWidth(), images[19].getHeight(), 86 + idx * 70 - images[19].getWidth(), 20 - images[19].getHeight(), 2);
                                GraphicsUtil.drawRegionCopy(graphics, images[19], 0, 0, images[19].getWidth(), images[19].getHeight(), 86 + idx * 70 - images[19].getWidth(), 0, 3);
                                graphics.setClip(0, 0, GameConfig.screenWidth, GameConfig.screenHeight);
                                graphics.drawImage(images[25], 49 + idx * 70, 4, 17);
                                graphics.setColor(3745332);
                                graphics.fillRect(20 + idx * 70, 20, 65, 78);
                                addSprite.drawAt(graphics, 15 + idx * 70, 20);
                                for (int col = 0; col < 4; col++) {
                                    GraphicsUtil.drawDigitsLeft(graphics, images[22], 33 + col % 2 * 32 + idx * 70, 30 + col / 2 * 15, 5, 7, GraphicsUtil.digitCount(heroStats[idx][col]), heroStats[idx][col]);
                                }
                                GraphicsUtil.drawDigitsLeft(graphics, images[22], 50 + idx * 70, 65, 5, 7, GraphicsUtil.digitCount(goldGains[idx]), goldGains[idx]);
                                GraphicsUtil.drawDigitsLeft(graphics, images[22], 50 + idx * 70, 80, 5, 7, GraphicsUtil.digitCount(expGains[idx]), expGains[idx]);
                            }
                            if (levelUpPhase == 4 || levelUpPhase == 6) {
                                graphics.setClip(0, 0, GameConfig.screenWidth, GameConfig.screenHeight);
                                graphics.setColor(0);
                                graphics.fillRect(GameConfig.screenCenterX - 78, GameConfig.screenCenterY - 14, 156, 28);
                                graphics.setColor(104052);
                                graphics.fillRect(GameConfig.screenCenterX - 77, GameConfig.screenCenterY - 13, 154, 26);
                                graphics.setColor(3745332);
                                graphics.fillRect(GameConfig.screenCenterX - 76, GameConfig.screenCenterY - 12, 152, 24);
                                graphics.drawImage(images[19], GameConfig.screenCenterX - 80, GameConfig.screenCenterY + 16, 36);
                                GraphicsUtil.drawRegionCopy(graphics, images[19], 0, 0, images[19].getWidth(), images[19].getHeight(), GameConfig.screenCenterX - 80, GameConfig.screenCenterY - 16, 1);
                                GraphicsUtil.drawRegionCopy(graphics, images[19], 0, 0, images[19].getWidth(), images[19].getHeight(), GameConfig.screenCenterX + 80 - images[19].getWidth(), GameConfig.screenCenterY + 16 - images[19].getHeight(), 2);
                                GraphicsUtil.drawRegionCopy(graphics, images[19], 0, 0, images[19].getWidth(), images[19].getHeight(), GameConfig.screenCenterX + 80 - images[19].getWidth(), GameConfig.screenCenterY - 16, 3);
                                graphics.setColor(-1);
                                graphics.drawString(message, GameConfig.screenCenterX, GameConfig.screenCenterY - 12, 17);
                            }
                            break;
                        // Phase 7 redraws the stat at statIndex in the large font with growSprite
                        // over it, but only for heroes that levelled up. update has already
                        // refreshed that column of heroStats.
                        case 7:
                            for (; idx < heroes.length; idx++) {
                                graphics.setClip(0, 0, GameConfig.screenWidth, GameConfig.screenHeight);
                                graphics.setColor(0);
                                graphics.fillRect(15 + idx * 70, 1, 68, 18);
                                graphics.setColor(104052);
                                graphics.fillRect(16 + idx * 70, 2, 66, 16);
                                graphics.setColor(15782016);
                                graphics.fillRect(18 + idx * 70, 4, 62, 12);
                                graphics.drawImage(images[19], 14 + idx * 70, 20, 36);
                                GraphicsUtil.drawRegionCopy(graphics, images[19], 0, 0, images[19].getWidth(), images[19].getHeight(), 14 + idx * 70, 0, 1);
                                GraphicsUtil.drawRegionCopy(graphics, images[19], 0, 0, images[19].getWidth(), images[19].getHeight(), 86 + idx * 70 - images[19].getWidth(), 20 - images[19].getHeight(), 2);
                                GraphicsUtil.drawRegionCopy(graphics, images[19], 0, 0, images[19].getWidth(), images[19].getHeight(), 86 + idx * 70 - images[19].getWidth(), 0, 3);
                                graphics.setClip(0, 0, GameConfig.screenWidth, GameConfig.screenHeight);
                                graphics.drawImage(images[25], 49 + idx * 70, 4, 17);
                                graphics.setColor(3745332);
                                graphics.fillRect(20 + idx * 70, 20, 65, 78);
                                addSprite.drawAt(graphics, 15 + idx * 70, 20);
                                for (int col = 0; col < 4; col++) {
                                    if (col != statIndex || !levelUp[idx]) {
                                        GraphicsUtil.drawDigitsLeft(graphics, images[22], 33 + col % 2 * 32 + idx * 70, 30 + col / 2 * 15, 5, 7, GraphicsUtil.digitCount(heroStats[idx][col]), heroStats[idx][col]);
                                    }
                                }
                                if (levelUp[idx]) {
                                    GraphicsUtil.drawDigitsLeft(graphics, images[12], 33 + statIndex % 2 * 32 + idx * 70, 25 + statIndex / 2 * 15 + growSprite.frameIndex % 2, 15, 23, GraphicsUtil.digitCount(heroStats[idx][statIndex]), heroStats[idx][statIndex]);
                                }
                                GraphicsUtil.drawDigitsLeft(graphics, images[22], 50 + idx * 70, 65, 5, 7, GraphicsUtil.digitCount(goldGains[idx]), goldGains[idx]);
                                GraphicsUtil.drawDigitsLeft(graphics, images[22], 50 + idx * 70, 80, 5, 7, GraphicsUtil.digitCount(expGains[idx]), expGains[idx]);
                                growSprite.drawAt(graphics, 33 + statIndex % 2 * 32 + idx * 70, 25 + statIndex / 2 * 15);
                            }
                            break;
                        // Phase 8 draws the reward box at the current menuHeight. The box is 2 *
                        // (menuHeight - 2) tall, because the shift binds after the subtraction.
                        case 8:
                            {
                                for (; idx < heroes.length; idx++) {
                                    graphics.setClip(0, 0, GameConfig.screenWidth, GameConfig.screenHeight);
                                    graphics.setColor(0);
                                    graphics.fillRect(15 + idx * 70, 1, 68, 18);
                                    graphics.setColor(104052);
                                    graphics.fillRect(16 + idx * 70, 2, 66, 16);
                                    graphics.setColor(15782016);
                                    graphics.fillRect(18 + idx * 70, 4, 62, 12);
                                    graphics.drawImage(images[19], 14 + idx * 70, 20, 36);
                                    GraphicsUtil.drawRegionCopy(graphics, images[19], 0, 0, images[19].getWidth(), images[19].getHeight(), 14 + idx * 70, 0, 1);
                                    GraphicsUtil.drawRegionCopy(graphics, images[19], 0, 0, images[19].getWidth(), images[19].getHeight(), 86 + idx * 70 - images[19].getWidth(), 20 - images[19].getHeight(), 2);
                                    GraphicsUtil.drawRegionCopy(graphics, images[19], 0, 0, images[19].getWidth(), images[19].getHeight(), 86 + idx * 70 - images[19].getWidth(), 0, 3);
                                    graphics.setClip(0, 0, GameConfig.screenWidth, GameConfig.screenHeight);
                                    graphics.drawImage(images[25], 49 + idx * 70, 4, 17);
                                    graphics.setColor(3745332);
                                    graphics.fillRect(20 + idx * 70, 20, 65, 78);
                                    addSprite.drawAt(graphics, 15 + idx * 70, 20);
                                    for (int col = 0; col < 4; col++) {
                                        GraphicsUtil.drawDigitsLeft(graphics, images[22], 33 + col % 2 * 32 + idx * 70, 30 + col / 2 * 15, 5, 7, GraphicsUtil.digitCount(heroStats[idx][col]), heroStats[idx][col]);
                                    }
                                    GraphicsUtil.drawDigitsLeft(graphics, images[22], 50 + idx * 70, 65, 5, 7, GraphicsUtil.digitCount(goldGains[idx]), goldGains[idx]);
                                    GraphicsUtil.drawDigitsLeft(graphics, images[22], 50 + idx * 70, 80, 5, 7, GraphicsUtil.digitCount(expGains[idx]), expGains[idx]);
                                }
                                // Three nested fills grow one pixel inward each to form the box
                                // border; the corner images sit at menuHeight above and below the
                                // centre.
                                int boxH = menuHeight;
                                graphics.setClip(0, 0, GameConfig.screenWidth, GameConfig.screenHeight);
                                graphics.setColor(0);
                                graphics.fillRect(GameConfig.screenCenterX - 78, GameConfig.screenCenterY - boxH + 2, 156, boxH - 2 << 1);
                                graphics.setColor(104052);
                                graphics.fillRect(GameConfig.screenCenterX - 77, GameConfig.screenCenterY - boxH + 3, 154, boxH - 3 << 1);
                                graphics.setColor(3745332);
                                graphics.fillRect(GameConfig.screenCenterX - 76, GameConfig.screenCenterY - boxH + 4, 152, boxH - 4 << 1);
                                graphics.drawImage(images[19], GameConfig.screenCenterX - 80, GameConfig.screenCenterY + boxH, 36);
                                GraphicsUtil.drawRegionCopy(graphics, images[19], 0, 0, images[19].getWidth(), images[19].getHeight(), GameConfig.screenCenterX - 80, GameConfig.screenCenterY - boxH, 1);
                                GraphicsUtil.drawRegionCopy(graphics, images[19], 0, 0, images[19].getWidth(), images[19].getHeight(), GameConfig.screenCenterX + 80 - images[19].getWidth(), GameConfig.screenCenterY + boxH - images[19].getHeight(), 2);
                                GraphicsUtil.drawRegionCopy(graphics, images[19], 0, 0, images[19].getWidth(), images[19].getHeight(), GameConfig.screenCenterX + 80 - images[19].getWidth(), GameConfig.screenCenterY - boxH, 3);
                                break;
                            }
                        case 9:
                            {
                                for (; idx < heroes.length; idx++) {
                                    graphics.setClip(0, 0, GameConfig.screenWidth, GameConfig.screenHeight);
                                    graphics.setColor(0);
                                    graphics.fillRect(15 + idx * 70, 1, 68, 18);
                                    graphics.setColor(104052);
                                    graphics.fillRect(16 + idx * 70, 2, 66, 16);
                                    graphics.setColor(15782016);
                                    graphics.fillRect(18 + idx * 70, 4, 62, 12);
                                    graphics.drawImage(images[19], 14 + idx * 70, 20, 36);
                                    GraphicsUtil.drawRegionCopy(graphics, images[19], 0, 0, images[19].getWidth(), images[19].getHeight(), 14 + idx * 70, 0, 1);
                                    GraphicsUtil.drawRegionCopy(graphics, images[19], 0, 0, images[19].getWidth(), images[19].getHeight(), 86 + idx * 70 - images[19].getWidth(), 20 - images[19].getHeight(), 2);
                                    GraphicsUtil.drawRegionCopy(graphics, images[19], 0, 0, images[19].getWidth(), images[19].getHeight(), 86 + idx * 70 - images[19].getWidth(), 0, 3);
                                    graphics.setClip(0, 0, GameConfig.screenWidth, GameConfig.screenHeight);
                                    graphics.drawImage(images[25], 49 + idx * 70, 4, 17);
                                    graphics.setColor(3745332);
                                    graphics.fillRect(20 + idx * 70, 20, 65, 78);
                                    addSprite.drawAt(graphics, 15 + idx * 70, 20);
                                    for (int col = 0; col < 4; col++) {
                                        GraphicsUtil.drawDigitsLeft(graphics, images[22], 33 + col % 2 * 32 + idx * 70, 30 + col / 2 * 15, 5, 7, GraphicsUtil.digitCount(heroStats[idx][col]), heroStats[idx][col]);
                                    }
                                    GraphicsUtil.drawDigitsLeft(graphics, images[22], 50 + idx * 70, 65, 5, 7, GraphicsUtil.digitCount(goldGains[idx]), goldGains[idx]);
                                    GraphicsUtil.drawDigitsLeft(graphics, images[22], 50 + idx * 70, 80, 5, 7, GraphicsUtil.digitCount(expGains[idx]), expGains[idx]);
                                }
                                // Phase 9 draws the full box: a half-height of 10 plus 10 per
                                // drop, with one line per drop 20 pixels apart starting 10 pixels
                                // below the top. With 2 drops, boxH is 30 and the lines fall at
                                // centre - 20 and at the centre. Each line's colour comes from
                                // GameMenu.colors at the drop's tier.
                                int boxH = 10 + rewards.length * 10;
                                graphics.setClip(0, 0, GameConfig.screenWidth, GameConfig.screenHeight);
                                graphics.setColor(0);
                                graphics.fillRect(GameConfig.screenCenterX - 78, GameConfig.screenCenterY - boxH + 2, 156, boxH - 2 << 1);
                                graphics.setColor(104052);
                                graphics.fillRect(GameConfig.screenCenterX - 77, GameConfig.screenCenterY - boxH + 3, 154, boxH - 3 << 1);
                                graphics.setColor(3745332);
                                graphics.fillRect(GameConfig.screenCenterX - 76, GameConfig.screenCenterY - boxH + 4, 152, boxH - 4 << 1);
                                graphics.drawImage(images[19], GameConfig.screenCenterX - 80, GameConfig.screenCenterY + boxH, 36);
                                GraphicsUtil.drawRegionCopy(graphics, images[19], 0, 0, images[19].getWidth(), images[19].getHeight(), GameConfig.screenCenterX - 80, GameConfig.screenCenterY - boxH, 1);
                                GraphicsUtil.drawRegionCopy(graphics, images[19], 0, 0, images[19].getWidth(), images[19].getHeight(), GameConfig.screenCenterX + 80 - images[19].getWidth(), GameConfig.screenCenterY + boxH - images[19].getHeight(), 2);
                                GraphicsUtil.drawRegionCopy(graphics, images[19], 0, 0, images[19].getWidth(), images[19].getHeight(), GameConfig.screenCenterX + 80 - images[19].getWidth(), GameConfig.screenCenterY - boxH, 3);
                                int textY = -boxH + 10;
                                int rewardIdx = 0;
                                while (rewardIdx < rewards.length) {
                                    graphics.setColor(GameMenu.colors[rewards[rewardIdx][0] & 255]);
                                    graphics.drawString(new StringBuffer().append("获得").append(MapScene.expreNames[rewards[rewardIdx][1] & 255][0]).toString(), GameConfig.screenCenterX - 68, GameConfig.screenCenterY + textY, 20);
                                    rewardIdx++;
                                    textY += 20;
                                }
                                break;
                            }
                        // Phase 10 shows the totals again with images[2] centred behind them,
                        // while update computes the final gains.
                        case 10:
                            graphics.setClip(0, 0, GameConfig.screenWidth, GameConfig.screenHeight);
                            graphics.drawImage(images[2], GameConfig.screenCenterX, GameConfig.screenCenterY, 3);
                            for (; idx < heroes.length; idx++) {
                                graphics.setClip(0, 0, GameConfig.screenWidth, GameConfig.screenHeight);
                                graphics.setColor(0);
                                graphics.fillRect(15 + idx * 70, 1, 68, 18);
                                graphics.setColor(104052);
                                graphics.fillRect(16 + idx * 70, 2, 66, 16);
                                graphics.setColor(15782016);
                                graphics.fillRect(18 + idx * 70, 4, 62, 12);
                                graphics.drawImage(images[19], 14 + idx * 70, 20, 36);
                                GraphicsUtil.drawRegionCopy(graphics, images[19], 0, 0, images[19].getWidth(), images[19].getHeight(), 14 + idx * 70, 0, 1);
                                GraphicsUtil.drawRegionCopy(graphics, images[19], 0, 0, images[19].getWidth(), images[19].getHeight(), 86 + idx * 70 - images[19].getWidth(), 20 - images[19].getHeight(), 2);
                                GraphicsUtil.drawRegionCopy(graphics, images[19], 0, 0, images[19].getWidth(), images[19].getHeight(), 86 + idx * 70 - images[19].getWidth(), 0, 3);
                                graphics.setClip(0, 0, GameConfig.screenWidth, GameConfig.screenHeight);
                                graphics.drawImage(images[25], 49 + idx * 70, 4, 17);
                                graphics.setColor(3745332);
                                graphics.fillRect(20 + idx * 70, 20, 65, 78);
                                addSprite.drawAt(graphics, 15 + idx * 70, 20);
                                for (int col = 0; col < 4; col++) {
                                    GraphicsUtil.drawDigitsLeft(graphics, images[22], 33 + col % 2 * 32 + idx * 70, 30 + col / 2 * 15, 5, 7, GraphicsUtil.digitCount(heroStats[idx][col]), heroStats[idx][col]);
                                }
                                GraphicsUtil.drawDigitsLeft(graphics, images[22], 50 + idx * 70, 65, 5, 7, GraphicsUtil.digitCount(goldReward), goldReward);
                                GraphicsUtil.drawDigitsLeft(graphics, images[22], 50 + idx * 70, 80, 5, 7, GraphicsUtil.digitCount(expReward), expReward);
                            }
                            break;
                        default:
                            break;
                    }
                    break;
                }
            case 15:
                {
                    // heroes walk off screen to the right; once all are gone, leave the fight
                    int allGone = 1;
                    // Only living heroes move, 16 pixels per paint call. The walk is driven from
                    // paint rather than update, so its pace follows repaints.
                    for (int col = 0; col < heroes.length; col++) {
                        if (heroes[col].active) {
                            heroes[col].posX += 16;
                            if (heroes[col].posX < GameConfig.screenWidth) {
                                allGone = 0;
                            }
                        }
                    }
                    // Once no living hero is still left of the screen edge, a transition starts
                    // with fadeStep 0 and the state returns to 0.
                    if (allGone != 0) {
                        frameCounter = 0;
                        state = 0;
                        MapScene.fadeStep = 0;
                        MapScene.transitioning = true;
                    }
                    break;
                }
            // Defeat fade. While the tested pixel's alpha is under 130, every pixel gains 8 alpha
            // (134217728 is 8 << 24), so the fade stops at 136 after 17 frames. The 16-row strip
            // is tiled down the screen beneath the images[1] picture.
            case 16:
                graphics.setClip(0, 0, GameConfig.screenWidth, GameConfig.screenHeight);
                if ((fadePixels[slot] >> 24 & 255) < 130) {
                    for (int idx = 0; idx < fadePixels.length; idx++) {
                        fadePixels[idx] += 134217728;
                    }
                }
                for (int idx = 0; idx < GameConfig.screenHeight >> 4; idx++) {
                    graphics.drawRGB(fadePixels, 0, GameConfig.screenWidth, 0, idx << 4, GameConfig.screenWidth, 16, true);
                }
                graphics.drawImage(images[1], GameConfig.screenCenterX, GameConfig.screenCenterY, 3);
                break;
            case 18:
                if (enemies[targetIndex].animIndex == 2) {
                    skillEffect.drawAt(graphics, enemies[targetIndex].posX, enemies[targetIndex].posY - 40);
                    skillEffect.nextFrame();
                }
                break;
            default:
                break;
        }
        // The floating number for the current hit, rising by shakeOffsets as frameCounter
        // advances.
        if (showDamage) {
            int shakeIdx = frameCounter < shakeOffsets.length ? frameCounter : shakeOffsets.length - 1;
            Graphics numGraphics;
            Image numImage;
            int numX;
            int numY;
            int numW;
            int numH;
            int numSpacing;
            int numDigits;
            int numValue;
            // Enemy phase: numbers appear over the hero or heroes hit. A hero whose evasion roll
            // succeeded shows images[14] instead.
            if (enemyTurn) {
                if (skillType == 1) {
                    for (int idx = 0; idx < heroes.length; idx++) {
                        if (heroes[idx].active) {
                            Graphics hitGraphics;
                            Image hitImage;
                            int hitX;
                            int hitY;
                            int hitW;
                            int hitH;
                            int hitDigits;
                            int hitValue;
                            int hitSpacing;
                            // Critical hits use larger 20 by 32 digits with 17-pixel spacing,
                            // starting 80 pixels up. Normal hits use 15 by 23 digits with 11-pixel
                            // spacing, starting 48 pixels up. x is shifted left by half the
                            // number's width, so three critical digits start 30 pixels left of the
                            // hero.
                            if (damageMultiplier == 2) {
                                hitGraphics = graphics;
                                hitImage = images[16];
                                hitX = heroes[idx].posX - GraphicsUtil.digitCount(heroes[idx].pendingDamage) * 10;
                                hitY = heroes[idx].posY - 80 - shakeOffsets[shakeIdx];
                                hitW = 20;
                                hitH = 32;
                                hitDigits = GraphicsUtil.digitCount(heroes[idx].pendingDamage);
                                hitValue = heroes[idx].pendingDamage;
                                hitSpacing = 17;
                            } else {
                                hitGraphics = graphics;
                                hitImage = images[12];
                                hitX = heroes[idx].posX - GraphicsUtil.digitCount(heroes[idx].pendingDamage) * 15 / 2;
                                hitY = heroes[idx].posY - 48 - shakeOffsets[shakeIdx];
                                hitW = 15;
                                hitH = 23;
                                hitDigits = GraphicsUtil.digitCount(heroes[idx].pendingDamage);
                                hitValue = heroes[idx].pendingDamage;
                                hitSpacing = 11;
                            }
                            GraphicsUtil.drawDigitsSpaced(hitGraphics, hitImage, hitX, hitY, hitW, hitH, hitDigits, hitValue, hitSpacing);
                        }
                    }
                } else if (heroes[activeHero].isPoisoned) {
                    graphics.setClip(0, 0, 240, 320);
                    graphics.drawImage(images[14], heroes[activeHero].posX, heroes[activeHero].posY - 48 - shakeOffsets[shakeIdx], 33);
                } else {
                    if (damageMultiplier == 2) {
                        numGraphics = graphics;
                        numImage = images[16];
                        numX = heroes[activeHero].posX - GraphicsUtil.digitCount(heroes[activeHero].pendingDamage) * 10;
                        numY = heroes[activeHero].posY - 80 - shakeOffsets[shakeIdx];
                        numW = 20;
                        numH = 32;
                        numDigits = GraphicsUtil.digitCount(heroes[activeHero].pendingDamage);
                        numValue = heroes[activeHero].pendingDamage;
                        numSpacing = 17;
                    } else {
                        numGraphics = graphics;
                        numImage = images[12];
                        numX = heroes[activeHero].posX - GraphicsUtil.digitCount(heroes[activeHero].pendingDamage) * 15 / 2;
                        numY = heroes[activeHero].posY - 48 - shakeOffsets[shakeIdx];
                        numW = 15;
                        numH = 23;
                        numDigits = GraphicsUtil.digitCount(heroes[activeHero].pendingDamage);
                        numValue = heroes[activeHero].pendingDamage;
                        numSpacing = 11;
                    }
                    GraphicsUtil.drawDigitsSpaced(numGraphics, numImage, numX, numY, numW, numH, numDigits, numValue, numSpacing);
                }
            } else if (skillType == 8) {
                for (int idx = 0; idx < enemies.length; idx++) {
                    if (!enemies[idx].gone) {
                        Graphics hitGraphics;
                        Image hitImage;
                        int hitX;
                        int hitY;
                        int hitW;
                        int hitH;
                        int hitDigits;
                        int hitValue;
                        int hitSpacing;
                        if (damageMultiplier == 2) {
                            hitGraphics = graphics;
                            hitImage = images[16];
                            hitX = enemies[idx].posX - GraphicsUtil.digitCount(enemies[idx].pendingDamage) * 10;
                            hitY = enemies[idx].posY - 80 - shakeOffsets[shakeIdx];
                            hitW = 20;
                            hitH = 32;
                            hitDigits = GraphicsUtil.digitCount(enemies[idx].pendingDamage);
                            hitValue = enemies[idx].pendingDamage;
                            hitSpacing = 17;
                        } else {
                            hitGraphics = graphics;
                            hitImage = images[12];
                            hitX = enemies[idx].posX - GraphicsUtil.digitCount(enemies[idx].pendingDamage) * 15 / 2;
                            hitY = enemies[idx].posY - 48 - shakeOffsets[shakeIdx];
                            hitW = 15;
                            hitH = 23;
                            hitDigits = GraphicsUtil.digitCount(enemies[idx].pendingDamage);
                            hitValue = enemies[idx].pendingDamage;
                            hitSpacing = 11;
                        }
                        GraphicsUtil.drawDigitsSpaced(hitGraphics, hitImage, hitX, hitY, hitW, hitH, hitDigits, hitValue, hitSpacing);
                    }
                }
            } else if (enemies[targetIndex].dodged) {
                graphics.setClip(0, 0, 240, 320);
                graphics.drawImage(images[14], enemies[targetIndex].posX, enemies[targetIndex].posY - 48 - shakeOffsets[shakeIdx], 33);
            } else {
                if (damageMultiplier == 2) {
                    numGraphics = graphics;
                    numImage = images[16];
                    numX = enemies[targetIndex].posX - GraphicsUtil.digitCount(enemies[targetIndex].pendingDamage) * 10;
                    numY = enemies[targetIndex].posY - 80 - shakeOffsets[shakeIdx];
                    numW = 20;
                    numH = 32;
                    numDigits = GraphicsUtil.digitCount(enemies[targetIndex].pendingDamage);
                    numValue = enemies[targetIndex].pendingDamage;
                    numSpacing = 17;
                } else {
                    numGraphics = graphics;
                    numImage = images[12];
                    numX = enemies[targetIndex].posX - GraphicsUtil.digitCount(enemies[targetIndex].pendingDamage) * 15 / 2;
                    numY = enemies[targetIndex].posY - 48 - shakeOffsets[shakeIdx];
                    numW = 15;
                    numH = 23;
                    numDigits = GraphicsUtil.digitCount(enemies[targetIndex].pendingDamage);
                    numValue = enemies[targetIndex].pendingDamage;
                    numSpacing = 11;
                }
                GraphicsUtil.drawDigitsSpaced(numGraphics, numImage, numX, numY, numW, numH, numDigits, numValue, numSpacing);
            }
        }
        graphics.translate(-shakeX, -shakeY);
    }

    /**
     * Side 0 checks the enemies and any other value checks the heroes. It returns true when none
     * is active, so an empty array also counts as all dead.
     */
    private static boolean allDead(int side) {
        if (side == 0) {
            for (int i = 0; i < enemies.length; i++) {
                if (enemies[i].active) {
                    return false;
                }
            }
        } else {
            for (int i = 0; i < heroes.length; i++) {
                if (heroes[i].active) {
                    return false;
                }
            }
        }
        return true;
    }

    /**
     * 更新战斗逻辑
     * 处理动画和状态转换
     */
    public static final void update() {
        // Checked before anything animates, so a matching round stops the tick at once.
        if (fightRecord != null && (turnCounter & 65535) == fightRecord[0] && turnCounter >> 16 == fightRecord[1]) {
            fightRecord = null;
            MapScene.state = 1;
            return;
        }
        // Heroes in idle pose 0 or guard pose 6 animate every tick; other poses are stepped by the
        // sequence that set them.
        for (int idx = 0; idx < heroes.length; idx++) {
            if (heroes[idx].animIndex == 0 || heroes[idx].animIndex == 6) {
                heroes[idx].nextFrame();
            }
        }
        updateSwitch:
        switch (state) {
            // In states 0 and 2 the enemies idle. During the enemy phase, frameCounter also paces
            // it, and the next step runs once the counter passes 5.
            case 0:
            case 2:
                for (int idx = 0; idx < enemies.length; idx++) {
                    enemies[idx].nextFrame();
                }
                if (enemyTurn && ++frameCounter > 5) {
                    // State 0 in the enemy phase means the move was decided on an earlier tick. A
                    // single attack (skillType -1) saves the enemy's home, aims back toward it and
                    // enters state 3 at subState 4. An area attack goes to state 8 with
                    // attackPhase 2.
                    if (state == 0) {
                        int nextState;
                        if (skillType == -1) {
                            moveTimer = 0;
                            targetX = enemies[targetIndex].posX;
                            targetY = enemies[targetIndex].posY;
                            // The aim uses the same scaling as the hero attack in handleKey, with
                            // the sign reversed so the vector runs from the hero toward the
                            // enemy's home.
                            int dx = enemies[targetIndex].posX - heroes[activeHero].posX + 20;
                            int dy = enemies[targetIndex].posY - heroes[activeHero].posY + 20;
                            int dist = (dx * dx + dy * dy) * 10000;
                            aimX = dx * 10000000 / GraphicsUtil.isqrt((long) dist);
                            aimY = dy * 10000000 / GraphicsUtil.isqrt((long) dist);
                            subState = 4;
                            nextState = 3;
                        } else {
                            attackPhase = 2;
                            nextState = 8;
                        }
                        state = nextState;
                        break;
                    }
                    // State 2 in the enemy phase decides the acting enemy's move: a roll against
                    // column 3 may double damage, then a roll against column 5 chooses a single
                    // attack over an area one.
                    frameCounter = -1;
                    damageMultiplier = 1;
                    skillType = -1;
                    if (GraphicsUtil.randomInt(100) < enemies[targetIndex].stats[3]) {
                        damageMultiplier = 2;
                    }
                    if (GraphicsUtil.randomInt(100) < enemies[targetIndex].stats[5]) {
                        // The target is a random hero index, moved forward with wraparound until
                        // it lands on a living hero.
                        activeHero = GraphicsUtil.randomInt(heroes.length);
                        while (!heroes[activeHero].active) {
                            activeHero = ++activeHero >= heroes.length ? 0 : activeHero;
                        }
                        // A roll below the hero's getSpeedPercent evades the hit. No damage is
                        // queued, isPoisoned marks the evasion for paint and the hit pose, and the
                        // guard is dropped.
                        if (GraphicsUtil.randomInt(100) < MapScene.heroes[heroes[activeHero].id].getSpeedPercent()) {
                            heroes[activeHero].pendingDamage = 0;
                            heroes[activeHero].isPoisoned = true;
                            heroes[activeHero].isCritical = false;
                        } else {
                            int diff;
                            // Damage is the enemy's column 1 minus the hero's totalAccuracy,
                            // floored at 0 and multiplied, then halved while guarding. Below 10 it
                            // becomes 10 plus a roll below 10. Column 1 at 80 and an accuracy of
                            // 30 give 50, 100 on a critical, and 50 again if the hero guards.
                            int dmg = (diff = enemies[targetIndex].stats[1] - MapScene.heroes[heroes[activeHero].id].totalAccuracy) < 0 ? 0 : diff;
                            heroes[activeHero].pendingDamage = dmg * damageMultiplier;
                            if (heroes[activeHero].isCritical) {
                                heroes[activeHero].pendingDamage >>= 1;
                            }
                            if (heroes[activeHero].pendingDamage < 10) {
                                heroes[activeHero].pendingDamage = GraphicsUtil.randomInt(10) + 10;
                            }
                        }
                        // Returns to state 0 with the pointer changed; frameCounter restarts from
                        // 0, and the next time it passes 5 the chosen attack begins.
                        pointer.setAnimation(1);
                        state = 0;
                        break;
                    }
                    // Area attack: the enemy shifts 20 pixels right and down for the effect, and
                    // subState 6 undoes the shift. Each living hero takes the floored difference
                    // times column 7 as a percent, times the multiplier, with the same minimum of
                    // 10.
                    skillType = 1;
                    if (skillEffect != null) {
                        skillEffect.release();
                        skillEffect = null;
                    }
                    skillEffect = new Animation("fight/skill6", 0);
                    enemies[targetIndex].posX += 20;
                    enemies[targetIndex].posY += 20;
                    for (int idx = 0; idx < heroes.length; idx++) {
                        if (heroes[idx].active) {
                            int diff;
                            int dmg = (diff = enemies[targetIndex].stats[1] - MapScene.heroes[heroes[idx].id].totalAccuracy) < 0 ? 0 : diff;
                            heroes[idx].pendingDamage = dmg * enemies[targetIndex].stats[7] * damageMultiplier / 100;
                            if (heroes[idx].pendingDamage < 10) {
                                heroes[idx].pendingDamage = GraphicsUtil.randomInt(10) + 10;
                            }
                        }
                    }
                    pointer.setAnimation(1);
                    state = 0;
                }
                break;
            // The wheel's idle animation runs while it waits for a choice.
            case 1:
                menuSprite.nextFrame();
                break;
            case 3:
                {
                    int nextSub;
                    switch (subState) {
                        // Hero run-in driven by frameCounter. Tick 1 moves halfway to a spot 30
                        // pixels right of the target, tick 2 arrives, and tick 3 starts the strike
                        // effect and pose 3. From x 202 toward an enemy at 57 the goal is 87, and
                        // the halfway x is 202 - ((202 - 87) >> 1) = 145.
                        case 0:
                            switch (frameCounter) {
                                case 0:
                                    heroes[activeHero].setAnimation(1);
                                    break;
                                case 1:
                                    heroes[activeHero].posX = heroes[activeHero].posX - (heroes[activeHero].posX - (enemies[targetIndex].posX + 30) >> 1);
                                    heroes[activeHero].posY = heroes[activeHero].posY - (heroes[activeHero].posY - enemies[targetIndex].posY >> 1);
                                    heroes[activeHero].setAnimation(2);
                                    break;
                                case 2:
                                    heroes[activeHero].posX = enemies[targetIndex].posX + 30;
                                    heroes[activeHero].posY = enemies[targetIndex].posY;
                                    break;
                                case 3:
                                    flags = (byte) (flags | 1);
                                    skillEffect = new Animation("fight/skill01", 0);
                                    heroes[activeHero].setAnimation(3);
                                    subState = 18;
                                    break;
                                default:
                                    break;
                            }
                            break updateSwitch;
                        // After more than 10 ticks, the queued damage is taken from HP unless the
                        // enemy dodged. An enemy at or below 0 HP is marked dead and starts death
                        // animation 3, and state 13 plays it out; otherwise advanceHero picks the
                        // next hero or starts the enemy phase.
                        case 2:
                            heroes[activeHero].setAnimation(heroes[activeHero].flags);
                            if (frameCounter > 10) {
                                frameCounter = -1;
                                showDamage = false;
                                if (skillType == 8) {
                                    for (int i4 = 0; i4 < enemies.length; i4++) {
                                        enemies[i4].hp -= enemies[i4].pendingDamage;
                                    }
                                } else if (!enemies[targetIndex].dodged) {
                                    enemies[targetIndex].hp -= enemies[targetIndex].pendingDamage;
                                }
                                if (skillType == 8) {
                                    boolean anyDead = false;
                                    for (int i4 = 0; i4 < enemies.length; i4++) {
                                        if (enemies[i4].hp <= 0) {
                                            enemies[i4].active = false;
                                            enemies[i4].setAnimation(3);
                                            anyDead = true;
                                        }
                                    }
                                    if (anyDead) {
                                        if (skillEffect != null) {
                                            skillEffect.release();
                                            skillEffect = null;
                                        }
                                        state = 13;
                                        return;
                                    }
                                } else if (enemies[targetIndex].hp <= 0) {
                                    if (skillEffect != null) {
                                        skillEffect.release();
                                        skillEffect = null;
                                    }
                                    enemies[targetIndex].active = false;
                                    enemies[targetIndex].setAnimation(3);
                                    state = 13;
                                    return;
                                }
                                if (advanceHero()) {
                                    pointer.setAnimation(0);
                                    state = 0;
                                }
                            }
                            break updateSwitch;
                        // A two-tick pause, then the number appears. The enemy side moves to
                        // subState 6, and the hero side returns the hero to its saved spot and
                        // moves to subState 2.
                        case 3:
                            if (frameCounter > 1) {
                                frameCounter = -1;
                                showDamage = true;
                                if (enemyTurn) {
                                    enemies[targetIndex].setAnimation(0);
                                    nextSub = 6;
                                    break;
                                }
                                heroes[activeHero].posX = targetX;
                                heroes[activeHero].posY = targetY;
                                heroes[activeHero].setAnimation(heroes[activeHero].flags);
                                nextSub = 2;
                                break;
                            }
                            break updateSwitch;
                        // The enemy jumps next to the hero (20 pixels left, 10 up) and plays
                        // attack animation 1, while the hero plays pose 7 if it evaded and pose 5
                        // otherwise.
                        case 4:
                            {
                                enemies[targetIndex].posX = heroes[activeHero].posX - 20;
                                enemies[targetIndex].posY = heroes[activeHero].posY - 10;
                                enemies[targetIndex].setAnimation(1);
                                HeroStatus hero;
                                int anim;
                                if (heroes[activeHero].isPoisoned) {
                                    hero = heroes[activeHero];
                                    anim = 7;
                                } else {
                                    hero = heroes[activeHero];
                                    anim = 5;
                                }
                                hero.setAnimation(anim);
                                nextSub = 5;
                                break;
                            }
                        // Both sprites animate, and the hero falls back to idle when its pose
                        // wraps. When the enemy's animation ends, guarding or evasion show the
                        // result at once; otherwise subState 3 adds a pause first.
                        case 5:
                            enemies[targetIndex].nextFrame();
                            heroes[activeHero].nextFrame();
                            if (heroes[activeHero].isFirstFrame()) {
                                heroes[activeHero].setAnimation(heroes[activeHero].flags);
                            }
                            if (enemies[targetIndex].isLastFrame()) {
                                frameCounter = -1;
                                if (heroes[activeHero].isCritical) {
                                    showDamage = true;
                                    enemies[targetIndex].setAnimation(0);
                                    nextSub = 6;
                                    break;
                                }
                                if (heroes[activeHero].isPoisoned) {
                                    showDamage = true;
                                    enemies[targetIndex].setAnimation(0);
                                    nextSub = 6;
                                    break;
                                }
                                nextSub = 3;
                                break;
                            }
                            break updateSwitch;
                        // Area attack aftermath: after more than 10 ticks the enemy's shift is
                        // undone, and damage is applied to every living hero. For a single attack
                        // this branch applies damage only to a guarding hero.
                        case 6:
                            if (attackPhase == 2) {
                                if (frameCounter > 10) {
                                    frameCounter = -1;
                                    attackPhase = -1;
                                    showDamage = false;
                                    enemies[targetIndex].posX -= 20;
                                    enemies[targetIndex].posY -= 20;
                                    if (skillType == 1) {
                                        for (int i4 = 0; i4 < heroes.length; i4++) {
                                            if (heroes[i4].active) {
                                                heroes[i4].applyDamage();
                                                heroes[i4].isCritical = false;
                                                heroes[i4].setAnimation(heroes[i4].flags);
                                            }
                                        }
                                    } else if (heroes[activeHero].isCritical) {
                                        heroes[activeHero].applyDamage();
                                        heroes[activeHero].isCritical = false;
                                        heroes[activeHero].setAnimation(heroes[activeHero].flags);
                                    }
                                    // If some hero survives, advanceEnemy either names the next
                                    // enemy, leading to state 2, or ends the enemy phase itself.
                                    // Otherwise the loss is recorded; a scripted fight that allows
                                    // it (999) returns to the script through fadeStep 7, and any
                                    // other begins the defeat fade with a fully transparent strip
                                    // and the game-over image.
                                    if (!allDead(1)) {
                                        if (advanceEnemy()) {
                                            frameCounter = -1;
                                            pointer.setAnimation(0);
                                            state = 2;
                                        }
                                    } else {
                                        battleOver = 1;
                                        if (!firstStage && fightRecord != null && fightRecord[0] == 999) {
                                            frameCounter = 0;
                                            firstStage = true;
                                            state = -1;
                                            MapScene.fadeStep = 7;
                                            MapScene.transitioning = true;
                                        } else {
                                            MapScene.fadeStep = 0;
                                            fadePixels = new int[GameConfig.screenWidth << 4];
                                            for (int i4 = 0; i4 < fadePixels.length; i4++) {
                                                fadePixels[i4] = 16711680;
                                            }
                                            images[1] = GraphicsUtil.loadImage("/animationFile/fight/gameOver.png");
                                            enemyTurn = false;
                                            state = 16;
                                        }
                                    }
                                }
                                break updateSwitch;
                            }
                            // The enemy's position is recomputed from targetX each tick as
                            // moveTimer drops by 30. Once it is at or left of targetX, the enemy
                            // snaps back to its saved spot and attackPhase becomes -1; after more
                            // than 10 ticks the hero's damage is applied and the guard cleared.
                            moveTimer -= 30;
                            enemies[targetIndex].posX = targetX - moveTimer * aimX / 100000;
                            enemies[targetIndex].posY = targetY - moveTimer * aimY / 100000;
                            if (enemies[targetIndex].posX <= targetX) {
                                attackPhase = -1;
                                enemies[targetIndex].posX = targetX;
                                enemies[targetIndex].posY = targetY;
                                if (frameCounter > 10) {
                                    frameCounter = -1;
                                    showDamage = false;
                                    if (heroes[activeHero].isCritical) {
                                        heroes[activeHero].isCritical = false;
                                    }
                                    heroes[activeHero].applyDamage();
                                    if (!allDead(1)) {
                                        if (advanceEnemy()) {
                                            frameCounter = -1;
                                            pointer.setAnimation(0);
                                            state = 2;
                                        }
                                    } else if (!firstStage && fightRecord != null && fightRecord[0] == 999) {
                                        battleOver = 1;
                                        frameCounter = 0;
                                        firstStage = true;
                                        state = -1;
                                        MapScene.fadeStep = 0;
                                        MapScene.fadeStep = 7;
                                        MapScene.transitioning = true;
                                    } else {
                                        MapScene.fadeStep = 0;
                                        fadePixels = new int[GameConfig.screenWidth << 4];
                                        for (int i4 = 0; i4 < fadePixels.length; i4++) {
                                            fadePixels[i4] = 16711680;
                                        }
                                        images[1] = GraphicsUtil.loadImage("/animationFile/fight/gameOver.png");
                                        enemyTurn = false;
                                        state = 16;
                                    }
                                }
                            }
                            break updateSwitch;
                        // Both the effect and the hero advance. For heroIndex 0, a target that did
                        // not dodge plays its hit animation from hero frame 3 to 5. A target that
                        // dodged slides 3 left and 1 up on frames 1 to 3, then 9 right and 3 down
                        // on frame 7, ending where it started.
                        case 18:
                            {
                                skillEffect.nextFrame();
                                heroes[activeHero].nextFrame();
                                skillSwitch:
                                switch (heroes[activeHero].id) {
                                    case 0:
                                        {
                                            if (!enemies[targetIndex].dodged) {
                                                if (heroes[activeHero].frameIndex == 3) {
                                                    enemies[targetIndex].setAnimation(2);
                                                } else if (heroes[activeHero].frameIndex == 4) {
                                                    enemies[targetIndex].nextFrame();
                                                } else if (heroes[activeHero].frameIndex == 5) {
                                                    enemies[targetIndex].setAnimation(0);
                                                }
                                                break;
                                            }
                                            AnimatedSprite enemy;
                                            int enemyY;
                                            switch (heroes[activeHero].frameIndex) {
                                                case 1:
                                                case 2:
                                                case 3:
                                                    enemies[targetIndex].posX -= 3;
                                                    enemy = enemies[targetIndex];
                                                    enemyY = enemy.posY - 1;
                                                    break;
                                                case 7:
                                                    enemies[targetIndex].posX += 9;
                                                    enemy = enemies[targetIndex];
                                                    enemyY = enemy.posY + 3;
                                                    break;
                                                default:
                                                    break skillSwitch;
                                            }
                                            enemy.posY = enemyY;
                                            break;
                                        }
                                    default:
                                        break;
                                }
                                // When the strike ends, the effect is released and flags cleared,
                                // then subState 3 shows the number.
                                if (heroes[activeHero].isLastFrame()) {
                                    frameCounter = -1;
                                    skillEffect.release();
                                    skillEffect = null;
                                    flags = (byte) (flags & 0);
                                    nextSub = 3;
                                    break;
                                }
                                break updateSwitch;
                            }
                        default:
                            break updateSwitch;
                    }
                    subState = nextSub;
                    break;
                }
            // Opening and turning animations end when the sprite wraps to its first frame. State 1
            // then shows entry menuMode's idle animation, 2m + 1.
            case 5:
            case 19:
                menuSprite.nextFrame();
                if (menuSprite.isFirstFrame()) {
                    state = 1;
                    menuSprite.setAnimation((menuMode << 1) + 1);
                }
                break;
            case 8:
                {
                    // Second half of state 8: the wind-up has finished, so the effect is applied
                    // or handed to state 3.
                    if (pendingAction) {
                        Animation pointerSprite;
                        switch (attackPhase) {
                            // Item effects. The bit-16 item with low bits 0 walks the party off
                            // through state 15, and other bit-16 items clear matching statusEffect
                            // values. Heals apply the values queued in state 7 and then zero them.
                            case 0:
                                pendingAction = false;
                                if (skillType != 100) {
                                    if ((itemFlags & 16) != 0) {
                                        switch (itemFlags & 7) {
                                            case 0:
                                                state = 15;
                                                return;
                                            case 1:
                                                for (int idx = 0; idx < heroes.length; idx++) {
                                                    if (heroes[idx] != null) {
                                                        heroes[idx].pendingExtra = 0;
                                                    }
                                                }
                                                break;
                                            case 2:
                                                for (int idx = 0; idx < heroes.length; idx++) {
                                                    if (heroes[idx] != null && heroes[idx].pendingExtra == 1) {
                                                        heroes[idx].pendingExtra = 0;
                                                    }
                                                }
                                                break;
                                            case 4:
                                                for (int idx = 0; idx < heroes.length; idx++) {
                                                    if (heroes[idx] != null && heroes[idx].pendingExtra == 2) {
                                                        heroes[idx].pendingExtra = 0;
                                                    }
                                                }
                                                break;
                                            default:
                                                break;
                                        }
                                    } else {
                                        // The item's low three flag bits again choose HP, MP, or
                                        // both for party-wide use.
                                        int type = MapScene.expreStats[itemId][0] >> 8 & 7;
                                        switch (skillType) {
                                            case 0:
                                                heroes[selectedHero].applyHeal();
                                                heroes[selectedHero].pendingHeal = 0;
                                                heroes[selectedHero].pendingMpHeal = 0;
                                                break;
                                            case 1:
                                                for (int i4 = 0; i4 < heroes.length; i4++) {
                                                    if (heroes[i4].active) {
                                                        if (type == 0) {
                                                            heroes[i4].applyHeal();
                                                        } else if (type != 1) {
                                                            if (type == 2) {
                                                                heroes[i4].applyHeal();
                                                                heroes[i4].restoreMp();
                                                            }
                                                        } else {
                                                            heroes[i4].restoreMp();
                                                        }
                                                        heroes[i4].pendingHeal = 0;
                                                        heroes[i4].pendingMpHeal = 0;
                                                    }
                                                }
                                                break;
                                            case 2:
                                                if (type == 0) {
                                                    heroes[selectedHero].applyHeal();
                                                    heroes[selectedHero].pendingHeal = 0;
                                                    heroes[selectedHero].pendingMpHeal = 0;
                                                    break;
                                                }
                                                heroes[selectedHero].restoreMp();
                                                heroes[selectedHero].pendingHeal = 0;
                                                heroes[selectedHero].pendingMpHeal = 0;
                                                break;
                                            default:
                                                break;
                                        }
                                    }
                                }
                                // When itemFlags is not negative, advanceHero moves on. A false
                                // result means it has already started the enemy phase in state 2,
                                // so that stands; a true result means another hero acts, so state
                                // 0 follows.
                                if (itemFlags >= 0 && !advanceHero()) {
                                    break updateSwitch;
                                }
                                pointerSprite = pointer;
                                break;
                            // When the hero's attack pose reports finished, state 3 at subState 3
                            // shows the damage rolled earlier. Meanwhile the first skill shakes
                            // the screen and makes every enemy flinch on frames 1 to 4, and the
                            // second plays the target's hit animation twice, around frames 1 to 13
                            // and 20 to 22.
                            case 1:
                                {
                                    skillEffect.nextFrame();
                                    if (heroes[activeHero].nextFrame()) {
                                        frameCounter = -1;
                                        showDamage = true;
                                        subState = 3;
                                        state = 3;
                                        pendingAction = false;
                                    }
                                    switch (skillSlots[skillCursor]) {
                                        case 0:
                                            switch (heroes[activeHero].frameIndex) {
                                                case 1:
                                                    shakeY = 10;
                                                    shakeX = -3;
                                                    for (int i4 = 0; i4 < enemies.length; i4++) {
                                                        enemies[i4].setAnimation(2);
                                                    }
                                                    break;
                                                case 2:
                                                    shakeX = 1;
                                                    shakeY = -5;
                                                    for (int i4 = 0; i4 < enemies.length; i4++) {
                                                        enemies[i4].nextFrame();
                                                    }
                                                    break;
                                                case 3:
                                                    shakeX = -1;
                                                    shakeY = 3;
                                                    break;
                                                case 4:
                                                    shakeX = 0;
                                                    shakeY = 0;
                                                    for (int i4 = 0; i4 < enemies.length; i4++) {
                                                        enemies[i4].setAnimation(0);
                                                    }
                                                    break;
                                                default:
                                                    break;
                                            }
                                            break;
                                        case 1:
                                            {
                                                AnimatedSprite enemy;
                                                int anim;
                                                if (heroes[activeHero].frameIndex == 1) {
                                                    enemy = enemies[targetIndex];
                                                    anim = 2;
                                                } else if (heroes[activeHero].frameIndex < 13) {
                                                    enemies[targetIndex].nextFrame();
                                                    break;
                                                } else if (heroes[activeHero].frameIndex == 13) {
                                                    enemy = enemies[targetIndex];
                                                    anim = 0;
                                                } else if (heroes[activeHero].frameIndex == 20) {
                                                    enemy = enemies[targetIndex];
                                                    anim = 2;
                                                } else if (heroes[activeHero].frameIndex == 21) {
                                                    enemies[targetIndex].nextFrame();
                                                    break;
                                                } else if (heroes[activeHero].frameIndex == 22) {
                                                    enemy = enemies[targetIndex];
                                                    anim = 0;
                                                } else {
                                                    break;
                                                }
                                                enemy.setAnimation(anim);
                                                break;
                                            }
                                        default:
                                            break;
                                    }
                                    break updateSwitch;
                                }
                            // The enemy area attack joins the shared pause-and-show step in state
                            // 3.
                            case 2:
                                frameCounter = -1;
                                subState = 3;
                                state = 3;
                                pendingAction = false;
                                break updateSwitch;
                            // When the cast effect loops, the buff goes on selectedHero for 4.
                            // advanceHero counts pendingTurns down at the end of each hero phase
                            // and clears isDefeated at 0.
                            case 3:
                                skillEffect.nextFrame();
                                if (skillEffect.isFirstFrame()) {
                                    pendingAction = false;
                                    skillEffect.release();
                                    skillEffect = null;
                                    heroes[selectedHero].isDefeated = true;
                                    heroes[selectedHero].pendingTurns = 4;
                                    if (advanceHero()) {
                                        pointerSprite = pointer;
                                        break;
                                    }
                                }
                                break updateSwitch;
                            default:
                                break updateSwitch;
                        }
                        pointerSprite.setAnimation(0);
                        state = 0;
                        break;
                    }
                    boolean nextPending;
                    switch (attackPhase) {
                        // Item use: at frame 18 of the hero's pose the effect is created and flags
                        // cleared, which lets paint show the numbers. When the pose ends,
                        // pendingAction is set and the effect applies on the next tick.
                        case 0:
                            if (heroes[activeHero].nextFrame()) {
                                pendingAction = true;
                                heroes[activeHero].setAnimation(heroes[activeHero].flags);
                            }
                            if (heroes[activeHero].frameIndex == 18) {
                                skillEffect = new Animation("fight/useDurg", 0);
                                flags = 0;
                                frameCounter = -1;
                            }
                            break updateSwitch;
                        // Skill wind-up. At the saved spot the hero first takes pose 2, then moves
                        // to the skill's stage: the screen centre 67 pixels up for the first
                        // skill, or beside the target for the second. Away from that spot it takes
                        // charging pose 15 or 13. Once charging, the effect plays, and when it
                        // loops, strike pose 16 or 14 starts with a new effect and pendingAction
                        // is set.
                        case 1:
                            {
                                if (heroes[activeHero].posX == targetX && heroes[activeHero].posY == targetY) {
                                    if (heroes[activeHero].animIndex != 2) {
                                        heroes[activeHero].setAnimation(2);
                                        break updateSwitch;
                                    }
                                    HeroStatus hero;
                                    int heroY;
                                    switch (skillSlots[skillCursor]) {
                                        case 0:
                                            heroes[activeHero].posX = GameConfig.screenCenterX;
                                            hero = heroes[activeHero];
                                            heroY = GameConfig.screenCenterY - 67;
                                            break;
                                        case 1:
                                            heroes[activeHero].posX = enemies[targetIndex].posX + 20;
                                            hero = heroes[activeHero];
                                            heroY = enemies[targetIndex].posY + 5;
                                            break;
                                        default:
                                            break updateSwitch;
                                    }
                                    hero.posY = heroY;
                                    break updateSwitch;
                                }
                                if (heroes[activeHero].posX == targetX && heroes[activeHero].posY == targetY || heroes[activeHero].animIndex == 13 || heroes[activeHero].animIndex == 15) {
                                    skillEffect.nextFrame();
                                    if (skillEffect.isFirstFrame()) {
                                        skillEffect.release();
                                        skillEffect = null;
                                        flags = 0;
                                        switch (skillSlots[skillCursor]) {
                                            case 0:
                                                heroes[activeHero].posY += 87;
                                                heroes[activeHero].posX -= 20;
                                                heroes[activeHero].setAnimation(16);
                                                skillEffect = new Animation("fight/qungongtexiao", 0);
                                                break;
                                            case 1:
                                                heroes[activeHero].setAnimation(14);
                                                skillEffect = new Animation("fight/skill01", 0);
                                                break;
                                            default:
                                                break;
                                        }
                                        nextPending = true;
                                        break;
                                    }
                                    break updateSwitch;
                                }
                                HeroStatus hero2;
                                int anim2;
                                switch (skillSlots[skillCursor]) {
                                    case 0:
                                        hero2 = heroes[activeHero];
                                        anim2 = 15;
                                        break;
                                    case 1:
                                        hero2 = heroes[activeHero];
                                        anim2 = 13;
                                        break;
                                    default:
                                        break updateSwitch;
                                }
                                hero2.setAnimation(anim2);
                                break updateSwitch;
                            }
                        // Enemy area attack: its effect plays over the living heroes until it
                        // loops, and the second half hands over to state 3.
                        case 2:
                            skillEffect.nextFrame();
                            if (skillEffect.isFirstFrame()) {
                                nextPending = true;
                                break;
                            }
                            break updateSwitch;
                        // Buff skill: when the cast effect loops, it is replaced by the use
                        // effect, and the hero returns to pose 0.
                        case 3:
                            skillEffect.nextFrame();
                            if (skillEffect.isFirstFrame()) {
                                skillEffect.release();
                                skillEffect = null;
                                skillEffect = new Animation("fight/useDurg", 0);
                                heroes[activeHero].setAnimation(0);
                                nextPending = true;
                                break;
                            }
                            break updateSwitch;
                        default:
                            break updateSwitch;
                    }
                    pendingAction = nextPending;
                    break;
                }
            // After more than 11 ticks the queued damage is subtracted. Any kill loads the shunyi
            // effect and moves to state 13; otherwise advanceHero takes the turn.
            case 10:
                if (frameCounter > 11) {
                    showDamage = false;
                    if (skillType == 8) {
                        boolean anyDead = false;
                        for (int i4 = 0; i4 < enemies.length; i4++) {
                            if (enemies[i4].active) {
                                enemies[i4].hp -= enemies[i4].pendingDamage;
                                if (enemies[i4].hp <= 0) {
                                    anyDead = true;
                                    enemies[i4].active = false;
                                }
                            }
                        }
                        if (anyDead) {
                            if (skillEffect != null) {
                                skillEffect.release();
                                skillEffect = null;
                            }
                            skillEffect = new Animation("shunyi", 0);
                            skillEffect.setAnimation(0);
                            state = 13;
                            return;
                        }
                    } else {
                        enemies[targetIndex].hp -= enemies[targetIndex].pendingDamage;
                        if (enemies[targetIndex].hp <= 0) {
                            if (skillEffect != null) {
                                skillEffect.release();
                                skillEffect = null;
                            }
                            enemies[targetIndex].active = false;
                            skillEffect = new Animation("shunyi", 0);
                            skillEffect.setAnimation(0);
                            state = 13;
                            return;
                        }
                    }
                    if (advanceHero()) {
                        pointer.setAnimation(0);
                        state = 0;
                    }
                }
                break;
            // Dead enemies that are not yet hidden play their death animation, and allDown stays
            // true only once each reports its animation finished. They are then hidden, and play
            // continues unless no enemy is left, in which case the drops go to the inventory and
            // the result screen starts.
            case 13:
                {
                    boolean allDown = true;
                    for (int i4 = 0; i4 < enemies.length; i4++) {
                        if (!enemies[i4].active && !enemies[i4].gone && !enemies[i4].nextFrame()) {
                            allDown = false;
                        }
                    }
                    if (allDown) {
                        for (int i4 = 0; i4 < enemies.length; i4++) {
                            if (!enemies[i4].active) {
                                enemies[i4].gone = true;
                            }
                        }
                        if (!allDead(0)) {
                            if (advanceHero()) {
                                pointer.setAnimation(0);
                                state = 0;
                            }
                            break;
                        }
                        // Each drop's 12 columns are passed to GameMenu.addItem in order: item id,
                        // tier, then the ten bonus values.
                        for (int i4 = 0; i4 < rewards.length; i4++) {
                            GameMenu.addItem(rewards[i4][1], rewards[i4][0], rewards[i4][2], rewards[i4][3], rewards[i4][4], rewards[i4][5], rewards[i4][6], rewards[i4][7], rewards[i4][8], rewards[i4][9], rewards[i4][10], rewards[i4][11]);
                        }
                        frameCounter = 0;
                        levelUpPhase = 0;
                        state = 14;
                        addSprite = new Animation("fight/fightAdd", 0);
                        // The digit counts of the totals set the width of the rolling numbers in
                        // phase 0.
                        for (int i4 = 0; i4 < heroes.length; i4++) {
                            expDigits[i4] = GraphicsUtil.digitCount(expReward);
                            goldDigits[i4] = GraphicsUtil.digitCount(goldReward);
                        }
                    }
                    break;
                }
            case 14:
                {
                    int nextPhase;
                    switch (levelUpPhase) {
                        case 0:
                            {
                                // Each tick rolls a random number with the same digit count. A
                                // reward of 345 has 3 digits, so pow1 is 1000 and the roll
                                // lies from 100 to 999.
                                for (int idx = 0; idx < expGains.length; idx++) {
                                    int pow1 = 1;
                                    int pow2 = 1;
                                    for (int p = 0; p < expDigits[idx]; p++) {
                                        pow1 *= 10;
                                    }
                                    for (int p = 0; p < goldDigits[idx]; p++) {
                                        pow2 *= 10;
                                    }
                                    expGains[idx] = GraphicsUtil.randomRange(pow1 / 10, pow1 - 1);
                                    goldGains[idx] = GraphicsUtil.randomRange(pow2 / 10, pow2 - 1);
                                }
                                // Phases wait on frameCounter. The shared tail resets it to 0
                                // whenever a phase changes through nextPhase.
                                if (frameCounter == 10) {
                                    nextPhase = 1;
                                    levelUpPhase = nextPhase;
                                    break;
                                }
                                break updateSwitch;
                            }
                        case 1:
                            if (frameCounter == 10) {
                                levelUpPhase = 10;
                                frameCounter = 0;
                                growSprite = new Animation("shuxingzengjia", 0);
                                for (int i4 = 0; i4 < expGains.length; i4++) {
                                    // The final gains add the wisdom percent in 10-bit fixed
                                    // point. An expReward of 60 with wisdom 15 gives 61440 / 100
                                    // = 614, times 15 = 9210, shifted right by 10 = 8, for a gain
                                    // of 68.
                                    expGains[i4] = expReward + ((expReward << 10) / 100 * MapScene.heroes[heroes[i4].id].wisdom >> 10);
                                    goldGains[i4] = goldReward + ((goldReward << 10) / 100 * MapScene.heroes[heroes[i4].id].wisdom >> 10);
                                }
                            }
                            break updateSwitch;
                        // When the growth animation loops, each hero receives its gain through
                        // addBonus and its second figure is added to gold.
                        case 2:
                            growSprite.nextFrame();
                            if (growSprite.isFirstFrame()) {
                                levelUpPhase = 3;
                                frameCounter = 0;
                                for (int i4 = 0; i4 < heroes.length; i4++) {
                                    heroes[i4].addBonus(expGains[i4]);
                                    GameMenu.gold += goldGains[i4];
                                }
                                statIndex = 0;
                            }
                            break updateSwitch;
                        // levelUp is called until it returns false. Each true result shows a popup
                        // in phase 4, and the method returns so the confirm key can send it back
                        // here. Afterwards, levelled heroes get their strength refreshed and phase
                        // 7 animates the other stats; without level-ups the reward box opens, or
                        // phase 11 ends the screen when there are no drops.
                        case 3:
                            {
                                if (statIndex < heroes.length) {
                                    while (heroes[statIndex].levelUp()) {
                                        levelUpPhase = 4;
                                        frameCounter = 0;
                                        growSprite.setAnimation(0);
                                        levelUp[statIndex] = true;
                                    }
                                    if (levelUpPhase == 4) {
                                        return;
                                    }
                                }
                                int hit = 0;
                                for (int i5 = 0; i5 < heroes.length; i5++) {
                                    if (levelUp[i5]) {
                                        hit = 1;
                                        heroStats[i5][0] = MapScene.heroes[heroes[i5].id].strength;
                                    }
                                }
                                if (hit != 0) {
                                    statIndex = 0;
                                    levelUpPhase = 7;
                                    addSprite.setAnimation(1);
                                    break updateSwitch;
                                }
                                if (rewards.length == 0) {
                                    nextPhase = 11;
                                    levelUpPhase = nextPhase;
                                    break;
                                }
                                levelUpPhase = 8;
                                menuHeight = 10;
                                break;
                            }
                        // Each loop of the growth animation advances statIndex and copies the next
                        // stat (agility, spirit, then wisdom) for every hero. After column 3 the
                        // reward box, or phase 11, follows.
                        case 7:
                            growSprite.nextFrame();
                            addSprite.nextFrame();
                            if (growSprite.isFirstFrame()) {
                                statIndex++;
                                if (statIndex < 4) {
                                    growSprite.setAnimation(0);
                                    for (int i4 = 0; i4 < heroes.length; i4++) {
                                        int[] row;
                                        int col;
                                        int value;
                                        switch (statIndex) {
                                            case 1:
                                                row = heroStats[i4];
                                                col = statIndex;
                                                value = MapScene.heroes[heroes[i4].id].agility;
                                                break;
                                            case 2:
                                                row = heroStats[i4];
                                                col = statIndex;
                                                value = MapScene.heroes[heroes[i4].id].spirit;
                                                break;
                                            case 3:
                                                row = heroStats[i4];
                                                col = statIndex;
                                                value = MapScene.heroes[heroes[i4].id].wisdom;
                                                break;
                                            default:
                                                continue;
                                        }
                                        row[col] = value;
                                    }
                                } else {
                                    if (rewards.length == 0) {
                                        nextPhase = 11;
                                        levelUpPhase = nextPhase;
                                        break;
                                    }
                                    levelUpPhase = 8;
                                    menuHeight = 10;
                                    frameCounter = 0;
                                    addSprite.setAnimation(0);
                                }
                            }
                            break updateSwitch;
                        // menuHeight moves half the remaining distance per tick and snaps into
                        // place when 1 short. With 2 drops the target is 30, and the heights go
                        // 10, 20, 25, 27, 28, 29, then 30.
                        case 8:
                            menuHeight += 10 + rewards.length * 10 - menuHeight >> 1;
                            if (menuHeight < 10 + rewards.length * 10 && 10 + rewards.length * 10 - menuHeight != 1) {
                                break updateSwitch;
                            }
                            menuHeight = 10 + rewards.length * 10;
                            nextPhase = 9;
                            levelUpPhase = nextPhase;
                            break;
                        // After 15 ticks a transition starts, with fadeStep 7 when firstStage was
                        // false.
                        case 9:
                        case 11:
                            if (frameCounter == 15) {
                                MapScene.fadeStep = 0;
                                if (!firstStage) {
                                    firstStage = true;
                                    MapScene.fadeStep = 7;
                                }
                                MapScene.transitioning = true;
                            }
                            break updateSwitch;
                        case 10:
                            if (frameCounter == 10) {
                                nextPhase = 2;
                                levelUpPhase = nextPhase;
                                break;
                            }
                            break updateSwitch;
                        default:
                            break updateSwitch;
                    }
                    frameCounter = 0;
                    break;
                }
            case 20:
                menuSprite.nextFrame();
                if (menuSprite.isFirstFrame()) {
                    state = 0;
                }
                break;
            default:
                break;
        }
        // Wrapping keeps the counter small; the timed waits compare against counts far below the
        // limit.
        frameCounter++;
        if (frameCounter > 100000) {
            frameCounter = 0;
        }
    }

    /**
     * Ends the acting enemy's turn: acted marks it as having acted, and every living hero's
     * evasion mark is cleared. A backward search with wraparound for a living enemy that has not
     * acted returns true with targetIndex on it. Otherwise the enemy phase ends: acted marks and
     * guards are cleared, the first living hero is selected, the round number is increased and
     * masked to 16 bits (0x10003 becomes 4), and the hero phase resumes in state 0.
     */
    private static boolean advanceEnemy() {
        enemies[targetIndex].acted = true;
        for (int i2 = heroes.length - 1; i2 >= 0; i2--) {
            if (heroes[i2].active) {
                heroes[i2].isPoisoned = false;
            }
        }
        for (int i2 = 0; i2 < enemies.length; i2++) {
            targetIndex = --targetIndex < 0 ? enemies.length - 1 : targetIndex;
            if (enemies[targetIndex] != null && enemies[targetIndex].active && !enemies[targetIndex].acted) {
                return true;
            }
        }
        for (int i2 = 0; i2 < enemies.length; i2++) {
            if (enemies[i2] != null && enemies[i2].active) {
                enemies[i2].acted = false;
            }
        }
        for (int i2 = 0; i2 < heroes.length; i2++) {
            if (heroes[i2].active) {
                heroes[i2].isCritical = false;
                heroes[i2].setAnimation(heroes[i2].flags);
            }
        }
        // Picks the first living hero counting up from index 0 for the new hero phase.
        activeHero = 0;
        for (int i2 = 0; i2 < heroes.length && (heroes[activeHero] == null || !heroes[activeHero].active); i2++) {
            activeHero = ++activeHero >= heroes.length ? 0 : activeHero;
        }
        turnCounter++;
        turnCounter &= 65535;
        frameCounter = 0;
        enemyTurn = false;
        pointer.setAnimation(0);
        state = 0;
        return false;
    }

    /**
     * Ends the acting hero's turn with isBlocking and clears the enemies' dodge marks. A backward
     * search with wraparound for a living hero that has not acted returns true. Otherwise the hero
     * phase ends: acted marks reset, buff turns count down, the highest-index living enemy acts
     * first, activeHero moves to the last living hero, and state 2 lets update decide the first
     * enemy move.
     */
    private static boolean advanceHero() {
        heroes[activeHero].isBlocking = true;
        for (int i2 = enemies.length - 1; i2 >= 0; i2--) {
            if (enemies[i2].active) {
                enemies[i2].dodged = false;
            }
        }
        for (int i2 = 0; i2 < heroes.length; i2++) {
            activeHero = --activeHero < 0 ? heroes.length - 1 : activeHero;
            if (heroes[activeHero] != null && heroes[activeHero].active && !heroes[activeHero].isBlocking) {
                return true;
            }
        }
        for (int i2 = 0; i2 < heroes.length; i2++) {
            if (heroes[i2] != null && heroes[i2].active) {
                heroes[i2].isBlocking = false;
            }
            // Each hero phase that ends takes one turn off the kind-7 buff, so a value of 4 lasts
            // through four phase ends.
            if (heroes[i2].isDefeated) {
                heroes[i2].pendingTurns--;
                if (heroes[i2].pendingTurns == 0) {
                    heroes[i2].isDefeated = false;
                }
            }
        }
        targetIndex = 0;
        for (int i2 = enemies.length - 1; i2 >= 0; i2--) {
            // The decrement is overwritten as soon as a living enemy is found, so the result is
            // the highest living index.
            targetIndex = --targetIndex < 0 ? enemies.length - 1 : targetIndex;
            if (enemies[i2].active) {
                targetIndex = i2;
                break;
            }
        }
        activeHero = 0;
        for (int i2 = 0; i2 < heroes.length; i2++) {
            // Starting from 0, the first step wraps to the last index, so the last living hero is
            // chosen.
            activeHero = --activeHero < 0 ? heroes.length - 1 : activeHero;
            if (heroes[activeHero] != null && heroes[activeHero].active) {
                break;
            }
        }
        frameCounter = 0;
        // Sets the enemy-phase bit without changing the round number in the low 16 bits.
        turnCounter = 65536 | turnCounter;
        enemyTurn = true;
        pointer.setAnimation(0);
        state = 2;
        return false;
    }

    private static void paintItemMenu(Graphics graphics) {
        // Centres the 187 by 215 list panel; on a 240 by 320 screen the offsets are (53 >> 1) = 26
        // and (105 >> 1) = 52.
        int offsetX = GameConfig.screenWidth - 187 >> 1;
        int offsetY = GameConfig.screenHeight - 215 >> 1;
        graphics.translate(offsetX, offsetY);
        graphics.setColor(3745332);
        graphics.fillRect(5, 3, 176, 208);
        graphics.setColor(0);
        graphics.drawLine(5, 3, 176, 3);
        graphics.drawLine(5, 6, 176, 6);
        graphics.setColor(16759406);
        graphics.fillRect(5, 4, 176, 2);
        graphics.setColor(0);
        graphics.drawLine(5, 207, 176, 207);
        graphics.drawLine(5, 210, 176, 210);
        graphics.setColor(16759406);
        graphics.fillRect(5, 208, 176, 2);
        graphics.setColor(0);
        graphics.drawLine(5, 5, 5, 208);
        graphics.drawLine(8, 5, 8, 208);
        graphics.setColor(16759406);
        graphics.fillRect(6, 5, 2, 208);
        graphics.setColor(0);
        graphics.drawLine(179, 5, 179, 208);
        graphics.drawLine(182, 5, 182, 208);
        graphics.setColor(16759406);
        graphics.fillRect(180, 5, 2, 208);
        graphics.drawImage(images[24], 22, 118, 0);
        graphics.drawImage(images[18], 3, 2, 0);
        graphics.drawImage(images[19], 4, 212, 36);
        GraphicsUtil.drawRegionCopy(graphics, images[19], 0, 0, images[19].getWidth(), images[19].getHeight(), 183 - images[19].getWidth(), 212 - images[19].getHeight(), 2);
        GraphicsUtil.drawRegionCopy(graphics, images[19], 0, 0, images[19].getWidth(), images[19].getHeight(), 183 - images[19].getWidth(), 2, 3);
        // Skill rows are 23 pixels apart, showing the name and then the level after an x. The
        // description sits at y 120 with 17-pixel lines, and the highlight follows skillCursor.
        switch (menuMode) {
            case 1:
                {
                    graphics.setColor(16772282);
                    graphics.setClip(0, 0, GameConfig.screenWidth, GameConfig.screenHeight);
                    for (int i5 = 0; i5 < skillSlots.length; i5++) {
                        graphics.drawString("x", 130, 16 + i5 * 23, 0);
                        graphics.drawString(new StringBuffer().append("").append(MapScene.heroes[heroes[activeHero].id].skillLevels[skillSlots[i5]][5]).toString(), 140, 16 + i5 * 23, 0);
                        graphics.drawString(Hero.getSkillDescription(skillSlots[i5], 0, MapScene.heroes[heroes[activeHero].id].skillLevels[skillSlots[i5]][5]), 15, 16 + i5 * 23, 0);
                    }
                    int size = lines.size();
                    graphics.setColor(15789292);
                    for (int i5 = 0; i5 < size; i5++) {
                        graphics.drawString((String) lines.elementAt(i5), 15, 120 + i5 * 17, 20);
                    }
                    GraphicsUtil.drawTripleBorder(graphics, 7222802, 16246106, 10047029, 10, 14 + skillCursor * 23, 160, 24);
                    break;
                }
            // Item lists show at most four rows starting at itemPage. Inventory rows show the name
            // from the item id in the low byte and the count from the bits above it, while shop
            // rows show only the name, with the gold total at y 94.
            case 3:
            case 4:
                {
                    int length = itemList.length;
                    graphics.setColor(16772282);
                    for (int i5 = 0; i5 < 4 && i5 < length; i5++) {
                        Graphics textGraphics;
                        String text;
                        int textX;
                        if (menuMode == 4) {
                            textGraphics = graphics;
                            text = MapScene.expreNames[itemList[itemPage + i5]][0];
                            textX = 15;
                        } else {
                            graphics.drawString(MapScene.expreNames[GameMenu.itemSlots[itemList[itemPage + i5]][1] & 255][0], 15, 10 + i5 * 20, 0);
                            graphics.drawString("x", 110, 10 + i5 * 20, 0);
                            textGraphics = graphics;
                            text = Integer.toString(GameMenu.itemSlots[itemList[itemPage + i5]][1] >> 8);
                            textX = 120;
                        }
                        textGraphics.drawString(text, textX, 10 + i5 * 20, 0);
                    }
                    if (menuMode == 4) {
                        graphics.setColor(16246106);
                        graphics.drawString("金钱:", 88, 94, 24);
                        graphics.drawString(Integer.toString(GameMenu.gold), 88, 94, 20);
                    }
                    graphics.setColor(12433828);
                    int size = lines.size();
                    graphics.setColor(15789292);
                    for (int i5 = 0; i5 < size; i5++) {
                        graphics.drawString((String) lines.elementAt(i5), 15, 120 + i5 * 17, 20);
                    }
                    // The highlight follows skillCursor in 20-pixel rows. drawProgressBar
                    // receives the list length and itemPage to draw the scroll indicator beside
                    // the list.
                    GraphicsUtil.drawTripleBorder(graphics, 7222802, 16246106, 10047029, 10, 8 + skillCursor * 20, 145, 24);
                    GraphicsUtil.drawProgressBar(graphics, 160, 20, itemList.length, 60, itemPage, 3);
                    break;
                }
            default:
                break;
        }
        graphics.translate(-offsetX, -offsetY);
    }
}
