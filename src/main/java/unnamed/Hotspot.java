package unnamed;

// Hotspot area on the map. codes holds triples of
// (mission flag index, required flag value, target scene index)
public final class Hotspot extends Animation {
    
    public byte startSequence = 0;
    public byte[] codes = null;
    // Object mode from SceneManager.loadScene: 2 for scene mode 2, else 1; 1 means a touch-triggered NPC
    public int mode = 0;
    
    public Hotspot(String animationName, int kind) {
        super(animationName, kind);
    }
    
    /**
     * Returns this.id for the first triple whose flag matches and sets the target scene from
     * it; returns -1 when none matches. codes must hold whole triples, or i + 2 reads past the
     * end.
     */
    public final int trigger() {
        for (int i = 0; i < this.codes.length; i += 3) {
            if (MapScene.missionFlags[this.codes[i]]
                    == this.codes[i + 1]) {
                SceneManager.sceneIndex = this.codes[i + 2];
                return this.id;
            }
        }
        return -1;
    }
    
    /**
     * Stores the map coordinates in mapX and mapY.
     */
    public final void setPosition(int x, int y) {
        this.mapX = x;
        this.mapY = y;
    }
    
    public final boolean update() {
        // Kept visible within a 32-pixel margin outside the screen, so objects drawn across the
        // edge do not pop in and out.
        if (this.onMap) {
            this.posX = this.mapX + MapSystem.offsetX
                    - MapSystem.viewCol * 24;
            this.posY = this.mapY + MapSystem.offsetY
                    - MapSystem.viewRow * 24;
            if (this.posX > -32
                    && this.posX < GameConfig.screenWidth + 32
                    && this.posY > -32
                    && this.posY < GameConfig.screenHeight + 32) {
                this.visible = true;
                return true;
            }
        }
        this.visible = false;
        return false;
    }
    
    /**
     * Types 0-3 move up, down, left and right; any other type is ignored.
     */
    public final void move(int type, int amount) {
        switch (type) {
            case 0:
                this.mapY -= amount;
                break;
            case 1:
                this.mapY += amount;
                break;
            case 2:
                this.mapX -= amount;
                break;
            case 3:
                this.mapX += amount;
                break;
        }
    }
}
