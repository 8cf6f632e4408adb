package com.quarilix.babynamesgame;

import android.graphics.Bitmap;

public class ChangeBitmapPixelColors {
    //------------------------------------------------------------------------
    // swapColors(): Recolours the bitmap in place, so it must be mutable. Every pixel of
    //  fromColor becomes toColor; all other pixels are left as they are.
    public static void swapColors(int fromColor, int toColor, Bitmap bitmap) {
        int width = bitmap.getWidth();
        int height = bitmap.getHeight();
        int[] pixels = new int[width * height];
        bitmap.getPixels(pixels, 0, width, 0, 0, width, height);
        for (int count = 0; count < pixels.length; count++) {
            if (pixels[count] == fromColor) {
                pixels[count] = toColor;
            }
        }
        bitmap.setPixels(pixels, 0, width, 0, 0, width, height);
    }
    //------------------------------------------------------------------------
} //end class
