package com.fw.gps.util;

import android.app.DownloadManager;
import android.content.Context;
import android.net.Uri;
import android.os.Environment;

/**
 * Downloads a new version of the app with the system download manager; its notification opens
 * the package to install it when the download is done.
 */
public class ApkUpdater {

	private Context context;

	public ApkUpdater(Context context) {
		this.context = context;
	}

	public void download(String url) {
		DownloadManager.Request request = new DownloadManager.Request(Uri.parse(url));
		request.setMimeType("application/vnd.android.package-archive");
		request.setDestinationInExternalFilesDir(context, Environment.DIRECTORY_DOWNLOADS, "update.apk");
		request.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED);
		((DownloadManager) context.getSystemService(Context.DOWNLOAD_SERVICE)).enqueue(request);
	}
}
