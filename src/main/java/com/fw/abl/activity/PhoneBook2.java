/*
 * Shows the device's 15 phone book slots with name, phone and avatar. onCreate requests
 * GetDeviceSetInfo for the current device. onResponse joins the values PHBX1 to PHBX15 into one
 * dash-separated string, and fillContacts parses that string into the contacts list the adapter
 * draws. Tapping a row opens PhoneBook2Edit with that slot's data and the avatar URL prefix. A
 * RESULT_OK return from the editor reloads the list without a progress dialog.
 */
package com.fw.abl.activity;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.fw.gps.model.Contact;
import com.fw.gps.model.XCRoundImageView;
import com.fw.gps.util.AppSettings;
import com.fw.gps.util.ImageLoader;
import com.fw.gps.util.ServerRequest;
import com.fw.viditrack.R;

import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class PhoneBook2 extends BaseActivity implements ServerRequest.ResponseListener {
	/**
	 * After each fillContacts this list holds exactly 15 contacts, with position p holding slot p
	 * + 1. The click handler and the adapter both rely on that layout.
	 */
	private List<Contact> contacts;
	private PhoneBookAdapter adapter;
	private ListView contactList;
	/**
	 * contactData is the joined slot string built in onResponse. imageUrlPrefix comes from PHBXURL
	 * and is put in front of each avatar name.
	 */
	private String contactData, imageUrlPrefix;
	private ImageLoader imageLoader;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.phonebook2);
		imageLoader = ImageLoader.getInstance(PhoneBook2.this);
		findViewById(R.id.button_back).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				finish();
			}
		});
		
		contacts = new LinkedList<Contact>();
		contactList = (ListView) findViewById(R.id.listView);
		adapter = new PhoneBookAdapter(PhoneBook2.this);
		contactList.setAdapter(adapter);
		contactList.setCacheColorHint(Color.TRANSPARENT);
		contactList.setTextFilterEnabled(true);
		contactList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> arg0, View arg1, int arg2, long arg3) {
				Intent intent = new Intent(PhoneBook2.this, PhoneBook2Edit.class);
        		// arg2 is the list position, so position 0 opens slot 1. The request code is not
        		// checked when the result comes back.
        		intent.putExtra("index", contacts.get(arg2).index);
        		intent.putExtra("name", contacts.get(arg2).name);
        		intent.putExtra("phone", contacts.get(arg2).phone);
				intent.putExtra("imgUrl", imageUrlPrefix);
        		intent.putExtra("avatar", contacts.get(arg2).avatar);
        		startActivityForResult(intent, 1);
			}
		});
		// The first load shows a progress dialog; reloads after an edit pass false.
		requestDeviceSetInfo(true);
	}

	@Override
	protected void onResume() {
		super.onResume();
	}
	private void requestDeviceSetInfo(boolean showProgress) {
		ServerRequest request = new ServerRequest(PhoneBook2.this, 0, showProgress, "GetDeviceSetInfo");
		HashMap<String, Object> params = new HashMap<String, Object>();
		params.put("DeviceID", AppSettings.getInstance(PhoneBook2.this).getDeviceId());
		request.setResponseListener(this);
		request.execute(params);
	}
	@Override
	public void onResponse(String action, int type, String result) {
		// Only type 0 is handled, which is the type every request here is created with.
		if (type == 0) {
			try {
				JSONObject info = new JSONObject(result);
				// When state is not 0, contactData keeps its previous value, which is null on the
				// first load. fillContacts still runs, so the list shows either 15 empty slots or
				// the old data.
				if (info.getInt("state") == 0) {
					if(info.has("PHBXURL")) {
						imageUrlPrefix = info.getString("PHBXURL");
					}
					contactData = "";
					// Every key adds a leading dash, so a missing or empty slot adds a bare dash.
					// With only PHBX1 = "1,Ann,555", the result is "-1,Ann,555" followed by 14
					// dashes. A string built here is always longer than 14 characters.
					for(int i = 1; i < 16; i++) {
						if(info.has("PHBX" + i) && info.getString("PHBX" + i).length() > 0) {
							contactData += "-" + info.getString("PHBX" + i);
						} else {
							contactData += "-";
						}
					}
				}
				fillContacts();
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
	}
	private void fillContacts() {
		contacts.clear();
		// Blank slots numbered 1 to 15 are created first, so every position exists even when the
		// string holds no entries.
		for(int i = 0; i < 15; i++) {
			Contact contact = new Contact();
			contact.index = i + 1;
			contacts.add(contact);
		}
		// Each entry is "index,name,phone,avatar", entries separated by '-'
		if(contactData != null && contactData.length() > 14) {
			String[] parts = contactData.split("-");
			for(int i = 0; i < parts.length; i++) {
				// Parts of 3 characters or fewer, including the empty ones between dashes, are
				// skipped. Each entry is placed by its own leading index, not by its position in
				// the string; only indices 1 to 15 are placed.
				if(parts[i] != null && parts[i].length() > 3) {
					String[] fields = parts[i].split(",");
					// The index must be one or two digits between 1 and 15. "3,Bob,555" fills slot
					// 3 at position 2, "07" is read as 7, and "0" or "16" is dropped. Fields an
					// entry lacks stay null.
					if (fields.length > 0 && fields[0].matches("\\d{1,2}") && Integer.parseInt(fields[0]) > 0 && Integer.parseInt(fields[0]) < 16) {
						Contact contact = contacts.get(Integer.parseInt(fields[0]) - 1);
						if (fields.length > 1)
							contact.name = fields[1];
						if (fields.length > 2)
							contact.phone = fields[2];
						if (fields.length > 3)
							contact.avatar = fields[3];
					}
				}
			}
		}
		adapter.notifyDataSetChanged();
	}
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
		super.onActivityResult(requestCode, resultCode, intent);
		// Any OK result reloads from the server instead of reading the returned intent, so the
		// list shows what the server stored.
		if(resultCode == RESULT_OK) {
			requestDeviceSetInfo(false);
		}
	}
	private class PhoneBookAdapter extends BaseAdapter {
		private Context context;
		public PhoneBookAdapter(Context context) {
			this.context = context;
		}
		@Override
		public int getCount() {
			return contacts.size();
		}

		@Override
		public Object getItem(int position) {
			// Returns the position itself, not the Contact; getView reads contacts directly.
			return position;
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			RelativeLayout layout = null;
			// convertView is reused when given, so every text and the avatar must be set again on
			// each call.
			if (convertView == null) {
				layout = (RelativeLayout) LayoutInflater.from(context).inflate(R.layout.phonebook2_item, parent, false);
			} else {
				layout = (RelativeLayout) convertView;
			}
			TextView textView_Name = (TextView) layout.findViewById(R.id.textView_Name);
			// The name is shown only when the slot has a phone. A slot without a phone shows
			// placeholder text in both fields, even if it has a name.
			if (contacts.get(position).phone != null && contacts.get(position).phone.length() > 0) {
				textView_Name.setText(contacts.get(position).name);
			} else {
				textView_Name.setText(R.string.name_phone);
			}
			TextView textView_Phone = (TextView) layout.findViewById(R.id.textView_Phone);
			if (contacts.get(position).phone != null && contacts.get(position).phone.length() > 0) {
				textView_Phone.setText(contacts.get(position).phone);
			} else {
				textView_Phone.setText(R.string.phoneNumber);
			}
			XCRoundImageView imageView_Avatar = (XCRoundImageView) layout.findViewById(R.id.imageView_Avatar);
			if (contacts.get(position).avatar != null && contacts.get(position).avatar.length() > 0) {
				imageLoader.loadImage(imageView_Avatar, imageUrlPrefix + contacts.get(position).avatar, 0);
			} else {
				// Setting the default picture replaces whatever a recycled row was showing; the
				// tag is reset as well.
				imageView_Avatar.setTag("");
				imageView_Avatar.setImageResource(R.drawable.header_normal);
			}
			return layout;
		}
	}
}
