/*
 * Adds per-instance fields (hp, maxHp, pendingDamage, three flags, ten stats) to an animation
 * whose constructor loads its data.
 */
package unnamed;

public final class AnimatedSprite extends Animation {
	public boolean gone = false;
	public boolean acted = false;
	public int pendingDamage = 0;
	public boolean dodged = false;
	public int hp = 0;
	public int maxHp = 0;
	public short[] stats = new short[10];

	public AnimatedSprite(final String animationName, final int kind) {
		super(animationName, kind);
	}
}
