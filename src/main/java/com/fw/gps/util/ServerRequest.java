package com.fw.gps.util;

import android.app.ProgressDialog;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.widget.Toast;

import com.fw.viditrack.R;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Map;

/**
 * One call to the tracking server: POSTs the arguments form-encoded to server_url + method on
 * its own thread and hands the reply text to the listener on the main thread, with the code the
 * caller gave to tell its replies apart.
 */
public class ServerRequest {

	public interface ResponseListener {
		void onResponse(String method, int code, String text);
	}

	private Context context;
	private int code;
	private String progressText;
	private String method;
	private int timeout = 15000;
	private boolean alertOnError = false;
	private ResponseListener listener;
	private ProgressDialog progressDialog;
	private Handler handler = new Handler(Looper.getMainLooper());

	/** showProgress shows the loading dialog while the request runs. */
	public ServerRequest(Context context, int code, boolean showProgress, String method) {
		this(context, code, showProgress ? context.getString(R.string.loading) : null, method);
	}

	/** progressText is shown in a dialog while the request runs; null shows none. */
	public ServerRequest(Context context, int code, String progressText, String method) {
		this.context = context;
		this.code = code;
		this.progressText = progressText;
		this.method = method;
	}

	/** list marks a list fetch, whose reply may be long: it gets a longer timeout. */
	public ServerRequest(Context context, int code, boolean showProgress, String method, boolean list) {
		this(context, code, showProgress, method);
		if (list) {
			timeout = 60000;
		}
	}

	public ServerRequest(Context context, int code, String progressText, String method, boolean list) {
		this(context, code, progressText, method);
		if (list) {
			timeout = 60000;
		}
	}

	public void setResponseListener(ResponseListener listener) {
		this.listener = listener;
	}

	/** true: a failed connection reaches the listener as the text "ConnError" instead of a toast. */
	public void setAlertOnError(boolean alertOnError) {
		this.alertOnError = alertOnError;
	}

	public void execute(final HashMap<String, Object> params) {
		if (progressText != null) {
			progressDialog = new ProgressDialog(context);
			progressDialog.setMessage(progressText);
			progressDialog.setCancelable(false);
			progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
			progressDialog.show();
		}
		new Thread(new Runnable() {
			@Override
			public void run() {
				final String text = post(params);
				handler.post(new Runnable() {
					@Override
					public void run() {
						if (progressDialog != null) {
							progressDialog.dismiss();
						}
						if (text != null) {
							listener.onResponse(method, code, text);
						} else if (alertOnError) {
							listener.onResponse(method, code, "ConnError");
						} else {
							Toast.makeText(context, R.string.waring_internet_error, 3000).show();
						}
					}
				});
			}
		}).start();
	}

	/** The reply body, or null when the server could not be reached. */
	private String post(HashMap<String, Object> params) {
		try {
			StringBuilder body = new StringBuilder();
			for (Map.Entry<String, Object> entry : params.entrySet()) {
				if (body.length() > 0) {
					body.append('&');
				}
				body.append(URLEncoder.encode(entry.getKey(), "UTF-8")).append('=')
						.append(URLEncoder.encode(String.valueOf(entry.getValue()), "UTF-8"));
			}
			HttpURLConnection connection = (HttpURLConnection) new URL(context.getString(R.string.server_url) + method)
					.openConnection();
			connection.setConnectTimeout(timeout);
			connection.setReadTimeout(timeout);
			connection.setRequestMethod("POST");
			connection.setDoOutput(true);
			connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=UTF-8");
			OutputStream out = connection.getOutputStream();
			out.write(body.toString().getBytes("UTF-8"));
			out.close();
			InputStream in = connection.getInputStream();
			ByteArrayOutputStream reply = new ByteArrayOutputStream();
			byte[] buffer = new byte[4096];
			int n;
			while ((n = in.read(buffer)) != -1) {
				reply.write(buffer, 0, n);
			}
			in.close();
			connection.disconnect();
			return reply.toString("UTF-8");
		} catch (IOException e) {
			e.printStackTrace();
			return null;
		}
	}
}
