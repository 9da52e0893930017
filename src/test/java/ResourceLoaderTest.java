/*
 * Checks ResourceLoader's decoding on resource files written to a temporary folder that the host
 * puts ahead of target/classes, so the loader reads them instead of the game's own. One game is
 * started for the class and paused at the music prompt, and each test calls a static loader method
 * by reflection and reads back the static field it fills. The pause is lifted before stop, which
 * waits for the game loop to destroy the MIDlet.
 */
import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;

import javax.imageio.ImageIO;
import javax.microedition.lcdui.Image;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** ResourceLoader's decoding, on files placed ahead of the game's own on the host's class path. */
class ResourceLoaderTest {

    @TempDir
    static Path files;

    private static GameHost game;

    @BeforeAll
    static void startGame() throws IOException {
        Files.createDirectories(files.resolve("enemy"));
        Files.createDirectories(files.resolve("map"));
        // one rect, one part list, two run-length sequences (the second of odd length)
        Files.write(files.resolve("enemy/qs_elf.hy"), new byte[] {1, 16, 16, 0, 0, 1, 1, 10, -10, 10, -10,
                2, 4, 3, 2, 7, 9, 5, 1, 2, 5, 6, 99});
        // Scene 3's map and the tutorial's map both start with a count byte of 4, one followed by
        // 260 rows and the other by 4.
        Files.write(files.resolve("map/enemy3.hy"), map(4, 260));
        Files.write(files.resolve("map/enemy0.hy"), map(4, 4));
        Files.write(files.resolve("song.mid"), new byte[] {0, 0, 0, 3, 'a', 'b', 'c', 'd'});
        Files.write(files.resolve("logo.png"), packed(png(3, 2)));
        game = GameHost.start("memory", files.toString());
        game.waitScene(16, 20_000);
        // Pausing keeps the game loop from changing currentScene between the tests' own sets and
        // calls.
        game.set("paused", true);
    }

    @AfterAll
    static void stopGame() {
        game.set("paused", false);
        game.stop();
    }

    /**
     * Each row is a byte 4, a byte 200, the row index modulo 256, the short -300 and the index as
     * a short, seven bytes in all.
     */
    private static byte[] map(int countByte, int rows) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        out.writeByte(countByte);
        for (int i = 0; i < rows; i++) {
            out.writeByte(4);
            out.writeByte(200);
            out.writeByte(i % 256);
            out.writeShort(-300);
            out.writeShort(i);
        }
        return bytes.toByteArray();
    }

    private static byte[] png(int width, int height) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        ImageIO.write(new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB), "png", bytes);
        return bytes.toByteArray();
    }

    /**
     * Writes the PNG's length as a short, then its bytes 16 to 23 (the IHDR width and height) each
     * lowered by a fixed delta, then bytes 24 onward without the last 12 (the IEND chunk);
     * loadPackedImage has to rebuild the missing parts for the 3 by 2 size to come back.
     */
    private static byte[] packed(byte[] png) throws IOException {
        int[] deltas = {1, 0, 2, 7, 1, 9, 8, 2};
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        out.writeShort(png.length);
        for (int i = 0; i < 8; i++) {
            out.writeByte(png[16 + i] - deltas[i]);
        }
        out.write(png, 24, png.length - 36);
        return bytes.toByteArray();
    }

    @Test
    void sequencesAreRunLengthDecoded() {
        game.call("ResourceLoader", "loadEnemyGroup", (byte) 8);
        byte[][] sequences = (byte[][]) game.field("ResourceLoader", "qsElfData");
        assertArrayEquals(new byte[] {7, 7, 7, 9, 9}, sequences[0]);
        assertArrayEquals(new byte[] {5, 6, 6}, sequences[1], "the odd last byte is neither count nor value");
        assertArrayEquals(new byte[] {10, -10, 10, -10}, ((byte[][][]) game.field("ResourceLoader", "qsElfParts"))[0][0]);
    }

    @Test
    void aMapCountUnder100Reads256MoreExceptInTheTutorial() {
        game.set("currentScene", (byte) 3);
        game.call("ResourceLoader", "loadLevelObjects");
        short[][] rows = (short[][]) game.field("ResourceLoader", "enemySpawns");
        // The count 4 is under 100, so 256 more rows are read: 4 + 256 = 260.
        assertEquals(260, rows.length);
        // Row 259 holds 200 read back as unsigned, 259 % 256 = 3, -300, and 259; the leading byte
        // 4 of each row is not kept.
        assertArrayEquals(new short[] {200, 3, -300, 259}, rows[259]);
        game.set("currentScene", (byte) 0);
        game.call("ResourceLoader", "loadLevelObjects");
        // In scene 0 the same count of 4 is read as it stands.
        assertEquals(4, ((short[][]) game.field("ResourceLoader", "enemySpawns")).length);
    }

    @Test
    void bytesAreReadAfterTheirLength() {
        // The four-byte length 3 limits the read to "abc", leaving the trailing 'd' out.
        assertArrayEquals(new byte[] {'a', 'b', 'c'}, (byte[]) game.call("ResourceLoader", "readBytes", "song.mid"));
    }

    @Test
    void aPackedImageIsRebuiltIntoItsPng() {
        Image image = (Image) game.call("ResourceLoader", "loadPackedImage", "logo.png");
        assertEquals(3, image.getWidth());
        assertEquals(2, image.getHeight());
    }
}
