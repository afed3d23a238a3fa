/*
 * On open, end is filled with the current time and start with midnight of the same day, both in
 * the yyyy-MM-dd HH:mm pattern. For example, opened at 14:37, start reads that day's 00:00 and end
 * reads 14:37. On confirm both fields are parsed, and either one failing shows the time error
 * toast and opens nothing. The parsed dates are formatted again before going out as the "start"
 * and "end" extras, with the LBS flag as "showlbs".
 */
package com.fw.abl.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.Toast;

import com.fw.viditrack.R;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

/**
 * Picks the time span of the track to replay (today 00:00 to now unless edited) and whether LBS
 * points are shown, then opens DeviceHistoryViewG with them.
 */
public class DeviceHistory extends BaseActivity {

	private SimpleDateFormat timeFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm");
	private EditText startEdit, endEdit;
	private CheckBox lbsCheckBox;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.devicehistory);

		startEdit = (EditText) this.findViewById(R.id.editText_start);
		endEdit = (EditText) this.findViewById(R.id.editText_end);
		lbsCheckBox = (CheckBox) this.findViewById(R.id.checkBox_lbs);

		Calendar calendar = Calendar.getInstance();
		endEdit.setText(timeFormat.format(calendar.getTime()));
		// The pattern has no seconds, so only hour and minute need zeroing to reach midnight.
		calendar.set(Calendar.HOUR_OF_DAY, 0);
		calendar.set(Calendar.MINUTE, 0);
		startEdit.setText(timeFormat.format(calendar.getTime()));

		findViewById(R.id.button_back).setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View arg0) {
				finish();
			}
		});

		findViewById(R.id.button_confirm).setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View arg0) {
				try {
					Date start = timeFormat.parse(startEdit.getText().toString().trim());
					Date end = timeFormat.parse(endEdit.getText().toString().trim());
					Intent intent = new Intent(DeviceHistory.this, DeviceHistoryViewG.class);
					// Formatting the parsed Date again sends the string in the pattern's exact
					// form rather than as typed.
					intent.putExtra("start", timeFormat.format(start));
					intent.putExtra("end", timeFormat.format(end));
					intent.putExtra("showlbs", lbsCheckBox.isChecked());
					startActivity(intent);
				} catch (ParseException e) {
					Toast.makeText(DeviceHistory.this, R.string.time_not_right_PS, 3000).show();
				}
			}
		});
	}
}
