package com.quarilix.babynamesgame;

import android.graphics.Bitmap;

public class BabyNamesGameBlock {
    public char character; //The letter or digit the block shows
    public Bitmap bitmap;

    public BabyNamesGameBlock(char character, Bitmap bitmap) {
        this.character = character;
        this.bitmap = bitmap;
    }  //end constructor
} //end class
