/*
 * Drives PullToRefreshView with synthetic finger drags over a ListView child and records which
 * refresh listener fires. page builds and lays out a fresh view each time, drag sends a down, ten
 * moves and an up event, and all tests share the calls list. A header refresh must be ended with
 * onHeaderRefreshComplete before the footer pull can be counted, and a second pull during a
 * refresh must add nothing.
 */
package cn.lanroren.control;

import android.app.Activity;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.LinearLayout;
import android.widget.ListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

import cn.lanroren.control.pulltorefresh.PullToRefreshView;

import static org.junit.Assert.assertEquals;

@RunWith(RobolectricTestRunner.class)
public class PullToRefreshViewTest {
	/**
	 * Shared by every view that page builds, in the order the listeners fire; it is cleared
	 * between scenarios.
	 */
	private final List<String> calls = new ArrayList<String>();

	/**
	 * Builds the view around a list of the given number of rows, attaches both listeners and lays
	 * it out at 320 by 480.
	 */
	private PullToRefreshView page(int rows) {
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		PullToRefreshView view = new PullToRefreshView(activity);
		ListView list = new ListView(activity);
		String[] items = new String[rows];
		for (int i = 0; i < rows; i++)
			items[i] = "row " + i;
		list.setAdapter(new ArrayAdapter<String>(activity, android.R.layout.simple_list_item_1, items));
		// -1 is MATCH_PARENT, so the list fills the refresh view.
		view.addView(list, new LinearLayout.LayoutParams(-1, -1));
		view.setOnHeaderRefreshListener(new PullToRefreshView.OnHeaderRefreshListener() {
			@Override
			public void onHeaderRefresh(PullToRefreshView v) {
				calls.add("header");
			}
		});
		view.setOnFooterRefreshListener(new PullToRefreshView.OnFooterRefreshListener() {
			@Override
			public void onFooterRefresh(PullToRefreshView v) {
				calls.add("footer");
			}
		});
		activity.setContentView(view);
		// Lays the view out so it has its size before any touch is sent.
		layout(view);
		return view;
	}

	private static void layout(View view) {
		view.measure(View.MeasureSpec.makeMeasureSpec(320, View.MeasureSpec.EXACTLY),
				View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY));
		view.layout(0, 0, 320, 480);
	}

	/** A finger from y0 to y1 in ten steps, then lifted. */
	private static void drag(PullToRefreshView view, int y0, int y1) {
		long t = SystemClock.uptimeMillis();
		view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 100, y0, 0));
		for (int i = 1; i <= 10; i++) {
			// Moves in equal tenths; for a drag from 50 to 400, step 3 is at 50 + 350 * 3 / 10 =
			// 155.
			view.dispatchTouchEvent(MotionEvent.obtain(t, t + i * 10, MotionEvent.ACTION_MOVE, 100, y0 + (y1 - y0) * i / 10, 0));
			// Lays the view out again after each move, so the next move is handled against the
			// updated layout.
			layout(view);
		}
		view.dispatchTouchEvent(MotionEvent.obtain(t, t + 200, MotionEvent.ACTION_UP, 100, y1, 0));
		layout(view);
	}

	@Test
	public void pullsPastTheEndsCallTheirListenersUntilComplete() {
		PullToRefreshView view = page(3);
		// A 10 px pull is below the distance needed to trigger a refresh.
		drag(view, 100, 110); // too short: nothing
		drag(view, 50, 400);
		drag(view, 50, 400); // still refreshing: no second call
		view.onHeaderRefreshComplete();
		// Three rows fit on screen, so the list is already at its end and an upward pull reaches
		// the footer.
		drag(view, 400, 50);
		view.onFooterRefreshComplete();
		assertEquals("[header, footer]", calls.toString());

		// A long list not at its end scrolls instead of loading more.
		calls.clear();
		// With 100 rows the list is not at its end, so the same upward drag scrolls it and calls
		// no listener.
		drag(page(100), 400, 50);
		assertEquals("[]", calls.toString());
	}
}
