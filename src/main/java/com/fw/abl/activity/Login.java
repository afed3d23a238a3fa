/*
 * Runs a two-tab login screen: a plate tab at index 0 and a username tab at index 1 that share one
 * account field and one password field. onClick checks the input and sends a Login2 request with
 * the local GMT offset. onResponse handles that reply, may offer an update, and then calls
 * handleLoginInfo. For a username login, that method sends a GetDeviceList request, and its reply
 * comes back through onResponse's second branch, where a device is chosen. Both paths write into
 * the AppSettings singleton, which the next screen reads, and then start that screen and finish
 * this activity.
 */
package com.fw.abl.activity;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.app.TabActivity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.TabHost;
import android.widget.TextView;
import android.widget.Toast;

import com.fw.gps.util.AppSettings;
import com.fw.gps.util.Application;
import com.fw.gps.util.ApkUpdater;
import com.fw.gps.util.ServerRequest;
import com.fw.viditrack.R;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;

import java.util.Calendar;
import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

public class Login extends TabActivity implements View.OnClickListener, ServerRequest.ResponseListener {
    /**
     * The tab index picks both the LoginType sent to the server and the stored login type; index 0
     * is the plate tab because it is added first.
     */
    private TabHost tabHost;
    private EditText accountEdit;
    private EditText passwordEdit;
    private CheckBox rememberCheckBox;
    private Spinner mapTypeSpinner;
    private Button loginButton;
    private ProgressDialog progressDialog;

    private static String userTabTag = "tab_username";
    private static String plateTabTag = "tab_plate";

    /**
     * These four fields hold the hidden tab's input while the shared account and password fields
     * show the visible tab's input.
     */
    private String userName;
    private String plateName;
    private String userPassword;
    private String platePassword;

    /**
     * Starts as the whole server reply, then is replaced by the nested userInfo or deviceInfo
     * object; the update dialog's cancel button reads this field when it is clicked.
     */
    JSONObject responseJson;

    /**
     * A Handler created with no Looper binds to the thread that builds the activity, so its
     * messages run on the UI thread, where dialogs must be shown.
     */
    private Handler showProgress = new Handler() {
        public void handleMessage(android.os.Message msg) {
            try {
                super.handleMessage(msg);
                progressDialog = new ProgressDialog(Login.this);
                progressDialog.setMessage(getResources().getString(R.string.loading));
                progressDialog.setCancelable(false);
                progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
                progressDialog.show();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    };

    /**
     * The null check covers a dismiss message that arrives before any progress dialog has been
     * created.
     */
    private Handler dismissProgress = new Handler() {
        public void handleMessage(android.os.Message msg) {
            try {
                super.handleMessage(msg);
                if (progressDialog != null) {
                    progressDialog.dismiss();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    };

    private Handler showNetworkError = new Handler() {
        public void handleMessage(android.os.Message msg) {
            try {
                super.handleMessage(msg);
                Toast.makeText(Login.this, R.string.waring_internet_error, 3000).show();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.login);
        tabHost = getTabHost();
        loginButton = (Button)findViewById(R.id.button_login);
        rememberCheckBox = (CheckBox)findViewById(R.id.checkBox_Remember);
        
        View userTabView = LayoutInflater.from(this).inflate(R.layout.tab_item_view, null);
        TextView userTabTitle = (TextView)userTabView.findViewById(R.id.tab_item_view_textview);  
        ImageView userTabIcon = (ImageView)userTabView.findViewById(R.id.tab_item_view_imageview);  
        userTabTitle.setText(R.string.loginbyUserName);
        userTabIcon.setImageResource(R.drawable.login_tab_account_4);
        
        View plateTabView = LayoutInflater.from(this).inflate(R.layout.tab_item_view, null);
        TextView plateTabTitle = (TextView)plateTabView.findViewById(R.id.tab_item_view_textview);  
        ImageView plateTabIcon = (ImageView)plateTabView.findViewById(R.id.tab_item_view_imageview);
        plateTabTitle.setText(R.string.loginbyPlate); 
        plateTabIcon.setImageResource(R.drawable.login_tab_car_4);
        tabHost.addTab(tabHost.newTabSpec(plateTabTag).setIndicator(plateTabView).setContent(R.id.login_layout_plate));
        tabHost.addTab(tabHost.newTabSpec(userTabTag).setIndicator(userTabView).setContent(R.id.login_layout_user));
        // The fields are swapped in both directions: the outgoing tab's trimmed text is saved, and
        // the incoming tab's saved text is restored into the shared fields.
        tabHost.setOnTabChangedListener(new TabHost.OnTabChangeListener() {
            @Override
            public void onTabChanged(String tabId) {
                Log.i(tabId, tabId);
                if (tabId == userTabTag) {
                    accountEdit.setHint(R.string.username);
                    plateName = accountEdit.getText().toString().trim();
                    platePassword = passwordEdit.getText().toString().trim();
                    accountEdit.setText(userName);
                    passwordEdit.setText(userPassword);
                } else {
                    accountEdit.setHint(R.string.plate);
                    userName = accountEdit.getText().toString().trim();
                    userPassword = passwordEdit.getText().toString().trim();
                    accountEdit.setText(plateName);
                    passwordEdit.setText(platePassword);
                }
            }
        });

        accountEdit = (EditText)findViewById(R.id.editText_UserName);
        passwordEdit = (EditText)findViewById(R.id.editText_Password);
        mapTypeSpinner = (Spinner)findViewById(R.id.spinner_mapType);

        // Spinner position plus one is the stored map type, so position 0 (Google) is 1 and
        // position 1 (Baidu) is 2.
        String[] items = {getResources().getString(R.string.googleMap), getResources().getString(R.string.baiduMap)};
        ArrayAdapter<String> mapTypeAdapter = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item, items);
        mapTypeSpinner.setAdapter(mapTypeAdapter);

        // A stored map type of 0 means none has been chosen yet; a Chinese locale then defaults to
        // Baidu (type 2, position 1).
        if (AppSettings.getInstance(this).getMapType() == 0) {
            String language = getResources().getConfiguration().locale.getLanguage();
            int idx = language.indexOf("zh");
            if (idx > -1) {
                AppSettings.getInstance(this).setMapType(2);
                mapTypeSpinner.setSelection(1);
            }
        } else {
            mapTypeSpinner.setSelection(AppSettings.getInstance(this).getMapType() - 1);
        }

        mapTypeSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @SuppressWarnings("rawtypes")
            public void onItemSelected(AdapterView arg0, View arg1, int arg2, long arg3) {
                AppSettings.getInstance(Login.this).setMapType(arg2 + 1);
            }
            @SuppressWarnings("rawtypes")
            public void onNothingSelected(AdapterView arg0) {

            }
        });

        rememberCheckBox.setChecked(AppSettings.getInstance(this).isRemember());
        loginButton.setOnClickListener(this);
        // Stored login type 0 means username, which is tab index 1; plate logins use type 1 and
        // tab 0.
        if (AppSettings.getInstance(this).getLoginType() == 0) {
            accountEdit.setHint(R.string.username);
            tabHost.setCurrentTab(1);
        } else {
            accountEdit.setHint(R.string.plate);
            tabHost.setCurrentTab(0);
        }
        // Remembered credentials are filled in after the tab is selected, so the tab listener's
        // swap cannot overwrite them with empty saved values.
        if (AppSettings.getInstance(this).isRemember()) {
            accountEdit.setText(AppSettings.getInstance(this).getUserName());
            passwordEdit.setText(AppSettings.getInstance(this).getPassword());
        }
        AppSettings.getInstance(this).setMapType(1);
    }

    @Override
    public void onClick(View v) {
    	// Map type 1 means Google Maps, and login is blocked when Google Play services is not
    	// ready on the device.
    	if (AppSettings.getInstance(this).getMapType() == 1 && !isGoogleMapAvailable()) {
    		Toast.makeText(this, R.string.not_support_google_map, 3000).show();
    		return;
    	}
    	
        AppSettings.getInstance(this).setRemember(rememberCheckBox.isChecked());

        String account = accountEdit.getText().toString().trim();
        String password = passwordEdit.getText().toString().trim();
        // Both values come from toString().trim(), so the null tests never match; an input of only
        // spaces becomes empty and is rejected here.
        if (account == null || account.length() == 0) {
            if (tabHost.getCurrentTabTag() == userTabTag) {
                Toast.makeText(this, R.string.username_cannot_be_null, 3000).show();
            } else {
                Toast.makeText(this, R.string.plate_cannot_be_null, 3000).show();
            }
            return;
        } else if (password == null || password.length() == 0) {
            Toast.makeText(this, R.string.password_cannot_be_null, 3000).show();
            return;
        }
        // The zone offset plus the daylight offset, in milliseconds, is turned into whole minutes.
        // For example, UTC+5:30 gives 19800000 ms, which is 330 minutes, so the hour is 5, the
        // minute is 30, and the text is "5:30".
        int gmt = Calendar.getInstance().get(Calendar.ZONE_OFFSET) + Calendar.getInstance().get(Calendar.DST_OFFSET);
        gmt = gmt / (1000 * 60);
        int gmthour = gmt / 60;
        int gmtminute = gmt - gmthour * 60;

        // The 0 here and the 1 used for GetDeviceList match the two type branches of onResponse.
        ServerRequest login = new ServerRequest(this, 0, (String)getResources().getText(R.string.loging), "Login2");
        HashMap<String, Object> args = new HashMap<String, Object>();
        args.put("Name", account);
        args.put("Pass", password);
        if (tabHost.getCurrentTab() == 0) {
        	args.put("LoginType", 1);
        } else {
        	args.put("LoginType", 0);
        }
        // The minute is written as an absolute value because Java division truncates toward zero:
        // -210 minutes gives hour -3 and minute -30, which becomes "-3:30".
        args.put("GMT", "" + gmthour + ":" + String.format("%02d", Math.abs(gmtminute)));
        args.put("LoginAPP", AppSettings.LOGIN_APP);

        login.setResponseListener(this);
        login.execute(args);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // The first Back press opens the exit dialog. Repeated Back events also return true, so
        // holding the key does nothing else.
        if (keyCode == KeyEvent.KEYCODE_BACK && event.getRepeatCount() == 0) {
            showExitDialog();
            return true;
        } else {
            return keyCode == KeyEvent.KEYCODE_BACK || super.onKeyDown(keyCode, event);
        }
    }

    protected void showExitDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage(R.string.sure_to_exit);
        builder.setTitle(R.string.notice);
        builder.setPositiveButton(R.string.confirm, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                // Confirming kills the whole process rather than only finishing this activity.
                android.os.Process.killProcess(android.os.Process.myPid());
            }
        });
        builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });
        builder.create().show();
    }

	@Override
	public void onResponse(String method, int type, String response) {	
		try {	
			// Type 0 is the Login2 reply. A state of 0 means the login succeeded; any other state
			// shows an error message that depends on the tab.
			if (type == 0) {
			    responseJson = new JSONObject(response);
			    if (responseJson.getInt("state") == 0) {
		    	    // The raw, untrimmed field text is stored here, while the trimmed text was
		    	    // sent to the server.
		    	    AppSettings.getInstance(this).setUserName(accountEdit.getText().toString());
		    	    AppSettings.getInstance(this).setPassword(passwordEdit.getText().toString());
		    	    int versionCode = getVersionCode();
		    	    
		    	    if (tabHost.getCurrentTab() == 1) {
                        AppSettings.getInstance(this).setLoginType(0);
                        responseJson = new JSONObject(responseJson.getString("userInfo"));
		    	    } else {
		    	    	AppSettings.getInstance(this).setLoginType(1);
		    	    	responseJson = new JSONObject(responseJson.getString("deviceInfo"));
		    	    }
		    	    
		    	    // A version code of 0 means the package lookup failed, so the update check is
		    	    // skipped. The server's version is parsed as a double, so "12" is greater than
		    	    // 11 and opens the prompt. Confirming starts the download without continuing
		    	    // the login; cancelling continues with handleLoginInfo.
		    	    if (versionCode != 0 && Double.parseDouble(responseJson.getString("version")) > versionCode) {
		    	    	final String downloadUrl = responseJson.getString("url");
			        	AlertDialog.Builder builder = new AlertDialog.Builder(this);
		    			builder.setMessage(R.string.find_new_version);
		    			builder.setTitle(R.string.notice);
		    			builder.setPositiveButton(R.string.confirm, new DialogInterface.OnClickListener() {
		    				@Override
		    				public void onClick(DialogInterface dialog, int which) {
		    				    new ApkUpdater(Login.this).download(downloadUrl);
		    				}
		    			});
		    			builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
		    				@Override
		    				public void onClick(DialogInterface dialog, int which) {
		    					dialog.dismiss();
		    					handleLoginInfo(responseJson);
		    				}
		    			});
		    			builder.create().show();
		    	    } else {
		    	    	handleLoginInfo(responseJson);
		    	    }		    	  
	    	    } else {
	    	    	if (tabHost.getCurrentTab() == 1) {
		    	        Toast.makeText(this, R.string.username_or_password_error, 3000).show();
	    	    	} else {
	    	            Toast.makeText(this, R.string.plate_or_password_error, 3000).show();
	    	    	}
	    	    }
			} else if (type == 1) {
			    responseJson = new JSONObject(response);
			    int state = responseJson.getInt("state");
			    
			    if (state == 0) {
				    Application app = (Application)getApplication();
				    app.storeDevices(responseJson.getJSONArray("arr"), response);
				    
				    // The device id is cleared first so that it stays 0 unless the previously
				    // selected device is still in the new list.
				    int previousDeviceId = AppSettings.getInstance(this).getDeviceId();
					AppSettings.getInstance(this).setDeviceId(0);
				    for (int i = 0; i < Application.getDeviceList().length(); i++) {
				        JSONObject dev = Application.getDeviceList().getJSONObject(i);
				        if (previousDeviceId == dev.getInt("id")) {
				        	AppSettings.getInstance(this).setDeviceId(dev.getInt("id"));
				        	AppSettings.getInstance(this).setDeviceName(dev.getString("name"));
				        	AppSettings.getInstance(this).setDeviceModel(dev.getInt("model"));
				        	AppSettings.getInstance(this).setSendCommand(dev.getString("sendCommand"));
				        	AppSettings.getInstance(this).setShowDw(dev.getString("showDw"));
				        	break;
				        }
				    }
			    	// If the earlier device is gone, the first listed device is used instead; with
			    	// an empty list the device id stays 0.
			    	if (AppSettings.getInstance(this).getDeviceId() == 0 && Application.getDeviceList().length() > 0) {
				    	JSONObject dev = Application.getDeviceList().getJSONObject(0);
				    	AppSettings.getInstance(this).setDeviceId(dev.getInt("id"));
				    	AppSettings.getInstance(this).setDeviceName(dev.getString("name"));
				    	AppSettings.getInstance(this).setDeviceModel(dev.getInt("model"));
				    	AppSettings.getInstance(this).setSendCommand(dev.getString("sendCommand"));
				    	AppSettings.getInstance(this).setShowDw(dev.getString("showDw"));
			    	}

				    // The Safety screen takes priority. Otherwise the stored password "123456"
				    // sends the user to Pwd, and after that map type 1 opens WMainG and any other
				    // type opens WMain.
				    if (!AppSettings.getInstance(this).isShowSafety()) {
				        if (AppSettings.getInstance(this).getPassword().equals("123456")) {
				            startActivity(new Intent(this, Pwd.class));
				        } else {
					    if (AppSettings.getInstance(this).getMapType() == 1) {
					        //使用GoogleMap
					        startActivity(new Intent(this, WMainG.class));
				            } else {
				            //使用BaiduMap
				            startActivity(new Intent(this, WMain.class));
				            }		
				        }
				    } else {
				        startActivity(new Intent(this, Safety.class));
				    }
					// Finishing removes this screen, so Back from the next screen does not return
					// to it.
					finish();
			    } else if (state == 2002) {
				    Toast.makeText(this, R.string.nodevice, 3000).show();
				} else {
					Toast.makeText(this, R.string.getdataerror, 3000).show();
				}
			} 
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Handles the login payload in two independent try blocks, so a missing key in the alarm and
	 * URL block still lets the navigation block run.
	 */
	private void handleLoginInfo(JSONObject responseJson) {
		String warnStr;
		
		try {
			warnStr = responseJson.getString("warnStr");
			if (warnStr == null || warnStr.length() == 0) {
				// When warnStr is empty, a default of 13 flags is used: the first three are 0 and
				// the rest are 1.
				warnStr = "0-0-0-1-1-1-1-1-1-1-1-1-1";
			}
                        String[] warnArr = warnStr.split("-");
	        AppSettings.getInstance(this).setAlarmOne(Integer.parseInt(warnArr[0]) == 1);
	        AppSettings.getInstance(this).setAlarmTwo(Integer.parseInt(warnArr[1]) == 1);
	        AppSettings.getInstance(this).setAlarmThree(Integer.parseInt(warnArr[2]) == 1);
	        // Builds a four-character filter from flags 10, 4, 11 and 12 in that order, with each
	        // flag inverted so that 1 becomes "0". The default string gives "0000".
	        AppSettings.getInstance(this).setFilterWarn((Integer.parseInt(warnArr[10]) == 1? "0" : "1") + (Integer.parseInt(warnArr[4]) == 1? "0" : "1") + (Integer.parseInt(warnArr[11]) == 1? "0" : "1") + (Integer.parseInt(warnArr[12]) == 1? "0" : "1"));
	        
	        AppSettings.getInstance(this).setSafetyUrl(responseJson.getString("txturl"));
	        // If the key2018 field is missing, the stored key is set to an empty string, so a
	        // value from an earlier login is not kept.
	        if (responseJson.has("key2018")) {
	        	AppSettings.getInstance(this).setKey(responseJson.getString("key2018"));
	        } else {
	        	AppSettings.getInstance(this).setKey("");
	        }
		} catch (JSONException e) {
			e.printStackTrace();
		}

		try {
			if (tabHost.getCurrentTab() == 1) {
				int userId = responseJson.getInt("userID");
				// When a different user logs in, the stored device is cleared so that the
				// device-list branch of onResponse falls back to that user's first device.
				if (AppSettings.getInstance(this).getUserId() != userId) {
				    AppSettings.getInstance(this).setDeviceId(0);
				    AppSettings.getInstance(this).setDeviceName(null);
				}
				
				AppSettings.getInstance(this).setUserId(userId);
				AppSettings.getInstance(this).setTimeZone(responseJson.getString("timeZone"));
				
				// Asks for all of the user's devices on one page of up to 10000 entries; the reply
				// returns through onResponse with type 1.
				ServerRequest request = new ServerRequest(this, 1, (String)getResources().getText(R.string.loading), "GetDeviceList", true);
		        HashMap<String, Object> args = new HashMap<String, Object>();
		        args.put("ID", AppSettings.getInstance(this).getUserId());
		        args.put("PageNo", 1);
		        args.put("PageCount", 10000);
		        args.put("TypeID", 0);
		        args.put("IsAll", true);
		        args.put("Language", getResources().getConfiguration().locale.getLanguage());
		        request.setResponseListener(this);
		        request.execute(args);
			} else {
				// A plate login names one device directly, so the device list request is skipped
				// and the user id is set to 0.
				int deviceId = responseJson.getInt("deviceID");
			    AppSettings.getInstance(this).setDeviceId(deviceId);
			    AppSettings.getInstance(this).setDeviceName(responseJson.getString("deviceName"));
			    AppSettings.getInstance(this).setDeviceModel(responseJson.getInt("model"));
			    AppSettings.getInstance(this).setUserId(0);
			    AppSettings.getInstance(this).setTimeZone(responseJson.getString("timeZone"));
			    AppSettings.getInstance(this).setShowDw(responseJson.getString("showDw"));
			    
			    if (!AppSettings.getInstance(this).isShowSafety()) {
			        if (AppSettings.getInstance(this).getPassword().equals("123456")) {
			            startActivity(new Intent(this, Pwd.class));
			        } else {
				        if (AppSettings.getInstance(this).getMapType() == 1) {
				        	//使用GoogleMap
				        	startActivity(new Intent(this, WMainG.class));
				        } else {
				        	//使用BaiduMap
				        	startActivity(new Intent(this, WMain.class));
				        }			            
			        }
			    } else {
			        startActivity(new Intent(this, Safety.class));
			    }
			    finish();
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Only ConnectionResult.SUCCESS counts as available. Missing, outdated or disabled Play
	 * services all return false.
	 */
	public boolean isGoogleMapAvailable() {
		return GooglePlayServicesUtil.isGooglePlayServicesAvailable(this) == ConnectionResult.SUCCESS;
	}
	
	/**
	 * Returns 0 if the package lookup throws, and onResponse treats 0 as unknown and skips the
	 * update check.
	 */
	public int getVersionCode() {
		int versionCode = 0;
		  
		try {
			versionCode = getPackageManager().getPackageInfo(getPackageName(), 0).versionCode;
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		return versionCode;
	}

	@Override
	public boolean dispatchTouchEvent(MotionEvent event) {
		// Only ACTION_DOWN is checked for hiding the keyboard, and the event is still passed to
		// the normal dispatch afterwards, so the tap reaches its target.
		if (event.getAction() == MotionEvent.ACTION_DOWN) {
			View view = getCurrentFocus();
			if (isTouchOutside(view, event)) {
			    InputMethodManager inputMethodManager = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
			    if (inputMethodManager != null) {
			    	inputMethodManager.hideSoftInputFromWindow(view.getWindowToken(), 0);
			    }
			}

		    return super.dispatchTouchEvent(event);
		}
		
		// Other actions follow the framework's order: the window's view tree first, then the
		// activity's onTouchEvent if nothing used the event.
		if (getWindow().superDispatchTouchEvent(event)) {
	        return true;
	    }
		
		return onTouchEvent(event);
	}
	
	/**
	 * Returns true only when the focused view is an EditText and the touch point falls outside its
	 * bounds in window coordinates. The comparisons are strict, so a touch exactly on an edge
	 * counts as outside, and a null or non-EditText view gives false.
	 */
	public boolean isTouchOutside(View view, MotionEvent event) {
		if (view != null && (view instanceof EditText)) {			
			int[] location = {0, 0};
			
			view.getLocationInWindow(location);
			int left = location[0];
			int top = location[1];
			int bottom = top + view.getHeight();
			int right = left + view.getWidth();
			
			if (event.getX() > left && event.getX() < right && event.getY() > top && event.getY() < bottom) {
				return false;
			} else {
				return true;
			}
		}
		
		return false;
	}
}
