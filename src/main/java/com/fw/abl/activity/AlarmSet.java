/*
 * Shows one check box bound to the stored alert flag. It opens showing AppSettings' current value
 * and writes each change straight back, so the screen has no save step and leaving with back keeps
 * what was set.
 */
package com.fw.abl.activity;

import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.CheckBox;
import android.widget.CompoundButton;

import com.fw.gps.util.AppSettings;
import com.fw.viditrack.R;

/**
 * Whether the Alert service fetches and shows alarm notifications.
 */
public class AlarmSet extends BaseActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.alarmset);

		findViewById(R.id.button_back).setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View arg0) {
				finish();
			}
		});

		CheckBox alertCheckBox = (CheckBox) this.findViewById(R.id.checkBox_alert);
		// Set before the listener is attached, so loading the stored value does not cause a write.
		alertCheckBox.setChecked(AppSettings.getInstance(this).isAlertEnabled());
		alertCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				AppSettings.getInstance(AlarmSet.this).setAlertEnabled(isChecked);
			}
		});
	}
}
