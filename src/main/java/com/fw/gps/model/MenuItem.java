package com.fw.gps.model;

import android.view.View.OnClickListener;

/**
 * One cell of the Home menu. A title of 0 marks a blank padding cell.
 */
public class MenuItem {
	public int icon;
	public int title;
	public OnClickListener listener;
}
