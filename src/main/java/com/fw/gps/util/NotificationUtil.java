package com.fw.gps.util;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.support.v4.app.NotificationCompat;

import com.fw.viditrack.R;

/**
 * Posts an alert notification that opens the given screen when tapped. A later one with the same
 * id replaces it.
 */
public class NotificationUtil {

	public static void showNotification(Context context, String title, String text, Intent intent, int id) {
		NotificationManager manager = (NotificationManager) context
				.getSystemService(Context.NOTIFICATION_SERVICE);
		// The same channel as the service's foreground notification: the app name.
		String channelId = context.getString(R.string.app_name);
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			manager.createNotificationChannel(new NotificationChannel(channelId, channelId,
					NotificationManager.IMPORTANCE_DEFAULT));
		}
		// The id as request code keeps each notification's intent and extras apart.
		PendingIntent pendingIntent = PendingIntent.getActivity(context, id, intent, 0);
		NotificationCompat.Builder builder = new NotificationCompat.Builder(context, channelId)
				.setSmallIcon(R.drawable.main_pic)
				.setContentTitle(title)
				.setContentText(text)
				.setContentIntent(pendingIntent)
				.setAutoCancel(true)
				.setWhen(System.currentTimeMillis());
		manager.notify(id, builder.build());
	}
}
