/*
 * Checks DrawUtil and Sprite directly on a 240 by 320 off-screen image used as the screen, with
 * one headless game started for the whole class and stopped after it. The clip and mirror tests
 * read back clip fields or pixels. The sprite tests build each Sprite from raw data through
 * sprite(), draw it once, then call hits, touches, move, flip, isAnimDone or animate and assert
 * the fields they change.
 */
import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** DrawUtil's clipping and mirroring, and Sprite's collisions, bounce and loop counting. */
class DrawingTest {

    private static GameHost game;

    private static Graphics screen;

    @BeforeAll
    static void startHost() {
        game = GameHost.start("memory");
        screen = Image.createImage(240, 320).getGraphics();
    }

    @AfterAll
    static void stopHost() {
        game.stop();
    }

    @Test
    void clipIsTrimmedToTheScreen() {
        // The origin moves to 0, 0 while the right and bottom edges stay at -10 + 30 = 20 and -5 +
        // 20 = 15.
        DrawUtil.clipToScreen(screen, -10, -5, 30, 20);
        assertArrayEquals(new int[] {0, 0, 20, 15}, clip(screen));
        // 230 + 30 and 310 + 20 pass 240 and 320, so width and height are cut to 10 each.
        DrawUtil.clipToScreen(screen, 230, 310, 30, 20);
        assertArrayEquals(new int[] {230, 310, 10, 10}, clip(screen));
    }

    private static int[] clip(Graphics g) {
        return new int[] {g.getClipX(), g.getClipY(), g.getClipWidth(), g.getClipHeight()};
    }

    @Test
    void mirroredRegionsComeFromTheOppositeSide() {
        int[] row = {0xFF0000FF, 0xFF00FF00, 0xFFFF0000, 0xFFFFFFFF};
        // The region is pixels 1 and 2; 0x2000 reads it right to left, giving row[2] then row[1],
        // 0x4000 does the same down a one-pixel-wide column, and transform 0 keeps the order.
        assertArrayEquals(new int[] {row[2], row[1]}, drawn(Image.createRGBImage(row, 4, 1, false), 0x2000, 2, 1));
        assertArrayEquals(new int[] {row[2], row[1]}, drawn(Image.createRGBImage(row, 1, 4, false), 0x4000, 1, 2));
        assertArrayEquals(new int[] {row[1], row[2]}, drawn(Image.createRGBImage(row, 4, 1, false), 0, 2, 1));
    }

    /** Draws the region at offset 1 of the source, w by h, into a fresh image and reads it back. */
    private static int[] drawn(Image source, int transform, int w, int h) {
        Image target = Image.createImage(w, h);
        // The offset of 1 applies only along a side longer than one pixel, so the two-pixel region
        // always fits inside the four-pixel source.
        int srcX = w > 1 ? 1 : 0;
        int srcY = h > 1 ? 1 : 0;
        DrawUtil.drawRegion(target.getGraphics(), source, srcX, srcY, w, h, transform, 0, 0);
        int[] pixels = new int[w * h];
        target.getRGB(pixels, 0, w, 0, 0, w, h);
        return pixels;
    }

    /** A sprite of no listed kind, with one part list holding the two given boxes. */
    private static Sprite sprite(int x, int y, byte[] box0, byte[] box1, int frames, short... motion) {
        short[] data = new short[4 + motion.length];
        data[1] = 99;
        data[2] = (short) x;
        data[3] = (short) y;
        System.arraycopy(motion, 0, data, 4, motion.length);
        Sprite s = new Sprite(data);
        s.image = Image.createImage(1, 1);
        s.spriteRects = new short[][] {{1, 1, 0, 0}};
        // One part list holding box 0, box 1 and an all-zero third entry.
        s.drawOps = new byte[][][] {{box0, box1, {0, 0, 0, 0}}};
        s.sequences = new byte[][] {new byte[frames]};
        s.draw(screen);
        return s;
    }

    private static byte[] box(int left, int top, int right, int bottom) {
        // Stored as bottom, left, right, top, so box(-10, -10, 10, 10) becomes {10, -10, 10, -10}.
        return new byte[] {(byte) bottom, (byte) left, (byte) right, (byte) top};
    }

    @Test
    void collisionsMeetBox1AgainstBox0AndNeverWhenAbsentTouchingOrHidden() {
        // a's box 1 spans x 40 to 60 and b's box 0 spans 50 to 70, so they overlap; edge's box 0
        // spans 60 to 80 and meets a's only at 60, which hits does not count.
        byte[] big = box(-10, -10, 10, 10);
        byte[] none = box(0, 0, 0, 0);
        Sprite a = sprite(50, 50, none, big, 1);
        Sprite b = sprite(60, 50, big, none, 1);
        assertTrue(a.hits(b));
        assertFalse(a.touches(b), "a has no box 0 and b no box 1");
        assertTrue(b.touches(a));
        Sprite edge = sprite(70, 50, big, none, 1);
        assertFalse(a.hits(edge), "edges that only touch");
        b.visible = false;
        b.draw(screen);
        assertFalse(a.hits(b));
    }

    @Test
    void bounceReversesOnceSpeedFallsBelowAStepUntilFlipped() {
        Sprite s = sprite(50, 50, box(0, 0, 0, 0), box(0, 0, 0, 0), 1, (short) 300, (short) 0, (short) -20, (short) 0);
        for (int i = 0; i < 13; i++) {
            s.draw(screen);
            s.move();
        }
        // Thirteen moves leave velX at 20, one step of accelX; the next move reverses it to -300
        // and turns accelX to +20.
        assertEquals(20, s.velX);
        assertEquals(-20, s.accelX);
        s.draw(screen);
        s.move();
        assertEquals(-300, s.velX);
        assertEquals(20, s.accelX);
        s.flip();
        for (int i = 0; i < 20; i++) {
            s.draw(screen);
            s.move();
        }
        // After flip, twenty moves of +20 take velX from -300 to -300 + 20 * 20 = 100 with no
        // reversal.
        assertEquals(100, s.velX, "flipped: no more reversals");
    }

    @Test
    void loopsAreCountedPerPassOfTheSequence() {
        Sprite counted = sprite(50, 50, box(0, 0, 0, 0), box(0, 0, 0, 0), 3);
        boolean[] done = new boolean[6];
        for (int i = 0; i < 6; i++) {
            // Three frames per pass, so two passes take six calls, and only the sixth returns
            // true.
            done[i] = counted.isAnimDone(2);
        }
        assertArrayEquals(new boolean[] {false, false, false, false, false, true}, done);
        assertTrue(counted.visible);
        Sprite once = sprite(50, 50, box(0, 0, 0, 0), box(0, 0, 0, 0), 3);
        for (int i = 0; i < 5; i++) {
            once.animate(2);
        }
        assertTrue(once.visible);
        once.animate(2);
        // The sixth animate(2), unlike the sixth isAnimDone(2), hides the sprite and puts frame
        // back to 0.
        assertFalse(once.visible, "hidden after its passes");
        assertEquals(0, once.frame);
    }
}
