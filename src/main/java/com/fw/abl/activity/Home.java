/*
 * Shows the main menu for the selected device as a grid of icon buttons on up to two swipeable
 * pages, and polls the server for that device's status while the screen is visible. onResume calls
 * refreshMenu, which rebuilds the grid only when the stored device id has changed. It then starts
 * a background thread that posts to the handler every 10 seconds, and the handler sends a
 * GetDeviceStatus request. onResponse writes the status into the title and shows or hides the
 * alarm bar, and onPause interrupts the polling thread. Horizontal flings switch pages, and Back
 * asks for confirmation before it stops the Alert service and ends the process.
 */
package com.fw.abl.activity;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.AlertDialog.Builder;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.res.Resources;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.view.GestureDetector;
import android.view.GestureDetector.OnGestureListener;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;
import android.widget.ViewFlipper;

import com.fw.abl.service.Alert;
import com.fw.gps.model.MenuItem;
import com.fw.gps.util.AppSettings;
import com.fw.gps.util.Application;
import com.fw.gps.util.ServerRequest;
import com.fw.viditrack.R;

import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class Home extends BaseActivity implements OnGestureListener,
		ServerRequest.ResponseListener {

	/**
	 * Converts a dp value to pixels for the given context's display.
	 */
	public static int dp2px(Context context, float dp) {
		// The density is the number of pixels per dp on this display, for example 2.0 on a screen
		// that draws 2 px per dp.
		final float scale = context.getResources().getDisplayMetrics().density;

		// Adding 0.5 before the int cast rounds positive results to the nearest pixel, so 10 dp at
		// density 2.75 gives 27.5 + 0.5 = 28. A negative result is truncated toward zero, so -5 dp
		// at density 2 gives -10 + 0.5 = -9.5, which becomes -9.
		return (int) (dp * scale + 0.5f);
	}

	/**
	 * Starts with the device name set in refreshMenu, and each status reply rewrites it as the
	 * name followed by the status text.
	 */
	TextView titleText;

	/**
	 * Stays hidden until a status reply carries non-empty warning text. Tapping it opens
	 * DeviceMessage.
	 */
	LinearLayout alarmLayout;
	TextView alarmText;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.home);

		// The activity itself is the listener. onTouchEvent forwards touches here, and the
		// detector calls back into onDown and onFling.
		gestureDetector = new GestureDetector(this);

		titleText = (TextView) this.findViewById(R.id.textView_Title);

		alarmLayout = (LinearLayout) findViewById(R.id.linearlayout_alarm);
		alarmLayout.setVisibility(View.GONE);

		alarmText = (TextView) findViewById(R.id.textView_alarm);

		findViewById(R.id.linearlayout_alarm).setOnClickListener(
				new OnClickListener() {

					@Override
					public void onClick(View view) {
						Intent intent = new Intent();
						intent.setClass(Home.this, DeviceMessage.class);
						startActivity(intent);
					}
				});

		viewFlipper = (ViewFlipper) findViewById(R.id.viewFlipper);

		// Both pages are inflated once with no parent, so refreshMenu can detach and re-add them
		// to the flipper on every rebuild. The left page holds the first nine cells and the right
		// page holds the rest.
		leftLayout = (LinearLayout) this.getLayoutInflater().inflate(
				R.layout.home_left, null);
		rightLayout = (LinearLayout) this.getLayoutInflater().inflate(
				R.layout.home_right, null);

		// Created once here. refreshMenu clears and refills the list each time the device changes.
		menuItems = new LinkedList<MenuItem>();

		// The service keeps running after this screen pauses. Only the logout and exit
		// confirmations stop it.
		Intent intent = new Intent(this, Alert.class);
		intent.setPackage(this.getPackageName());
		startService(intent);
	}

	/**
	 * Items are appended in call order, so the order of calls in refreshMenu fixes each item's
	 * place in the grid. An item whose title is left at 0 is treated as a blank padding cell.
	 */
	private void addMenuItem(int icon, int title, OnClickListener listener) {

		MenuItem item = new MenuItem();
		item.icon = icon;
		item.title = title;
		item.listener = listener;
		menuItems.add(item);
	}

	/**
	 * Its size is padded to a multiple of 3 before layout, so every table row holds exactly three
	 * cells.
	 */
	private LinkedList<MenuItem> menuItems;

	/**
	 * The device id the grid was last built for. Its initial value of 0 means the first
	 * refreshMenu call for any nonzero id builds the grid.
	 */
	private int lastDeviceId;

	/**
	 * The model code of the current device. It decides which optional items appear and which label
	 * the tracking and history items show.
	 */
	private int deviceModel;

	/**
	 * Set by every successful status reply. The instructions item does nothing while this is null
	 * or empty, for example before the first reply arrives.
	 */
	private String instructionUrl;

	@Override
	protected void onResume() {
		super.onResume();

		// Runs before polling starts, so the title shows the device name until the first status
		// reply replaces it.
		refreshMenu();

		// A new thread is created on every resume. It posts message 0 at once and then every 10
		// seconds, but only while a device id above 0 is stored. The network work happens through
		// the handler on the main thread. An interrupt from onPause makes sleep throw
		// InterruptedException, which ends the loop.
		refreshThread = new Thread(new Runnable() {

			@Override
			public void run() {
				try {
					while (true) {

						if (AppSettings.getInstance(Home.this).getDeviceId() > 0) {
							handler.sendEmptyMessage(0);
						}

						Thread.sleep(10000);
					}
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
			}
		});
		refreshThread.start();
	}

	private void refreshMenu() {

		// Returning to this screen with the same device keeps the existing grid. The device name
		// is refreshed only when the device changes.
		if (lastDeviceId == AppSettings.getInstance(this).getDeviceId()) {
			return;
		} else {
			lastDeviceId = AppSettings.getInstance(this).getDeviceId();
		}
		
		this.titleText.setText(AppSettings.getInstance(this).getDeviceName());

		// Login type 0 looks the model up by id in the cached device list. Any other type reads it
		// from the settings. If no list entry matches, deviceModel keeps its previous value, and
		// an entry that fails to parse is logged and skipped.
		if (AppSettings.getInstance(this).getLoginType() == 0) {

			for (int i = 0; i < Application.getDeviceList().length(); i++) {
				try {
					JSONObject jsonObject = Application.getDeviceList().getJSONObject(i);

					if (AppSettings.getInstance(this).getDeviceId() == jsonObject
							.getInt("id")) {

						deviceModel = jsonObject.getInt("model");

						break;
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
		} else {
			deviceModel = AppSettings.getInstance(this).getDeviceModel();
		}

		// Clearing before the additions below ensures that items from the previous device do not
		// carry over.
		menuItems.clear();

		// Model codes 160, 161 and 167 get the real-time positioning label; every other model gets
		// the plain tracking label.
		this.addMenuItem(getIconId("tracking", AppSettings.getInstance(this).getIconStyle()),
				deviceModel == 160 || deviceModel == 167 || deviceModel == 161 ? R.string.real_time_positioning
						: R.string.Tracking, new OnClickListener() {

					@Override
					public void onClick(View view) {

						Intent intent = new Intent();

						// Either map type opens DeviceTracking. Map type 1 also leaves out the offline
						// map and navigation entries below.
						if (AppSettings.getInstance(Home.this).getMapType() == 1) {
							intent.setClass(Home.this, DeviceTracking.class);
						} else {

							intent.setClass(Home.this, DeviceTracking.class);
						}

						startActivity(intent);
					}
				});

		// This slot opens VoiceComm. One group of models gets the intercom label and model 167
		// gets the record label, while all other models get no item here.
		if (deviceModel == 155 || deviceModel == 156 || deviceModel == 157
				|| deviceModel == 163 || deviceModel == 165 || deviceModel == 166) {
			this
					.addMenuItem(
							getIconId("voice", AppSettings.getInstance(this).getIconStyle()),
							R.string.voice_intercom,
							new OnClickListener() {

								@Override
								public void onClick(View view) {
									Intent intent = new Intent();
									intent.setClass(Home.this,
											VoiceComm.class);
									startActivity(intent);
								}

							});
		} else if (deviceModel == 167) {
			this.addMenuItem(getIconId("voice", AppSettings.getInstance(this).getIconStyle()),
					R.string.record, new OnClickListener() {

						@Override
						public void onClick(View view) {
							Intent intent = new Intent();
							intent.setClass(Home.this, VoiceComm.class);
							startActivity(intent);
						}

					});
		}

		// Uses the same three model codes as the tracking item to choose between the trajectory
		// label and the plain history label.
		this.addMenuItem(getIconId("history", AppSettings.getInstance(this).getIconStyle()),
				deviceModel == 160 || deviceModel == 167 || deviceModel == 161 ? R.string.trajectory_tracking
						: R.string.History, new OnClickListener() {

					@Override
					public void onClick(View view) {
						Intent intent = new Intent();
						intent.setClass(Home.this, DeviceHistory.class);
						startActivity(intent);
					}
				});

		this.addMenuItem(getIconId("electronic", AppSettings.getInstance(this).getIconStyle()),
				R.string.Electronic, new OnClickListener() {

					@Override
					public void onClick(View view) {
						Intent intent = new Intent();
						intent.setClass(Home.this, DeviceZone.class);
						startActivity(intent);
					}
				});

		this.addMenuItem(getIconId("command", AppSettings.getInstance(this).getIconStyle()),
				R.string.Command, new OnClickListener() {

					@Override
					public void onClick(View view) {
						Intent intent = new Intent();
						intent.setClass(Home.this, Setting.class);
						startActivity(intent);
					}
				});

		// Models 158 and 164 get one label and model 166 gets another, and both open DataSheet.
		// Other models get no item.
		if (deviceModel == 158 || deviceModel == 164) {
			this.addMenuItem(getIconId("heart", AppSettings.getInstance(this).getIconStyle()),
					R.string.hea, new OnClickListener() {

						@Override
						public void onClick(View view) {
							Intent intent = new Intent();

							intent.setClass(Home.this, DataSheet.class);
							startActivity(intent);
						}
					});
		} else if (deviceModel == 166) {

			this.addMenuItem(getIconId("heart", AppSettings.getInstance(this).getIconStyle()),
					R.string.heart_blood, new OnClickListener() {

						@Override
						public void onClick(View view) {
							Intent intent = new Intent();

							intent.setClass(Home.this, DataSheet.class);
							startActivity(intent);
						}
					});
		}

		// Only model 156 gets this extra item.
		if (deviceModel == 156) {

			this.addMenuItem(getIconId("love", AppSettings.getInstance(this).getIconStyle()),
					R.string.love_reward, new OnClickListener() {

						@Override
						public void onClick(View view) {
							Intent intent = new Intent();
							intent.setClass(Home.this, Love.class);
							startActivity(intent);
						}
					});
		}

		this.addMenuItem(getIconId("message", AppSettings.getInstance(this).getIconStyle()),
				R.string.DeviceMessage, new OnClickListener() {

					@Override
					public void onClick(View view) {
						Intent intent = new Intent();
						intent.setClass(Home.this, DeviceMessage.class);
						startActivity(intent);
					}
				});

		this.addMenuItem(getIconId("alarm", AppSettings.getInstance(this).getIconStyle()),
				R.string.AlarmSetting, new OnClickListener() {

					@Override
					public void onClick(View view) {
						Intent intent = new Intent();
						intent.setClass(Home.this, AlarmSet.class);
						startActivity(intent);
					}
				});

		this.addMenuItem(getIconId("instruction", AppSettings.getInstance(this).getIconStyle()),
				R.string.instructions, new OnClickListener() {

					@Override
					public void onClick(View view) {
						// A tap before any status reply has supplied a non-empty url does nothing.
						if (instructionUrl != null && instructionUrl.length() > 0) {
							Intent intent = new Intent();
							intent.putExtra("url", instructionUrl);

							intent.putExtra("title", getResources().getString(
									R.string.instructions));

							intent.setClass(Home.this, Web.class);
							startActivity(intent);
						}
					}
				});

		this.addMenuItem(getIconId("logout", AppSettings.getInstance(this).getIconStyle()),
				R.string.logout, new OnClickListener() {

					@Override
					public void onClick(View view) {

						// Confirming stops the Alert service, opens Login and finishes this
						// screen, so Back from Login does not return here. Cancel only closes the
						// dialog.
						AlertDialog.Builder builder = new Builder(
								Home.this);
						builder.setMessage(R.string.sure_to_logout);
						builder.setTitle(R.string.notice);

						builder.setPositiveButton(R.string.confirm,
								new DialogInterface.OnClickListener() {
									@Override
									public void onClick(
											DialogInterface dialog, int which) {

										Intent intent = new Intent(Home.this,
												Alert.class);

										Home.this.stopService(intent);

										Intent loginIntent = new Intent();
										loginIntent.setClass(Home.this,
												Login.class);
										startActivity(loginIntent);

										finish();
									}
								});
						builder.setNegativeButton(R.string.cancel,
								new DialogInterface.OnClickListener() {
									@Override
									public void onClick(
											DialogInterface dialog, int which) {
										dialog.dismiss();
									}
								});

						builder.create().show();
					}
				});

		if (AppSettings.getInstance(this).getMapType() != 1) {
			this.addMenuItem(getIconId("offlinemap",
					AppSettings.getInstance(this).getIconStyle()), R.string.offlinemap,
					new OnClickListener() {

						@Override
						public void onClick(View view) {
							Intent intent = new Intent();
							intent.setClass(Home.this, OfflineMap.class);
							startActivity(intent);
						}
					});

			this.addMenuItem(
					getIconId("navi", AppSettings.getInstance(this).getIconStyle()),
					R.string.Navigation, new OnClickListener() {

						@Override
						public void onClick(View view) {
							Intent intent = new Intent();
							intent.setClass(Home.this, Navigation.class);
							startActivity(intent);
						}
					});

		}

		// Adds blank items, whose title is 0, until the count is a multiple of 3. For example, 10
		// items become 12, which fill four rows of three.
		while (menuItems.size() % 3 != 0) {
			menuItems.add(new MenuItem());
		}

		// Layout always starts on the left page's table.
		TableLayout tableLayout = (TableLayout) leftLayout
				.findViewById(R.id.home_tableLayout_left);

		tableLayout.removeAllViews();

		// The flipper is emptied and refilled. The right page is added only when there are more
		// than nine items, so a menu of nine or fewer has a single page.
		viewFlipper.removeAllViews();
		viewFlipper.addView(leftLayout);
		if (menuItems.size() > 9) {
			viewFlipper.addView(rightLayout);
		}

		// Both branches build the same grid. The only difference is the top margin on a blank
		// cell's label: 5 dp in this branch and -5 dp in the other.
		if (AppSettings.getInstance(this).getIconStyle() > 1) {

			TableRow row = null;

			for (int i = 0; i < menuItems.size(); i++) {

				// Index 9 starts the second page. The table switches to the right page's table and
				// is cleared first, so cells 0 to 8 form three rows on the left page.
				if (i == 9) {
					tableLayout = (TableLayout) rightLayout
							.findViewById(R.id.home_tableLayout_right);

					tableLayout.removeAllViews();
				}

				// Every index that is a multiple of 3 starts a new row. Each row after the first
				// on a page gets a 10 dp top margin, and index 9 is excluded because its row is
				// the first on the right page.
				if (i % 3 == 0) {
					// 创建一个TableRow对象
					row = new TableRow(this);

					TableLayout.LayoutParams layoutParams = new TableLayout.LayoutParams(
							TableLayout.LayoutParams.FILL_PARENT,
							TableLayout.LayoutParams.WRAP_CONTENT);

					layoutParams.weight = 1;

					if ((i / 3) > 0 && i != 9) {
						layoutParams.setMargins(0, dp2px(this, 10), 0, 0);
					}

					row.setLayoutParams(layoutParams);

					// 添加到TableLayout
					tableLayout.addView(row);
				}

				LinearLayout itemLayout = new LinearLayout(this);

				itemLayout.setOrientation(LinearLayout.VERTICAL);

				TableRow.LayoutParams itemParams = new TableRow.LayoutParams(
						TableRow.LayoutParams.FILL_PARENT,
						TableRow.LayoutParams.WRAP_CONTENT);

				itemParams.weight = 1;

				itemLayout.setLayoutParams(itemParams);

				// A real item gets a 60×60 dp icon button and a 12 sp black label under it, and
				// both fire the item's listener. A blank item gets only an empty label, so the
				// cell still takes its share of the row.
				if (menuItems.get(i).title != 0) {

					Button button = new Button(this);

					LinearLayout.LayoutParams buttonParams = new LinearLayout.LayoutParams(
							dp2px(this, 60),
							dp2px(this, 60));

					buttonParams.gravity = Gravity.CENTER_HORIZONTAL;

					button.setLayoutParams(buttonParams);

					button.setBackgroundResource(menuItems.get(i).icon);

					button.setOnClickListener(menuItems.get(i).listener);

					itemLayout.addView(button);

					TextView text = new TextView(this);

					LinearLayout.LayoutParams labelParams = new LinearLayout.LayoutParams(
							dp2px(this, 100),
							dp2px(this, 20));

					labelParams.gravity = Gravity.CENTER_HORIZONTAL;
					labelParams.setMargins(0, dp2px(this, 5), 0, 0);

					text.setLayoutParams(labelParams);
					text.setGravity(Gravity.CENTER_HORIZONTAL);
					text.setTextColor(Color.BLACK);
					text.setTextSize(12);
					text.setText(menuItems.get(i).title);

					text.setOnClickListener(menuItems.get(i).listener);

					itemLayout.addView(text);
				} else {

					TextView text = new TextView(this);

					LinearLayout.LayoutParams labelParams = new LinearLayout.LayoutParams(
							dp2px(this, 100),
							dp2px(this, 20));

					labelParams.gravity = Gravity.CENTER_HORIZONTAL;
					labelParams.setMargins(0, dp2px(this, 5), 0, 0);

					text.setLayoutParams(labelParams);
					text.setGravity(Gravity.CENTER_HORIZONTAL);

					itemLayout.addView(text);
				}

				// row is never null here, because index 0 is a multiple of 3 and creates the first
				// row.
				row.addView(itemLayout);

			}
		} else {

			TableRow row = null;

			// Same placement rules as the branch above: the page switches at index 9, a new row
			// starts every three cells, and later rows get a 10 dp gap.
			for (int i = 0; i < menuItems.size(); i++) {

				if (i == 9) {
					tableLayout = (TableLayout) rightLayout
							.findViewById(R.id.home_tableLayout_right);

					tableLayout.removeAllViews();
				}

				if (i % 3 == 0) {
					// 创建一个TableRow对象
					row = new TableRow(this);

					TableLayout.LayoutParams layoutParams = new TableLayout.LayoutParams(
							TableLayout.LayoutParams.FILL_PARENT,
							TableLayout.LayoutParams.WRAP_CONTENT);

					layoutParams.weight = 1;

					if ((i / 3) > 0 && i != 9) {
						layoutParams.setMargins(0, dp2px(this, 10), 0, 0);
					}

					row.setLayoutParams(layoutParams);

					// 添加到TableLayout
					tableLayout.addView(row);
				}

				LinearLayout itemLayout = new LinearLayout(this);

				itemLayout.setOrientation(LinearLayout.VERTICAL);

				TableRow.LayoutParams itemParams = new TableRow.LayoutParams(
						TableRow.LayoutParams.FILL_PARENT,
						TableRow.LayoutParams.WRAP_CONTENT);

				itemParams.weight = 1;

				itemLayout.setLayoutParams(itemParams);

				if (menuItems.get(i).title != 0) {

					Button button = new Button(this);

					LinearLayout.LayoutParams buttonParams = new LinearLayout.LayoutParams(
							dp2px(this, 60),
							dp2px(this, 60));

					buttonParams.gravity = Gravity.CENTER_HORIZONTAL;

					button.setLayoutParams(buttonParams);

					button.setBackgroundResource(menuItems.get(i).icon);

					button.setOnClickListener(menuItems.get(i).listener);

					itemLayout.addView(button);

					TextView text = new TextView(this);

					LinearLayout.LayoutParams labelParams = new LinearLayout.LayoutParams(
							dp2px(this, 100),
							dp2px(this, 20));

					labelParams.gravity = Gravity.CENTER_HORIZONTAL;
					labelParams.setMargins(0, dp2px(this, 5), 0, 0);

					text.setLayoutParams(labelParams);
					text.setGravity(Gravity.CENTER_HORIZONTAL);
					text.setTextColor(Color.BLACK);
					text.setTextSize(12);
					text.setText(menuItems.get(i).title);

					text.setOnClickListener(menuItems.get(i).listener);

					itemLayout.addView(text);
				} else {

					TextView text = new TextView(this);

					LinearLayout.LayoutParams labelParams = new LinearLayout.LayoutParams(
							dp2px(this, 100),
							dp2px(this, 20));

					labelParams.gravity = Gravity.CENTER_HORIZONTAL;
					labelParams.setMargins(0, dp2px(this, -5), 0, 0);

					text.setLayoutParams(labelParams);
					text.setGravity(Gravity.CENTER_HORIZONTAL);

					itemLayout.addView(text);
				}

				row.addView(itemLayout);
			}
		}
	}

	/**
	 * Looks up a drawable by name at run time. Styles 2, 3 and 4 append _2, _3 or _4 to the name,
	 * and any other style uses the bare name, so ("voice", 3) looks up voice_3. getIdentifier
	 * returns 0 when no drawable has that name.
	 */
	private int getIconId(String name, int iconStyle) {
		Resources resources = this.getResources();
		ApplicationInfo appInfo = getApplicationInfo();

		int icon = 0;

		switch (iconStyle) {
		case 2:

			icon = resources.getIdentifier(name + "_2", "drawable",
					appInfo.packageName);

			break;

		case 3:

			icon = resources.getIdentifier(name + "_3", "drawable",
					appInfo.packageName);

			break;

		case 4:

			icon = resources.getIdentifier(name + "_4", "drawable",
					appInfo.packageName);

			break;

		default:

			icon = resources.getIdentifier(name, "drawable",
					appInfo.packageName);

			break;
		}

		return icon;
	}

	@Override
	protected void onPause() {
		super.onPause();

		// Interrupting ends the polling loop. The next onResume starts a new thread.
		if (refreshThread != null) {
			refreshThread.interrupt();
		}
	}

	private Thread refreshThread = null;

	/**
	 * Created on the main thread during construction, so handleMessage runs there. It only builds
	 * and starts the request, and the reply arrives in onResponse.
	 */
	@SuppressLint("HandlerLeak")
	private Handler handler = new Handler() {
		@Override
		public void handleMessage(android.os.Message msg) {
			try {
				super.handleMessage(msg);

				// The request carries the device id, time zone, warning filter and the UI language
				// code. Any exception here is logged, and that poll is skipped until the next
				// tick.
				ServerRequest serverRequest = new ServerRequest(Home.this,
						0, null, "GetDeviceStatus");

				HashMap<String, Object> params = new HashMap<String, Object>();

				params.put("DeviceID", AppSettings
						.getInstance(Home.this).getDeviceId());
				params.put("TimeZones",
						AppSettings.getInstance(Home.this).getTimeZone());
				params.put("FilterWarn", AppSettings.getInstance(Home.this)
						.getFilterWarn());

				params.put("Language", getResources().getConfiguration().locale
						.getLanguage());

				serverRequest.setResponseListener(Home.this);
				serverRequest.execute(params);
			} catch (Exception e) {
				e.printStackTrace();
			}
		};
	};

	/**
	 * Only a reply whose state is 0 changes the screen. Invalid JSON or a missing key goes to the
	 * JSONException catch, and the title and alarm bar keep their previous contents.
	 */
	@Override
	public void onResponse(String method, int code, String responseText) {
		try {

			JSONObject jsonObject = new JSONObject(responseText);

			if (jsonObject.getInt("state") == 0) {
				int status = 0;
				String time = "";

				// The status is either a plain number or a number, a hyphen and a time. For
				// example, "1-12:30" splits into status 1 and time "12:30", and any pieces after
				// the second are ignored.
				if (jsonObject.getString("status").indexOf("-") >= 0) {
					String[] statusParts = jsonObject.getString("status").split("-");
					status = Integer.parseInt(statusParts[0]);

					if (statusParts.length > 1) {
						time = statusParts[1];
					}
				} else {
					status = jsonObject.getInt("status");
				}

				// The url is also saved in the settings, so code outside this screen can read it.
				instructionUrl = jsonObject.getString("url");
				AppSettings.getInstance(this).setInstructionsUrl(instructionUrl);

				String statusText = "";
				// An unknown status leaves statusText empty, so the title shows only the device name and
				// a trailing space.
				switch (status) {
				case 0:
					statusText = this.getResources().getString(R.string.notenabled);
					statusText += " " + time;
					break;
				case 1:
					statusText = this.getResources().getString(R.string.movement);
					statusText += " " + time;
					break;
				case 2:
					statusText = this.getResources().getString(R.string.stationary);
					statusText += " " + time;
					break;
				case 3:
					statusText = this.getResources().getString(R.string.offline);
					statusText += " " + time;
					break;
				case 4:
					statusText = this.getResources().getString(R.string.arrears);
					statusText += " " + time;
					break;
				default:
					break;
				}

				// The title is the device name, a space and the status text, for example a name
				// followed by the stationary text and the time.
				titleText.setText(AppSettings.getInstance(this).getDeviceName() + " " + statusText);

				// A non-empty warnTxt shows the bar as warnTime, a space and warnTxt. An empty
				// warnTxt hides the bar again.
				if (jsonObject.getString("warnTxt") != null
						&& jsonObject.getString("warnTxt").length() > 0) {
					alarmLayout.setVisibility(View.VISIBLE);
					alarmText.setText(jsonObject.getString("warnTime") + " "
							+ jsonObject.getString("warnTxt"));
				} else {
					alarmLayout.setVisibility(View.GONE);
				}
			}

		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	private ViewFlipper viewFlipper;

	LinearLayout leftLayout;
	LinearLayout rightLayout;

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back with no repeat opens the exit dialog. Every key, Back or not, returns true, so none
		// reach the default handling.
		if (keyCode == KeyEvent.KEYCODE_BACK
				&& event.getRepeatCount() == 0) {
			this.showExitDialog();
			return true;
		}

		return true;
	}

	/**
	 * Confirming stops the Alert service and then kills this process, which ends every screen of
	 * the app at once. Cancel only closes the dialog.
	 */
	protected void showExitDialog() {

		AlertDialog.Builder builder = new Builder(Home.this);
		builder.setMessage(R.string.sure_to_exit);
		builder.setTitle(R.string.notice);

		builder.setPositiveButton(R.string.confirm,
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();

						Intent intent = new Intent(Home.this,
								Alert.class);

						Home.this.stopService(intent);

						android.os.Process.killProcess(android.os.Process
								.myPid());
					}
				});
		builder.setNegativeButton(R.string.cancel,
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
					}
				});

		builder.create().show();
	}

	private GestureDetector gestureDetector;

	@Override
	public boolean onDown(MotionEvent e) {
		// GestureDetector reports a fling only when onDown returns true for the gesture's first
		// touch.
		return true;
	}

	@Override
	public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX,
						   float velocityY) {
		// Only horizontal travel of more than 100 px counts, and velocity is ignored. A start at x
		// 400 and an end at x 250 give a difference of 150, so the flipper shows the next page. A
		// difference below -100 shows the previous page.
		if (e1.getX() - e2.getX() > 100) {
			viewFlipper.setInAnimation(AnimationUtils.loadAnimation(this,
					R.anim.push_left_in));
			viewFlipper.setOutAnimation(AnimationUtils.loadAnimation(this,
					R.anim.push_left_out));
			viewFlipper.showNext();

			return true;
		} else if (e1.getX() - e2.getX() < -100) {
			viewFlipper.setInAnimation(AnimationUtils.loadAnimation(this,
					R.anim.push_right_in));
			viewFlipper.setOutAnimation(AnimationUtils.loadAnimation(this,
					R.anim.push_right_out));
			viewFlipper.showPrevious();

			return true;
		}

		return false;
	}

	@Override
	public void onLongPress(MotionEvent e) {
	}

	@Override
	public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX,
							float distanceY) {
		return false;
	}

	@Override
	public void onShowPress(MotionEvent e) {
	}

	@Override
	public boolean onSingleTapUp(MotionEvent e) {
		return false;
	}

	/**
	 * Activity.onTouchEvent receives only touches that no view has handled.
	 */
	@Override
	public boolean onTouchEvent(MotionEvent event) {
		// 让GestureDetector响应触碰事件
		return this.gestureDetector.onTouchEvent(event);
	}
}
