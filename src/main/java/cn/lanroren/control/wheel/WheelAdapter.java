/*
 * What WheelView reads to draw and size itself: the item count, each item's text and the widest
 * length.
 */
package cn.lanroren.control.wheel;

/**
 * The items of a WheelView.
 */
public interface WheelAdapter {
	int getItemsCount();

	/** The item's text, or null when there is no such item. */
	String getItem(int index);

	/** The length of the longest item, in characters: the wheel is made that wide. */
	int getMaximumLength();
}
