/*
 * Runs a timed lane-shooting game: update() spawns and moves one animal per lane, paint() draws
 * whichever of the three screens state selects, and onKey() moves between them and scores hits.
 * tick, timeLeft and the two lane arrays are shared by update() and onKey(), so a hit only counts
 * while update() still holds the animal inside the sight. Settling on the results screen adds
 * earnedCounts to Hero.statValues, raises proficiency from score and returns control to MapScene
 * through finish().
 */
package unnamed;

import java.util.Random;

import javax.microedition.lcdui.Graphics;

/**
 * Hunting mini-game (opcode 40, case 3). State 0 is ready, 1 play, 2 results. Animals run across
 * three lanes; keys 1-3 shoot the lane while the animal is inside the sight. The hides go into
 * Hero.statValues[6..11] when settled.
 */
public final class EndScene extends Scene
{
    /** 当前子状态（0=准备界面 1=游戏进行中 2=结算界面） */
    public int state;
    /** 熟练度，决定出现高级猎物的几率 */
    private int level;
    /**
     * Each hit adds 10 × (kind + 1). At settlement, score / 40 + 1 is the proficiency gain.
     */
    private int score;
    /**
     * Counts update calls while playing. Every 12th call costs one unit of timeLeft, and only
     * multiples of 8 may spawn animals.
     */
    private int tick;
    /** 剩余游戏时间（秒） */
    private int timeLeft = 30;
    /** 各跑道上猎物的X坐标和种类（-1=空） */
    private int animalX[] = {0, 0, 0};
    /**
     * Indexed by lane. The kind also indexes earnedCounts, and ForgeScreen names it as material 6
     * + kind.
     */
    private int animalKind[] = {-1, -1, -1};
    /** 获得的各类兽皮数量（兔皮 鹿皮 鹰皮 蛇皮 猪皮 熊皮） */
    private int earnedCounts[] = {0, 0, 0, 0, 0, 0};
    private Random random = new Random();

    public EndScene(int level)
    {
        this.level = level;
    }

    public final void load()
    {
    }

    private int laneY(int lane)
    {
        // Gives lane rows at y 70, 140 and 210. The track line sits 20 below, under the 20-pixel
        // animal.
        return 70 + lane * 70;
    }

    public final void paint(Graphics g)
    {
        g.setClip(0, 0, GameConfig.screenWidth, GameConfig.screenHeight);
        g.setColor(0x2F5A1E);
        g.fillRect(0, 0, GameConfig.screenWidth, GameConfig.screenHeight);
        g.setColor(0xFFFFFF);
        if(state == 0)
        {
            g.drawString("狩猎", GameConfig.screenCenterX, GameConfig.screenCenterY - 20, 17);
            g.drawString("1~3键射击对应的跑道", GameConfig.screenCenterX, GameConfig.screenCenterY, 17);
            g.drawString("开始", 2, GameConfig.screenHeight - 2, 36);
            g.drawString("离开", GameConfig.screenWidth - 2, GameConfig.screenHeight - 2, 40);
            return;
        }
        if(state == 2)
        {
            for(int i = 0; i < 6; i++)
                g.drawString(ForgeScreen.getMaterialName(6 + i) + " x" + earnedCounts[i], GameConfig.screenCenterX, 60 + i * 20, 17);
            g.drawString("确定", GameConfig.screenWidth - 2, GameConfig.screenHeight - 2, 40);
            return;
        }
        g.drawString("时间 " + timeLeft + "  得分 " + score, 2, 2, 20);
        for(int i = 0; i < 3; i++)
        {
            g.setColor(0x8B6B3D);
            g.fillRect(0, laneY(i) + 20, GameConfig.screenWidth, 4);
            g.setColor(0xFF0000);
            // The sight spans screenCenterX ± 20, which is the same tolerance onKey accepts for a
            // hit.
            g.drawRect(GameConfig.screenCenterX - 20, laneY(i) - 4, 40, 28);
            if(animalKind[i] >= 0)
            {
                g.setColor(0xC08040 + animalKind[i] * 0x101010);
                g.fillRect(animalX[i] - 10, laneY(i), 20, 20);
            }
        }
    }

    public final void update()
    {
        if(state != 1)
            return;
        // Because of short-circuiting, timeLeft drops only on ticks divisible by 12, so the
        // starting 30 lasts 360 updates.
        if(++tick % 12 == 0 && --timeLeft <= 0)
        {
            state = 2;
            return;
        }
        // An occupied lane advances 6 + kind pixels a tick, so higher kinds cross faster. The lane
        // is emptied once x passes the screen width.
        for(int i = 0; i < 3; i++)
        {
            if(animalKind[i] < 0)
            {
                // An empty lane gets a spawn only on every 8th tick, with a 1-in-4 chance from the
                // low two bits. The >>> 1 keeps the value non-negative for the modulo. Level 45
                // gives min(6, 2 + 2) = 4 kinds, 0..3.
                if(tick % 8 == 0 && (random.nextInt() & 3) == 0)
                {
                    // 熟练度每20点多出现一种更高级的猎物
                    animalKind[i] = (random.nextInt() >>> 1) % Math.min(6, 2 + level / 20);
                    animalX[i] = 0;
                }
            }
            else if((animalX[i] += 6 + animalKind[i]) > GameConfig.screenWidth)
                animalKind[i] = -1;
        }
    }

    public final void onKey(int key)
    {
        switch(state)
        {
        case 0:
            // F1 (-6) starts play. F2 (-7) leaves without any reward.
            if(key == -6)
                state = 1;
            else if(key == -7)
                finish();
            break;
        case 1:
            // F2 ends play early and shows what has been earned so far.
            if(key == -7)
                state = 2;
            else if(key >= '1' && key <= '3')
            {
                int lane = key - '1';
                // The '1'..'3' keys map to lanes 0..2. A shot counts only on an occupied lane
                // whose animal is within 20 pixels of the centre.
                if(animalKind[lane] >= 0 && Math.abs(animalX[lane] - GameConfig.screenCenterX) <= 20)
                {
                    earnedCounts[animalKind[lane]]++;
                    // A kind-2 animal adds 30.
                    score += 10 * (animalKind[lane] + 1);
                    animalKind[lane] = -1;
                }
            }
            break;
        case 2:
            // Either F2 or OK (-5) settles, so leaving the results screen always pays out.
            if(key == -7 || key == -5)
            {
                for(int i = 0; i < 6; i++)
                    Hero.statValues[6 + i] += earnedCounts[i];
                // A score of 90 raises proficiency 2 by 90 / 40 + 1 = 3.
                Hero.raiseProficiency(2, score / 40 + 1);
                finish();
            }
            break;
        }
    }

    public final void onKeyReleased(int key)
    {
    }

    private void finish()
    {
        // Hands control back by setting MapScene.phase to 0 and MapScene.state to 1. The battle
        // tests wait for this same pair when a map script resumes.
        MapScene.phase = 0;
        MapScene.state = 1;
    }
}
