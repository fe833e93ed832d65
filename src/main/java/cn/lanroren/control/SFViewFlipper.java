/*
 * ViewFlipper that keeps horizontal drags from being taken by its parent. On touch-down it records
 * raw screen coordinates and asks the parent not to intercept; on each move it keeps that request
 * only while horizontal travel exceeds vertical, otherwise it lets the parent take the gesture.
 * Every event then goes through the normal dispatch.
 */
package cn.lanroren.control;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.ViewParent;
import android.widget.ViewFlipper;

public class SFViewFlipper extends ViewFlipper {

	public SFViewFlipper(Context context) {
		super(context);
	}

	public SFViewFlipper(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	/**
	 * 当ViewFlipper被触摸的时候判断触摸点的坐标位置
	 */
	private int downX;
	private int downY;

	@Override
	public boolean dispatchTouchEvent(MotionEvent ev) {
		switch (ev.getAction()) {
		
		case MotionEvent.ACTION_DOWN:
				this.getParent().requestDisallowInterceptTouchEvent(true);
				downX = (int) ev.getRawX();
				downY = (int) ev.getRawY();
			break;
			case MotionEvent.ACTION_MOVE:
				int moveX = (int) ev.getRawX();
				int moveY = (int) ev.getRawY();
				// 水平移动大于垂直移动时不让父控件拦截
				ViewParent parent = this.getParent();
				// Down at (100,100) then a move to (130,110): 30 > 10 blocks the parent; a move to
				// (105,140) releases it, and ties count as vertical.
				if (Math.abs(moveX - downX) > Math.abs(moveY - downY))
					parent.requestDisallowInterceptTouchEvent(true);
				else
					parent.requestDisallowInterceptTouchEvent(false);
				break;
		}
		return super.dispatchTouchEvent(ev);
	}
}
