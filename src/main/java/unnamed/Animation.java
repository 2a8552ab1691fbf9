/*
 * Plays frame-based sprite animations read from /animationFile/<title>.x and its PNG images,
 * sharing the parsed data among instances through a static cache keyed by title with a reference
 * count. Construction calls loadAnimation, which reuses the cached LevelData or reads labels and
 * regions (readHeader) and then parts, frames and sequences (readData) from one stream, in that
 * order. drawAt turns the current sequence and frame into parts and draws each through a clip set
 * to its destination box. The frame methods move frameIndex within the current sequence; release
 * returns a reference and frees images and the cache entry when the last one goes.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Hashtable;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class Animation {
	/**
	 * Title to LevelData map shared by every instance, by loadAnimation and by release; an entry
	 * is removed when its count reaches zero or when a read error occurs.
	 */
	public static Hashtable cache = null;

	static {
		Animation.cache = new Hashtable();
	}
	public int id = 0;
	public int animIndex = 0;
	public int frameIndex = 0;
	public int flags = 0;
	public boolean looping = false;
	/**
	 * Parsed data for this instance's title, shared through the cache with every other instance of
	 * the same title; it becomes null only when release drops the last reference.
	 */
	private LevelData animationData = null;
	public int layer = 0;
	/**
	 * posX and posY are the origin that draw hands to drawAt and the centre of the hit box tested
	 * by contains.
	 */
	public int posX = 0;
	public int posY = 0;
	public int mapX = 0;
	public int mapY = 0;
	public boolean visible = true;
	public boolean active = true;
	public boolean onMap = false;
	public boolean animating = false;
	public int health = 0;
	// Mission mark shown over the sprite: 0 none, k draws missionstate animation k - 1.
	public int missionMark = 0;
	public String animationName = "";
	public int kind = 0;

	/**
	 * The data is attached during construction, so a subclass's own field initialisers run only
	 * after loadAnimation has finished.
	 */
	public Animation(final String animationName, final int kind) {
		this.animationName = animationName;
		this.kind = kind;
		this.load();
	}

	/**
	 * Attaches the data for animationName again, as needed after release freed it; each call adds
	 * one reference that a later release must give back.
	 */
	public final void load() {
		loadAnimation(this.animationName, this);
	}

	/**
	 * Inclusive box of 23 by 17 pixels around the position: with posX 50 and posY 40, x from 39 to
	 * 61 and y from 32 to 48 hit, while x 62 does not.
	 */
	public final boolean contains(final int pointX, final int pointY) {
		if (pointX >= this.posX - 11 && pointX <= this.posX + 11
				&& pointY >= this.posY - 8
				&& pointY <= this.posY + 8) {
			return true;
		}
		return false;
	}

	/**
	 * Overridable hook; the base version changes nothing and reports false, and AnimatedSprite
	 * does not override it.
	 */
	public boolean update() {
		return false;
	}

	/**
	 * Overridable hook that ignores the pointer position in the base class.
	 */
	public void move(final int pointerX, final int pointerY) {

	}

	public void setPosition(final int xPosition, final int yPosition) {
		this.posX = xPosition;
		this.posY = yPosition;
	}

	/**
	 * Draws at the stored position; drawAt can be called directly to draw elsewhere without moving
	 * the sprite.
	 */
	public final void draw(final Graphics drawContext) {
		this.drawAt(drawContext, this.posX, this.posY);
	}

	/**
	 * Draws the current frame at x, y. The lookup chain is sequences[animIndex][frameIndex] to a
	 * frames entry, which lists parts; each part gives a region in [0], an x offset
	 * in [1], a y offset in [2] and a transform code in [3]. The region row holds source x, source
	 * y, width and height in [0] to [3] and the image index in [4].
	 */
	public final void drawAt(final Graphics drawContext, final int x,
			final int y) {
		// Starts from a full-screen clip; each recognised part then replaces it with its own box,
		// and the clip is left as the last part set it when the method returns.
		drawContext.setClip(0, 0, GameConfig.screenWidth,
				GameConfig.screenHeight);
		// Walks the part indices of the frame that sequence animIndex names at position
		// frameIndex; parts are drawn in list order, so later parts cover earlier ones, and a part
		// whose transform code is not 0 to 7 draws nothing.
		for (int drawIdx = 0; drawIdx < this.animationData.frames[this.animationData.sequences[this.animIndex][this.frameIndex]].length; ++drawIdx) {
			if (this.animationData.parts[this.animationData.frames[this.animationData.sequences[this.animIndex][this.frameIndex]][drawIdx]][3] == 3) {
				// Code 3: the point (x + part x offset, y + part y offset) is the box's
				// bottom-right corner, so width and height are subtracted. For x 100, y 50,
				// offsets 10 and 4 and a 16 by 20 region, clip and destination start at (94, 34),
				// sized 16 by 20, ending at 110, 54.
				drawContext
						.setClip(
								x
										+ this.animationData.parts[this.animationData.frames[this.animationData.sequences[this.animIndex][this.frameIndex]][drawIdx]][1]
										- this.animationData.regions[this.animationData.parts[this.animationData.frames[this.animationData.sequences[this.animIndex][this.frameIndex]][drawIdx]][0]][2],
								y
										+ this.animationData.parts[this.animationData.frames[this.animationData.sequences[this.animIndex][this.frameIndex]][drawIdx]][2]
										- this.animationData.regions[this.animationData.parts[this.animationData.frames[this.animationData.sequences[this.animIndex][this.frameIndex]][drawIdx]][0]][3],
								this.animationData.regions[this.animationData.parts[this.animationData.frames[this.animationData.sequences[this.animIndex][this.frameIndex]][drawIdx]][0]][2],
								this.animationData.regions[this.animationData.parts[this.animationData.frames[this.animationData.sequences[this.animIndex][this.frameIndex]][drawIdx]][0]][3]);
				GraphicsUtil
						.drawRegionCopy(
								drawContext,
								this.animationData.images[this.animationData.regions[this.animationData.parts[this.animationData.frames[this.animationData.sequences[this.animIndex][this.frameIndex]][drawIdx]][0]][4]],
								this.animationData.regions[this.animationData.parts[this.animationData.frames[this.animationData.sequences[this.animIndex][this.frameIndex]][drawIdx]][0]][0],
								this.animationData.regions[this.animationData.parts[this.animationData.frames[this.animationData.sequences[this.animIndex][this.frameIndex]][drawIdx]][0]][1],
								this.animationData.regions[this.animationData.parts[this.animationData.frames[this.animationData.sequences[this.animIndex][this.frameIndex]][drawIdx]][0]][2],
								this.animationData.regions[this.animationData.parts[this.animationData.frames[this.animationData.sequences[this.animIndex][this.frameIndex]][drawIdx]][0]][3],
								x
										+ this.animationData.parts[this.animationData.frames[this.animationData.sequences[this.animIndex][this.frameIndex]][drawIdx]][1]
										- this.animationData.regions[this.animationData.parts[this.animationData.frames[this.animationData.sequences[this.animIndex][this.frameIndex]][drawIdx]][0]][2],
								y
										+ this.animationData.parts[this.animationData.frames[this.animationData.sequences[this.animIndex][this.frameIndex]][drawIdx]][2]
										- this.animationData.regions[this.animationData.parts[this.animationData.frames[this.animationData.sequences[this.animIndex][this.frameIndex]][drawIdx]][0]][3],
								this.animationData.parts[this.animationData.frames[this.animationData.sequences[this.animIndex][this.frameIndex]][drawIdx]][3]);
			} else if (this.animationData.parts[this.animationData.frames[this.animationData.sequences[this.animIndex][this.frameIndex]][drawIdx]][3] == 1) {
				// Code 1: the offset point is the bottom-left corner, so only the height is
				// subtracted, from y.
				drawContext
						.setClip(
								x
										+ this.animationData.parts[this.animationData.frames[this.animationData.sequences[this.animIndex][this.frameIndex]][drawIdx]][1],
								y
										+ this.animationData.parts[this.animationData.frames[this.animationData.sequences[this.animIndex][this.frameIndex]][drawIdx]][2]
										- this.animationData.regions[this.animationData.parts[this.animationData.frames[this.animationData.sequences[this.animIndex][this.frameIndex]][drawIdx]][0]][3],
								this.animationData.regions[this.animationData.parts[this.animationData.frames[this.animationData.sequences[this.animIndex][this.frameIndex]][drawIdx]][0]][2],
								this.animationData.regions[this.animationData.parts[this.animationData.frames[this.animationData.sequences[this.animIndex][this.frameIndex]][drawIdx]][0]][3]);
				GraphicsUtil
						.drawRegionCopy(
								drawContext,
								this.animationData.images[this.animationData.regions[this.animationData.parts[this.animationData.frames[this.animationData.sequences[this.animIndex][this.frameIndex]][drawIdx]][0]][4]],
								this.animationData.regions[this.animationData.parts[this.animationData.frames[this.animationData.sequences[this.animIndex][this.frameIndex]][drawIdx]][0]][0],
								this.animationData.regions[this.animationData.parts[this.animationData.frames[this.animationData.sequences[this.animIndex][this.frameIndex]][drawIdx]][0]][1],
								this.animationData.regions[this.animationData.parts[this.animationData.frames[this.animationData.sequences[this.animIndex][this.frameIndex]][drawIdx]][0]][2],
								this.animationData.regions[this.animationData.parts[this.animationData.frames[this.animationData.sequences[this.animIndex][this.frameIndex]][drawIdx]][0]][3],
								x
										+ this.animationData.parts[this.animationData.frames[this.animationData.sequences[this.animIndex][this.frameIndex]][drawIdx]][1],
								y
										+ this.animationData.parts[this.animationData.frames[this.animationData.sequences[this.animIndex][this.frameIndex]][drawIdx]][2]
										- this.animationData.regions[this.animationData.parts[this.animationData.frames[this.animationData.sequences[this.animIndex][this.frameIndex]][drawIdx]][0]][3],
								this.animationData.parts[this.animationData.frames[this.animationData.sequences[this.animIndex][this.frameIndex]][drawIdx]][3]);
			} else if (this.animationData.parts[this.animationData.frames[this.animationData.sequences[this.animIndex][this.frameIndex]][drawIdx]][3] == 2) {
				// Code 2: the offset point is the top-right corner, so only the width is
				// subtracted, from x.
				drawContext
						.setClip(
								x
										+ this.animationData.parts[this.animationData.frames[this.animationData.sequences[this.animIndex][this.frameIndex]][drawIdx]][1]
										- this.animationData.regions[this.animationData.parts[this.animationData.frames[this.animationData.sequences[this.animIndex][this.frameIndex]][drawIdx]][0]][2],
								y
										+ this.animationData.parts[this.animationData.frames[this.animationData.sequences[this.animIndex][this.frameIndex]][drawIdx]][2],
								this.animationData.regions[this.animationData.parts[this.animationData.frames[this.animationData.sequences[this.animIndex][this.frameIndex]][drawIdx]][0]][2],
								this.animationData.regions[this.animationData.parts[this.animationData.frames[this.animationData.sequences[this.animIndex][this.frameIndex]][drawIdx]][0]][3]);
				GraphicsUtil
						.drawRegionCopy(
								drawContext,
								this.animationData.images[this.animationData.regions[this.animationData.parts[this.animationData.frames[this.animationData.sequences[this.animIndex][this.frameIndex]][drawIdx]][0]][4]],
								this.animationData.regions[this.animationData.parts[this.animationData.frames[this.animationData.sequences[this.animIndex][this.frameIndex]][drawIdx]][0]][0],
								this.animationData.regions[this.animationData.parts[this.animationData.frames[this.animationData.sequences[this.animIndex][this.frameIndex]][drawIdx]][0]][1],
								this.animationData.regions[this.animationData.parts[this.animationData.frames[this.animationData.sequences[this.animIndex][this.frameIndex]][drawIdx]][0]][2],
								this.animationData.regions[this.animationData.parts[this.animationData.frames[this.animationData.sequences[this.animIndex][this.frameIndex]][drawIdx]][0]][3],
								x
										+ this.animationData.parts[this.animationData.frames[this.animationData.sequences[this.animIndex][this.frameIndex]][drawIdx]][1]
										- this.animationData.regions[this.animationData.parts[this.animationData.frames[this.animationData.sequences[this.animIndex][this.frameIndex]][drawIdx]][0]][2],
								y
										+ this.animationData.parts[this.animationData.frames[this.animationData.sequences[this.animIndex][this.frameIndex]][drawIdx]][2],
								this.animationData.parts[this.animationData.frames[this.animationData.sequences[this.animIndex][this.frameIndex]][drawIdx]][3]);
			} else if (this.animationData.parts[this.animationData.frames[this.animationData.sequences[this.animIndex][this.frameIndex]][drawIdx]][3] == 5) {
				// Code 5: the box is the region turned sideways, height wide and width tall, with
				// the offset point at its top-right corner, so x drops by the region height. A 16
				// by 20 region at offset point (110, 54) gives a clip at (90, 54) sized 20 by 16.
				drawContext
						.setClip(
								x
										+ this.animationData.parts[this.animationData.frames[this.animationData.sequences[this.animIndex][this.frameIndex]][drawIdx]][1]
										- this.animationData.regions[this.animationData.parts[this.animationData.frames[this.animationData.sequences[this.animIndex][this.frameIndex]][drawIdx]][0]][3],
								y
										+ this.animationData.parts[this.animationData.frames[this.animationData.sequences[this.animIndex][this.frameIndex]][drawIdx]][2],
								this.animationData.regions[this.animationData.parts[this.animationData.frames[this.animationData.sequences[this.animIndex][this.frameIndex]][drawIdx]][0]][3],
								this.animationData.regions[this.animationData.parts[this.animationData.frames[this.animationData.sequences[this.animIndex][this.frameIndex]][drawIdx]][0]][2]);
				GraphicsUtil
						.drawRegionCopy(
								drawContext,
								this.animationData.images[this.animationData.regions[this.animationData.parts[this.animationData.frames[this.animationData.sequences[this.animIndex][this.frameIndex]][drawIdx]][0]][4]],
								this.animationData.regions[this.animationData.parts[this.animationData.frames[this.animationData.sequences[this.animIndex][this.frameIndex]][drawIdx]][0]][0],
								this.animationData.regions[this.animationData.parts[this.animationData.frames[this.animationData.sequences[this.animIndex][this.frameIndex]][drawIdx]][0]][1],
								this.animationData.regions[this.animationData.parts[this.animationData.frames[this.animationData.sequences[this.animIndex][this.frameIndex]][drawIdx]][0]][2],
								this.animationData.regions[this.animationData.parts[this.animationData.frames[this.animationData.sequences[this.animIndex][this.frameIndex]][drawIdx]][0]][3],
								x
										+ this.animationData.parts[this.animationData.frames[this.animationData.sequences[this.animIndex][this.frameIndex]][drawIdx]][1]
										- this.animationData.regions[this.animationData.parts[this.animationData.frames[this.animationData.sequences[this.animIndex][this.frameIndex]][drawIdx]][0]][3],
								y
										+ this.animationData.parts[this.animationData.frames[this.animationData.sequences[this.animIndex][this.frameIndex]][drawIdx]][2],
								this.animationData.parts[this.animationData.frames[this.animationData.sequences[this.animIndex][this.frameIndex]][drawIdx]][3]);
			} else if (this.animationData.parts[this.animationData.frames[this.animationData.sequences[this.animIndex][this.frameIndex]][drawIdx]][3] == 6) {
				// Code 6: sideways box (region height wide, width tall) with the offset point at
				// its bottom-left corner, so y drops by the region width.
				drawContext
						.setClip(
								x
										+ this.animationData.parts[this.animationData.frames[this.animationData.sequences[this.animIndex][this.frameIndex]][drawIdx]][1],
								y
										+ this.animationData.parts[this.animationData.frames[this.animationData.sequences[this.animIndex][this.frameIndex]][drawIdx]][2]
										- this.animationData.regions[this.animationData.parts[this.animationData.frames[this.animationData.sequences[this.animIndex][this.frameIndex]][drawIdx]][0]][2],
								this.animationData.regions[this.animationData.parts[this.animationData.frames[this.animationData.sequences[this.animIndex][this.frameIndex]][drawIdx]][0]][3],
								this.animationData.regions[this.animationData.parts[this.animationData.frames[this.animationData.sequences[this.animIndex][this.frameIndex]][drawIdx]][0]][2]);
				GraphicsUtil
						.drawRegionCopy(
								drawContext,
								this.animationData.images[this.animationData.regions[this.animationData.parts[this.animationData.frames[this.animationData.sequences[this.animIndex][this.frameIndex]][drawIdx]][0]][4]],
								this.animationData.regions[this.animationData.parts[this.animationData.frames[this.animationData.sequences[this.animIndex][this.frameIndex]][drawIdx]][0]][0],
								this.animationData.regions[this.animationData.parts[this.animationData.frames[this.animationData.sequences[this.animIndex][this.frameIndex]][drawIdx]][0]][1],
								this.animationData.regions[this.animationData.parts[this.animationData.frames[this.animationData.sequences[this.animIndex][this.frameIndex]][drawIdx]][0]][2],
								this.animationData.regions[this.animationData.parts[this.animationData.frames[this.animationData.sequences[this.animIndex][this.frameIndex]][drawIdx]][0]][3],
								x
										+ this.animationData.parts[this.animationData.frames[this.animationData.sequences[this.animIndex][this.frameIndex]][drawIdx]][1],
								y
										+ this.animationData.parts[this.animationData.frames[this.animationData.sequences[this.animIndex][this.frameIndex]][drawIdx]][2]
										- this.animationData.regions[this.animationData.parts[this.animationData.frames[this.animationData.sequences[this.animIndex][this.frameIndex]][drawIdx]][0]][2],
								this.animationData.parts[this.animationData.frames[this.animationData.sequences[this.animIndex][this.frameIndex]][drawIdx]][3]);
			} else if (this.animationData.parts[this.animationData.frames[this.animationData.sequences[this.animIndex][this.frameIndex]][drawIdx]][3] == 7) {
				// Code 7: sideways box with the offset point at its bottom-right corner, so x
				// drops by the region height and y by the region width.
				drawContext
						.setClip(
								x
										+ this.animationData.parts[this.animationData.frames[this.animationData.sequences[this.animIndex][this.frameIndex]][drawIdx]][1]
										- this.animationData.regions[this.animationData.parts[this.animationData.frames[this.animationData.sequences[this.animIndex][this.frameIndex]][drawIdx]][0]][3],
								y
										+ this.animationData.parts[this.animationData.frames[this.animationData.sequences[this.animIndex][this.frameIndex]][drawIdx]][2]
										- this.animationData.regions[this.animationData.parts[this.animationData.frames[this.animationData.sequences[this.animIndex][this.frameIndex]][drawIdx]][0]][2],
								this.animationData.regions[this.animationData.parts[this.animationData.frames[this.animationData.sequences[this.animIndex][this.frameIndex]][drawIdx]][0]][3],
								this.animationData.regions[this.animationData.parts[this.animationData.frames[this.animationData.sequences[this.animIndex][this.frameIndex]][drawIdx]][0]][2]);
				GraphicsUtil
						.drawRegionCopy(
								drawContext,
								this.animationData.images[this.animationData.regions[this.animationData.parts[this.animationData.frames[this.animationData.sequences[this.animIndex][this.frameIndex]][drawIdx]][0]][4]],
								this.animationData.regions[this.animationData.parts[this.animationData.frames[this.animationData.sequences[this.animIndex][this.frameIndex]][drawIdx]][0]][0],
								this.animationData.regions[this.animationData.parts[this.animationData.frames[this.animationData.sequences[this.animIndex][this.frameIndex]][drawIdx]][0]][1],
								this.animationData.regions[this.animationData.parts[this.animationData.frames[this.animationData.sequences[this.animIndex][this.frameIndex]][drawIdx]][0]][2],
								this.animationData.regions[this.animationData.parts[this.animationData.frames[this.animationData.sequences[this.animIndex][this.frameIndex]][drawIdx]][0]][3],
								x
										+ this.animationData.parts[this.animationData.frames[this.animationData.sequences[this.animIndex][this.frameIndex]][drawIdx]][1]
										- this.animationData.regions[this.animationData.parts[this.animationData.frames[this.animationData.sequences[this.animIndex][this.frameIndex]][drawIdx]][0]][3],
								y
										+ this.animationData.parts[this.animationData.frames[this.animationData.sequences[this.animIndex][this.frameIndex]][drawIdx]][2]
										- this.animationData.regions[this.animationData.parts[this.animationData.frames[this.animationData.sequences[this.animIndex][this.frameIndex]][drawIdx]][0]][2],
								this.animationData.parts[this.animationData.frames[this.animationData.sequences[this.animIndex][this.frameIndex]][drawIdx]][3]);
			} else if (this.animationData.parts[this.animationData.frames[this.animationData.sequences[this.animIndex][this.frameIndex]][drawIdx]][3] == 4) {
				// Code 4: sideways box whose top-left corner is the offset point, so nothing is
				// subtracted.
				drawContext
						.setClip(
								x
										+ this.animationData.parts[this.animationData.frames[this.animationData.sequences[this.animIndex][this.frameIndex]][drawIdx]][1],
								y
										+ this.animationData.parts[this.animationData.frames[this.animationData.sequences[this.animIndex][this.frameIndex]][drawIdx]][2],
								this.animationData.regions[this.animationData.parts[this.animationData.frames[this.animationData.sequences[this.animIndex][this.frameIndex]][drawIdx]][0]][3],
								this.animationData.regions[this.animationData.parts[this.animationData.frames[this.animationData.sequences[this.animIndex][this.frameIndex]][drawIdx]][0]][2]);
				GraphicsUtil
						.drawRegionCopy(
								drawContext,
								this.animationData.images[this.animationData.regions[this.animationData.parts[this.animationData.frames[this.animationData.sequences[this.animIndex][this.frameIndex]][drawIdx]][0]][4]],
								this.animationData.regions[this.animationData.parts[this.animationData.frames[this.animationData.sequences[this.animIndex][this.frameIndex]][drawIdx]][0]][0],
								this.animationData.regions[this.animationData.parts[this.animationData.frames[this.animationData.sequences[this.animIndex][this.frameIndex]][drawIdx]][0]][1],
								this.animationData.regions[this.animationData.parts[this.animationData.frames[this.animationData.sequences[this.animIndex][this.frameIndex]][drawIdx]][0]][2],
								this.animationData.regions[this.animationData.parts[this.animationData.frames[this.animationData.sequences[this.animIndex][this.frameIndex]][drawIdx]][0]][3],
								x
										+ this.animationData.parts[this.animationData.frames[this.animationData.sequences[this.animIndex][this.frameIndex]][drawIdx]][1],
								y
										+ this.animationData.parts[this.animationData.frames[this.animationData.sequences[this.animIndex][this.frameIndex]][drawIdx]][2],
								this.animationData.parts[this.animationData.frames[this.animationData.sequences[this.animIndex][this.frameIndex]][drawIdx]][3]);
			} else if (this.animationData.parts[this.animationData.frames[this.animationData.sequences[this.animIndex][this.frameIndex]][drawIdx]][3] == 0) {
				// Code 0 clips to the region-sized box whose top-left corner is the offset point,
				// then draws the whole source image rather than a region.
				drawContext
						.setClip(
								x
										+ this.animationData.parts[this.animationData.frames[this.animationData.sequences[this.animIndex][this.frameIndex]][drawIdx]][1],
								y
										+ this.animationData.parts[this.animationData.frames[this.animationData.sequences[this.animIndex][this.frameIndex]][drawIdx]][2],
								this.animationData.regions[this.animationData.parts[this.animationData.frames[this.animationData.sequences[this.animIndex][this.frameIndex]][drawIdx]][0]][2],
								this.animationData.regions[this.animationData.parts[this.animationData.frames[this.animationData.sequences[this.animIndex][this.frameIndex]][drawIdx]][0]][3]);
				// Shifting the image back by the region's source x and y puts the region exactly
				// under the clip, so only its pixels show; anchor 0 means top-left in MIDP. With
				// offset point (110, 54) and source (32, 0) the image is drawn at (78, 54).
				drawContext
						.drawImage(
								this.animationData.images[this.animationData.regions[this.animationData.parts[this.animationData.frames[this.animationData.sequences[this.animIndex][this.frameIndex]][drawIdx]][0]][4]],
								x
										+ this.animationData.parts[this.animationData.frames[this.animationData.sequences[this.animIndex][this.frameIndex]][drawIdx]][1]
										- this.animationData.regions[this.animationData.parts[this.animationData.frames[this.animationData.sequences[this.animIndex][this.frameIndex]][drawIdx]][0]][0],
								y
										+ this.animationData.parts[this.animationData.frames[this.animationData.sequences[this.animIndex][this.frameIndex]][drawIdx]][2]
										- this.animationData.regions[this.animationData.parts[this.animationData.frames[this.animationData.sequences[this.animIndex][this.frameIndex]][drawIdx]][0]][1],
								0);
			}
		}
	}

	/**
	 * Resetting frameIndex to 0 keeps it inside the new sequence, which may be shorter than the
	 * old one; animationIndex is not range-checked, so a bad index fails only when a frame method
	 * or drawAt reads the sequence.
	 */
	public final void setAnimation(final int animationIndex) {
		this.animIndex = animationIndex;
		this.frameIndex = 0;
	}

	/**
	 * Wraps the value into the sequence: 7 in a 5-frame sequence gives 2. Java's % keeps the sign,
	 * so a negative argument stays negative and drawAt would read outside the sequence; the
	 * argument must be 0 or more.
	 */
	public final void setFrame(final int frameToSet) {
		this.frameIndex = frameToSet
				% this.animationData.sequences[this.animIndex].length;
	}

	/**
	 * True on the final frame of the current sequence, the step before nextFrame wraps back to 0.
	 */
	public final boolean isLastFrame() {
		if (this.frameIndex == this.animationData.sequences[this.animIndex].length - 1) {
			return true;
		}
		return false;
	}

	/**
	 * Advances one frame and wraps: in a 4-frame sequence, frame 3 becomes 4 % 4 = 0 and the call
	 * returns true, marking one full pass. A one-frame sequence returns true on every call.
	 */
	public final boolean nextFrame() {
		this.frameIndex = ++this.frameIndex
				% this.animationData.sequences[this.animIndex].length;
		if (this.frameIndex == 0) {
			return true;
		}
		return false;
	}

	public final boolean isFirstFrame() {
		if (this.frameIndex == 0) {
			return true;
		}
		return false;
	}

	/**
	 * Gives back one reference; each load (constructor or load()) must be matched by exactly one
	 * call, because a second call from an instance whose data is still set lowers the shared count
	 * again.
	 */
	public void release() {
		if (this.animationData != null) {
			// When the count reaches zero the images are released, the title leaves the cache so
			// the next load reads the file again, and this instance loses its data, so it must
			// call load() before drawing again.
			if (--this.animationData.refCount == 0) {
				this.animationData.releaseImages();
				Animation.cache.remove(this.animationData.title);
				this.animationData = null;
				System.gc();
			}
		}
	}

	/**
	 * Loads an animation by title, or shares a cached copy and raises its count. The new entry is
	 * cached before reading; a read failure takes it out of the cache again, so the next load of
	 * that title reads the file anew.
	 */
	public static final void loadAnimation(String title,
			final Animation newAnimation) {
		// Reuses the cached data without reading the file; the new instance only adds one
		// reference.
		if (Animation.cache.containsKey(title)) {
			newAnimation.animationData = (LevelData) Animation.cache.get(title);
			++newAnimation.animationData.refCount;
			return;
		}
		final LevelData levelData2 = new LevelData();
		// The title is stored on the data so that release and both read-error paths can find the
		// cache entry to remove.
		title = (levelData2.title = title);
		Animation.cache.put(title, levelData2);
		final StringBuffer buffer = new StringBuffer().append("/animationFile/");
		final String path = buffer.append(title).toString();
		// Absolute resource path /animationFile/<title>.x; for title hero the file read is
		// /animationFile/hero.x.
		final InputStream inputStream = (new Object()).getClass()
				.getResourceAsStream(path + ".x");
		final DataInputStream dataInputStream = new DataInputStream(inputStream);
		// Header and data must be read in this order, since both consume one stream front to back
		// with no markers; readData starts right after the last region record.
		readHeader(path, levelData2, dataInputStream);
		readData(path, levelData2, dataInputStream);
		try {
			dataInputStream.close();
		} catch (IOException e) {
			e.printStackTrace();
		}
		String s = null;
		// Reloads each labelled image from /animationFile/<label>.png into images, replacing the
		// copies readHeader already stored in the same slots.
		for (int i = 0; i < levelData2.images.length; ++i) {
			s = new StringBuffer().append("/animationFile/")
					.append(levelData2.labels[i]).append(".png").toString();
			levelData2.images[i] = GraphicsUtil.loadImage(s);
		}
		// The reference is counted only after loading, so fresh data ends with a count of 1, held
		// by this instance.
		newAnimation.animationData = levelData2;
		++newAnimation.animationData.refCount;
	}

	private static final void readHeader(final String s,
			final LevelData levelData, final DataInputStream dataInputStream) {
		try {
			// The file starts with one signed byte giving the image count, then one readUTF label
			// per image; a count of 128 or more reads as negative and ends in the catch.
			levelData.images = new Image[dataInputStream.readByte()];
			levelData.labels = new String[levelData.images.length];
			for (int i = 0; i < levelData.images.length; ++i) {
				levelData.labels[i] = dataInputStream.readUTF();
				final String imagePath = new StringBuffer()
						.append("/animationFile/").append(levelData.labels[i])
						.append(".png").toString();
				levelData.images[i] = GraphicsUtil.loadImage(imagePath);
			}

			// Region count is a signed short; each record is stored as the image-index byte
			// followed by source x, source y, width and height, but is kept with the image index
			// last, at [4].
			levelData.regions = new short[dataInputStream.readShort()][5];
			for (int i = 0; i < levelData.regions.length; ++i) {
				// The image-index byte is signed, so indexes above 127 come out negative.
				levelData.regions[i][4] = dataInputStream.readByte();
				levelData.regions[i][0] = dataInputStream.readShort();
				levelData.regions[i][1] = dataInputStream.readShort();
				levelData.regions[i][2] = dataInputStream.readShort();
				levelData.regions[i][3] = dataInputStream.readShort();
			}
		} catch (Exception ex) {
			// Errors are printed and swallowed, so the caller goes on with whatever arrays were
			// filled; the half-filled data is not kept for later loads.
			Animation.cache.remove(levelData.title);
			System.out.println(s + "加载头文件错误");
		}
	}

	private static final void readData(final String s,
			final LevelData levelData, final DataInputStream dataInputStream) {
		try {
			// Parts follow the regions directly: a short count, then four shorts per part holding
			// region index, x offset, y offset and transform code.
			levelData.parts = new short[dataInputStream.readShort()][4];
			for (int i = 0; i < levelData.parts.length; ++i) {
				levelData.parts[i][0] = dataInputStream.readShort();
				levelData.parts[i][1] = dataInputStream.readShort();
				levelData.parts[i][2] = dataInputStream.readShort();
				levelData.parts[i][3] = dataInputStream.readShort();
			}

			// Frames: a short count, then for each frame a short length followed by that many part
			// indices; a zero-length frame draws nothing.
			levelData.frames = new short[dataInputStream.readShort()][];
			for (int i = 0; i < levelData.frames.length; ++i) {
				levelData.frames[i] = new short[dataInputStream.readShort()];
				for (int n2 = 0; n2 < levelData.frames[i].length; ++n2) {
					levelData.frames[i][n2] = dataInputStream.readShort();
				}
			}
			// Sequences use the same layout, each listing frame indices in play order; the frame
			// methods take their lengths from here, so a zero-length sequence makes setFrame and
			// nextFrame divide by zero.
			levelData.sequences = new short[dataInputStream.readShort()][];
			for (int i = 0; i < levelData.sequences.length; ++i) {
				levelData.sequences[i] = new short[dataInputStream.readShort()];
				for (int n2 = 0; n2 < levelData.sequences[i].length; ++n2) {
					levelData.sequences[i][n2] = dataInputStream.readShort();
				}
			}
			System.gc();
		} catch (Exception e) {
			e.printStackTrace();
			// As in readHeader, the failed data leaves the cache, but loadAnimation still attaches
			// it to the instance and counts the reference.
			Animation.cache.remove(levelData.title);
			System.out.println(s + "加载文件数据错误");
		}
	}
}
