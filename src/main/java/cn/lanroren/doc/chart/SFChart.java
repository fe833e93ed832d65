/*
 * Turns a measurement's history into a line chart view, one line per series. The date range sets
 * the axis length and the label spacing. Each series is built from a pair of parallel arrays of
 * day offsets and values. The returned view is 220 dp tall and fills its parent's width. The
 * singleton keeps no state, so calls don't affect each other.
 */
package cn.lanroren.doc.chart;

import android.content.Context;
import android.text.format.DateUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import cn.lanroren.base.util.SFDateUtil;
import cn.lanroren.base.util.SFMobileUtil;
import cn.lanroren.doc.R;
import cn.lanroren.doc.chart.custom.MyMarkerView;

import com.github.mikephil.charting.charts.LineChart;
import com.github.mikephil.charting.data.Entry;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

/**
 * 图表
 */
public class SFChart {

    private static SFChart instance;

    public static synchronized SFChart getInstance() {
        if (instance == null) {
            instance = new SFChart();
        }
        return instance;
    }

    /**
     * 健康数据历史折线图
     *
     * @param title     图表说明(检查项名称)
     * @param iSJFW     时间范围：11 一周，21 一月，其它 更长
     * @param startDate 开始日期 yyyy-MM-dd
     * @param endDate   结束日期 yyyy-MM-dd
     * @param x         每条折线各点距开始日期的天数(可含小数)
     * @param y         每条折线各点的测量值
     */
    public View GetHealthDataHistory(Context context, String title, int iSJFW, String startDate, String endDate,
                                     List<double[]> x, List<double[]> y) {
        Date start = SFDateUtil.getDateByFormat(startDate, "yyyy-MM-dd");
        Date end = SFDateUtil.getDateByFormat(endDate, "yyyy-MM-dd");
        // The count includes both ends, so dates six days apart give 7. Rounding the millisecond
        // difference keeps a day that is an hour short or long from changing the count.
        int days = (int) Math.round((end.getTime() - start.getTime()) / (double) DateUtils.DAY_IN_MILLIS) + 1;
        // 横轴刻度：一周每天，一月每5天，其它每30天
        int step = iSJFW == 11 ? 1 : (iSJFW == 21 ? 5 : 30);
        // One label per step, counted from the start date. For example, 31 days at step 5 gives
        // (31-1)/5+1 = 7 labels for offsets 0, 5, …, 30, and 7 days at step 1 gives 7.
        String[] labels = new String[(days - 1) / step + 1];
        Calendar calendar = Calendar.getInstance();
        for (int i = 0; i < labels.length; i++) {
            // The calendar is reset to the start date on every pass, so each label is start +
            // i*step rather than a running sum.
            calendar.setTime(start);
            calendar.add(Calendar.DAY_OF_YEAR, i * step);
            labels[i] = SFDateUtil.getStringByFormat(calendar.getTime(), "MM-dd");
        }

        LineChart chart = new LineChart(context);
        chart.setDescription(title);
        chart.setXAxis(days, step, labels);
        chart.setLineColor(context.getResources().getColor(R.color.font_Ondine));
        // The x and y lists are walked in parallel by index. Each y array must be at least as long
        // as its x array, or the inner loop throws.
        for (int k = 0; k < x.size(); k++) {
            List<Entry> entries = new ArrayList<Entry>();
            for (int i = 0; i < x.get(k).length; i++) {
                // Each point takes the measured value first and the day offset second, in this
                // argument order.
                entries.add(new Entry((float) y.get(k)[i], (float) x.get(k)[i]));
            }
            chart.addLine(entries);
        }
        chart.setMarkerView(new MyMarkerView(context, R.layout.chart_marker));
        chart.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                (int) SFMobileUtil.dip2px(context, 220)));
        return chart;
    }
}
