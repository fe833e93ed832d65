/*
 * Focusable PopupWindow whose content view consumes the touches that reach it and dismisses on a
 * finger lift above topLimit.
 */
package cn.lanroren.control;

import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.view.MotionEvent;
import android.view.View;
import android.widget.PopupWindow;

/**
 * 弹出菜单: a focusable popup over a content view whose menu panel starts at topLimit; a touch
 * above the panel (or outside the popup) dismisses it, as does the back key.
 */
public class SFPopupWindow extends PopupWindow {

	public SFPopupWindow(Context context, View contentView, int width, int height, final int topLimit) {
		super(contentView, width, height, true);
		// A background is needed for outside touches and the back key to reach the popup.
		setBackgroundDrawable(new ColorDrawable(0x80000000));
		setOutsideTouchable(true);
		contentView.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				// getY is relative to the content view, so topLimit is measured from its top. Only
				// ACTION_UP closes the popup. Touches handled by the panel's own children never
				// reach this listener.
				if (event.getAction() == MotionEvent.ACTION_UP && event.getY() < topLimit) {
					dismiss();
				}
				return true;
			}
		});
	}
}
