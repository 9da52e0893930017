/*
 * Plays the game through GameHost as a user would, one test per feature: each test starts the
 * MIDlet, presses keys and waits on canvas fields such as sceneId, then asserts the fields that
 * feature changes. Scene numbers are compared as the game sets them; for example toMenu ends in
 * 12, level select is 1, and play() ends in 3. The game field holds whichever host a test started
 * last, and stopGame ends it after the test unless it is already destroyed.
 */
import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.util.Arrays;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

/** One test per job of the game, each played through the MIDlet as the host starts it. */
class GameJobsTest {

    private GameHost game;

    @AfterEach
    void stopGame() {
        // The menu-exit test leaves the MIDlet already destroyed, so stop is only called on a game
        // still running.
        if (game != null && !game.destroyed()) {
            game.stop();
        }
    }

    @Test
    void openingAnimationAndLoaderReachTheMusicPrompt() {
        game = GameHost.start("memory");
        game.waitScene(31, 5_000);
        game.waitScene(16, 10_000);
        // The loader's step count is 34 by the time the prompt shows, and the prompt is only
        // answered once scrollOffset reaches 14, as toMenu also waits.
        assertEquals(34, game.i("loadStep"));
        GameHost.waitFor(5_000, () -> game.i("scrollOffset") == 14);
    }

    @Test
    void musicPromptSelectTurnsSoundOnAndRightSoftKeyTurnsItOff() {
        game = GameHost.toMenu("memory");
        assertEquals(false, game.get("soundOn"));
        game.stop();
        // A second game repeats toMenu's steps but answers with SELECT, which turns sound on and
        // starts song 0.
        game = GameHost.start("memory");
        game.waitScene(16, 20_000);
        GameHost.waitFor(5_000, () -> game.i("scrollOffset") == 14);
        game.press(GameHost.SELECT);
        game.waitScene(12, 5_000);
        assertEquals(true, game.get("soundOn"));
        assertEquals(0, game.i("currentSongId"));
    }

    @Test
    void mainMenuMovesWrapsTogglesSoundAndExits() {
        game = GameHost.toMenu("memory");
        game.press(GameHost.UP);
        // The menu wraps: UP from item 1 lands on 5 and DOWN from 5 on 1.
        assertEquals(5, game.i("menuSelection"));
        game.press(GameHost.DOWN);
        assertEquals(1, game.i("menuSelection"));
        game.press(GameHost.DOWN);
        game.press(GameHost.SELECT);
        assertEquals(true, game.get("soundOn"));
        game.press(GameHost.SELECT);
        assertEquals(false, game.get("soundOn"));
        // From item 2, two UPs wrap to item 5; the key is only pushed down, since press would go
        // on waiting for frames after release while the game exits.
        game.press(GameHost.UP);
        game.press(GameHost.UP);
        game.down(GameHost.SELECT);
        GameHost.waitFor(5_000, game::destroyed);
    }

    @Test
    void helpAndAboutPagesWrapBothWaysAndGoBack() {
        game = GameHost.toMenu("memory");
        pages(3, 8, "introPageIndex", 8);
        pages(4, 9, "infoPageIndex", 4);
    }

    /** Opens the menu item, pages left from the first page to the last and back, and leaves. */
    private void pages(int item, int scene, String page, int last) {
        // Presses DOWN until the item is selected, relying on the menu's wrap to reach any item.
        while (game.i("menuSelection") != item) {
            game.press(GameHost.DOWN);
        }
        game.press(GameHost.SELECT);
        game.waitScene(scene, 2_000);
        // LEFT from the first page wraps to the last, 8 for help and 4 for about, and RIGHT wraps
        // back to 0.
        game.press(GameHost.LEFT);
        assertEquals(last, game.i(page));
        game.press(GameHost.RIGHT);
        assertEquals(0, game.i(page));
        game.press(GameHost.RIGHT_SOFT);
        game.waitScene(12, 2_000);
    }

    @Test
    void levelSelectRefusesALockedSceneAndStartsAnOpenOne() {
        game = GameHost.toMenu("memory");
        game.press(GameHost.SELECT);
        game.waitScene(1, 2_000);
        assertEquals(0, game.i("helpOverlayState"));
        game.press(GameHost.DOWN);
        // On first entry helpOverlayState is 0 and the overlay swallows DOWN; SELECT dismisses it,
        // setting -1.
        assertEquals(0, game.i("currentScene"), "the help overlay takes the first key");
        game.press(GameHost.SELECT);
        assertEquals(-1, game.i("helpOverlayState"));
        game.press(GameHost.RIGHT);
        // Level 2 opens on scene 6.
        assertEquals(2, game.i("currentLevel"));
        assertEquals(6, game.i("currentScene"));
        game.press(GameHost.SELECT);
        assertEquals(1, game.i("sceneId"), "level 2 is locked");
        game.press(GameHost.LEFT);
        game.press(GameHost.UP);
        assertEquals(5, game.i("currentScene"));
        game.press(GameHost.SELECT);
        assertEquals(1, game.i("sceneId"), "scene 5 needs 160 points");
        game.press(GameHost.DOWN);
        // Level 1's scenes run 0 to 5, so two DOWNs from 5 wrap through 0 to 1.
        game.press(GameHost.DOWN);
        game.play();
        assertEquals(1, game.i("currentScene"));
    }

    @Test
    void normalSceneCollectsCoinsAndEndsOnItsResult() {
        game = GameHost.toLevelSelect("memory");
        playSceneOneHoldingKey5();
        int coins = game.i("coinCount");
        assertTrue(coins > 50, "coins " + coins);
        assertEquals(2, game.i("resultKind"));
        assertEquals(3, game.i("resultValue"));
        assertEquals(60, game.i("taskPoints"));
        // Integer division: for example 123 coins give 123 / 5 * 2 = 48 points.
        assertEquals(coins / 5 * 2, game.i("coinPoints"));
    }

    @Test
    void tutorialShowsAPageAtItsTriggerAndTheKeyContinues() {
        game = GameHost.toLevelSelect("memory");
        game.play();
        game.waitScene(7, 20_000);
        assertEquals(0, game.i("tutorialStage"));
        assertEquals("<1/11>Press and", ((String[]) game.get("tutorialLines"))[0]);
        // The tutorial page takes key 5 only once scrollOffset reaches 16, and play resumes with
        // tutorialStage advanced to 1.
        GameHost.waitFor(5_000, () -> game.i("scrollOffset") >= 16);
        game.press(GameHost.KEY_5);
        game.waitScene(3, 2_000);
        assertEquals(1, game.i("tutorialStage"));
    }

    @Test
    void bossLosesHealthWhenItsShotIsSentBack() {
        game = GameHost.toLevelSelect("memory");
        // Unlocking level 2 and setting 450 points opens scene 11, reached by UP wrapping from
        // scene 6.
        game.set("unlockedLevel", (byte) 2);
        game.set("scoreSum", 450);
        game.press(GameHost.RIGHT);
        game.press(GameHost.UP);
        assertEquals(11, game.i("currentScene"));
        game.play();
        GameHost.waitFor(60_000, () -> game.i("remainingHealth") < 80);
        // The first drop below 80 lands on 64, a loss of 16.
        assertEquals(64, game.i("remainingHealth"));
    }

    @Test
    void pauseMenuResumesAndQuitsToLevelSelect() {
        game = GameHost.toLevelSelect("memory");
        game.press(GameHost.DOWN);
        game.play();
        GameHost.waitFor(10_000, () -> game.i("scrollDelta") == -2);
        game.press(GameHost.LEFT_SOFT);
        game.waitScene(5, 2_000);
        // Pausing sets scrollDelta to 0 and resuming restores -2.
        assertEquals(0, game.i("scrollDelta"));
        game.press(GameHost.SELECT);
        game.waitScene(3, 2_000);
        assertEquals(-2, game.i("scrollDelta"));
        game.press(GameHost.LEFT_SOFT);
        game.waitScene(5, 2_000);
        game.press(GameHost.DOWN);
        game.press(GameHost.DOWN);
        // The third pause entry quits: the game passes through scene 6 to level select and clears
        // player.
        game.press(GameHost.SELECT);
        game.waitScene(6, 2_000);
        game.waitScene(1, 5_000);
        assertEquals(null, game.get("player"));
    }

    @Test
    void savedResultIsReadBackByARestartedGame() {
        // The "file" store lives under this folder, so deleting it starts the test with no saved
        // data.
        File store = new File(System.getProperty("user.home"), ".microemulator");
        deleteTree(store);
        game = GameHost.toLevelSelect("file");
        playSceneOneHoldingKey5();
        // Copies are taken because the arrays belong to the game that is about to stop.
        short[] tasks = ((short[]) game.get("taskScores")).clone();
        short[] coins = ((short[]) game.get("coinScores")).clone();
        int points = game.i("scoreSum");
        game.stop();
        game = GameHost.toMenu("file");
        game.press(GameHost.SELECT);
        game.waitScene(1, 2_000);
        // After a restart the overlay state reads 1, not the 0 of a first run.
        assertEquals(1, game.i("helpOverlayState"), "the help overlay was dismissed for good");
        assertEquals(3, ((short[]) game.get("taskScores"))[1]);
        assertArrayEquals(tasks, (short[]) game.get("taskScores"));
        assertArrayEquals(coins, (short[]) game.get("coinScores"));
        assertEquals(points, game.i("scoreSum"));
    }

    @Test
    void losingTheLastLifeEndsTheSceneWithoutAResult() {
        game = GameHost.toLevelSelect("memory");
        game.press(GameHost.DOWN);
        game.play();
        game.set("lifeCount", 1);
        boolean[] result = new boolean[1];
        GameHost.waitFor(60_000, () -> {
            // Records whether scene 4 or 10 ever showed before scene 6 ends the play.
            result[0] |= game.i("sceneId") == 4 || game.i("sceneId") == 10;
            return game.i("sceneId") == 6;
        });
        game.waitScene(1, 5_000);
        assertFalse(result[0]);
        // Scene 1's entry stays -99 when no result is stored.
        assertEquals(-99, ((short[]) game.get("taskScores"))[1]);
    }

    /** Scene 1 swum in the top lane, holding key 5, to its result screen. */
    private void playSceneOneHoldingKey5() {
        game.press(GameHost.DOWN);
        game.play();
        // Key 5 is held down, never released, until the result screen (scene 4) appears.
        game.down(GameHost.KEY_5);
        game.waitScene(4, 120_000);
    }

    private static void deleteTree(File file) {
        // listFiles gives null for a file or a missing path, which ends the recursion; children
        // are deleted before their folder.
        File[] children = file.listFiles();
        if (children != null) {
            Arrays.stream(children).forEach(GameJobsTest::deleteTree);
        }
        file.delete();
    }
}
