/*
 * Checks the rules behind the game's features by setting canvas fields directly and calling
 * FeverCanvas's methods by reflection, or by pressing keys with exact timing. Result checks pause
 * the game so the loop cannot change the fields between a set and the call that reads them. Every
 * test ends with the pause lifted and the game stopped.
 */
import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

/** The rules the jobs rest on: results and records, scene locks, and key edges. */
class RulesTest {

    private GameHost game;

    @AfterEach
    void stopGame() {
        if (game != null) {
            game.set("paused", false);
            game.stop();
        }
    }

    /**
     * Sets a result kind, scene, value and coin count, then scores it with computeResult.
     */
    private void result(int kind, int scene, int value, int coins) {
        game.set("resultKind", (byte) kind);
        game.set("currentScene", (byte) scene);
        game.set("resultValue", value);
        game.set("coinCount", coins);
        game.call("FeverCanvas", "computeResult");
    }

    @Test
    void resultsGiveStarsByThresholdPointsForCoinsAndCreditOnlyTheGain() {
        game = GameHost.toLevelSelect("memory");
        game.set("paused", true);
        result(2, 1, 2, 23);
        // Each threshold passed is worth 20, so a value of 2 gives 40, and 23 coins give 23 / 5 *
        // 2 = 8 points, for a total of 48.
        assertEquals(40, game.i("taskPoints"), "two of the thresholds 1, 2, 3");
        assertEquals(8, game.i("coinPoints"), "2 points per 5 coins");
        assertEquals(48, game.i("scoreSum"));
        // Value 3 scores 60 against the stored 40, crediting 20; 4 coins give 4 / 5 * 2 = 0, so
        // the total only rises to 68.
        result(2, 1, 3, 4);
        assertEquals(20, game.i("taskPointsGained"), "60 over the stored 40");
        assertEquals(0, game.i("coinPointsGained"));
        assertEquals(68, game.i("scoreSum"));
        result(2, 1, 0, 0);
        assertEquals(0, game.i("taskPoints"));
        assertEquals(68, game.i("scoreSum"), "a lower result keeps the stored best");
        assertEquals(3, ((short[]) game.get("taskScores"))[1]);

        game.set("resultKind", (byte) 5);
        game.set("currentScene", (byte) 2);
        // 52 * 16 ticks measure as -52, so a faster time gives a larger value.
        game.set("gameTick", 52 * 16);
        game.call("FeverCanvas", "measureResult");
        assertEquals(-52, game.i("resultValue"), "a shorter time is the larger value");
        assertEquals(40, game.i("taskPoints"));

        // Kind 9 scores 85 coins as 85 task points.
        result(9, 6, 85, 85);
        assertEquals(85, game.i("taskPoints"), "a bonus scene scores its coins");
        result(0, 5, 0, 0);
        assertEquals(6, game.i("currentScene"), "a won challenge moves on");
    }

    private boolean starts(int level, int scene) {
        while (game.i("currentLevel") < level) {
            game.press(GameHost.RIGHT);
        }
        while (game.i("currentScene") != scene) {
            game.press(GameHost.DOWN);
        }
        game.press(GameHost.SELECT);
        // Scene 15 is the one play() waits for first; any other sceneId means the scene refused to
        // start.
        return game.i("sceneId") == 15;
    }

    @Test
    void scenesOpenByLevelPointsAndCoinsOfTheSceneBefore() {
        game = GameHost.toLevelSelect("memory");
        assertEquals(false, starts(2, 7), "level 2 is not unlocked");
        game.set("unlockedLevel", (byte) 2);
        ((short[]) game.get("coinScores"))[5] = 59;
        assertEquals(false, starts(2, 6), "scene 6 needs 60 coins in scene 5");
        game.set("scoreSum", 449);
        assertEquals(false, starts(2, 11), "scene 11 needs 450 points");
        game.set("scoreSum", 450);
        assertEquals(true, starts(2, 11));
        game.stop();

        // A fresh game, because the first game's scoreSum of 450 would otherwise stay set.
        game = GameHost.toLevelSelect("memory");
        game.set("unlockedLevel", (byte) 2);
        ((short[]) game.get("coinScores"))[5] = 60;
        assertEquals(true, starts(2, 6));
    }

    @Test
    void keysCountOnceOnTheirFirstFrameAndNotAcrossScenes() {
        game = GameHost.toMenu("memory");
        game.set("paused", true);
        // Down and up both happen while the game is paused, so no frame ever sees the key held.
        game.down(GameHost.DOWN);
        game.up(GameHost.DOWN);
        game.set("paused", false);
        game.frames(3);
        assertEquals(1, game.i("menuSelection"), "a press released before the next frame is not seen");

        game.down(GameHost.DOWN);
        game.frames(5);
        game.up(GameHost.DOWN);
        // Held for five frames, the key still moves the selection only once, from 1 to 2.
        assertEquals(2, game.i("menuSelection"), "a held key moves once");

        game.press(GameHost.UP);
        // SELECT is still held on entering level select, yet the overlay stays at 0 after its
        // release, so the held key did not carry over into the new scene.
        game.down(GameHost.SELECT);
        game.waitScene(1, 2_000);
        game.frames(5);
        game.up(GameHost.SELECT);
        game.frames(2);
        assertEquals(0, game.i("helpOverlayState"), "the key that left the menu does not close the help");
    }
}
