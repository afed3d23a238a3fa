/*
 * Shows the settings list for the selected tracking device and turns each tapped row into a dialog
 * or a child screen that sends one command to the server. onCreate finds the device model, builds
 * itemNames for that model and calls requestSettings, whose reply fills the cached fields that
 * later dialogs show as starting values. Confirming a dialog calls sendCommand. An accepted reply
 * copies the typed value into the cache, shows a wait dialog, starts a 50-second timer and begins
 * polling through resendHandler. Each poll reply either ends the wait through timeoutHandler or
 * schedules another poll. Child screens report back through onActivityResult, which also ends in
 * sendCommand.
 */
package com.fw.abl.activity;

import android.app.Activity;
import android.app.AlertDialog.Builder;
import android.app.Dialog;
import android.app.TimePickerDialog;
import android.app.TimePickerDialog.OnTimeSetListener;
import android.content.Context;
import android.content.DialogInterface;
import android.content.DialogInterface.OnClickListener;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.text.InputType;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;
import android.view.Window;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.AdapterView.OnItemSelectedListener;
import android.widget.ArrayAdapter;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.TimePicker;
import android.widget.Toast;

import com.fw.gps.util.AppSettings;
import com.fw.gps.util.Application;
import com.fw.gps.util.ServerRequest;
import com.fw.viditrack.R;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Every server reply comes back through onResponse, and the code given to each ServerRequest tells
 * them apart: 0 for the settings load, 1 for a tracked command, 10 for a command that only shows a
 * toast, and 2 for a poll of a command's outcome. The dialogs and onResponse share the cached
 * fields below, so a value typed in a dialog reaches the cache only after the server accepts the
 * command.
 */
public class Setting extends BaseActivity implements ServerRequest.ResponseListener {

	private final int codeZero = 0;
	private final int codeOne = 1;
	@SuppressWarnings("unused")
	private final int codeTwo = 2;

	/**
	 * Starts at 71 and stays at 71 when login type 0 finds no device in the list with a matching
	 * id, so an unknown device gets the nine-row model-71 list and its position-based handling.
	 */
	private int model = 71;
	private ListView listView;
	private List<String> itemNames;
	private SettingAdapter adapter;
	/**
	 * Each plain field holds the last loaded or accepted value, and its Input partner holds what
	 * was typed but not yet accepted. onResponse copies an Input into its partner only for the
	 * command names it checks, and only when the reply is not an error code.
	 */
	private String centerPhone, sos1, sos2, sos3, centerInput, sosInput1,
			sosInput2, sosInput3;
	private EditText timeZoneInput;
	private String profile;
	private String whitelistRaw, whitelistInput;
	/**
	 * Holds the action of the latest sendCommand call and is read in onResponse code 1 to choose
	 * which Input to commit. Only one command is tracked, so a second send before the first reply
	 * replaces the name.
	 */
	private String currentCommand;
	private String silenceTime, silenceTimeInput, clockRemind, phoneBook,
			phoneBookInput;
	private String drinkRemind;
	private String fallDown, fallDownInput;
	/**
	 * Filled from PHBXURL and passed to PhoneBook2, which only model 166 opens.
	 */
	private String phoneBookImgUrl;
	/**
	 * The raw lz value: a language code, a comma, then the time zone text. showLanguageDialog
	 * splits it to preset its spinner and its field.
	 */
	private String languageSetting;
	private LinearLayout languageLayout;
	private Spinner languageSpinner;
	private Builder languageDialogBuilder;
	/**
	 * In seconds, with 0 meaning off. The heart dialog shows minutes, so 600 appears as 10, and it
	 * multiplies by 60 when sending.
	 */
	private int heartStart, heartStartInput;
	/**
	 * Each holds a TAKEPILLS value with its commas turned into dashes. They start empty, so with
	 * none received the medicine screen gets ",,".
	 */
	private String takePills1 = "", takePills2 = "", takePills3 = "";
	/**
	 * uploadInterval is in seconds and stays 60 until settings arrive. uploadInputSeconds first
	 * holds a spinner position and is then replaced by the matching seconds before it is sent.
	 */
	private int uploadInterval = 60, uploadInputSeconds = 60;
	/**
	 * 0 means off and 1 means on, which matches the close/open spinner order, so these values are
	 * passed to setSelection as they are. The switches start at 1, so dialogs opened before the
	 * settings load show open. lowBatInput and sosSmsInput start at 0.
	 */
	private int removeSwitch = 1, removeInput = 1, removeSmsSwitch = 1,
			removeSmsInput = 1, lowBatSwitch = 1, lowBatInput, sosSmsSwitch = 1, sosSmsInput;
	/**
	 * Rebuilt by onResponse as fifteen slots, each starting with a dash. If only slot 1 holds "a",
	 * the result is "-a" followed by fourteen dashes.
	 */
	private String phoneBookEntries = "";
	/**
	 * One instance is reused by every Do Not Disturb field. Each tap loads the tapped field's time
	 * into it before the picker opens, so values from earlier taps do not carry over.
	 */
	private Calendar calendar = Calendar.getInstance();
	/**
	 * The 50-second timeout for the tracked command. It is cancelled and replaced whenever a new
	 * command is accepted, cancelled when polling ends, and set to null by its own task when it
	 * fires.
	 */
	Timer timer;
	/**
	 * The id that the server returns for an accepted command (the code 1 reply data).
	 * resendHandler polls for this id.
	 */
	private int commandId;
	/**
	 * Non-null only while the wait dialog is open. The timer task checks it to decide whether the
	 * wait already ended.
	 */
	private Dialog progressDialog;
	/**
	 * Counts the polls sent for the current command. It starts at 1 with the first poll, and
	 * onResponse stops retrying once it reaches 3.
	 */
	private int retryCount;
	/**
	 * Keyed by the displayed label text, not by resource id. A lookup matches only when itemNames
	 * holds exactly the same localized string.
	 */
	private Map<String, Integer> iconMap;
	/**
	 * 24-hour "HH:mm" format, used both to read and to write the Do Not Disturb fields, for
	 * example "07:30".
	 */
	SimpleDateFormat timeFormat = new SimpleDateFormat("HH:mm");

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Window features must be requested before setContentView, so this order cannot be
		// swapped.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.setting);

		Application app = (Application) getApplication();
		// With login type 0 the model is looked up in the shared device list by the stored device
		// id. A malformed entry is logged and the loop moves on to the next one. Other login types
		// read a model stored in the app settings.
		if (AppSettings.getInstance(Setting.this).getLoginType() == 0) {
			for (int i = 0; i < Application.getDeviceList().length(); i++) {
				try {
					JSONObject object = Application.getDeviceList().getJSONObject(i);
					// The first matching id wins, and the break stops the search there.
					if (AppSettings.getInstance(Setting.this).getDeviceId() == object.getInt("id")) {
						model = object.getInt("model");
						break;
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
		} else {
			model = AppSettings.getInstance(Setting.this).getDeviceModel();
		}

		findViewById(R.id.button_back).setOnClickListener(
				new View.OnClickListener() {

					@Override
					public void onClick(View arg0) {
						finish();
					}
				});

		// This button and the send button both open the Command screen. Neither sends anything
		// from here.
		findViewById(R.id.button_list).setOnClickListener(
				new View.OnClickListener() {

					@Override
					public void onClick(View arg0) {
						Intent intent = new Intent();
						intent.setClass(Setting.this, Command.class);
						startActivity(intent);
					}
				});

		findViewById(R.id.button_send).setOnClickListener(
				new View.OnClickListener() {

					@Override
					public void onClick(View arg0) {
						Intent intent = new Intent();
						intent.setClass(Setting.this, Command.class);
						startActivity(intent);
					}
				});

		// The order of this list matters for model 71 and for models 151 and 154, because
		// showItemDialog handles those by row position. Adding or moving a row for them requires
		// the same change to the switch cases there. The other models are handled by comparing
		// label text, so order does not matter for them.
		itemNames = new LinkedList<String>();

		// Nine rows, which line up with cases 0 to 8 of the model-71 switch in showItemDialog.
		if (model == 71) {
			itemNames.add(getResources().getString(R.string.centernumber));
			itemNames.add(getResources().getString(R.string.family_number));
			itemNames.add(getResources().getString(R.string.Working_mode));
			itemNames.add(getResources().getString(R.string.callcenternumber));
			itemNames.add(getResources().getString(R.string.shutdown));
			itemNames.add(getResources()
					.getString(R.string.low_power_SMS_alarm));
			itemNames.add(getResources().getString(R.string.help_alarm));
			itemNames.add(getResources().getString(R.string.deviceinfo));
			itemNames.add(getResources().getString(R.string.change_password));

		} else if (model == 150 || model == 152 || model == 155
				|| model == 701 || model == 702 || model == 156 || model == 703
				|| model == 704 || model == 706 || model == 157 || model == 158
				|| model == 705 || model == 164 || model == 162 || model == 163
				|| model == 707 || model == 165 || model == 708 || model == 709
				|| model == 166) {
			// Each row below is added only when the model test before it passes, so two models in
			// this group can show different lists in a different order. showItemDialog finds each
			// row by its label.
			itemNames.add(getResources().getString(R.string.Working_mode));

			// Model 152 gets the center_number2 label. showItemDialog treats both center labels as
			// one case and sends CENTER for either.
			if (model == 152) {
				itemNames.add(getResources().getString(R.string.center_number2));
			} else {
				itemNames.add(getResources().getString(R.string.center_number));
			}

			// 152, 701 and 702 get the second family label, 157 and 162 get no family row, and
			// every other model here gets family_number.
			if (model == 152 || model == 701 || model == 702) {
				itemNames
						.add(getResources().getString(R.string.family_number2));
			} else if (model == 701 || model == 702 || model == 157
					|| model == 162) {
			} else {
				itemNames.add(getResources().getString(R.string.family_number));
			}

			if (model != 157) {
				itemNames.add(getResources().getString(R.string.whitelist));
			}

			if (model != 150 && model != 152 && model != 157) {
				itemNames.add(getResources().getString(R.string.phonebook));
			}

			// Models in this list get a clock reminder row, which opens Clock with type 1.
			if (model == 155 || model == 158 || model == 701 || model == 702
					|| model == 703 || model == 704 || model == 705
					|| model == 706 || model == 163 || model == 707
					|| model == 164 || model == 165 || model == 708
					|| model == 709 || model == 166) {
				itemNames
						.add(getResources().getString(R.string.clock_remind));
			}

			// Only these three models get the fall alarm row and its two-checkbox dialog.
			if (model == 165 || model == 166 || model == 705) {
				itemNames.add(getResources().getString(
						R.string.fall_down_alarm));
			}

			// The medicine row opens Clock with type 2. For 165, 166 and 705 the screen receives
			// the joined TAKEPILLS values, and for 158 and 164 it receives drinkremind.
			if (model == 158 || model == 705 || model == 164 || model == 165
					|| model == 166 || model == 705) {
				itemNames.add(getResources().getString(
						R.string.medicine_remind));
			}

			if (model == 162 || model == 163) {
				itemNames.add(getResources().getString(R.string.photo));
			}

			if (model != 150) {
				itemNames.add(getResources().getString(R.string.Do_Not_Disturb));
			}

			// The models in this condition get no removal alert row. All others in the group do.
			if (model == 155 || model == 702 || model == 152 || model == 158
					|| model == 705 || model == 162 || model == 163
					|| model == 706 || model == 707 || model == 164
					|| model == 165|| model==166) {
			} else {
				itemNames.add(getResources().getString(R.string.removeAlert));
			}

			// Every model in this group gets the language and time zone row, the shutdown row and
			// the four rows at the end.
			itemNames.add(getResources()
					.getString(R.string.languageAndTimeZone));

			if (model == 155 || model == 158 || model == 701 || model == 702
					|| model == 703 || model == 704 || model == 705
					|| model == 706 || model == 164 || model == 165
					|| model == 707 || model == 708 || model == 709 || model == 166) {
				itemNames.add(getResources().getString(R.string.find_watch));
			}

			itemNames.add(getResources().getString(R.string.shutdown));

			if (model == 153 || model == 155 || model == 158 || model == 161
					|| model == 165 || model == 166 || model == 167 || model == 701 || model == 702 || model == 703
					|| model == 704 || model == 705 || model == 706
					|| model == 707 || model == 708 || model == 709) {
				itemNames.add(getResources().getString(R.string.profiles));
			}

			itemNames.add(getResources().getString(R.string.low_power_SMS_alarm));
			itemNames.add(getResources().getString(R.string.help_alarm));
			itemNames.add(getResources().getString(R.string.deviceinfo));
			itemNames.add(getResources().getString(R.string.change_password));

		} else if (model == 160 || model == 167 || model == 161) {
			// In this branch 161 and 167 show Working_mode, while 160 shows the trajectory label,
			// which has its own spinner mapping in showItemDialog.
			if (model == 167 || model == 161) {
				itemNames.add(getResources().getString(R.string.Working_mode));
			} else {
				itemNames.add(getResources().getString(
						R.string.trajectory_tracking_model));
			}
			itemNames.add(getResources().getString(R.string.center_number2));
			itemNames.add(getResources().getString(R.string.family_number2));
			itemNames.add(getResources().getString(R.string.whitelist));
			itemNames.add(getResources().getString(R.string.Do_Not_Disturb));
			itemNames.add(getResources()
					.getString(R.string.languageAndTimeZone));
			itemNames.add(getResources().getString(R.string.find_the_locator));
			itemNames.add(getResources().getString(R.string.shutdown));
			itemNames.add(getResources().getString(
					R.string.voice_timekeeping_switch));
			itemNames.add(getResources().getString(R.string.low_power_SMS_alarm));
			itemNames.add(getResources().getString(R.string.help_alarm));
			itemNames.add(getResources().getString(R.string.deviceinfo));
			itemNames.add(getResources().getString(R.string.change_password));

		} else if (model == 151 || model == 154) {
			// Six rows, which line up with cases 0 to 5 of the 151/154 switch in showItemDialog.
			itemNames.add(getResources().getString(R.string.Working_mode));
			itemNames.add(getResources().getString(R.string.center_number));
			itemNames
					.add(getResources().getString(R.string.low_power_SMS_alarm));
			itemNames.add(getResources().getString(R.string.help_alarm));
			itemNames.add(getResources().getString(R.string.deviceinfo));
			itemNames.add(getResources().getString(R.string.change_password));
		}

		// Must run before the adapter is attached, because getView reads iconMap for every row it
		// draws.
		initIconMap();

		listView = (ListView) findViewById(R.id.listView);
		adapter = new SettingAdapter(this);
		listView.setAdapter(adapter);
		listView.setCacheColorHint(Color.TRANSPARENT);
		listView.setTextFilterEnabled(true);
		listView.setOnItemClickListener(new OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> arg0, View arg1, int arg2,
					long arg3) {
				// The row position indexes straight into itemNames, because getView draws one row
				// per list entry in the same order.
				showItemDialog(arg2);
			}
		});
		// The load runs asynchronously, so a dialog opened before the reply shows the field
		// defaults, for example a 60-second upload interval.
		requestSettings(true);
	}

	/**
	 * Each label is mapped to a drawable. A label with no entry leaves the row's ImageView as
	 * getView found it, because getView only sets an image when the key is present.
	 */
	private void initIconMap() {
		iconMap = new HashMap<String, Integer>();
		iconMap.put(getResources().getString(R.string.centernumber),
				R.drawable.centernumber_icon);
		iconMap.put(getResources().getString(R.string.center_number),
				R.drawable.center_number_icon);
		iconMap.put(getResources().getString(R.string.family_number),
				R.drawable.family_number_icon);
		iconMap.put(getResources().getString(R.string.center_number2),
				R.drawable.center_number_icon);
		iconMap.put(getResources().getString(R.string.family_number2),
				R.drawable.family_number_icon);
		iconMap.put(getResources().getString(R.string.Working_mode),
				R.drawable.work_pattern_icon);
		iconMap.put(getResources().getString(R.string.trajectory_tracking_model),
				R.drawable.work_pattern_icon);
		iconMap.put(getResources().getString(R.string.callcenternumber),
				R.drawable.callcenternumber_icon);
		iconMap.put(getResources().getString(R.string.shutdown),
				R.drawable.shutdown_icon);
		iconMap.put(getResources().getString(R.string.deviceinfo),
				R.drawable.deviceinfo_icon);
		iconMap.put(getResources().getString(R.string.change_password),
				R.drawable.change_password_icon);
		iconMap.put(getResources().getString(R.string.whitelist),
				R.drawable.whitelist_icon);
		iconMap.put(getResources().getString(R.string.removeAlert),
				R.drawable.removealert_icon);
		iconMap.put(getResources().getString(R.string.languageAndTimeZone),
				R.drawable.languageandtimezone_icon);
		iconMap.put(getResources().getString(R.string.boot_time),
				R.drawable.boot_time_icon);
		iconMap.put(getResources().getString(R.string.voice_monitoring),
				R.drawable.monitor_number_icon);
		iconMap.put(getResources().getString(R.string.phonebook),
				R.drawable.callcenternumber_icon);
		iconMap.put(getResources().getString(R.string.Do_Not_Disturb),
				R.drawable.do_not_disturb);
		iconMap.put(getResources().getString(R.string.clock_remind),
				R.drawable.clock_alarm_icon);
		iconMap.put(getResources().getString(R.string.heart_demand),
				R.drawable.heart_rate_icon);
		iconMap.put(getResources().getString(R.string.find_watch),
				R.drawable.look_for_watch_icon);
		iconMap.put(getResources().getString(R.string.find_the_locator),
				R.drawable.look_for_watch_icon);
		iconMap.put(getResources().getString(R.string.medicine_remind),
				R.drawable.medicatio_reminder_icon);
		iconMap.put(getResources().getString(R.string.voice_timekeeping_switch),
				R.drawable.voice_switch_icon);
		iconMap.put(getResources().getString(R.string.photo),
				R.drawable.photo_icon);
		iconMap.put(getResources().getString(R.string.profiles),
				R.drawable.profile);
		iconMap.put(getResources().getString(R.string.fall_down_alarm),
				R.drawable.fall_alarm);
		iconMap.put(getResources().getString(R.string.low_power_SMS_alarm),
				R.drawable.low_bat);
		iconMap.put(getResources().getString(R.string.help_alarm),
				R.drawable.sos);
	}

	/**
	 * Loads the device's current settings into the cached fields through onResponse code 0, and
	 * passes async through to ServerRequest. onCreate uses true. The reloads after a confirmed
	 * command or a cancelled medicine reminder pass false.
	 */
	private void requestSettings(boolean async) {
		ServerRequest serverRequest;
		// The third argument passes the async flag through. The reply arrives tagged with code 0,
		// which onResponse parses into every cached field at once.
		serverRequest = new ServerRequest(Setting.this, 0, async,
				"GetDeviceSetInfo");
		HashMap<String, Object> params = new HashMap<String, Object>();
		params.put("DeviceID", AppSettings.getInstance(Setting.this).getDeviceId());

		serverRequest.setResponseListener(Setting.this);
		serverRequest.execute(params);
	}

	/**
	 * position is final so that the validation paths can reopen this same dialog after bad input.
	 * Dispatch has three styles: by label for the large model group, and by position for model 71
	 * and for models 151 and 154.
	 */
	private void showItemDialog(final int position) {

		// Every model in this group is handled by matching the tapped label against resource
		// strings, one branch per setting.
		if (model == 150 || model == 152 || model == 155 || model == 701
				|| model == 702 || model == 156 || model == 703 || model == 704
				|| model == 706 || model == 157 || model == 158 || model == 705
				|| model == 164 || model == 160 || model == 167 || model == 161
				|| model == 162 || model == 163 || model == 707 || model == 165
				|| model == 708 || model == 709 || model == 166) {

			// The spinner maps positions to seconds. Model 161 has an extra off entry at position
			// 0, so its positions are one higher than in the other models' list.
			if (itemNames.get(position).equals(
					getResources().getString(R.string.Working_mode))) {
				LinearLayout layout = new LinearLayout(Setting.this);
				layout.setOrientation(LinearLayout.VERTICAL);
				layout.setPadding(50, 20, 50, 0);
				String[] items = null;
				// The model-161 list has seven entries, for 0, 30, 60, 180, 300, 600 and 21600
				// seconds. The other list drops the 0.
				if (model == 161) {
					items = new String[] {
							getResources().getString(
									R.string.close_moon_location),
							getResources().getString(
									R.string.gps_location_30),
							getResources().getString(
									R.string.gps_location_60),
							getResources().getString(
									R.string.gps_location_180),
							getResources().getString(
									R.string.gps_location_300),
							getResources().getString(
									R.string.gps_location_600),
							getResources().getString(
									R.string.gps_location_21600) };
				} else {
					items = new String[] {
							getResources().getString(
									R.string.gps_location_30),
							getResources().getString(
									R.string.gps_location_60),
							getResources().getString(
									R.string.gps_location_180),
							getResources().getString(
									R.string.gps_location_300),
							getResources().getString(
									R.string.gps_location_600),
							getResources().getString(
									R.string.gps_location_21600) };
				}

				ArrayAdapter<String> adapter = new ArrayAdapter<String>(
						Setting.this, R.layout.spinner_item, items);
				final Spinner spinner = new Spinner(Setting.this);
				spinner.setAdapter(adapter);
				// A cached value that is not in the list selects the 30-second entry in both
				// lists: position 1 for 161 and position 0 for the others. For example, 180
				// selects 3 on model 161 and 2 elsewhere.
				if (model == 161) {
					switch (uploadInterval) {
					case 0:
						spinner.setSelection(0);
						break;
					case 30:
						spinner.setSelection(1);
						break;
					case 60:
						spinner.setSelection(2);
						break;
					case 180:
						spinner.setSelection(3);
						break;
					case 300:
						spinner.setSelection(4);
						break;
					case 600:
						spinner.setSelection(5);
						break;
					case 21600:
						spinner.setSelection(6);
						break;
					default:
						spinner.setSelection(1);
						break;
					}
				} else {
					switch (uploadInterval) {
					case 30:
						spinner.setSelection(0);
						break;
					case 60:
						spinner.setSelection(1);
						break;
					case 180:
						spinner.setSelection(2);
						break;
					case 300:
						spinner.setSelection(3);
						break;
					case 600:
						spinner.setSelection(4);
						break;
					case 21600:
						spinner.setSelection(5);
						break;
					default:
						spinner.setSelection(0);
						break;
					}
				}

				layout.addView(spinner);

				Builder dialog = new Builder(Setting.this);
				dialog.setTitle(itemNames.get(position))
						.setView(layout)
						.setNegativeButton(getString(R.string.cancel),
								new OnClickListener() {

									@Override
									public void onClick(DialogInterface dialog,
											int which) {
										dialog.dismiss();
									}
								})
						.setPositiveButton(getString(R.string.confirm),
								new OnClickListener() {

									@Override
									public void onClick(DialogInterface dialog,
											int which) {
										uploadInputSeconds = spinner
												.getSelectedItemPosition();
										// without the "off" entry the list starts at 30 seconds
										if (model != 161) {
											uploadInputSeconds++;
										}
										// The adjusted position becomes seconds. On model 150,
										// position 2 plus 1 gives case 3, so 180 is sent. On model
										// 161, position 0 stays 0, so 0 is sent for off.
										switch (uploadInputSeconds) {
										case 0:
											uploadInputSeconds = 0;
											break;
										case 1:
											uploadInputSeconds = 30;
											break;
										case 2:
											uploadInputSeconds = 60;
											break;
										case 3:
											uploadInputSeconds = 180;
											break;
										case 4:
											uploadInputSeconds = 300;
											break;
										case 5:
											uploadInputSeconds = 600;
											break;
										case 6:
											uploadInputSeconds = 21600;
											break;
										default:
											break;
										}
										// The seconds are sent as text. onResponse copies
										// uploadInputSeconds into uploadInterval only when the
										// server accepts UPLOAD.
										sendCommand("UPLOAD",
												String.valueOf(uploadInputSeconds),
												1);
									}
								});
				dialog.create();
				dialog.show();

			} else if (itemNames.get(position).equals(
					getResources().getString(R.string.fall_down_alarm))) {

				// Two rows, each with a label on the left and a checkbox on the right. The first
				// controls the fall alarm and the second controls the phone alarm on a fall.
				LinearLayout layout = new LinearLayout(Setting.this);
				layout.setOrientation(LinearLayout.VERTICAL);
				layout.setPadding(50, 20, 50, 0);

				// Each row is 40 dp tall, converted with dpToPx so that it has the same physical
				// height at any screen density.
				RelativeLayout fallAlarmRow = new RelativeLayout(Setting.this);
				LinearLayout.LayoutParams fallAlarmRowParams = new LinearLayout.LayoutParams(
						LayoutParams.MATCH_PARENT, dpToPx(40), 1);
				fallAlarmRowParams.setMargins(0, 5, 0, 0);
				layout.addView(fallAlarmRow, fallAlarmRowParams);
				final CheckBox fallAlarmBox = new CheckBox(Setting.this);
				TextView fallAlarmLabel = new TextView(Setting.this);
				fallAlarmLabel.setTextColor(getResources()
						.getColor(R.color.theme));
				fallAlarmLabel.setText(R.string.fall_down_alarm);
				RelativeLayout.LayoutParams fallAlarmLabelParams = new RelativeLayout.LayoutParams(
						RelativeLayout.LayoutParams.WRAP_CONTENT,
						RelativeLayout.LayoutParams.WRAP_CONTENT);
				fallAlarmLabelParams.addRule(RelativeLayout.CENTER_VERTICAL, 1);
				fallAlarmLabelParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT, 1);
				fallAlarmLabelParams.setMargins(20, 0, 0, 0);
				RelativeLayout.LayoutParams fallAlarmBoxParams = new RelativeLayout.LayoutParams(
						RelativeLayout.LayoutParams.WRAP_CONTENT,
						RelativeLayout.LayoutParams.WRAP_CONTENT);
				fallAlarmBoxParams.addRule(RelativeLayout.CENTER_VERTICAL, 1);
				fallAlarmBoxParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT, 1);
				fallAlarmRow.addView(fallAlarmLabel, fallAlarmLabelParams);
				fallAlarmRow.addView(fallAlarmBox, fallAlarmBoxParams);

				RelativeLayout fallPhoneAlarmRow = new RelativeLayout(Setting.this);
				LinearLayout.LayoutParams fallPhoneAlarmRowParams = new LinearLayout.LayoutParams(
						LayoutParams.MATCH_PARENT, dpToPx(40), 1);
				fallPhoneAlarmRowParams.setMargins(0, 5, 0, 0);
				layout.addView(fallPhoneAlarmRow, fallPhoneAlarmRowParams);
				final CheckBox fallPhoneAlarmBox = new CheckBox(Setting.this);
				TextView fallPhoneAlarmLabel = new TextView(Setting.this);
				fallPhoneAlarmLabel.setTextColor(getResources().getColor(
						R.color.theme));
				fallPhoneAlarmLabel.setText(R.string.fall_phone_alarm);
				RelativeLayout.LayoutParams fallPhoneAlarmLabelParams = new RelativeLayout.LayoutParams(
						RelativeLayout.LayoutParams.WRAP_CONTENT,
						RelativeLayout.LayoutParams.WRAP_CONTENT);
				fallPhoneAlarmLabelParams.addRule(RelativeLayout.CENTER_VERTICAL, 1);
				fallPhoneAlarmLabelParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT, 1);
				fallPhoneAlarmLabelParams.setMargins(20, 0, 0, 0);
				RelativeLayout.LayoutParams fallPhoneAlarmBoxParams = new RelativeLayout.LayoutParams(
						RelativeLayout.LayoutParams.WRAP_CONTENT,
						RelativeLayout.LayoutParams.WRAP_CONTENT);
				fallPhoneAlarmBoxParams.addRule(RelativeLayout.CENTER_VERTICAL, 1);
				fallPhoneAlarmBoxParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT, 1);
				fallPhoneAlarmRow.addView(fallPhoneAlarmLabel, fallPhoneAlarmLabelParams);
				fallPhoneAlarmRow.addView(fallPhoneAlarmBox, fallPhoneAlarmBoxParams);

				// Only a value of exactly three characters is read, for example "1,0", which
				// checks the first box only. Any other length leaves both boxes unchecked.
				if (fallDown != null && fallDown.length() == 3) {
					String[] data = fallDown.split(",");
					if (data.length > 0 && data[0].equals("1")) {
						fallAlarmBox.setChecked(true);
					}
					if (data.length > 1 && data[1].equals("1")) {
						fallPhoneAlarmBox.setChecked(true);
					}
				}

				Builder dialog = new Builder(Setting.this);
				dialog.setTitle(itemNames.get(position))
						.setView(layout)
						.setNegativeButton(getString(R.string.cancel),
								new OnClickListener() {

									@Override
									public void onClick(DialogInterface dialog,
											int which) {
										dialog.dismiss();
									}
								})
						.setPositiveButton(getString(R.string.confirm),
								new OnClickListener() {

									@Override
									public void onClick(DialogInterface dialog,
											int which) {
										// Builds the same "x,y" form that is read above, for
										// example "0,1" when only the phone alarm is on. fallDown
										// is not updated from this value on acceptance. The reload
										// after confirmation refreshes it.
										fallDownInput = (fallAlarmBox.isChecked() ? "1"
												: "0")
												+ ","
												+ (fallPhoneAlarmBox.isChecked() ? "1"
														: "0");
										sendCommand("FALLDOWN",
												fallDownInput,
												1);
									}
								});
				dialog.create();
				dialog.show();

			} else if (itemNames.get(position).equals(
					getResources().getString(R.string.trajectory_tracking_model))) {
				// In onCreate only model 160 gets this label. Here the off entry is dropped only
				// for 167, so model 160 gets the seven-entry list.
				LinearLayout layout = new LinearLayout(Setting.this);
				layout.setOrientation(LinearLayout.VERTICAL);
				layout.setPadding(50, 20, 50, 0);
				String[] items = null;
				if (model != 167) {
					items = new String[] {
							getResources().getString(
									R.string.close_moon_location),
							getResources().getString(
									R.string.gps_location_30),
							getResources().getString(
									R.string.gps_location_60),
							getResources().getString(
									R.string.gps_location_180),
							getResources().getString(
									R.string.gps_location_300),
							getResources().getString(
									R.string.gps_location_600),
							getResources().getString(
									R.string.gps_location_21600) };
				} else {
					items = new String[] {
							getResources().getString(
									R.string.gps_location_30),
							getResources().getString(
									R.string.gps_location_60),
							getResources().getString(
									R.string.gps_location_180),
							getResources().getString(
									R.string.gps_location_300),
							getResources().getString(
									R.string.gps_location_600),
							getResources().getString(
									R.string.gps_location_21600) };
				}

				ArrayAdapter<String> adapter = new ArrayAdapter<String>(
						Setting.this, R.layout.spinner_item, items);
				final Spinner spinner = new Spinner(Setting.this);
				spinner.setAdapter(adapter);
				// Preselection uses the same mapping as the working-mode dialog, with unknown
				// values falling back to the 30-second entry.
				if (model != 167) {
					switch (uploadInterval) {
					case 0:
						spinner.setSelection(0);
						break;
					case 30:
						spinner.setSelection(1);
						break;
					case 60:
						spinner.setSelection(2);
						break;
					case 180:
						spinner.setSelection(3);
						break;
					case 300:
						spinner.setSelection(4);
						break;
					case 600:
						spinner.setSelection(5);
						break;
					case 21600:
						spinner.setSelection(6);
						break;
					default:
						spinner.setSelection(1);
						break;
					}
				} else {
					switch (uploadInterval) {
					case 30:
						spinner.setSelection(0);
						break;
					case 60:
						spinner.setSelection(1);
						break;
					case 180:
						spinner.setSelection(2);
						break;
					case 300:
						spinner.setSelection(3);
						break;
					case 600:
						spinner.setSelection(4);
						break;
					case 21600:
						spinner.setSelection(5);
						break;
					default:
						spinner.setSelection(0);
						break;
					}
				}

				layout.addView(spinner);

				Builder dialog = new Builder(Setting.this);
				dialog.setTitle(itemNames.get(position))
						.setView(layout)
						.setNegativeButton(getString(R.string.cancel),
								new OnClickListener() {

									@Override
									public void onClick(DialogInterface dialog,
											int which) {
										dialog.dismiss();
									}
								})
						.setPositiveButton(getString(R.string.confirm),
								new OnClickListener() {

									@Override
									public void onClick(DialogInterface dialog,
											int which) {
										uploadInputSeconds = spinner
												.getSelectedItemPosition();
										uploadInputSeconds = spinner
												.getSelectedItemPosition();
										// For 167 the list has no off entry, so position 0 becomes
										// case 1, 30 seconds. Without the shift, position 0 would
										// send 0.
										if (model == 167) {
											uploadInputSeconds++;
										}
										switch (uploadInputSeconds) {
										case 0:
											uploadInputSeconds = 0;
											break;
										case 1:
											uploadInputSeconds = 30;
											break;
										case 2:
											uploadInputSeconds = 60;
											break;
										case 3:
											uploadInputSeconds = 180;
											break;
										case 4:
											uploadInputSeconds = 300;
											break;
										case 5:
											uploadInputSeconds = 600;
											break;
										case 6:
											uploadInputSeconds = 21600;
											break;
										default:
											break;
										}
										sendCommand("UPLOAD",
												String.valueOf(uploadInputSeconds),
												1);
									}
								});
				dialog.create();
				dialog.show();

			} else if (itemNames.get(position).equals(
					getResources().getString(R.string.heart_demand))) {
				// Two choices, off or a custom period in minutes. The number field is enabled only
				// while the custom entry is selected.
				LinearLayout layout = new LinearLayout(Setting.this);
				layout.setOrientation(LinearLayout.VERTICAL);
				layout.setPadding(50, 20, 50, 0);
				String[] items = new String[] {
						getResources().getString(R.string.close_upload),
						getResources().getString(R.string.custom_upload) };
				ArrayAdapter<String> adapter = new ArrayAdapter<String>(
						Setting.this, R.layout.spinner_item, items);
				final Spinner spinner = new Spinner(Setting.this);
				spinner.setAdapter(adapter);
				final EditText editText = new EditText(Setting.this);
				editText.setHint(R.string.notice_heart);
				editText.setInputType(InputType.TYPE_CLASS_NUMBER);
				layout.addView(spinner);
				layout.addView(editText);

				// A non-zero heartStart preselects custom and shows its whole minutes, so 900
				// seconds appears as "15".
				if (heartStart != 0) {
					spinner.setSelection(1);
					editText.setEnabled(true);
					editText.setText(String.valueOf(heartStart / 60));
				} else {
					spinner.setSelection(0);
					editText.setEnabled(false);
				}

				// Switching the spinner enables or disables the field but keeps any typed text.
				spinner.setOnItemSelectedListener(new OnItemSelectedListener() {

					@Override
					public void onItemSelected(AdapterView<?> arg0, View arg1,
							int arg2, long arg3) {
						switch (arg2) {
						case 0:
							editText.setEnabled(false);
							break;
						case 1:
							editText.setEnabled(true);
							break;

						default:
							break;
						}
					}

					@Override
					public void onNothingSelected(AdapterView<?> arg0) {

					}
				});

				Builder dialog = new Builder(Setting.this);
				dialog.setTitle(itemNames.get(position))
						.setView(layout)
						.setNegativeButton(getString(R.string.cancel),
								new OnClickListener() {

									@Override
									public void onClick(DialogInterface dialog,
											int which) {

									}
								})
						.setPositiveButton(getString(R.string.confirm),
								new OnClickListener() {

									@Override
									public void onClick(DialogInterface dialog,
											int which) {
										// Off sends 0. Custom needs a non-empty field whose value,
										// times 60, falls between 300 and 43200 seconds, that is 5
										// to 720 minutes.
										if (spinner.getSelectedItemPosition() == 0) {
											heartStartInput = spinner
													.getSelectedItemPosition();
										} else {
											if (editText.getText().toString()
													.length() > 0) {
												heartStartInput = Integer
														.parseInt(editText
																.getText()
																.toString()) * 60;
												// Input outside the range reopens a fresh dialog,
												// built from the cached heartStart, so the typed
												// value is lost. For example, "3" gives 180, which
												// is below 300.
												if (heartStartInput >= 300
														&& heartStartInput <= 43200) {
												} else {
													showItemDialog(position);
													return;
												}
											} else {
												showItemDialog(position);
												return;
											}
										}
										// heartStart is not updated from this input on acceptance.
										// Only the settings reload after a confirmed command
										// changes it.
										sendCommand("HRTSTART",
												String.valueOf(heartStartInput),
												1);
									}
								});
				dialog.create();
				dialog.show();

			} else if (itemNames.get(position).equals(
					getResources().getString(R.string.Do_Not_Disturb))) {
				// silenceTime holds up to four "start-end" ranges separated by commas. A value
				// shorter than four characters is treated as having none.
				String[] times = null;
				if (silenceTime != null && silenceTime.length() >= 4) {
					times = silenceTime.split(",");
				}

				// Four rows, each with a start field and an end field sharing the width equally
				// through the weight of 1 in timeFieldParams.
				LinearLayout layout = new LinearLayout(Setting.this);
				layout.setOrientation(LinearLayout.VERTICAL);
				layout.setPadding(50, 20, 50, 0);
				LinearLayout.LayoutParams timeFieldParams = new LinearLayout.LayoutParams(
						LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT, 1);

				LinearLayout rangeRow1 = new LinearLayout(Setting.this);
				rangeRow1.setOrientation(LinearLayout.HORIZONTAL);
				LinearLayout rangeRow2 = new LinearLayout(Setting.this);
				rangeRow2.setOrientation(LinearLayout.HORIZONTAL);
				LinearLayout rangeRow3 = new LinearLayout(Setting.this);
				rangeRow3.setOrientation(LinearLayout.HORIZONTAL);
				LinearLayout rangeRow4 = new LinearLayout(Setting.this);
				rangeRow4.setOrientation(LinearLayout.HORIZONTAL);
				layout.addView(rangeRow1);
				layout.addView(rangeRow2);
				layout.addView(rangeRow3);
				layout.addView(rangeRow4);

				// A single listener serves all eight fields. The tapped field's text is parsed
				// into calendar, and the picker writes the chosen time back into that field only.
				View.OnClickListener onClickListener = new View.OnClickListener() {

					@Override
					public void onClick(View arg0) {
						final EditText editText = (EditText) arg0;

						// An empty or unreadable field falls back to today at 00:00, so the picker
						// opens at midnight.
						try {
							calendar.setTime(timeFormat.parse(editText
									.getText().toString()));
						} catch (ParseException e1) {
							e1.printStackTrace();
							Date date = new Date();
							date.setHours(0);
							date.setMinutes(0);
							date.setSeconds(0);
							calendar.setTime(date);
						}

						// The last argument, true, selects the 24-hour picker, which matches the
						// HH:mm format.
						new TimePickerDialog(Setting.this,
								new OnTimeSetListener() {

									@Override
									public void onTimeSet(TimePicker view,
											int hourOfDay, int minute) {
										calendar.set(Calendar.HOUR_OF_DAY,
												hourOfDay);
										calendar.set(Calendar.MINUTE, minute);
										editText.setText(timeFormat
												.format(calendar.getTime()));

									}
								}, calendar.get(Calendar.HOUR_OF_DAY),
								calendar.get(Calendar.MINUTE), true).show();

					}
				};

				// The fields are not focusable, so no keyboard appears and a tap goes straight to
				// the click listener that opens the time picker.
				final EditText startEditText1 = new EditText(Setting.this);
				startEditText1.setHint(getResources().getString(R.string.startTime));
				startEditText1.setCursorVisible(false);
				startEditText1.setFocusable(false);
				startEditText1.setFocusableInTouchMode(false);
				rangeRow1.addView(startEditText1, timeFieldParams);

				final EditText endEditText1 = new EditText(Setting.this);
				endEditText1.setHint(getResources().getString(R.string.endTime));
				endEditText1.setCursorVisible(false);
				endEditText1.setFocusable(false);
				endEditText1.setFocusableInTouchMode(false);
				rangeRow1.addView(endEditText1, timeFieldParams);

				// The length check skips empty ranges. For "22:00-07:00,-,-,-" only the first row
				// is filled, because each of the others is the single character "-".
				if (times != null && times.length >= 1 && times[0].length() > 1) {
					String[] oneTimeRange = times[0].split("-");
					startEditText1.setText(oneTimeRange[0]);
					endEditText1.setText(oneTimeRange[1]);
				}

				final EditText startEditText2 = new EditText(Setting.this);
				startEditText2.setHint(getResources().getString(R.string.startTime));
				startEditText2.setCursorVisible(false);
				startEditText2.setFocusable(false);
				startEditText2.setFocusableInTouchMode(false);
				rangeRow2.addView(startEditText2, timeFieldParams);

				final EditText endEditText2 = new EditText(Setting.this);
				endEditText2.setHint(getResources().getString(R.string.endTime));
				endEditText2.setCursorVisible(false);
				endEditText2.setFocusable(false);
				endEditText2.setFocusableInTouchMode(false);
				rangeRow2.addView(endEditText2, timeFieldParams);

				if (times != null && times.length >= 2 && times[1].length() > 1) {
					String[] oneTimeRange = times[1].split("-");
					startEditText2.setText(oneTimeRange[0]);
					endEditText2.setText(oneTimeRange[1]);
				}

				final EditText startEditText3 = new EditText(Setting.this);
				startEditText3.setHint(getResources().getString(R.string.startTime));
				startEditText3.setCursorVisible(false);
				startEditText3.setFocusable(false);
				startEditText3.setFocusableInTouchMode(false);
				rangeRow3.addView(startEditText3, timeFieldParams);

				final EditText endEditText3 = new EditText(Setting.this);
				endEditText3.setHint(getResources().getString(R.string.endTime));
				endEditText3.setCursorVisible(false);
				endEditText3.setFocusable(false);
				endEditText3.setFocusableInTouchMode(false);
				rangeRow3.addView(endEditText3, timeFieldParams);

				if (times != null && times.length >= 3 && times[2].length() > 1) {
					String[] oneTimeRange = times[2].split("-");
					startEditText3.setText(oneTimeRange[0]);
					endEditText3.setText(oneTimeRange[1]);
				}

				final EditText startEditText4 = new EditText(Setting.this);
				startEditText4.setHint(getResources().getString(R.string.startTime));
				startEditText4.setCursorVisible(false);
				startEditText4.setFocusable(false);
				startEditText4.setFocusableInTouchMode(false);
				rangeRow4.addView(startEditText4, timeFieldParams);

				final EditText endEditText4 = new EditText(Setting.this);
				endEditText4.setHint(getResources().getString(R.string.endTime));
				endEditText4.setCursorVisible(false);
				endEditText4.setFocusable(false);
				endEditText4.setFocusableInTouchMode(false);
				rangeRow4.addView(endEditText4, timeFieldParams);

				if (times != null && times.length >= 4 && times[3].length() > 1) {
					String[] oneTimeRange = times[3].split("-");
					startEditText4.setText(oneTimeRange[0]);
					endEditText4.setText(oneTimeRange[1]);
				}

				// The listeners are attached after the text is set, so preset values are in place
				// before any tap.
				startEditText1.setOnClickListener(onClickListener);
				endEditText1.setOnClickListener(onClickListener);

				startEditText2.setOnClickListener(onClickListener);
				endEditText2.setOnClickListener(onClickListener);

				startEditText3.setOnClickListener(onClickListener);
				endEditText3.setOnClickListener(onClickListener);

				startEditText4.setOnClickListener(onClickListener);
				endEditText4.setOnClickListener(onClickListener);

				Builder dialog = new Builder(Setting.this);
				dialog.setTitle(itemNames.get(position))
						.setView(layout)
						.setNegativeButton(getString(R.string.cancel),
								new OnClickListener() {

									@Override
									public void onClick(DialogInterface dialog,
											int which) {
										dialog.dismiss();
									}
								})
						.setPositiveButton(getString(R.string.confirm),
								new OnClickListener() {

									@Override
									public void onClick(DialogInterface dialog,
											int which) {
										// an incomplete time range is cleared entirely
										if (startEditText1.getText().toString()
												.length() == 0
												|| endEditText1.getText()
														.toString().length() == 0) {
											startEditText1.setText("");
											endEditText1.setText("");
										}
										if (startEditText2.getText().toString()
												.length() == 0
												|| endEditText2.getText()
														.toString().length() == 0) {
											startEditText2.setText("");
											endEditText2.setText("");
										}
										if (startEditText3.getText().toString()
												.length() == 0
												|| endEditText3.getText()
														.toString().length() == 0) {
											startEditText3.setText("");
											endEditText3.setText("");
										}
										if (startEditText4.getText().toString()
												.length() == 0
												|| endEditText4.getText()
														.toString().length() == 0) {
											startEditText4.setText("");
											endEditText4.setText("");
										}

										// Always four ranges, in the same form that is parsed
										// above. One set range gives "22:00-07:00,-,-,-".
										silenceTimeInput = startEditText1.getText()
												.toString()
												+ "-"
												+ endEditText1.getText()
														.toString()
												+ ","
												+ startEditText2.getText()
														.toString()
												+ "-"
												+ endEditText2.getText()
														.toString()
												+ ","
												+ startEditText3.getText()
														.toString()
												+ "-"
												+ endEditText3.getText()
														.toString()
												+ ","
												+ startEditText4.getText()
														.toString()
												+ "-"
												+ endEditText4.getText()
														.toString();

										// On acceptance onResponse copies silenceTimeInput into
										// silenceTime, so reopening the dialog shows the ranges
										// just sent.
										sendCommand("SILENCETIME",
												silenceTimeInput, 1);
									}
								});
				dialog.create();
				dialog.show();

			} else {
				// The remaining labels are compared one by one. A label that matches none of them
				// opens nothing.
				if (itemNames.get(position).equals(
						getResources().getString(R.string.center_number))
						|| itemNames.get(position).equals(
								getResources().getString(
										R.string.center_number2))) {

					// The center dialog is preset from centerPhone and sends whatever is typed,
					// including an empty string.
					LinearLayout layout = new LinearLayout(Setting.this);
					layout.setOrientation(LinearLayout.VERTICAL);
					layout.setPadding(50, 20, 50, 0);
					final EditText editText = new EditText(Setting.this);
					editText.setHint(getResources().getString(
							R.string.center_number));
					editText.setFocusable(true);
					editText.setInputType(InputType.TYPE_CLASS_PHONE);
					editText.setText(centerPhone);
					layout.addView(editText);

					Builder dialog = new Builder(Setting.this);
					dialog.setTitle(itemNames.get(position))
							.setView(layout)
							.setNegativeButton(getString(R.string.cancel),
									new OnClickListener() {

										@Override
										public void onClick(
												DialogInterface dialog,
												int which) {
											dialog.dismiss();
										}
									})
							.setPositiveButton(getString(R.string.confirm),
									new OnClickListener() {

										@Override
										public void onClick(
												DialogInterface dialog,
												int which) {
											centerInput = editText.getText()
													.toString();
											// onResponse copies centerInput into centerPhone only
											// for S2, so after CENTER the cached number changes
											// only through the settings reload that follows a
											// confirmation.
											sendCommand("CENTER", centerInput,
													1);
										}
									});
					dialog.create();
					dialog.show();

				} else if (itemNames.get(position).equals(
						getResources().getString(R.string.family_number))
						|| itemNames
								.get(position)
								.equals(getResources().getString(
										R.string.family_number2))) {

					LinearLayout layout = new LinearLayout(Setting.this);
					layout.setOrientation(LinearLayout.VERTICAL);
					layout.setPadding(50, 20, 50, 0);
					// The first two SOS fields are always shown and preset from sos1 and sos2.
					final EditText sosEditText1 = new EditText(Setting.this);
					sosEditText1.setHint(getResources().getString(
							R.string.SOS_num)
							+ "1");
					sosEditText1.setFocusable(true);
					sosEditText1.setInputType(InputType.TYPE_CLASS_PHONE);
					sosEditText1.setText(sos1);
					layout.addView(sosEditText1);

					final EditText sosEditText2 = new EditText(Setting.this);
					sosEditText2.setHint(getResources().getString(
							R.string.SOS_num)
							+ "2");
					sosEditText2.setFocusable(true);
					sosEditText2.setInputType(InputType.TYPE_CLASS_PHONE);
					sosEditText2.setText(sos2);
					layout.addView(sosEditText2);

					final EditText sosEditText3 = new EditText(Setting.this);
					// The third field is created for every model but added to the layout, and
					// later read, only for the models listed here.
					if (model == 158 || model == 705 || model == 155
							|| model == 701 || model == 702 || model == 703
							|| model == 165 || model == 161 || model == 704
							|| model == 708 || model == 709 || model == 167
							|| model == 706 || model == 707) {
						sosEditText3.setHint(getResources().getString(
								R.string.SOS_num)
								+ "3");
						sosEditText3.setFocusable(true);
						sosEditText3.setInputType(InputType.TYPE_CLASS_PHONE);
						sosEditText3.setText(sos3);
						layout.addView(sosEditText3);
					}

					Builder dialog = new Builder(Setting.this);
					dialog.setTitle(itemNames.get(position))
							.setView(layout)
							.setNegativeButton(getString(R.string.cancel),
									new OnClickListener() {

										@Override
										public void onClick(
												DialogInterface dialog,
												int which) {
											dialog.dismiss();
										}
									})
							.setPositiveButton(getString(R.string.confirm),
									new OnClickListener() {

										@Override
										public void onClick(
												DialogInterface dialog,
												int which) {
											sosInput1 = sosEditText1.getText()
													.toString();
											sosInput2 = sosEditText2.getText()
													.toString();
											// This list must match the one above. A model shown
											// two fields sends an empty third part.
											if (model == 158 || model == 705
													|| model == 155
													|| model == 701
													|| model == 702
													|| model == 703
													|| model == 165
													|| model == 161
													|| model == 704
													|| model == 708
													|| model == 709
													|| model == 167
													|| model == 706
													|| model == 707) {
												sosInput3 = sosEditText3
														.getText().toString();
											} else {
												sosInput3 = "";
											}
											// Always three comma-separated parts, for example
											// "111,222," for a model with two fields. onResponse
											// commits all three on acceptance.
											sendCommand("SOS", sosInput1 + ","
													+ sosInput2 + ","
													+ sosInput3, 1);
										}
									});

					dialog.create();
					dialog.show();

				} else if (itemNames.get(position).equals(
						getResources().getString(R.string.whitelist))) {

					// The cached whitelist is split only when longer than four characters.
					// String.split drops trailing empty parts, so "123,456,,," fills the first two
					// fields only.
					String[] whitelist = null;
					if (whitelistRaw != null && whitelistRaw.length() > 4) {
						whitelist = whitelistRaw.split(",");
					}
					LinearLayout layout = new LinearLayout(Setting.this);
					layout.setOrientation(LinearLayout.VERTICAL);
					layout.setPadding(50, 20, 50, 0);
					final EditText whitelistEditText1 = new EditText(Setting.this);
					whitelistEditText1.setHint(getResources().getString(
							R.string.phoneNumber)
							+ "1");
					whitelistEditText1.setFocusable(true);
					whitelistEditText1.setInputType(InputType.TYPE_CLASS_PHONE);
					// Each field is filled only when the split produced that many parts. The rest
					// stay empty with their numbered hints.
					if (whitelist != null && whitelist.length >= 1) {
						whitelistEditText1.setText(whitelist[0]);
					}
					layout.addView(whitelistEditText1);

					final EditText whitelistEditText2 = new EditText(Setting.this);
					whitelistEditText2.setHint(getResources().getString(
							R.string.phoneNumber)
							+ "2");
					whitelistEditText2.setFocusable(true);
					whitelistEditText2.setInputType(InputType.TYPE_CLASS_PHONE);
					if (whitelist != null && whitelist.length >= 2) {
						whitelistEditText2.setText(whitelist[1]);
					}
					layout.addView(whitelistEditText2);

					final EditText whitelistEditText3 = new EditText(Setting.this);
					whitelistEditText3.setHint(getResources().getString(
							R.string.phoneNumber)
							+ "3");
					whitelistEditText3.setFocusable(true);
					whitelistEditText3.setInputType(InputType.TYPE_CLASS_PHONE);
					if (whitelist != null && whitelist.length >= 3) {
						whitelistEditText3.setText(whitelist[2]);
					}
					layout.addView(whitelistEditText3);

					final EditText whitelistEditText4 = new EditText(Setting.this);
					whitelistEditText4.setHint(getResources().getString(
							R.string.phoneNumber)
							+ "4");
					whitelistEditText4.setFocusable(true);
					whitelistEditText4.setInputType(InputType.TYPE_CLASS_PHONE);
					if (whitelist != null && whitelist.length >= 4) {
						whitelistEditText4.setText(whitelist[3]);
					}
					layout.addView(whitelistEditText4);

					final EditText whitelistEditText5 = new EditText(Setting.this);
					whitelistEditText5.setHint(getResources().getString(
							R.string.phoneNumber)
							+ "5");
					whitelistEditText5.setFocusable(true);
					whitelistEditText5.setInputType(InputType.TYPE_CLASS_PHONE);
					if (whitelist != null && whitelist.length >= 5) {
						whitelistEditText5.setText(whitelist[4]);
					}
					layout.addView(whitelistEditText5);

					Builder dialog = new Builder(Setting.this);
					dialog.setTitle(itemNames.get(position))
							.setView(layout)
							.setNegativeButton(getString(R.string.cancel),
									new OnClickListener() {

										@Override
										public void onClick(
												DialogInterface arg0, int arg1) {
											arg0.dismiss();

										}
									})
							.setPositiveButton(getString(R.string.confirm),
									new OnClickListener() {

										@Override
										public void onClick(
												DialogInterface arg0, int arg1) {
											// Always five parts joined with commas, empty ones
											// included, for example "123,456,,,". onResponse
											// stores the same string in whitelistRaw on
											// acceptance.
											whitelistInput = whitelistEditText1.getText()
													.toString()
													+ ","
													+ whitelistEditText2.getText()
															.toString()
													+ ","
													+ whitelistEditText3.getText()
															.toString()
													+ ","
													+ whitelistEditText4.getText()
															.toString()
													+ ","
													+ whitelistEditText5.getText()
															.toString();
											sendCommand("WHITELIST1",
													whitelistInput, 1);
										}
									});
					dialog.create();
					dialog.show();

				} else if (itemNames.get(position).equals(
						getResources().getString(R.string.phonebook))) {

					final Intent intent;
					// Model 166 opens PhoneBook2 with the slot string built in onResponse and with
					// the image URL. The other models open PhoneBook with the raw dhb value.
					// Request code 0 makes onActivityResult send the result as PHB.
					if (model == 166) {
						intent = new Intent(Setting.this, PhoneBook2.class);
						intent.putExtra("dhb", phoneBookEntries);
						intent.putExtra("imgUrl", phoneBookImgUrl);
					} else {
						intent = new Intent(Setting.this, PhoneBook.class);
						intent.putExtra("dhb", phoneBook);
					}
					startActivityForResult(intent, 0);

				} else if (itemNames.get(position).equals(
						getResources().getString(R.string.clock_remind))) {

					// Type 1 with request code 1, so onActivityResult sends the result as REMIND.
					// The raw remind value is passed as the starting data.
					final Intent intent = new Intent(Setting.this, Clock.class);
					intent.putExtra("clock", clockRemind);
					intent.putExtra("type", 1);
					startActivityForResult(intent, 1);

				} else if (itemNames.get(position).equals(
						getResources().getString(R.string.medicine_remind))) {

					// Type 2 with request code 2, so the result is sent as DRINKREMIND. For the
					// listed models, the three TAKEPILLS values are joined with commas, their own
					// commas having been turned into dashes in onResponse. The other models pass
					// drinkremind as received.
					final Intent intent = new Intent(Setting.this, Clock.class);
					intent.putExtra("type", 2);
					if (model == 165 || model == 166 || model == 705|| model == 707) {
						intent.putExtra("clock", takePills1 + "," + takePills2 + ","
								+ takePills3);
					} else {
						intent.putExtra("clock", drinkRemind);
					}

					startActivityForResult(intent, 2);

				} else if (itemNames.get(position).equals(
						getResources().getString(R.string.voice_monitoring))) {
					// The monitor number is kept only in the app settings, not in the loaded
					// device settings, and the dialog is preset from there.
					LinearLayout layout = new LinearLayout(Setting.this);
					layout.setOrientation(LinearLayout.VERTICAL);
					layout.setPadding(50, 20, 50, 0);
					final EditText editText = new EditText(Setting.this);
					editText.setHint(getResources().getString(
							R.string.monitor_number));
					editText.setFocusable(true);
					editText.setInputType(InputType.TYPE_CLASS_PHONE);
					editText.setText(AppSettings.getInstance(Setting.this).getMonitorNumber());
					layout.addView(editText);

					Builder dialog = new Builder(Setting.this);
					dialog.setTitle(itemNames.get(position))
							.setView(layout)
							.setNegativeButton(getString(R.string.cancel),
									new OnClickListener() {

										@Override
										public void onClick(
												DialogInterface arg0, int arg1) {
											arg0.dismiss();
										}
									})
							.setPositiveButton(getString(R.string.confirm),
									new OnClickListener() {

										@Override
										public void onClick(
												DialogInterface dialog,
												int which) {
											// The number is saved locally before the emptiness
											// check, so an empty entry still replaces the stored
											// number but sends nothing.
											AppSettings.getInstance(Setting.this).setMonitorNumber(
													editText.getText()
															.toString());
											if (editText.getText().toString()
													.length() > 0) {
												sendCommand(
														"MONITOR",
														editText.getText()
																.toString(), 1);
											}
										}
									});
					dialog.create();
					dialog.show();

				} else if (itemNames.get(position).equals(
						getResources().getString(R.string.removeAlert))) {

					// A close/open spinner preset from removeSmsSwitch. The chosen position, 0 or
					// 1, is sent as the REMOVESMS value.
					LinearLayout layout = new LinearLayout(Setting.this);
					layout.setOrientation(LinearLayout.VERTICAL);
					layout.setPadding(50, 20, 50, 0);
					String[] items = new String[] {
							getResources().getString(R.string.close),
							getResources().getString(R.string.open) };
					ArrayAdapter<String> adapter = new ArrayAdapter<String>(
							Setting.this, R.layout.spinner_item, items);
					final Spinner spinner = new Spinner(Setting.this);
					spinner.setAdapter(adapter);
					spinner.setSelection(removeSmsSwitch);
					layout.addView(spinner);

					Builder dialog = new Builder(Setting.this);
					dialog.setTitle(itemNames.get(position))
							.setView(layout)
							.setNegativeButton(getString(R.string.cancel),
									new OnClickListener() {

										@Override
										public void onClick(
												DialogInterface arg0, int arg1) {
											arg0.dismiss();

										}
									})
							.setPositiveButton(getString(R.string.confirm),
									new OnClickListener() {

										@Override
										public void onClick(
												DialogInterface dialog,
												int which) {
											// onResponse copies this value into removeSmsSwitch on
											// acceptance, so the next opening shows the new
											// choice.
											removeSmsInput = spinner
													.getSelectedItemPosition();
											sendCommand("REMOVESMS", String
													.valueOf(removeSmsInput), 1);
										}
									});
					dialog.create();
					dialog.show();

				} else if (itemNames.get(position).equals(
						getResources().getString(R.string.find_watch))
						|| itemNames.get(position).equals(
								getResources().getString(R.string.find_the_locator))) {
					// The finder labels only ask for confirmation and send FIND with an empty
					// parameter. They share one branch.
					LinearLayout layout = new LinearLayout(Setting.this);
					layout.setOrientation(LinearLayout.VERTICAL);
					layout.setPadding(50, 20, 50, 0);
					TextView textView = new TextView(Setting.this);
					textView.setPadding(50, 20, 50, 0);
					textView.setTextColor(getResources().getColor(
							R.color.theme));
					textView.setText(R.string.sure_send_command);
					layout.addView(textView);

					Builder dialog = new Builder(Setting.this);
					dialog.setTitle(itemNames.get(position))
							.setView(layout)
							.setNegativeButton(getString(R.string.cancel),
									new OnClickListener() {

										@Override
										public void onClick(
												DialogInterface arg0, int arg1) {
											arg0.dismiss();
										}
									})
							.setPositiveButton(getString(R.string.confirm),
									new OnClickListener() {

										@Override
										public void onClick(
												DialogInterface dialog,
												int which) {
											sendCommand("FIND", "", 1);
										}
									});
					dialog.create();
					dialog.show();
				} else if (itemNames.get(position).equals(
						getResources().getString(R.string.shutdown))) {
					LinearLayout layout = new LinearLayout(Setting.this);
					layout.setOrientation(LinearLayout.VERTICAL);
					layout.setPadding(50, 20, 50, 0);
					TextView textView = new TextView(Setting.this);
					textView.setPadding(50, 20, 50, 0);
					textView.setTextColor(getResources().getColor(
							R.color.theme));
					textView.setText(R.string.sure_send_command);
					layout.addView(textView);

					Builder dialog = new Builder(Setting.this);
					dialog.setTitle(itemNames.get(position))
							.setView(layout)
							.setNegativeButton(getString(R.string.cancel),
									new OnClickListener() {

										@Override
										public void onClick(
												DialogInterface arg0, int arg1) {
											arg0.dismiss();
										}
									})
							.setPositiveButton(getString(R.string.confirm),
									new OnClickListener() {

										@Override
										public void onClick(
												DialogInterface dialog,
												int which) {
											// Sent with code 10, so the reply only shows a toast,
											// with no wait dialog, timer or polling, unlike the
											// code-1 commands.
											sendCommand("POWEROFF", "", 10);
										}
									});
					dialog.create();
					dialog.show();
				} else if (itemNames.get(position).equals(
						getResources().getString(R.string.photo))) {
					LinearLayout layout = new LinearLayout(Setting.this);
					layout.setOrientation(LinearLayout.VERTICAL);
					layout.setPadding(50, 20, 50, 0);
					TextView textView = new TextView(Setting.this);
					textView.setPadding(50, 20, 50, 0);
					textView.setTextColor(getResources().getColor(
							R.color.theme));
					textView.setText(R.string.sure_send_command);
					layout.addView(textView);

					Builder dialog = new Builder(Setting.this);
					dialog.setTitle(itemNames.get(position))
							.setView(layout)
							.setNegativeButton(getString(R.string.cancel),
									new OnClickListener() {

										@Override
										public void onClick(
												DialogInterface arg0, int arg1) {
											arg0.dismiss();
										}
									})
							.setPositiveButton(getString(R.string.confirm),
									new OnClickListener() {

										@Override
										public void onClick(
												DialogInterface dialog,
												int which) {
											// A confirm-only command with an empty parameter that
											// follows the tracked code-1 path.
											sendCommand("rcapture", "", 1);
										}
									});
					dialog.create();
					dialog.show();

				} else if (itemNames.get(position).equals(
						getResources().getString(R.string.languageAndTimeZone))) {
					showLanguageDialog();

				} else if (itemNames.get(position).equals(
						getResources().getString(
								R.string.voice_timekeeping_switch))) {

					// No cached value exists for this switch, so the spinner always starts at
					// open. The chosen position, 0 or 1, is sent as the CLOCK value.
					LinearLayout layout = new LinearLayout(Setting.this);
					layout.setOrientation(LinearLayout.VERTICAL);
					layout.setPadding(50, 20, 50, 0);
					String[] items = new String[] {
							getResources().getString(R.string.close),
							getResources().getString(R.string.open) };
					ArrayAdapter<String> adapter = new ArrayAdapter<String>(
							Setting.this, R.layout.spinner_item, items);
					final Spinner spinner = new Spinner(Setting.this);
					spinner.setAdapter(adapter);
					spinner.setSelection(1);
					layout.addView(spinner);

					Builder dialog = new Builder(Setting.this);
					dialog.setTitle(itemNames.get(position))
							.setView(layout)
							.setNegativeButton(getString(R.string.cancel),
									new OnClickListener() {

										@Override
										public void onClick(
												DialogInterface arg0, int arg1) {
											arg0.dismiss();
										}
									})
							.setPositiveButton(getString(R.string.confirm),
									new OnClickListener() {

										@Override
										public void onClick(
												DialogInterface dialog,
												int which) {
											sendCommand("CLOCK", String
													.valueOf(spinner
															.getSelectedItemPosition()),
													1);
										}
									});
					dialog.create();
					dialog.show();

				} else if (itemNames.get(position).equals(
						getResources().getString(R.string.deviceinfo))) {
					// Information and password rows open their own screens and send nothing from
					// here.
					Intent intent = new Intent();
					intent.setClass(Setting.this, DeviceInfo.class);
					startActivity(intent);
				} else if (itemNames.get(position).equals(
						getResources().getString(R.string.change_password))) {
					Intent intent = new Intent();
					intent.setClass(Setting.this, Password.class);
					startActivity(intent);
				} else if (itemNames.get(position).equals(
						getResources().getString(R.string.profiles))) {
					LinearLayout layout = new LinearLayout(Setting.this);
					layout.setOrientation(LinearLayout.VERTICAL);
					layout.setPadding(50, 20, 50, 0);
					// The listed models offer two profiles, sent as 2 and 4. Every other model
					// offers four, sent as positions 1 to 4.
					String[] items = null;
					if (model == 155 || model == 158 || model == 702 || model == 703|| model == 708|| model == 709 || model == 704 || model == 706) {
						items = new String[] {
								getResources().getString(R.string.ring_down),
								getResources().getString(R.string.silent_mode) };
					} else {
						items = new String[] {
								getResources().getString(
										R.string.vibrate_and_ring),
								getResources().getString(R.string.ring_down),
								getResources()
										.getString(R.string.alertVibration_n),
								getResources()
										.getString(R.string.silent_mode) };
					}

					ArrayAdapter<String> adapter = new ArrayAdapter<String>(
							Setting.this, R.layout.spinner_item, items);
					final Spinner spinner = new Spinner(Setting.this);
					spinner.setAdapter(adapter);
					// An empty profile preselects the first entry. Any other value is parsed as a
					// number.
					if (TextUtils.isEmpty(profile)) {
						spinner.setSelection(0);
					} else {
						// Two-entry models select position 0 only for profile 2 and position 1 for
						// any other value. Four-entry models map 1 to 4 onto positions 0 to 3 and
						// select position 0 for anything else. For example, profile "3" on model
						// 165 selects position 2.
						int profileNo = Integer.parseInt(profile);
						if (model == 155 || model == 702|| model == 704 || model == 158|| model == 703|| model == 704|| model == 706|| model == 708
								|| model == 709) {
							if (profileNo == 2) {
								spinner.setSelection(0);
							} else {
								spinner.setSelection(1);
							}
						} else {
							if (profileNo >= 1 && profileNo <= 4) {
								spinner.setSelection(profileNo - 1);
							} else {
								spinner.setSelection(0);
							}
						}
					}
					layout.addView(spinner);

					Builder dialog = new Builder(Setting.this);
					dialog.setTitle(itemNames.get(position))
							.setView(layout)
							.setNegativeButton(getString(R.string.cancel),
									new OnClickListener() {

										@Override
										public void onClick(
												DialogInterface arg0, int arg1) {
											arg0.dismiss();
										}
									})
							.setPositiveButton(getString(R.string.confirm),
									new OnClickListener() {

										@Override
										public void onClick(
												DialogInterface dialog,
												int which) {
											// The inverse of the preselection: on two-entry models
											// position 0 sends 2 and position 1 sends 4. Elsewhere
											// position 2 sends 3.
											int indexNo = model == 155 || model == 702|| model==704|| model == 158 || model == 703|| model ==704 ||model == 706|| model== 708
													|| model == 709 ? (spinner
													.getSelectedItemPosition() == 0 ? 2
													: 4)
													: spinner
															.getSelectedItemPosition() + 1;
											sendCommand("PROFILE",
													String.valueOf(indexNo), 1);
										}
									});
					dialog.create();
					dialog.show();

				} else if (itemNames.get(position).equals(
						getResources().getString(R.string.low_power_SMS_alarm))) {
					// A close/open spinner preset from lowBatSwitch. LOWBAT carries 0 or 1, and
					// lowBatSwitch takes the value on acceptance.
					LinearLayout layout = new LinearLayout(Setting.this);
					layout.setOrientation(LinearLayout.VERTICAL);
					layout.setPadding(50, 20, 50, 0);
					String[] items = new String[] {
							getResources().getString(R.string.close),
							getResources().getString(R.string.open) };
					ArrayAdapter<String> adapter = new ArrayAdapter<String>(
							Setting.this, R.layout.spinner_item, items);
					final Spinner spinner = new Spinner(Setting.this);
					spinner.setAdapter(adapter);
					spinner.setSelection(lowBatSwitch);
					layout.addView(spinner);

					Builder dialog = new Builder(Setting.this);
					dialog.setTitle(itemNames.get(position))
							.setView(layout)
							.setNegativeButton(getString(R.string.cancel),
									new OnClickListener() {

										@Override
										public void onClick(
												DialogInterface arg0, int arg1) {
											arg0.dismiss();
										}
									})
							.setPositiveButton(getString(R.string.confirm),
									new OnClickListener() {

										@Override
										public void onClick(
												DialogInterface dialog,
												int which) {
											lowBatInput=spinner.getSelectedItemPosition();
											sendCommand(
													"LOWBAT",
													String.valueOf(lowBatInput),
													1);
										}
									});
					dialog.create();
					dialog.show();
				} else if (itemNames.get(position).equals(
						getResources().getString(R.string.help_alarm))) {
					// Same pattern for the SOS SMS switch. SOSSMS carries 0 or 1, and sosSmsSwitch
					// takes the value on acceptance.
					LinearLayout layout = new LinearLayout(Setting.this);
					layout.setOrientation(LinearLayout.VERTICAL);
					layout.setPadding(50, 20, 50, 0);
					String[] items = new String[] {
							getResources().getString(R.string.close),
							getResources().getString(R.string.open) };
					ArrayAdapter<String> adapter = new ArrayAdapter<String>(
							Setting.this, R.layout.spinner_item, items);
					final Spinner spinner = new Spinner(Setting.this);
					spinner.setAdapter(adapter);
					spinner.setSelection(sosSmsSwitch);
					layout.addView(spinner);

					Builder dialog = new Builder(Setting.this);
					dialog.setTitle(itemNames.get(position))
							.setView(layout)
							.setNegativeButton(getString(R.string.cancel),
									new OnClickListener() {

										@Override
										public void onClick(
												DialogInterface arg0, int arg1) {
											arg0.dismiss();
										}
									})
							.setPositiveButton(getString(R.string.confirm),
									new OnClickListener() {

										@Override
										public void onClick(
												DialogInterface dialog,
												int which) {
											sosSmsInput=spinner.getSelectedItemPosition();
											sendCommand(
													"SOSSMS",
													String.valueOf(sosSmsInput),
													1);
										}
									});
					dialog.create();
					dialog.show();
				}

			}
		} else if (model == 71) {

			// Model 71 is handled by row position, so each case number must match the row order
			// built for model 71 in onCreate. This model uses its own command names (S2, S8, D1,
			// S81).
			switch (position) {

			// Sends S2, which onResponse commits into centerPhone on acceptance.
			case 0:
				LinearLayout layout = new LinearLayout(Setting.this);
				layout.setOrientation(LinearLayout.VERTICAL);
				layout.setPadding(50, 20, 50, 0);
				final EditText editText = new EditText(Setting.this);
				editText.setHint(getResources().getString(R.string.centernumber));
				editText.setFocusable(true);
				editText.setInputType(InputType.TYPE_CLASS_PHONE);
				editText.setText(centerPhone);
				layout.addView(editText);

				Builder dialog = new Builder(Setting.this);
				dialog.setTitle(itemNames.get(position))
						.setView(layout)
						.setNegativeButton(getString(R.string.cancel),
								new OnClickListener() {

									@Override
									public void onClick(
											DialogInterface dialog, int which) {
										dialog.dismiss();
									}
								})
						.setPositiveButton(getString(R.string.confirm),
								new OnClickListener() {

									@Override
									public void onClick(
											DialogInterface dialog, int which) {
										centerInput = editText.getText()
												.toString();
										sendCommand("S2", centerInput, 1);
									}
								});
				dialog.create();
				dialog.show();

				break;

			// Only two SOS numbers are edited for this model. S8 is committed into sos1 to sos3
			// like SOS.
			case 1:

				LinearLayout familyNumberLayout = new LinearLayout(Setting.this);
				familyNumberLayout.setOrientation(LinearLayout.VERTICAL);
				familyNumberLayout.setPadding(50, 20, 50, 0);
				final EditText sosEditText1 = new EditText(Setting.this);
				sosEditText1.setHint(getResources().getString(R.string.SOS_num)
						+ "1");
				sosEditText1.setFocusable(true);
				sosEditText1.setInputType(InputType.TYPE_CLASS_PHONE);
				sosEditText1.setText(sos1);
				familyNumberLayout.addView(sosEditText1);

				final EditText sosEditText2 = new EditText(Setting.this);
				sosEditText2.setHint(getResources().getString(R.string.SOS_num)
						+ "2");
				sosEditText2.setFocusable(true);
				sosEditText2.setInputType(InputType.TYPE_CLASS_PHONE);
				sosEditText2.setText(sos2);
				familyNumberLayout.addView(sosEditText2);

				Builder familyNumberDialog = new Builder(Setting.this);
				familyNumberDialog.setTitle(itemNames.get(position))
						.setView(familyNumberLayout)
						.setNegativeButton(getString(R.string.cancel),
								new OnClickListener() {

									@Override
									public void onClick(
											DialogInterface arg0, int arg1) {
										arg0.dismiss();
									}
								})
						.setPositiveButton(getString(R.string.confirm),
								new OnClickListener() {

									@Override
									public void onClick(
											DialogInterface arg0, int arg1) {
										sosInput1 = sosEditText1.getText()
												.toString();
										sosInput2 = sosEditText2.getText()
												.toString();
										// Cleared so that onResponse stores an empty third number
										// for this model. The sent value keeps a trailing comma,
										// as in "111,222,".
										sosInput3 = "";
										sendCommand("S8", sosInput1 + ","
												+ sosInput2 + ",", 1);
									}
								});
				familyNumberDialog.create();
				familyNumberDialog.show();

				break;

			// Three choices, 60, 600 and 3600 seconds. Any other cached interval leaves the
			// spinner at its first entry, 60 seconds.
			case 2:
				LinearLayout intervalLayout = new LinearLayout(Setting.this);
				intervalLayout.setOrientation(LinearLayout.VERTICAL);
				intervalLayout.setPadding(50, 20, 50, 0);
				String[] items = new String[] {
						getResources().getString(R.string.gps_location_60),
						getResources().getString(R.string.gps_location_600),
						getResources().getString(R.string.gps_location_3600) };
				ArrayAdapter<String> adapter = new ArrayAdapter<String>(
						Setting.this, R.layout.spinner_item, items);
				final Spinner spinner = new Spinner(Setting.this);
				spinner.setAdapter(adapter);
				switch (uploadInterval) {
				case 60:
					spinner.setSelection(0);
					break;
				case 600:
					spinner.setSelection(1);
					break;
				case 3600:
					spinner.setSelection(2);
					break;
				}
				intervalLayout.addView(spinner);

				Builder intervalDialog = new Builder(Setting.this);
				intervalDialog.setTitle(itemNames.get(position))
						.setView(intervalLayout)
						.setNegativeButton(getString(R.string.cancel),
								new OnClickListener() {

									@Override
									public void onClick(
											DialogInterface dialog, int which) {
										dialog.dismiss();
									}
								})
						.setPositiveButton(getString(R.string.confirm),
								new OnClickListener() {

									@Override
									public void onClick(
											DialogInterface dialog, int which) {
										uploadInputSeconds = spinner
												.getSelectedItemPosition();
										switch (uploadInputSeconds) {
										case 0:
											uploadInputSeconds = 60;
											break;
										case 1:
											uploadInputSeconds = 600;
											break;
										case 2:
											uploadInputSeconds = 3600;
											break;
										}
										sendCommand("D1",
												String.valueOf(uploadInputSeconds),
												1);
									}
								});
				intervalDialog.create();
				intervalDialog.show();

				break;

			// No command is sent. The typed number is stored in the app settings and dialled with
			// ACTION_CALL and a tel: URI, which starts the call directly rather than opening the
			// dialer. An empty entry reopens the dialog.
			case 3:
				LinearLayout callCenterLayout = new LinearLayout(Setting.this);
				callCenterLayout.setOrientation(LinearLayout.VERTICAL);
				callCenterLayout.setPadding(50, 20, 50, 0);
				final EditText callCenterEditText = new EditText(Setting.this);
				callCenterEditText.setHint(getResources().getString(
						R.string.callcenternumber));
				callCenterEditText.setFocusable(true);
				callCenterEditText.setInputType(InputType.TYPE_CLASS_PHONE);
				callCenterEditText.setText(AppSettings.getInstance(Setting.this).getCallCenterNumber());
				callCenterLayout.addView(callCenterEditText);

				Builder callCenterDialog = new Builder(Setting.this);
				callCenterDialog.setTitle(itemNames.get(position))
						.setView(callCenterLayout)
						.setNegativeButton(getString(R.string.cancel),
								new OnClickListener() {

									@Override
									public void onClick(
											DialogInterface arg0, int arg1) {
										arg0.dismiss();
									}
								})
						.setPositiveButton(getString(R.string.call),
								new OnClickListener() {

									@Override
									public void onClick(
											DialogInterface dialog, int which) {
										String phone = callCenterEditText.getText()
												.toString();
										if (phone.length() == 0) {
											showItemDialog(position);
										} else {
											AppSettings.getInstance(Setting.this).setCallCenterNumber(phone);
											Intent callIntent = new Intent(
													Intent.ACTION_CALL, Uri
															.parse("tel:"
																	+ phone));
											startActivity(callIntent);
										}
									}
								});
				callCenterDialog.create();
				callCenterDialog.show();

				break;

			// Shutdown for this model sends S81 on the code-10 path, so only a toast follows.
			case 4:
				LinearLayout shutdownLayout = new LinearLayout(Setting.this);
				shutdownLayout.setOrientation(LinearLayout.VERTICAL);
				shutdownLayout.setPadding(50, 20, 50, 0);
				TextView textView = new TextView(Setting.this);
				textView.setPadding(50, 20, 50, 0);
				textView.setTextColor(getResources().getColor(
						R.color.theme));
				textView.setText(R.string.sure_send_command);
				shutdownLayout.addView(textView);

				Builder shutdownDialog = new Builder(Setting.this);
				shutdownDialog.setTitle(itemNames.get(position))
						.setView(shutdownLayout)
						.setNegativeButton(getString(R.string.cancel),
								new OnClickListener() {

									@Override
									public void onClick(
											DialogInterface arg0, int arg1) {
										arg0.dismiss();
									}
								})
						.setPositiveButton(getString(R.string.confirm),
								new OnClickListener() {

									@Override
									public void onClick(
											DialogInterface dialog, int which) {
										sendCommand("S81", "", 10);
									}
								});
				shutdownDialog.create();
				shutdownDialog.show();

				break;

			// Positions 5 and 6 reuse the LOWBAT and SOSSMS commands of the other models, with the
			// same 0/1 mapping.
			case 5:
				LinearLayout lowBatLayout = new LinearLayout(Setting.this);
				lowBatLayout.setOrientation(LinearLayout.VERTICAL);
				lowBatLayout.setPadding(50, 20, 50, 0);
				String[] lowBatItems = new String[] {
						getResources().getString(R.string.close),
						getResources().getString(R.string.open) };
				ArrayAdapter<String> lowBatAdapter = new ArrayAdapter<String>(
						Setting.this, R.layout.spinner_item, lowBatItems);
				final Spinner lowBatSpinner = new Spinner(Setting.this);
				lowBatSpinner.setAdapter(lowBatAdapter);
				lowBatSpinner.setSelection(lowBatSwitch);
				lowBatLayout.addView(lowBatSpinner);

				Builder lowBatDialog = new Builder(Setting.this);
				lowBatDialog.setTitle(itemNames.get(position))
						.setView(lowBatLayout)
						.setNegativeButton(getString(R.string.cancel),
								new OnClickListener() {

									@Override
									public void onClick(
											DialogInterface arg0, int arg1) {
										arg0.dismiss();
									}
								})
						.setPositiveButton(getString(R.string.confirm),
								new OnClickListener() {

									@Override
									public void onClick(
											DialogInterface dialog, int which) {
										 lowBatInput=lowBatSpinner.getSelectedItemPosition();
										 sendCommand("LOWBAT",
										 String.valueOf(lowBatInput), 1);
									}
								});
				lowBatDialog.create();
				lowBatDialog.show();

				break;

			case 6:
				LinearLayout sosSmsLayout = new LinearLayout(Setting.this);
				sosSmsLayout.setOrientation(LinearLayout.VERTICAL);
				sosSmsLayout.setPadding(50, 20, 50, 0);
				String[] sosSmsItems = new String[] {
						getResources().getString(R.string.close),
						getResources().getString(R.string.open) };
				ArrayAdapter<String> sosSmsAdapter = new ArrayAdapter<String>(
						Setting.this, R.layout.spinner_item, sosSmsItems);
				final Spinner sosSmsSpinner = new Spinner(Setting.this);
				sosSmsSpinner.setAdapter(sosSmsAdapter);
				sosSmsSpinner.setSelection(sosSmsSwitch);
				sosSmsLayout.addView(sosSmsSpinner);

				Builder sosSmsDialog = new Builder(Setting.this);
				sosSmsDialog.setTitle(itemNames.get(position))
						.setView(sosSmsLayout)
						.setNegativeButton(getString(R.string.cancel),
								new OnClickListener() {

									@Override
									public void onClick(
											DialogInterface arg0, int arg1) {
										arg0.dismiss();
									}
								})
						.setPositiveButton(getString(R.string.confirm),
								new OnClickListener() {

									@Override
									public void onClick(
											DialogInterface dialog, int which) {
										sosSmsInput = sosSmsSpinner
												.getSelectedItemPosition();
										sendCommand("SOSSMS",
												String.valueOf(sosSmsInput), 1);
									}
								});
				sosSmsDialog.create();
				sosSmsDialog.show();

				break;

			// Positions 7 and 8 open the information and password screens.
			case 7:
				Intent deviceInfoIntent = new Intent();
				deviceInfoIntent.setClass(Setting.this, DeviceInfo.class);
				startActivity(deviceInfoIntent);
				break;

			case 8:
				Intent intent = new Intent();
				intent.setClass(Setting.this, Password.class);
				startActivity(intent);
				break;
			}
		} else if (model == 151 || model == 154) {

			// Models 151 and 154 are handled by row position too, so each case must match the
			// six-row order built in onCreate.
			switch (position) {

			// Options are 60 seconds, 3600 seconds, or a custom number of seconds typed into a
			// field that is shown only for the third entry.
			case 0: {
				LinearLayout layout = new LinearLayout(Setting.this);
				layout.setOrientation(LinearLayout.VERTICAL);
				layout.setPadding(50, 20, 50, 0);
				String[] items = new String[] {
						getResources().getString(R.string.gps_location_60),
						getResources().getString(R.string.gps_location_3600),
						getResources().getString(R.string.other) };
				ArrayAdapter<String> adapter = new ArrayAdapter<String>(
						Setting.this, R.layout.spinner_item, items);
				final Spinner spinner = new Spinner(Setting.this);
				spinner.setAdapter(adapter);
				final EditText editText = new EditText(Setting.this);
				editText.setHint(getResources().getString(R.string.second));
				editText.setFocusable(true);
				editText.setInputType(InputType.TYPE_CLASS_NUMBER);
				editText.setVisibility(View.GONE);
				// A cached interval other than 60 or 3600 preselects custom and fills the field,
				// so 120 shows "120" with the field visible.
				switch (uploadInterval) {
				case 60:
					spinner.setSelection(0);
					break;
				case 3600:
					spinner.setSelection(1);
					break;
				default:
					// any other interval is shown as a custom value in seconds
					editText.setText(String.valueOf(uploadInterval));
					editText.setVisibility(View.VISIBLE);
					spinner.setSelection(2);
					break;
				}
				spinner.setOnItemSelectedListener(new OnItemSelectedListener() {

					@Override
					public void onItemSelected(AdapterView<?> arg0, View arg1,
							int arg2, long arg3) {
						// A change away from custom makes the field INVISIBLE, which keeps its
						// space, while the initial hidden state is GONE.
						if (spinner.getSelectedItemPosition() == 2) {
							editText.setVisibility(View.VISIBLE);
						} else {
							editText.setVisibility(View.INVISIBLE);
						}
					}

					@Override
					public void onNothingSelected(AdapterView<?> arg0) {

					}
				});
				layout.addView(spinner);
				layout.addView(editText);

				Builder dialog = new Builder(Setting.this);
				dialog.setTitle(itemNames.get(position))
						.setView(layout)
						.setNegativeButton(getString(R.string.cancel),
								new OnClickListener() {

									@Override
									public void onClick(
											DialogInterface dialog, int which) {
										dialog.dismiss();
									}
								})
						.setPositiveButton(getString(R.string.confirm),
								new OnClickListener() {

									@Override
									public void onClick(
											DialogInterface dialog, int which) {
										uploadInputSeconds = spinner
												.getSelectedItemPosition();
										switch (uploadInputSeconds) {
										case 0:
											uploadInputSeconds = 60;
											break;
										case 1:
											uploadInputSeconds = 3600;
											break;
										case 2:
											// An empty custom field shows a toast and returns
											// without sending. The dialog still closes, as
											// AlertDialog buttons do, so the user has to reopen
											// it.
											if (TextUtils.isEmpty(editText
													.getText().toString()
													.trim())) {
												Toast.makeText(Setting.this,
														R.string.no_empty,
														Toast.LENGTH_SHORT)
														.show();
												return;
											}
											uploadInputSeconds = Integer
													.valueOf(editText.getText()
															.toString().trim());
											break;
										default:
											break;
										}
										sendCommand("UPLOAD",
												String.valueOf(uploadInputSeconds),
												1);
									}
								});
				dialog.create();
				dialog.show();

				break;
			}

			case 1: {
				LinearLayout layout = new LinearLayout(Setting.this);
				layout.setOrientation(LinearLayout.VERTICAL);
				layout.setPadding(50, 20, 50, 0);
				final EditText editText = new EditText(Setting.this);
				editText.setHint(getResources().getString(R.string.center_number));
				editText.setFocusable(true);
				editText.setInputType(InputType.TYPE_CLASS_PHONE);
				editText.setText(centerPhone);
				layout.addView(editText);

				Builder dialog = new Builder(Setting.this);
				dialog.setTitle(itemNames.get(position))
						.setView(layout)
						.setNegativeButton(getString(R.string.cancel),
								new OnClickListener() {

									@Override
									public void onClick(
											DialogInterface dialog, int which) {
										dialog.dismiss();
									}
								})
						.setPositiveButton(getString(R.string.confirm),
								new OnClickListener() {

									@Override
									public void onClick(
											DialogInterface dialog, int which) {
										centerInput = editText.getText()
												.toString();
										// Same CENTER command as the label-based branch, with the
										// same commit behaviour.
										sendCommand("CENTER", centerInput, 1);
									}
								});
				dialog.create();
				dialog.show();

				break;
			}

			case 2: {
				LinearLayout layout = new LinearLayout(Setting.this);
				layout.setOrientation(LinearLayout.VERTICAL);
				layout.setPadding(50, 20, 50, 0);
				String[] items = new String[] {
						getResources().getString(R.string.close),
						getResources().getString(R.string.open) };
				ArrayAdapter<String> adapter = new ArrayAdapter<String>(
						Setting.this, R.layout.spinner_item, items);
				final Spinner spinner = new Spinner(Setting.this);
				spinner.setAdapter(adapter);
				spinner.setSelection(lowBatSwitch);
				layout.addView(spinner);

				Builder dialog = new Builder(Setting.this);
				dialog.setTitle(itemNames.get(position))
						.setView(layout)
						.setNegativeButton(getString(R.string.cancel),
								new OnClickListener() {

									@Override
									public void onClick(
											DialogInterface arg0, int arg1) {
										arg0.dismiss();
									}
								})
						.setPositiveButton(getString(R.string.confirm),
								new OnClickListener() {

									@Override
									public void onClick(
											DialogInterface dialog, int which) {
										lowBatInput = spinner
												.getSelectedItemPosition();
										sendCommand("LOWBAT",
												String.valueOf(lowBatInput), 1);
									}
								});
				dialog.create();
				dialog.show();

				break;
			}

			case 3: {
				LinearLayout layout = new LinearLayout(Setting.this);
				layout.setOrientation(LinearLayout.VERTICAL);
				layout.setPadding(50, 20, 50, 0);
				String[] items = new String[] {
						getResources().getString(R.string.close),
						getResources().getString(R.string.open) };
				ArrayAdapter<String> adapter = new ArrayAdapter<String>(
						Setting.this, R.layout.spinner_item, items);
				final Spinner spinner = new Spinner(Setting.this);
				spinner.setAdapter(adapter);
				spinner.setSelection(sosSmsSwitch);
				layout.addView(spinner);

				Builder dialog = new Builder(Setting.this);
				dialog.setTitle(itemNames.get(position))
						.setView(layout)
						.setNegativeButton(getString(R.string.cancel),
								new OnClickListener() {

									@Override
									public void onClick(
											DialogInterface arg0, int arg1) {
										arg0.dismiss();
									}
								})
						.setPositiveButton(getString(R.string.confirm),
								new OnClickListener() {

									@Override
									public void onClick(
											DialogInterface dialog, int which) {
										sosSmsInput = spinner
												.getSelectedItemPosition();
										sendCommand("SOSSMS",
												String.valueOf(sosSmsInput), 1);
									}
								});
				dialog.create();
				dialog.show();

				break;
			}

			case 4: {
				Intent intent = new Intent();
				intent.setClass(Setting.this, DeviceInfo.class);
				startActivity(intent);
				break;
			}

			case 5: {
				Intent intent = new Intent();
				intent.setClass(Setting.this, Password.class);
				startActivity(intent);
				break;
			}

			default:
				break;
			}
		}
	}

	/**
	 * Rebuilt on every call, replacing the stored layout, spinner, field and builder, so a
	 * reopened dialog starts again from languageSetting rather than from the previous entries.
	 */
	private void showLanguageDialog() {
		languageLayout = new LinearLayout(Setting.this);
		languageLayout.setOrientation(LinearLayout.VERTICAL);
		languageLayout.setPadding(20, 20, 20, 20);
		String[] items = new String[] {
				getResources().getString(R.string.language_english),
				getResources().getString(R.string.language_german) };
		ArrayAdapter<String> adapter = new ArrayAdapter<String>(Setting.this,
				R.layout.spinner_item, items);
		languageSpinner = new Spinner(Setting.this);
		languageSpinner.setAdapter(adapter);
		languageLayout.addView(languageSpinner);

		timeZoneInput = new EditText(Setting.this);
		timeZoneInput.setHint(R.string.timeZone_hint);
		timeZoneInput.setFocusable(true);
		timeZoneInput.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL
				| InputType.TYPE_NUMBER_FLAG_SIGNED);
		languageLayout.addView(timeZoneInput);

		TextView textView = new TextView(Setting.this);
		textView.setText(R.string.language_alert);
		textView.getPaint().setFakeBoldText(true);
		languageLayout.addView(textView);

		// For a stored value such as "5,8", the spinner selects the second entry and the field
		// shows "8". A language code other than 0 or 5 leaves the first entry selected.
		if (languageSetting != null && languageSetting.length() > 0) {
			String[] settings = languageSetting.split(",");
			if (settings.length > 0) {
				if (settings[0].equals("0")) {
					languageSpinner.setSelection(0);
				} else if (settings[0].equals("5")) {
					languageSpinner.setSelection(1);
				}
			}
			if (settings.length > 1) {
				timeZoneInput.setText(settings[1]);
			}
		}

		languageDialogBuilder = new Builder(Setting.this);
		languageDialogBuilder
				.setTitle(
						getResources().getString(R.string.languageAndTimeZone))
				.setView(languageLayout)
				.setNegativeButton(getString(R.string.cancel),
						new OnClickListener() {

							@Override
							public void onClick(DialogInterface dialog,
									int which) {
								dialog.dismiss();
							}
						})
				.setPositiveButton(getString(R.string.confirm),
						new OnClickListener() {

							@Override
							public void onClick(DialogInterface dialog,
									int which) {
								// Position 0 sends code 0 and position 1 sends code 5, which are
								// the two codes recognized when presetting.
								int position = languageSpinner
										.getSelectedItemPosition();
								int languageNo = 0;
								switch (position) {
								case 1:
									languageNo = 5;
									break;
								}
								String timeZone = timeZoneInput.getText()
										.toString();
								// An empty time zone reopens the dialog without sending anything.
								// The language just picked is lost, because the new dialog presets
								// from languageSetting again.
								if (timeZone.length() == 0) {
									showLanguageDialog();
								} else {
									// Sent as "code,zone", for example "5,8". languageSetting is
									// not updated from this value on acceptance. The reload after
									// confirmation refreshes it.
									sendCommand("LZ", languageNo + ","
											+ timeZone, 1);
								}
							}
						});
		languageDialogBuilder.create();
		languageDialogBuilder.show();
	}

	/**
	 * Sends one command for the selected device. requestVia 1 drives the wait dialog, the cache
	 * update and the polling in onResponse, while 10 only shows a toast. currentCommand is set first
	 * so that onResponse knows which typed value to commit when the reply arrives.
	 */
	private void sendCommand(final String action, String input, int requestVia) {
		currentCommand = action;
		ServerRequest serverRequest;
		// Always asynchronous. requestVia becomes the code that onResponse sees, so passing
		// anything other than 1 or 10 would leave the reply unhandled.
		serverRequest = new ServerRequest(Setting.this, requestVia, true,
				"SendCommandByAPP");

		HashMap<String, Object> params = new HashMap<String, Object>();
		// SN is sent empty and Model as 0. The device is identified only by DeviceID, and the
		// typed value travels in the Paramter field.
		params.put("SN", "");
		params.put("DeviceID", AppSettings.getInstance(Setting.this).getDeviceId());
		params.put("CommandType", action);
		params.put("Model", 0);
		params.put("Paramter", input);
		serverRequest.setResponseListener(this);
		serverRequest.execute(params);
	}

	/**
	 * Handles every reply, branching on the code given to ServerRequest. Codes 1 and 10 treat the
	 * data as either a negative error string or a command id. Codes 0 and 2 treat it as JSON.
	 */
	@Override
	public void onResponse(String tag, int code, String data) {
		if (code == 0) {
			try {
				JSONObject object = new JSONObject(data);
				// A state other than 0 leaves every cached field as it was. With org.json,
				// getString and getInt throw when a key is missing, so an absent required key
				// stops parsing at that point and leaves later fields unchanged.
				if (object.getInt("state") == 0) {
					// An empty bmd keeps the previous whitelist rather than clearing it.
					if (object.getString("bmd").length() > 0) {
						whitelistRaw = object.getString("bmd");
					}
					sos1 = object.getString("sos1");
					sos2 = object.getString("sos2");
					sos3 = object.getString("sos3");
					phoneBook = object.getString("dhb");
					silenceTime = object.getString("silencetime");
					centerPhone = object.getString("centerPhone");
					clockRemind = object.getString("remind");
					drinkRemind = object.getString("drinkremind");
					profile = object.getString("profile");

					// Empty hrtstart or uploadTime values keep the previous numbers, which avoids
					// parseInt on an empty string.
					if (object.getString("hrtstart").length() > 0) {
						heartStart = Integer.parseInt(object
								.getString("hrtstart"));
					}
					if (object.getString("uploadTime").length() > 0) {
						uploadInterval = Integer.parseInt(object
								.getString("uploadTime"));
					}
					removeSwitch = Integer
							.parseInt(object.getString("remove"));
					removeSmsSwitch = Integer.parseInt(object
							.getString("removesms"));
					if (object.has("falldown")) {
						fallDown = object.getString("falldown");
					}
					// Commas become dashes so that the three values can later be joined with
					// commas for Clock without their own commas splitting them.
					if (object.has("TAKEPILLS1")
							&& object.getString("TAKEPILLS1").length() > 0) {
						takePills1 = object.getString("TAKEPILLS1").replace(
								',', '-');
					}
					if (object.has("TAKEPILLS2")
							&& object.getString("TAKEPILLS2").length() > 0) {
						takePills2 = object.getString("TAKEPILLS2").replace(
								',', '-');
					}
					if (object.has("TAKEPILLS3")
							&& object.getString("TAKEPILLS3").length() > 0) {
						takePills3 = object.getString("TAKEPILLS3").replace(
								',', '-');
					}
					if (object.has("PHBXURL")) {
						phoneBookImgUrl = object.getString("PHBXURL");
					}
					if (object.has("lowbat")) {
						lowBatSwitch = object.getInt("lowbat");
					}
					if (object.has("sossms")) {
						sosSmsSwitch = object.getInt("sossms");
					}
					if (object.has("lz")) {
						languageSetting = object.getString("lz");
					}
					// Slots 1 to 15 are read in order, and each adds a dash plus its text, or a
					// lone dash when missing or empty, so the slot count is fixed at fifteen.
					phoneBookEntries = "";
					for (int i = 1; i < 16; i++) {
						if (object.has("PHBX" + i)
								&& object.getString("PHBX" + i).length() > 0) {
							phoneBookEntries += "-"
									+ object.getString("PHBX" + i);
						} else {
							phoneBookEntries += "-";
						}
					}
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}

		} else if (code == 1) {
			// Negative strings are server error codes shown as toasts. Anything else is taken as
			// the new command's id.
			if (data.equals("-1")) {
				Toast.makeText(Setting.this, R.string.device_notexist, 3000)
						.show();
			} else if (data.equals("-2")) {
				Toast.makeText(Setting.this, R.string.device_offline, 3000)
						.show();
			} else if (data.equals("-3")) {
				Toast.makeText(Setting.this, R.string.command_send_failed, 3000)
						.show();
			} else if (data.equals("-4")) {
				Toast.makeText(Setting.this, R.string.command_invalid, 3000)
						.show();
			} else if (data.equals("-5")) {
				Toast.makeText(Setting.this, R.string.commandsave, 3000).show();
			} else {
				// Only these command names have values committed here. CENTER, PROFILE, LZ,
				// FALLDOWN, HRTSTART, REMIND, DRINKREMIND, CLOCK and MONITOR rely on the settings
				// reload after a confirmed reply.
				if (currentCommand.equals("S2")) {
					centerPhone = centerInput;
				} else if (currentCommand.equals("S8")
						|| currentCommand.equals("SOS")) {
					sos1 = sosInput1;
					sos2 = sosInput2;
					sos3 = sosInput3;
				} else if (currentCommand.equals("D1")
						|| currentCommand.equals("UPLOAD")) {
					uploadInterval = uploadInputSeconds;
				} else if (currentCommand.equals("REMOVE")) {
					removeSwitch = removeInput;
				} else if (currentCommand.equals("REMOVESMS")) {
					removeSmsSwitch = removeSmsInput;
				} else if (currentCommand.equals("WHITELIST1")) {
					whitelistRaw = whitelistInput;
				} else if (currentCommand.equals("PHB")) {
					phoneBook = phoneBookInput;
				} else if (currentCommand.equals("SILENCETIME")) {
					silenceTime = silenceTimeInput;
				} else if (currentCommand.equals("LOWBAT")) {
					lowBatSwitch = lowBatInput;
				} else if (currentCommand.equals("SOSSMS")) {
					sosSmsSwitch = sosSmsInput;
				}

				// Goes through a handler created on the main thread with the activity, so the
				// dialog is built there.
				showProgressHandler.sendEmptyMessage(0);
				// Any earlier timeout is stopped first, so only one 50-second timer is running at
				// a time.
				if (timer != null) {
					timer.cancel();
					timer.purge();
				}
				timer = new Timer();
				timer.schedule(new TimerTask() {

					@Override
					public void run() {
						// A TimerTask runs on the Timer's own thread, so the work is posted to the
						// main thread, where Toast and the dialog belong. A non-null
						// progressDialog means no confirmation or error has closed the wait yet,
						// so the timeout toast appears only in that case.
						runOnUiThread(new Runnable() {
							public void run() {
								if (progressDialog != null) {
									Toast.makeText(Setting.this,
											R.string.commandsendtimeout, 3000).show();
									dismissProgressHandler.sendEmptyMessage(0);
								}
								timer = null;
							}
						});
					}
				}, 50000);

				// The first poll is sent at once. Code 2 may add two more, each after 5 seconds,
				// so polling gives up after three tries, well before the 50-second timer fires.
				retryCount = 1;
				commandId = Integer.parseInt(data);
				resendHandler.sendEmptyMessage(0);

			}

		} else if (code == 10) {
			// Same error mapping as code 1. On success there is only a "sending" toast, with no
			// wait dialog or polling.
			if (data.equals("-1")) {
				Toast.makeText(Setting.this, R.string.device_notexist, 3000)
						.show();
			} else if (data.equals("-2")) {
				Toast.makeText(Setting.this, R.string.device_offline, 3000)
						.show();
			} else if (data.equals("-3")) {
				Toast.makeText(Setting.this, R.string.command_send_failed, 3000)
						.show();
			} else if (data.equals("-4")) {
				Toast.makeText(Setting.this, R.string.command_invalid, 3000)
						.show();
			} else if (data.equals("-5")) {
				Toast.makeText(Setting.this, R.string.commandsave, 3000).show();
			} else {
				Toast.makeText(Setting.this, R.string.commandsending, 3000)
						.show();
			}
		} else if (code == 2) {
			// A poll result. state 0 with a non-zero isResponse means the device answered. state 0
			// with isResponse 0 means no answer yet. Other states end the wait with a toast.
			try {
				JSONObject object = new JSONObject(data);
				int state = object.getInt("state");
				if (state == 0) {
					int isResponse = object.getInt("isResponse");
					if (isResponse != 0) {
						timeoutHandler.sendEmptyMessage(1);
					} else {
						// Up to three polls in total. The third unanswered one goes to
						// timeoutHandler with 0.
						if (retryCount < 3) {
							retryCount++;
							resendHandler.sendEmptyMessageDelayed(0, 5000);
						} else {
							timeoutHandler.sendEmptyMessage(0);
						}
					}
				} else if (state == 2002) {
					// state 2002 and any other state stop the timer and close the wait dialog,
					// each with its own message.
					if (timer != null) {
						timer.cancel();
						timer.purge();
					}
					dismissProgressHandler.sendEmptyMessage(0);
					Toast.makeText(Setting.this, R.string.no_result, 3000)
							.show();
				} else {
					if (timer != null) {
						timer.cancel();
						timer.purge();
					}
					dismissProgressHandler.sendEmptyMessage(0);
					Toast.makeText(Setting.this, R.string.getdataerror, 3000)
							.show();
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * Creates a fresh wait dialog each time and stores it in progressDialog. Because it cannot be
	 * cancelled with the back key, it stays open until dismissProgressHandler runs.
	 */
	private Handler showProgressHandler = new Handler() {
		public void handleMessage(android.os.Message msg) {
			try {
				super.handleMessage(msg);

				progressDialog = createProgressDialog(Setting.this,
						getResources()
								.getString(R.string.commandsendwaitresponse));
				progressDialog.show();
			} catch (Exception e) {
				e.printStackTrace();
			}
		};
	};

	/**
	 * Setting the field to null after dismissing marks the wait as finished, which is what the
	 * timer task and later calls check.
	 */
	private Handler dismissProgressHandler = new Handler() {
		public void handleMessage(android.os.Message msg) {
			try {
				super.handleMessage(msg);

				if (progressDialog != null) {
					progressDialog.dismiss();
					progressDialog = null;
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		};
	};

	/**
	 * Sends one GetResponse poll for commandId, and the reply arrives in onResponse with code 2.
	 * TimeZones carries the time zone stored in the app settings.
	 */
	private Handler resendHandler = new Handler() {
		public void handleMessage(android.os.Message msg) {
			try {
				super.handleMessage(msg);

				ServerRequest serverRequest = new ServerRequest(Setting.this,
						2, false, "GetResponse");
				HashMap<String, Object> params = new HashMap<String, Object>();
				params.put("CommandID", commandId);
				params.put("TimeZones", AppSettings.getInstance(Setting.this).getTimeZone());

				serverRequest.setResponseListener(Setting.this);
				serverRequest.execute(params);
			} catch (Exception e) {
				e.printStackTrace();
			}
		};
	};

	/**
	 * A what value of 1 means the device confirmed: a success toast, the timer stopped, and
	 * settings reloaded with requestSettings(false), so the cache also picks up values that
	 * onResponse does not commit. A value of 0 means polling gave up.
	 */
	private Handler timeoutHandler = new Handler() {
		public void handleMessage(android.os.Message msg) {
			try {
				super.handleMessage(msg);

				// The wait dialog is closed first for both outcomes.
				dismissProgressHandler.sendEmptyMessage(0);

				if (msg.what == 1) {
					Toast.makeText(Setting.this, R.string.commandsendsuccess,
							3000).show();
					if (timer != null) {
						timer.cancel();
						timer.purge();
					}
					requestSettings(false);
				} else {
					Toast.makeText(Setting.this, R.string.commandsendtimeout,
							3000).show();
					if (timer != null) {
						timer.cancel();
						timer.purge();
					}
				}

			} catch (Exception e) {
				e.printStackTrace();
			}
		};
	};

	/**
	 * Builds the wait dialog from the progressdialog layout with its spinning image and message,
	 * and returns it unshown. The caller must call show.
	 */
	public static Dialog createProgressDialog(Context context,
			String tipTextString) {
		View v = LayoutInflater.from(context).inflate(
				R.layout.progressdialog, null);// 得到加载view
		LinearLayout layout = (LinearLayout) v.findViewById(R.id.dialog_view);// 加载布局
		ImageView loadingImage = (ImageView) v.findViewById(R.id.img);
		TextView tipTextView = (TextView) v.findViewById(R.id.tipTextView);// 提示文字
		// 加载动画
		Animation loadingAnimation = AnimationUtils.loadAnimation(
				context, R.anim.progressdialog);
		// 使用ImageView显示动画
		loadingImage.startAnimation(loadingAnimation);
		tipTextView.setText(tipTextString);// 设置加载信息

		Dialog dialog = new Dialog(context, R.style.loading_dialog);// 创建自定义样式dialog

		dialog.setCancelable(false);// 不可以用“返回键”取消
		dialog.setContentView(layout, new LinearLayout.LayoutParams(
				LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));// 设置布局
		return dialog;
	}

	/**
	 * The request codes match the startActivityForResult calls in showItemDialog: 0 for the phone
	 * book, 1 for the clock reminder, 2 for the medicine reminder. A non-OK result does nothing
	 * for codes 0 and 1.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode,
			android.content.Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		switch (requestCode) {
		case 0:
			if (resultCode == Activity.RESULT_OK) {
				// Kept so that onResponse can store it in phoneBook once PHB is accepted.
				phoneBookInput = data.getStringExtra("dhbs");
				sendCommand("PHB", data.getStringExtra("dhbs"), 1);
			}

			break;

		case 1:
			if (resultCode == Activity.RESULT_OK) {
				// The clock screen returns its value in the data extra. It is sent as REMIND, and
				// its cache is refreshed only by the reload after confirmation.
				sendCommand("REMIND", data.getStringExtra("data"), 1);
			}

			break;
		case 2:
			if (resultCode == Activity.RESULT_OK) {
				sendCommand("DRINKREMIND", data.getStringExtra("data"), 1);
			} else {
				requestSettings(false);
			}

			break;

		default:
			break;
		}
	};

	/**
	 * Scales by the screen density and rounds to the nearest pixel. At a density of 1.33, 40 dp
	 * gives 53.2 plus 0.5, which truncates to 53.
	 */
	public int dpToPx(float dp) {
		return (int) (dp * getResources().getDisplayMetrics().density + 0.5F);
	}

	/**
	 * One row per entry in itemNames, in list order. getItem and getItemId both return the
	 * position, since the row label is looked up in itemNames directly.
	 */
	private class SettingAdapter extends BaseAdapter {

		private Context context;

		public SettingAdapter(Context context) {
			super();
			this.context = context;
		}

		@Override
		public int getCount() {
			return itemNames.size();
		}

		@Override
		public Object getItem(int position) {
			return position;
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			RelativeLayout itemLayout;
			// A recycled row is reused as it is. Its label is always reset, but its icon changes
			// only when iconMap has the label.
			if (convertView == null) {
				LayoutInflater inflater = LayoutInflater.from(context);
				itemLayout = (RelativeLayout) inflater.inflate(
						R.layout.setting_item, parent, false);
			} else {
				itemLayout = (RelativeLayout) convertView;
			}
			
			ImageView imageView = (ImageView) itemLayout.findViewById(R.id.iv1);
			if (iconMap.containsKey(itemNames.get(position))) {
				imageView.setImageResource(iconMap.get(itemNames.get(position)));
			}
			TextView textView = (TextView) itemLayout
					.findViewById(R.id.textView_name);
			textView.setText(itemNames.get(position));
			return itemLayout;
		}
	}

}
