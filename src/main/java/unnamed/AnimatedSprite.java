package unnamed;

/**
 * Animation with extra per-sprite state fields; the loading and drawing are all inherited.
 */
public final class AnimatedSprite extends Animation {
	public boolean mirrored = false;
	public boolean flipped = false;
	public int repeatCount = 0;
	public boolean finished = false;
	public int frameCounter = 0;
	public int delay = 0;
	public short[] extraData = new short[10];

	public AnimatedSprite(final String animationName, final int layerType) {
		super(animationName, layerType);
	}
}
