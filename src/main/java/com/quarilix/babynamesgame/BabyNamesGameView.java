package com.quarilix.babynamesgame;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.media.MediaPlayer;
import android.view.MotionEvent;
import android.view.View;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Random;

public class BabyNamesGameView  extends View {
    private Context context;
    private float graphicsScale;
    public static final int POSSCORE_COLOR = Color.BLACK;
    public static final int NEGSCORE_COLOR = 0xffff0033;
    public static final int NORMAL_COLOR = 0xff222266;
    public static final int LIGHT_SQUARE_COLOR = 0xffffd5e2;
    public static final int LIGHTER_COLOR = 0xffffa0c0;

    private int screenHeight;
    private int screenWidth;

    private int gridStartX, gridStartY;
    private int nextBlockHomeX, nextBlockHomeY;
    private int movingNextBlockX, movingNextBlockY;

    /**
     * Indices 0 to 25 hold 'a' to 'z' and 26 to 35 hold the digits 0 to 9. Drawing code looks
     * blocks up by these fixed offsets.
     */
    private List<BabyNamesGameBlock> babyBlocks = new ArrayList<BabyNamesGameBlock>(); //letter blocks followed by numeral blocks

    private int blockSize;  //Size of each letter block
    private int numBlockSize; //Size of each score block
    private int X, Y;  //current position of touch
    private boolean movingNextBlock = false;
    private boolean blockPlaced = false;
    public MediaPlayer mediaPlayer = null; //Used for background music
    public MediaPlayer sound_level_completed = null;
    public MediaPlayer sound_game_over = null;
    public MediaPlayer[] sound_block_placed;
    public MediaPlayer[] sound_block_misplaced;
    public static final int EFFECTS_COUNT = 4;
    private BabyNamesGameData gameData = new BabyNamesGameData();
    private boolean waitingForTap = false;
    private boolean tappedToRestart = false;
    private StringBuilder sb = new StringBuilder();
    private Paint textPaint;
    private int numeralColor = POSSCORE_COLOR;

    public BabyNamesGameView(Context cont) {
        super(cont);
        this.context = cont;
    }  //end constructor
    //------------------------------
    public BabyNamesGameView(Context cont, int bgColor, BabyNamesGameData data){
        super(cont);
        this.context = cont;
        this.setBackgroundColor(bgColor);
        graphicsScale = this.context.getResources().getDisplayMetrics().density;
        textPaint = new Paint();
        textPaint.setAntiAlias(true);
        textPaint.setColor(NORMAL_COLOR);
        textPaint.setStyle(Paint.Style.STROKE);
        textPaint.setTextSize(25 * graphicsScale);
        gameData = data;
        // hcMode is set to 1 before any loadGrid call, so loadGrid pre-fills unlisted letters
        // rather than hiding them.
        gameData.hcMode = 1;

        // A zero score starts a new game with a fresh grid. Otherwise the grids already held in
        // data are used as they are.
        if(gameData.curScore == 0) {
            loadGrid(gameData.gridSize);
        }
        else {
            if (gameData.starterBlock) {
                addStarterBlock();
            }
        }
        initSoundEffects();
        startBackgroundMusic();
        this.setKeepScreenOn(true);
    }
    //-----------------------------------------------------------
    private void initSoundEffects() {
        if(gameData.playEffects) {
            int resID;
            sound_block_placed = new MediaPlayer[EFFECTS_COUNT];
            sound_block_misplaced = new MediaPlayer[EFFECTS_COUNT];
            String resName;
            // Loads block_placed0 to 3 and block_misplaced0 to 3, and one of each set is picked at
            // random per drop. The arrays exist only when playEffects is set, and every start()
            // call is guarded by the same flag.
            for(int count = 0; count < EFFECTS_COUNT; count++) {
                resName = "block_placed" + count;
                resID = getResources().getIdentifier(resName, "raw", context.getPackageName());
                sound_block_placed[count] = MediaPlayer.create(context, resID);
                sound_block_placed[count].setLooping(false);

                resName = "block_misplaced" + count;
                resID = getResources().getIdentifier(resName, "raw", context.getPackageName());
                sound_block_misplaced[count] = MediaPlayer.create(context, resID);
                sound_block_misplaced[count].setLooping(false);
            }
            resName = "level_completed";
            resID = getResources().getIdentifier(resName, "raw", context.getPackageName());
            sound_level_completed = MediaPlayer.create(context, resID);
            sound_level_completed.setLooping(false);

            resName = "game_over";
            resID = getResources().getIdentifier(resName, "raw", context.getPackageName());
            sound_game_over = MediaPlayer.create(context, resID);
            sound_game_over.setLooping(false);
        }
    }
    //-----------------------------------------------------------
    private void startBackgroundMusic() {
        if (gameData.playSound) {
            String resString;

            // Each grid size has its own looping track. The second 7x7 grid uses level_5_mb, which
            // relies on loadGrid having set sevenAPlayed before this runs.
            switch (gameData.gridSize) {
                case 4: resString = "level_1_mb";
                        break;
                case 5: resString = "level_2_mb";
                        break;
                case 6: resString = "level_3_mb";
                        break;
                case 7: if(!gameData.sevenAPlayed) {
                            resString = "level_4_mb";
                        }
                        else {
                            resString = "level_5_mb";
                        }
                        break;
                default: resString = "level_1_mb";
                        break;
            }
            int resID = getResources().getIdentifier(resString, "raw", context.getPackageName());
            mediaPlayer = MediaPlayer.create(context, resID);
            mediaPlayer.setLooping(true);
            mediaPlayer.start();
        }
    }
    //-----------------------------------------------------------
    void stopBackgroundMusic() {
        if (mediaPlayer != null) {
            mediaPlayer.stop();
            mediaPlayer.release();
            mediaPlayer = null;
        }
    }
    //-----------------------------------------------------------
    @Override
    protected void onDraw(Canvas canvas) {

        // The context must be a PlayBabyNamesGame. After game over, a release sets this flag, and
        // the next draw leaves the game through the activity's back handling.
        if (tappedToRestart) {
            ((PlayBabyNamesGame) context).onBackPressed();
        }
        else {

            textPaint.setColor(NORMAL_COLOR); //Reinitialize color

            //Determine whether the level has been completed - Either all characters have been placed, or
            // the mode is 3, and all remaining hidden blocks are filled
            boolean levelCompleted = true;
            int scoreRank = -1;

            // Centres the grid horizontally. With a 1080 px width, 135 px blocks and a 5x5 grid:
            // (1080 - 675) / 2 = 202.
            int gridOffsetX = (screenWidth - (blockSize * gameData.gridSize)) / 2; //startingX offset (the position where we will start drawing on the x axis
            // Bottom-aligns the grid with a 15 px margin. The word lists and the next block are
            // placed above it, measured from gridStartY.
            int gridOffsetY = screenHeight - (blockSize * gameData.gridSize) - 15;
            gridStartX = gridOffsetX;
            gridStartY = gridOffsetY;
            for (int row = 0; row < gameData.gridSize; row++) {
                for (int col = 0; col < gameData.gridSize; col++) {
                    // Cell codes in workGrid: '!' is a filled square, ' ' an empty square to fill,
                    // and '@' an empty square whose letter is hidden (drawn with a circle).
                    // Anything else is a placed letter.
                    if ((gameData.workGrid[row][col] == '!') || (gameData.workGrid[row][col] == ' ') || (gameData.workGrid[row][col] == '@')) {
                        // Open squares get a light fill first, and the shared drawRect below then
                        // outlines them.
                        if (gameData.workGrid[row][col] == ' ') {
                            textPaint.setStyle(Paint.Style.FILL);
                            textPaint.setColor(LIGHT_SQUARE_COLOR);
                            canvas.drawRect(gridOffsetX, gridOffsetY, gridOffsetX + blockSize, gridOffsetY + blockSize, textPaint);
                            textPaint.setColor(NORMAL_COLOR);
                            textPaint.setStyle(Paint.Style.STROKE);
                        }

                        // Filled squares are drawn solid in NORMAL_COLOR.
                        if (gameData.workGrid[row][col] == '!') {
                            textPaint.setStyle(Paint.Style.FILL);
                        }

                        canvas.drawRect(gridOffsetX, gridOffsetY, gridOffsetX + blockSize, gridOffsetY + blockSize, textPaint);

                        if (gameData.workGrid[row][col] == '!') {
                            textPaint.setStyle(Paint.Style.STROKE);
                        }
                    }
                    else {
                        // Letters are lowercased before indexing, so 'a' maps to block 0.
                        int i = Character.toLowerCase(gameData.workGrid[row][col]) - 'a'; //calculate the bitmap to draw based on the letter
                        canvas.drawBitmap(babyBlocks.get(i).bitmap, gridOffsetX, gridOffsetY, null);
                    }
                    if ((gameData.workGrid[row][col] == ' ') || (gameData.workGrid[row][col] == '@')) {
                        levelCompleted = false; //If blank space remains, level is not complete
                    }

                    if (gameData.workGrid[row][col] == '@') {
                        canvas.drawCircle(gridOffsetX + (blockSize / 2), gridOffsetY + (blockSize / 2), (blockSize / 2) - 1, textPaint);
                    }
                    gridOffsetX += blockSize; //advance the x axis
                } //inner loop
                gridOffsetX = (screenWidth - (blockSize * gameData.gridSize)) / 2; //reset the x axis for the next row
                gridOffsetY += blockSize; //advance the y axis
            } //outer loop

            if (blockPlaced) {
                if (levelCompleted) {
                    //If the second 7x7 level has just been played, and the level completed,
                    //then the game is complete.
                    if ((gameData.gridSize == 7) && gameData.sevenAPlayed) {
                        if (gameData.playEffects) {
                            sound_game_over.start();
                        }
                        // gameOver is set before the high score check. It also stops the next
                        // block from being drawn or picked up.
                        gameData.gameOver = true;
                        scoreRank = checkForHighScore();
                    } else {
                        //If game is not completed, advance the level
                        gameData.gridSize++;
                        loadGrid(gameData.gridSize);

                        //Play completed level sound and re-initialize the background music.
                        if (gameData.playEffects) {
                            sound_level_completed.start();
                        }
                        // Restarted after loadGrid so that the track matches the new level.
                        stopBackgroundMusic();
                        startBackgroundMusic();
                    }

                    // Makes the next tap dismiss the message instead of being treated as a drop.
                    // onTouchEvent clears it on release.
                    waitingForTap = true;
                }
            }

            //Draw score above the game grid
            int offsetBlockCount = 5;
            // Centres five digit blocks. On a 1080 px wide view numBlockSize is 120, so the score
            // starts at 540 - 300 = 240.
            int gameScoreX = (screenWidth / 2) - (numBlockSize * offsetBlockCount / 2); //Number of blocks offset to center the score.
            int gameScoreY = 10;

            //If the score is negative, the numerals appear red. Otherwise they appear black
            if (gameData.curScore >= 0) {
                // The digit bitmaps are recoloured in place, so numeralColor records the colour
                // they currently carry. A swap runs only when the sign of the score changes.
                if (numeralColor == Color.RED) {  //If the current color is red, and score is positive, change to black
                    numeralColor = POSSCORE_COLOR;
                    for (int count = 1; count <= 10; count++) {
                        // count + 25 for count 1 to 10 covers indices 26 to 35, the ten digit
                        // blocks.
                        ChangeBitmapPixelColors.swapColors(Color.RED, numeralColor, babyBlocks.get(count + 25).bitmap);
                    }
                }
            } else {  //if score is negative
                if (numeralColor == POSSCORE_COLOR) {  //If the current color is black, and score is now negative, change to red
                    numeralColor = Color.RED;
                    for (int count = 1; count <= 10; count++) {
                        ChangeBitmapPixelColors.swapColors(POSSCORE_COLOR, numeralColor, babyBlocks.get(count + 25).bitmap);
                    }
                }
            }

            String scoreString = "" + gameData.curScore;

            //If score is negative, get rid of the initial - sign (string should only be 5 numbers)
            if (gameData.curScore < 0) { //Note: start at 1 - cut off negative sign
                // The sign is dropped because the red digits carry it: -222 becomes "222" and is
                // drawn as 00222 in red.
                sb.setLength(0);
                for (int count = 1; count < scoreString.length(); count++) {
                    sb.append(scoreString.charAt(count));
                }
                scoreString = sb.toString();
            }

            int scoreLength = 0;
            //Pad with zero blocks to right-align score. offsetBlockCount minus score length is number of zero blocks to draw
            while (scoreLength < (offsetBlockCount - scoreString.length())) {
                int i = 26; //Zero block
                canvas.drawBitmap(babyBlocks.get(i).bitmap, gameScoreX, gameScoreY, null);
                scoreLength++;
                gameScoreX += numBlockSize; //advance the x axis
            }

            //Display score
            scoreLength = 0;
            while (scoreLength < scoreString.length()) {
                // Character.digit gives 0 to 9, offset by the 26 letter blocks.
                int i = 26 + Character.digit(scoreString.charAt(scoreLength), 10); //Digit position in the list, plus offset for non-numeral blocks
                canvas.drawBitmap(babyBlocks.get(i).bitmap, gameScoreX, gameScoreY, null);
                scoreLength++;
                gameScoreX += numBlockSize; //advance the x axis
            }

            // Draw start position
            if (!gameData.gameOver) {
                int startingX = ((screenWidth - blockSize) / 2);
                nextBlockHomeX = startingX;
                int startingY = gridStartY - blockSize - 15;
                nextBlockHomeY = startingY;
                if (movingNextBlock) {
                    startingX = movingNextBlockX;
                    startingY = movingNextBlockY;
                }

                //If all characters haven't been placed, print the current character to place
                if (!levelCompleted) {
                    // Not drawn once the level is complete, so no block is offered before the next
                    // tap.
                    int i = Character.toLowerCase(gameData.curChar) - 'a';
                    canvas.drawBitmap(babyBlocks.get(i).bitmap, startingX, startingY, null);

                    // The text size stays at half a block from here on, including for later draws.
                    textPaint.setTextSize((blockSize / 2)); //Changes textPaint for words display and level display
                    textPaint.setTypeface(Typeface.MONOSPACE);

                    int textOffsetX = gridStartX;

                    //Print words on left side
                    textPaint.setTextAlign(Paint.Align.LEFT);
                    // Both word columns start at the same height, words.size()/2 lines above the
                    // grid plus a 15 px gap. With 8 words and 67 px text, they start 15 + 268 px
                    // above the grid.
                    int textOffsetY = gridStartY - 15 - ((gameData.words.size()/2) * (int)textPaint.getTextSize());
                    int count;
                    // The first half of the sorted words is drawn left-aligned at the grid's left
                    // edge and the rest right-aligned at its right edge. An odd count puts the
                    // extra word on the right.
                    for (count = 0; count < (gameData.words.size()/2); count++) {
                        if (gameData.foundWords.contains(gameData.words.get(count))) {
                            textPaint.setColor(LIGHTER_COLOR);
                        }  //Highlight word
                        canvas.drawText(gameData.words.get(count), textOffsetX, textOffsetY, textPaint);
                        if (gameData.foundWords.contains(gameData.words.get(count))) {
                            textPaint.setColor(NORMAL_COLOR);
                        } //Unhighlight word
                        textOffsetY += (int) textPaint.getTextSize(); //Increment by text size, which equals block size / 2
                    }

                    //Print words on right side
                    textPaint.setTextAlign(Paint.Align.RIGHT);
                    textOffsetX = gridStartX + blockSize * gameData.gridSize;
                    textOffsetY = gridStartY - 15 - ((gameData.words.size()/2) * (int)textPaint.getTextSize());
                    for (; count < gameData.words.size(); count++) {
                        if (gameData.foundWords.contains(gameData.words.get(count))) {
                            textPaint.setColor(LIGHTER_COLOR);
                        }  //Highlight word
                        canvas.drawText(gameData.words.get(count), textOffsetX, textOffsetY, textPaint);
                        if (gameData.foundWords.contains(gameData.words.get(count))) {
                            textPaint.setColor(NORMAL_COLOR);
                        } //Unhighlight word
                        textOffsetY += (int) textPaint.getTextSize(); //Increment by text size, which equals block size / 2
                    }

                    //Print game level at top

                    textPaint.setTextAlign(Paint.Align.CENTER);
                    textOffsetX = gridStartX + (blockSize * gameData.gridSize) / 2;
                    // The title sits two lines above the word columns: for 8 words that is (8 + 4)
                    // / 2 = 6 lines up.
                    textOffsetY = gridStartY - 15 - (((gameData.words.size()+4)/2) * (int)textPaint.getTextSize());
                    canvas.drawText(gameData.gridSize + " " + getResources().getString(R.string.words_title), textOffsetX, textOffsetY, textPaint);
                }
            }

            // Cleared on every draw, so the completion check above runs once per placement and not
            // on every later redraw.
            blockPlaced = false; //When the game is finished updating, blockPlaced is always reset

            if (waitingForTap || gameData.gameOver) {
                int textOffsetX = screenWidth / 2;
                int textOffsetY;
                textPaint.setTextAlign(Paint.Align.CENTER);
                textPaint.setTextSize(blockSize / 2);
                // Messages start just below the score row.
                textOffsetY = numBlockSize + (int) textPaint.getTextSize() + 25;
                String continueString;
                if (gameData.gameOver) {
                    continueString = getResources().getString(R.string.game_over);
                    canvas.drawText(continueString, textOffsetX, textOffsetY, textPaint);
                    textOffsetY += (int) textPaint.getTextSize();
                    if (scoreRank == 1) {
                        textPaint.setTextSize(blockSize / 3);
                        textOffsetY += (int) textPaint.getTextSize();
                        continueString = getResources().getString(R.string.top_score);
                        canvas.drawText(continueString, textOffsetX, textOffsetY, textPaint);
                    } else if (scoreRank == 2) {
                        textPaint.setTextSize(blockSize / 3);
                        textOffsetY += (int) textPaint.getTextSize();
                        continueString = getResources().getString(R.string.top_ten);
                        canvas.drawText(continueString, textOffsetX, textOffsetY, textPaint);
                    }
                    textPaint.setTextSize(blockSize / 3);
                    textOffsetY += (int) textPaint.getTextSize();
                    textOffsetY += (int) textPaint.getTextSize();
                    continueString = getResources().getString(R.string.tap_to_restart);
                    canvas.drawText(continueString, textOffsetX, textOffsetY, textPaint);
                }
                //Completed a level before the 7x7 levels were reached
                else if(levelCompleted){
                    // gridSize has already been advanced, so the level just finished is gridSize -
                    // 4. For example, finishing the 4x4 grid leaves gridSize at 5, so the messages
                    // read level 1 completed and tap for 2.
                    if(!gameData.sevenAPlayed) {
                        continueString = getResources().getString(R.string.level) + " "
                                + (gameData.gridSize - 4) + " "
                                + getResources().getString(R.string.of_levels) + " "
                                + getResources().getString(R.string.completed);
                        canvas.drawText(continueString, textOffsetX, textOffsetY, textPaint);
                        textOffsetY += (int) textPaint.getTextSize();
                        textOffsetY += (int) textPaint.getTextSize();
                        continueString = getResources().getString(R.string.tap_screen) + " "
                                + (gameData.gridSize - 4 + 1);
                        canvas.drawText(continueString, textOffsetX, textOffsetY, textPaint);
                    }
                    //Completed the first 7x7 level
                    else {
                        // After the first 7x7 grid, gridSize was set back from 8 to 7, so one is
                        // added back: 7 - 4 + 1 = 4 completed, and 5 is next.
                        continueString = getResources().getString(R.string.level) + " "
                                + (gameData.gridSize - 4 + 1) + " "
                                + getResources().getString(R.string.of_levels) + " "
                                + getResources().getString(R.string.completed);
                        canvas.drawText(continueString, textOffsetX, textOffsetY, textPaint);
                        textOffsetY += (int) textPaint.getTextSize();
                        textOffsetY += (int) textPaint.getTextSize();
                        continueString = getResources().getString(R.string.tap_screen) + " "
                                + (gameData.gridSize - 4 + 2);
                        canvas.drawText(continueString, textOffsetX, textOffsetY, textPaint);
                    }
                }
            }
        }
    }
    //------------------------------------------------------------------------
    private int checkForHighScore() {
        // A score above any entry replaces the lowest entry. It ranks 1 only if it beats the
        // previous highest entry, otherwise 2. A score that beats no entry is not recorded.
        int retVal = 0; //0 for not a high score, 1 for top score, 2 for top ten
        boolean topScore = false;
        int lowestScoreIndex = 0;
        long lowestScore = gameData.highScores[0];
        long highestScore = gameData.highScores[0];
        for (int count = 0; count < BabyNamesGameData.HIGH_SCORE_COUNT; count++) {
            if (gameData.curScore > gameData.highScores[count]) {
                topScore = true;
            }
            if (lowestScore > gameData.highScores[count]) {
                lowestScore = gameData.highScores[count];
                lowestScoreIndex = count;
            }
            if (highestScore < gameData.highScores[count]) {
                highestScore = gameData.highScores[count];
            }
        }
        if (topScore) {

            // Overwrites the lowest entry and its time, then re-sorts the table.
            gameData.highScores[lowestScoreIndex] = gameData.curScore;
            gameData.highScoresTime[lowestScoreIndex] = System.currentTimeMillis();
            gameData.sortHighScores();
            if (gameData.curScore > highestScore) {
                retVal = 1;
            } else {
                retVal = 2;
            }
        }
        return retVal;
    }

    //------------------------------------------------------------------------
    @Override
    public void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        screenWidth = w;
        screenHeight = h;
        // Block bitmaps are sized from the view width, so they can only be built once the size is
        // known.
        loadGameBlocks();
    }
    //------------------------------------------------------------------------
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // check if user has touched
        int eventAction = event.getAction();

        X = (int) event.getX();  //put the current touch x position inside the "X" variable
        Y = (int) event.getY();

        boolean somethingHappened = false;
        switch (eventAction) {
            //Touched down on the next block. Begin tracking it
            case MotionEvent.ACTION_DOWN:
                if(!gameData.gameOver){
                    // nextBlockHomeX/Y are set in onDraw, so a block can only be picked up where
                    // it was last drawn. The test includes both edges.
                    if(X >= nextBlockHomeX && X <= nextBlockHomeX + blockSize
                            && Y >= nextBlockHomeY && Y <= nextBlockHomeY + blockSize) {
                        movingNextBlock = true;
                        // Keeps the finger at the block's centre while dragging.
                        movingNextBlockX = X - blockSize / 2;
                        movingNextBlockY = Y - blockSize / 2;
                        somethingHappened = true;
                    }
                }
                break;

            //Touch up event. Restart, continue to the next level, or try to drop the block on the grid.
            case MotionEvent.ACTION_UP:
                if(gameData.gameOver){
                    tappedToRestart = true;
                    somethingHappened = true;
                }
                else {
                    long oldScore = gameData.curScore;
                    // The tap after a completed level only dismisses the message; it is never also
                    // tried as a drop.
                    if(waitingForTap) {
                        waitingForTap = false;
                        somethingHappened = true;
                    }
                    else {
                        if (validBlockDrop(X, Y)) {
                            blockPlaced = true;
                        }
                    }
                    if((oldScore != gameData.curScore) || movingNextBlock) {
                        somethingHappened = true;
                    }
                }
                // Every release ends the drag, so a block that was not placed goes back to its
                // home spot on the next draw.
                movingNextBlock = false;
                break;

            case MotionEvent.ACTION_MOVE:
                if(movingNextBlock) {
                    movingNextBlockX = X - blockSize / 2;
                    movingNextBlockY = Y - blockSize / 2;
                    somethingHappened = true;
                }
                break;
        }  //end switch
        if(somethingHappened) {
            invalidate();
        }
        // Consuming every event keeps ACTION_MOVE and ACTION_UP arriving after ACTION_DOWN.
        return true;
    }  //end onTouchEvent()

    //------------------------------------------------------------------------
    // validBlockDrop(): Places the current letter if it was released on a matching empty square,
    //  updates the score and records any completed words.
    private boolean validBlockDrop(int x, int y) {
        boolean returnValue = false;
        if(gameData.gameOver){
            returnValue = false;
        }
        else {
            int foundInRow = -1;  //Temporary row and column of found value in the event it is found correctly
            int foundInCol = -1;
            Rect currentRect = new Rect();
            currentRect.left = gridStartX;
            currentRect.right = currentRect.left + blockSize;
            currentRect.top = gridStartY;
            currentRect.bottom = currentRect.top + blockSize;
            boolean foundInGrid0 = false;
            boolean foundInGrid1 = false;
            boolean releasedOnEmptyBlock = false;
            for (int row = 0; row < gameData.gridSize; row++) {
                for (int col = 0; col < gameData.gridSize; col++) {
                    // Rect.contains includes the left and top edges but not the right and bottom
                    // ones, so a point on a shared border belongs to the later cell.
                    if (currentRect.contains(x, y)) {
                        if ((gameData.workGrid[row][col] == ' ') || (gameData.workGrid[row][col] == '@')) {
                            releasedOnEmptyBlock = true;
                            // gameGrid0 holds the chosen grid and gameGrid1 its transpose. Both
                            // are valid solutions until a placement fits only one of them. A grid
                            // that has been ruled out is filled with '!', so this test can never
                            // match it again.
                            if ((gameData.gameGrid0[row][col] != '!') && (gameData.curChar == gameData.gameGrid0[row][col])) {
                                gameData.workGrid[row][col] = gameData.gameGrid0[row][col];
                                foundInRow = row;
                                foundInCol = col;
                                returnValue = true;
                                foundInGrid0 = true;
                            }
                            // When the letter fits both grids, the grid 0 placement stands and
                            // neither grid is ruled out. Only a match in grid 1 alone clears
                            // gameGrid0.
                            if ((gameData.gameGrid1[row][col] != '!') && (gameData.curChar == gameData.gameGrid1[row][col])) {
                                foundInGrid1 = true;
                                //Only place from grid 1 if grid 0 didn't match; grid 0 is then ruled out.
                                if(!foundInGrid0) {
                                    returnValue = true;
                                    gameData.workGrid[row][col] = gameData.gameGrid1[row][col];
                                    foundInRow = row;
                                    foundInCol = col;
                                    for (int invRow = 0; invRow < gameData.gridSize; invRow++) {
                                        for (int invCol = 0; invCol < gameData.gridSize; invCol++) {
                                            gameData.gameGrid0[invRow][invCol] = '!';
                                        }
                                    }
                                }
                            }
                        }
                    }
                    //If only grid 0 matched, grid 1 can no longer be the solution.
                    if(foundInGrid0 && !foundInGrid1) {
                        for (int invRow = 0; invRow < gameData.gridSize; invRow++) {
                            for (int invCol = 0; invCol < gameData.gridSize; invCol++) {
                                gameData.gameGrid1[invRow][invCol] = '!';
                            }
                        }
                    }

                    currentRect.left += blockSize;
                    currentRect.right += blockSize;
                }
                currentRect.top += blockSize;
                currentRect.bottom += blockSize;
                currentRect.left = gridStartX;
                currentRect.right = currentRect.left + blockSize;

            }

            //If landed on a valid block, advance to next block
            if (returnValue) {
                if (!gameData.remainingChars.isEmpty()) {
                    gameData.curChar = gameData.remainingChars.get(0)[0];
                    gameData.remainingChars.remove(0);
                    //If remaining chars is empty, then we have dealt with the final character, and we need
                    // to place it in the empty grid
                    if(gameData.remainingChars.isEmpty()) {
                        for(int searchRow = 0; searchRow < gameData.gridSize; searchRow++) {
                            for(int searchCol = 0; searchCol < gameData.gridSize; searchCol++) {
                                if(gameData.workGrid[searchRow][searchCol] == ' ' || gameData.workGrid[searchRow][searchCol] == '@') {
                                    gameData.workGrid[searchRow][searchCol] = gameData.curChar;
                                    // Setting both indices to gridSize - 1 ends both loops after
                                    // their increments, so only the first empty square is filled.
                                    searchRow = searchCol = gameData.gridSize-1;
                                }
                            }
                        }
                    }
                }
                // Each correct placement earns 100, and the auto-filled last letter earns nothing
                // extra. A wrong letter dropped on an empty square costs 111; a drop anywhere else
                // leaves the score unchanged.
                gameData.curScore += 100;
                if(gameData.playEffects) {
                    sound_block_placed[new Random().nextInt(EFFECTS_COUNT)].start();
                }
            }
            else if (returnValue == false && releasedOnEmptyBlock) {
                //Deduct 111 points.
                gameData.curScore += -111;
                if(gameData.playEffects) {
                    sound_block_misplaced[new Random().nextInt(EFFECTS_COUNT)].start();
                }
            }

            //Search the row and column to find any new words, if a valid block was dropped
            if ((foundInRow != -1) && (foundInCol != -1)) {
                // A line counts as found only when every cell in it holds a letter. Rows and
                // columns broken by '!' never reach gridSize.
                StringBuilder sb = new StringBuilder("");

                //Search horizontally
                for (int count = 0; count < gameData.gridSize; count++) {
                    if ((gameData.workGrid[foundInRow][count] == '!') || (gameData.workGrid[foundInRow][count] == ' ')
                            || (gameData.workGrid[foundInRow][count] == '@')) {
                        //Do nothing.
                    } else {
                        sb.append(gameData.workGrid[foundInRow][count]);
                    }
                }
                if (sb.length() == gameData.gridSize) {
                    gameData.foundWords.add(sb.toString());
                }

                sb.setLength(0);

                //Search vertically
                for (int count = 0; count < gameData.gridSize; count++) {
                    if ((gameData.workGrid[count][foundInCol] == '!') || (gameData.workGrid[count][foundInCol] == ' ')
                            || (gameData.workGrid[count][foundInCol] == '@')) {
                        //Do nothing.
                    } else {
                        sb.append(gameData.workGrid[count][foundInCol]);
                    }
                }
                if (sb.length() == gameData.gridSize) {
                    gameData.foundWords.add(sb.toString());
                }
            }
        }

        return returnValue;
    }

    //------------------------------------------------------------------------
    private void loadGameBlocks() {
        babyBlocks.clear();
        //Load the characters a to z
        for (char i = 'a'; i <= 'z'; i++) {
            //Create an Id to use the images in the drawable folder
            int resourceId = getResources().getIdentifier(Character.toString(i), "drawable", context.getPackageName());

            Bitmap tempBitmap = BitmapFactory.decodeResource(context.getResources(), resourceId);
            // Eight blocks span the view width, which leaves a margin around the widest 7x7 grid.
            // At 1080 px the blocks are 135 px and that grid is 945 px wide.
            blockSize = screenWidth/8;
            Bitmap scaledBitmap = Bitmap.createScaledBitmap(tempBitmap, blockSize, blockSize, false);

            BabyNamesGameBlock tempBabyBlock = new BabyNamesGameBlock(i, scaledBitmap);
            babyBlocks.add(tempBabyBlock);
        }

        //Load 0 to 9
        for (char i = '0'; i <= '9'; i++) {
            //Create an Id to use the images in the drawable folder
            int resourceId = getResources().getIdentifier("black_" + Character.toString(i), "drawable", context.getPackageName());

            Bitmap tempBitmap = BitmapFactory.decodeResource(context.getResources(), resourceId);
            // Digit blocks are a ninth of the width, smaller than the letter blocks.
            numBlockSize = screenWidth / 9;
            Bitmap scaledBitmap = Bitmap.createScaledBitmap(tempBitmap, numBlockSize, numBlockSize, false);
            tempBitmap.recycle();
            BabyNamesGameBlock tempBabyBlock = new BabyNamesGameBlock(i, scaledBitmap);
            babyBlocks.add(tempBabyBlock);
        }
    }

    //------------------------------------------------------------------------
    private void loadGrid(int level) {
        List<char[]> viewedLetters = new ArrayList<>();
        List<char[]> hiddenLetters = new ArrayList<>();
        gameData.remainingChars.clear();
        gameData.words.clear();
        gameData.foundWords.clear();


        int resourceId;
        InputStream  is;

        resourceId = R.raw.grids4;

        int gridSize;
        // Cleared for every level except 8, so only the second 7x7 grid is marked as played.
        gameData.sevenAPlayed = false;
        //Choose the grid file for the level
        switch(level) {
            case 4: resourceId = R.raw.grids4;
                    is = getResources().openRawResource(resourceId);
                    gridSize = 4;
                    break;
            case 5: resourceId = R.raw.grids5;
                    is = getResources().openRawResource(resourceId);
                    gridSize = 5;
                    break;
            case 6: resourceId = R.raw.grids6;
                    is = getResources().openRawResource(resourceId);
                    gridSize = 6;
                    break;
            case 7: resourceId = R.raw.grids7;
                    is = getResources().openRawResource(resourceId);
                    gridSize = 7;
                    break;
            case 8: resourceId = R.raw.grids7b;
                    is = getResources().openRawResource(resourceId);
                    // Level 8 is stored back as size 7, so the rest of the game only sees sizes 4
                    // to 7.
                    gameData.gridSize = gridSize = 7;
                    gameData.sevenAPlayed = true;
                    break;
            default: is = getResources().openRawResource(resourceId);
                    gridSize = 4;
                    break;
        }

        Random rnd = new Random();

        int total = 0;
        int gridCount = 0;
        try {
            total = is.available();
        } catch (IOException e) {}
        if (total != 0) {
            // The grid file is read as back-to-back grids of size*size bytes with no separators. A
            // 5x5 file of 2500 bytes holds 100 grids, and grid k starts at byte 25 * k.
            gridCount = (total / gridSize / gridSize);
        }

        long skipVal = (gridSize * gridSize) * rnd.nextInt(gridCount);

        if (is != null) {
            StringBuilder word = new StringBuilder("");
            try {
                is.skip(skipVal);

                //Read a random grid into gameGrid0, and its transpose into gameGrid1. gameGrid0 is looped through twice,
                //because we want to read it across and down to find all possible words.

                for (int row = 0; row < gridSize; row++) {
                    word.setLength(0);
                    for (int col = 0; col < gridSize; col++) {
                        // Each byte is XORed with 'v' to give the grid character. '!' marks a
                        // filled square and any other character is a letter of the solution.
                        char nextChar = (char)(is.read() ^ 'v');
                        if(nextChar != '!') {
                            word.append(nextChar);
                        }
                        gameData.gameGrid0[row][col] = nextChar;
                        // Storing at [col][row] builds the transpose, which is the second solution
                        // the player may be completing.
                        gameData.gameGrid1[col][row] = gameData.gameGrid0[row][col];
                       if (gameData.gameGrid0[row][col] != '!') {
                           gameData.workGrid[row][col] = ' ';
                       }
                       else {
                           gameData.workGrid[row][col] = '!';
                       }
                    }
                    // Only a row with no filled square is an across word. Partial rows are not
                    // listed.
                    if (word.length() == gridSize) {
                        gameData.words.add(word.toString()); //Add horizontal words to words list
                    }
                }
                is.close();
            } catch (IOException e) {
                e.printStackTrace();
            }

            //Check vertical words
            for (int col = 0; col < gridSize; col++) {
                //Read grid vertically, and ignore filled spaces
                word.setLength(0);
                for (int row = 0; row < gridSize; row++) {
                    if(gameData.gameGrid0[row][col] != '!') {
                        word.append(gameData.gameGrid0[row][col]);
                        boolean invalidateGameGrid1 = false;
                        char[] tempChar = new char[1];
                        tempChar[0] = gameData.gameGrid0[row][col];
                        //If this letter is an unlisted letter
                        if (isUnlistedLetter(row, col)) {
                            if (gameData.hcMode == 2) {
                                gameData.workGrid[row][col] = '@';
                                hiddenLetters.add(tempChar);
                            } else if (gameData.hcMode == 1) {
                                gameData.workGrid[row][col] = gameData.gameGrid0[row][col];
                                // A pre-filled letter that differs from the transpose's letter in
                                // the same cell rules gameGrid1 out from the start.
                                if (gameData.gameGrid0[row][col] != gameData.gameGrid1[row][col]) {
                                    invalidateGameGrid1 = true;
                                }
                            } else if (gameData.hcMode == 3) {
                                //If this letter is on the border, block is hidden
                                if ((row == 0) || (row == (gridSize - 1)) || (col == 0) || (col == (gridSize - 1))) {
                                    gameData.workGrid[row][col] = '@';
                                    hiddenLetters.add(tempChar);
                                } else {
                                    // borderFilledBlock counts the in-bounds neighbours that are
                                    // filled squares, so it returns 0 to 4.
                                    if (borderFilledBlock(row, col) > 1) { //If two or more neighbouring blocks are filled, block is hidden
                                        gameData.workGrid[row][col] = '@';
                                        hiddenLetters.add(tempChar);
                                    } else {
                                        gameData.workGrid[row][col] = gameData.gameGrid0[row][col];
                                        if (gameData.gameGrid0[row][col] != gameData.gameGrid1[row][col]) {
                                            invalidateGameGrid1 = true;
                                        }
                                    }
                                }
                            }
                            if (invalidateGameGrid1) {  //If the shown letter doesn't fit grid 1,
                                //  set all values of gamegrid1 to invalid
                                for (int invRow = 0; invRow < gridSize; invRow++) {
                                    for (int invCol = 0; invCol < gridSize; invCol++) {
                                        gameData.gameGrid1[invRow][invCol] = '!';
                                    }
                                }
                            }
                        }
                        else {
                            viewedLetters.add(tempChar);
                        }
                    }
                }
                // Vertical words are added here, so the words list holds every full row and every
                // full column of gameGrid0. Because gameGrid1 is the transpose, a completed line
                // matches an entry whichever grid the player is following.
                if (word.length() == gameData.gridSize) {
                    gameData.words.add(word.toString());
                }
            }

            //Sort words and shuffle remaining chars

            Collections.sort(gameData.words);
            Random random = new Random();

            // Viewed letters go into remainingChars first and hidden letters last, so the '@'
            // squares are only offered after every open square has been filled.
            if(!viewedLetters.isEmpty()) {
                Collections.shuffle(viewedLetters, random);
                while (!viewedLetters.isEmpty()) { //Copy viewed letters to remaining chars
                    gameData.remainingChars.add(viewedLetters.get(0));
                    viewedLetters.remove(0);
                }
            }
            if(!hiddenLetters.isEmpty()) {
                Collections.shuffle(hiddenLetters, random);
                while (!hiddenLetters.isEmpty()) { //Copy hidden letters to remaining chars
                    gameData.remainingChars.add(hiddenLetters.get(0));
                    hiddenLetters.remove(0);
                }
            }

            //Get the first character to place
            gameData.curChar = gameData.remainingChars.get(0)[0];
            gameData.remainingChars.remove(0);

            if (gameData.starterBlock) {
                addStarterBlock();
            }
        }
    }
    //------------------------------------------------------------------------
    private void addStarterBlock() {

        //If the level is completely empty, place a square on the grid and advance.
        boolean gridIsEmpty = true;
        for (int row = 0; row < gameData.gridSize; row++) {
            for (int col = 0; col < gameData.gridSize; col++) {
                if ((gameData.workGrid[row][col] != '@') && (gameData.workGrid[row][col] != ' ')
                        && (gameData.workGrid[row][col] != '!')
                        && ((gameData.gameGrid0[row][col] == '!') || (!isUnlistedLetter(row, col)))) {
                    gridIsEmpty = false;
                }
            }
        }

        // The grid counts as empty when it holds nothing but the unlisted letters that were
        // pre-filled. A gameGrid0 that has been ruled out means the player has placed a letter.
        if (gridIsEmpty) {
            int row = new Random().nextInt(gameData.gridSize);
            int col = new Random().nextInt(gameData.gridSize);
            boolean letterFound = false;
            //Loop through until it finds a letter
            while (!letterFound) {
                // Picks random cells until it finds an open square whose solution letter is
                // curChar; the loop ends only if such a square exists. Placing the letter rules
                // out gameGrid1 when the transpose disagrees.
                if ((gameData.gameGrid0[row][col] == gameData.curChar) && (gameData.workGrid[row][col] == ' ')) {
                    letterFound = true;
                    gameData.workGrid[row][col] = gameData.curChar;
                    if (gameData.gameGrid1[row][col] != gameData.curChar) {
                        for (int invRow = 0; invRow < gameData.gridSize; invRow++) {
                            for (int invCol = 0; invCol < gameData.gridSize; invCol++) {
                                gameData.gameGrid1[invRow][invCol] = '!';
                            }
                        }
                    }
                    //Get the next character to place
                    gameData.curChar = gameData.remainingChars.get(0)[0];
                    gameData.remainingChars.remove(0);
                } else {
                    row = new Random().nextInt(gameData.gridSize);
                    col = new Random().nextInt(gameData.gridSize);
                }
            }
        }
    }
    //------------------------------------------------------------------------
    //Returns true if the letter at (row, col) is an unlisted letter.
    // An unlisted letter is one that does not spell any across or down word,
    //  i.e. neither its row nor its column is wholly filled by the solution.
    private boolean isUnlistedLetter(int row, int col) {
        boolean returnValue = true;
        int listedChars = 0;
        int count;

        //Check for full row
        for (count = 0; count < gameData.gridSize; count++) {
            if (gameData.gameGrid0[row][count] != '!') {
                listedChars++;
            }
        }
        // After the loop count equals gridSize, so this holds only for a row with no filled
        // square.
        if (listedChars == count) {
            returnValue = false; //Full row means it's not unlisted
        }
        //Check for full col
        listedChars = 0;
        for (count = 0; count < gameData.gridSize; count++) {
            if (gameData.gameGrid0[count][col] != '!') {
                listedChars++;
            }
        }
        if (listedChars == count) {
            returnValue = false;  //Full col means it's not unlisted
        }
        return returnValue;
    }
    //------------------------------------------------------------------------
    private int borderFilledBlock(int row, int col) {
        int retVal = 0;
        if(row > 0) {   //If there is a spot above...
            if(gameData.gameGrid0[row - 1][col] == '!') {
                retVal++;
            }
        }
        if(row < (gameData.gridSize - 1)) { //If there is a spot below...
            if(gameData.gameGrid0[row + 1][col] == '!') {
                retVal++;
            }
        }
        if(col > 0) {   //If there is a spot to the left...
            if(gameData.gameGrid0[row][col - 1] == '!') {
                retVal++;
            }
        }
        if(col < (gameData.gridSize - 1)) { //If there is a spot to the right...
            if(gameData.gameGrid0[row][col + 1] == '!') {
                retVal++;
            }
        }
        return retVal;
    }
    //------------------------------------------------------------------------
} //end class
