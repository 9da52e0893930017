/*
 * Holds one game object's world position, motion and animation state, and draws it from an image
 * and tables chosen by kind. On each update, draw refreshes onScreen from the camera, advances
 * position by velocity and draws the parts of the current frame. nextFrame, animate, isAnimDone,
 * move, hits and touches all read that onScreen flag, so they act on the result of the last draw.
 * A frame comes from sequences[state][frame], which indexes drawOps; the first two rows of that
 * entry are collision boxes and the rest are parts cut from spriteRects.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * A drawable, movable sprite whose image and frame tables are chosen by kind. Positions are in
 * world pixels. Velocities and accelerations are in hundredths of a pixel per update.
 */
public final class Sprite {
    /**
     * Index into sequences[state]; setState resets it and the frame-stepping methods wrap it.
     */
    public byte frame;
    /**
     * World coordinates; getX and getY subtract the camera offsets to give screen coordinates.
     */
    private int posX;
    private int posY;
    public int velX;
    public int velY;
    public int accelX;
    public int accelY;
    public byte state;
    public byte kind;
    public boolean visible;
    public boolean onScreen;
    /**
     * Number of updates the constructor found for velocity to reach zero under its acceleration.
     * Zero turns off the reversal in move.
     */
    private int bounceFactorX;
    private int bounceFactorY;
    public boolean attracted;
    public boolean magnetic;
    public Image image;
    /**
     * One entry per image area: height, width, then source x and y.
     */
    public short[][] spriteRects;
    /**
     * Per frame, rows 0 and 1 are collision boxes stored as bottom, left, right and top offsets
     * from the sprite origin. Later rows are parts given as rect index, flip code, x offset and y
     * offset.
     */
    public byte[][][] drawOps;
    /**
     * Per state, the list of drawOps frame indices. A negative entry is a frame with nothing drawn
     * or tested.
     */
    public byte[][] sequences;
    /**
     * Multipliers of 1 or -1 applied to part offsets and flip codes; the constructor sets them to
     * 1.
     */
    private byte flipX;
    private byte flipY;
    /**
     * Horizontal span around posX used only to decide onScreen; the kind cases widen or narrow it.
     */
    private short hitLeft;
    private short hitRight;
    /**
     * Completed passes through the current sequence, counted by animate and isAnimDone.
     */
    private int loopCount;

    /**
     * data holds state, kind, x and y. A longer array must hold at least eight values, adding
     * velX, velY, accelX and accelY. A kind outside the listed cases leaves image and tables null.
     */
    public Sprite(short[] data) {
        // Defaults that the kind cases may override. Kinds that start hidden never draw or animate
        // until made visible.
        this.visible = true;
        this.onScreen = false;
        this.attracted = false;
        this.flipX = 1;
        this.flipY = 1;
        this.hitLeft = -15;
        this.hitRight = 15;
        this.state = (byte) data[0];
        this.kind = (byte) data[1];
        // Each kind selects an image and a set of tables held in static fields; kinds 18 and 21
        // use the same set.
        switch (this.kind) {
            case 0 -> {
                this.image = FeverCanvas.bearImage;
                this.spriteRects = ResourceLoader.bearRects;
                this.drawOps = ResourceLoader.bearParts;
                this.sequences = ResourceLoader.bearData;
                this.hitLeft = -50;
                this.hitRight = 50;
            }
            case 1 -> {
                this.image = FeverCanvas.fireImage;
                this.spriteRects = ResourceLoader.fireRects;
                this.drawOps = ResourceLoader.fireParts;
                this.sequences = ResourceLoader.fireData;
                this.visible = false;
                this.hitLeft = -50;
                this.hitRight = 50;
            }
            case 2 -> {
                this.image = FeverCanvas.itemSmallImage;
                this.spriteRects = ResourceLoader.itemSRects;
                this.drawOps = ResourceLoader.itemSParts;
                this.sequences = ResourceLoader.itemSData;
                this.visible = false;
            }
            case 3 -> {
                this.image = FeverCanvas.coinImage;
                this.spriteRects = ResourceLoader.coinRects;
                this.drawOps = ResourceLoader.coinParts;
                this.sequences = ResourceLoader.coinData;
            }
            case 4 -> {
                this.image = FeverCanvas.itemImage;
                this.spriteRects = ResourceLoader.itemRects;
                this.drawOps = ResourceLoader.itemParts;
                this.sequences = ResourceLoader.itemData;
            }
            case 5 -> {
                this.image = FeverCanvas.ui1Image;
                this.spriteRects = ResourceLoader.uiRects;
                this.drawOps = ResourceLoader.uiParts;
                this.sequences = ResourceLoader.uiData;
            }
            case 6 -> {
                this.image = FeverCanvas.sparkImage;
                this.spriteRects = ResourceLoader.sparkRects;
                this.drawOps = ResourceLoader.sparkParts;
                this.sequences = ResourceLoader.sparkData;
                this.visible = false;
            }
            case 7 -> {
                this.image = FeverCanvas.popoImage;
                this.spriteRects = ResourceLoader.popoRects;
                this.drawOps = ResourceLoader.popoParts;
                this.sequences = ResourceLoader.popoData;
            }
            case 8 -> {
                this.image = FeverCanvas.qsElfImage;
                this.spriteRects = ResourceLoader.qsElfRects;
                this.drawOps = ResourceLoader.qsElfParts;
                this.sequences = ResourceLoader.qsElfData;
            }
            case 9 -> {
                this.image = FeverCanvas.buttonImage;
                this.spriteRects = ResourceLoader.buttonRects;
                this.drawOps = ResourceLoader.buttonParts;
                this.sequences = ResourceLoader.buttonData;
                this.visible = false;
            }
            case 10 -> {
                this.image = FeverCanvas.enemyImages[3];
                this.spriteRects = ResourceLoader.bazhuayuRects;
                this.drawOps = ResourceLoader.bazhuayuParts;
                this.sequences = ResourceLoader.bazhuayuData;
                this.hitLeft = -90;
                this.hitRight = 90;
            }
            case 11 -> {
                this.image = FeverCanvas.enemyImages[2];
                this.spriteRects = ResourceLoader.beikeRects;
                this.drawOps = ResourceLoader.beikeParts;
                this.sequences = ResourceLoader.beikeData;
            }
            case 12 -> {
                this.image = FeverCanvas.enemyImages[1];
                this.spriteRects = ResourceLoader.dianyuRects;
                this.drawOps = ResourceLoader.dianyuParts;
                this.sequences = ResourceLoader.dianyuData;
                this.hitLeft = -20;
                this.hitRight = 26;
            }
            case 13 -> {
                this.image = FeverCanvas.enemyImages[0];
                this.spriteRects = ResourceLoader.qiguyuRects;
                this.drawOps = ResourceLoader.qiguyuParts;
                this.sequences = ResourceLoader.qiguyuData;
                this.hitLeft = -25;
                this.hitRight = 28;
            }
            case 14 -> {
                this.image = FeverCanvas.enemyImages[4];
                this.spriteRects = ResourceLoader.manRects;
                this.drawOps = ResourceLoader.manParts;
                this.sequences = ResourceLoader.manData;
                this.hitLeft = -23;
                this.hitRight = 23;
            }
            case 15 -> {
                this.image = FeverCanvas.enemyImages[5];
                this.spriteRects = ResourceLoader.womanRects;
                this.drawOps = ResourceLoader.womanParts;
                this.sequences = ResourceLoader.womanData;
            }
            case 16 -> {
                this.image = FeverCanvas.haicaoImage;
                this.spriteRects = ResourceLoader.haicaoRects;
                this.drawOps = ResourceLoader.haicaoParts;
                this.sequences = ResourceLoader.haicaoData;
                // This kind starts hidden only in scene 0.
                if (FeverCanvas.currentScene == 0) {
                    this.visible = false;
                }
            }
            case 17 -> {
                this.image = FeverCanvas.enemyImages[6];
                this.spriteRects = ResourceLoader.qiguyuGoldRects;
                this.drawOps = ResourceLoader.qiguyuGoldParts;
                this.sequences = ResourceLoader.qiguyuGoldData;
                this.hitLeft = -30;
                this.hitRight = 30;
                this.visible = false;
            }

            case 18, 21 -> {
                this.image = FeverCanvas.bossImage;
                this.spriteRects = ResourceLoader.boss1Rects;
                this.drawOps = ResourceLoader.boss1Parts;
                this.sequences = ResourceLoader.boss1Data;
                this.hitLeft = -35;
                this.hitRight = 35;
            }
            case 19 -> {
                this.image = FeverCanvas.bossGrabImage;
                this.spriteRects = ResourceLoader.baobazhuayuRects;
                this.drawOps = ResourceLoader.baobazhuayuParts;
                this.sequences = ResourceLoader.baobazhuayuData;
                this.visible = false;
            }
            case 20 -> {
                this.image = FeverCanvas.explosionImage;
                this.spriteRects = ResourceLoader.baozhaRects;
                this.drawOps = ResourceLoader.baozhaParts;
                this.sequences = ResourceLoader.baozhaData;
                this.hitLeft = -30;
                this.hitRight = 30;
                this.visible = false;
            }
        }
        // Position is read after the switch. A four-element array leaves velocity, acceleration
        // and bounce factors at zero.
        this.posX = data[2];
        this.posY = data[3];
        if (data.length > 4) {
            this.velX = data[4];
            this.velY = data[5];
            this.accelX = data[6];
            this.accelY = data[7];
            // Integer division: velX 300 with accelX -50 gives 6, while velX 30 with accelX -50
            // gives 0, which disables reversal in move.
            if (this.accelX != 0) {
                this.bounceFactorX = Math.abs(this.velX / this.accelX);
            }

            if (this.accelY != 0) {
                this.bounceFactorY = Math.abs(this.velY / this.accelY);
            }
        }

    }

    private void updateOnScreen() {
        // Only the horizontal hit span is tested against the 240-pixel-wide camera window, so
        // vertical position never hides a sprite. A hidden sprite is never on screen.
        this.onScreen = this.visible && (this.hitRight + this.posX >= FeverCanvas.cameraX && this.hitLeft + this.posX <= FeverCanvas.cameraX + 240);
    }

    /**
     * Moves by whole pixels and drops the hundredths, so velX 250 moves 2 pixels, and any speed
     * under 100 never moves. Velocity changes after position, so a new acceleration first shows on
     * the next update.
     */
    private void applyVelocity() {
        if (velX / 100 != 0) posX += velX / 100;
        if (accelX != 0) velX += accelX;
        if (velY / 100 != 0) posY += velY / 100;
        if (accelY != 0) velY += accelY;
    }

    /**
     * Screen X of the sprite origin; setX takes a screen X and stores the world value.
     */
    public final int getX() {
        return posX - FeverCanvas.cameraX;
    }

    public final void setX(int value) {
        posX = FeverCanvas.cameraX + value;
    }

    public final int getY() {
        return posY - FeverCanvas.scrollY;
    }

    public final void setY(int value) {
        posY = FeverCanvas.scrollY + value;
    }

    /**
     * Resetting frame is needed because the old frame may lie past the end of the new state's
     * sequence.
     */
    public final void setState(byte value) {
        frame = 0;
        loopCount = 0;
        state = value;
    }

    public final boolean isState(byte value) {
        return value == state;
    }

    public final void stopX() {
        velX = 0;
        accelX = 0;
    }

    public final void stopY() {
        velY = 0;
        accelY = 0;
    }

    public final void stop() {
        velX = 0;
        accelX = 0;
        velY = 0;
        accelY = 0;
    }

    /**
     * onScreen is refreshed only by draw, so this tests the result of the previous draw. Frames do
     * not advance while off screen.
     */
    public final void nextFrame() {
        if (!onScreen) return;
        frame++;
        if (frame >= sequences[state].length) frame = 0;
    }

    /**
     * After maxLoops full passes the sprite hides and is left at frame 0. A maxLoops of 1 or
     * less ends it after the first pass.
     */
    public final void animate(int maxLoops) {
        if (!onScreen) return;
        frame++;
        if (frame >= sequences[state].length) {
            loopCount++;
            frame = 0;
            if (loopCount >= maxLoops) {
                visible = false;
                loopCount = 0;
                return;
            }
        }
    }

    /**
     * Counts passes the same way as animate but keeps the sprite visible. Returns true
     * once every maxLoops passes.
     */
    public final boolean isAnimDone(int maxLoops) {
        if (!this.onScreen) return false;
        this.frame++;
        if (frame >= sequences[state].length) {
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
     * Must run before frame stepping and collision in an update, because only here is onScreen
     * refreshed. Sprites that are off screen neither draw nor move.
     */
    public final void draw(Graphics g) {
        updateOnScreen();
        if (!onScreen) return;
        // Position advances before parts are placed, even when the frame below turns out blank.
        applyVelocity();
        byte seqIndex;
        if ((seqIndex = sequences[state][frame]) < 0) return;
        // Rows 0 and 1 are the collision boxes, so parts start at row 2.
        for (int i = 2; i < drawOps[seqIndex].length; i++) {
            int idx = drawOps[seqIndex][i][0];
            int flipXv = 1;
            int flipYv = 1;
            // Flip code 1 mirrors vertically, 2 horizontally and 3 both, relative to the sprite's
            // own multipliers. Any other code draws the part unflipped.
            switch (drawOps[seqIndex][i][1]) {
                case 0 -> {
                    flipXv = flipX;
                    flipYv = flipY;
                }
                case 1 -> {
                    flipXv = flipX;
                    flipYv = -flipY;
                }
                case 2 -> {
                    flipXv = -flipX;
                    flipYv = flipY;
                }
                case 3 -> {
                    flipXv = -flipX;
                    flipYv = -flipY;
                }
            }
            // A flip bit is set only for a multiplier of -1.
            int transform = DrawUtil.directionFlags(flipXv == -1, flipYv == -1);
            int srcX = spriteRects[idx][2];
            int srcY = spriteRects[idx][3];
            int srcW = spriteRects[idx][1];
            int srcH = spriteRects[idx][0];
            int dstX = posX + drawOps[seqIndex][i][2] * flipX - FeverCanvas.cameraX;
            int dstY = posY + drawOps[seqIndex][i][3] * flipY - FeverCanvas.scrollY;
            // A mirrored part is shifted back by its width or height, so its offset marks its
            // right or bottom edge. An offset of 10 with width 20 spans -10 to 10 from the origin.
            switch (transform) {
                case 8192 -> dstX -= srcW;
                case 16384 -> dstY -= srcH;
                case 24576 -> {
                    dstX -= srcW;
                    dstY -= srcH;
                }
            }
            // The clip stays trimmed to this part afterward.
            DrawUtil.drawRegionClipped(g, image, srcX, srcY, srcW, srcH, transform, dstX, dstY);
        }
    }

    // Box 1 of this frame against box 0 of the other sprite's frame
    public final boolean hits(Sprite other) {
        // Both sprites must have been on screen at their last draw.
        if (this.onScreen && other.onScreen) {
            byte seqA;
            if ((seqA = this.sequences[this.state][this.frame]) < 0) {
                return false;
            } else {
                byte seqB;
                if ((seqB = other.sequences[other.state][other.frame]) < 0) return false;
                int cx1, cx2, cy1, cy2;
                // Box corners in screen space: left and right come from entries 1 and 2, and top
                // and bottom from entries 3 and 0.
                cx1 = getX() + drawOps[seqA][1][1];
                cy1 = getY() + drawOps[seqA][1][3];
                cx2 = getX() + drawOps[seqA][1][2];
                cy2 = getY() + drawOps[seqA][1][0];

                int ox1 = other.getX() + other.drawOps[seqB][0][1];
                int oy1 = other.getY() + other.drawOps[seqB][0][3];
                int ox2 = other.getX() + other.drawOps[seqB][0][2];
                int oy2 = other.getY() + other.drawOps[seqB][0][0];
                // A box whose corners coincide, such as all-zero entries, counts as absent. The
                // comparisons are strict, so boxes that only share an edge do not hit.
                return !(ox1 == ox2 && oy1 == oy2) && !(cx1 == cx2 && cy1 == cy2) && ox1 < cx2 && oy1 < cy2 && ox2 > cx1 && oy2 > cy1;
            }
        } else {
            return false;
        }
    }

    // Box 0 of this frame against box 1 of the other sprite's frame
    public final boolean touches(Sprite other) {
        if (this.onScreen && other.onScreen) {
            byte seqA;
            if ((seqA = this.sequences[this.state][this.frame]) < 0) return false;
            byte seqB;
            if ((seqB = other.sequences[other.state][other.frame]) < 0) return false;
            // Same corner layout and rules as hits, with the box rows swapped.
            int cx1 = getX() + drawOps[seqA][0][1];
            int cy1 = getY() + drawOps[seqA][0][3];
            int cx2 = getX() + drawOps[seqA][0][2];
            int cy2 = getY() + drawOps[seqA][0][0];

            int ox1 = other.getX() + other.drawOps[seqB][1][1];
            int oy1 = other.getY() + other.drawOps[seqB][1][3];
            int ox2 = other.getX() + other.drawOps[seqB][1][2];
            int oy2 = other.getY() + other.drawOps[seqB][1][0];
            return !(ox1 == ox2 && oy1 == oy2) && !(cx1 == cx2 && cy1 == cy2) && ox1 < cx2 && oy1 < cy2 && ox2 > cx1 && oy2 > cy1;
        }
        return false;
    }

    /**
     * Takes world position from the parent plus an offset, with no camera adjustment.
     */
    public final void placeAt(Sprite parent, int x, int y) {
        posX = parent.posX + x;
        posY = parent.posY + y;
    }

    /**
     * Like placeAt, but leaves posY unchanged.
     */
    public final void attachTo(Sprite parent, int x) {
        this.posX = parent.posX + x;
    }

    /**
     * Reverses motion once velocity falls below one acceleration step. With velX 300, accelX -50
     * and factor 6, velX reaches 0 after six updates, then becomes -300 with accelX 50 and swings
     * back. Only sprites that are on screen reverse.
     */
    public final void move() {
        if (!onScreen) return;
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
     * Clears both bounce factors so move no longer reverses; motion continues under the current
     * acceleration.
     */
    public final void flip() {
        bounceFactorX = 0;
        bounceFactorY = 0;
    }
}
