/*
 * Checks that WheelUtil's date, area and string pickers write the chosen value into a TextView and
 * close their panel. Each picker is set up on WheelViews and buttons built on the base context,
 * and those views are then put into a panel that DialogUtil.showFragment shows. A one-row drag
 * changes a wheel's selection, and an OK or Cancel click then finishes the picker. The progress
 * dialog at the start is what lets DialogUtil close these panels later.
 */
package cn.lanroren.control;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import cn.lanroren.control.fragment.DialogUtil;
import cn.lanroren.control.wheel.ArrayWheelAdapter;
import cn.lanroren.control.wheel.WheelUtil;
import cn.lanroren.control.wheel.WheelView;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

@RunWith(RobolectricTestRunner.class)
public class WheelUtilTest {
	/**
	 * A platform drawable handed to each WheelUtil initialiser as its drawable argument.
	 */
	private static final int LINE = android.R.drawable.divider_horizontal_dark;

	/** Drags the wheel up by one row (18sp text, rows twice as high): the next item comes up. */
	static void dragUpOneRow(WheelView wheel) {
		long t = SystemClock.uptimeMillis();
		// The row height is 18 sp doubled; at a scaledDensity of 1 this is 36 px, and at 2 it is
		// 72 px.
		int row = (int) (18 * wheel.getResources().getDisplayMetrics().scaledDensity * 2);
		wheel.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 50, 200, 0));
		// Moving up by exactly one row height carries the next item into the selection.
		wheel.dispatchTouchEvent(MotionEvent.obtain(t, t + 20, MotionEvent.ACTION_MOVE, 50, 200 - row, 0));
		wheel.dispatchTouchEvent(MotionEvent.obtain(t, t + 40, MotionEvent.ACTION_UP, 50, 200 - row, 0));
	}

	/** A picker panel made from the base context and shown as the screens show it. */
	static Dialog show(LinearLayout panel, android.view.View... views) {
		// Adds the views in the order given, then shows the panel and returns the dialog that now
		// holds it.
		for (android.view.View v : views)
			panel.addView(v);
		DialogUtil.showFragment(panel);
		return ShadowDialog.getLatestDialog();
	}

	@Test
	public void pickersFillTheirTextViews() {
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		Context base = activity.getBaseContext();
		TextView target = new TextView(activity);
		// The screens load with a progress dialog first, which tells DialogUtil their activity.
		DialogUtil.showProgressDialog(activity, android.R.drawable.ic_popup_sync, "加载中...");
		DialogUtil.removeDialog(activity);

		// Date: 2021-01-31, then month moved to February: the day follows to the 28th.
		WheelView year = new WheelView(base), month = new WheelView(base), day = new WheelView(base);
		Button ok = new Button(base), cancel = new Button(base);
		// Starts on day 31 of month 1, so moving to a shorter month forces the day wheel to be
		// clamped.
		WheelUtil.initWheelDatePicker(activity, target, 18, LINE, year, month, day, ok, cancel,
				2021, 1, 31, 1900, 2021 - 1900, false);
		Dialog panel = show(new LinearLayout(base), year, month, day, ok, cancel);
		dragUpOneRow(month);
		// OK writes year, month and day, with month and day zero-padded, into target and closes
		// the panel.
		ok.performClick();
		assertEquals("2021-02-28", target.getText().toString());
		assertFalse(panel.isShowing());

		// Area: the second wheel follows the first; Cancel closes the panel.
		WheelView area1 = new WheelView(base), area2 = new WheelView(base);
		cancel = new Button(base);
		// The initial indexes are 0 for the first wheel and 1 for the second, so the second wheel
		// starts on the second city of the first province.
		WheelUtil.initWheelArea(base, new String[] { "江苏", "浙江" },
				new String[][] { { "南京", "无锡" }, { "杭州", "宁波" } }, 18, LINE, 0, 1, area1, area2, cancel);
		panel = show(new LinearLayout(base), area1, area2, cancel);
		assertEquals("无锡", area2.getAdapter().getItem(area2.getCurrentItem()));
		dragUpOneRow(area1);
		// After the first wheel moves to index 1, the second wheel is refilled from the second
		// list and set back to its index 0.
		assertEquals("杭州", area2.getAdapter().getItem(area2.getCurrentItem()));
		cancel.performClick();
		assertFalse(panel.isShowing());

		// Strings: OK writes the chosen item.
		WheelView wheel = new WheelView(base);
		ok = new Button(base);
		// Initial index 1 selects the second of the two items, so OK with no drag writes that
		// item.
		WheelUtil.initWheelArrayStr(base, new ArrayWheelAdapter(new String[] { "男", "女" }, 2), target, 20,
				LINE, 1, wheel, ok, new Button(base));
		// The Cancel button passed above is not added to this panel, so OK is the only way out.
		panel = show(new LinearLayout(base), wheel, ok);
		ok.performClick();
		assertEquals("女", target.getText().toString());
		assertFalse(panel.isShowing());
	}
}
