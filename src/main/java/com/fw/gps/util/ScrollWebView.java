package com.fw.gps.util;

import android.content.Context;
import android.util.AttributeSet;
import android.webkit.WebView;

/**
 * A WebView that tells a listener, on each scroll, whether the page now shows its top, its
 * bottom or neither.
 */
public class ScrollWebView extends WebView {

	public interface ScrollListener {
		void onReachTop(int x, int y, int oldX, int oldY);

		void onReachBottom(int x, int y, int oldX, int oldY);

		void onScrollMiddle(int x, int y, int oldX, int oldY);
	}

	private ScrollListener scrollListener;

	public ScrollWebView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void setOnScrollChangeListener(ScrollListener listener) {
		scrollListener = listener;
	}

	@Override
	protected void onScrollChanged(int x, int y, int oldX, int oldY) {
		super.onScrollChanged(x, y, oldX, oldY);
		if (scrollListener == null) {
			return;
		}
		// The page's height in view pixels; the bottom is reached when what is scrolled plus what
		// is shown covers it.
		float pageHeight = getContentHeight() * getScale();
		if (y == 0) {
			scrollListener.onReachTop(x, y, oldX, oldY);
		} else if (y + getHeight() >= pageHeight - 1) {
			scrollListener.onReachBottom(x, y, oldX, oldY);
		} else {
			scrollListener.onScrollMiddle(x, y, oldX, oldY);
		}
	}
}
