package com.fw.abl.activity;

import android.widget.Toast;

import com.fw.viditrack.R;

/**
 * Love reward: sends the watch a number of hearts as the LOVE command, followed up as Command does.
 */
public class Love extends Command {

	@Override
	protected int getLayoutId() {
		return R.layout.love;
	}

	@Override
	protected void onSend() {
		if (paramEdit.getText().toString().trim().length() == 0) {
			Toast.makeText(this, R.string.no_empty, 3000).show();
		} else {
			sendCommand("LOVE", paramEdit.getText().toString().trim());
		}
	}
}
