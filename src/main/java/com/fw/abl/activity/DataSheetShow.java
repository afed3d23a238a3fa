package com.fw.abl.activity;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.fw.viditrack.R;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The readings of the chosen day, one line each: time, heart rate and, when the watch measured
 * it, blood pressure. The "Result" argument is the GetJiankang reply text, whose arr holds
 * {time, heart, high, low}; "DateIndex" (the day or week mode) does not change the list.
 */
public class DataSheetShow extends Fragment {

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.data_sheet_show, container, false);
		List<String> lines = new ArrayList<String>();
		try {
			JSONArray readings = new JSONObject(getArguments().getString("Result")).getJSONArray("arr");
			for (int i = 0; i < readings.length(); i++) {
				JSONObject reading = readings.getJSONObject(i);
				String line = getString(R.string.reading_heart, reading.getString("time"),
						reading.getString("heart"));
				if (reading.optString("high").length() > 0) {
					line += getString(R.string.reading_pressure, reading.getString("high"),
							reading.getString("low"));
				}
				lines.add(line);
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		((ListView) view.findViewById(R.id.lv_readings)).setAdapter(new ArrayAdapter<String>(
				getActivity(), android.R.layout.simple_list_item_1, lines));
		return view;
	}
}
