/*
 * Applies staged battle results to the shared party record MapScene.heroes[id] and picks the
 * hero's animation from the HP that results. Damage and healing both compare HP against 30 percent
 * of totalMaxHp to choose a normal or low-health state. applyDamage and applyMpDamage reset
 * pendingDamage, while applyHeal and restoreMp leave their pending amounts set.
 */
package unnamed;

/**
 * Battle-side view of a party member. id serves as the index into MapScene.heroes, and values
 * are staged in the pending fields, then applied.
 */
public final class HeroStatus extends Animation {
    public boolean isBlocking = false;
    public boolean isCritical = false;
    public int pendingDamage = 0;
    public boolean isPoisoned = false;
    public int pendingTurns = 0;
    public int pendingBonus = 0;
    public int pendingHeal = 0;
    public int pendingMpHeal = 0;
    public boolean isDefeated = false;
    public int pendingExtra = 0;

    public HeroStatus(String animationName, int kind) {
        super(animationName, kind);
    }

    /**
     * Sets the result message even when tryLevelUp fails, in which case it reports the unchanged
     * level.
     */
    public final boolean levelUp() {
        boolean leveledUp;
        if (leveledUp = MapScene.heroes[id].tryLevelUp()) {
            setAnimation(0);
        }

        ResultScene.message = MapScene.heroNames[id] + "升到" + MapScene.heroes[id].level + "级";

        return leveledUp;
    }

    public final int getMp() {
        return MapScene.heroes[id].mp;
    }

    /**
     * Flags end as 9 with the hero inactive when HP reaches zero, as 8 when HP is below 30
     * percent, and otherwise keep their earlier value; with totalMaxHp 250 the threshold is 75, so
     * HP 74 gives 8.
     */
    public final void applyDamage() {
        MapScene.heroes[id].hp -= pendingDamage;
        if (MapScene.heroes[id].hp <= 0) {
            MapScene.heroes[id].hp = 0;
            flags = 9;
            active = false;
        } else if (MapScene.heroes[id].hp < MapScene.heroes[id].totalMaxHp * 30 / 100) {
            flags = 8;
        }

        setAnimation(flags);
        pendingDamage = 0;
    }

    public final void applyMpDamage() {
        MapScene.heroes[id].mp -= pendingDamage;
        pendingDamage = 0;
    }

    public final void applyHeal() {
        MapScene.heroes[id].hp += pendingHeal;
        if (MapScene.heroes[id].hp > MapScene.heroes[id].totalMaxHp)
            MapScene.heroes[id].hp = MapScene.heroes[id].totalMaxHp;
        // Healing always reactivates the hero, so a defeated one is revived; multiplying before
        // dividing keeps small maxima meaningful, e.g. 10 * 30 / 100 = 3 where dividing first
        // would give 0.
        if (MapScene.heroes[id].hp >= MapScene.heroes[id].totalMaxHp * 30 / 100) {
            active = true;
            flags = 0;
        } else {
            active = true;
            flags = 8;
        }
        setAnimation(flags);
    }

    public final void restoreMp() {
        MapScene.heroes[id].mp += pendingMpHeal;
        if (MapScene.heroes[id].mp > MapScene.heroes[id].totalMaxMp)
            MapScene.heroes[id].mp = MapScene.heroes[id].totalMaxMp;
    }

    /**
     * Adds the bonus to exp at once, so each call adds it again.
     */
    public final void addBonus(int bonus) {
        pendingBonus = bonus;
        MapScene.heroes[id].exp += pendingBonus;
    }
}
