// Stand-in for the Google Play services class com.google.android.gms.common.GooglePlayServicesUtil.
package com.google.android.gms.common;

import android.content.Context;

public class GooglePlayServicesUtil {
	/** The stand-in map is always there. */
	public static int isGooglePlayServicesAvailable(Context context) {
		return ConnectionResult.SUCCESS;
	}
}
