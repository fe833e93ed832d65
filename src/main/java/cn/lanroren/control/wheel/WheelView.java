/*
 * currentItem is the index shown in the middle row, and scrollOffset is how far the rows are
 * dragged from their rest place. onDraw draws seven rows around currentItem, shifted by that
 * offset. onTouchEvent adds the finger's travel to the offset, and each time the offset passes
 * half a row it moves currentItem through setCurrentItem, which wraps or clamps the index and
 * tells the listener. Row height is twice the text size, so setTextSize changes the measured size
 * as well as the text.
 */
package cn.lanroren.control.wheel;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

/**
 * 滚轮选择器: shows five items of its adapter, the current one in the middle between the select
 * lines, in the value colour. Dragging up or down moves the current item; letting go snaps the
 * nearest item to the middle.
 */
public class WheelView extends View {

	public interface OnWheelChangedListener {
		void onChanged(WheelView wheel, int oldValue, int newValue);
	}

	private static final int VISIBLE_ITEMS = 5;

	private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private WheelAdapter adapter;
	private int currentItem;
	private boolean cyclic;
	/** How far the items are dragged from their rest place, in pixels (within half a row). */
	private int scrollOffset;
	private int lastY;
	private int textColor = 0xFF999999;
	private int valueTextColor = 0xFF333333;
	private Drawable selectLine;
	private OnWheelChangedListener listener;

	public WheelView(Context context) {
		this(context, null);
	}

	public WheelView(Context context, AttributeSet attrs) {
		super(context, attrs);
		paint.setTextAlign(Paint.Align.CENTER);
		setTextSize(18);
	}

	/** Text size in sp. */
	public void setTextSize(int size) {
		// Multiplying by scaledDensity turns sp into pixels. requestLayout is needed because
		// onMeasure derives both width and height from the text size.
		paint.setTextSize(size * getResources().getDisplayMetrics().scaledDensity);
		requestLayout();
		invalidate();
	}

	public void setValueTextColor(int color) {
		valueTextColor = color;
		invalidate();
	}

	/** Drawn above and below the current item. */
	public void setSelectLine(Drawable drawable) {
		selectLine = drawable;
		invalidate();
	}

	/** Whether the first item follows the last. */
	public void setCyclic(boolean cyclic) {
		this.cyclic = cyclic;
		invalidate();
	}

	/** Sets the items; the first one becomes current. */
	public void setAdapter(WheelAdapter adapter) {
		this.adapter = adapter;
		// Sets the item directly, so the change listener is not called.
		currentItem = 0;
		scrollOffset = 0;
		requestLayout();
		invalidate();
	}

	public WheelAdapter getAdapter() {
		return adapter;
	}

	public int getCurrentItem() {
		return currentItem;
	}

	public void setCurrentItem(int index) {
		int count = count();
		if (count == 0)
			return;
		// On a cyclic wheel, index -1 of 12 items wraps to (-1 % 12 + 12) % 12 = 11; otherwise the
		// index is clamped to 0..count - 1. The listener fires only when the item actually
		// changes.
		index = cyclic ? (index % count + count) % count : Math.max(0, Math.min(index, count - 1));
		if (index != currentItem) {
			int old = currentItem;
			currentItem = index;
			invalidate();
			if (listener != null)
				listener.onChanged(this, old, index);
		}
	}

	public void setOnWheelChangedListener(OnWheelChangedListener listener) {
		this.listener = listener;
	}

	private int count() {
		return adapter == null ? 0 : adapter.getItemsCount();
	}

	private int itemHeight() {
		// For example, 18 sp at a scaledDensity of 2 is 36 px text in 72 px rows.
		return (int) (paint.getTextSize() * 2);
	}

	/** The text of the item at index, wrapped round when cyclic; null past the ends. */
	private String itemText(int index) {
		int count = count();
		if (count == 0 || (!cyclic && (index < 0 || index >= count)))
			return null;
		return adapter.getItem((index % count + count) % count);
	}

	private boolean canMove(int step) {
		// On a cyclic wheel any step works while there are items; otherwise the step must stay
		// within 0..count - 1.
		return cyclic ? count() > 0 : currentItem + step >= 0 && currentItem + step < count();
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		int length = adapter == null ? 2 : Math.max(adapter.getMaximumLength(), 2);
		// Each character counts as one text size, and one extra character is added, with at least
		// 2 counted. For example, length 4 at 36 px gives 180 px plus padding, and five 72 px rows
		// give a height of 360 px plus padding.
		int width = (int) ((length + 1) * paint.getTextSize()) + getPaddingLeft() + getPaddingRight();
		int height = itemHeight() * VISIBLE_ITEMS + getPaddingTop() + getPaddingBottom();
		setMeasuredDimension(resolveSize(width, widthMeasureSpec), resolveSize(height, heightMeasureSpec));
	}

	@Override
	protected void onDraw(Canvas canvas) {
		int rowHeight = itemHeight();
		float centreX = getWidth() / 2f;
		float centreY = getHeight() / 2f;
		// One row more on each side, for the rows a drag brings in.
		for (int i = -VISIBLE_ITEMS / 2 - 1; i <= VISIBLE_ITEMS / 2 + 1; i++) {
			String text = itemText(currentItem + i);
			if (text == null)
				continue;
			paint.setColor(i == 0 ? valueTextColor : textColor);
			float rowCentre = centreY + i * rowHeight + scrollOffset;
			// Subtracting half of descent + ascent (ascent is negative) puts the text's visual
			// centre on the row centre.
			canvas.drawText(text, centreX, rowCentre - (paint.descent() + paint.ascent()) / 2, paint);
		}
		if (selectLine != null) {
			// The lines are at least 2 px tall even when the drawable reports no usable intrinsic
			// height.
			int lineHeight = Math.max(selectLine.getIntrinsicHeight(), 2);
			int top = (int) (centreY - rowHeight / 2f);
			int bottom = (int) (centreY + rowHeight / 2f);
			// The lines sit just outside the middle row: the top line ends at its top and the
			// bottom line starts at its bottom.
			selectLine.setBounds(0, top - lineHeight, getWidth(), top);
			selectLine.draw(canvas);
			selectLine.setBounds(0, bottom, getWidth(), bottom + lineHeight);
			selectLine.draw(canvas);
		}
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		int y = (int) event.getY();
		switch (event.getAction()) {
		case MotionEvent.ACTION_DOWN:
			lastY = y;
			// The wheel keeps the drag from a scrolling parent.
			if (getParent() != null)
				getParent().requestDisallowInterceptTouchEvent(true);
			break;
		case MotionEvent.ACTION_MOVE:
			int rowHeight = itemHeight();
			scrollOffset += y - lastY;
			lastY = y;
			// Dragging the items down brings the earlier item to the middle, and up the later one.
			while (scrollOffset > rowHeight / 2 && canMove(-1)) {
				scrollOffset -= rowHeight;
				setCurrentItem(currentItem - 1);
			}
			while (scrollOffset < -rowHeight / 2 && canMove(1)) {
				scrollOffset += rowHeight;
				setCurrentItem(currentItem + 1);
			}
			// At the ends of a non-cyclic wheel the loops stop, and this clamp keeps the rows from
			// being dragged more than half a row past the end item.
			scrollOffset = Math.max(-rowHeight / 2, Math.min(scrollOffset, rowHeight / 2));
			invalidate();
			break;
		case MotionEvent.ACTION_UP:
		case MotionEvent.ACTION_CANCEL:
			// Releasing snaps by dropping the leftover offset, since the current item is already
			// the one nearest the middle.
			scrollOffset = 0;
			invalidate();
			break;
		}
		return true;
	}
}
