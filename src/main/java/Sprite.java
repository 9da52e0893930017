import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * A drawable, movable sprite whose image and frame tables are chosen by type. Positions are in
 * world pixels. Velocities and accelerations are in hundredths of a pixel per update.
 */
public final class Sprite {
    public byte frame;
    private int posX;
    private int posY;
    public int velX;
    public int velY;
    public int accelX;
    public int accelY;
    public byte sequenceIndex;
    public byte type;
    public boolean active;
    public boolean visible;
    private int bounceFactorX;
    private int bounceFactorY;
    public boolean locked;
    public Image image;
    public short[][] spriteRects;
    public byte[][][] drawOps;
    public byte[][] sequences;
    private byte flipX;
    private byte flipY;
    private short hitLeft;
    private short hitRight;
    private int loopCount;

    /**
     * data holds sequence, type, x and y. A longer array must hold at least eight values, adding
     * velX, velY, accelX and accelY. A type outside the listed cases leaves image and tables null.
     */
    public Sprite(short[] data) {
        this.active = true;
        this.visible = false;
        this.locked = false;
        this.flipX = 1;
        this.flipY = 1;
        this.hitLeft = -15;
        this.hitRight = 15;
        this.sequenceIndex = (byte) data[0];
        this.type = (byte) data[1];
        switch (this.type) {
            case 0 -> {
                this.image = BobeGameCanvas.bearImage;
                this.spriteRects = ResourceLoader.bearRects;
                this.drawOps = ResourceLoader.bearParts;
                this.sequences = ResourceLoader.bearData;
                this.hitLeft = -50;
                this.hitRight = 50;
            }
            case 1 -> {
                this.image = BobeGameCanvas.fireImage;
                this.spriteRects = ResourceLoader.fireRects;
                this.drawOps = ResourceLoader.fireParts;
                this.sequences = ResourceLoader.fireData;
                this.active = false;
                this.hitLeft = -50;
                this.hitRight = 50;
            }
            case 2 -> {
                this.image = BobeGameCanvas.itemSImage;
                this.spriteRects = ResourceLoader.itemSRects;
                this.drawOps = ResourceLoader.itemSParts;
                this.sequences = ResourceLoader.itemSData;
                this.active = false;
            }
            case 3 -> {
                this.image = BobeGameCanvas.coinImage;
                this.spriteRects = ResourceLoader.coinRects;
                this.drawOps = ResourceLoader.coinParts;
                this.sequences = ResourceLoader.coinData;
            }
            case 4 -> {
                this.image = BobeGameCanvas.itemImage;
                this.spriteRects = ResourceLoader.itemRects;
                this.drawOps = ResourceLoader.itemParts;
                this.sequences = ResourceLoader.itemData;
            }
            case 5 -> {
                this.image = BobeGameCanvas.uiImage;
                this.spriteRects = ResourceLoader.uiRects;
                this.drawOps = ResourceLoader.uiParts;
                this.sequences = ResourceLoader.uiData;
            }
            case 6 -> {
                this.image = BobeGameCanvas.sparkImage;
                this.spriteRects = ResourceLoader.sparkRects;
                this.drawOps = ResourceLoader.sparkParts;
                this.sequences = ResourceLoader.sparkData;
                this.active = false;
            }
            case 7 -> {
                this.image = BobeGameCanvas.popoImage;
                this.spriteRects = ResourceLoader.popoRects;
                this.drawOps = ResourceLoader.popoParts;
                this.sequences = ResourceLoader.popoData;
            }
            case 8 -> {
                this.image = BobeGameCanvas.qsElfImage;
                this.spriteRects = ResourceLoader.qsElfRects;
                this.drawOps = ResourceLoader.qsElfParts;
                this.sequences = ResourceLoader.qsElfData;
            }
            case 9 -> {
                this.image = BobeGameCanvas.buttonImage;
                this.spriteRects = ResourceLoader.buttonRects;
                this.drawOps = ResourceLoader.buttonParts;
                this.sequences = ResourceLoader.buttonData;
                this.active = false;
            }
            case 10 -> {
                this.image = BobeGameCanvas.stageImages[3];
                this.spriteRects = ResourceLoader.bazhuayuRects;
                this.drawOps = ResourceLoader.bazhuayuParts;
                this.sequences = ResourceLoader.bazhuayuData;
                this.hitLeft = -90;
                this.hitRight = 90;
            }
            case 11 -> {
                this.image = BobeGameCanvas.stageImages[2];
                this.spriteRects = ResourceLoader.beikeRects;
                this.drawOps = ResourceLoader.beikeParts;
                this.sequences = ResourceLoader.beikeData;
            }
            case 12 -> {
                this.image = BobeGameCanvas.stageImages[1];
                this.spriteRects = ResourceLoader.dianyuRects;
                this.drawOps = ResourceLoader.dianyuParts;
                this.sequences = ResourceLoader.dianyuData;
                this.hitLeft = -20;
                this.hitRight = 26;
            }
            case 13 -> {
                this.image = BobeGameCanvas.stageImages[0];
                this.spriteRects = ResourceLoader.qiguyuRects;
                this.drawOps = ResourceLoader.qiguyuParts;
                this.sequences = ResourceLoader.qiguyuData;
                this.hitLeft = -25;
                this.hitRight = 28;
            }
            case 14 -> {
                this.image = BobeGameCanvas.stageImages[4];
                this.spriteRects = ResourceLoader.manRects;
                this.drawOps = ResourceLoader.manParts;
                this.sequences = ResourceLoader.manData;
                this.hitLeft = -23;
                this.hitRight = 23;
            }
            case 15 -> {
                this.image = BobeGameCanvas.stageImages[5];
                this.spriteRects = ResourceLoader.womanRects;
                this.drawOps = ResourceLoader.womanParts;
                this.sequences = ResourceLoader.womanData;
            }
            case 16 -> {
                this.image = BobeGameCanvas.haicaoImage;
                this.spriteRects = ResourceLoader.haicaoRects;
                this.drawOps = ResourceLoader.haicaoParts;
                this.sequences = ResourceLoader.haicaoData;
                if (BobeGameCanvas.levelIndex == 0) {
                    this.active = false;
                }
            }
            case 17 -> {
                this.image = BobeGameCanvas.stageImages[6];
                this.spriteRects = ResourceLoader.qiguyuGoldRects;
                this.drawOps = ResourceLoader.qiguyuGoldParts;
                this.sequences = ResourceLoader.qiguyuGoldData;
                this.hitLeft = -30;
                this.hitRight = 30;
                this.active = false;
            }

            case 18, 21 -> {
                this.image = BobeGameCanvas.bossImage;
                this.spriteRects = ResourceLoader.boss1Rects;
                this.drawOps = ResourceLoader.boss1Parts;
                this.sequences = ResourceLoader.boss1Data;
                this.hitLeft = -35;
                this.hitRight = 35;
            }
            case 19 -> {
                this.image = BobeGameCanvas.baobazhuayuImage;
                this.spriteRects = ResourceLoader.baobazhuayuRects;
                this.drawOps = ResourceLoader.baobazhuayuParts;
                this.sequences = ResourceLoader.baobazhuayuData;
                this.active = false;
            }
            case 20 -> {
                this.image = BobeGameCanvas.baozhaImage;
                this.spriteRects = ResourceLoader.baozhaRects;
                this.drawOps = ResourceLoader.baozhaParts;
                this.sequences = ResourceLoader.baozhaData;
                this.hitLeft = -30;
                this.hitRight = 30;
                this.active = false;
            }
        }
        this.posX = data[2];
        this.posY = data[3];
        if (data.length > 4) {
            this.velX = data[4];
            this.velY = data[5];
            this.accelX = data[6];
            this.accelY = data[7];
            // Integer division: a velocity of 300 with acceleration -20 gives a factor of 15. A
            // speed smaller than one acceleration step gives 0, which turns off bounce on that
            // axis.
            if (this.accelX != 0) {
                this.bounceFactorX = Math.abs(this.velX / this.accelX);
            }

            if (this.accelY != 0) {
                this.bounceFactorY = Math.abs(this.velY / this.accelY);
            }
        }

    }

    private void updateVisible() {
        // Only the horizontal hit span is tested against the 240-pixel-wide camera window, so
        // vertical position never hides a sprite. An inactive sprite is never visible.
        this.visible = this.active && (this.hitRight + this.posX >= BobeGameCanvas.cameraX && this.hitLeft + this.posX <= BobeGameCanvas.cameraX + 240);
    }

    /**
     * Position moves by whole pixels before acceleration is added. The sub-pixel remainder is
     * dropped each update, so velX 250 moves 2 pixels and any speed under 100 moves nothing.
     */
    private void applyVelocity() {
        if (velX / 100 != 0) posX += velX / 100;
        if (accelX != 0) velX += accelX;
        if (velY / 100 != 0) posY += velY / 100;
        if (accelY != 0) velY += accelY;
    }

    public final int getScreenX() {
        return posX - BobeGameCanvas.cameraX;
    }

    public final void setScreenX(int value) {
        posX = BobeGameCanvas.cameraX + value;
    }

    public final int getScreenY() {
        return posY - BobeGameCanvas.cameraY;
    }

    public final void setScreenY(int value) {
        posY = BobeGameCanvas.cameraY + value;
    }

    /**
     * Frame and loop count restart so an old frame index cannot overrun a shorter new sequence.
     */
    public final void setSequence(byte value) {
        frame = 0;
        loopCount = 0;
        sequenceIndex = value;
    }

    public final boolean isSequence(byte value) {
        return value == sequenceIndex;
    }

    public final void stopHorizontal() {
        velX = 0;
        accelX = 0;
    }

    public final void stopVertical() {
        velY = 0;
        accelY = 0;
    }

    public final void stopMoving() {
        velX = 0;
        accelX = 0;
        velY = 0;
        accelY = 0;
    }

    /**
     * visible is refreshed only by draw, so this tests the result of the previous draw. Frames do
     * not advance while off screen.
     */
    public final void nextFrame() {
        if (!visible) return;
        frame++;
        if (frame >= sequences[sequenceIndex].length) frame = 0;
    }

    /**
     * After maxLoops full passes the sprite deactivates and is left at frame 0. A maxLoops of 1 or
     * less ends it after the first pass.
     */
    public final void advanceFrameLooped(int maxLoops) {
        if (!visible) return;
        frame++;
        if (frame >= sequences[sequenceIndex].length) {
            loopCount++;
            frame = 0;
            if (loopCount >= maxLoops) {
                active = false;
                loopCount = 0;
                return;
            }
        }
    }

    /**
     * Counts passes the same way as advanceFrameLooped but keeps the sprite active. Returns true
     * once every maxLoops passes.
     */
    public final boolean advanceFrameCounted(int maxLoops) {
        if (!this.visible) return false;
        this.frame++;
        if (frame >= sequences[sequenceIndex].length) {
            loopCount++;
            frame = 0;
            if (loopCount >= maxLoops) {
                loopCount = 0;
                return true;
            }
        }
        return false;
    }

    /**
     * Movement is applied here, so a sprite moves only while it is drawn and on screen.
     */
    public final void draw(Graphics g) {
        updateVisible();
        if (!visible) return;
        applyVelocity();
        byte seqIndex;
        // A negative sequence entry is a blank frame: nothing is drawn, but the move above has
        // already happened.
        if ((seqIndex = sequences[sequenceIndex][frame]) < 0) return;
        // Entries 0 and 1 of each draw-op list are the collision boxes read by the collide
        // methods, so parts start at 2. Each part holds a rect index, a flip code from 0 to 3, and
        // x and y offsets.
        for (int i = 2; i < drawOps[seqIndex].length; i++) {
            int idx = drawOps[seqIndex][i][0];
            int flipXv = 1;
            int flipYv = 1;
            switch (drawOps[seqIndex][i][1]) {
                case 0 -> {
                    flipXv = 1 * flipX;
                    flipYv = 1 * flipY;
                }
                case 1 -> {
                    flipXv = 1 * flipX;
                    flipYv = -1 * flipY;
                }
                case 2 -> {
                    flipXv = -1 * flipX;
                    flipYv = 1 * flipY;
                }
                case 3 -> {
                    flipXv = -1 * flipX;
                    flipYv = -1 * flipY;
                }
            }
            int transform = DrawUtil.directionFlags(flipXv == -1, flipYv == -1);
            // spriteRects rows are stored as height, width, x, y.
            int srcX = spriteRects[idx][2];
            int srcY = spriteRects[idx][3];
            int srcW = spriteRects[idx][1];
            int srcH = spriteRects[idx][0];
            int dstX = posX + drawOps[seqIndex][i][2] * flipX - BobeGameCanvas.cameraX;
            int dstY = posY + drawOps[seqIndex][i][3] * flipY - BobeGameCanvas.cameraY;
            // A mirrored part is placed from its opposite edge. With offset 10 and width 30, a
            // horizontal flip covers from 20 pixels left of the anchor to 10 pixels right.
            switch (transform) {
                case 8192 -> dstX -= srcW;
                case 16384 -> dstY -= srcH;
                case 24576 -> {
                    dstX -= srcW;
                    dstY -= srcH;
                }
            }
            DrawUtil.drawRegionMirrored(g, image, srcX, srcY, srcW, srcH, transform, dstX, dstY);
        }
    }

    // Box 1 of this frame against box 0 of the other sprite's frame
    public final boolean collidesWithPrimary(Sprite other) {
        if (this.visible && other.visible) {
            byte seqA;
            if ((seqA = this.sequences[this.sequenceIndex][this.frame]) < 0) {
                return false;
            } else {
                byte seqB;
                if ((seqB = other.sequences[other.sequenceIndex][other.frame]) < 0) return false;
                // Box rows are stored as bottom, left, right, top offsets from the position. Both
                // sprites use screen coordinates, so the camera offset cancels out.
                int cx1, cx2, cy1, cy2;
                cx1 = getScreenX() + drawOps[seqA][1][1];
                cy1 = getScreenY() + drawOps[seqA][1][3];
                cx2 = getScreenX() + drawOps[seqA][1][2];
                cy2 = getScreenY() + drawOps[seqA][1][0];

                int ox1 = other.getScreenX() + other.drawOps[seqB][0][1];
                int oy1 = other.getScreenY() + other.drawOps[seqB][0][3];
                int ox2 = other.getScreenX() + other.drawOps[seqB][0][2];
                int oy2 = other.getScreenY() + other.drawOps[seqB][0][0];
                // A box whose two corners coincide is treated as absent. The strict comparisons
                // mean edges that only touch do not collide.
                return !(ox1 == ox2 && oy1 == oy2) && !(cx1 == cx2 && cy1 == cy2) && ox1 < cx2 && oy1 < cy2 && ox2 > cx1 && oy2 > cy1;
            }
        } else {
            return false;
        }
    }

    // Box 0 of this frame against box 1 of the other sprite's frame
    public final boolean collidesWithSecondary(Sprite other) {
        if (this.visible && other.visible) {
            byte seqA;
            if ((seqA = this.sequences[this.sequenceIndex][this.frame]) < 0) return false;
            byte seqB;
            if ((seqB = other.sequences[other.sequenceIndex][other.frame]) < 0) return false;
            int cx1 = getScreenX() + drawOps[seqA][0][1];
            int cy1 = getScreenY() + drawOps[seqA][0][3];
            int cx2 = getScreenX() + drawOps[seqA][0][2];
            int cy2 = getScreenY() + drawOps[seqA][0][0];

            int ox1 = other.getScreenX() + other.drawOps[seqB][1][1];
            int oy1 = other.getScreenY() + other.drawOps[seqB][1][3];
            int ox2 = other.getScreenX() + other.drawOps[seqB][1][2];
            int oy2 = other.getScreenY() + other.drawOps[seqB][1][0];
            return !(ox1 == ox2 && oy1 == oy2) && !(cx1 == cx2 && cy1 == cy2) && ox1 < cx2 && oy1 < cy2 && ox2 > cx1 && oy2 > cy1;
        }
        return false;
    }

    /**
     * Offsets are in world pixels. The parent's position is copied at call time, so later moves of
     * the parent are not tracked.
     */
    public final void followSprite(Sprite parent, int x, int y) {
        posX = parent.posX + x;
        posY = parent.posY + y;
    }

    public final void followSpriteX(Sprite parent, int xValue) {
        this.posX = parent.posX + xValue;
    }

    /**
     * Once speed falls below one acceleration step, velocity is reloaded to acceleration times the
     * factor and acceleration reverses, giving an oscillation. With factor 15 and accel -20, velX
     * 0 becomes -300 and accel becomes 20.
     */
    public final void bounce() {
        if (!visible) return;
        if (bounceFactorX != 0 && Math.abs(velX) < Math.abs(accelX)) {
            velX = accelX * bounceFactorX;
            accelX = -accelX;
        }
        if (bounceFactorY != 0 && Math.abs(velY) < Math.abs(accelY)) {
            velY = accelY * bounceFactorY;
            accelY = -accelY;
        }
    }

    /**
     * Stops further reversals, so the sprite keeps moving under its current acceleration.
     */
    public final void resetBounce() {
        bounceFactorX = 0;
        bounceFactorY = 0;
    }
}
