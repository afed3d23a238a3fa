/*
 * Offers one-tap nearby searches for fixed categories around the phone's own position, with one of
 * two location sources chosen by the map-type setting. When map type is not 1, a Baidu
 * LocationClient sends bd09ll fixes to LocationReceiver, which stores currentPoint; when it is 1,
 * the platform LocationManager seeds lastLocation from the last known fix and systemListener
 * replaces it with a fresh one. onResume starts whichever source was created and onPause stops it,
 * and each listener also stops its source after the first fix it gets. searchPlace checks the same
 * setting to build either a Baidu place search or a Google Maps search URL.
 */
package com.fw.abl.activity;

import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.Toast;

import com.baidu.location.BDLocation;
import com.baidu.location.BDLocationListener;
import com.baidu.location.LocationClient;
import com.baidu.location.LocationClientOption;
import com.baidu.mapapi.model.inner.GeoPoint;
import com.fw.gps.util.AppSettings;
import com.fw.viditrack.R;

import java.io.File;
import java.util.List;

public class Navigation extends BaseActivity
{
	/**
	 * Created with the activity so it already exists when onCreate registers it with the
	 * LocationClient.
	 */
	public LocationReceiver receiver = new LocationReceiver();
	LocationClient locationClient;
	/**
	 * Stays null until the first Baidu fix arrives; searchPlace refuses Baidu searches until then.
	 * Coordinates are held in millionths of a degree.
	 */
	private GeoPoint currentPoint;

	private LocationManager locationManager;
	/**
	 * Stays null when neither the network nor the GPS provider is enabled; then no last location
	 * is read and onResume requests no updates.
	 */
	private String providerName;
	private Location lastLocation;

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.navigation);

		findViewById(R.id.button_back).setOnClickListener(new View.OnClickListener()
		{
			public void onClick(View v)
			{
				finish();
			}
		});

		// Exactly one of locationClient and locationManager is set here, and onPause and onResume
		// use their null checks to act only on that one.
		if (AppSettings.getInstance(this).getMapType() != 1)
		{
			locationClient = new LocationClient(getApplicationContext());
			locationClient.registerLocationListener(receiver);

			LocationClientOption option = new LocationClientOption();
			option.setOpenGps(true);
			option.setCoorType("bd09ll");
			// Asks for a fix every 10000 ms, but LocationReceiver stops the client after its first
			// fix, so each resume normally yields one position.
			option.setScanSpan(10000);
			locationClient.setLocOption(option);
		}
		else
		{
			locationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
			List<String> providers = locationManager.getProviders(true);
			// The network provider is preferred when both are enabled; GPS is used only when
			// network is not.
			if (providers.contains(LocationManager.NETWORK_PROVIDER))
			{
				providerName = LocationManager.NETWORK_PROVIDER;
			}
			else if (providers.contains(LocationManager.GPS_PROVIDER))
			{
				providerName = LocationManager.GPS_PROVIDER;
			}

			if (providerName != null)
			{
				// getLastKnownLocation can return null; searchPlace then builds a search URL with
				// no map center.
				lastLocation = locationManager.getLastKnownLocation(providerName);
			}
		}

		findViewById(R.id.button_hospital).setOnClickListener(new View.OnClickListener()
		{
			public void onClick(View v)
			{
				searchPlace(getResources().getString(R.string.Hospital));
			}
		});

		findViewById(R.id.button_parkinglot).setOnClickListener(new View.OnClickListener()
		{
			public void onClick(View v)
			{
				searchPlace(getResources().getString(R.string.Parkinglot));
			}
		});

		findViewById(R.id.button_stations).setOnClickListener(new View.OnClickListener()
		{
			public void onClick(View v)
			{
				searchPlace(getResources().getString(R.string.Stations));
			}
		});

		findViewById(R.id.button_bank).setOnClickListener(new View.OnClickListener()
		{
			public void onClick(View v)
			{
				searchPlace(getResources().getString(R.string.Bank));
			}
		});

		findViewById(R.id.button_food).setOnClickListener(new View.OnClickListener()
		{
			public void onClick(View v)
			{
				searchPlace(getResources().getString(R.string.Food));
			}
		});

		findViewById(R.id.button_hotel).setOnClickListener(new View.OnClickListener()
		{
			public void onClick(View v)
			{
				searchPlace(getResources().getString(R.string.Hotel));
			}
		});

		findViewById(R.id.button_supermarket).setOnClickListener(new View.OnClickListener()
		{
			public void onClick(View v)
			{
				searchPlace(getResources().getString(R.string.Supermarket));
			}
		});

		findViewById(R.id.button_resort).setOnClickListener(new View.OnClickListener()
		{
			public void onClick(View v)
			{
				searchPlace(getResources().getString(R.string.Resort));
			}
		});

		findViewById(R.id.button_bus).setOnClickListener(new View.OnClickListener()
		{
			public void onClick(View v)
			{
				searchPlace(getResources().getString(R.string.Bus));
			}
		});

	}

	@Override
	protected void onPause()
	{
		if (locationClient != null)
		{
			locationClient.stop();
		}

		if (locationManager != null)
		{
			// Unregisters systemListener so the system stops sending updates while the screen is
			// paused.
			locationManager.removeUpdates(systemListener);
		}

		super.onPause();
	}

	@Override
	protected void onResume()
	{
		if (locationClient != null)
		{
			locationClient.start();
		}

		if (locationManager != null && providerName != null)
		{
			// Requests updates at most every 3000 ms or 1 m of movement; systemListener
			// unregisters after the first one, so a fresh fix replaces lastLocation once per
			// resume.
			locationManager.requestLocationUpdates(providerName, 3000, 1, systemListener);
		}

		super.onResume();
	}

	private void searchPlace(String keyword)
	{
		try
		{
			if (AppSettings.getInstance(this).getMapType() != 1)
			{
				// No fix yet, so a toast is shown and no search is opened.
				if (currentPoint == null)
				{
					Toast.makeText(this, "等待定位,请稍候再试", 3000).show();
					return;
				}

				Intent intent;
				// Uses the Baidu Map app when isPackageInstalled finds it; otherwise the search
				// opens in the in-app Web screen.
				if (isPackageInstalled("com.baidu.BaiduMap"))
				{
					// Converts microdegrees back to degrees for the query, e.g. a latitude of
					// 39915000 becomes 39.915; radius=1500 bounds the search around that point.
					String uri = "intent://map/place/search?query=" + keyword + "&location="
							+ (currentPoint.getLatitudeE6() / 1E6) + ","
							+ (currentPoint.getLongitudeE6() / 1E6)
							+ "&coord_type=bd09ll&radius=1500&referer=Fw|GPS#"
							+ "Intent;scheme=bdapp;package=com.baidu.BaiduMap;end";
					intent = Intent.getIntent(uri);

				}
				else
				{
					// Same query as the app intent, sent to the Baidu web place search with HTML
					// output and shown in Web with the keyword as title.
					String url = "http://api.map.baidu.com/place/search?query=" + keyword
							+ "&location=" + (currentPoint.getLatitudeE6() / 1E6) + ","
							+ (currentPoint.getLongitudeE6() / 1E6)
							+ "&coord_type=bd09ll&radius=1500&output=html";

					intent = new Intent();
					intent.putExtra("url", url);
					intent.putExtra("title", keyword);
					intent.setClass(this, Web.class);
				}

				startActivity(intent);
			}
			else
			{
				String url;
				// With no fix the search has no center; otherwise "@lat,lng,13.5z" is appended,
				// e.g. 48.85 and 2.35 give ".../@48.85,2.35,13.5z".
				if (lastLocation == null)
				{
					url = "https://www.google.com/maps/search/" + keyword + "/";
				}
				else
				{
					url = "https://www.google.com/maps/search/" + keyword + "/@"
							+ lastLocation.getLatitude() + ","
							+ lastLocation.getLongitude() + ",13.5z";
				}

				Intent intent = new Intent();
				intent.putExtra("url", url);
				intent.putExtra("title", keyword);
				intent.setClass(this, Web.class);
				startActivity(intent);
			}
		}
		catch (Exception e)
		{
			// Any failure, such as a URISyntaxException from Intent.getIntent, is printed and the
			// tap does nothing.
			e.printStackTrace();
		}
	}

	private boolean isPackageInstalled(String packagename)
	{
		// Treats the package as installed when its data directory exists under /data/data.
		return (new File("/data/data/" + packagename)).exists();
	}

	public class LocationReceiver implements BDLocationListener
	{
		public void onReceiveLocation(BDLocation location)
		{
			if (location == null)
			{
				return;
			}

			// Multiplies degrees by 1E6 and truncates to int, e.g. 39.9151234 becomes 39915123.
			currentPoint = new GeoPoint((int) (location.getLatitude() * 1E6),
					(int) (location.getLongitude() * 1E6));

			Toast.makeText(Navigation.this, "定位完成", 3000).show();

			if (locationClient != null)
			{
				// Stops after the first fix; onResume starts the client again.
				locationClient.stop();
			}
		}
	}

	LocationListener systemListener = new LocationListener()
	{
		public void onLocationChanged(Location location)
		{
			// Overwrites any last-known location read in onCreate with this fresh fix.
			lastLocation = location;

			Toast.makeText(Navigation.this, "定位完成", 3000).show();

			if (locationManager != null)
			{
				locationManager.removeUpdates(systemListener);
			}
		}

		public void onStatusChanged(String provider, int status, Bundle extras)
		{
		}

		public void onProviderEnabled(String provider)
		{
		}

		public void onProviderDisabled(String provider)
		{
		}
	};
}
