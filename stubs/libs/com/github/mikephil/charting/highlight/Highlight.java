// Stand-in for MPAndroidChart (com.github.mikephil.charting), which no registry here serves:
// a selected entry, by its x position (a pie slice's index in its set).
package com.github.mikephil.charting.highlight;

public class Highlight {
    private final float mX;

    public Highlight(float x) {
        mX = x;
    }

    public float getX() {
        return mX;
    }
}
