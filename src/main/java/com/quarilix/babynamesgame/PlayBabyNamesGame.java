package com.quarilix.babynamesgame;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;

public class PlayBabyNamesGame extends Activity {
    public static final String PREFS_NAME = "BabyNamesGame"; //Holds the settings and the high scores
    public static final String GAME_DATA = "gameData";
    public static final int BG_COLOR = 0xfffff8fa; //A light ground, so that the dark text reads
    private BabyNamesGameData gameData;
    private BabyNamesGameView gameView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // A recreated activity goes on with the game it saved; otherwise a new game starts with
        // the stored settings and high scores.
        if (savedInstanceState != null) {
            gameData = (BabyNamesGameData) savedInstanceState.getSerializable(GAME_DATA);
        }
        if (gameData == null) {
            SharedPreferences prefs = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
            gameData = new BabyNamesGameData();
            gameData.playSound = prefs.getBoolean("playSound", true);
            gameData.playEffects = prefs.getBoolean("playEffects", true);
            gameData.starterBlock = prefs.getBoolean("starterBlock", true);
            for (int count = 0; count < BabyNamesGameData.HIGH_SCORE_COUNT; count++) {
                gameData.highScores[count] = prefs.getLong("highScore" + count, 0);
                gameData.highScoresTime[count] = prefs.getLong("highScoreTime" + count, 0);
            }
        }
        gameView = new BabyNamesGameView(this, BG_COLOR, gameData);
        setContentView(gameView);
    }
    //------------------------------------------------------------------------
    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putSerializable(GAME_DATA, gameData);
    }
    //------------------------------------------------------------------------
    @Override
    protected void onPause() {
        super.onPause();
        if (gameView.mediaPlayer != null) {
            gameView.mediaPlayer.pause();
        }
        SharedPreferences.Editor editor = getSharedPreferences(PREFS_NAME, MODE_PRIVATE).edit();
        for (int count = 0; count < BabyNamesGameData.HIGH_SCORE_COUNT; count++) {
            editor.putLong("highScore" + count, gameData.highScores[count]);
            editor.putLong("highScoreTime" + count, gameData.highScoresTime[count]);
        }
        editor.apply();
    }
    //------------------------------------------------------------------------
    @Override
    protected void onResume() {
        super.onResume();
        if (gameView.mediaPlayer != null) {
            gameView.mediaPlayer.start();
        }
    }
    //------------------------------------------------------------------------
    // onBackPressed(): Leaves the game. The view calls it after the tap that follows game over,
    //  and then a new game is started first. The view may draw again before the activity is gone,
    //  so only the first call acts.
    @Override
    public void onBackPressed() {
        if (!isFinishing()) {
            gameView.stopBackgroundMusic();
            if (gameData.gameOver) {
                startActivity(new Intent(this, PlayBabyNamesGame.class));
            }
            finish();
        }
    }
    //------------------------------------------------------------------------
} //end class
