package com.larvalabs.svgandroid;

import android.graphics.Picture;

/**
 * Stand-in for the svg-android library, which no registry serves: a parsed SVG image, recorded as
 * a Picture of the image's own width and height.
 */
public class SVG {
    private final Picture picture;

    SVG(Picture picture) {
        this.picture = picture;
    }

    public Picture getPicture() {
        return picture;
    }
}
