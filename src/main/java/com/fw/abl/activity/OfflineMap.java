/*
 * Lets the user browse the cities that the Baidu offline-map engine offers and manage the ones
 * already downloaded, in two lists sharing one screen. onCreate sets up an MKOfflineMap with this
 * activity as its listener, and setupLists fills cityRecords for the city list and updateElements,
 * with updateElementsById keyed by city id as a string, for the local list. Engine callbacks in
 * onGetOfflineMapState and taps in the local list lead to refreshUpdateInfo, which reloads the
 * download state and redraws the local list. clickCityListButton and clickLocalMapListButton
 * switch which list is visible, and onDestroy releases the engine.
 */
package com.fw.abl.activity;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.baidu.mapapi.map.offline.MKOLSearchRecord;
import com.baidu.mapapi.map.offline.MKOLUpdateElement;
import com.baidu.mapapi.map.offline.MKOfflineMap;
import com.baidu.mapapi.map.offline.MKOfflineMapListener;
import com.fw.viditrack.R;

import java.util.ArrayList;
import java.util.HashMap;

public class OfflineMap extends BaseActivity implements MKOfflineMapListener
{
	/**
	 * Created and initialized in onCreate and destroyed in onDestroy; both lists take their data
	 * from it.
	 */
	private MKOfflineMap offlineMap = null;
	private ArrayList<MKOLUpdateElement> updateElements = null;
	/**
	 * Rebuilt from updateElements in setupLists and refreshUpdateInfo, so it always holds the same
	 * entries keyed by the city id as a string.
	 */
	private HashMap<String, MKOLUpdateElement> updateElementsById = null;
	private ArrayList<MKOLSearchRecord> cityRecords = null;
	private CityAdapter cityAdapter;
	private LocalMapAdapter localMapAdapter = null;

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.offlinemap);

		offlineMap = new MKOfflineMap();
		// Must be initialized before setupLists, which queries it for both lists; passing this
		// registers the activity for onGetOfflineMapState callbacks.
		offlineMap.init(this);

		findViewById(R.id.button_back).setOnClickListener(new View.OnClickListener()
		{
			public void onClick(View v)
			{
				finish();
			}
		});

		setupLists();
	}

	private void setupLists()
	{
		ListView allcitylist = (ListView) (findViewById(R.id.allcitylist));
		cityRecords = offlineMap.getOfflineCityList();
		// A null result becomes an empty list so CityAdapter.getCount returns 0 instead of
		// failing.
		if (cityRecords == null)
		{
			cityRecords = new ArrayList<MKOLSearchRecord>();
		}

		cityAdapter = new CityAdapter(OfflineMap.this);
		allcitylist.setAdapter(cityAdapter);
		allcitylist.setOnItemClickListener(new AdapterView.OnItemClickListener()
		{
			// position is final so the confirm button's listener can still read it after this
			// method returns.
			public void onItemClick(AdapterView<?> parent, View view, final int position, long id)
			{
				android.app.AlertDialog.Builder builder = new android.app.AlertDialog.Builder(
						OfflineMap.this);
				builder.setMessage("确定要下载" + cityRecords.get(position).cityName + "的离线地图吗");
				builder.setTitle("提示");
				builder.setPositiveButton("确定", new android.content.DialogInterface.OnClickListener()
				{
					public void onClick(DialogInterface dialog, int whichButton)
					{
						dialog.dismiss();
						// Starts the download by city id; progress comes back through
						// onGetOfflineMapState, which refreshes the local list.
						offlineMap.start(cityRecords.get(position).cityID);

					}
				});
				builder.setNegativeButton(R.string.cancel,
						new android.content.DialogInterface.OnClickListener()
						{
							public void onClick(DialogInterface dialog, int whichButton)
							{
								dialog.dismiss();
							}
						});
				builder.create().show();
			}
		});

		updateElementsById = new HashMap<String, MKOLUpdateElement>();
		updateElements = offlineMap.getAllUpdateInfo();
		if (updateElements == null)
		{
			updateElements = new ArrayList<MKOLUpdateElement>();
		}

		for (MKOLUpdateElement e : updateElements)
		{
			updateElementsById.put(String.valueOf(e.cityID), e);
		}

		ListView localmaplist = (ListView) findViewById(R.id.localmaplist);
		localMapAdapter = new LocalMapAdapter();
		localmaplist.setAdapter(localMapAdapter);

		LinearLayout citylist_layout = (LinearLayout) findViewById(R.id.citylist_layout);
		LinearLayout localmap_layout = (LinearLayout) findViewById(R.id.localmap_layout);
		// The screen opens on the city list with the local list hidden.
		localmap_layout.setVisibility(View.GONE);
		citylist_layout.setVisibility(View.VISIBLE);
	}

	/**
	 * Shows the city list and hides the local list; the active tab gets list_tab2 with white text
	 * and the other gets list_tab with black text.
	 */
	public void clickCityListButton(View view)
	{
		LinearLayout citylist_layout = (LinearLayout) findViewById(R.id.citylist_layout);
		LinearLayout localmap_layout = (LinearLayout) findViewById(R.id.localmap_layout);
		localmap_layout.setVisibility(View.GONE);
		citylist_layout.setVisibility(View.VISIBLE);

		((Button) findViewById(R.id.clButton)).setBackgroundResource(R.drawable.list_tab2);
		((Button) findViewById(R.id.localButton)).setBackgroundResource(R.drawable.list_tab);
		((Button) findViewById(R.id.clButton)).setTextColor(Color.rgb(255, 255, 255));
		((Button) findViewById(R.id.localButton)).setTextColor(Color.rgb(0, 0, 0));
	}

	/**
	 * Mirror of clickCityListButton: the local list becomes visible and its tab takes the active
	 * style.
	 */
	public void clickLocalMapListButton(View view)
	{
		LinearLayout citylist_layout = (LinearLayout) findViewById(R.id.citylist_layout);
		LinearLayout localmap_layout = (LinearLayout) findViewById(R.id.localmap_layout);
		localmap_layout.setVisibility(View.VISIBLE);
		citylist_layout.setVisibility(View.GONE);

		((Button) findViewById(R.id.clButton)).setBackgroundResource(R.drawable.list_tab);
		((Button) findViewById(R.id.localButton)).setBackgroundResource(R.drawable.list_tab2);
		((Button) findViewById(R.id.clButton)).setTextColor(Color.rgb(0, 0, 0));
		((Button) findViewById(R.id.localButton)).setTextColor(Color.rgb(255, 255, 255));
	}

	public void refreshUpdateInfo()
	{
		updateElements = offlineMap.getAllUpdateInfo();
		if (updateElements == null)
		{
			updateElements = new ArrayList<MKOLUpdateElement>();
		}

		// Cleared before refilling so cities the engine no longer reports, such as removed ones,
		// do not stay in the map.
		updateElementsById.clear();

		for (MKOLUpdateElement e : updateElements)
		{
			updateElementsById.put(String.valueOf(e.cityID), e);
		}

		// Needs setupLists to have run first, since both localMapAdapter and updateElementsById
		// are created there.
		localMapAdapter.notifyDataSetChanged();
	}

	@Override
	protected void onPause()
	{
		super.onPause();
	}

	@Override
	protected void onResume()
	{
		super.onResume();
	}

	/**
	 * Sizes under 1048576 are shown in whole K by integer division, e.g. 524288 gives "512K" and
	 * 1000 gives "0K"; larger ones get one decimal of M, e.g. 3670016 gives "3.5M". String.format
	 * uses the default locale, so the decimal mark may be a comma.
	 */
	public String formatSize(int size)
	{
		String result = "";
		if (size < 1024 * 1024)
		{
			result = String.format("%dK", size / 1024);
		}
		else
		{
			result = String.format("%.1fM", size / (1024 * 1024.0));
		}
		return result;
	}

	@Override
	protected void onDestroy()
	{
		// Releases the engine before the base class tears down the activity.
		offlineMap.destroy();
		super.onDestroy();
	}

	@Override
	public void onGetOfflineMapState(int type, int state)
	{
		// For type 0, state is passed to getUpdateInfo as a city id and the local list is reloaded
		// only when the engine has info for it; type 6 is only logged and all other types are
		// ignored.
		switch (type)
		{
		case 0:
			MKOLUpdateElement update = offlineMap.getUpdateInfo(state);
			if (update != null)
			{
				refreshUpdateInfo();
			}
			break;
		case 6:
			Log.d("OfflineDemo", String.format("add offlinemap num:%d", state));
			break;
		default:
			break;
		}
	}

	private class CityAdapter extends BaseAdapter
	{
		private Context context;

		public CityAdapter(Context context)
		{
			this.context = context;
		}

		public int getCount()
		{
			// Follows cityRecords, which setupLists makes non-null.
			return cityRecords.size();
		}

		public Object getItem(int position)
		{
			// Returns the position rather than the record; getView reads cityRecords directly.
			return position;
		}

		public long getItemId(int position)
		{
			return position;
		}

		public View getView(int position, View convertView, ViewGroup parent)
		{
			RelativeLayout view = null;
			// A recycled row is reused and only its texts are rewritten below.
			if (convertView == null)
			{
				view = (RelativeLayout) LayoutInflater.from(context).inflate(
						R.layout.offlinemap_all_item, parent, false);
			}
			else
			{
				view = (RelativeLayout) convertView;
			}

			TextView titleTextView = (TextView) view.findViewById(R.id.textView_title);
			titleTextView.setText(cityRecords.get(position).cityName);

			TextView sizeTextView = (TextView) view.findViewById(R.id.textView_size);
			// The record size is shown through formatSize, which treats it as a byte count.
			sizeTextView.setText(formatSize(cityRecords.get(position).size));

			return view;
		}
	}

	public class LocalMapAdapter extends BaseAdapter
	{
		public int getCount()
		{
			return updateElements.size();
		}

		public Object getItem(int index)
		{
			return updateElements.get(index);
		}

		public long getItemId(int index)
		{
			return index;
		}

		public View getView(int position, View convertView, ViewGroup parent)
		{
			// getItem here returns the MKOLUpdateElement itself, unlike CityAdapter.
			MKOLUpdateElement entry = (MKOLUpdateElement) getItem(position);
			View view = convertView;

			if (view == null)
			{
				// Inflated without a parent, so the row's root layout parameters are not applied
				// from the list.
				view = View.inflate(OfflineMap.this, R.layout.offlinemap_loc_item, null);
			}

			bindItem(view, entry);

			return view;
		}

		// status 3: paused, status 1: downloading
		void bindItem(View view, final MKOLUpdateElement ele)
		{
			Button startButton = (Button) view.findViewById(R.id.start);
			Button removeButton = (Button) view.findViewById(R.id.remove);
			TextView titleTextView = (TextView) view.findViewById(R.id.title);
			TextView updateTextView = (TextView) view.findViewById(R.id.update);

			TextView ratioTextView = (TextView) view.findViewById(R.id.ratio);
			// ratio is shown as a percentage, e.g. 40 becomes "40%".
			ratioTextView.setText(ele.ratio + "%");
			titleTextView.setText(ele.cityName);
			if (ele.update)
			{
				updateTextView.setText("可更新");
			}
			else
			{
				updateTextView.setText("最新");
			}

			// Button label order: status 3 gives start, status 1 gives pause, otherwise an
			// available update gives update, an unfinished download gives start, and a finished
			// map with no update gets a disabled update button.
			if (ele.status == 3)
			{
				startButton.setText("开始");
				startButton.setEnabled(true);
			}
			else if (ele.status == 1)
			{
				startButton.setText("暂停");
				startButton.setEnabled(true);
			}
			else
			{
				if (ele.update)
				{
					startButton.setText("更新");
					startButton.setEnabled(true);
				}
				else
				{
					if (ele.ratio < 100)
					{
						startButton.setText("开始");
						startButton.setEnabled(true);
					}
					else
					{
						startButton.setText("更新");
						startButton.setEnabled(false);
					}
				}
			}

			// Listeners are set again on each bind, so a recycled row acts on the element it shows
			// now, not its earlier one.
			removeButton.setOnClickListener(new View.OnClickListener()
			{
				public void onClick(View v)
				{
					offlineMap.remove(ele.cityID);
					refreshUpdateInfo();
				}
			});

			startButton.setOnClickListener(new View.OnClickListener()
			{
				public void onClick(View v)
				{
					// Checks the same cases as the labels but tests ratio before the update flag,
					// e.g. status 0, update true, ratio 40 shows update yet resumes with start; a
					// finished map without an update does nothing.
					if (ele.status == 3)
					{
						offlineMap.start(ele.cityID);
					}
					else if (ele.status == 1)
					{
						offlineMap.pause(ele.cityID);
					}
					else
					{
						if (ele.ratio < 100)
						{
							offlineMap.start(ele.cityID);
						}
						else if (ele.update)
						{
							// Removes the finished copy and then downloads the city again from the
							// start.
							offlineMap.remove(ele.cityID);
							offlineMap.start(ele.cityID);
						}
					}

					// Redraws with the current elements; the new status shows once the engine
					// callback triggers refreshUpdateInfo.
					localMapAdapter.notifyDataSetChanged();
				}
			});
		}
	}
}
