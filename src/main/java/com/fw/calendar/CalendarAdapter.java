package com.fw.calendar;

import android.content.Context;
import android.content.res.ColorStateList;
import android.content.res.Resources;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.fw.viditrack.R;

import java.util.Calendar;

/**
 * One row of a month's Sunday-to-Saturday grid: the seven days of week weekIndex (1 is the row
 * holding the 1st) of year/month. Cells before the 1st or after the last day hold the
 * neighbouring month's days, shown grey, and getYearAt/getMonthAt tell which month a cell is in.
 * The week count and the first-week flag that DataSheet passes follow from the dates, so the
 * cells need neither.
 */
public class CalendarAdapter extends BaseAdapter {

	private static final int[] WEEKDAY_NAMES = { R.string.sunday, R.string.monday,
			R.string.thesday, R.string.wednesday, R.string.thursday, R.string.friday,
			R.string.saturday };

	private Context context;
	private Resources res;
	private int month;
	private int[] years = new int[7];
	private int[] months = new int[7];
	private String[] dayNumbers = new String[7];
	private int selectedPosition;
	/** The theme's text colour for this month's days, taken from the first cell made. */
	private ColorStateList dayColors;

	/**
	 * When today is in the week, its cell is selected; otherwise selectedPosition is.
	 */
	public CalendarAdapter(Context context, Resources res, int year, int month, int weekIndex,
			int monthWeekCount, int selectedPosition, boolean firstWeek) {
		this.context = context;
		this.res = res;
		this.month = month;
		this.selectedPosition = selectedPosition;
		CalendarUtil calendarUtil = new CalendarUtil();
		int firstWeekday = calendarUtil.getFirstDayWeekday(year, month);
		int leadingCells = firstWeekday == 7 ? 0 : firstWeekday;

		Calendar today = Calendar.getInstance();
		Calendar day = Calendar.getInstance();
		day.clear();
		day.set(year, month - 1, 1);
		day.add(Calendar.DAY_OF_MONTH, (weekIndex - 1) * 7 - leadingCells);
		for (int i = 0; i < 7; i++) {
			years[i] = day.get(Calendar.YEAR);
			months[i] = day.get(Calendar.MONTH) + 1;
			dayNumbers[i] = String.valueOf(day.get(Calendar.DAY_OF_MONTH));
			if (years[i] == today.get(Calendar.YEAR) && months[i] == today.get(Calendar.MONTH) + 1
					&& day.get(Calendar.DAY_OF_MONTH) == today.get(Calendar.DAY_OF_MONTH)) {
				this.selectedPosition = i;
			}
			day.add(Calendar.DAY_OF_MONTH, 1);
		}
	}

	/** The day of the month in each cell, as text: "28", "29", "30", "1", ... */
	public String[] getDayNumbers() {
		return dayNumbers;
	}

	public int getYearAt(int position) {
		return years[position];
	}

	public int getMonthAt(int position) {
		return months[position];
	}

	public int getSelectedPosition() {
		return selectedPosition;
	}

	public void setSelectedPosition(int position) {
		selectedPosition = position;
	}

	@Override
	public int getCount() {
		return 7;
	}

	@Override
	public Object getItem(int position) {
		return dayNumbers[position];
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View cell = convertView;
		if (cell == null) {
			cell = LayoutInflater.from(context).inflate(R.layout.calendar_item, parent, false);
			if (dayColors == null) {
				dayColors = ((TextView) cell.findViewById(R.id.tv_calendar_day)).getTextColors();
			}
		}
		TextView weekday = (TextView) cell.findViewById(R.id.tv_calendar_weekday);
		TextView dayText = (TextView) cell.findViewById(R.id.tv_calendar_day);
		weekday.setText(WEEKDAY_NAMES[position]);
		dayText.setText(dayNumbers[position]);
		if (position == selectedPosition) {
			cell.setBackgroundColor(res.getColor(R.color.theme));
			dayText.setTextColor(res.getColor(R.color.white));
		} else {
			cell.setBackgroundColor(Color.TRANSPARENT);
			if (months[position] == month) {
				dayText.setTextColor(dayColors);
			} else {
				dayText.setTextColor(0xFF999999);
			}
		}
		return cell;
	}
}
