// Stand-in for MPAndroidChart (com.github.mikephil.charting), which is not served here.
// A point that also carries the highest value of its period.
package com.github.mikephil.charting.data;

public class CandleEntry extends Entry {

    private final float high;

    /**
     * Only the high is kept, unlike MPAndroidChart's CandleEntry, which also holds low, open and
     * close.
     */
    public CandleEntry(float val, float x, float high) {
        super(val, x);
        this.high = high;
    }

    public float getHigh() {
        return high;
    }
}
