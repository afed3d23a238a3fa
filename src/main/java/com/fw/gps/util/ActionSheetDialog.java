package com.fw.gps.util;

import android.app.Dialog;
import android.content.Context;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.widget.Button;
import android.widget.TextView;

import com.fw.viditrack.R;

/**
 * A titled choice of two actions and a cancel button that rises from the bottom of the screen.
 * Callers label the buttons and set the actions; cancel closes the sheet.
 */
public class ActionSheetDialog extends Dialog {

	public Button firstButton;
	public Button secondButton;
	public Button cancelButton;

	public ActionSheetDialog(Context context, int titleRes) {
		super(context, R.style.transparentFrameWindowStyle);
		setContentView(R.layout.action_sheet);
		((TextView) findViewById(R.id.action_sheet_title)).setText(titleRes);
		firstButton = (Button) findViewById(R.id.action_sheet_first);
		secondButton = (Button) findViewById(R.id.action_sheet_second);
		cancelButton = (Button) findViewById(R.id.action_sheet_cancel);
		cancelButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				cancel();
			}
		});
		getWindow().setGravity(Gravity.BOTTOM);
		getWindow().setLayout(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
		setCanceledOnTouchOutside(true);
	}
}
