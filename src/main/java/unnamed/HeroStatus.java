package unnamed;

/**
 * Battle-side view of a party member. timer serves as the index into MapScene.heroes, and values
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

    public HeroStatus(String name, int unitType) {
        super(name, unitType);
    }

    public final boolean levelUp() {
        boolean leveledUp;
        // Animation 0 plays only if the level actually rose. The message is set either way.
        if (leveledUp = MapScene.heroes[timer].tryLevelUp()) {
            setAnimation(0);
        }

        ResultScene.message = MapScene.heroNames[timer] + "升到" + MapScene.heroes[timer].level + "级";

        return leveledUp;
    }

    public final int getMp() {
        return MapScene.heroes[timer].drawHeight;
    }

    public final void applyDamage() {
        MapScene.heroes[timer].drawWidth -= pendingDamage;
        if (MapScene.heroes[timer].drawWidth <= 0) {
            MapScene.heroes[timer].drawWidth = 0;
            flags = 9;
            active = false;
        } else if (MapScene.heroes[timer].drawWidth < MapScene.heroes[timer].totalMaxHp * 30 / 100) {
            flags = 8;
        }

        setAnimation(flags);
        pendingDamage = 0;
    }

    public final void applyMpDamage() {
        // Unlike HP, MP is not clamped at zero here.
        MapScene.heroes[timer].drawHeight -= pendingDamage;
        pendingDamage = 0;
    }

    public final void applyHeal() {
        MapScene.heroes[timer].drawWidth += pendingHeal;
        if (MapScene.heroes[timer].drawWidth > MapScene.heroes[timer].totalMaxHp)
            MapScene.heroes[timer].drawWidth = MapScene.heroes[timer].totalMaxHp;
        // Healing always revives: active becomes true, and the animation is chosen by the same 30%
        // threshold used for damage.
        if (MapScene.heroes[timer].drawWidth >= MapScene.heroes[timer].totalMaxHp * 30 / 100) {
            active = true;
            flags = 0;
        } else {
            active = true;
            flags = 8;
        }
        setAnimation(flags);
    }

    public final void restoreMp() {
        MapScene.heroes[timer].drawHeight += pendingMpHeal;
        if (MapScene.heroes[timer].drawHeight > MapScene.heroes[timer].totalMaxMp)
            MapScene.heroes[timer].drawHeight = MapScene.heroes[timer].totalMaxMp;
    }

    public final void addBonus(int bonus) {
        pendingBonus = bonus;
        MapScene.heroes[timer].exp += pendingBonus;
    }
}
