/*
 * onInterceptTouchEvent watches each touch aimed at the list. Once startPull finds the finger past
 * the slop towards an edge the list has reached, this view takes the touch over. onTouchEvent then
 * turns the finger's travel into the header's top margin, which moves header, list and footer
 * together. On release, the margin decides whether to settle on a shown bar and call its listener,
 * or return to rest. pullState holds the current pull's direction, lastY the raw Y its travel is
 * measured from, and refreshing blocks new pulls until the matching complete call.
 */
package cn.lanroren.control.pulltorefresh;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

/**
 * 下拉刷新/上拉加载: wraps a list (or scroll view). Pulling down past the top of the list shows
 * the header and calls the header listener; pulling up past its end shows the footer and calls
 * the footer listener. Each stays shown until on...RefreshComplete().
 * <p>
 * The header sits above the view, hidden by a negative top margin the size of its height; the
 * list fills the view and the footer sits below it. Pulling moves that margin.
 */
public class PullToRefreshView extends LinearLayout {

	public interface OnHeaderRefreshListener {
		void onHeaderRefresh(PullToRefreshView view);
	}

	public interface OnFooterRefreshListener {
		void onFooterRefresh(PullToRefreshView view);
	}

	private static final int PULL_NONE = 0, PULL_DOWN = 1, PULL_UP = 2;

	private TextView headerView;
	private TextView footerView;
	private int barHeight;
	private int touchSlop;
	private int lastY;
	private int pullState = PULL_NONE;
	private boolean refreshing;
	private OnHeaderRefreshListener headerListener;
	private OnFooterRefreshListener footerListener;

	public PullToRefreshView(Context context) {
		super(context);
		init();
	}

	public PullToRefreshView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init();
	}

	private void init() {
		setOrientation(VERTICAL);
		// Each bar is 50 dp, which is 100 px at a density of 2; every margin threshold below is
		// measured in this unit.
		barHeight = (int) (50 * getResources().getDisplayMetrics().density);
		touchSlop = ViewConfiguration.get(getContext()).getScaledTouchSlop();
		headerView = newBar();
		headerView.setText("下拉刷新");
		LayoutParams params = new LayoutParams(LayoutParams.MATCH_PARENT, barHeight);
		// A negative margin the size of the bar puts the header just above the top edge.
		params.topMargin = -barHeight;
		addView(headerView, 0, params);
		footerView = newBar();
		footerView.setText("上拉加载更多");
		addView(footerView, new LayoutParams(LayoutParams.MATCH_PARENT, barHeight));
	}

	private TextView newBar() {
		TextView bar = new TextView(getContext());
		bar.setGravity(Gravity.CENTER);
		return bar;
	}

	@Override
	public void addView(View child, int index, ViewGroup.LayoutParams params) {
		// The list goes between header and footer, whether it comes from XML or from code.
		if (footerView != null && child != footerView && index < 0)
			index = getChildCount() - 1;
		super.addView(child, index, params);
	}

	public void setOnHeaderRefreshListener(OnHeaderRefreshListener listener) {
		headerListener = listener;
	}

	public void setOnFooterRefreshListener(OnFooterRefreshListener listener) {
		footerListener = listener;
	}

	/** The wrapped list: the first child between header and footer. */
	private View content() {
		return getChildAt(1);
	}

	private boolean atTop() {
		View content = content();
		if (content instanceof AdapterView && content.getVisibility() == VISIBLE) {
			AdapterView<?> list = (AdapterView<?>) content;
			View first = list.getChildAt(0);
			// An adapter view with no row views counts as at the top, so an empty list can still
			// be pulled. Otherwise the first row must be item 0 with its top not above the top
			// padding.
			return first == null
					|| (list.getFirstVisiblePosition() == 0 && first.getTop() >= list.getPaddingTop());
		}
		// Any other content, including an adapter view that isn't visible, counts as at the top
		// unless it is a ScrollView scrolled down.
		return !(content instanceof ScrollView) || content.getScrollY() <= 0;
	}

	private boolean atBottom() {
		View content = content();
		if (content instanceof AdapterView && content.getVisibility() == VISIBLE) {
			AdapterView<?> list = (AdapterView<?>) content;
			View last = list.getChildAt(list.getChildCount() - 1);
			return last == null || (list.getLastVisiblePosition() == list.getCount() - 1
					&& last.getBottom() <= list.getHeight() - list.getPaddingBottom());
		}
		if (content instanceof ScrollView) {
			View inner = ((ScrollView) content).getChildAt(0);
			// A ScrollView is at its end when its child's height fits within the scroll position
			// plus its own height. For example, a 2000 px child in an 800 px view reaches it at
			// scrollY 1200.
			return inner == null || inner.getHeight() <= content.getScrollY() + content.getHeight();
		}
		// Content that neither is an adapter view nor scrolls counts as at its end.
		return true;
	}

	/** Starts a pull once the finger has moved past the slop towards an edge the list has reached. */
	private boolean startPull(int dy) {
		if (refreshing)
			return false;
		// A pull only starts towards an edge that has a listener, so the listener calls made on
		// release never find one missing.
		if (dy > touchSlop && headerListener != null && atTop())
			pullState = PULL_DOWN;
		else if (dy < -touchSlop && footerListener != null && atBottom())
			pullState = PULL_UP;
		// pullState is not cleared here; that happens on the next ACTION_DOWN and after release.
		return pullState != PULL_NONE;
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {
		int y = (int) ev.getRawY();
		if (ev.getAction() == MotionEvent.ACTION_DOWN) {
			lastY = y;
			pullState = PULL_NONE;
		} else if (ev.getAction() == MotionEvent.ACTION_MOVE && startPull(y - lastY)) {
			// The pull is measured from this point, so the slop travel doesn't count towards the
			// margin.
			lastY = y;
			return true;
		}
		return false;
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		int y = (int) event.getRawY();
		// Reached directly when no child took the touch (an empty list), so a pull starts here too.
		if (event.getAction() == MotionEvent.ACTION_DOWN)
			lastY = y;
		if (pullState == PULL_NONE) {
			if (event.getAction() == MotionEvent.ACTION_MOVE && startPull(y - lastY))
				lastY = y;
			// Consuming the event keeps the following moves coming here.
			return true;
		}
		int margin = headerMargin();
		switch (event.getAction()) {
		case MotionEvent.ACTION_MOVE:
			// Half the finger's travel, as resistance; a pull can't pass back over its start.
			margin += (y - lastY) / 2;
			lastY = y;
			if (pullState == PULL_DOWN) {
				// Clamped so a down pull never raises the header above its rest place and an up
				// pull never lowers it.
				margin = Math.max(margin, -barHeight);
				headerView.setText(margin >= 0 ? "松开刷新" : "下拉刷新");
			} else if (pullState == PULL_UP) {
				margin = Math.min(margin, -barHeight);
				footerView.setText(margin <= -2 * barHeight ? "松开加载" : "上拉加载更多");
			}
			setHeaderMargin(margin);
			return true;
		case MotionEvent.ACTION_UP:
		case MotionEvent.ACTION_CANCEL:
			// For a down pull, a margin of 0 or more means the header was fully shown, so it stays
			// at 0 and refreshing blocks new pulls until onHeaderRefreshComplete. For an up pull,
			// -2 * barHeight means everything moved up a full bar and the footer is shown.
			if (pullState == PULL_DOWN && margin >= 0) {
				refreshing = true;
				setHeaderMargin(0);
				headerView.setText("正在刷新...");
				headerListener.onHeaderRefresh(this);
			} else if (pullState == PULL_UP && margin <= -2 * barHeight) {
				refreshing = true;
				setHeaderMargin(-2 * barHeight);
				footerView.setText("正在加载...");
				footerListener.onFooterRefresh(this);
			} else {
				// Not pulled far enough: both bars go back to hidden.
				setHeaderMargin(-barHeight);
			}
			pullState = PULL_NONE;
			return true;
		}
		return true;
	}

	private int headerMargin() {
		return ((LayoutParams) headerView.getLayoutParams()).topMargin;
	}

	private void setHeaderMargin(int margin) {
		LayoutParams params = (LayoutParams) headerView.getLayoutParams();
		params.topMargin = margin;
		headerView.setLayoutParams(params);
	}

	public void onHeaderRefreshComplete() {
		refreshing = false;
		setHeaderMargin(-barHeight);
		headerView.setText("下拉刷新");
	}

	public void onFooterRefreshComplete() {
		refreshing = false;
		// The footer was revealed by moving the header's margin, so hiding it means putting that
		// margin back.
		setHeaderMargin(-barHeight);
		footerView.setText("上拉加载更多");
	}
}
