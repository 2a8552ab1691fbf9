/*
 * Runs the start-up sequence: a centred logo, an optional sound prompt, then a frame-timed logo
 * animation that ends by asking the canvas for scene 3. load fills twelve images and, when
 * sfxEnabled is false, starts sound1.mid. update moves splashStage by counting frames, from -100
 * (logo) to -50 (prompt), or straight to -30 (animation) when sfxEnabled is true. keyPressed
 * answers the prompt, paint draws by stage and frame, and dispose releases the images.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class SplashScreen extends Screen {
  private int frame;
  private Image[] images;
  public int splashStage;
  private int scrollA;
  private int scrollB;
  private int baseY;
  private int baseX;

  /**
   * Starts on the logo stage (-100).
   */
  public SplashScreen(GameCanvas owner) {
    this.frame = 0;
    this.images = null;
    this.splashStage = 0;
    this.scrollA = 0;
    this.scrollB = 0;
    this.baseY = 0;
    this.baseX = 0;
    this.canvas = owner;
    this.splashStage = -100;
  }

  @Override
  public final boolean load() {
    // With stage 0 everything loads in this one call and true is returned; any other value steps
    // stage up by one and returns false, so a negative stage counts up to 0 over repeated calls.
    switch (this.stage) {
      case 0:
        if (!GameConfig.sfxEnabled) {
          GameConfig.soundPlayer.soundName = "sound1.mid";
          GameConfig.soundPlayer.play(0, -1);
        }
        // Centres a 176-pixel-wide area: screen width 240 gives baseX 32; baseY is also taken from
        // the width, so 240 gives 16.
        this.baseX = (GameConfig.screenWidth - 176) >> 1;
        this.baseY = (GameConfig.screenWidth - 208) >> 1;
        this.scrollA = this.baseY;
        // scrollB starts one 208-pixel strip above scrollA; update moves both by 4 and wraps each
        // back by 208.
        this.scrollB = this.baseY - 208;
        this.images = new Image[12];
        this.images[0] = GraphicsUtil.loadImage("/logo/gameLogo.png");
        this.images[1] = GraphicsUtil.loadImage("/logo/11.png");
        this.images[2] = GraphicsUtil.loadImage("/logo/bg.png");
        this.images[3] = GraphicsUtil.loadImage("/logo/logo2.png");
        this.images[4] = GraphicsUtil.loadImage("/logo/logo0.png");
        this.images[5] = GraphicsUtil.loadImage("/logo/logo1.png");
        this.images[6] = GraphicsUtil.loadImage("/logo/xian.png");
        this.images[7] = GraphicsUtil.loadImage("/logo/logo51.png");
        this.images[8] = GraphicsUtil.loadImage("/logo/logo5.png");
        this.images[9] = GraphicsUtil.loadImage("/logo/logo52.png");
        this.images[10] = GraphicsUtil.loadImage("/logo/logo3.png");
        this.images[11] = GraphicsUtil.loadImage("/logo/logo4.png");
        return true;
      default:
        this.stage++;
        return false;
    }
  }

  @Override
  public final void paint(Graphics g) {
    g.setColor(0);
    g.fillRect(0, 0, GameConfig.screenWidth, GameConfig.screenHeight);
    // Column positions for the animation sprites, all relative to baseX.
    int i = this.baseX + 12;
    int i1 = this.baseX + 10;
    int i2 = this.baseX + 114;
    switch (this.splashStage) {
      case -100:
        // Anchor 3 is HCENTER | VCENTER, centring the logo on the screen.
        g.drawImage(
            this.images[0],
            GameConfig.screenCenterX,
            GameConfig.screenCenterY,
            3);
        break;
      case -50:
        g.drawImage(
            this.images[0],
            GameConfig.screenCenterX,
            GameConfig.screenCenterY,
            3);
        g.setColor(-1);
        g.drawString(
            "\u662F\u5426\u5F00\u542F\u97F3\u6548",
            GameConfig.screenCenterX,
            GameConfig.screenHeight - 44,
            33);

        // Tiles images[6] every 8 pixels with one extra so the remainder is covered: width 236
        // gives 236 / 8 + 1 = 30 tiles over pixels 0 to 239.
        for (int fx = 0; fx < (GameConfig.screenWidth / 8) + 1; fx++) {
          g.drawImage(this.images[6], fx * 8, GameConfig.screenHeight - 34, 20);
        }

        g.setClip(0, 0, 240, 320);

        if (!GameConfig.sfxEnabled) {
          // Each clip is 21 by 22 at a bottom corner, and anchor 36 (BOTTOM | LEFT) puts images[1]
          // on the bottom edge; the right copy is drawn at width - 42, so its clip shows the image
          // from 21 pixels in, while the left clip shows it from its left edge.
          g.setClip(0, GameConfig.screenHeight - (21 + 1),
              21, 23 - 1);
          g.drawImage(this.images[1],
              0,
              GameConfig.screenHeight,
              36);
          g.setClip(GameConfig.screenWidth - 21, GameConfig.screenHeight - 22,
              21, 23 - 1);
          g.drawImage(this.images[1],
              GameConfig.screenWidth - 42,
              GameConfig.screenHeight,
              36);
        }
        return;
      case -30:
        g.drawImage(
            this.images[2],
            GameConfig.screenCenterX,
            GameConfig.screenCenterY,
            3);
        // All animation sprites are clipped to a 156 by 83 window starting at baseX + 10.
        g.setClip(this.baseX + 10,
            GameConfig.screenCenterY - 48,
            156,
            84 - 1);

        // Frames pick fixed sprite layouts; frames 7 and 9 match no branch and show only the
        // background, and from 21 on the final layout holds until update leaves at frame 40.
        if (this.frame < 6) {
          g.drawImage(
              this.images[3], i,
              GameConfig.screenCenterY - 23, 20);
          g.drawImage(
              this.images[4], i + 52,
              GameConfig.screenCenterY - 15, 20);
          g.drawImage(
              this.images[5], (i + 52) + 51,
              GameConfig.screenCenterY - 15, 20);
        } else if (this.frame == 6) {
          g.drawImage(this.images[3], i,
              (GameConfig.screenCenterY - 23) + 15,
              20);
          g.drawImage(this.images[4], i + 52, GameConfig.screenCenterY, 20);
          g.drawImage(this.images[5], (i + 52) + 51,
              GameConfig.screenCenterY, 20);
        } else if (this.frame == 8) {
          g.drawImage(this.images[8],
              this.baseX + 62,
              GameConfig.screenCenterY - 42,
              20);
        } else if (this.frame == 10) {
          g.drawImage(this.images[8],
              this.baseX + 62,
              GameConfig.screenCenterY - 42,
              20);
          g.drawImage(this.images[7],
              i2,
              GameConfig.screenCenterY - 32,
              20);
        } else if (this.frame == 11 || this.frame == 13) {
          g.drawImage(this.images[7],
              i1,
              GameConfig.screenCenterY - 32,
              20);
          g.drawImage(this.images[9],
              i2,
              GameConfig.screenCenterY - 32,
              20);
        } else if (this.frame == 12) {
          g.drawImage(this.images[9],
              i1,
              GameConfig.screenCenterY - 32,
              20);
          g.drawImage(this.images[8],
              this.baseX + 62,
              GameConfig.screenCenterY - 42,
              20);
          g.drawImage(this.images[7],
              i2,
              GameConfig.screenCenterY - 32,
              20);
        } else if (this.frame == 14) {
          g.drawImage(this.images[3],
              this.baseX + 62 + 2,
              GameConfig.screenCenterY - 10, 20);
          g.drawImage(this.images[8],
              i2,
              GameConfig.screenCenterY - 42, 20);
        } else if (this.frame == 15) {
          g.drawImage(this.images[8],
              i1,
              GameConfig.screenCenterY - 42, 20);
          g.drawImage(this.images[3],
              this.baseX + 62 + 2,
              GameConfig.screenCenterY - 16, 20);
        } else if (this.frame == 16) {
          g.drawImage(this.images[3],
              this.baseX + 62 + 2,
              (GameConfig.screenCenterY - 16) - 6, 20);
          g.drawImage(this.images[8],
              i2,
              GameConfig.screenCenterY - 42, 20);
        } else if (this.frame == 17) {
          g.drawImage(this.images[10],
              i1 + 2,
              (GameConfig.screenCenterY - 10) - 6, 20);
          g.drawImage(this.images[3],
              this.baseX + 62 + 2,
              ((GameConfig.screenCenterY - 16) - 6) - 4, 20);
        } else if (this.frame == 18) {
          g.drawImage(this.images[10],
              i1 + 2,
              (GameConfig.screenCenterY - 16) - 6, 20);
          g.drawImage(this.images[3],
              this.baseX + 62 + 2,
              (GameConfig.screenCenterY - 16) - 6, 20);
          g.drawImage(this.images[8],
              i2,
              (GameConfig.screenCenterY - 42) - 6, 20);
        } else if (this.frame == 19) {
          g.drawImage(this.images[10],
              i1 + 2,
              ((GameConfig.screenCenterY - 16) - 6) - 4, 20);
          g.drawImage(this.images[3],
              this.baseX + 62 + 2,
              (GameConfig.screenCenterY - 16) - 6, 20);
        } else if (this.frame == 20) {
          g.drawImage(this.images[10],
              i1 + 2,
              (GameConfig.screenCenterY - 16) - 6, 20);
          g.drawImage(this.images[3],
              this.baseX + 62 + 2,
              (GameConfig.screenCenterY - 16) - 6, 20);
          g.drawImage(this.images[11],
              i2 + 2,
              GameConfig.screenCenterY - 12, 20);
        } else if (this.frame >= 21) {
          g.drawImage(this.images[10],
              i1 + 2,
              (GameConfig.screenCenterY - 16) - 6, 20);
          g.drawImage(this.images[3],
              this.baseX + 62 + 2,
              (GameConfig.screenCenterY - 16) - 6, 20);
          g.drawImage(this.images[11],
              i2 + 2,
              (GameConfig.screenCenterY - 10) - 12, 20);
        }
        // Restores the full-screen clip for whatever paints next.
        g.setClip(0, 0, GameConfig.screenWidth, GameConfig.screenHeight);
        break;
    }
  }

  @Override
  public final void update() {
    switch (this.splashStage) {
      case -100:
        // With sfxEnabled false the logo shows for the updates with frame 0 to 4 and the prompt
        // starts on the sixth; otherwise the animation starts once frame reaches 21, on the 22nd
        // update.
        if (!GameConfig.sfxEnabled && this.frame > 4) {
          // The reset to 0 is followed by the increment at the end, so the next stage sees frame 1
          // on its first update.
          this.frame = 0;
          this.splashStage = -50;
          break;
        }
        if (this.frame > 20) {
          this.frame = 0;
          this.splashStage = -30;
        }
        break;
      case -50:
        // The prompt stage waits for a soft key in keyPressed; here only the two scroll counters
        // advance.
        this.scrollA += 4;
        this.scrollB += 4;
        if (this.scrollA >= this.baseY + 208) {
          this.scrollA = this.baseY;
        }
        if (this.scrollB >= this.baseY) {
          this.scrollB = this.baseY - 208;
        }
        break;
      case -30:
        if (this.frame >= 40) {
          if (GameConfig.soundEnabled) {
            GameConfig.soundPlayer.stop();
          }
          this.canvas.switchScene(3);
        }
        break;
    }

    this.frame++;
    // Wraps the counter long before an int would overflow.
    if (this.frame > 100_000) {
      this.frame = 0;
      if (this.splashStage == -30 && this.frame == 6) {
        this.frame = 6;
      }
    }
  }

  @Override
  public final void keyPressed(int code) {
    int key = KeyState.normalize(code);

    // Keys count only on the sound prompt; normalize folds '*' onto -6, so it answers like the -6
    // key.
    if (this.splashStage == -50) {
      switch (key) {
        // -7 turns music and sound off and -6 turns both on; either jumps straight to the
        // animation with frame 0.
        case -7:
          GameConfig.musicEnabled = false;
          GameConfig.soundEnabled = false;
          this.frame = 0;
          this.scrollA = 0;
          this.splashStage = -30;
          break;
        case -6:
          GameConfig.musicEnabled = true;
          this.frame = 0;
          this.scrollA = 0;
          this.splashStage = -30;
          GameConfig.soundEnabled = true;
          // musicEnabled was just set, so only sfxEnabled decides whether the player starts.
          if (!GameConfig.sfxEnabled && GameConfig.musicEnabled) {
            GameConfig.soundPlayer.start();
          }
          break;
        default:
          break;
      }
    }
  }

  @Override
  public final void keyReleased(int code) {
  }

  /**
   * Drops each image reference and the array, then asks the VM for a collection with System.gc();
   * paint indexes images, so it must not run after this.
   */
  private void releaseImages() {
    for (int i = 0; i < this.images.length; i++) {
      if (this.images[i] != null) {
        this.images[i] = null;
      }
    }
    this.images = null;
    System.gc();
  }

  @Override
  public final void dispose() {
    this.releaseImages();
  }

  @Override
  public final void resume() {
  }
}
