/*
 * Marker popup for a chart that shows the touched entry's value in a single text view. The two
 * offset overrides centre the view above the point, and refreshContent picks the text on each
 * highlight.
 */
package cn.lanroren.doc.chart.custom;

import android.content.Context;
import android.widget.TextView;

import cn.lanroren.doc.R;

import com.github.mikephil.charting.components.MarkerView;
import com.github.mikephil.charting.data.CandleEntry;
import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.highlight.Highlight;

public class MyMarkerView extends MarkerView {
    private TextView contentText;
    public MyMarkerView(Context context, int layoutResource) {
        super(context, layoutResource);
        contentText = (TextView) findViewById(R.id.tvContent);
    }

    /* 设置偏移，使MarkerView水平居中并位于点的上方
     */
    @Override
    public int getXOffset(float xpos) {
        return -(getWidth() / 2);
    }

    @Override
    public int getYOffset(float ypos) {
        return -getHeight();
    }

    @Override
    public void refreshContent(Entry e, Highlight highlight) {

        // Candle entries show their high value and any other entry shows getVal(); prepending ""
        // turns the float into text.
        if (e instanceof CandleEntry) {

            CandleEntry ce = (CandleEntry) e;
            // 显示点击各点的最高值
            contentText.setText("" + ce.getHigh());
        } else {
            contentText.setText("" + e.getVal());
        }
    }
}
