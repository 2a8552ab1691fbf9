/*
 * Keeps a map object near the centre of its tile (tileX, tileY) and stores its pixel offset from
 * that centre in velX/velY. Each active update grows the offset, homing on heroes[0] while chasing
 * or stepping in a dir redrawn every 8 ticks. While the tile is near the MapSystem view, the
 * object is then placed at the tile's screen centre plus the offset. Off the view it snaps to the
 * centre and hides; an inactive object counts 200 ticks and respawns.
 */
package unnamed;

// Map object that moves around its tile; kind 0 starts chasing the hero
// once the hero comes within 50 pixels of it.
// It uses velX/velY plus a dir for its movement
public final class Chaser extends Animation {
    
    /**
     * Selects the behaviour: only kind 0 can start chasing, and kinds 0 to 3 each pick their next
     * dir differently in update.
     */
    public int chaseKind = 0;
    public int velX = 0;
    public int velY = 0;
    /**
     * Index into the movement switch in update; -1, set at construction, on respawn, by
     * setPosition and by kind 3, matches no case, so the offset stays put.
     */
    public int dir = 0;
    /**
     * Shared counter: while active and not chasing it counts to 8 between direction picks, and
     * while inactive it counts to 200 before the respawn.
     */
    public int tick = 0;
    /**
     * Screen position of the tile centre, recomputed whenever the object is placed; kind 0
     * measures its 50-pixel trigger from here, not from posX.
     */
    public int targetX = 0;
    public int targetY = 0;
    public boolean chasing = false;
    public int missedFrames = 0;
    public int tileX = 0;
    public int tileY = 0;
    
    public Chaser(String animationName, int kind, int chaseKind) {
        super(animationName, kind);
        this.chaseKind = chaseKind;
        this.velX = 0;
        this.velY = 0;
        this.dir = -1;
        this.tick = 0;
    }
    
    public final void release() {
        super.release();
    }
    
    public final boolean update() {
        
        if (this.active) {
            if (this.chasing) {
                int halfGap;
                this.missedFrames++;
                // The arithmetic shift halves the gap, rounding down, so the offset grows by half
                // the gap plus 2 each frame: hero at 100 and object at 80 give 20 >> 1 = 10, so
                // velX rises by 12, while a gap of -5 gives -3, so velX falls by 1.
                halfGap = MapScene.heroes[0].posX - this.posX >> 1;
                this.velX += halfGap + 2;
                halfGap = MapScene.heroes[0].posY - this.posY >> 1;
                this.velY += halfGap + 2;
                if (this.posX >= MapScene.heroes[0].posX - 9
                        && this.posX <= MapScene.heroes[0].posX + 9
                        && this.posY >= MapScene.heroes[0].posY - 9
                        && this.posY <= MapScene.heroes[0].posY + 9) {
                    this.missedFrames = 0;
                }
                // After 5 frames without getting within 9 pixels of the hero it jumps onto the
                // hero. Any frame inside that range resets the count. The jump goes into the
                // velocity, since the position is set below from the tile centre plus velocity.
                if (this.missedFrames >= 5) {
                    // An offset of hero minus tile centre makes the position set below land
                    // exactly on the hero, as long as the tile is in range.
                    this.velX = MapScene.heroes[0].posX - this.targetX;
                    this.velY = MapScene.heroes[0].posY - this.targetY;
                }
            } else {
                switch (this.chaseKind) {
                    case 0:
                        if (MapScene.heroes[0].posX >= this.targetX - 50
                                && MapScene.heroes[0].posX <= this.targetX + 50
                                && MapScene.heroes[0].posY >= this.targetY - 50
                                && MapScene.heroes[0].posY <= this.targetY + 50) {
                            this.chasing = true;
                        }
                        break;
                }
                // A new direction is picked every 8 ticks. Kinds 1 and 2 keep drawing until the
                // result differs from the current dir, so they always turn; kind 2 draws only up
                // or down.
                if (++this.tick == 8) {
                    this.tick = 0;
                    int nextDir = 0;
                    switch (this.chaseKind) {
                        case 0:
                            this.dir = GraphicsUtil.randomInt(4);
                            break;
                        case 1:
                            // nextDir starts at 0, so when dir is -1, as after a reset, the loop
                            // body never runs and dir becomes 0 without a draw.
                            for (; nextDir == this.dir; nextDir = GraphicsUtil.randomInt(2)) {
                            }
                            this.dir = nextDir;
                            break;
                        case 2:
                            // Unlike kind 1, nextDir starts equal to dir, so at least one draw
                            // always happens.
                            for (nextDir = this.dir; nextDir == this.dir; nextDir = GraphicsUtil.randomInt(2) + 2) {
                            }
                            this.dir = nextDir;
                            break;
                        case 3:
                            this.dir = -1;
                    }
                }
                switch (this.dir) {
                    case 0: // left
                        if (this.animIndex != 2) {
                            this.setAnimation(2);
                        }
                        // The step of 4 is skipped once velX - 2 would drop below -48, so from 0
                        // the offset runs 0, -4, ..., -48 and stays there; the other three
                        // directions cap the same way at 48 or -48.
                        this.velX -= this.velX - 2 < -48 ? 0 : 4;
                        break;
                    case 1: // right
                        this.velX += this.velX + 2 > 48 ? 0 : 4;
                        if (this.animIndex != 3) {
                            this.setAnimation(3);
                        }
                        break;
                    case 2: // up
                        if (this.animIndex != 0) {
                            this.setAnimation(0);
                        }
                        this.velY -= this.velY - 2 < -48 ? 0 : 4;
                        break;
                    case 3: // down
                        if (this.animIndex != 1) {
                            this.setAnimation(1);
                        }
                        this.velY += this.velY + 2 > 48 ? 0 : 4;
                }
            }
            if (this.tileX >= MapSystem.viewCol - 1
                    && this.tileY >= MapSystem.viewRow - 1
                    && this.tileX <= MapSystem.viewCol + MapSystem.viewCols + 1
                    && this.tileY <= MapSystem.viewRow + MapSystem.viewRows + 1) {
                // Tiles are 24 pixels and the added 12 lands on the centre: tileX 5 with viewCol 3
                // and offsetX 0 gives (5 - 3) * 24 + 0 + 12 = 60.
                this.targetX = (this.tileX - MapSystem.viewCol) * 24
                        + MapSystem.offsetX + 12;
                this.targetY = (this.tileY - MapSystem.viewRow) * 24
                        + MapSystem.offsetY + 12;
                this.posX = this.targetX + this.velX;
                this.posY = this.targetY + this.velY;
                this.visible = true;
                return true;
            }
            // Out of range the object drops to its tile centre without clearing velX/velY, then
            // falls through to be hidden.
            this.snapToTile();
        } else if (++this.tick >= 200) {
            this.targetX = (this.tileX - MapSystem.viewCol) * 24
                    + MapSystem.offsetX + 12;
            this.targetY = (this.tileY - MapSystem.viewRow) * 24
                    + MapSystem.offsetY + 12;
            this.posX = this.targetX;
            this.posY = this.targetY;
            this.velX = 0;
            this.velY = 0;
            this.dir = -1;
            this.tick = 0;
            this.visible = true;
            this.chasing = false;
            this.active = true;
        }
        // Reached when out of range or inactive, including the respawn frame, so a respawned
        // object is hidden this frame and shown from the next update.
        this.visible = false;
        return false;
    }
    
    private void snapToTile() {
        this.targetX = (this.tileX - MapSystem.viewCol) * 24
                + MapSystem.offsetX + 12;
        this.targetY = (this.tileY - MapSystem.viewRow) * 24
                + MapSystem.offsetY + 12;
        this.posX = this.targetX;
        this.posY = this.targetY;
    }
    
    /**
     * Unlike the respawn, this also sets onMap and takes new tile coordinates.
     */
    public final void setPosition(int tx, int ty) {
        this.tileX = tx;
        this.tileY = ty;
        this.targetX = (this.tileX - MapSystem.viewCol) * 24
                + MapSystem.offsetX + 12;
        this.targetY = (this.tileY - MapSystem.viewRow) * 24
                + MapSystem.offsetY + 12;
        this.posX = this.targetX;
        this.posY = this.targetY;
        this.velX = 0;
        this.velY = 0;
        this.dir = -1;
        this.tick = 0;
        this.visible = true;
        this.chasing = false;
        this.active = true;
        this.onMap = true;
    }
}
