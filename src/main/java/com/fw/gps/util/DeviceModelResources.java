package com.fw.gps.util;

import com.fw.viditrack.R;

/**
 * The map marker for a device status and the text for a heading.
 */
public class DeviceModelResources {

	/** Eight compass points, 45 degrees apart, starting at north. */
	private static final int[] COURSE_NAMES = { R.string.course_north,
			R.string.course_northeast, R.string.course_east,
			R.string.course_southeast, R.string.course_south,
			R.string.course_southwest, R.string.course_west,
			R.string.course_northwest };

	/**
	 * Status 0 not enabled, 1 moving, 2 stationary, 3 offline, 4 arrears; the marker's colour
	 * tells the status, whatever the heading.
	 */
	public static int getMarkerIcon(int course, int status) {
		switch (status) {
		case 1:
			return R.drawable.marker_moving;
		case 2:
			return R.drawable.marker_stationary;
		case 3:
			return R.drawable.marker_offline;
		case 4:
			return R.drawable.marker_arrears;
		default:
			return R.drawable.marker_notenabled;
		}
	}

	/**
	 * The compass point nearest to a heading in degrees: 0 is north, 90 east, 100 east, 340 north.
	 */
	public static int getCourseResId(int course) {
		return COURSE_NAMES[(course + 22) / 45 % 8];
	}
}
