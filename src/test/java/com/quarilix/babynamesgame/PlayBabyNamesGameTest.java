/*
 * Plays the game through Robolectric's ActivityController as a player would, sending touches and
 * back keys to the view and reading the outcome from the game data, the sounds and the text drawn
 * on a ShadowCanvas. start() must run before any helper, since it sets controller, view and data.
 * data comes from a Bundle that is never parcelled, so later asserts read the activity's own live
 * object without fetching it again. Grid coordinates are derived from the view size, with a block
 * one eighth of the view width.
 */
package com.quarilix.babynamesgame;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.Parcel;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.ViewGroup;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowCanvas;
import org.robolectric.shadows.ShadowMediaPlayer;

/** Plays the game through PlayBabyNamesGame as a player would: touches in, state and drawn text out. */
@RunWith(RobolectricTestRunner.class)
public class PlayBabyNamesGameTest {
    private ActivityController<PlayBabyNamesGame> controller;
    private BabyNamesGameView view;
    private BabyNamesGameData data;

    @Before
    public void setUp() {
        // Gives every data source an empty MediaInfo, so the players that the view creates can be
        // prepared and started under the shadow.
        ShadowMediaPlayer.setMediaInfoProvider(dataSource -> new ShadowMediaPlayer.MediaInfo());
    }

    @Test
    public void startOpensANewFourByFourLevelAndBackLeaves() {
        // A fresh test environment has no stored preferences, so the defaults apply: sound,
        // effects and starter block are all on.
        String texts = start(null);
        assertEquals(4, data.gridSize);
        assertEquals(0, data.curScore);
        assertTrue(texts.contains("4 Letter Names"));
        // The names must already be in sorted order; sorting a copy must leave the list unchanged.
        List<String> sorted = new ArrayList<String>(data.words);
        Collections.sort(sorted);
        assertEquals(sorted, data.words);
        for (String word : data.words) {
            assertEquals(4, word.length());
            assertTrue(texts.contains(word));
        }
        assertEquals(1, placedLetters()); //The starter block
        assertTrue(view.mediaPlayer.isPlaying());
        assertTrue(view.mediaPlayer.isLooping());

        // The back key is sent as a down and an up, which reaches onBackPressed; gameOver is
        // false, so no new activity starts and the music is stopped and released.
        controller.get().dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        controller.get().dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        assertTrue(controller.get().isFinishing());
        assertNull(shadowOf(controller.get()).getNextStartedActivity());
        assertNull(view.mediaPlayer);
    }

    @Test
    public void rightLetterScoresAndCompletesAName() {
        start(null);
        int drops = 0;
        // Each right drop must use up exactly one remaining letter, and the loop stops once the
        // first name is completed.
        while (data.foundWords.isEmpty()) {
            int remaining = data.remainingChars.size();
            placeRight();
            drops++;
            assertEquals(remaining - 1, data.remainingChars.size());
        }
        // Each right drop scores 100, so three drops give 300.
        assertEquals(100 * drops, data.curScore);
        assertTrue(data.words.containsAll(data.foundWords));
        // The placed sound is an array of players, and any one of them playing counts.
        assertTrue(isPlaying(view.sound_block_placed));
    }

    @Test
    public void misplacedLetterCostsAndTurnsTheScoreRed() throws Exception {
        start(null);
        // The cell is empty and matches neither solution grid, so this drop is a miss.
        int[] cell = wrongCell();
        char letter = data.curChar;
        drop(gridX(cell[1]), gridY(cell[0]));
        // A miss costs 111 and leaves the square empty.
        assertEquals(-111, data.curScore);
        assertEquals(' ', data.workGrid[cell[0]][cell[1]]);
        assertTrue(isPlaying(view.sound_block_misplaced));
        assertEquals(Color.RED, digitColor());

        // Releasing at y = 1 is above the grid, so the block is neither scored nor used up.
        drop(view.getWidth() / 2, 1); //Off the grid
        assertEquals(-111, data.curScore);
        assertEquals(letter, data.curChar);

        // Two right drops give -111 + 200 = 89, and a score back above zero is drawn in black
        // again.
        placeRight();
        placeRight();
        assertEquals(89, data.curScore);
        assertEquals(Color.BLACK, digitColor());
    }

    @Test
    public void finishedLevelLoadsTheNextSize() {
        start(null);
        MediaPlayer levelOneMusic = view.mediaPlayer;
        // Counted after the starter block is placed, so these are the squares still left for the
        // player.
        int openSquares = openSquares();
        String texts = finishLevel();
        // The last letter is placed by the game, so it scores no drop.
        assertEquals(100 * (openSquares - 1), data.curScore);
        assertEquals(5, data.gridSize);
        assertEquals(5, data.words.get(0).length());
        assertTrue(texts.contains("Level 1 of 5 completed"));
        assertTrue(texts.contains("Tap the screen for level 2"));
        assertTrue(view.sound_level_completed.isPlaying());
        // Each level gets a new music player, and the one for the previous level must be stopped.
        assertNotSame(levelOneMusic, view.mediaPlayer);
        assertFalse(levelOneMusic.isPlaying());
        assertTrue(view.mediaPlayer.isPlaying());

        // The tap only clears the completion message; the score stays the same.
        texts = tap();
        assertEquals(100 * (openSquares - 1), data.curScore);
        assertFalse(texts.contains("completed"));
        assertTrue(texts.contains("5 Letter Names"));
    }

    @Test
    public void secondSevenBySevenEndsTheGameAndTheTapRestarts() {
        start(null);
        String texts = "";
        // The levels for sizes 4, 5, 6 and 7 are each finished and tapped through. The fourth
        // message still says "of 5", because a second 7x7 level follows, which sevenAPlayed marks.
        for (int level = 4; level <= 7; level++) {
            texts = finishLevel();
            tap();
        }
        assertTrue(texts.contains("Level 4 of 5 completed"));
        assertTrue(texts.contains("Tap the screen for level 5"));
        assertEquals(7, data.gridSize);
        assertTrue(data.sevenAPlayed);

        // Finishing that second 7x7 level ends the game, and the score goes to the top of an empty
        // table.
        texts = finishLevel();
        assertTrue(data.gameOver);
        assertTrue(texts.contains("Game Over"));
        assertTrue(texts.contains("A new top score!"));
        assertTrue(texts.contains("Tap to restart"));
        assertTrue(view.sound_game_over.isPlaying());
        assertEquals(data.curScore, data.highScores[0]);
        // The time saved with the score is taken from the clock, so it is above zero.
        assertTrue(data.highScoresTime[0] > 0);

        // The tap after game over leaves the activity and starts a new PlayBabyNamesGame in its
        // place.
        tap();
        assertTrue(controller.get().isFinishing());
        Intent next = shadowOf(controller.get()).getNextStartedActivity();
        assertEquals(PlayBabyNamesGame.class.getName(), next.getComponent().getClassName());
        assertNull(view.mediaPlayer);
    }

    @Test
    public void highScoresAreKeptAndRankAgainstEarlierGames() {
        // An earlier game's top score, then nine low ones: this game only makes the top ten.
        SharedPreferences.Editor editor = prefs().edit();
        for (int count = 0; count < 10; count++) {
            // Stored scores are 1000000, 9, 8 and so on down to 1, and each time equals its slot
            // index.
            editor.putLong("highScore" + count, count == 0 ? 1000000 : 10 - count);
            editor.putLong("highScoreTime" + count, count);
        }
        editor.apply();
        start(null);
        String texts = finishGame();
        assertTrue(texts.contains("A new top ten score!"));
        assertFalse(texts.contains("A new top score!"));
        long score = data.curScore;
        // The new score goes into slot 1 and pushes everything below it down one place, so the 1
        // drops out of the table.
        long[] scores = {1000000, score, 9, 8, 7, 6, 5, 4, 3, 2};
        assertArrayEquals(scores, data.highScores);
        // The 9, which was stored with time 1, moves to slot 2 and keeps that time.
        assertEquals(1, data.highScoresTime[2]);
        // The time of the new entry comes from the clock, so it is greater than every stored time
        // from 0 to 9.
        assertTrue(data.highScoresTime[1] > 9);
        // Pausing writes the table to the preferences.
        controller.pause();

        start(null);
        assertArrayEquals(scores, data.highScores);
        // The 2, which was stored with time 8, moved from slot 8 to slot 9, and the reload keeps
        // it there.
        assertEquals(8, data.highScoresTime[9]);

        // A full table of better scores: this score is not recorded.
        for (int count = 0; count < 10; count++) {
            // Only the scores are rewritten, as 1000009 down to 1000000; the times stay as they
            // were.
            editor.putLong("highScore" + count, 1000009 - count);
        }
        editor.apply();
        start(null);
        texts = finishGame();
        assertFalse(texts.contains("top"));
        assertEquals(1000009, data.highScores[0]);
        // The table is unchanged, so a score below its lowest entry is not recorded.
        assertEquals(1000000, data.highScores[9]);
    }

    @Test
    public void optionsTurnMusicEffectsAndTheStarterBlockOff() {
        prefs().edit().putBoolean("playSound", false).putBoolean("playEffects", false)
                .putBoolean("starterBlock", false).apply();
        start(null);
        // With music and effects off, no players are created, so both the music field and the
        // sound fields stay null.
        assertNull(view.mediaPlayer);
        assertNull(view.sound_block_placed);
        assertNull(view.sound_level_completed);
        assertEquals(0, placedLetters());
        int[] cell = wrongCell();
        // A miss with effects off must not fail on the null sound players.
        drop(gridX(cell[1]), gridY(cell[0]));
        finishLevel();
        assertEquals(5, data.gridSize);
        // With the option off, the next level also starts without a starter block.
        assertEquals(0, placedLetters());
    }

    @Test
    public void pauseAndRecreationKeepTheGame() {
        start(null);
        placeRight();
        // Pausing pauses the music, and resuming starts it again.
        controller.pause();
        assertFalse(view.mediaPlayer.isPlaying());
        controller.resume();
        assertTrue(view.mediaPlayer.isPlaying());

        BabyNamesGameData before = data;
        // recreate() sends the state through a Parcel, so the restored data is a separate copy of
        // the object.
        start(recreate());
        assertNotSame(before, data);
        // assertArrayEquals compares these char[][] grids element by element.
        assertArrayEquals(before.workGrid, data.workGrid);
        assertArrayEquals(before.gameGrid0, data.gameGrid0);
        assertArrayEquals(before.gameGrid1, data.gameGrid1);
        assertEquals(before.words, data.words);
        // Compared by size only, because List.equals would compare the char[] entries by identity.
        assertEquals(before.remainingChars.size(), data.remainingChars.size());
        assertEquals(before.curChar, data.curChar);
        // The 100 from the one right drop made before the recreation is kept.
        assertEquals(100, data.curScore);
        finishLevel();
        assertEquals(5, data.gridSize);
    }

    @Test
    public void letterThatFitsOnlyTheTransposeRulesGridZeroOutAndTheGameGoesOn() {
        int[] cell = null;
        // Grid 1, the transpose of grid 0, is kept when the starter block fits both; a letter
        // fits it alone only off the diagonal.
        for (int tries = 0; cell == null && tries < 500; tries++) {
            // Each try starts a new game and looks for an empty cell where the current letter fits
            // grid 1 but not grid 0.
            start(null);
            for (int row = 0; row < data.gridSize; row++) {
                for (int col = 0; col < data.gridSize; col++) {
                    if (data.workGrid[row][col] == ' ' && data.gameGrid1[row][col] == data.curChar
                            && data.gameGrid0[row][col] != data.curChar) {
                        cell = new int[] {row, col};
                    }
                }
            }
        }
        // That drop rules grid 0 out, and the whole of grid 0 is then filled with '!'.
        drop(gridX(cell[1]), gridY(cell[0]));
        assertEquals(100, data.curScore);
        assertEquals(data.gameGrid1[cell[0]][cell[1]], data.workGrid[cell[0]][cell[1]]);
        for (int row = 0; row < data.gridSize; row++) {
            for (int col = 0; col < data.gridSize; col++) {
                assertEquals('!', data.gameGrid0[row][col]);
            }
        }
        // A recreated view keeps the game and adds no starter block to it.
        int placed = placedLetters();
        // The recreated game keeps the same number of placed letters.
        start(recreate());
        assertEquals(placed, placedLetters());
        finishLevel();
        assertEquals(5, data.gridSize);
    }

    //------------------------------------------------------------------------
    // Starts the activity, as the launcher does or as a recreation does with its saved state.
    private String start(Bundle savedInstanceState) {
        // setup() runs the create, start and resume steps, and when given a Bundle it also
        // restores the saved state.
        controller = Robolectric.buildActivity(PlayBabyNamesGame.class);
        if (savedInstanceState == null) {
            controller.setup();
        } else {
            controller.setup(savedInstanceState);
        }
        // The game view is the first child of the content frame.
        view = (BabyNamesGameView) ((ViewGroup) controller.get().findViewById(android.R.id.content)).getChildAt(0);
        Bundle state = new Bundle();
        // The activity puts its game data into this Bundle, and the Bundle is never parcelled, so
        // data is the live object.
        controller.saveInstanceState(state);
        data = (BabyNamesGameData) state.getSerializable(PlayBabyNamesGame.GAME_DATA);
        return frame();
    }

    // Saves the running activity's state through a Parcel, as the system does, and ends it.
    private Bundle recreate() {
        Bundle saved = new Bundle();
        // The state is saved before the old activity is paused, stopped and destroyed.
        controller.saveInstanceState(saved);
        controller.pause().stop().destroy();
        Parcel parcel = Parcel.obtain();
        // Writing the Bundle to a Parcel and reading it back serializes the game data, much as the
        // system does.
        saved.writeToParcel(parcel, 0);
        parcel.setDataPosition(0);
        return Bundle.CREATOR.createFromParcel(parcel);
    }

    private SharedPreferences prefs() {
        return RuntimeEnvironment.getApplication().getSharedPreferences(PlayBabyNamesGame.PREFS_NAME, Context.MODE_PRIVATE);
    }

    // Draws the view as the system does after invalidate(), and returns the text it drew.
    private String frame() {
        // The canvas is sized to the view, and its shadow records every drawText call.
        Canvas canvas = new Canvas(Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888));
        view.draw(canvas);
        ShadowCanvas shadowCanvas = shadowOf(canvas);
        StringBuilder texts = new StringBuilder();
        // Each drawn string goes on its own line, so callers can check the result with contains().
        for (int count = 0; count < shadowCanvas.getTextHistoryCount(); count++) {
            texts.append(shadowCanvas.getDrawnTextEvent(count).text).append('\n');
        }
        return texts.toString();
    }

    private void touch(int action, int x, int y) {
        long time = SystemClock.uptimeMillis();
        // The down time and the event time are the same, and the meta state is 0.
        view.dispatchTouchEvent(MotionEvent.obtain(time, time, action, x, y, 0));
    }

    private int blockSize() {
        // For example, a view 800 pixels wide gives blocks of 100.
        return view.getWidth() / 8;
    }

    private int gridX(int col) {
        // The grid is centred across the view, and the x is the middle of the column; with a width
        // of 800 and a 4x4 grid that is (800 - 400) / 2 + 50 = 250 for column 0.
        return (view.getWidth() - blockSize() * data.gridSize) / 2 + col * blockSize() + blockSize() / 2;
    }

    private int gridY(int row) {
        // The grid ends 15 pixels above the bottom of the view; with a height of 1200, a 4x4 grid
        // and blocks of 100, row 0 is centred at 1200 - 400 - 15 + 50 = 835.
        return view.getHeight() - blockSize() * data.gridSize - 15 + row * blockSize() + blockSize() / 2;
    }

    // Picks up the next block above the grid and releases it at (x, y).
    private String drop(int x, int y) {
        // The touch lands at the middle of the width, one block plus 15 pixels above the centre of
        // row 0, where the next block is picked up.
        touch(MotionEvent.ACTION_DOWN, view.getWidth() / 2, gridY(0) - blockSize() - 15);
        touch(MotionEvent.ACTION_MOVE, x, y);
        touch(MotionEvent.ACTION_UP, x, y);
        return frame();
    }

    private String tap() {
        // The point (1, 1) is in the top left corner, away from the grid.
        touch(MotionEvent.ACTION_DOWN, 1, 1);
        touch(MotionEvent.ACTION_UP, 1, 1);
        return frame();
    }

    // Drops the next letter where a solution that has not been ruled out needs it.
    private String placeRight() {
        // Grid 0 is tried before grid 1. A grid that has been ruled out is all '!', so none of its
        // cells match a letter.
        for (char[][] grid : new char[][][] {data.gameGrid0, data.gameGrid1}) {
            for (int row = 0; row < data.gridSize; row++) {
                for (int col = 0; col < data.gridSize; col++) {
                    if (data.workGrid[row][col] == ' ' && grid[row][col] == data.curChar) {
                        return drop(gridX(col), gridY(row));
                    }
                }
            }
        }
        // The error is thrown when neither grid has an empty cell for the current letter.
        throw new AssertionError("no square for " + data.curChar);
    }

    private int[] wrongCell() {
        for (int row = 0; row < data.gridSize; row++) {
            for (int col = 0; col < data.gridSize; col++) {
                if (data.workGrid[row][col] == ' ' && data.gameGrid0[row][col] != data.curChar
                        && data.gameGrid1[row][col] != data.curChar) {
                    return new int[] {row, col};
                }
            }
        }
        // The error is thrown when every empty cell fits the current letter in one of the grids.
        throw new AssertionError("no wrong square for " + data.curChar);
    }

    // Places right letters until the level is completed, and returns the text of that frame.
    private String finishLevel() {
        int gridSize = data.gridSize;
        boolean sevenAPlayed = data.sevenAPlayed;
        String texts;
        do {
            texts = placeRight();
        } while (!data.gameOver && data.gridSize == gridSize && data.sevenAPlayed == sevenAPlayed);
        return texts;
    }

    private String finishGame() {
        String texts = finishLevel();
        // Each tap clears a completion message before the next level is played out.
        while (!data.gameOver) {
            tap();
            texts = finishLevel();
        }
        return texts;
    }

    private int openSquares() {
        int count = 0;
        for (int row = 0; row < data.gridSize; row++) {
            for (int col = 0; col < data.gridSize; col++) {
                if (data.workGrid[row][col] == ' ') {
                    count++;
                }
            }
        }
        return count;
    }

    private int placedLetters() {
        int count = 0;
        for (int row = 0; row < data.gridSize; row++) {
            for (int col = 0; col < data.gridSize; col++) {
                // The cell codes '!', ' ' and '@' are not letters, so only placed letters are
                // counted.
                if (Character.isLetter(data.workGrid[row][col])) {
                    count++;
                }
            }
        }
        return count;
    }

    private static boolean isPlaying(MediaPlayer[] players) {
        for (MediaPlayer player : players) {
            if (player.isPlaying()) {
                return true;
            }
        }
        return false;
    }

    // The colour of the bar in the digit 9 block that the score is drawn with.
    @SuppressWarnings("unchecked")
    private int digitColor() throws Exception {
        Field blocks = BabyNamesGameView.class.getDeclaredField("babyBlocks");
        blocks.setAccessible(true);
        // This reads entry 26 + 9 = 35 of the view's private babyBlocks list, the block for the
        // digit 9, and samples the bottom pixel row at its middle.
        Bitmap nine = ((List<BabyNamesGameBlock>) blocks.get(view)).get(26 + 9).bitmap;
        return nine.getPixel(nine.getWidth() / 2, nine.getHeight() - 1);
    }
}
