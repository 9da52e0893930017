/*
 * Draws whole images and rectangular regions of an image onto a 240 by 320 screen. A region is
 * drawn by clipping to the destination rectangle, then drawing the entire image shifted so the
 * wanted source area lands inside the clip. Untransformed draws use plain Graphics, and any
 * non-zero transform goes through the Nokia DirectGraphics interface, which applies the flip.
 */
import com.nokia.mid.ui.DirectGraphics;
import com.nokia.mid.ui.DirectUtils;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class DrawUtil {

    // 0x2000 flips horizontally, 0x4000 flips vertically
    public static int directionFlags(boolean flipH, boolean flipV) {
        if (flipH) {
            return flipV ? 24576 : 8192;
        } else {
            return flipV ? 16384 : 0;
        }
    }

    /**
     * Restores the full-screen clip. The region draws below leave their own clip set, so later
     * drawing outside a region needs this first.
     */
    public static void resetClip(Graphics g) {
        g.setClip(0, 0, 240, 320);
    }

    public static void setClipRect(Graphics g, int x, int y, int w, int h) {
        g.setClip(x, y, w, h);
    }

    /**
     * Trims the rectangle to the screen before clipping; for example x -10 with w 50 becomes x 0
     * with w 40. A rectangle wholly off screen ends with zero or negative width or height.
     */
    public static void clipToScreen(Graphics g, int x, int y, int w, int h) {
        if (y < 0) {
            h += y;
            y = 0;
        }
        if (y + h > 320) {
            h = 320 - y;
        }
        if (x < 0) {
            w += x;
            x = 0;
        }
        if (x + w > 240) {
            w = 240 - x;
        }
        setClipRect(g, x, y, w, h);
    }

    public static void drawImageFlipped(Graphics g, Image img, int transform, int x, int y, int anchor) {
        if (transform == 0) {
            g.drawImage(img, x, y, anchor);
            return;
        }
        DirectGraphics dg = DirectUtils.getDirectGraphics(g);
        dg.drawImage(img, x, y, anchor, transform);
    }

    public static void drawRegion(Graphics g, Image img, int srcX, int srcY, int w, int h, int transform, int dstX, int dstY) {
        setClipRect(g, dstX, dstY, w, h);
        if (transform == 0) {
            // No transform: simple offset
            g.drawImage(img, dstX - srcX, dstY - srcY, 0);
            return;
        }
        // Apply mirror adjustments
        if ((transform & 0x2000) != 0) {
            srcX = img.getWidth() - srcX - w;
        }
        if ((transform & 0x4000) != 0) {
            srcY = img.getHeight() - srcY - h;
        }
        DirectGraphics dg = DirectUtils.getDirectGraphics(g);
        dg.drawImage(img, dstX - srcX, dstY - srcY, 0, transform);
    }

    public static void drawRegionClipped(Graphics g, Image img, int srcX, int srcY, int w, int h, int transform, int dstX, int dstY) {
        // Only the clip is trimmed. The image offset still uses the untrimmed destination, so
        // visible pixels stay where drawRegion would put them.
        clipToScreen(g, dstX, dstY, w, h);
        if (transform == 0) {
            g.drawImage(img, dstX - srcX, dstY - srcY, 0);
            return;
        }
        if ((transform & 0x2000) != 0) {
            srcX = img.getWidth() - srcX - w;
        }
        if ((transform & 0x4000) != 0) {
            srcY = img.getHeight() - srcY - h;
        }
        DirectGraphics dg = DirectUtils.getDirectGraphics(g);
        dg.drawImage(img, dstX - srcX, dstY - srcY, 0, transform);
    }
}
