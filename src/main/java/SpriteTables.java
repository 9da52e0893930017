/**
 * sceneInfo has 24 rows. The first and third columns of levelRequirements step through them in
 * blocks of six (0–5, 6–11, 12–17, 18–23), so the two tables must change together.
 */
public final class SpriteTables {
    public static final int[] menuItems = new int[]{0, 1, 2, 3, 4};

    public static final short[][] sceneInfo = new short[][]{
            {10, 0, 0, 0},
            {2, 1, 2, 3},
            {5, -60, -55, -50},
            {6, 8, 10, 12},
            {3, 80, 100, 120},
            {0, 0, 0, 0},
            {9, 0, 0, 0},
            {4, 8, 11, 14},
            {5, -60, -55, -50},
            {7, 6, 8, 10},
            {3, 80, 100, 120},
            {0, 0, 0, 0},
            {9, 0, 0, 0},
            {4, 8, 11, 14},
            {5, -60, -55, -50},
            {6, 8, 10, 12},
            {3, 160, 200, 240},
            {0, 0, 0, 0},
            {9, 0, 0, 0},
            {2, 1, 2, 3},
            {1, 100, 110, 120},
            {8, 7, 9, 11},
            {3, 80, 100, 120},
            {0, 0, 0, 0}
    };

    public static final short[][] levelRequirements = new short[][]{
            {0, 0, 5, 160},
            {6, 60, 11, 450},
            {12, 0, 17, 900},
            {18, 80, 23, 1400}
    };
}
