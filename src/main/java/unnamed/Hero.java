/*
 * Keeps one party member's level, experience, attributes, skills, nine equipment slots and current
 * hp/mp, together with class-wide tables and flags that every hero shares. Stats are built in
 * layers. applyEquipBonuses rebuilds the attributes and plain stats from base values, skills,
 * statBoosts and the title through tableBonus. recalcStats then copies them into the total fields
 * and adds equipment, so any change to those inputs must be followed by recalcStats. initStats,
 * tryLevelUp, applyStatBoost and the equipment branches of equipItem end by doing so, and load
 * does it after reading everything. save and load use the same field order, the shared static
 * arrays included, while setPosition, move and recordMove change map coordinates that update turns
 * into a screen position.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.DataOutputStream;

/**
 * Party member whose stats come from base attributes, skills, a title and equipped items.
 * mapX/mapY are map coordinates. posX/posY are the screen position worked out from them.
 * hp/mp are current values that are kept at or below totalMaxHp/totalMaxMp.
 */
public final class Hero extends Animation {

    /**
     * Plain stats without equipment; applyEquipBonuses overwrites all seven on each recalcStats,
     * so a value assigned to them elsewhere lasts only until the next rebuild.
     */
    public int maxHp = 0;
    public int maxMp = 0;
    public int defense = 0;
    public int attack = 0;
    public int accuracy = 0;
    public int speed = 0;
    public int magic = 0;
    /**
     * Totals that recalcStats builds from the plain stats plus every filled equipment slot; hp/mp
     * caps, getCombatPercent and getSpeedPercent read these, and they stay stale until recalcStats
     * runs again.
     */
    public int totalMaxHp = 0;
    public int totalMaxMp = 0;
    /**
     * Kept at or below 99 by tryLevelUp; applyStatBoost id -7 changes it directly without that
     * cap.
     */
    public int level = 0;
    /**
     * Experience needed to leave the current level, never saved; getExpForLevel recomputes it in
     * initStats, load and tryLevelUp.
     */
    public int expNeeded = 0;
    public int totalDefense = 0;
    public int totalAttack = 0;
    public int totalAccuracy = 0;
    public int totalSpeed = 0;
    public int totalMagic = 0;

    /**
     * hp and mp are the only stats recalcStats does not rebuild; tryLevelUp and initStats fill
     * them to the totals, and equipItem either rescales them or clamps them after healing.
     */
    public int hp = 0;
    public int mp = 0;
    public int exp = 0;

    /**
     * Nine slots of twelve shorts each. Field 0 is -1 for an empty slot; field 1, masked to
     * 0..255, indexes MapScene.expreStats. Fields 2 to 11 are per-item bonuses that recalcStats
     * adds: field 2 to attack and defense, 3 accuracy, 4 magic, 5 speed, 6 to 9 strength, agility,
     * spirit and wisdom points, 10 maxHp and 11 maxMp.
     */
    public short[][] equipSlots = new short[9][12];
    /**
     * Twelve skills of six shorts. learnSkill fills fields 0 to 3 and stores the level in field 5;
     * applyEquipBonuses treats a nonzero field 5 as learned and reads the amount from field 3.
     */
    public short[][] skillLevels = new short[12][6];

    /**
     * Set by recordMove when a fourth move completes the cycle; within this class only load clears
     * it.
     */
    public boolean attackReady = false;
    /**
     * Next entry of moveHistory to write, always 0 to 3 because recordMove wraps it at 4.
     */
    public int moveIndex = 0;

    /**
     * Four entries of three ints each, dx, dy and delay, written round-robin by recordMove at
     * moveIndex*3.
     */
    public int[] moveHistory = new int[12];

    /**
     * Next hero in the chain that party-wide consumables walk from MapScene.heroes[0]; -1 ends the
     * chain.
     */
    public int partnerId = -1;
    /**
     * A value other than -1 makes load mark the hero active, put it on the map and count it in
     * MapScene.activeCount.
     */
    public int linkedId = -1;

    /**
     * Current attributes: applyEquipBonuses resets them to the base values and adds skill and
     * title points, then recalcStats adds equipment points. No stat in this class is computed from
     * these fields; derived gains are computed from the added points directly.
     */
    public int strength = 0;
    public int agility = 0;
    public int spirit;
    public int wisdom = 0;
    /**
     * bonusPoints grows by level/10+3 at each level-up and promotions by one.
     */
    public int bonusPoints = 0;
    public int promotions = 0;
    /**
     * Base attributes are the saved source that every stat rebuild starts from; level-ups,
     * initStats and applyStatBoost ids -11 to -14 change them.
     */
    public int baseStrength = 0;
    public int baseAgility = 0;
    public int baseSpirit;
    public int baseWisdom = 0;
    /**
     * Flat gains that applyStatBoost gives to maxHp, maxMp, defense, attack, accuracy, speed and
     * magic, in that order. applyEquipBonuses adds them after each rebuild, and save keeps them.
     */
    public int[] statBoosts = new int[7];

    /**
     * Chooses where equipItem puts items whose template slot is 10: equipment slot 7 when set,
     * slot 8 otherwise. Being static, it applies to every hero at once.
     */
    public static boolean altGearMode = false;

    /**
     * Six title rows of name and text, of which only the first three are filled, matching the
     * three cases applyEquipBonuses grants for slotTiers[4].
     */
    public static String[][] titleTable = new String[][]{
        {"天外来客", "防御+20,闪避+1%"},
        {"特种兵", "攻击+25,暴击+1%"},
        {"采集新手", "悟性+5身法+5"},
        new String[0], new String[0], new String[0]};

    /**
     * Shared by all heroes and written into each hero's save record; load overwrites the array, so
     * if several heroes are loaded the last one's values remain.
     */
    public static boolean[] unlockFlags = new boolean[]{true, true, false, false, false, false};
    /**
     * Index 4 chooses the title bonus in applyEquipBonuses; since the array starts zeroed, title 0
     * is in effect until something changes it. Also saved and loaded with each hero.
     */
    public static byte[] slotTiers = new byte[5];
    /**
     * Eighteen shared ints that this class only passes through load and save.
     */
    public static int[] statValues = new int[18];

    /**
     * Raises the proficiency slotTiers[game] (0 forge, 1 fishing, 2 hunting) by gain, kept within
     * the 0 to 100 that the menu's bars draw.
     */
    public static void raiseProficiency(int game, int gain) {
        // The sum is taken as an int before the byte cast, so 95 plus 10 stores 100; a negative
        // gain is not clamped from below.
        slotTiers[game] = (byte) Math.min(100, slotTiers[game] + gain);
    }

    /**
     * Each row is an item id, then a count n, then n pairs of material index and amount, in the
     * same order as equipRecipes, whose amounts they hold. For example, row 1 lists materials 12,
     * 13 and 14 with 10, 12 and 5, and the rows with count 0 sit at the same positions as the
     * "???" recipes. The first 36 rows use materials 12 to 17 and the last 36 use 6 to 11.
     */
    public static int[][] skillTable = new int[][]{
        {0, 2,
        12, 5,
        13, 6},
        {1, 3,
        12, 10,
        13, 12,
        14, 5},
        {2, 4
       ,12, 20,
        13, 26,
        14, 10,
        15, 5},
        {3, 2,
        13, 22,
        14, 17},
        {4, 4,
        13, 27,
        14, 18,
        15, 10,
        16, 5},
        {5, 2,
        14, 24,
        15, 16},
        {6, 4,
        14, 29,
        15, 20,
        16, 11,
        17, 6},
        {7, 3,
        15, 30,
        16, 20,
        17, 10},
        {8, 6,
        12, 99,
        13, 99,
        14, 99,
        15, 99,
        16, 99,
        17, 99},
        {9, 0},
        {10, 0},
        {11, 0},
        {32, 2,
        12, 9,
        13, 11},
        {33, 3,
        12, 20,
        13, 24,
        14, 10},
        {34, 4,
        12, 22,
        13, 26,
        14, 15,
        15, 5},
        {35, 2,
        13, 28,
        14, 19},
        {36, 3,
        13, 32,
        14, 23,
        15, 14},
        {37, 4,
        13, 33,
        14, 19,
        15, 15,
        16, 6},
        {38, 2,
        14, 35,
        15, 27},
        {39, 3,
        14, 37,
        15, 28,
        16, 20},
        {40, 4,
        14, 39,
        15, 29,
        16, 21,
        17, 10},
        {41, 2,
        15, 35,
        16, 20},
        {42, 3,
        15, 37,
        16, 25,
        17, 15},
        {43, 6,
        12, 99,
        13, 99,
        14, 99,
        15, 99,
        16, 99,
        17, 99},
        {44, 2,
        12, 7,
        13, 9},
        {45, 3,
        12, 22,
        13, 18,
        14, 8},
        {46, 4,
        12, 20,
        13, 24,
        14, 13,
        15, 4},
        {47, 2,
        13, 26,
        14, 17},
        {48, 3,
        13, 30,
        14, 21,
        15, 13},
        {49, 4,
        13, 31,
        14, 17,
        15, 14,
        16, 5},
        {50, 2,
        14, 33,
        15, 25},
        {51, 3,
        14, 35,
        15, 26,
        16, 18},
        {52, 4,
        14, 37,
        15, 27,
        16, 19,
        17, 11},
        {53, 2,
        15, 33,
        16, 18},
        {54, 3,
        15, 35,
        16, 23,
        17, 13},
        {55, 6,
        12, 99,
        13, 99,
        14, 99,
        15, 99,
        16, 99,
        17, 99},
        {56, 2,
        6, 3,
        7, 5},
        {57, 3,
        6, 6,
        7, 8,
        8, 5},
        {58, 4,
        6, 7,
        7, 9,
        8, 8,
        9, 5},
        {59, 2,
        7, 7,
        8, 11},
        {60, 3,
        7, 8,
        8, 13,
        9, 8},
        {61, 4,
        7, 9,
        8, 14,
        9, 7,
        10, 4},
        {62, 2,
        8, 9,
        9, 16},
        {63, 3,
        8, 10,
        9, 17,
        10, 9},
        {64, 4,
        8, 12,
        9, 18,
        10, 8,
        11, 5},
        {65, 2,
        9, 13,
        10, 18},
        {66, 3,
        9, 14,
        10, 19,
        11, 9},
        {67, 6,
        6, 50,
        7, 50,
        8, 50,
        9, 50,
        10, 50,
        11, 50},
        {68, 2,
        6, 4,
        7, 7},
        {69, 3,
        6, 7,
        7, 10,
        8, 5},
        {70, 4,
        6, 8,
        7, 11,
        8, 6,
        9, 4},
        {71, 2,
        7, 8,
        8, 13},
        {72, 3,
        7, 9,
        8, 12,
        9, 11},
        {73, 4,
        7, 10,
        8, 14,
        9, 12,
        10, 6},
        {74, 2,
        8, 11,
        9, 16},
        {75, 3,
        8, 13,
        9, 15,
        10, 18},
        {76, 4,
        8, 14,
        9, 18,
        10, 17,
        11, 5},
        {77, 2,
        9, 12,
        10, 15},
        {78, 3,
        9, 16,
        10, 16,
        11, 10},
        {79, 6,
        6, 50,
        7, 50,
        8, 50,
        9, 50,
        10, 50,
        11, 50},
        {80, 2,
        6, 6,
        7, 9},
        {81, 3,
        6, 8,
        7, 10,
        8, 5},
        {82, 4,
        6, 9,
        7, 11,
        8, 10,
        9, 6},
        {83, 2,
        7, 11,
        8, 13},
        {84, 3,
        7, 14,
        8, 15,
        9, 6},
        {85, 4,
        7, 15,
        8, 11,
        9, 11,
        10, 7},
        {86, 2,
        8, 16,
        9, 18},
        {87, 3,
        8, 11,
        9, 18,
        10, 5},
        {88, 4,
        8, 16,
        9, 16,
        10, 12,
        11, 8},
        {89, 2,
        9, 18,
        10, 18},
        {90, 3,
        9, 16,
        10, 14,
        11, 10},
        {91, 6,
        6, 50,
        7, 50,
        8, 50,
        9, 50,
        10, 50,
        11, 50}
    };

    /**
     * Seventy-two texts in the same order as skillTable and enabledItems; entries 9 to 11 are
     * placeholders, and enabledItems holds false at exactly those indices.
     */
    public static String[] equipRecipes = new String[]{"青铜刃需要铁矿5个铜矿6个",
            "镔铁刃需要铁矿10个铜矿12个红晶矿5个",
            "刺杀刃需要铁矿20个铜矿26个红晶矿10个黑晶矿5个",
            "无尘刃需要铜矿22个红晶矿17个",
            "冰灵刃需要铜矿27个红晶矿18个黑晶矿10个蓝晶矿5个",
            "骸灵刃需要红晶矿24个黑晶矿16个",
            "凌天壁需要红晶矿29个黑晶矿20个蓝晶矿11个白晶矿6个",
            "暗啸需要黑晶矿30个蓝晶矿20个白晶矿10个",
            "墨子巨剑需要铁矿99个铜矿99个红晶矿99个黑晶矿99个蓝晶矿99个白晶矿99个",
            "???",
            "???",
            "???",
            "蓝绸甲需要铁矿9个铜矿11个",
            "毒血甲需要铁矿20个铜矿24个红晶矿10个",
            "虎皮裙需要铁矿22个铜矿26个红晶矿15个黑晶矿5个",
            "夜行衣需要铜矿28个红晶矿19个",
            "天师道袍需要铜矿32个红晶矿23个黑晶矿14个",
            "鳄鱼皮甲需要铜矿33个红晶矿19个黑晶矿15个蓝晶矿6个",
            "将军甲衣需要红晶矿35个黑晶矿27个",
            "黄金甲需要红晶矿37个黑晶矿28个蓝晶矿20个",
            "软猬甲需要红晶矿39个黑晶矿29个蓝晶矿21个白晶矿10个",
            "乌蚕衣需要黑晶矿35个蓝晶矿20个",
            "金丝背心需要黑晶矿37个蓝晶矿25个白晶矿15个",
            "玄武战袍需要铁矿99个铜矿99个红晶矿99个黑晶矿99个蓝晶矿99个白晶矿99个",
            "蓝绸护腿需要铁矿7个铜矿9个",
            "毒血护腿需要铁矿22个铜矿18个红晶矿8个",
            "虎皮护腿需要铁矿20个铜矿24个红晶矿13个黑晶矿4个",
            "夜行裤铜矿26个红晶矿17个",
            "天师护腿需要铜矿30个红晶矿21个黑晶矿13个",
            "鳄鱼护腿需要铜矿31个红晶矿17个黑晶矿14个蓝晶矿5个",
            "将军护腿需要红晶矿33个黑晶矿25个",
            "黄金护腿需要红晶矿35个黑晶矿26个蓝晶矿18个",
            "软猬护腿需要红晶矿37个黑晶矿27个蓝晶矿19个白晶矿11个",
            "乌蚕裤需要黑晶矿33个蓝晶矿18个",
            "金丝护腿需要黑晶矿35个蓝晶矿23个白晶矿13个",
            "玄武护腿需要铁矿99个铜矿99个红晶矿99个黑晶矿99个蓝晶矿99个白晶矿99个",
            "布帽需要兔皮3张鹿皮5张",
            "革帽需要兔皮6张鹿皮8张蛇皮5张",
            "皮帽需要兔皮7张鹿皮9张蛇皮8张鹰皮5张",
            "夜行帽需要鹿皮7张蛇皮11张",
            "天师帽需要鹿皮8张蛇皮13张鹰皮8张",
            "鳄鱼帽需要鹿皮9张蛇皮14张鹰皮7张猪皮4张",
            "将军帽需要蛇皮9张鹰皮16张",
            "黄金帽需要蛇皮10张鹰皮17张猪皮9张",
            "软猬帽需要蛇皮12张鹰皮18张猪皮8张熊皮5张",
            "乌蚕帽需要鹰皮13张猪皮18张",
            "金丝帽需要鹰皮14张猪皮19张熊皮9张",
            "玄武帽需要兔皮50张鹿皮50张蛇皮50张鹰皮50张猪皮50张熊皮50张",
            "布鞋需要兔皮4张鹿皮7张",
            "革鞋需要兔皮7张鹿皮10张蛇皮5张",
            "皮鞋需要兔皮8张鹿皮11张蛇皮6张鹰皮4张",
            "夜行鞋需要鹿皮8张蛇皮13张",
            "天师鞋需要鹿皮9张蛇皮12张鹰皮11张",
            "鳄鱼鞋需要鹿皮10张蛇皮14张鹰皮12张猪皮6张",
            "将军鞋需要蛇皮11张鹰皮16张",
            "黄金鞋需要蛇皮13张鹰皮15张猪皮18张",
            "软猬鞋需要蛇皮14张鹰皮18张猪皮17张熊皮5张",
            "乌蚕鞋需要鹰皮12张猪皮15张",
            "金丝鞋需要鹰皮16张猪皮16张熊皮10张",
            "玄武鞋需要兔皮50张鹿皮50张蛇皮50张鹰皮50张猪皮50张熊皮50张",
            "护腕需要兔皮6张鹿皮9张",
            "手甲需要兔皮8张鹿皮10张蛇皮5张",
            "皮护手需要兔皮9张鹿皮11张蛇皮10张鹰皮6张",
            "夜行护手需要鹿皮11张蛇皮13张",
            "天师护手需要鹿皮14张蛇皮15张鹰皮6张",
            "鳄鱼护手需要鹿皮15张蛇皮11张鹰皮11张猪皮7张",
            "将军护手需要蛇皮16张鹰皮18张",
            "黄金护手需要蛇皮11张鹰皮18张猪皮5张",
            "软猬护手需要蛇皮16张鹰皮16张猪皮12张熊皮8张",
            "乌蚕护手需要鹰皮18张猪皮18张",
            "金丝护手需要鹰皮16张猪皮14张熊皮10张",
            "玄武护手需要兔皮50张鹿皮50张蛇皮50张鹰皮50张猪皮50张熊皮50张"};

    /**
     * Rescales current values by a 10-bit fixed-point ratio taken before the maximums changed.
     * Example: hp 50 with totalMaxHp 100 gives scaleX 512. If totalMaxHp rises to 120, the
     * result is 120*512>>10 = 60. Both results are clamped to at least 1.
     */
    private void scaleDisplay(int scaleX, int scaleY) {
        // Multiplying before the shift keeps the fraction's precision until the end: a total of
        // 150 with ratio 256 gives 38400, and 38400>>10 = 37, the remainder dropped.
        this.hp = this.totalMaxHp * scaleX >> 10;
        this.mp = this.totalMaxMp * scaleY >> 10;
        if (this.hp <= 0) {
            this.hp = 1;
        }
        if (this.mp <= 0) {
            this.mp = 1;
        }
    }

    /**
     * Returns the exp needed to leave a level, priced at level+1 by the pre-increment. Level 1
     * costs 2*20+10 = 50, level 10 costs 11*30+200 = 530, and level 60 costs 61*1000+100000 =
     * 161000. From level 80 upward, including the capped level 99, it returns the fixed 399000.
     */
    private static int getExpForLevel(int level) {
        if (++level <= 10) {
            return level * 20 + 10;
        }
        if (level <= 20) {
            return level * 30 + 200;
        }
        if (level <= 30) {
            return level * 50 + 300;
        }
        if (level <= 40) {
            return level * 100 + 500;
        }
        if (level <= 50) {
            return level * 200 + 1000;
        }
        if (level <= 60) {
            return level * 1000;
        }
        if (level <= 70) {
            return level * 1000 + 100000;
        }
        if (level <= 80) {
            return level * 1000 + 300000;
        }
        return 399000;
    }

    /**
     * Changes only the map coordinates; posX, posY and visible stay as they were until update
     * runs.
     */
    public final void setPosition(int x, int y) {
        this.mapX = x;
        this.mapY = y;
    }

    /**
     * Updates the screen position and the visible flag, and returns whether the hero is drawn.
     * Only heroes with onMap set can be drawn.
     */
    public final boolean update() {
    	
        if (this.onMap ) {
        	// Map position plus the map offset minus the view origin; each step of viewCol or
        	// viewRow shifts the result by 24.
        	this.posX = this.mapX + MapSystem.offsetX - MapSystem.viewCol * 24;
            this.posY = this.mapY + MapSystem.offsetY - MapSystem.viewRow * 24;
            
        	// The 2-unit margin still counts heroes just past the edge as drawn; with screenWidth
        	// 240, posX -1 and 241 are visible while -2 and 242 are not.
        	if (this.posX <= -2 || this.posX >= GameConfig.screenWidth + 2 || this.posY <= -2 || this.posY >= GameConfig.screenHeight + 2) {
                this.visible = false;
        		return false;
            }
        	this.visible = true;
            return true;
        }
    	
    	
    	// Off-map heroes are hidden whatever their coordinates, and posX/posY keep their old
    	// values.
    	this.visible = false;
        return false;
    }

    /**
     * Direction 0 lowers mapY, 1 raises it, 2 lowers mapX and 3 raises it; any other value changes
     * nothing. Unlike recordMove, it ignores onMap and records no history.
     */
    public final void move(int dir, int amount) {
        switch (dir) {
            case 0:
                this.mapY -= amount;
                return;
            case 1:
                this.mapY += amount;
                return;
            case 2:
                this.mapX -= amount;
                return;
            case 3:
                this.mapX += amount;
        }
    }

    /**
     * Has effect only when onMap is set. The fourth recorded move wraps moveIndex back to 0 and
     * sets attackReady, so a later move overwrites the oldest entry.
     */
    public final void recordMove(int dx, int dy, int delay) {
        if (this.onMap) {
            this.mapX += dx;
            this.mapY += dy;
            // Each entry takes three consecutive ints, so moveIndex 3 writes indices 9 to 11, the
            // end of the twelve-int array.
            this.moveHistory[this.moveIndex * 3] = dx;
            this.moveHistory[this.moveIndex * 3 + 1] = dy;
            this.moveHistory[this.moveIndex * 3 + 2] = delay;
            if (++this.moveIndex >= 4) {
                this.moveIndex = 0;
                this.attackReady = true;
            }
        }
    }

    /**
     * Integer percent of totalMagic against 30000: skill 10's 300 per level gives 300*100/30000 =
     * 1, the same number getSkillDescription shows for that skill at level 1, and a magic of 10240
     * gives 34.
     */
    public final int getCombatPercent() {
        return this.totalMagic * 100 / 30000;
    }

    /**
     * Integer percent of totalSpeed against 39960: skill 11's 400 per level gives 400*100/39960 =
     * 1, and the title-0 bonus of 400 gives 1 as well, while 1280 gives 3.
     */
    public final int getSpeedPercent() {
        return this.totalSpeed * 100 / 39960;
    }

    /**
     * Reads fields in exactly the order save writes them, so a change to either method must be
     * mirrored in the other, or every later field is read from the wrong bytes.
     */
    public final void load(DataInputStream stream) throws Exception {
        this.mapX = stream.readInt();
        this.mapY = stream.readInt();
        // setAnimation and setFrame come from Animation and receive the animIndex and frameIndex
        // that save wrote.
        setAnimation(stream.readInt());
        setFrame(stream.readInt());
        this.hp = stream.readInt();
        this.mp = stream.readInt();
        this.level = stream.readInt();
        this.exp = stream.readInt();
        // Recomputed from the level rather than read, since save does not store it.
        this.expNeeded = getExpForLevel(this.level);
        this.maxHp = stream.readInt();
        this.maxMp = stream.readInt();
        this.defense = stream.readInt();
        this.attack = stream.readInt();
        this.accuracy = stream.readInt();
        this.speed = stream.readInt();
        this.magic = stream.readInt();
        this.baseStrength = stream.readInt();
        this.baseAgility = stream.readInt();
        this.baseSpirit = stream.readInt();
        this.baseWisdom = stream.readInt();
        this.bonusPoints = stream.readInt();
        this.promotions = stream.readInt();
        // The static arrays are overwritten from this hero's record, replacing what any earlier
        // load put there.
        for (int flagIndex = 0; flagIndex < unlockFlags.length; flagIndex++) {
            unlockFlags[flagIndex] = stream.readBoolean();
        }
        for (int tierIndex = 0; tierIndex < slotTiers.length; tierIndex++) {
            slotTiers[tierIndex] = stream.readByte();
        }
        for (int statIndex = 0; statIndex < statValues.length; statIndex++) {
            statValues[statIndex] = stream.readInt();
        }
        for (int slot = 0; slot < 9; slot++) {
            for (int field = 0; field < 12; field++) {
                this.equipSlots[slot][field] = stream.readShort();
            }
        }
        // The loop runs over enabledItems' own length of 72, so the record layout depends on that
        // array's size.
        for (int switchIndex = 0; switchIndex < enabledItems.length; switchIndex++) {
            enabledItems[switchIndex] = stream.readBoolean();
        }
        // Only index 5 (the level) of each skill is stored. The next loop rebuilds the other
        // indices through learnSkill, using id as the form type.
        for (int skillIndex = 0; skillIndex < this.skillLevels.length; skillIndex++) {
            this.skillLevels[skillIndex][5] = stream.readShort();
        }
        for (int applyIndex = 0; applyIndex < 12; applyIndex++) {
            learnSkill(id, applyIndex, this.skillLevels[applyIndex][5]);
        }
        // Read after the skills, matching save, where the skill levels come before the links.
        this.partnerId = stream.readInt();
        this.linkedId = stream.readInt();
        for (int boostIndex = 0; boostIndex < this.statBoosts.length; boostIndex++) {
            this.statBoosts[boostIndex] = stream.readInt();
        }
        // Only a linked hero is put on the map and counted; an unlinked one keeps whatever active
        // and onMap values it already had.
        if (this.linkedId != -1) {
            this.active = true;
            this.onMap = true;
            MapScene.activeCount++;
        }
        // The move history is not saved, so a loaded hero starts an empty move cycle.
        this.attackReady = false;
        this.moveIndex = 0;
        update();
        // Must run last, because totals depend on the skill levels, equipment and boosts read above.
        recalcStats();
    }

    /**
     * Writes the layout that load reads. The record includes the shared static arrays, so each
     * hero's record carries a copy of the flags, tiers, stat values and item switches.
     */
    public final void save(DataOutputStream stream) throws Exception {
        stream.writeInt(this.mapX);
        stream.writeInt(this.mapY);
        stream.writeInt(animIndex);
        stream.writeInt(frameIndex);
        stream.writeInt(this.hp);
        stream.writeInt(this.mp);
        stream.writeInt(this.level);
        stream.writeInt(this.exp);
        stream.writeInt(this.maxHp);
        stream.writeInt(this.maxMp);
        stream.writeInt(this.defense);
        stream.writeInt(this.attack);
        stream.writeInt(this.accuracy);
        stream.writeInt(this.speed);
        stream.writeInt(this.magic);
        stream.writeInt(this.baseStrength);
        stream.writeInt(this.baseAgility);
        stream.writeInt(this.baseSpirit);
        stream.writeInt(this.baseWisdom);
        stream.writeInt(this.bonusPoints);
        stream.writeInt(this.promotions);
        for (int flagIndex = 0; flagIndex < unlockFlags.length; flagIndex++) {
            stream.writeBoolean(unlockFlags[flagIndex]);
        }
        for (int tierIndex = 0; tierIndex < slotTiers.length; tierIndex++) {
            stream.writeByte(slotTiers[tierIndex]);
        }
        for (int statIndex = 0; statIndex < statValues.length; statIndex++) {
            stream.writeInt(statValues[statIndex]);
        }
        for (int slot = 0; slot < 9; slot++) {
            for (int field = 0; field < 12; field++) {
                stream.writeShort(this.equipSlots[slot][field]);
            }
        }
        for (int switchIndex = 0; switchIndex < enabledItems.length; switchIndex++) {
            stream.writeBoolean(enabledItems[switchIndex]);
        }
        // Only field 5 of each skill is written; load rebuilds fields 0 to 3 through learnSkill.
        for (int skillIndex = 0; skillIndex < this.skillLevels.length; skillIndex++) {
            stream.writeShort(this.skillLevels[skillIndex][5]);
        }
        stream.writeInt(this.partnerId);
        stream.writeInt(this.linkedId);
        for (int boostIndex = 0; boostIndex < this.statBoosts.length; boostIndex++) {
            stream.writeInt(this.statBoosts[boostIndex]);
        }
    }

    /**
     * Sets id, on which initStats, recalcStats and learnSkill all branch; health is an Animation
     * field zeroed here.
     */
    public Hero(String animationName, int kind, int id) {
        super(animationName, kind);
        this.id = id;
        this.active = true;
        this.health = 0;
    }

    /**
     * Starts the hero at level 1 with every slot empty. Every hero gets base attributes; only
     * hero 0 gets starting skills (skills 0, 1 and 3 at level 1). recalcStats rebuilds the stats
     * from the attributes, over those that heroes 1 and 2 set. Current values are then filled to
     * the maximums.
     */
    public final void initStats() {
        this.level = 1;
        this.exp = 0;
        this.expNeeded = getExpForLevel(this.level);
        // Field 0 of -1 marks each of the nine slots empty; recalcStats and equipItem check it
        // before reading a slot's template.
        this.equipSlots[0][0] = -1;
        this.equipSlots[1][0] = -1;
        this.equipSlots[2][0] = -1;
        this.equipSlots[3][0] = -1;
        this.equipSlots[4][0] = -1;
        this.equipSlots[5][0] = -1;
        this.equipSlots[6][0] = -1;
        this.equipSlots[7][0] = -1;
        this.equipSlots[8][0] = -1;
        // Only ids 0 to 2 get base attributes; any other id keeps zero attributes and so zero
        // derived stats apart from the title bonus.
        switch (this.id) {
            case 0:
                this.baseStrength = 30;
                this.baseAgility = 25;
                this.baseSpirit = 30;
                this.baseWisdom = 10;
                this.strength = this.baseStrength;
                this.agility = this.baseAgility;
                this.spirit = this.baseSpirit;
                this.wisdom = this.baseWisdom;
                this.bonusPoints = 5;
                this.promotions = 1;
                // Calls at level 0 still set fields 0 and 1 of that skill, so every one of hero
                // 0's skills has them even while unlearned.
                for (int skillInit = 0; skillInit < 12; skillInit++) {
                    if (skillInit < 4 && skillInit != 2) {
                        learnSkill(this.id, skillInit, 1);
                    } else {
                        learnSkill(this.id, skillInit, 0);
                    }
                }
                // This early rebuild is repeated by recalcStats below, which calls
                // applyEquipBonuses again before building the totals.
                applyEquipBonuses(this.id);
                break;
            case 1:
                this.baseStrength = 25;
                this.baseAgility = 30;
                this.baseSpirit = 25;
                this.baseWisdom = 15;
                this.maxHp = 73;
                this.maxMp = 81;
                this.attack = 59;
                this.defense = 90;
                this.accuracy = 5;
                this.speed = 1280;
                this.magic = 10240;
                break;
            case 2:
                this.baseStrength = 20;
                this.baseAgility = 25;
                this.baseSpirit = 30;
                this.baseWisdom = 20;
                this.maxHp = 79;
                this.maxMp = 80;
                this.attack = 33;
                this.defense = 72;
                this.accuracy = 9;
                this.speed = 1280;
                this.magic = 1280;
                break;
        }
        // Example for hero 0 with title 0: maxHp = 30*9+10 = 280, attack = 30*2+25+10 = 95, speed
        // = 25*10+400 = 650, so hp starts at 280.
        recalcStats();
        this.hp = this.totalMaxHp;
        this.mp = this.totalMaxMp;
    }

    /**
     * Negative ids name the field to change, and unknown ids do nothing. Gains to the stats that
     * recalcStats rebuilds go to statBoosts; -3 raises attack and defense together. -2 adds exp
     * and levels up as many times as the exp allows, then returns without the final recalcStats,
     * because each level-up recalculates stats.
     */
    public final void applyStatBoost(int statId, int amount) {
        switch (statId) {
            case -15:
                this.bonusPoints += amount;
                break;
            case -14:
                this.baseWisdom += amount;
                break;
            case -13:
                this.baseSpirit += amount;
                break;
            case -12:
                this.baseAgility += amount;
                break;
            case -11:
                this.baseStrength += amount;
                break;
            // -10 shares the default branch: it changes nothing but still triggers recalcStats.
            case -10:
            default:
                break;
            case -9:
                this.statBoosts[1] += amount;
                break;
            case -8:
                this.statBoosts[0] += amount;
                break;
            case -7:
                // Only level changes here; expNeeded keeps the value for the old level until
                // tryLevelUp recomputes it.
                this.level += amount;
                break;
            case -6:
                this.statBoosts[6] += amount;
                break;
            case -5:
                this.statBoosts[5] += amount;
                break;
            case -4:
                this.statBoosts[4] += amount;
                break;
            case -3:
                this.statBoosts[2] += amount;
                this.statBoosts[3] += amount;
                break;
            case -2:
                this.exp += amount;
                // Each call consumes one level's worth of exp: exp 130 at level 1 pays 50, then
                // 70, and ends at level 3 with 10 left.
                while (tryLevelUp()) {
                }
                return;
            case -1:
                // gold is kept in GameMenu rather than on the hero, yet this branch still runs
                // recalcStats.
                GameMenu.gold += amount;
                break;
        }
        recalcStats();
    }

    /**
     * Levels up once if exp covers expNeeded and returns whether it did; applyStatBoost calls it
     * in a loop until it returns false.
     */
    public final boolean tryLevelUp() {
        if (this.exp < this.expNeeded) {
            return false;
        }
        this.level++;
        // Computed after the increment: reaching level 10 grants 10/10+3 = 4 points, reaching
        // level 9 grants 3.
        this.bonusPoints += this.level / 10 + 3;
        this.baseStrength += 3;
        this.baseAgility++;
        this.baseSpirit += 2;
        this.baseWisdom++;
        this.promotions++;
        // The cap comes after the gains, so a hero at 99 with enough exp still gains attributes
        // and points on each call while the level stays 99.
        if (this.level > 99) {
            this.level = 99;
        }
        // Excess exp carries over: exp 60 at level 1 pays 50, keeps 10, and then needs 3*20+10 =
        // 70.
        this.exp -= this.expNeeded;
        this.expNeeded = getExpForLevel(this.level);
        // Totals are rebuilt before the refill so hp and mp fill to the new maximums.
        recalcStats();
        this.hp = this.totalMaxHp;
        this.mp = this.totalMaxMp;
        return true;
    }

    /**
     * Rebuilds the totals from scratch on every call. applyEquipBonuses first resets the
     * attributes and plain stats, so calling it twice gives the same totals rather than counting
     * equipment points twice.
     */
    public final void recalcStats() {
        applyEquipBonuses(this.id);
        this.totalMaxHp = this.maxHp;
        this.totalMaxMp = this.maxMp;
        this.totalDefense = this.defense;
        this.totalAttack = this.attack;
        this.totalAccuracy = this.accuracy;
        this.totalSpeed = this.speed;
        this.totalMagic = this.magic;
        // Slot-specific bonuses read the item's template row MapScene.expreStats[field1 & 0xFF];
        // which columns count depends on the slot.
        if (this.equipSlots[1][0] != -1) {
            this.totalAttack += MapScene.expreStats[this.equipSlots[1][1] & 0xFF][2];
            this.totalDefense += MapScene.expreStats[this.equipSlots[1][1] & 0xFF][3];
        }
        if (this.equipSlots[4][0] != -1) {
            this.totalAccuracy += MapScene.expreStats[this.equipSlots[4][1] & 0xFF][2];
        }
        if (this.equipSlots[0][0] != -1) {
            this.totalAccuracy += MapScene.expreStats[this.equipSlots[0][1] & 0xFF][2];
        }
        if (this.equipSlots[2][0] != -1) {
            this.totalAccuracy += MapScene.expreStats[this.equipSlots[2][1] & 0xFF][2];
        }
        // In slot 3 the template's column 3 counts as agility points, converted through table 0
        // into attack, accuracy and speed; slot 5 below treats the same column as strength points.
        if (this.equipSlots[3][0] != -1) {
            this.totalAccuracy += MapScene.expreStats[this.equipSlots[3][1] & 0xFF][2];
            this.agility += MapScene.expreStats[this.equipSlots[3][1] & 0xFF][3];
            this.totalAttack += tableBonus(MapScene.expreStats[this.equipSlots[3][1] & 0xFF][3], 1, 2, 0);
            this.totalAccuracy += tableBonus(MapScene.expreStats[this.equipSlots[3][1] & 0xFF][3], 1, 4, 0);
            this.totalSpeed += tableBonus(MapScene.expreStats[this.equipSlots[3][1] & 0xFF][3], 1, 6, 0);
        }
        if (this.equipSlots[6][0] != -1) {
            this.totalMaxHp += MapScene.expreStats[this.equipSlots[6][1] & 0xFF][2];
            this.totalMaxMp += MapScene.expreStats[this.equipSlots[6][1] & 0xFF][3];
            this.totalAccuracy += MapScene.expreStats[this.equipSlots[6][1] & 0xFF][4];
        }
        if (this.equipSlots[5][0] != -1) {
            this.totalAccuracy += MapScene.expreStats[this.equipSlots[5][1] & 0xFF][2];
            this.strength += MapScene.expreStats[this.equipSlots[5][1] & 0xFF][3];
            this.totalAttack += tableBonus(MapScene.expreStats[this.equipSlots[5][1] & 0xFF][3], 0, 2, 0);
            this.totalDefense += tableBonus(MapScene.expreStats[this.equipSlots[5][1] & 0xFF][3], 0, 3, 0);
            this.totalMagic += tableBonus(MapScene.expreStats[this.equipSlots[5][1] & 0xFF][3], 0, 5, 0);
        }
        // Slots 7 and 8 read the same columns; template column 2 goes to both attack and defense.
        if (this.equipSlots[7][0] != -1) {
            this.totalAttack += MapScene.expreStats[this.equipSlots[7][1] & 0xFF][2];
            this.totalDefense += MapScene.expreStats[this.equipSlots[7][1] & 0xFF][2];
            this.totalMagic += MapScene.expreStats[this.equipSlots[7][1] & 0xFF][3];
            this.totalSpeed += MapScene.expreStats[this.equipSlots[7][1] & 0xFF][4];
        }
        if (this.equipSlots[8][0] != -1) {
            this.totalAttack += MapScene.expreStats[this.equipSlots[8][1] & 0xFF][2];
            this.totalDefense += MapScene.expreStats[this.equipSlots[8][1] & 0xFF][2];
            this.totalMagic += MapScene.expreStats[this.equipSlots[8][1] & 0xFF][3];
            this.totalSpeed += MapScene.expreStats[this.equipSlots[8][1] & 0xFF][4];
        }
        // The per-item values in fields 2 to 11 apply to every filled slot, on top of the template
        // bonuses above.
        for (int slotIndex = 0; slotIndex < 9; slotIndex++) {
            if (this.equipSlots[slotIndex][0] != -1) {
                this.totalDefense += this.equipSlots[slotIndex][2];
                this.totalAttack += this.equipSlots[slotIndex][2];
                this.totalAccuracy += this.equipSlots[slotIndex][3];
                this.totalMagic += this.equipSlots[slotIndex][4];
                this.totalSpeed += this.equipSlots[slotIndex][5];
                // Item attribute points are converted with table 0 whatever the hero's id, while
                // applyEquipBonuses uses the hero's own table; each nonzero check only skips calls
                // that would add 0.
                this.strength += this.equipSlots[slotIndex][6];
                if (this.equipSlots[slotIndex][6] != 0) {
                    this.totalAttack += tableBonus(this.equipSlots[slotIndex][6], 0, 2, 0);
                    this.totalDefense += tableBonus(this.equipSlots[slotIndex][6], 0, 3, 0);
                    this.totalMagic += tableBonus(this.equipSlots[slotIndex][6], 0, 5, 0);
                }
                this.agility += this.equipSlots[slotIndex][7];
                if (this.equipSlots[slotIndex][7] != 0) {
                    this.totalAttack += tableBonus(this.equipSlots[slotIndex][7], 1, 2, 0);
                    this.totalAccuracy += tableBonus(this.equipSlots[slotIndex][7], 1, 4, 0);
                    this.totalSpeed += tableBonus(this.equipSlots[slotIndex][7], 1, 6, 0);
                }
                this.spirit += this.equipSlots[slotIndex][8];
                if (this.equipSlots[slotIndex][8] != 0) {
                    this.totalMaxHp += tableBonus(this.equipSlots[slotIndex][8], 2, 0, 0);
                    this.totalMaxMp += tableBonus(this.equipSlots[slotIndex][8], 2, 1, 0);
                    this.totalDefense += tableBonus(this.equipSlots[slotIndex][8], 2, 3, 0);
                }
                this.wisdom += this.equipSlots[slotIndex][9];
                if (this.equipSlots[slotIndex][9] != 0) {
                    this.totalMaxHp += tableBonus(this.equipSlots[slotIndex][9], 3, 0, 0);
                    this.totalMaxMp += tableBonus(this.equipSlots[slotIndex][9], 3, 1, 0);
                    this.totalAttack += tableBonus(this.equipSlots[slotIndex][9], 3, 2, 0);
                    this.totalDefense += tableBonus(this.equipSlots[slotIndex][9], 3, 3, 0);
                    this.totalAccuracy += tableBonus(this.equipSlots[slotIndex][9], 3, 4, 0);
                }
                this.totalMaxHp += this.equipSlots[slotIndex][10];
                this.totalMaxMp += this.equipSlots[slotIndex][11];
            }
        }
    }

    /**
     * Rebuilds the attributes from the base values, then the derived stats from the heroKind
     * table. Skills 4 to 7 add attribute points with their derived stats, skills 8 and 9 add
     * percentages, and skills 10 and 11 add flat amounts, as do statBoosts. The title bonus comes
     * last.
     */
    private void applyEquipBonuses(int heroKind) {
        // Starting from the base values is what keeps recalcStats from adding equipment points
        // again on every call.
        this.strength = this.baseStrength;
        this.agility = this.baseAgility;
        this.spirit = this.baseSpirit;
        this.wisdom = this.baseWisdom;
        // Example with table 0, baseSpirit 30 and baseWisdom 10: maxHp = 30*9+10*1 = 280 and maxMp
        // = 30*6+10*1 = 190.
        this.maxHp = tableBonus(this.baseSpirit, 2, 0, heroKind) + tableBonus(this.baseWisdom, 3, 0, heroKind);
        this.maxMp = tableBonus(this.baseSpirit, 2, 1, heroKind) + tableBonus(this.baseWisdom, 3, 1, heroKind);
        this.attack = tableBonus(this.baseStrength, 0, 2, heroKind) + tableBonus(this.baseAgility, 1, 2, heroKind) + tableBonus(this.baseWisdom, 3, 2, heroKind);
        this.defense = tableBonus(this.baseStrength, 0, 3, heroKind) + tableBonus(this.baseSpirit, 2, 3, heroKind) + tableBonus(this.baseWisdom, 3, 3, heroKind);
        this.accuracy = tableBonus(this.baseAgility, 1, 4, heroKind) + tableBonus(this.baseWisdom, 3, 4, heroKind);
        this.speed = tableBonus(this.baseAgility, 1, 6, heroKind);
        this.magic = tableBonus(this.baseStrength, 0, 5, heroKind);
        // The skill level decides whether the skill counts, but the amount comes from field 3, set
        // by learnSkill to 3 per level. For example, skill 4 at level 3 adds 9 strength, worth 18
        // attack, 45 defense and 90 magic under table 0.
        if (this.skillLevels[4][5] != 0) {
            this.strength += this.skillLevels[4][3];
            this.attack += tableBonus(this.skillLevels[4][3], 0, 2, heroKind);
            this.defense += tableBonus(this.skillLevels[4][3], 0, 3, heroKind);
            this.magic += tableBonus(this.skillLevels[4][3], 0, 5, heroKind);
        }
        if (this.skillLevels[5][5] != 0) {
            this.agility += this.skillLevels[5][3];
            this.attack += tableBonus(this.skillLevels[5][3], 1, 2, heroKind);
            this.accuracy += tableBonus(this.skillLevels[5][3], 1, 4, heroKind);
            this.speed += tableBonus(this.skillLevels[5][3], 1, 6, heroKind);
        }
        if (this.skillLevels[6][5] != 0) {
            this.spirit += this.skillLevels[6][3];
            this.maxHp += tableBonus(this.skillLevels[6][3], 2, 0, heroKind);
            this.maxMp += tableBonus(this.skillLevels[6][3], 2, 1, heroKind);
            this.defense += tableBonus(this.skillLevels[6][3], 2, 3, heroKind);
        }
        if (this.skillLevels[7][5] != 0) {
            this.wisdom += this.skillLevels[7][3];
            this.maxHp += tableBonus(this.skillLevels[7][3], 3, 0, heroKind);
            this.maxMp += tableBonus(this.skillLevels[7][3], 3, 1, heroKind);
            this.attack += tableBonus(this.skillLevels[7][3], 3, 2, heroKind);
            this.defense += tableBonus(this.skillLevels[7][3], 3, 3, heroKind);
            this.accuracy += tableBonus(this.skillLevels[7][3], 3, 4, heroKind);
        }
        // Percent skills act after the attribute gains but before statBoosts and the title, so
        // they do not scale those; attack 95 with skill 8 at level 2 gains 95*6/100 = 5, rounded
        // down.
        if (this.skillLevels[8][5] != 0) {
            this.attack += this.attack * this.skillLevels[8][3] / 100;
            this.defense += this.defense * this.skillLevels[8][3] / 100;
        }
        if (this.skillLevels[9][5] != 0) {
            this.accuracy += this.accuracy * this.skillLevels[9][3] / 100;
        }
        if (this.skillLevels[10][5] != 0) {
            this.magic += this.skillLevels[10][3];
        }
        if (this.skillLevels[11][5] != 0) {
            this.speed += this.skillLevels[11][3];
        }
        // statBoosts come from applyStatBoost and are saved, so these flat gains survive every
        // rebuild and reload.
        this.maxHp += this.statBoosts[0];
        this.maxMp += this.statBoosts[1];
        this.defense += this.statBoosts[2];
        this.attack += this.statBoosts[3];
        this.accuracy += this.statBoosts[4];
        this.speed += this.statBoosts[5];
        this.magic += this.statBoosts[6];
        // Bonus granted by the selected title
        switch (slotTiers[4]) {
            case 0:
                this.accuracy += 20;
                this.speed += 400;
                return;
            case 1:
                this.attack += 25;
                this.defense += 25;
                this.magic += 300;
                return;
            // Title 2 adds 5 wisdom and 5 agility points and converts each through the hero's own
            // table; slotTiers[4] values other than 0 to 2 add nothing.
            case 2:
                this.wisdom += 5;
                this.maxHp += tableBonus(5, 3, 0, heroKind);
                this.maxMp += tableBonus(5, 3, 1, heroKind);
                this.attack += tableBonus(5, 3, 2, heroKind);
                this.defense += tableBonus(5, 3, 3, heroKind);
                this.accuracy += tableBonus(5, 3, 4, heroKind);
                this.agility += 5;
                this.attack += tableBonus(5, 1, 2, heroKind);
                this.accuracy += tableBonus(5, 1, 4, heroKind);
                this.speed += tableBonus(5, 1, 6, heroKind);
                return;
            default:
                return;
        }
    }

    // Multiplies an attribute value by its factor for a derived stat; row is the attribute, col the stat
    public static int tableBonus(int points, int row, int col, int table) {
        // A fresh table is built on every call. Tables 1 and 2 hold the same rows and differ from
        // table 0 only in the first two rows: strength gives accuracy 5 instead of magic 10, and
        // agility gives magic 10 instead of accuracy 3.
        int[][] bonusRows = null;
        switch (table) {
            case 0:
                bonusRows = new int[][]{
                    {0, 0, 2, 5, 0, 10, 0},
                    {0, 0, 1, 0, 3, 0, 10},
                    {9, 6, 0, 1, 0, 0, 0},
                    {1, 1, 1, 1, 1, 0, 0}};
                break;
            case 1:
                bonusRows = new int[][]{
                    {0, 0, 2, 5, 5, 0, 0},
                    {0, 0, 1, 0, 0, 10, 10},
                    {9, 6, 0, 1, 0, 0, 0},
                    {1, 1, 1, 1, 1, 0, 0}};
                break;
            case 2:
                bonusRows = new int[][]{
                    {0, 0, 2, 5, 5, 0, 0},
                    {0, 0, 1, 0, 0, 10, 10},
                    {9, 6, 0, 1, 0, 0, 0},
                    {1, 1, 1, 1, 1, 0, 0}};
                break;
        }
        // A table other than 0 to 2, or a row or col past the end, gives 0; only the upper bounds
        // are checked, so a negative row or col throws ArrayIndexOutOfBoundsException.
        if (bonusRows == null || row >= bonusRows.length || col >= bonusRows[row].length) {
            return 0;
        }
        // Example: 30 spirit points for row 2, col 0 in table 0 give 30*9 = 270 max hp.
        return points * bonusRows[row][col];
    }

    /**
     * Fills a skill's fields from its id and level, but only for form type 0; other form types and
     * skill ids outside 0 to 11 return at once. Level 0 returns before fields 2, 3 and 5 are
     * written, so an earlier stored level stays. For skills 0 to 2, field 2 holds the cost and
     * field 3 the effect shown by getSkillDescription, while skills 4 to 11 set field 3 only.
     */
    public final void learnSkill(int formType, int skillId, int learnLevel) {
        if (formType != 0) {
            return;
        }
        switch (skillId) {
            case 0:
                this.skillLevels[skillId][0] = 8;
                this.skillLevels[skillId][1] = 20;
                if (learnLevel != 0) {
                    // Example: level 2 gives cost 100 and effect 105+30 = 135, matching the text
                    // in getSkillDescription.
                    this.skillLevels[skillId][2] = (short) (0 + learnLevel * 50);
                    this.skillLevels[skillId][3] = (short) (105 + 15 * learnLevel);
                    break;
                } else {
                    return;
                }
            case 1:
                this.skillLevels[skillId][0] = 9;
                this.skillLevels[skillId][1] = 20;
                if (learnLevel != 0) {
                    // Skill 1 at level 1: cost -5+40 = 35 and effect 120+20 = 140.
                    this.skillLevels[skillId][2] = (short) (-5 + learnLevel * 40);
                    this.skillLevels[skillId][3] = (short) (120 + 20 * learnLevel);
                    break;
                } else {
                    return;
                }
            case 2:
                this.skillLevels[skillId][0] = 8;
                this.skillLevels[skillId][1] = 20;
                if (learnLevel != 0) {
                    this.skillLevels[skillId][2] = (short) (-10 + learnLevel * 80);
                    this.skillLevels[skillId][3] = (short) (80 + 30 * learnLevel);
                    break;
                } else {
                    return;
                }
            case 3:
                this.skillLevels[skillId][0] = 7;
                this.skillLevels[skillId][1] = 1;
                if (learnLevel != 0) {
                    // Skill 3 has the same cost and effect at every level, matching its fixed
                    // description text.
                    this.skillLevels[skillId][2] = 40;
                    this.skillLevels[skillId][3] = 50;
                    break;
                } else {
                    return;
                }
            case 4:
                this.skillLevels[skillId][1] = 50;
                if (learnLevel != 0) {
                    this.skillLevels[skillId][3] = (short) (0 + 3 * learnLevel);
                    break;
                } else {
                    return;
                }
            case 5:
                this.skillLevels[skillId][1] = 50;
                if (learnLevel != 0) {
                    this.skillLevels[skillId][3] = (short) (0 + 3 * learnLevel);
                    break;
                } else {
                    return;
                }
            case 6:
                this.skillLevels[skillId][1] = 50;
                if (learnLevel != 0) {
                    this.skillLevels[skillId][3] = (short) (0 + 3 * learnLevel);
                    break;
                } else {
                    return;
                }
            case 7:
                this.skillLevels[skillId][1] = 50;
                if (learnLevel != 0) {
                    this.skillLevels[skillId][3] = (short) (0 + 3 * learnLevel);
                    break;
                } else {
                    return;
                }
            case 8:
                this.skillLevels[skillId][1] = 10;
                if (learnLevel != 0) {
                    this.skillLevels[skillId][3] = (short) (0 + 3 * learnLevel);
                    break;
                } else {
                    return;
                }
            case 9:
                this.skillLevels[skillId][1] = 10;
                if (learnLevel != 0) {
                    this.skillLevels[skillId][3] = (short) (0 + 3 * learnLevel);
                    break;
                } else {
                    return;
                }
            case 10:
                this.skillLevels[skillId][1] = 10;
                if (learnLevel != 0) {
                    // 300 per level stored as a short, which fits up to level 109.
                    this.skillLevels[skillId][3] = (short) (0 + 300 * learnLevel);
                    break;
                } else {
                    return;
                }
            case 11:
                this.skillLevels[skillId][1] = 10;
                if (learnLevel != 0) {
                    this.skillLevels[skillId][3] = (short) (0 + 400 * learnLevel);
                    break;
                } else {
                    return;
                }
            default:
                return;
        }
        // Only reached through a break, so field 5 is stored only for levels other than 0.
        this.skillLevels[skillId][5] = (short) learnLevel;
    }

    public static String getSkillDescription(int skillId, int line, int level) {
        // Level 0 is shown as level 1, so an unlearned skill previews its first-level numbers.
        if (level == 0) {
            level = 1;
        }
        String[][] descriptions = new String[][]{
            {"闪电击",
            new StringBuffer().append("敌全体").append(15 * level + 105).append("%伤害，需内力").append(0 + 50 * level).append("点。").toString()},
            {"擒拿手",
            new StringBuffer().append("敌单体").append(20 * level + 120).append("%伤害，需内力").append(-5 + 40 * level).append("点。").toString()},
            {"墨家剑法",
            new StringBuffer().append("敌全体").append(30 * level + 80).append("%伤害，需内力").append(-10 + 80 * level).append("点。").toString()},
            {"聚气凝神",
            "给已方增加50%伤害，需内力40点，持续3回合。"},
            {"体力提升",
            new StringBuffer().append("永久增加").append(3 * level).append("点体力值。").toString()},
            {"身法提升",
            new StringBuffer().append("永久增加").append(3 * level).append("点身法值。").toString()},
            {"精元提升",
            new StringBuffer().append("永久增加").append(3 * level).append("点精元值。").toString()},
            {"悟性提升",
            new StringBuffer().append("永久增加").append(3 * level).append("点悟性值。").toString()},
            {"攻击提升",
            new StringBuffer().append("永久增加").append(3 * level).append("%攻击值。").toString()},
            {"防御提升",
            new StringBuffer().append("永久增加").append(3 * level).append("%防御值。").toString()},
            {"暴击提升",
            new StringBuffer().append("永久增加").append(level).append("%暴击值。").toString()},
            {"闪避提升",
            new StringBuffer().append("永久增加").append(level).append("%闪避值。").toString()}};
        // The table is rebuilt on every call, so the texts always follow the level passed in.
        if (skillId < descriptions.length) {
            return descriptions[skillId][line];
        }
        return null;
    }

    /**
     * One switch per item in equipRecipes and skillTable order; entries 9 to 11, the placeholder
     * recipes, start false. Saved and loaded with each hero.
     */
    public static boolean[] enabledItems = new boolean[]{
        true, true, true, true, true,
        true, true, true, true, false,
        false, false, true, true, true,
        true, true, true, true, true,
        true, true, true, true, true,
        true, true, true, true, true,
        true, true, true, true, true,
        true, true, true, true, true,
        true, true, true, true, true,
        true, true, true, true, true,
        true, true, true, true, true,
        true, true, true, true, true,
        true, true, true, true, true,
        true, true, true, true, true,
        true, true};

    /**
     * Return values: an id of 0 to 2 that does not match this hero's id comes back unchanged
     * and nothing happens. 3 means equipped, 4 means a consumable was used, and 5 means the item
     * cannot be used. The incoming array is copied, so later changes by the caller do not reach
     * the slot.
     */
    public final int equipItem(int templateId, int itemCode, short[] incomingSlots) {
        // The template's low byte picks the target: 0 to 3 go to slot 1, 4 to slot 4, 5 to slot 2,
        // 6 to slot 0, 7 to slot 3, 8 to slot 5, 9 to slot 6 and 10 to slot 7 or 8. Any other
        // value is handled as a consumable further down.
        int slotId = MapScene.expreStats[templateId][0] & 0xFF;
        short[] newSlots = new short[12];
        System.arraycopy(incomingSlots, 0, newSlots, 0, 12);
        // Templates 0 to 2 are bound to one hero id; for any other hero the method returns that id
        // without touching the inventory.
        if (slotId < 3 && slotId >= 0) {
            if (slotId != this.id) {
                return slotId;
            }
            // The new item leaves the inventory first, then the item it replaces goes back through
            // addItem, with field 1 masked as the template and field 0 masked as the second
            // argument, and the copy takes the slot.
            GameMenu.removeItem(itemCode);
            if (this.equipSlots[1][0] != -1) {
                GameMenu.addItem(this.equipSlots[1][1] & 0xFF, this.equipSlots[1][0] & 0xFF, this.equipSlots[1][2], this.equipSlots[1][3], this.equipSlots[1][4], this.equipSlots[1][5], this.equipSlots[1][6], this.equipSlots[1][7], this.equipSlots[1][8], this.equipSlots[1][9], this.equipSlots[1][10], this.equipSlots[1][11]);
            }
            this.equipSlots[1] = newSlots;
            recalcStats();
            return 3;
        }
        // Template slot 3 also goes to slot 1 but without the hero-id check.
        if (slotId == 3) {
            GameMenu.removeItem(itemCode);
            if (this.equipSlots[1][0] != -1) {
                GameMenu.addItem(this.equipSlots[1][1] & 0xFF, this.equipSlots[1][0] & 0xFF, this.equipSlots[1][2], this.equipSlots[1][3], this.equipSlots[1][4], this.equipSlots[1][5], this.equipSlots[1][6], this.equipSlots[1][7], this.equipSlots[1][8], this.equipSlots[1][9], this.equipSlots[1][10], this.equipSlots[1][11]);
            }
            this.equipSlots[1] = newSlots;
            recalcStats();
            return 3;
        }
        // For slots 1 and 4 the swap leaves hp and mp unscaled; only templates 5 to 10 rescale
        // them.
        if (slotId == 4) {
            GameMenu.removeItem(itemCode);
            if (this.equipSlots[4][0] != -1) {
                GameMenu.addItem(this.equipSlots[4][1] & 0xFF, this.equipSlots[4][0] & 0xFF, this.equipSlots[4][2], this.equipSlots[4][3], this.equipSlots[4][4], this.equipSlots[4][5], this.equipSlots[4][6], this.equipSlots[4][7], this.equipSlots[4][8], this.equipSlots[4][9], this.equipSlots[4][10], this.equipSlots[4][11]);
            }
            this.equipSlots[4] = newSlots;
            recalcStats();
            return 3;
        }
        if (slotId == 5) {
            GameMenu.removeItem(itemCode);
            if (this.equipSlots[2][0] != -1) {
                GameMenu.addItem(this.equipSlots[2][1] & 0xFF, this.equipSlots[2][0] & 0xFF, this.equipSlots[2][2], this.equipSlots[2][3], this.equipSlots[2][4], this.equipSlots[2][5], this.equipSlots[2][6], this.equipSlots[2][7], this.equipSlots[2][8], this.equipSlots[2][9], this.equipSlots[2][10], this.equipSlots[2][11]);
            }
            this.equipSlots[2] = newSlots;
            // Ratios come from the old totals before recalcStats; both totals must be nonzero or
            // the division throws ArithmeticException. For example, hp 30 of 120 gives 30720/120 =
            // 256, and a new total of 150 then yields 37.
            int scaleX = (this.hp << 10) / this.totalMaxHp;
            int scaleY = (this.mp << 10) / this.totalMaxMp;
            recalcStats();
            scaleDisplay(scaleX, scaleY);
            return 3;
        }
        if (slotId == 6) {
            GameMenu.removeItem(itemCode);
            if (this.equipSlots[0][0] != -1) {
                GameMenu.addItem(this.equipSlots[0][1] & 0xFF, this.equipSlots[0][0] & 0xFF, this.equipSlots[0][2], this.equipSlots[0][3], this.equipSlots[0][4], this.equipSlots[0][5], this.equipSlots[0][6], this.equipSlots[0][7], this.equipSlots[0][8], this.equipSlots[0][9], this.equipSlots[0][10], this.equipSlots[0][11]);
            }
            this.equipSlots[0] = newSlots;
            int scaleX = (this.hp << 10) / this.totalMaxHp;
            int scaleY = (this.mp << 10) / this.totalMaxMp;
            recalcStats();
            scaleDisplay(scaleX, scaleY);
            return 3;
        }
        if (slotId == 7) {
            GameMenu.removeItem(itemCode);
            if (this.equipSlots[3][0] != -1) {
                GameMenu.addItem(this.equipSlots[3][1] & 0xFF, this.equipSlots[3][0] & 0xFF, this.equipSlots[3][2], this.equipSlots[3][3], this.equipSlots[3][4], this.equipSlots[3][5], this.equipSlots[3][6], this.equipSlots[3][7], this.equipSlots[3][8], this.equipSlots[3][9], this.equipSlots[3][10], this.equipSlots[3][11]);
            }
            this.equipSlots[3] = newSlots;
            int scaleX = (this.hp << 10) / this.totalMaxHp;
            int scaleY = (this.mp << 10) / this.totalMaxMp;
            recalcStats();
            scaleDisplay(scaleX, scaleY);
            return 3;
        }
        if (slotId == 8) {
            GameMenu.removeItem(itemCode);
            if (this.equipSlots[5][0] != -1) {
                GameMenu.addItem(this.equipSlots[5][1] & 0xFF, this.equipSlots[5][0] & 0xFF, this.equipSlots[5][2], this.equipSlots[5][3], this.equipSlots[5][4], this.equipSlots[5][5], this.equipSlots[5][6], this.equipSlots[5][7], this.equipSlots[5][8], this.equipSlots[5][9], this.equipSlots[5][10], this.equipSlots[5][11]);
            }
            this.equipSlots[5] = newSlots;
            int scaleX = (this.hp << 10) / this.totalMaxHp;
            int scaleY = (this.mp << 10) / this.totalMaxMp;
            recalcStats();
            scaleDisplay(scaleX, scaleY);
            return 3;
        }
        if (slotId == 9) {
            GameMenu.removeItem(itemCode);
            if (this.equipSlots[6][0] != -1) {
                GameMenu.addItem(this.equipSlots[6][1] & 0xFF, this.equipSlots[6][0] & 0xFF, this.equipSlots[6][2], this.equipSlots[6][3], this.equipSlots[6][4], this.equipSlots[6][5], this.equipSlots[6][6], this.equipSlots[6][7], this.equipSlots[6][8], this.equipSlots[6][9], this.equipSlots[6][10], this.equipSlots[6][11]);
            }
            this.equipSlots[6] = newSlots;
            int scaleX = (this.hp << 10) / this.totalMaxHp;
            int scaleY = (this.mp << 10) / this.totalMaxMp;
            recalcStats();
            scaleDisplay(scaleX, scaleY);
            return 3;
        }
        if (slotId == 10) {
            GameMenu.removeItem(itemCode);
            // The shared altGearMode flag decides which of the two slots this template fills, for
            // every hero.
            if (altGearMode) {
                if (this.equipSlots[7][0] != -1) {
                    GameMenu.addItem(this.equipSlots[7][1] & 0xFF, this.equipSlots[7][0] & 0xFF, this.equipSlots[7][2], this.equipSlots[7][3], this.equipSlots[7][4], this.equipSlots[7][5], this.equipSlots[7][6], this.equipSlots[7][7], this.equipSlots[7][8], this.equipSlots[7][9], this.equipSlots[7][10], this.equipSlots[7][11]);
                }
                this.equipSlots[7] = newSlots;
            } else {
                if (this.equipSlots[8][0] != -1) {
                    GameMenu.addItem(this.equipSlots[8][1] & 0xFF, this.equipSlots[8][0] & 0xFF, this.equipSlots[8][2], this.equipSlots[8][3], this.equipSlots[8][4], this.equipSlots[8][5], this.equipSlots[8][6], this.equipSlots[8][7], this.equipSlots[8][8], this.equipSlots[8][9], this.equipSlots[8][10], this.equipSlots[8][11]);
                }
                this.equipSlots[8] = newSlots;
            }
            int scaleX = (this.hp << 10) / this.totalMaxHp;
            int scaleY = (this.mp << 10) / this.totalMaxMp;
            recalcStats();
            scaleDisplay(scaleX, scaleY);
            return 3;
        }
        // For consumables the bits above the low byte are flags: 0x10 or 0x20 make the item
        // unusable, bits 0 and 1 choose the effect, and 0x40 spreads it over the party.
        int stackBehavior = MapScene.expreStats[templateId][0];
        int flags = stackBehavior >> 8;
        if ((flags & 0x10) == 0 && (flags & 0x20) == 0) {
            int effectMode = flags & 3;
            boolean applyToAll = (flags & 0x40) != 0;
            if (applyToAll) {
                // Walk the party through the partner links
                int heroSlot = 0;
                // Starts at heroes[0] and follows partnerId links. Mode 0 and mode 1 add a
                // percentage plus a flat amount, capped at the maximum. Mode 2 fills both
                // values.
                while (heroSlot != -1) {
                    switch (effectMode) {
                        case 0:
                            // Example: totalMaxHp 200 with template columns 2 = 30 and 3 = 50 adds
                            // 200*30/100+50 = 110, then clamps to 200.
                            MapScene.heroes[heroSlot].hp += (MapScene.heroes[heroSlot].totalMaxHp * MapScene.expreStats[templateId][2] / 100) + MapScene.expreStats[templateId][3];
                            if (MapScene.heroes[heroSlot].hp > MapScene.heroes[heroSlot].totalMaxHp) {
                                MapScene.heroes[heroSlot].hp = MapScene.heroes[heroSlot].totalMaxHp;
                            }
                            break;
                        case 1:
                            MapScene.heroes[heroSlot].mp += (MapScene.heroes[heroSlot].totalMaxMp * MapScene.expreStats[templateId][2] / 100) + MapScene.expreStats[templateId][3];
                            if (MapScene.heroes[heroSlot].mp > MapScene.heroes[heroSlot].totalMaxMp) {
                                MapScene.heroes[heroSlot].mp = MapScene.heroes[heroSlot].totalMaxMp;
                            }
                            break;
                        case 2:
                            MapScene.heroes[heroSlot].hp = MapScene.heroes[heroSlot].totalMaxHp;
                            MapScene.heroes[heroSlot].mp = MapScene.heroes[heroSlot].totalMaxMp;
                            break;
                    }
                    // Following partnerId moves to the next hero; the chain must end in -1, or the
                    // loop never stops.
                    heroSlot = MapScene.heroes[heroSlot].partnerId;
                }
            } else {
                // A single target handles modes 0 and 1 only; modes 2 and 3 still consume the item
                // and return 4 without changing hp or mp.
                switch (effectMode) {
                    case 0:
                        int bonusHp = (this.totalMaxHp * MapScene.expreStats[templateId][2] / 100) + MapScene.expreStats[templateId][3];
                        this.hp += bonusHp;
                        if (this.hp > this.totalMaxHp) {
                            this.hp = this.totalMaxHp;
                        }
                        break;
                    case 1:
                        int bonusMp = (this.totalMaxMp * MapScene.expreStats[templateId][2] / 100) + MapScene.expreStats[templateId][3];
                        this.mp += bonusMp;
                        if (this.mp > this.totalMaxMp) {
                            this.mp = this.totalMaxMp;
                        }
                        break;
                }
            }
            tableBonus(0, 0, 0, 0);
            GameMenu.removeItem(itemCode);
            return 4;
        }
        // Reached only for non-equipment templates with flag 0x10 or 0x20; the inventory is left
        // unchanged.
        return 5;
    }
}
