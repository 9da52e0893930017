/*
 * Loads the game's binary resources into static arrays that the rest of the program reads
 * directly. Sprite groups come from "/enemy/<name>.hy" files, and each file yields frame
 * rectangles, part blocks and run-length-decoded sequences. These are stored in the
 * Rects/Parts/Data triple that the group index selects. Spawn tables come either from
 * "/map/enemyN.hy" or from inline tables, chosen by FeverCanvas.currentScene, so the scene must be
 * set before loadLevelEnemies or loadLevelObjects runs; unloadAll and unloadStartScreen release
 * the arrays again. The class also reads length-prefixed byte files and rebuilds PNG images from
 * packed files by restoring the fixed header and trailer bytes.
 */
import java.io.DataInputStream;
import java.io.InputStream;

import javax.microedition.lcdui.Image;

public final class ResourceLoader {

    /**
     * 精灵图集名称（与资源文件对应）
     */
    public static final String[] spriteNames = {
            "bear", "fire", "item_s", "coin", "item",
            "ui", "spark", "popo", "qs_elf", "button",
            "bazhuayu", "beike", "dianyu", "qiguyu", "man",
            "woman", "haicao", "qiguyu_gold", "boss1", "baobazhuayu", "baozha", "boss2"
    };

    /**
     * Each sprite group has three arrays: Data holds decoded sequences, Rects holds four-value
     * frame rectangles, and Parts holds per-entry lists of four-byte blocks; all three stay null
     * until loadEnemyGroup fills them.
     */
    public static byte[][] bearData;
    public static short[][] bearRects;
    public static byte[][][] bearParts;
    public static byte[][] fireData;
    public static short[][] fireRects;
    public static byte[][][] fireParts;
    public static byte[][] uiData;
    public static short[][] uiRects;
    public static byte[][][] uiParts;
    public static byte[][] sparkData;
    public static short[][] sparkRects;
    public static byte[][][] sparkParts;
    public static byte[][] popoData;
    public static short[][] popoRects;
    public static byte[][][] popoParts;
    public static byte[][] itemSData;
    public static short[][] itemSRects;
    public static byte[][][] itemSParts;
    public static byte[][] coinData;
    public static short[][] coinRects;
    public static byte[][][] coinParts;
    public static byte[][] itemData;
    public static short[][] itemRects;
    public static byte[][][] itemParts;

    public static byte[][] qiguyuData;
    public static short[][] qiguyuRects;
    public static byte[][][] qiguyuParts;
    public static byte[][] bazhuayuData;
    public static short[][] bazhuayuRects;
    public static byte[][][] bazhuayuParts;
    public static byte[][] beikeData;
    public static short[][] beikeRects;
    public static byte[][][] beikeParts;
    public static byte[][] dianyuData;
    public static short[][] dianyuRects;
    public static byte[][][] dianyuParts;
    public static byte[][] qsElfData;
    public static short[][] qsElfRects;
    public static byte[][][] qsElfParts;

    public static byte[][] manData;
    public static short[][] manRects;
    public static byte[][][] manParts;
    public static byte[][] womanData;
    public static short[][] womanRects;
    public static byte[][][] womanParts;

    public static byte[][] haicaoData;
    public static short[][] haicaoRects;
    public static byte[][][] haicaoParts;
    public static byte[][] qiguyuGoldData;
    public static short[][] qiguyuGoldRects;
    public static byte[][][] qiguyuGoldParts;

    public static byte[][] buttonData;
    public static short[][] buttonRects;
    public static byte[][][] buttonParts;
    public static byte[][] boss1Data;
    public static short[][] boss1Rects;
    public static byte[][][] boss1Parts;
    public static byte[][] baobazhuayuData;
    public static short[][] baobazhuayuRects;
    public static byte[][][] baobazhuayuParts;
    public static byte[][] baozhaData;
    public static short[][] baozhaRects;
    public static byte[][][] baozhaParts;

    /**
     * Rows in these tables vary in length; enemySpawns rows read from a file begin with two
     * unsigned-byte values followed by signed shorts.
     */
    public static short[][] staticObjects;
    public static short[][] enemySpawns;


    /**
     * Sets every sprite triple and both object tables to null so their memory can be reclaimed;
     * every field must be loaded again before it is used, and System.gc is only a hint to the VM.
     */
    public static void unloadAll() {
        bearData = null;
        bearRects = null;
        bearParts = null;
        fireData = null;
        fireRects = null;
        fireParts = null;
        uiData = null;
        uiRects = null;
        uiParts = null;
        popoData = null;
        popoRects = null;
        popoParts = null;

        sparkData = null;
        sparkRects = null;
        sparkParts = null;
        itemSData = null;
        itemSRects = null;
        itemSParts = null;
        coinData = null;
        coinRects = null;
        coinParts = null;
        itemData = null;
        itemRects = null;

        itemParts = null;
        qiguyuData = null;
        qiguyuRects = null;
        qiguyuParts = null;
        bazhuayuData = null;
        bazhuayuRects = null;
        bazhuayuParts = null;
        beikeData = null;
        beikeRects = null;
        beikeParts = null;
        dianyuData = null;
        dianyuRects = null;
        dianyuParts = null;

        qsElfData = null;
        qsElfRects = null;
        qsElfParts = null;
        manData = null;
        manRects = null;
        manParts = null;
        womanData = null;
        womanRects = null;
        womanParts = null;

        haicaoData = null;
        haicaoRects = null;
        haicaoParts = null;
        qiguyuGoldData = null;
        qiguyuGoldRects = null;
        qiguyuGoldParts = null;

        buttonData = null;
        buttonRects = null;
        buttonParts = null;
        boss1Data = null;
        boss1Rects = null;
        boss1Parts = null;
        baobazhuayuData = null;
        baobazhuayuRects = null;
        baobazhuayuParts = null;
        baozhaData = null;

        baozhaRects = null;
        baozhaParts = null;
        staticObjects = null;
        enemySpawns = null;

        System.gc();
    }

    /**
     * Fills groups 0 and 1 (bear and fire) and sets a fixed two-row static object table for the
     * start screen.
     */
    public static void loadStartScreen() {
        loadEnemyGroup((byte) 0);
        loadEnemyGroup((byte) 1);
        staticObjects = new short[][]{
                {6, 0, 280, 136, -2000, 0, 0, 0},
                {0, 1, 280, 136, -2000, 0, 0, 0}
        };
    }

    /**
     * Releases only bear, fire and staticObjects; any other groups that were loaded earlier stay
     * in memory.
     */
    public static void unloadStartScreen() {
        bearData = null;
        bearRects = null;
        bearParts = null;
        fireData = null;
        fireRects = null;
        fireParts = null;
        staticObjects = null;
    }

    /**
     * Scenes 11 and 23 load the first nine groups plus their boss groups, while every other scene
     * loads groups 0 to 17 and no boss group.
     */
    public static void loadLevelEnemies() {
        if (FeverCanvas.currentScene == 11 || FeverCanvas.currentScene == 23) {
            for (byte i = 0; i < 9; ++i) {
                loadEnemyGroup(i);
            }
            if (FeverCanvas.currentScene == 11) {
                for (byte i = 18; i < 21; ++i) {
                    loadEnemyGroup(i);
                }
            } else {
                // Group 21 reads boss2.hy but lands in the boss1 fields, so whatever draws boss1
                // draws this data in scene 23.
                loadEnemyGroup((byte) 21);
            }
        } else {
            for (byte i = 0; i < 18; ++i) {
                loadEnemyGroup(i);
            }
        }
    }

    /**
     * Chooses the spawn table by scene, then sets an eleven-row static object table that is the
     * same for every scene.
     */
    public static void loadLevelObjects() {
        if (FeverCanvas.currentScene == 11) {
            // Scenes 11 and 23 use inline tables, so no map file is read for them.
            enemySpawns = new short[][]{
                    {0, 18, -30, 180},
                    {0, 19, 0, 0},
                    {0, 20, 0, 0},
                    {5, 4, 0, 0, 0, 180, 0, -20}
            };
        } else if (FeverCanvas.currentScene == 23) {
            enemySpawns = new short[][]{
                    {0, 21, -30, 180},
                    {5, 4, 0, 0, 0, 180, 0, -20}
            };
        } else {
            // A missing file gives null here; a read that fails partway gives an array whose
            // remaining rows are null.
            enemySpawns = loadEnemySpawns(FeverCanvas.currentScene);
        }

        staticObjects = new short[][]{
                {11, 0, 0, 0},
                {0, 5, 0, 0},
                {6, 5, 0, 0},
                {4, 5, 0, 0},
                {0, 1, 0, 0},
                {0, 2, 0, 0},
                {0, 6, 0, 0},
                {0, 9, 0, 0},
                {0, 7, 0, 0},
                {0, 8, 0, 0},
                {5, 5, 0, 0}
        };
    }

    /**
     * 加载敌人
     */
    private static void loadEnemyGroup(byte enemyIndex) {
        // Reads the sections in a fixed order (rectangles, blocks, sequences), with every count an
        // unsigned byte, so each section holds at most 255 entries. Any exception, including a
        // missing file, is swallowed and leaves the group's fields unchanged.
        try {
            String resourcePath = "/enemy/" + spriteNames[enemyIndex] + ".hy";
            DataInputStream dis = new DataInputStream(
                    resourcePath.getClass().getResourceAsStream(resourcePath));

            // 读取帧矩形数据
            short[][] frameRects = new short[dis.readUnsignedByte()][4];
            for (int i = 0; i < frameRects.length; ++i) {
                for (int j = 0; j < 4; ++j) {
                    // Rectangle values are unsigned bytes, so each lies in 0–255.
                    frameRects[i][j] = (short) dis.readUnsignedByte();
                }
            }

            // 读取图块数据
            byte[][][] blockData = new byte[dis.readUnsignedByte()][][];
            for (int i = 0; i < blockData.length; ++i) {
                int blockCount = dis.readUnsignedByte();
                blockData[i] = new byte[blockCount][4];
                for (int j = 0; j < blockCount; ++j) {
                    for (int k = 0; k < 4; ++k) {
                        // Block bytes stay signed, in the range -128 to 127.
                        blockData[i][j][k] = dis.readByte();
                    }
                }
            }

            // 读取游程编码的数据
            byte[][] sequences = new byte[dis.readUnsignedByte()][];
            for (int i = 0; i < sequences.length; ++i) {
                // The first half of each encoded sequence holds run lengths and the second half
                // holds the matching values: {2,3,7,9} gives totalLength 5 and decodes to
                // {7,7,9,9,9}. With an odd length the last byte is never used.
                byte[] encodedData = new byte[dis.readUnsignedByte()];
                int totalLength = 0;
                for (int j = 0; j < encodedData.length; ++j) {
                    encodedData[j] = dis.readByte();
                    // 计算总长度（仅统计前半部分游程编码）
                    if (j < (encodedData.length >> 1)) {
                        // Counts are read as signed bytes, so a single run can hold at most 127
                        // copies.
                        totalLength += encodedData[j];
                    }
                }
                sequences[i] = new byte[totalLength];

                // 游程解码
                int dataIndex = 0;
                for (int j = 0; j < (encodedData.length >> 1); ++j) {
                    for (int k = 0; k < encodedData[j]; ++k) {
                        sequences[i][dataIndex++] = encodedData[(encodedData.length >> 1) + j];
                    }
                }
            }

            // 赋值到对应的精灵数组
            switch (enemyIndex) {
                case 0:
                    bearRects = frameRects;
                    bearParts = blockData;
                    bearData = sequences;
                    break;


                case 1:
                    fireRects = frameRects;
                    fireParts = blockData;
                    fireData = sequences;
                    break;

                case 2:
                    itemSRects = frameRects;
                    itemSParts = blockData;
                    itemSData = sequences;
                    break;

                case 3:
                    coinRects = frameRects;
                    coinParts = blockData;
                    coinData = sequences;
                    break;

                case 4:
                    itemRects = frameRects;
                    itemParts = blockData;
                    itemData = sequences;
                    break;

                case 5:
                    uiRects = frameRects;
                    uiParts = blockData;
                    uiData = sequences;
                    break;

                case 6:
                    sparkRects = frameRects;
                    sparkParts = blockData;
                    sparkData = sequences;
                    break;

                case 7:
                    popoRects = frameRects;
                    popoParts = blockData;
                    popoData = sequences;
                    break;

                case 8:
                    qsElfRects = frameRects;
                    qsElfParts = blockData;
                    qsElfData = sequences;
                    break;

                case 9:
                    buttonRects = frameRects;
                    buttonParts = blockData;
                    buttonData = sequences;
                    break;

                case 10:
                    bazhuayuRects = frameRects;
                    bazhuayuParts = blockData;
                    bazhuayuData = sequences;
                    break;

                case 11:
                    beikeRects = frameRects;
                    beikeParts = blockData;
                    beikeData = sequences;
                    break;

                case 12:
                    dianyuRects = frameRects;
                    dianyuParts = blockData;
                    dianyuData = sequences;
                    break;

                case 13:
                    qiguyuRects = frameRects;
                    qiguyuParts = blockData;
                    qiguyuData = sequences;
                    break;

                case 14:
                    manRects = frameRects;
                    manParts = blockData;
                    manData = sequences;
                    break;

                case 15:
                    womanRects = frameRects;
                    womanParts = blockData;
                    womanData = sequences;
                    break;

                case 16:
                    haicaoRects = frameRects;
                    haicaoParts = blockData;
                    haicaoData = sequences;
                    break;

                case 17:
                    qiguyuGoldRects = frameRects;
                    qiguyuGoldParts = blockData;
                    qiguyuGoldData = sequences;
                    break;

                case 18:
                case 21:
                    boss1Rects = frameRects;
                    boss1Parts = blockData;
                    boss1Data = sequences;
                    break;

                case 19:
                    baobazhuayuRects = frameRects;
                    baobazhuayuParts = blockData;
                    baobazhuayuData = sequences;
                    break;

                case 20:
                    baozhaRects = frameRects;
                    baozhaParts = blockData;
                    baozhaData = sequences;
                    break;

            }

            // The stream is closed only when every read succeeds.
            dis.close();
            System.gc();
        } catch (Exception e) {
        }
    }

    /**
     * 加载关卡敌人生成配置
     */
    private static short[][] loadEnemySpawns(int levelIndex) {
        // Returns null when the file cannot be opened.
        short[][] spawnData = null;
        try {
            String resourcePath = "/map/enemy" + levelIndex + ".hy";
            DataInputStream dis = new DataInputStream(
                    resourcePath.getClass().getResourceAsStream(resourcePath));

            int spawnCount = dis.readUnsignedByte();
            // 数量超出一个字节时补上256
            if (spawnCount < 100 && levelIndex != 0 && levelIndex != 11 && levelIndex != 23) {
                spawnCount += 256;
            }
            spawnData = new short[spawnCount][];

            for (int i = 0; i < spawnCount; ++i) {
                // Each row has its own parameter count, which sets the row's length.
                int spawnParams = dis.readUnsignedByte();
                spawnData[i] = new short[spawnParams];
                for (int j = 0; j < spawnParams; ++j) {
                    // 前2个参数为无符号字节，其余为有符号短整型
                    if (j < 2) {
                        spawnData[i][j] = (short) dis.readUnsignedByte();
                    } else {
                        // readShort reads two bytes as a signed big-endian value.
                        spawnData[i][j] = dis.readShort();
                    }
                }
            }

            dis.close();
            System.gc();
        } catch (Exception e) {
        }

        return spawnData;
    }

    /**
     * The file starts with a four-byte big-endian length followed by the data, so bytes 00 00 01
     * 02 give a 258-byte array. A missing file returns null; if the stream ends early, the array
     * is still returned, partly filled.
     */
    public static byte[] readBytes(String filename) {
        byte[] data = null;
        try {
            InputStream is = filename.getClass().getResourceAsStream("/" + filename);
            int b1 = is.read();
            int b2 = is.read();
            int b3 = is.read();
            int b4 = is.read();

            int dataLen = (b1 & 255) << 24 | (b2 & 255) << 16 | (b3 & 255) << 8 | b4 & 255;

            data = new byte[dataLen];
            new DataInputStream(is).readFully(data);
            is.close();
            System.gc();
        } catch (Exception e) {
        }
        return data;
    }

    /**
     * The standard PNG signature, followed by the IHDR chunk's length (13) and type: the first 16
     * bytes of every PNG file.
     */
    private static byte[] pngHeader = {
            //前8字节png固定值
            (byte) 0x89, 0x50, 0x4E, 0x47, 0x0D, 0x0A, 0x1A, 0x0A,
            //前4个字节是IHDR数据块的长度
            0x00, 0x00, 0x00, 0x0D,
            //后4个字节的意义是IHDR表示以下数据为IHDR数据
            0x49, 0x48, 0x44, 0x52
    };

    /**
     * The IEND chunk, made of a zero length, its type and its fixed CRC: the last 12 bytes of
     * every PNG file.
     */
    private static byte[] pngTrailer = {
            //结尾标志
            0x00, 0x00, 0x00, 0x00,
            0x49, 0x45, 0x4E, 0x44,
            (byte) 0xAE, 0x42, 0x60, (byte) 0x82
    };

    /**
     * Added byte by byte to the eight stored bytes that fill positions 16–23, which in a PNG hold
     * the IHDR width and height.
     */
    private static byte[] pngHeaderDeltas = {
            //加到IHDR数据前8字节上的偏移量
            0x01, 0x00, 0x02, 0x07, 0x01, 0x09, 0x08, 0x02
    };

    /**
     * A packed file holds the full PNG length as a short, then 8 bytes for positions 16–23, then
     * everything up to the trailer; the 16 header bytes and 12 trailer bytes are not stored. For a
     * length of 100 the file supplies 8 + 64 bytes after the length. Any failure returns null.
     */
    public static Image loadPackedImage(String filename) {
        try {
            DataInputStream dis = new DataInputStream(
                    filename.getClass().getResourceAsStream("/" + filename));

            // The length is a signed short, so it is at most 32767; a negative value throws, which
            // is caught and gives null.
            byte[] pngBytes = new byte[dis.readShort()];
            for (int i = 0; i < pngBytes.length; ++i) {
                if (i < 16) {
                    pngBytes[i] = pngHeader[i];
                } else if (i < 24) {
                    pngBytes[i] = (byte) (dis.readByte() + pngHeaderDeltas[i - 16]);
                } else if (i >= pngBytes.length - 12) {
                    pngBytes[i] = pngTrailer[i - (pngBytes.length - 12)];
                } else {
                    pngBytes[i] = dis.readByte();
                }
            }

            dis.close();
            System.gc();
            // Data that does not decode makes createImage throw, which ends in a null result.
            return Image.createImage(pngBytes, 0, pngBytes.length);
        } catch (Exception e) {
        }
        return null;
    }

    /**
     * Loads an ordinary image resource by absolute path and returns null when it is missing or
     * cannot be decoded.
     */
    public static Image loadImage(String filename) {
        Image img = null;
        try {
            img = Image.createImage("/" + filename);
        } catch (Exception e) {
        }
        return img;
    }

}
