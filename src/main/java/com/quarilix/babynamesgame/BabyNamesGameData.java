package com.quarilix.babynamesgame;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * The state of one game and its settings. It is Serializable so that the activity can keep a
 * running game across a recreation.
 */
public class BabyNamesGameData implements Serializable {
    private static final long serialVersionUID = 1L;
    public static final int MAX_GRID_SIZE = 7; //Grids are sized for the largest level
    public static final int HIGH_SCORE_COUNT = 10;

    public int gridSize = 4; //The first level is 4x4
    // Cell codes: '!' a filled square, ' ' an empty square, '@' a hidden empty square, else a letter.
    public char[][] workGrid = new char[MAX_GRID_SIZE][MAX_GRID_SIZE];
    public char[][] gameGrid0 = new char[MAX_GRID_SIZE][MAX_GRID_SIZE]; //The chosen solution
    public char[][] gameGrid1 = new char[MAX_GRID_SIZE][MAX_GRID_SIZE]; //Its transpose
    public List<String> words = new ArrayList<String>();
    public List<String> foundWords = new ArrayList<String>();
    public List<char[]> remainingChars = new ArrayList<char[]>();
    public char curChar;
    public long curScore = 0;
    public int hcMode;
    public boolean sevenAPlayed = false;
    public boolean gameOver = false;
    public boolean playSound = true;
    public boolean playEffects = true;
    public boolean starterBlock = true;
    public long[] highScores = new long[HIGH_SCORE_COUNT];
    public long[] highScoresTime = new long[HIGH_SCORE_COUNT];

    //------------------------------------------------------------------------
    // sortHighScores(): Orders the table highest score first. Each time moves with its score.
    public void sortHighScores() {
        for (int count = 1; count < HIGH_SCORE_COUNT; count++) {
            long score = highScores[count];
            long time = highScoresTime[count];
            int index = count - 1;
            while (index >= 0 && highScores[index] < score) {
                highScores[index + 1] = highScores[index];
                highScoresTime[index + 1] = highScoresTime[index];
                index--;
            }
            highScores[index + 1] = score;
            highScoresTime[index + 1] = time;
        }
    }
    //------------------------------------------------------------------------
} //end class
