/*
 * ViewPager whose touch paging can be switched off: while noScroll is set, both touch hooks return
 * false, so it neither intercepts touches from its children nor consumes its own.
 */
package cn.lanroren.control;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.MotionEvent;

/**
 * 设置禁止滚动的ViewPager
 */
public class SFNoScrollViewPager extends ViewPager {
	private boolean noScroll = false;

	public SFNoScrollViewPager(Context context) {
		super(context);
	}

	public SFNoScrollViewPager(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {
		if (noScroll)
			return false;
		else
			return super.onInterceptTouchEvent(ev);
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		if (noScroll)
			return false;
		else
			return super.onTouchEvent(ev);
	}

	public void setNoScroll(boolean noScroll) {
		this.noScroll = noScroll;
	}

}
