/*
 * Shows the walking, energy and distance figures for one chosen day, and lets the user change the
 * day with a date picker. The shared calendar holds the selected day. onCreate sets it to today,
 * the picker opens on it and writes the new choice back. Each change is formatted as yyyy/MM/dd
 * for both the label and the GetSteps2 request, and onResponse fills the three fields from the
 * reply.
 */
package com.fw.abl.activity;

import android.app.DatePickerDialog;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.Window;
import android.widget.DatePicker;
import android.widget.TextView;

import com.fw.gps.util.AppSettings;
import com.fw.gps.util.ServerRequest;
import com.fw.gps.util.ServerRequest.ResponseListener;
import com.fw.viditrack.R;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 计步器界面2(天数据)
 *
 */
public class StepNew extends BaseActivity implements android.view.View.OnClickListener,ResponseListener {

	private TextView dateText;
	private TextView walkText;
	private TextView energyText;
	private TextView distanceText;
	private final int initialValue = 0;
	/**
	 * Keeps the selected day between picker openings, so the dialog reopens on the last chosen
	 * date.
	 */
	private Calendar calendar;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.step_new);
		findViewById(R.id.button_back).setOnClickListener(this);
		findViewById(R.id.button_setting).setOnClickListener(this);
		findViewById(R.id.ll_date).setOnClickListener(this);

		dateText = (TextView) findViewById(R.id.tv_date);
		walkText = (TextView) findViewById(R.id.tv_walk);
		energyText = (TextView) findViewById(R.id.tv_energy);
		distanceText = (TextView) findViewById(R.id.tv_distance);
		
		calendar = Calendar.getInstance();
		//设置当前日期
		dateText.setText(dateFormat.format(calendar.getTime()));
		//查询数据
		loadStepsForDate(dateFormat.format(calendar.getTime()));
	}
	
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
			case R.id.button_back:
				finish();
				break;
				
			case R.id.button_setting:
				startActivity(new Intent(StepNew.this,StepNewSetting.class));
				break;
			case R.id.ll_date:
				//点击 根据选择的时间 进行数据查询
				new DatePickerDialog(StepNew.this,
						new DatePickerDialog.OnDateSetListener() {
					@Override
					public void onDateSet(DatePicker arg0, int year, int monthOfYear, int dayOfMonth) {
						// monthOfYear is zero-based like Calendar.MONTH, so it is stored
						// unchanged. The picker's third month arrives as 2 and is formatted as
						// "03".
						calendar.set(Calendar.YEAR, year);
						calendar.set(Calendar.MONTH, monthOfYear);
						calendar.set(Calendar.DAY_OF_MONTH, dayOfMonth);

						dateText.setText(dateFormat.format(calendar.getTime()));
						//查询数据
						loadStepsForDate(dateFormat.format(calendar.getTime()));
					}
				},calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH) ,
					calendar.get(Calendar.DAY_OF_MONTH)).show();
				break;
		}
	}
	
	/**
	 * Instance initializers run before onCreate, so this format is ready even though it is
	 * declared further down. The pattern gives a zero-padded year/month/day string for both
	 * display and SearchTime.
	 */
	SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy/MM/dd");
	
	/*
	 * 根据日期查询数据
	 */
	private void loadStepsForDate(String date){
		// The figures shown are the date's own: what the reply leaves out stays at 0.
		walkText.setText(String.valueOf(initialValue));
		energyText.setText(String.valueOf(initialValue));
		distanceText.setText(String.valueOf(initialValue));
		// Request code 0 is the only one this screen uses, so onResponse does not check it.
		ServerRequest request = new ServerRequest(StepNew.this, 0, true, "GetSteps2");
		HashMap<String, Object> params = new HashMap<>();
		params.put("DeviceID", AppSettings.getInstance(StepNew.this).getDeviceId());
		params.put("SearchTime", date);
		params.put("TimeZones", AppSettings.getInstance(StepNew.this).getTimeZone());
		request.setResponseListener(StepNew.this);
		request.execute(params);
	}

	@Override
	public void onResponse(String method, int requestCode, String result) {
		JSONObject json;
		try {
			json = new JSONObject(result);
			// Only state 0 updates the fields. getString throws if a key is missing, and that
			// skips the fields after it, so a reply without "step" keeps all three at 0.
			if (json.getInt("state") == 0) {
				if (!TextUtils.isEmpty(json.getString("step"))) {
					walkText.setText(json.getString("step"));
				}
				if (!TextUtils.isEmpty(json.getString("ka"))) {
					energyText.setText(json.getString("ka"));
				}
				if (!TextUtils.isEmpty(json.getString("distance"))) {
					distanceText.setText(json.getString("distance"));
				}
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		
	}

}
