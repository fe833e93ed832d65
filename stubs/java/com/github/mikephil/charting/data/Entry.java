// Stand-in for MPAndroidChart (com.github.mikephil.charting), which is not served here.
// One point of a line: its value and its position on the x axis.
package com.github.mikephil.charting.data;

public class Entry {

    private final float val;
    private final float x;

    public Entry(float val, float x) {
        this.val = val;
        this.x = x;
    }

    public float getVal() {
        return val;
    }

    public float getX() {
        return x;
    }
}
