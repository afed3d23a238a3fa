/*
 * Shows and edits three reminder slots, either alarms or medicine reminders, for the device picked
 * in the app settings. It parses the slots from the "clock" intent extra into the parallel arrays
 * times, types, weeks, alerts and enables, where index i is slot i+1, and refreshViews redraws the
 * screen from those arrays. Each slot can be switched on or off from its icon, or edited in
 * ClockEdit, whose result comes back through onActivityResult with the request code as the slot
 * index. saveResult serializes the slots into the "data" extra and closes the screen. onCreate has
 * to work out deviceModel before medicineMode, and medicineMode before bindItem.
 */
package com.fw.abl.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.fw.gps.util.AppSettings;
import com.fw.gps.util.Application;
import com.fw.viditrack.R;

import org.json.JSONException;
import org.json.JSONObject;

public class Clock extends BaseActivity implements View.OnClickListener {
    private TextView[] timeViews = new TextView[3];
    private Button saveButton;
    private TextView[] descriptionViews = new TextView[3];
    private int deviceModel;
    private RelativeLayout[] iconLayouts = new RelativeLayout[3];
    /**
     * Boolean copy of enables. refreshViews writes it and the icon click listeners flip it.
     */
    boolean[] enabled = new boolean[3];
    private TextView[] openViews = new TextView[3];
    private TextView[] closeViews = new TextView[3];

    /**
     * Defaults that stay in place for any slot the "clock" extra leaves out or leaves empty.
     */
    private String[] times = new String[] { "00:00", "00:00", "00:00" };
    /**
     * Type "1" is shown as a single alarm, "2" as daily and "3" as custom weekdays.
     */
    private String[] types = new String[] { "1", "2", "3" };
    /**
     * Seven characters, Sunday first, where '1' marks an active day (this is the order showRepeat
     * reads them in).
     */
    private String[] weeks = new String[] { "0000000", "0000000", "0000000" };
    private String[] alerts = new String[] { "", "", "" };
    private String[] enables = new String[] { "0", "0", "0" };

    private int medicineMode = 0; // 1: medicine reminder on one of the listed models, edit only

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.clock);

        // 获取设备模型
        if (AppSettings.getInstance(this).getLoginType() == 0) {
            for (int i = 0; i < Application.getDeviceList().length(); i++) {
                try {
                    JSONObject device = Application.getDeviceList().getJSONObject(i);
                    if (AppSettings.getInstance(this).getDeviceId() == device.getInt("id")) {
                        deviceModel = device.getInt("model");
                        break;
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        } else {
            deviceModel = AppSettings.getInstance(this).getDeviceModel();
        }

        TextView textViewTitle = (TextView) findViewById(R.id.textView_Title);
        // The "type" extra defaults to 1. Only 2 chooses the medicine title, and medicine mode
        // also needs one of the four listed models.
        int setType = getIntent().getIntExtra("type", 1);
        if (setType == 2) {
            textViewTitle.setText(R.string.medicine_remind);
            if (deviceModel == 165 || deviceModel == 166 || deviceModel == 705
                    || deviceModel == 707) {
                medicineMode = 1;
            }
        } else {
            textViewTitle.setText(R.string.clock_remind);
        }

        saveButton = (Button) findViewById(R.id.btn_save);

        // 闹钟
        timeViews[0] = (TextView) findViewById(R.id.tv_time1);
        timeViews[1] = (TextView) findViewById(R.id.tv_time2);
        timeViews[2] = (TextView) findViewById(R.id.tv_time3);
        openViews[0] = (TextView) findViewById(R.id.tv_open1);
        closeViews[0] = (TextView) findViewById(R.id.tv_close1);
        openViews[1] = (TextView) findViewById(R.id.tv_open2);
        closeViews[1] = (TextView) findViewById(R.id.tv_close2);
        openViews[2] = (TextView) findViewById(R.id.tv_open3);
        closeViews[2] = (TextView) findViewById(R.id.tv_close3);
        descriptionViews[0] = (TextView) findViewById(R.id.tv_description1);
        descriptionViews[1] = (TextView) findViewById(R.id.tv_description2);
        descriptionViews[2] = (TextView) findViewById(R.id.tv_description3);
        iconLayouts[0] = (RelativeLayout) findViewById(R.id.rl1);
        iconLayouts[1] = (RelativeLayout) findViewById(R.id.rl2);
        iconLayouts[2] = (RelativeLayout) findViewById(R.id.rl3);

        // bindItem reads medicineMode when it runs, so these calls must come after medicineMode is
        // set above.
        bindItem(0);
        bindItem(1);
        bindItem(2);

        findViewById(R.id.button_back).setOnClickListener(this);
        saveButton.setOnClickListener(this);
        timeViews[0].setOnClickListener(this);
        timeViews[1].setOnClickListener(this);
        timeViews[2].setOnClickListener(this);

        // In medicine mode the screen has no save button, so a click can never reach saveResult.
        if (medicineMode == 1) {
            saveButton.setVisibility(View.GONE);
        }

        // This runs last because refreshViews writes into the views found above.
        loadClocks();
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
        case R.id.button_back:
            finish();
            break;
        case R.id.btn_save:
            saveResult();
            break;
        // The "index" extra is 1-based, but the request code is 0-based and onActivityResult uses
        // it directly as the array index.
        case R.id.tv_time1:
            Intent intent = new Intent(this, ClockEdit.class);
            intent.putExtra("index", 1);
            intent.putExtra("type", types[0]);
            intent.putExtra("time", times[0]);
            intent.putExtra("week", weeks[0]);
            intent.putExtra("alert", alerts[0]);
            intent.putExtra("enable", enables[0]);
            intent.putExtra("setType", medicineMode);
            startActivityForResult(intent, 0);
            break;
        case R.id.tv_time2:
            intent = new Intent(this, ClockEdit.class);
            intent.putExtra("index", 2);
            intent.putExtra("type", types[1]);
            intent.putExtra("time", times[1]);
            intent.putExtra("week", weeks[1]);
            intent.putExtra("alert", alerts[1]);
            intent.putExtra("enable", enables[1]);
            intent.putExtra("setType", medicineMode);
            startActivityForResult(intent, 1);
            break;
        case R.id.tv_time3:
            intent = new Intent(this, ClockEdit.class);
            intent.putExtra("index", 3);
            intent.putExtra("type", types[2]);
            intent.putExtra("time", times[2]);
            intent.putExtra("week", weeks[2]);
            intent.putExtra("alert", alerts[2]);
            intent.putExtra("enable", enables[2]);
            intent.putExtra("setType", medicineMode);
            startActivityForResult(intent, 2);
            break;
        default:
            break;
        }
    }

    /**
     * 加载闹钟
     */
    private void loadClocks() {
        // The extra holds up to three comma-separated entries, each made of dash-separated fields:
        // time, enable, type, and then the week for type 3. The alert is read from field 5 for
        // type 3 and from field 4 otherwise. For example, "07:30-1-3-0111110-x-ring" gives time
        // "07:30", enable "1", type "3", week "0111110" and alert "ring". Each non-empty entry
        // needs at least three fields, and a type-3 entry needs at least four.
        String strClock = getIntent().getStringExtra("clock");
        if (TextUtils.isEmpty(strClock)) {
            return;
        }
        String[] clocks = strClock.split(",");
        for (int i = 0; i < clocks.length; i++) {
            // Any entries after the third are ignored.
            if (i >= 3) {
                break;
            }
            if (!TextUtils.isEmpty(clocks[i])) {
                String[] timeItem = clocks[i].split("-");
                times[i] = timeItem[0];
                enables[i] = timeItem[1];
                types[i] = timeItem[2];
                if (types[i].equals("3")) {
                    weeks[i] = timeItem[3];
                    if (timeItem.length > 5 && timeItem[5] != null) {
                        alerts[i] = timeItem[5];
                    }
                } else {
                    if (timeItem.length > 4 && timeItem[4] != null) {
                        alerts[i] = timeItem[4];
                    }
                }
            }
        }

        refreshViews();
    }

    private void refreshViews() {
        for (int i = 0; i < 3; i++) {
            timeViews[i].setText(times[i]);

            // Only an enable value that parses to exactly 1 counts as on. The icon background and
            // the open/close labels follow that state.
            enabled[i] = (Integer.parseInt(enables[i]) == 1);
            iconLayouts[i]
                    .setBackgroundResource(enabled[i] ? R.drawable.reg_man_icon
                            : R.drawable.reg_female_icon);
            openViews[i].setVisibility(enabled[i] ? View.VISIBLE : View.INVISIBLE);
            closeViews[i].setVisibility(enabled[i] ? View.INVISIBLE : View.VISIBLE);

            // A type other than "1", "2" or "3" leaves the description text as it was.
            if (types[i].equals("3")) {
                showRepeat(descriptionViews[i], weeks[i]);
            } else if (types[i].equals("2")) {
                descriptionViews[i].setText(R.string.daily_clock);
            } else if (types[i].equals("1")) {
                descriptionViews[i].setText(R.string.single_clock);
            }
        }
    }

    /**
     * Builds the custom-alarm prefix followed by the name of each day whose character is '1',
     * using index 0 for Sunday through 6 for Saturday. For example, "1000001" gives the prefix,
     * then Sunday, a space, then Saturday. A null string, or one whose length is not 7, shows only
     * the prefix.
     */
    private void showRepeat(TextView descriptionView, String repeatStr) {
        String tip = getResources().getString(R.string.custom_clock);
        if (repeatStr != null && repeatStr.length() == 7) {
            char active = '1';
            if (repeatStr.charAt(0) == active) {
                tip += getResources().getString(R.string.sunday) + " ";
            }
            if (repeatStr.charAt(1) == active) {
                tip += getResources().getString(R.string.monday) + " ";
            }
            if (repeatStr.charAt(2) == active) {
                tip += getResources().getString(R.string.thesday) + " ";
            }
            if (repeatStr.charAt(3) == active) {
                tip += getResources().getString(R.string.wednesday) + " ";
            }
            if (repeatStr.charAt(4) == active) {
                tip += getResources().getString(R.string.thursday) + " ";
            }
            if (repeatStr.charAt(5) == active) {
                tip += getResources().getString(R.string.friday) + " ";
            }
            if (repeatStr.charAt(6) == active) {
                tip += getResources().getString(R.string.saturday);
            }
        }
        descriptionView.setText(tip);
    }

    /**
     * The click listener keeps enabled and enables in step and updates this slot's views directly
     * without calling refreshViews.
     */
    private void bindItem(final int index) {
        iconLayouts[index].setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                enabled[index] = !enabled[index];
                if (enabled[index]) {
                    openViews[index].setVisibility(View.VISIBLE);
                    closeViews[index].setVisibility(View.INVISIBLE);
                    iconLayouts[index].setBackgroundResource(R.drawable.reg_man_icon);
                    enables[index] = "1";
                } else {
                    openViews[index].setVisibility(View.INVISIBLE);
                    closeViews[index].setVisibility(View.VISIBLE);
                    iconLayouts[index].setBackgroundResource(R.drawable.reg_female_icon);
                    enables[index] = "0";
                }
            }
        });

        // 只可点击编辑
        if (medicineMode == 1) {
            // The listener returns true for every event, so the toggle click listener above never
            // fires. On ACTION_DOWN it calls the activity's onClick with the slot's time view,
            // which opens the editor instead.
            iconLayouts[index].setOnTouchListener(new View.OnTouchListener() {

                @Override
                public boolean onTouch(View arg0, MotionEvent event) {
                    switch (event.getAction()) {
                    case MotionEvent.ACTION_DOWN:
                        onClick(timeViews[index]);
                        break;
                    default:
                        break;
                    }
                    return true;
                }
            });

        }

    }

    private void saveResult() {
        // The type written here is fixed by position: slot 1 is always 1, slot 2 is always 2 and
        // slot 3 is always 3 with its week, whatever the types array holds. Alerts are not
        // written.
        String clock1 = times[0] + "-" + enables[0] + "-1";
        String clock2 = times[1] + "-" + enables[1] + "-2";
        String clock3 = times[2] + "-" + enables[2] + "-3-" + weeks[2];

        // Both commas are always present, so each slot keeps its position. For example, times
        // "07:00", "08:00" and "09:00" with enables 1, 0, 1 and week "0111110" give
        // "07:00-1-1,08:00-0-2,09:00-1-3-0111110". An empty second time gives "A,,C".
        StringBuilder result = new StringBuilder();
        if (!TextUtils.isEmpty(times[0])) {
            result.append(clock1);
        }
        result.append(",");
        if (!TextUtils.isEmpty(times[1])) {
            result.append(clock2).append(",");
        } else {
            result.append(",");
        }

        if (!TextUtils.isEmpty(times[2])) {
            result.append(clock3);
        }

        Intent intent = new Intent();
        intent.putExtra("data", result.toString());
        this.setResult(Activity.RESULT_OK, intent);
        finish();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // The request code is the slot index 0–2. The returned intent must carry all five extras.
        // On cancel the arrays stay unchanged, but the views are still redrawn.
        if (resultCode == Activity.RESULT_OK) {
            types[requestCode] = data.getStringExtra("type");
            times[requestCode] = data.getStringExtra("time");
            weeks[requestCode] = data.getStringExtra("week");
            alerts[requestCode] = data.getStringExtra("alert");
            enables[requestCode] = data.getStringExtra("enable");
        }

        refreshViews();
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        // On a press, the soft keyboard is hidden when the focused view is an EditText and the
        // touch lands outside it, and then dispatch goes on as normal. Other actions go to the
        // window first and fall back to onTouchEvent if it does not consume them.
        if (ev.getAction() == MotionEvent.ACTION_DOWN) {
            View v = getCurrentFocus();
            if (isTouchOutside(v, ev)) {
                InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
                if (imm != null) {
                    imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
                }
            }

            return super.dispatchTouchEvent(ev);
        }

        if (getWindow().superDispatchTouchEvent(ev)) {
            return true;
        }

        return onTouchEvent(ev);
    }

    /**
     * 判断触摸事件是否在EditText区域之外
     */
    @Override
    public boolean isTouchOutside(View v, MotionEvent ev) {
        // Returns true only when the focused view is an EditText and the touch point falls outside
        // its rectangle in the window. The comparisons are strict, so a touch exactly on an edge
        // counts as outside.
        if (v != null && (v instanceof EditText)) {
            int[] location = { 0, 0 };
            v.getLocationInWindow(location);
            int left = location[0], top = location[1], bottom = top + v.getHeight(), right = left + v.getWidth();
            if (ev.getX() > left && ev.getX() < right && ev.getY() > top && ev.getY() < bottom) {
                return false;
            }

            return true;
        }

        return false;
    }
}
