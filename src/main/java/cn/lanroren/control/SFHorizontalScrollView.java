/*
 * Horizontal scroll view that reports the scroll position once scrolling settles.
 * startScrollerTask records the current X and posts a checker that re-reads X every
 * scrollStopDelay ms, rescheduling itself while X keeps changing; when two reads match it passes X
 * to the listener.
 */
package cn.lanroren.control;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.HorizontalScrollView;

public class SFHorizontalScrollView extends HorizontalScrollView {
	public SFHorizontalScrollView(Context context) {
		super(context);
	}

	public SFHorizontalScrollView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public SFHorizontalScrollView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	public interface OnScrollStopListner {
		public void onScrollChange(int x);

	}

	private int lastScrollX;

	private int scrollStopDelay = 100;
	private OnScrollStopListner scrollStopListener;
	// Created with the view, whichever constructor made it.
	private Runnable scrollStopChecker = new Runnable() {
		@Override
		public void run() {
			int newPosition = getScrollX();
			// Stopped means X did not change across one 100 ms delay; with no listener set, the
			// check just ends.
			if (lastScrollX - newPosition == 0) {//has stopped
				if (scrollStopListener == null)
					return;

				scrollStopListener.onScrollChange(getScrollX());
			} else {
				lastScrollX = getScrollX();
				SFHorizontalScrollView.this.postDelayed(scrollStopChecker, scrollStopDelay);
			}
		}
	};




	public void setOnScrollStopListner(OnScrollStopListner listner) {
		scrollStopListener = listner;
	}

	/**
	 * Nothing in the view starts this on its own, so callers must invoke it; calling it twice
	 * queues two checkers, and each may notify the listener.
	 */
	public void startScrollerTask() {
		lastScrollX = getScrollX();
		SFHorizontalScrollView.this.postDelayed(scrollStopChecker, scrollStopDelay);
	}

}
