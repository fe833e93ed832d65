/*
 * Tests the SF widgets and ZoomImageView one by one on a fresh activity: rotation, touch handling,
 * scroll-stop reporting, text filtering, circular drawing and double-tap zoom. touch builds events
 * whose time rises by 50 ms on each call, so gestures that depend on timing, such as a double tap,
 * see a steady pace. field reads private state through reflection wherever a widget offers no
 * getter. layout gives a view an exact size before it is drawn or touched.
 */
package cn.lanroren.control;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.drawable.ColorDrawable;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v4.view.PagerAdapter;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowCanvas;

import java.lang.reflect.Field;
import java.time.Duration;

import cn.lanroren.control.gallery.ZoomImageView;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The widgets no screen uses yet. */
@RunWith(RobolectricTestRunner.class)
public class WidgetsTest {
	/**
	 * Rebuilt before every test, so no widget state carries over.
	 */
	private Activity activity;
	/**
	 * The base time for touch; each event moves it on by 50 ms.
	 */
	private long time;

	@Before
	public void setUp() {
		activity = Robolectric.buildActivity(Activity.class).setup().get();
		time = SystemClock.uptimeMillis();
	}

	/**
	 * Both the down time and the event time are the advanced time, so the gap between any two
	 * events is always 50 ms.
	 */
	private MotionEvent touch(int action, int x, int y) {
		time += 50;
		return MotionEvent.obtain(time, time, action, x, y, 0);
	}

	private static void layout(View view, int width, int height) {
		view.measure(View.MeasureSpec.makeMeasureSpec(width, View.MeasureSpec.EXACTLY),
				View.MeasureSpec.makeMeasureSpec(height, View.MeasureSpec.EXACTLY));
		view.layout(0, 0, width, height);
	}

	/**
	 * Reads a declared field by name, so renaming that field in the widget breaks these tests at
	 * run time.
	 */
	private static Object field(Object target, String name) throws Exception {
		Field field = target.getClass().getDeclaredField(name);
		field.setAccessible(true);
		return field.get(target);
	}

	@Test
	public void rotateImageViewTurnsToItsAngle() throws Exception {
		// The angle comes from the XML attribute, set here as the string "90".
		SFRotateImageView fromXml = new SFRotateImageView(activity,
				Robolectric.buildAttributeSet().addAttribute(R.attr.angle, "90").build());
		assertEquals(90.0, fromXml.getAngle(), 0);

		SFRotateImageView negative = new SFRotateImageView(activity);
		negative.setAngle(-90);
		negative.stopRotate();
		// -90 is kept as its positive equivalent, -90 + 360 = 270.
		assertEquals(270.0, negative.getAngle(), 0);
		// drawn before any image is set
		negative.draw(new Canvas(Bitmap.createBitmap(10, 10, Bitmap.Config.ARGB_8888)));
		SFRotateImageView view = new SFRotateImageView(activity);
		// 450 is reduced to 90 (450 - 360), and the view then animates toward it on its own.
		view.setAngle(450);
		// It climbs to 90 degrees, swings about it and stops there.
		for (int i = 0; i < 200 && ((Boolean) field(view, "rotating") || !field(view, "rotation").equals(90)); i++)
			Thread.sleep(50);
		assertFalse((Boolean) field(view, "rotating"));
		assertEquals(90, field(view, "rotation"));
	}

	@Test
	public void viewFlipperKeepsHorizontalDragsFromItsParent() {
		// A one-element array, so the anonymous parent can record the latest request.
		final boolean[] disallowed = new boolean[1];
		// Overrides the parent so the test can see what the flipper asks its parent to do.
		FrameLayout parent = new FrameLayout(activity) {
			@Override
			public void requestDisallowInterceptTouchEvent(boolean disallow) {
				disallowed[0] = disallow;
			}
		};
		SFViewFlipper flipper = new SFViewFlipper(activity);
		parent.addView(flipper);
		// On a down event the flipper stops the parent from intercepting.
		flipper.dispatchTouchEvent(touch(MotionEvent.ACTION_DOWN, 100, 100));
		assertTrue(disallowed[0]);
		// A vertical move of 60 px with no horizontal move hands the drag back to the parent.
		flipper.dispatchTouchEvent(touch(MotionEvent.ACTION_MOVE, 100, 160));
		assertFalse(disallowed[0]);
		// Here the horizontal distance from the down point, 70 px, is larger than the vertical 10
		// px, so interception is blocked again.
		flipper.dispatchTouchEvent(touch(MotionEvent.ACTION_MOVE, 170, 110));
		assertTrue(disallowed[0]);
	}

	@Test
	public void noScrollViewPagerTakesNoTouchesWhenSet() {
		SFNoScrollViewPager pager = new SFNoScrollViewPager(activity);
		// Two pages with no page views, which is enough for the pager to accept touches.
		pager.setAdapter(new PagerAdapter() {
			@Override
			public int getCount() {
				return 2;
			}

			@Override
			public boolean isViewFromObject(View view, Object object) {
				return view == object;
			}
		});
		pager.setNoScroll(true);
		// With noScroll set, the pager neither intercepts nor consumes the touch.
		assertFalse(pager.onInterceptTouchEvent(touch(MotionEvent.ACTION_DOWN, 10, 10)));
		assertFalse(pager.onTouchEvent(touch(MotionEvent.ACTION_DOWN, 10, 10)));
		pager.setNoScroll(false);
		// With noScroll cleared, it consumes the same down event again.
		assertTrue(pager.onTouchEvent(touch(MotionEvent.ACTION_DOWN, 10, 10)));
	}

	@Test
	public void horizontalScrollViewReportsWhereScrollingStopped() {
		SFHorizontalScrollView scroll = new SFHorizontalScrollView(activity);
		View wide = new View(activity);
		// 1000 px of content in a 100 px wide viewport allows scrolling up to 900, so 300 is
		// reachable.
		wide.setMinimumWidth(1000);
		scroll.addView(wide);
		activity.setContentView(scroll);
		layout(scroll, 100, 10);
		final int[] stoppedAt = { -1 };
		scroll.setOnScrollStopListner(x -> stoppedAt[0] = x);
		// The task is started before the scroll, so it sees the position change and then sees it
		// stay still.
		scroll.startScrollerTask();
		scroll.scrollTo(300, 0);
		// After 100 ms no stop has been reported; after 200 ms the resting position, 300, is
		// reported.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
		assertEquals(-1, stoppedAt[0]); // still moving
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
		assertEquals(300, stoppedAt[0]);
	}

	@Test
	public void textWatcherFiltersAndClearsALoneZero() {
		EditText edit = new EditText(activity);
		// The pattern removes every character that is not a digit.
		edit.addTextChangedListener(new SFTextWatcher(edit, "[^0-9]"));
		edit.setText("a1b2");
		assertEquals("12", edit.getText().toString());
		// "x0" filters to "0", and a lone zero is then cleared to empty.
		edit.setText("x0");
		assertEquals("", edit.getText().toString());
	}

	@Test
	public void circleImageViewPaintsTheLargestCentredCircle() {
		SFCircleImageView image = new SFCircleImageView(activity);
		image.setImageDrawable(new ColorDrawable(0xFFCC0000));
		// In a 100 by 60 view the largest centred circle has radius min(100, 60) / 2 = 30 and
		// centre (50, 30).
		layout(image, 100, 60);
		Canvas canvas = new Canvas(Bitmap.createBitmap(100, 60, Bitmap.Config.ARGB_8888));
		image.draw(canvas);
		ShadowCanvas.CirclePaintHistoryEvent circle = shadowOf(canvas).getDrawnCircle(0);
		assertEquals(50f, circle.centerX, 0);
		assertEquals(30f, circle.centerY, 0);
		assertEquals(30f, circle.radius, 0);
		// The circle is filled through a BitmapShader of the image, not with a flat colour.
		assertTrue(circle.paint.getShader() instanceof BitmapShader);
	}

	@Test
	public void zoomImageViewDoubleTapZoomsInAndBack() {
		ZoomImageView zoom = new ZoomImageView(activity);
		zoom.setImageBitmap(Bitmap.createBitmap(100, 100, Bitmap.Config.ARGB_8888));
		// A 100 px bitmap fitted into a 200 px square view gives a scale of 2.
		layout(zoom, 200, 200);
		float[] values = new float[9];
		zoom.getImageMatrix().getValues(values);
		assertEquals(2f, values[Matrix.MSCALE_X], 0.01); // fitted
		// Each round is two down/up pairs 50 ms apart, which is one double tap; the first doubles
		// the scale to 4 and the second returns it to 2.
		for (float expected : new float[] { 4f, 2f }) {
			for (int action : new int[] { MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP, MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP })
				zoom.onTouchEvent(touch(action, 100, 100));
			zoom.getImageMatrix().getValues(values);
			assertEquals(expected, values[Matrix.MSCALE_X], 0.01);
		}
	}

	@Test
	public void popupWindowClosesOnATouchAboveItsPanel() {
		LinearLayout content = new LinearLayout(activity);
		// With 100 as the last argument, a tap at y 150 leaves the popup open and a tap at y 50
		// closes it.
		SFPopupWindow popup = new SFPopupWindow(activity, content, ViewGroup.LayoutParams.MATCH_PARENT,
				ViewGroup.LayoutParams.WRAP_CONTENT, 100);
		popup.showAtLocation(activity.getWindow().getDecorView(), Gravity.BOTTOM, 0, 0);
		content.dispatchTouchEvent(touch(MotionEvent.ACTION_DOWN, 10, 150));
		content.dispatchTouchEvent(touch(MotionEvent.ACTION_UP, 10, 150));
		assertTrue(popup.isShowing());
		content.dispatchTouchEvent(touch(MotionEvent.ACTION_DOWN, 10, 50));
		content.dispatchTouchEvent(touch(MotionEvent.ACTION_UP, 10, 50));
		assertFalse(popup.isShowing());
	}
}
