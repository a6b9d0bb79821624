/*
 * onStartCommand builds one custom notification, then runs the download on a new thread. That
 * thread reports each stage through show_progress, which reuses the same notification id so every
 * update replaces the last. The service stops itself after success or failure. START_NOT_STICKY
 * keeps the system from restarting it with a null intent once it has been killed.
 */
package com.velsanex.phonelinkserver;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Intent;
import android.net.Uri;
import android.os.IBinder;
import android.widget.RemoteViews;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Downloads the update file named by the extra file_name from the vendor's server into the app's
 * storage as app_name, shows the progress in a notification, then opens the installer on it.
 */
public class UpdateService extends Service {
	/**
	 * One fixed id, so the downloading, success and failure states all land in the same
	 * notification.
	 */
	private static final int NOTIFICATION_ID = 6531;
	private DebugLogcat debug_logcat = null;
	private NotificationManager notification_manager;
	private Notification notification;

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		final String app_name = intent.getStringExtra("app_name");
		final String file_name = intent.getStringExtra("file_name");
		log("UpdateService:onStartCommand app_name=" + app_name + " file_name=" + file_name);
		notification_manager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
		notification = new Notification(R.drawable.ic_launcher, getString(R.string.downloading),
				System.currentTimeMillis());
		notification.contentView = new RemoteViews(getPackageName(), R.layout.notification_item);
		notification.contentView.setImageViewResource(R.id.notificationImage, R.drawable.ic_launcher);
		// Shows the notification at 0% before any network work starts.
		show_progress(R.string.downloading, 0);
		new Thread() {
			@Override
			public void run() {
				// For app_name "foo", the file is foo.apk in the app's external files folder. A
				// previous file of that name gets overwritten.
				File file = new File(getExternalFilesDir(null), app_name + ".apk");
				// The address is the server base from JsonUtils plus "update/" plus file_name, so
				// a test can redirect it through the phonelink.server property.
				if (download(JsonUtils.server_address() + "update/" + file_name, file)) {
					show_progress(R.string.download_success, 100);
					Intent install = new Intent(Intent.ACTION_VIEW);
					install.setDataAndType(Uri.fromFile(file), "application/vnd.android.package-archive");
					install.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
					startActivity(install);
				} else {
					show_progress(R.string.download_fail, 0);
				}
				// Runs after both outcomes, so the service never outlives its one download.
				stopSelf();
			}
		}.start();
		return START_NOT_STICKY;
	}

	private boolean download(String address, File file) {
		try {
			HttpURLConnection connection = (HttpURLConnection) new URL(address).openConnection();
			// Any status other than 200 gives false before the file is opened, so nothing is
			// written.
			if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
				log("UpdateService: download " + address + " answered " + connection.getResponseCode());
				return false;
			}
			// This is -1 when the server sends no length. The percent then stays 0 and the bar
			// never moves until the end.
			long total = connection.getContentLength();
			long done = 0;
			int last_percent = 0;
			InputStream in = connection.getInputStream();
			OutputStream out = new FileOutputStream(file);
			try {
				byte[] buffer = new byte[8192];
				int len;
				while ((len = in.read(buffer)) > 0) {
					out.write(buffer, 0, len);
					done += len;
					int percent = total > 0 ? (int) (done * 100 / total) : 0;
					// Updates the notification only in steps of at least five points. With total
					// 1000 bytes, 60 done gives 6%, which is shown, and the next update waits for
					// 11% or more.
					if (percent >= last_percent + 5) {
						last_percent = percent;
						show_progress(R.string.downloading, percent);
					}
				}
			} finally {
				out.close();
				in.close();
			}
			return true;
		} catch (IOException e) {
			log("UpdateService: download Exception " + e.getMessage());
			return false;
		}
	}

	private void show_progress(int title, int percent) {
		notification.contentView.setTextViewText(R.id.notificationTitle, getString(title));
		notification.contentView.setTextViewText(R.id.notificationPercent, percent + "%");
		notification.contentView.setProgressBar(R.id.notificationProgress, 100, percent, false);
		notification_manager.notify(NOTIFICATION_ID, notification);
	}

	public void log(String s) {
		if (debug_logcat == null) {
			debug_logcat = new DebugLogcat();
		}
		debug_logcat.log(s);
	}
}
