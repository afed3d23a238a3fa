package com.fw.calendar;

import java.util.Calendar;

/**
 * Calendar arithmetic for the week grid, whose columns run Sunday to Saturday. Months are 1..12.
 * Weekdays are numbered Monday 1 to Saturday 6 and Sunday 7, so for a month's first day the
 * number is also how many cells of the grid's first row come before it, except Sunday (7), which
 * needs none.
 */
public class CalendarUtil {

	public boolean isLeapYear(int year) {
		return year % 4 == 0 && year % 100 != 0 || year % 400 == 0;
	}

	public int getDaysOfMonth(boolean leapYear, int month) {
		switch (month) {
		case 2:
			return leapYear ? 29 : 28;
		case 4:
		case 6:
		case 9:
		case 11:
			return 30;
		default:
			return 31;
		}
	}

	/**
	 * The weekday of the month's first day: 1 June 2025 was a Sunday, so (2025, 6) gives 7.
	 */
	public int getFirstDayWeekday(int year, int month) {
		return getWeekdayOfDate(year, month, 1);
	}

	/**
	 * The weekday of a date: 31 May 2025 was a Saturday, so (2025, 5, 31) gives 6.
	 */
	public int getWeekdayOfDate(int year, int month, int day) {
		Calendar calendar = Calendar.getInstance();
		calendar.clear();
		calendar.set(year, month - 1, day);
		// Calendar counts Sunday 1 to Saturday 7.
		int weekday = calendar.get(Calendar.DAY_OF_WEEK) - 1;
		return weekday == 0 ? 7 : weekday;
	}
}
