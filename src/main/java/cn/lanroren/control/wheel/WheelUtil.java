/*
 * Each init method styles the given wheels, fills them with ArrayWheelAdapters and sets the
 * starting selection. Only after that does it attach change listeners, so the setup itself doesn't
 * fire them. Linked wheels are kept in step by rebuilding the dependent wheel's adapter in a
 * listener: the day wheel follows year and month, and the second area wheel follows the first.
 */
package cn.lanroren.control.wheel;

import android.content.Context;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import java.util.Calendar;
import java.util.Locale;

import cn.lanroren.control.fragment.DialogUtil;

/**
 * Sets up the wheels of a picker panel shown with DialogUtil.showFragment: OK writes the choice
 * into the TextView, and OK and Cancel close the panel.
 */
public class WheelUtil {

	private static void style(Context context, WheelView wheel, int textSize, int selectLineRes) {
		wheel.setTextSize(textSize);
		wheel.setSelectLine(context.getResources().getDrawable(selectLineRes));
	}

	/** Cancel closes the panel holding the button. */
	private static void closeOn(Button cancel) {
		cancel.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				DialogUtil.removeDialog(v);
			}
		});
	}

	private static String[] numbers(int from, int count, String format) {
		String[] items = new String[count];
		for (int i = 0; i < count; i++)
			items[i] = String.format(Locale.US, format, from + i);
		return items;
	}

	/**
	 * 日期选择: year, month (1-12) and day wheels; OK writes "yyyy-MM-dd" into target.
	 *
	 * @param startYear the first year offered
	 * @param yearCount how many years follow it (startYear + yearCount is the last one)
	 * @param cyclic    whether each wheel's first item follows its last
	 */
	public static void initWheelDatePicker(Context context, final TextView target, int textSize,
			int selectLineRes, final WheelView wheelYear, final WheelView wheelMonth,
			final WheelView wheelDay, Button ok, Button cancel, int year, int month, int day,
			final int startYear, int yearCount, boolean cyclic) {
		for (WheelView wheel : new WheelView[] { wheelYear, wheelMonth, wheelDay }) {
			style(context, wheel, textSize, selectLineRes);
			wheel.setCyclic(cyclic);
		}
		// yearCount + 1 items run from startYear to startYear + yearCount; for example, startYear
		// 1900 with yearCount 200 gives 201 items ending at 2100.
		wheelYear.setAdapter(new ArrayWheelAdapter(numbers(startYear, yearCount + 1, "%d"), 4));
		wheelMonth.setAdapter(new ArrayWheelAdapter(numbers(1, 12, "%02d"), 2));
		// The day wheel holds the days of the chosen month, kept up as year and month move.
		final WheelView.OnWheelChangedListener dayUpdater = new WheelView.OnWheelChangedListener() {
			@Override
			public void onChanged(WheelView wheel, int oldValue, int newValue) {
				Calendar calendar = Calendar.getInstance();
				calendar.clear();
				// Wheel indexes 0..11 match Calendar's zero-based months, and clear() drops the
				// fields taken from the current time. getActualMaximum then gives, for example, 29
				// for February of a leap year.
				calendar.set(startYear + wheelYear.getCurrentItem(), wheelMonth.getCurrentItem(), 1);
				int days = calendar.getActualMaximum(Calendar.DAY_OF_MONTH);
				int current = wheelDay.getCurrentItem();
				// setAdapter resets the day wheel to its first item, so the day is remembered and
				// set back. On a non-cyclic wheel setCurrentItem clamps it: day 31 (index 30)
				// becomes 28 in a 28-day month. On a cyclic wheel it wraps: index 30 of 28 becomes
				// 2.
				wheelDay.setAdapter(new ArrayWheelAdapter(numbers(1, days, "%02d"), 2));
				wheelDay.setCurrentItem(current);
			}
		};
		// Year and month are set before the listeners exist, so neither rebuilds the day wheel.
		// The direct call below builds it once for the chosen month, before the day is set.
		wheelYear.setCurrentItem(year - startYear);
		wheelMonth.setCurrentItem(month - 1);
		dayUpdater.onChanged(wheelDay, 0, 0);
		wheelDay.setCurrentItem(day - 1);
		wheelYear.setOnWheelChangedListener(dayUpdater);
		wheelMonth.setOnWheelChangedListener(dayUpdater);

		ok.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Reads the current items' text back from the adapters, so the written value is
				// exactly what the wheels show, with month and day zero-padded.
				target.setText(wheelYear.getAdapter().getItem(wheelYear.getCurrentItem()) + "-"
						+ wheelMonth.getAdapter().getItem(wheelMonth.getCurrentItem()) + "-"
						+ wheelDay.getAdapter().getItem(wheelDay.getCurrentItem()));
				DialogUtil.removeDialog(v);
			}
		});
		closeOn(cancel);
	}

	/**
	 * 地区选择: the second wheel holds the sub-areas of the area chosen on the first; the caller
	 * wires OK itself.
	 */
	public static void initWheelArea(Context context, String[] names, final String[][] subNames,
			int textSize, int selectLineRes, int index1, int index2, WheelView wheel1,
			final WheelView wheel2, Button cancel) {
		style(context, wheel1, textSize, selectLineRes);
		style(context, wheel2, textSize, selectLineRes);
		wheel1.setAdapter(new ArrayWheelAdapter(names, maxLength(names)));
		// setCurrentItem clamps index1 into range, and the second wheel is filled from the first
		// wheel's actual current item, so the sub-areas match the area shown.
		wheel1.setCurrentItem(index1);
		wheel2.setAdapter(new ArrayWheelAdapter(subNames[wheel1.getCurrentItem()],
				maxLength(subNames[wheel1.getCurrentItem()])));
		wheel2.setCurrentItem(index2);
		wheel1.setOnWheelChangedListener(new WheelView.OnWheelChangedListener() {
			@Override
			public void onChanged(WheelView wheel, int oldValue, int newValue) {
				// A new adapter puts the second wheel back on its first sub-area.
				wheel2.setAdapter(new ArrayWheelAdapter(subNames[newValue], maxLength(subNames[newValue])));
			}
		});
		closeOn(cancel);
	}

	/**
	 * The longest item's length, which becomes the wheel's width in characters.
	 */
	private static int maxLength(String[] items) {
		int length = 0;
		for (String item : items)
			length = Math.max(length, item.length());
		return length;
	}

	/** 单项选择: OK writes the chosen item into target. */
	public static void initWheelArrayStr(Context context, ArrayWheelAdapter adapter,
			final TextView target, int textSize, int selectLineRes, int selectIndex,
			final WheelView wheel, Button ok, Button cancel) {
		style(context, wheel, textSize, selectLineRes);
		wheel.setAdapter(adapter);
		wheel.setCurrentItem(selectIndex);
		ok.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				target.setText(wheel.getAdapter().getItem(wheel.getCurrentItem()));
				DialogUtil.removeDialog(v);
			}
		});
		closeOn(cancel);
	}
}
