/*
 * Shows a one-week calendar strip, loads one day's records from the server into a DataSheetShow
 * fragment, and sends an HRTSTART command whose number of seconds is chosen in a dialog. The
 * constructor works out today's month and week row. Swipes and the arrow buttons move weekIndex by
 * one, and normalizeWeekIndex carries it into the neighbouring month. A fresh GridView and
 * CalendarAdapter then replace the old page in the ViewFlipper. Every server reply arrives in
 * onResponse, routed by request code: 0 for day data, 1 for sending a command, 2 for polling its
 * reply, 100 for device settings. A sent command is followed by a 50-second timer and up to three
 * polls, coordinated through four Handlers that share progressDialog.
 */
package com.fw.abl.activity;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.text.InputType;
import android.util.Log;
import android.view.GestureDetector;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnTouchListener;
import android.view.ViewGroup.LayoutParams;
import android.view.Window;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.AdapterView.OnItemSelectedListener;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ViewFlipper;

import com.fw.calendar.CalendarAdapter;
import com.fw.calendar.CalendarUtil;
import com.fw.gps.util.AppSettings;
import com.fw.gps.util.ServerRequest;
import com.fw.viditrack.R;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONException;
import org.json.JSONObject;

public class DataSheet extends BaseFragmentActivity implements OnClickListener,ServerRequest.ResponseListener {
	
   private static String logTag = "ZzL";
   String selectedDate = null;
   private static int sessionState;
   private static int pausedState;
   private static int pendingCount;
   private ViewFlipper viewFlipper = null;
   private GridView gridView = null;
   private GestureDetector gestureDetector = null;
   /**
    * Today's year, month, day and grid row, filled in by the constructor from the device clock.
    */
   private int currentYear = 0;
   private int currentMonth = 0;
   private int currentDay = 0;
   private int currentWeek = 0;
   private int monthWeekTotal = 0;
   private String todayString = "";
   /**
    * Set by initMonth for today's month and read by getCurrentWeekCount and the constructor's row
    * calculation; a first weekday of 7 counts as no leading offset.
    */
   private int daysInMonth = 0;
   private int firstWeekdayOfMonth = 0;
   /**
    * Scratch result that both getWeekCountOfMonth and getCurrentWeekCount write before returning
    * it.
    */
   private int weekTotal = 0;
   private CalendarUtil calendarUtil = null;
   private boolean leapYear = false;
   /**
    * Column 0 to 6 of the week grid; it carries over across flips, so the same column stays
    * selected in the new week.
    */
   private int selectedPosition = 0;
   private TextView monthLabel;
   private TextView dateText;
   /**
    * Day-of-month strings from the current adapter, indexed by grid position; they must be
    * refreshed whenever the adapter is replaced.
    */
   private String[] dayLabels = new String[7];
   /**
    * Only read in this class, so it stays 0: each flip adds the new page at index 1 and then
    * removes index 0.
    */
   private int flipPosition = 0;
   /**
    * commandId is the ID the server returned for the last sent command, which the polls ask about;
    * commandAttempts counts those polls, starting at 1.
    */
   private int commandId,commandAttempts;
   /**
    * heartStartSeconds is the device's current hrtstart value from the settings reply;
    * heartDurationSeconds is the value the dialog sends, 0 meaning upload closed.
    */
   private int heartStartSeconds,heartDurationSeconds;
   /**
    * Non-null only between showProgressHandler and dismissProgressHandler; the timeout task uses
    * this to tell whether a result already arrived.
    */
   private Dialog progressDialog;
   Timer commandTimer;
   /**
    * Month being shown and its week rows. weekIndex is the 1-based row within displayMonth, and
    * monthWeekCount is that month's number of rows.
    */
   private int displayYear;
   private int displayMonth;
   private int todayDay;
   private int monthWeekCount;
   private int weekIndex;
   /**
    * Either "WEEK" or "DAY", passed to the fragment as DateIndex along with the result.
    */
   private String viewMode;
   private CalendarAdapter calendarAdapter;

	/**
	 * Runs before onCreate, so the first page already opens on the month and row that hold today.
	 */
	public DataSheet() {
		Date date = new Date();
		// The unpadded pattern gives parts such as year, "5" and "3", so splitting on "-" and
		// parsing each part yields plain integers.
		SimpleDateFormat format = new SimpleDateFormat("yyyy-M-d");
		todayString = format.format(date);
		
		currentYear = Integer.parseInt((todayString.split("-"))[0]);
		currentMonth = Integer.parseInt((todayString.split("-"))[1]);
		currentDay = Integer.parseInt((todayString.split("-"))[2]);
		
		displayYear = currentYear;
		displayMonth = currentMonth;
		todayDay = currentDay;
		
		calendarUtil = new CalendarUtil();
		
		// Must run before getCurrentWeekCount and the row calculation below, because both read
		// daysInMonth and firstWeekdayOfMonth.
		initMonth(currentYear, currentMonth);
		monthWeekTotal = getCurrentWeekCount();
		monthWeekCount = monthWeekTotal;
		
		// Works out which row of the month grid holds today. The first row holds 7 - firstWeekdayOfMonth
		// days of this month and later rows hold 7 each. Example: with firstWeekdayOfMonth 3 and day 10,
		// the first row has 4 days, 10 - 4 = 6 is not a multiple of 7, so 6 / 7 + 2 gives week 2.
		// Day 11 gives 7 / 7 + 1, also week 2.
		if(firstWeekdayOfMonth == 7){
			// When the first weekday is 7 the month starts on a fresh row; day 8 gives 7 / 7 + 1 =
			// week 2.
			currentWeek = (currentDay - 1) / 7 + 1;
		}else{
			//第一个星期
			if(currentDay <= 7 - firstWeekdayOfMonth){
				currentWeek = 1;
			}else{
				//其余星期：先减去第一个星期的天数再按7天一周计算
				if((currentDay - (7 - firstWeekdayOfMonth)) % 7 == 0){
					currentWeek = (currentDay - (7 - firstWeekdayOfMonth)) / 7 + 1;
				}else{
					currentWeek = (currentDay - (7 - firstWeekdayOfMonth)) / 7 + 2;
				}
			}
		}
		
		weekIndex = currentWeek;
		// If today falls in a last row shared with the next month, this moves the view to the next
		// month's week 1.
		normalizeWeekIndex();
	}
	
    /**
     * Rows needed for a month are its days plus the leading blank cells, rounded up to whole
     * weeks. Example: 31 days with first weekday 5 gives 36 cells, and 36 / 7 = 5 with a
     * remainder, so 6 rows.
     */
    public int getWeekCountOfMonth(int year,int month){
    	//该月第一天的星期的索引。
    	int firstWeekday = getFirstWeekday(year, month);
    	//当前月有多少天。
    	int totalDays = calendarUtil.getDaysOfMonth(calendarUtil.isLeapYear(year), month);
    	// A first weekday of 7 needs no leading blanks, so it adds 0 instead of 7.
    	int requiredCellCount = totalDays + (7 == firstWeekday ? 0 : firstWeekday);
    	
    	//当周数为7的整数倍时，按正常计算，如果不为7的整数倍，则多增加一周
    	if(requiredCellCount % 7 == 0){
    		weekTotal = requiredCellCount / 7;
    	}else{
    		weekTotal = (requiredCellCount / 7) + 1;
    	}
    	
    	return weekTotal;
    }
    
    public int getFirstWeekday(int year,int month){
    	return calendarUtil.getFirstDayWeekday(year, month);
    }
    
    //计算该月最后一天的星期
    public int getLastDayWeekday(int year,int month){
    	return calendarUtil.getWeekdayOfDate(year, month, calendarUtil.getDaysOfMonth(calendarUtil.isLeapYear(year), month));
    }
    
    //初始化该月的参数。
    public void initMonth(int year,int month){
    	leapYear = calendarUtil.isLeapYear(year);
    	//该月天数
    	daysInMonth = calendarUtil.getDaysOfMonth(leapYear, month);
    	firstWeekdayOfMonth = calendarUtil.getFirstDayWeekday(year, month);
    }
    
    //获得当前月的周数。
    public int getCurrentWeekCount(){
    	int offset = 0;
    	if(firstWeekdayOfMonth != 7){
    		offset = firstWeekdayOfMonth;
    	}
    	
    	if((daysInMonth + offset) % 7 == 0){
    		weekTotal = (daysInMonth + offset) / 7;
    	}else{
    		weekTotal = (daysInMonth + offset) / 7 + 1;
    	}
    	
    	return weekTotal;
    }
	
    //创建显示一周日期的GridView
	private void initGrid() {
		LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
				LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT);
		gridView = new GridView(this);

		gridView.setNumColumns(7);
		gridView.setGravity(Gravity.CENTER_VERTICAL);
		gridView.setSelector(new ColorDrawable(Color.TRANSPARENT));
		gridView.setVerticalSpacing(1);
		gridView.setHorizontalSpacing(1);
		// Touches on the grid go to the shared gesture detector, so a swipe over the days flips
		// the week.
		gridView.setOnTouchListener(new OnTouchListener() {
			public boolean onTouch(View v, MotionEvent event) {
				return gestureDetector.onTouchEvent(event);
			}
		});

		// Tapping a day selects it, switches viewMode to "DAY" and loads that single day's
		// records.
		gridView.setOnItemClickListener(new OnItemClickListener() {
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				Log.i(logTag, "day:" + dayLabels[position]);
				selectedPosition = position;
				calendarAdapter.setSelectedPosition(position);
				calendarAdapter.notifyDataSetChanged();
				viewMode = "DAY";
				
				// The label pads month and day to two digits, while the request date below keeps
				// them unpadded.
				dateText.setText(calendarAdapter.getYearAt(selectedPosition) + "/" + padTwoDigits(calendarAdapter.getMonthAt(selectedPosition)) + "/" + padTwoDigits(Integer.valueOf(dayLabels[selectedPosition])));
				//日期格式为yyyy/M/d
				String date = calendarAdapter.getYearAt(selectedPosition) + "/" + calendarAdapter.getMonthAt(selectedPosition) + "/" + dayLabels[selectedPosition];
				requestDayData(date);
			}

		});

		gridView.setLayoutParams(params);
	}
	
	/**
	 * Keeps weekIndex within displayMonth and moves displayYear and displayMonth when it runs off
	 * either end. Moving forward lands on week 1. Moving back lands on the previous month's last
	 * full row.
	 */
	public void normalizeWeekIndex(){
		if(weekIndex > monthWeekCount){ //从最后一周切换到下一个月的第一周。e.g.(weekIndex=6 > monthWeekCount=5)
			// Month 12 plus one wraps to month 1 of the next year.
			if(displayMonth+1 <= 12){
				displayMonth += 1;
			}else{
				displayMonth = 1;
				displayYear += 1;
			}
			weekIndex = 1;
			
			monthWeekCount = getWeekCountOfMonth(displayYear, displayMonth);
		/**考虑当weekIndex等于monthWeekCount时切换到下一周的情况**/
		}else if(weekIndex == monthWeekCount){
			// The last row counts as this month's only when the last day falls on weekday 6.
			// Otherwise that partial row is shown as the next month's week 1. For example,
			// weekIndex equal to monthWeekCount with a last day on weekday 3 switches to the next
			// month.
			if(getLastDayWeekday(displayYear, displayMonth) != 6){
				if(displayMonth+1 <= 12){
					displayMonth += 1;
				}else{
					displayMonth = 1;
					displayYear += 1;
				}
				
				weekIndex = 1;
				
				monthWeekCount = getWeekCountOfMonth(displayYear, displayMonth);
			}
		}else if(weekIndex < 1){ //从当前月的第一周切换到上个月的最后一周
			// Month 1 minus one wraps to month 12 of the previous year.
			if(displayMonth-1 >= 1){
				displayMonth -= 1;
			}else{
				displayMonth = 12;
				displayYear -= 1;
			}
			monthWeekCount = getWeekCountOfMonth(displayYear, displayMonth);
			// Stepping back lands on count - 1 when that month's last day is not weekday 6, because
			// its last row is then the one shown as the next month's week 1; otherwise on count.
			weekIndex = getLastDayWeekday(displayYear, displayMonth) != 6 ? monthWeekCount - 1 : monthWeekCount;
		}
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.requestWindowFeature(Window.FEATURE_NO_TITLE);//去掉标题栏
		this.setContentView(R.layout.data_sheet);
		
		// For device model 166 the title and descriptions are relabelled; for any other model the
		// two blood-pressure rows are hidden.
		if(AppSettings.getInstance(this).getDeviceModel() == 166){
			((TextView)findViewById(R.id.textView_Title)).setText(R.string.heart_blood);
			((TextView)findViewById(R.id.textView_description_1)).setText(R.string.heart_description_1);
			((TextView)findViewById(R.id.textView_description_2)).setText(R.string.heart_description_2);
			((TextView)findViewById(R.id.textView_description_3)).setText(R.string.heart_description_3);
		}else{
			findViewById(R.id.linearLayout_hypertension).setVisibility(View.GONE);
			findViewById(R.id.linearLayout_hypotension).setVisibility(View.GONE);
		}
		findViewById(R.id.btn_left).setOnClickListener(this);
		// Builds a new dialog on each tap, with a spinner for closed or custom and a minutes field
		// enabled only for custom.
		findViewById(R.id.btn_right).setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View arg0) {
				LinearLayout linearLayout = new LinearLayout(DataSheet.this);
				linearLayout.setOrientation(LinearLayout.VERTICAL);
				
				final Spinner spinner = new Spinner(DataSheet.this);
		        String[] uploadOptions;
		        uploadOptions = new String[]{getResources().getString(R.string.close_upload),getResources().getString(R.string.custom_upload)};
		        ArrayAdapter<String> arrayAdapter = new ArrayAdapter<String>(DataSheet.this, android.R.layout.simple_spinner_item, uploadOptions);
		        spinner.setAdapter(arrayAdapter);
		        final EditText editText = new EditText(DataSheet.this);
		        editText.setHint(R.string.notice_heart);
		        editText.setInputType(InputType.TYPE_CLASS_NUMBER);

		        linearLayout.addView(spinner);
		        linearLayout.addView(editText);
		        
		        // A nonzero hrtstart from device settings preselects custom and shows it in
		        // minutes; for example, 1800 seconds shows as 30.
		        if(heartStartSeconds != 0){
		        	spinner.setSelection(1);
		        	editText.setEnabled(true);
		        	editText.setText(String.valueOf(heartStartSeconds / 60));
		        }else{
		        	spinner.setSelection(0);
		        	editText.setEnabled(false);
		        }
		        
		        spinner.setOnItemSelectedListener(new OnItemSelectedListener() {
					@Override
					public void onItemSelected(AdapterView<?> parent, View view,int position, long id) {
						switch (position) {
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
					public void onNothingSelected(AdapterView<?> arg0) {}
				});
		        
		        AlertDialog.Builder builder = new AlertDialog.Builder(DataSheet.this);
				builder.setTitle(R.string.heart_demand).setView(linearLayout)
						.setNegativeButton(getString(R.string.cancel),
								new DialogInterface.OnClickListener() {
									@Override
									public void onClick(DialogInterface dialog, int which) {
										
									}
								})
						.setPositiveButton(DataSheet.this.getString(R.string.confirm),new DialogInterface.OnClickListener() {
									@Override
									public void onClick(DialogInterface dialog, int which) {
										if(spinner.getSelectedItemPosition() == 0){//关闭上传
											// For "close upload" this stores position 0, so
											// HRTSTART is sent with 0.
											heartDurationSeconds = spinner.getSelectedItemPosition();
										}else{
											if(editText.getText().toString().length() > 0){
												// Minutes become seconds. The allowed range of 5 to
												// 720 minutes is 300 to 43200 seconds. An
												// out-of-range or empty entry reopens the dialog by
												// clicking btn_right again and sends nothing.
												heartDurationSeconds = Integer.parseInt(editText.getText().toString()) * 60;
												if(heartDurationSeconds < 5 * 60 || heartDurationSeconds > 720 * 60){
													findViewById(R.id.btn_right).performClick();
													return;
												}
											}else{
												findViewById(R.id.btn_right).performClick();
												return;
											}
										}
										// Request code 1 routes the server's reply to the
										// command-send branch of onResponse.
										sendCommand("HRTSTART",String.valueOf(heartDurationSeconds),1);
									}
								});
				builder.create();
				builder.show();
			}
		});
		monthLabel = (TextView) this.findViewById(R.id.tv_month);
		dateText = (TextView) this.findViewById(R.id.tv_date);

		gestureDetector = new GestureDetector(
				new GestureDetector.OnGestureListener() {
					public boolean onDown(MotionEvent e) {
						return false;
					}

					public boolean onFling(MotionEvent e1, MotionEvent e2,float velocityX, float velocityY) {
						// A horizontal fling longer than 80 pixels counts as a swipe: leftward
						// shows the next week, rightward the previous one.
						if (e1.getX() - e2.getX() > 80) {//刷新手势向左滑动产生下一周的日历
							flipToNextWeek(flipPosition);
							return true;
						} else if (e1.getX() - e2.getX() < -80) {//刷新手势向右滑动产生上一周的日历
							flipToPreviousWeek(flipPosition);
							return true;
						}
						
						return false;
					}

					public void onLongPress(MotionEvent e) {
					}

					public boolean onScroll(MotionEvent e1, MotionEvent e2,
							float distanceX, float distanceY) {
						return false;
					}

					public void onShowPress(MotionEvent e) {
						
					}

					public boolean onSingleTapUp(MotionEvent e) {
						return false;
					}
				});

		this.findViewById(R.id.iv_before).setOnClickListener(this);
		this.findViewById(R.id.iv_next).setOnClickListener(this);

		viewFlipper = (ViewFlipper) findViewById(R.id.flipper1);
		
		// The first page is built from the display state the constructor set. The last argument
		// marks whether this is week 1 of displayMonth.
		calendarAdapter = new CalendarAdapter(this, this.getResources(),displayYear,displayMonth,weekIndex,monthWeekCount,selectedPosition,weekIndex==1);
		initGrid();
		// dayLabels must come from the same adapter as the grid so that positions line up with the
		// days shown.
		dayLabels = calendarAdapter.getDayNumbers();
		gridView.setAdapter(calendarAdapter);
		selectedPosition = calendarAdapter.getSelectedPosition();
		gridView.setSelection(selectedPosition);
		
		viewFlipper.addView(gridView, 0);
		
		updateHeader();
		
		Date date = new Date();
		SimpleDateFormat format = new SimpleDateFormat("yyyy/MM/dd");
		
		// Settings are requested first so heartStartSeconds is filled in for the dialog. Today's
		// data uses a padded yyyy/MM/dd date, unlike the unpadded dates used after a tap or flip.
		requestDeviceSettings();
		requestDayData(format.format(date));
	}
	
	@Override
	protected void onPause() {
		super.onPause();
		// Resets the shared static sessionState whenever the activity leaves the foreground.
		sessionState = 0;
	}
	
    private void updateHeader(){
    	// Any week change returns to week mode; tapping a day switches it to "DAY".
    	viewMode = "WEEK";
    	//当前年月日
		dateText.setText(calendarAdapter.getYearAt(selectedPosition) + "/" + padTwoDigits(calendarAdapter.getMonthAt(selectedPosition)) + "/" + padTwoDigits(Integer.valueOf(dayLabels[selectedPosition])));
		// The month label uses column 3, the middle of the week, so a week spanning two months is
		// labelled by its middle day's month.
		monthLabel.setText(calendarAdapter.getYearAt(3)+"/"+ padTwoDigits(calendarAdapter.getMonthAt(3)));
    }
    
    /**
     * Prefixes a zero below 10, so 7 becomes "07" and 12 stays "12".
     */
    private String padTwoDigits(int number){
    	if(number < 10){
    		return "0" + number;
    	}else{
    		return String.valueOf(number);
    	}
    }

	/**
	 * Builds the next week's page. The order matters: the new grid is added after the current one,
	 * shown with a left push, and only then is index 0 removed, so the flipper holds one page
	 * again and the animation runs from old to new.
	 */
	private void flipToNextWeek(int flipId) {
		initGrid();
		weekIndex += 1;
		normalizeWeekIndex();
		
		// A fresh adapter is needed because it is built for one fixed year, month and week row.
		calendarAdapter = new CalendarAdapter(this, this.getResources(),displayYear,displayMonth,weekIndex,monthWeekCount,selectedPosition,weekIndex==1);
		dayLabels = calendarAdapter.getDayNumbers();
		gridView.setAdapter(calendarAdapter);
		viewFlipper.addView(gridView, flipId + 1);
		calendarAdapter.setSelectedPosition(selectedPosition);
		viewFlipper.setInAnimation(AnimationUtils.loadAnimation(DataSheet.this,R.anim.push_left_in));
		viewFlipper.setOutAnimation(AnimationUtils.loadAnimation(DataSheet.this,R.anim.push_left_out));
		viewFlipper.showNext();
		viewFlipper.removeViewAt(0);
		updateHeader();
		// Loads data for the same column in the new week, using the adapter's year and month for
		// that cell.
		requestDayData(calendarAdapter.getYearAt(selectedPosition) + "/" + calendarAdapter.getMonthAt(selectedPosition) + "/" + dayLabels[selectedPosition]);
	}

	/**
	 * Mirrors flipToNextWeek. With two children, showPrevious from index 0 wraps around to the new
	 * page at index 1, and the old page is then removed.
	 */
	private void flipToPreviousWeek(int flipId) {
		initGrid();
		weekIndex -= 1;
		normalizeWeekIndex();
		
		calendarAdapter = new CalendarAdapter(this, this.getResources(),displayYear,displayMonth,weekIndex,monthWeekCount,selectedPosition,weekIndex==1);
		dayLabels = calendarAdapter.getDayNumbers();
		gridView.setAdapter(calendarAdapter);			
		viewFlipper.addView(gridView, flipId + 1);
		calendarAdapter.setSelectedPosition(selectedPosition);
		viewFlipper.setInAnimation(AnimationUtils.loadAnimation(DataSheet.this,R.anim.push_right_in));
		viewFlipper.setOutAnimation(AnimationUtils.loadAnimation(DataSheet.this,R.anim.push_right_out));
		viewFlipper.showPrevious();
		viewFlipper.removeViewAt(0);
		updateHeader();
		requestDayData(calendarAdapter.getYearAt(selectedPosition) + "/" + calendarAdapter.getMonthAt(selectedPosition) + "/" + dayLabels[selectedPosition]);
	}
	
	/**
	 * Request code 0. The date string is expanded into a whole-day range, from 00:00:00 to
	 * 23:59:59 on that date, in the app's stored time zone.
	 */
	private void requestDayData(String date){
		ServerRequest request = new ServerRequest(DataSheet.this, 0, true, "GetJiankang");
		HashMap<String, Object> params = new HashMap<String, Object>();
		params.put("DeviceID", AppSettings.getInstance(DataSheet.this).getDeviceId());
		params.put("StartTime", date.toString() + " 00:00:00");
		params.put("EndTime", date.toString() + " 23:59:59");
		params.put("TimeZones", AppSettings.getInstance(DataSheet.this).getTimeZone());
		request.setResponseListener(DataSheet.this);
		request.execute(params);
	}
	
	private void requestDeviceSettings(){
		// Request code 100 with a loading text; its reply fills heartStartSeconds in onResponse.
		ServerRequest request = new ServerRequest(DataSheet.this, 100, (String)getResources().getText(R.string.loading), "GetDeviceSetInfo");
		HashMap<String, Object> params = new HashMap<String, Object>();
		params.put("DeviceID", AppSettings.getInstance(DataSheet.this).getDeviceId());
		request.setResponseListener(DataSheet.this);
		request.execute(params);
	}
	
	/**
	 * Sends a command for the stored device. The requestCode chosen by the caller decides which
	 * onResponse branch handles the reply.
	 */
	private void sendCommand(String commandType,String commandValue,int requestCode){
		ServerRequest request = new ServerRequest(this, requestCode, true, "SendCommandByAPP");
		HashMap<String, Object> params = new HashMap<String, Object>();
		params.put("SN", "");
		params.put("DeviceID", AppSettings.getInstance(DataSheet.this).getDeviceId());
		params.put("CommandType", commandType);
		params.put("Model", 0);
		params.put("Paramter", commandValue);
		request.setResponseListener(DataSheet.this);
		request.execute(params);
	}

    @Override
	public void onResponse(String type,int requestCode, String response) {
		try {
			if(requestCode == 0){
				JSONObject jobj = new JSONObject(response);
				int resultCode = jobj.getInt("state");
				if (resultCode == 0) {
					// An empty arr hides the fragment area and shows a toast. Otherwise the raw
					// response and the current viewMode go to a new DataSheetShow that replaces
					// the old one.
					if(jobj.getJSONArray("arr").length() == 0){
						findViewById(R.id.fragment_container).setVisibility(View.INVISIBLE);
						Toast.makeText(this, R.string.no_result, 3000).show();
					}else{
						DataSheetShow dataSheetShow = new DataSheetShow();    
				        FragmentManager fm = getSupportFragmentManager();
				        FragmentTransaction fragmentTransaction = fm.beginTransaction();
				        Bundle bundle = new Bundle();
				        bundle.putString("Result", response);
				        bundle.putString("DateIndex", viewMode);
				        dataSheetShow.setArguments(bundle);
				        findViewById(R.id.fragment_container).setVisibility(View.VISIBLE);
						fragmentTransaction.replace(R.id.fragment_container, dataSheetShow);
				        fragmentTransaction.commit();
					}
				}else if(resultCode == 2002){
					findViewById(R.id.fragment_container).setVisibility(View.INVISIBLE);
				}
			}else if(requestCode == 1){
				if(response.equals("-1")){//The device does not exist
					Toast.makeText(this, R.string.device_notexist, 3000).show();
				}else if(response.equals("-2")){//-2=Equipment is offline
					Toast.makeText(this, R.string.device_offline, 3000).show();
				}else if(response.equals("-3")){//-3=Failed to send instructions
					Toast.makeText(this, R.string.command_send_failed, 3000).show();
				}else if(response.equals("-4")){//-4=Invalid instructions
					Toast.makeText(this, R.string.command_invalid, 3000).show();
				}else if(response.equals("-5")){//-5=Instructions saved
					Toast.makeText(this, R.string.commandsave, 3000).show();	
				}else{
					// Any other reply is taken as the new command's ID. The activity shows the
					// wait dialog, replaces any pending timeout, and polls at once with attempts
					// set to 1.
					showProgressHandler.sendEmptyMessage(0);
					// Cancelling the previous timer keeps only one timeout pending when commands
					// are sent back to back.
					if(commandTimer != null){
						commandTimer.cancel();
						commandTimer.purge();
					}
					commandTimer = new Timer();
					commandTimer.schedule(new TimerTask() {
			            public void run() {
			                // The Toast is made on the main thread, posted from the timer's own
			                // thread. Dismissing goes through the handler.
			                runOnUiThread(new Runnable() {
			                    public void run() {
			                        // progressDialog is still set only if no poll result dismissed
			                        // it, so a late firing only clears the timer reference.
			                        if(progressDialog != null){
			                        	Toast.makeText(DataSheet.this, R.string.commandsendtimeout, 3000).show();
			                        	dismissProgressHandler.sendEmptyMessage(0);
			                        }
			                        commandTimer = null;
			                    }
			                });
			            }
			        }, 50000);
					commandAttempts = 1;
					commandId = Integer.parseInt(response);
					requestHandler.sendEmptyMessage(0);
				}
			}else if(requestCode == 2){
				try {
					JSONObject jobj_result = new JSONObject(response);
					int resultCode = jobj_result.getInt("state");
					if (resultCode == 0) {
						int isResponse = jobj_result.getInt("isResponse");
						if (isResponse == 0){//设备尚未响应，继续查询
							// With attempts starting at 1, polls happen right away, after 5 s and
							// after 10 s; a third reply with no device response reports a timeout
							// through resultHandler.
							if(commandAttempts < 3){
								commandAttempts++;
								requestHandler.sendEmptyMessageDelayed(0, 5000);
							}else{
								resultHandler.sendEmptyMessage(0);
							}
						}else{
							resultHandler.sendEmptyMessage(1);
						}
					}else if(resultCode == 2002){//当前无结果
						if(commandTimer != null){
							commandTimer.cancel();
							commandTimer.purge();
						}
						dismissProgressHandler.sendEmptyMessage(0);
						Toast.makeText(this, R.string.no_result, 3000).show();
					}else {//获取数据失败
						if(commandTimer != null){
							commandTimer.cancel();
							commandTimer.purge();
						}
						dismissProgressHandler.sendEmptyMessage(0);
						Toast.makeText(this, R.string.getdataerror, 3000).show();
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}else if(requestCode == 100){
				try {
					JSONObject jobj = new JSONObject(response);
					if (jobj.getInt("state") == 0) {
						// hrtstart is parsed only when non-empty, so an empty value keeps the
						// previous heartStartSeconds.
						if(jobj.getString("hrtstart").length() > 0){
							heartStartSeconds = Integer.parseInt(jobj.getString("hrtstart"));
						}
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}
    
    /**
     * Builds a dialog with an animated image and the given message; it cannot be closed with the
     * back key.
     */
    public static Dialog createProgressDialog(Context context, String messageText) {
		LayoutInflater inflater = LayoutInflater.from(context);
		View v = inflater.inflate(R.layout.progressdialog, null);// 得到加载view
		LinearLayout layout = (LinearLayout) v.findViewById(R.id.dialog_view);// 加载布局
		ImageView loadingImage = (ImageView) v.findViewById(R.id.img);
		TextView tipTextView = (TextView) v.findViewById(R.id.tipTextView);// 提示内容
		// 加载动画
		Animation anim = AnimationUtils.loadAnimation(context, R.anim.progressdialog);
		loadingImage.startAnimation(anim);// 显示动画
		tipTextView.setText(messageText);
		Dialog progressDialog = new Dialog(context, R.style.loading_dialog);// 创建自定义样式dialog
		progressDialog.setCancelable(false);// 不可以用“返回键”取消
		progressDialog.setContentView(layout, new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT));// 设置布局
		return progressDialog;
	}
    
	@Override
	public boolean onTouchEvent(MotionEvent event) {
		// Touches outside the grid also go to the gesture detector, so a swipe anywhere on the
		// screen flips the week.
		return gestureDetector.onTouchEvent(event);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.btn_left:
			finish();
			break;
		case R.id.iv_before:
			flipToPreviousWeek(flipPosition);
			break;
		case R.id.iv_next:
			flipToNextWeek(flipPosition);
			break;
		}
	}
	
    @SuppressLint("HandlerLeak")
	private Handler showProgressHandler = new Handler() {   
        public void handleMessage(Message msg) {   
            try {   
                super.handleMessage(msg);
            	progressDialog = DataSheet.createProgressDialog(DataSheet.this, getResources().getString(R.string.commandsendwaitresponse));
        		progressDialog.show();
            } catch (Exception e) {   
                e.printStackTrace();   
            }   
        }  
    };
    
    @SuppressLint("HandlerLeak")
	private Handler dismissProgressHandler = new Handler() {   
        public void handleMessage(Message msg) {   
            try {   
                super.handleMessage(msg);
                if(progressDialog != null){
                	progressDialog.dismiss();
                	progressDialog = null;
                }
            } catch (Exception e) {   
                e.printStackTrace();   
            }   
        }  
    };
    
    /**
     * Polls GetResponse for commandId with request code 2 and no loading dialog; onResponse
     * decides whether to poll again.
     */
    private Handler requestHandler = new Handler() {  
		public void handleMessage(Message msg) {
			try {
				super.handleMessage(msg);
				ServerRequest request = new ServerRequest(DataSheet.this, 2, false, "GetResponse");
				HashMap<String, Object> params = new HashMap<String, Object>();
				params.put("CommandID", commandId);
				params.put("TimeZones",AppSettings.getInstance(DataSheet.this).getTimeZone());
				request.setResponseListener(DataSheet.this);
				request.execute(params);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	};

	@SuppressLint("HandlerLeak")
	private Handler resultHandler = new Handler() {
		public void handleMessage(Message msg) {
			try {  
				super.handleMessage(msg);
				dismissProgressHandler.sendEmptyMessage(0);
				if(msg.what == 1){
					Toast.makeText(DataSheet.this, R.string.commandsendsuccess, 3000).show();
					if(commandTimer != null){
						commandTimer.cancel();
						commandTimer.purge();
					}
					requestDeviceSettings();
				}else{
					Toast.makeText(DataSheet.this, R.string.commandsendtimeout, 3000).show();
					if(commandTimer != null){
						commandTimer.cancel();
						commandTimer.purge();
					}
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	};
}
