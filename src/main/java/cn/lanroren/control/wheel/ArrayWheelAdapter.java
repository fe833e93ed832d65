/*
 * Serves the items of a fixed array, with the widest length supplied by the caller rather than
 * measured.
 */
package cn.lanroren.control.wheel;

/**
 * Wheel items from a string array.
 */
public class ArrayWheelAdapter implements WheelAdapter {
	private final String[] items;
	private final int maxLength;

	/**
	 * @param items     the items
	 * @param maxLength the length of the longest item, in characters
	 */
	public ArrayWheelAdapter(String[] items, int maxLength) {
		this.items = items;
		this.maxLength = maxLength;
	}

	@Override
	public int getItemsCount() {
		return items.length;
	}

	@Override
	public String getItem(int index) {
		// Any index outside the array gives null, as WheelAdapter allows.
		return index >= 0 && index < items.length ? items[index] : null;
	}

	@Override
	public int getMaximumLength() {
		return maxLength;
	}
}
