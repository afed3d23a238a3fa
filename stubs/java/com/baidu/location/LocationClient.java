// Stand-in for the Baidu location SDK class com.baidu.location.LocationClient: reports this device's
// last known location (android.location.LocationManager) to its listeners every scan span, from start() until stop().
package com.baidu.location;

import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;

public class LocationClient {
	private final Context context;
	private final Handler handler = new Handler(Looper.getMainLooper());
	private final ArrayList<BDLocationListener> listeners = new ArrayList<BDLocationListener>();
	private LocationClientOption option = new LocationClientOption();
	private boolean started;

	private final Runnable report = new Runnable() {
		@Override
		public void run() {
			BDLocation location = lastKnownLocation();
			if (location != null) {
				for (BDLocationListener l : new ArrayList<BDLocationListener>(listeners)) {
					l.onReceiveLocation(location);
				}
			}
			if (started && option.scanSpan > 0) {
				handler.postDelayed(this, option.scanSpan);
			}
		}
	};

	public LocationClient(Context context) {
		this.context = context;
	}

	public void registerLocationListener(BDLocationListener listener) {
		listeners.add(listener);
	}

	public void setLocOption(LocationClientOption option) {
		this.option = option;
	}

	public void start() {
		started = true;
		handler.removeCallbacks(report);
		handler.post(report);
	}

	public void stop() {
		started = false;
		handler.removeCallbacks(report);
	}

	/** The newest last known fix of the enabled providers (GPS only when the option opens it), or null. */
	private BDLocation lastKnownLocation() {
		LocationManager manager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
		Location best = null;
		try {
			for (String provider : manager.getProviders(true)) {
				if (!option.openGps && LocationManager.GPS_PROVIDER.equals(provider))
					continue;
				Location l = manager.getLastKnownLocation(provider);
				if (l != null && (best == null || l.getTime() > best.getTime()))
					best = l;
			}
		} catch (SecurityException e) {
			// no location permission: no fix, as when no provider has one
		}
		return best == null ? null : new BDLocation(best.getLatitude(), best.getLongitude(), best.getAccuracy());
	}
}
