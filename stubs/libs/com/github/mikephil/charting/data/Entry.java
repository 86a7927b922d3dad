// Stand-in for MPAndroidChart (com.github.mikephil.charting), which no registry here serves:
// one chart point, an x position and a y value.
package com.github.mikephil.charting.data;

public class Entry {
    private final float mX;
    private final float mY;

    public Entry(float x, float y) {
        mX = x;
        mY = y;
    }

    public float getX() {
        return mX;
    }

    public float getY() {
        return mY;
    }
}
