// Stand-in for MPAndroidChart (com.github.mikephil.charting), which is not served here.
// Only what the app's chart code calls: a View drawing one or more lines of entries over an x axis
// with labels at a fixed step, a description, y grid values, and the marker of the touched point.
package com.github.mikephil.charting.charts;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.view.MotionEvent;
import android.view.View;

import com.github.mikephil.charting.components.MarkerView;
import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.highlight.Highlight;

import java.util.ArrayList;
import java.util.List;

public class LineChart extends View {

    private final List<List<Entry>> lines = new ArrayList<List<Entry>>();
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final float dp;
    private String description = "";
    private float xMax = 1, xStep = 1;
    private String[] xLabels = new String[0];
    private int lineColor = Color.BLUE;
    private MarkerView marker;
    private Highlight highlighted;

    public LineChart(Context context) {
        super(context);
        dp = context.getResources().getDisplayMetrics().density;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    /** The x axis runs from 0 to max; label i sits at i * step. */
    public void setXAxis(float max, float step, String[] labels) {
        xMax = max;
        xStep = step;
        xLabels = labels;
    }

    public void setLineColor(int color) {
        // One colour serves every line in this stub, where MPAndroidChart colours each data set on
        // its own.
        lineColor = color;
    }

    public void addLine(List<Entry> entries) {
        lines.add(entries);
        invalidate();
    }

    public void setMarkerView(MarkerView marker) {
        this.marker = marker;
    }

    private float left() {
        return 40 * dp;
    }

    private float right() {
        return getWidth() - 16 * dp;
    }

    private float top() {
        return 24 * dp;
    }

    private float bottom() {
        return getHeight() - 24 * dp;
    }

    /** {min, max} of every value, widened by a tenth so the points stay off the edges. */
    private float[] yRange() {
        float min = Float.MAX_VALUE, max = -Float.MAX_VALUE;
        for (List<Entry> line : lines) {
            for (Entry e : line) {
                min = Math.min(min, e.getVal());
                max = Math.max(max, e.getVal());
            }
        }
        // With no entries the stub still draws the grid over a fixed 0 to 1 range, where
        // MPAndroidChart draws its no-data text instead.
        if (min > max) {
            return new float[]{0, 1};
        }
        float pad = max > min ? (max - min) / 10 : 1;
        return new float[]{min - pad, max + pad};
    }

    private float px(float x) {
        return left() + (right() - left()) * x / xMax;
    }

    private float py(float val, float[] range) {
        return bottom() - (bottom() - top()) * (val - range[0]) / (range[1] - range[0]);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        float[] range = yRange();
        paint.setTextSize(10 * dp);
        paint.setStyle(Paint.Style.FILL);
        paint.setColor(Color.DKGRAY);
        canvas.drawText(description, left(), 16 * dp, paint);
        // y grid with its values, with as many decimals as the step between lines needs, then the x labels
        int decimals = Math.max(1, (int) Math.ceil(-Math.log10((range[1] - range[0]) / 4)));
        for (int i = 0; i <= 4; i++) {
            float val = range[0] + (range[1] - range[0]) * i / 4;
            float y = py(val, range);
            paint.setColor(Color.LTGRAY);
            canvas.drawLine(left(), y, right(), y, paint);
            paint.setColor(Color.DKGRAY);
            canvas.drawText(String.format("%." + decimals + "f", val), 2 * dp, y + 4 * dp, paint);
        }
        // each label centred on its tick; one that would run into the last label drawn is left out
        float shownTo = -Float.MAX_VALUE;
        for (int i = 0; i < xLabels.length; i++) {
            float width = paint.measureText(xLabels[i]), x = px(i * xStep) - width / 2;
            if (x >= shownTo + 4 * dp) {
                canvas.drawText(xLabels[i], x, bottom() + 16 * dp, paint);
                shownTo = x + width;
            }
        }
        paint.setColor(lineColor);
        for (List<Entry> line : lines) {
            Path path = new Path();
            for (int i = 0; i < line.size(); i++) {
                float x = px(line.get(i).getX()), y = py(line.get(i).getVal(), range);
                if (i == 0) {
                    path.moveTo(x, y);
                } else {
                    path.lineTo(x, y);
                }
                paint.setStyle(Paint.Style.FILL);
                canvas.drawCircle(x, y, 3 * dp, paint);
            }
            paint.setStyle(Paint.Style.STROKE);
            paint.setStrokeWidth(2 * dp);
            canvas.drawPath(path, paint);
        }
        if (marker != null && highlighted != null) {
            Entry e = lines.get(highlighted.getDataSetIndex()).get(highlighted.getEntryIndex());
            marker.draw(canvas, px(e.getX()), py(e.getVal(), range));
        }
    }

    /** A touch highlights the point nearest to it along the x axis and shows the marker there. */
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        Highlight nearest = null;
        float best = Float.MAX_VALUE;
        for (int k = 0; k < lines.size(); k++) {
            for (int i = 0; i < lines.get(k).size(); i++) {
                float d = Math.abs(px(lines.get(k).get(i).getX()) - event.getX());
                if (d < best) {
                    best = d;
                    nearest = new Highlight(k, i);
                }
            }
        }
        if (nearest != null) {
            highlighted = nearest;
            if (marker != null) {
                marker.refreshContent(lines.get(nearest.getDataSetIndex()).get(nearest.getEntryIndex()), nearest);
            }
            invalidate();
        }
        // Every touch is consumed and only moves the highlight, where MPAndroidChart also drags
        // and pinch-zooms by default.
        return true;
    }
}
