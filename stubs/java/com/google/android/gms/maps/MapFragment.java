// Stand-in for the Google Maps class com.google.android.gms.maps.MapFragment: a Fragment (usable from a
// <fragment> tag) whose view is a plain FrameLayout where its GoogleMap shows the info window.
package com.google.android.gms.maps;

import android.app.Fragment;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

public class MapFragment extends Fragment {
	private GoogleMap map;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		return new FrameLayout(inflater.getContext());
	}

	public GoogleMap getMap() {
		if (map == null)
			map = new GoogleMap(this);
		return map;
	}
}
