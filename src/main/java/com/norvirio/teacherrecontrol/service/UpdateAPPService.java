/*
 * Downloads a new APK over Wi-Fi into the app's update directory, shows a progress notification
 * while it runs, and launches the system installer once the file's package name and signatures
 * match the installed app. onStartCommand checks Wi-Fi and the downloading flag, prepareApkFile
 * sets the shared static apkFile and sdCardAvailable, and a DownloadThread then streams the URL
 * into that file, updating the notification in 3% steps. The thread reports back through handler
 * with what 1 for success or 0 for failure, and both paths stop the service, whose onDestroy
 * resets the flag and removes the progress notification.
 */
package com.norvirio.teacherrecontrol.service;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.widget.RemoteViews;
import android.widget.Toast;

import com.norvirio.teacherrecontrol.R;
import com.norvirio.teacherrecontrol.util.AppPaths;
import com.norvirio.teacherrecontrol.util.AppUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Arrays;

@TargetApi(Build.VERSION_CODES.JELLY_BEAN)
public class UpdateAPPService extends Service {
	public final static String updateDir = AppPaths.teacherDir + "/update";
	/**
	 * Static so that prepareApkFile can fill them without an instance; the download thread and the
	 * install step read apkFile from here.
	 */
	public static File updateDirFile = null;
	public static File apkFile = null;
	public static boolean sdCardAvailable;

	// 通知
	private NotificationManager notificationManager;
	// 下载地址
	private static String downloadUrl;
	// app名称
	private String appName;

	/**
	 * Created while the service is built on the main thread, so messages sent from DownloadThread
	 * are handled there, where the notifications, the installer launch and stopSelf run.
	 */
	@SuppressLint("HandlerLeak")
	private final Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case 0:
				Notification notification = new Notification.Builder(
						UpdateAPPService.this)
						.setSmallIcon(R.drawable.icon)
						.setContentText(getString(R.string.down_fail)).build();
				// Its own id, so it stays after onDestroy cancels the progress notification.
				notificationManager.notify(R.string.down_fail, notification);
				// Stopping triggers onDestroy, which clears the downloading flag and cancels the
				// progress notification.
				UpdateAPPService.this.stopSelf();
				break;
			case 1:
				Uri uri = Uri.fromFile(apkFile);
				Intent intent = new Intent(Intent.ACTION_VIEW);
				intent.setDataAndType(uri,
						"application/vnd.android.package-archive");
				Notification completeNotification = new Notification.Builder(
						UpdateAPPService.this)
						.setSmallIcon(R.drawable.icon)
						.setContentText("爱熊宝下载完成【100%】").build();
				// Reuses the progress notification's id, so the finished text replaces the
				// progress bar; stopSelf below leads to onDestroy, which cancels this id again.
				notificationManager.notify(R.layout.updateapp_notification_item,
						completeNotification);
				installApk();
				UpdateAPPService.this.stopSelf();// 停掉服务自身
				break;
			}
		}
	};

	private RemoteViews progressView;


	/**
	 * Sets sdCardAvailable to true only when external storage is mounted and the APK file exists
	 * or can be created, making the update directory first if needed. An existing file is kept
	 * here and is truncated later by downloadFile, which opens it without append.
	 */
	public static void prepareApkFile(String appName){
		//检查SD卡
		CharSequence storageState = Environment.getExternalStorageState();
		if (Environment.MEDIA_MOUNTED.equals(storageState)) {
			sdCardAvailable = true;
			updateDirFile = new File(updateDir);
			apkFile = new File(updateDirFile + "/" + appName + ".apk");

			if (!updateDirFile.exists()) {
				updateDirFile.mkdirs();
			}
			if (!apkFile.exists()) {
				try {
					apkFile.createNewFile();
				} catch (IOException e) {
					sdCardAvailable = false;
					e.printStackTrace();
				}
			}
		}
		else {
			sdCardAvailable = false;
		}
	}

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
	}

	/**
	 * Stops a second start command from running a parallel download into the same file; it is set
	 * in onStartCommand and cleared only in onDestroy.
	 */
	private boolean downloading = false;
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {

		// A null intent carries no URL, so nothing is started for it.
		if(intent!=null) {
			// 网络情况判断
			if (!AppUtils.isWifiConnected(this)) {
				return super.onStartCommand(intent, flags, startId);
			}

			if (downloading) {
				return super.onStartCommand(intent, flags, startId);
			} else {
				downloading = true;
			}

			try {
				// The file name is built from appName, so the APK is written to updateDir/爱熊宝.apk.
				appName = "爱熊宝";
				downloadUrl = intent.getStringExtra("url");
				prepareApkFile(appName);
				if (sdCardAvailable) {
					showProgressNotification();
					startDownload();
				} else {
					// With no usable storage the user sees a toast and the service stops, which
					// runs onDestroy and clears the downloading flag.
					Toast.makeText(this, R.string.insert_card,
							Toast.LENGTH_SHORT).show();
					this.stopSelf();
				}
			} catch (Exception e) {
				Toast.makeText(this, "更新出错", Toast.LENGTH_SHORT).show();
			}
		}
		return super.onStartCommand(intent, flags, startId);
	}


	/**
	 * FLAG_ACTIVITY_NEW_TASK is needed because the installer is started from a Service, which has
	 * no activity task of its own.
	 */
	private void installApk() {
		Uri uri = Uri.fromFile(apkFile);
		Intent intent = new Intent(Intent.ACTION_VIEW);
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		intent.setDataAndType(uri, "application/vnd.android.package-archive");
		startActivity(intent);
	}

	public void startDownload() {
		new DownloadThread().start();
	}

	/**
	 * Runs the download off the main thread. Zero bytes read count as a failed download.
	 */
	private class DownloadThread extends Thread {
		@Override
		public void run() {
			Message message = new Message();
			try {
				if (downloadFile(downloadUrl, apkFile.toString()) > 0) {
					// Only an APK whose package name and signatures match the installed app
					// reaches the installer; any other file gets what 0 and is treated like a
					// failed download.
					message.what = hasSameSignature(apkFile) ? 1 : 0;
				}
				handler.sendMessage(message);
			} catch (Exception e) {

				e.printStackTrace();
				message.what = 0;
				handler.sendMessage(message);
			}
		}
	}

	/**
	 * Reads the package name and signing certificates from the downloaded archive and compares
	 * them with those of the installed package. Missing archive info, missing signatures, a
	 * different package name or a failed lookup all return false, and Arrays.equals requires the
	 * same signatures in the same order.
	 */
	private boolean hasSameSignature(File apk) {
		PackageManager pm = getPackageManager();
		PackageInfo archive = pm.getPackageArchiveInfo(apk.getAbsolutePath(),
				PackageManager.GET_SIGNATURES);
		if (archive == null || archive.signatures == null
				|| !getPackageName().equals(archive.packageName)) {
			return false;
		}
		try {
			PackageInfo installed = pm.getPackageInfo(getPackageName(),
					PackageManager.GET_SIGNATURES);
			return installed.signatures != null
					&& Arrays.equals(installed.signatures, archive.signatures);
		} catch (PackageManager.NameNotFoundException e) {
			return false;
		}
	}

	public void showProgressNotification() {
		// 实例化一个通知
		Notification notification = new Notification.Builder(this)
				.setSmallIcon(R.drawable.icon).setContentText("正在下载爱熊宝...")
				.build();

		// This custom layout replaces the builder's content text. downloadFile keeps updating this
		// same progressView instance, so it has to be built before the download starts.
		progressView = new RemoteViews(getPackageName(),
				R.layout.updateapp_notification_item);
		progressView.setTextViewText(R.id.notificationTitle, "正在下载爱熊宝【0%】");
		progressView.setProgressBar(R.id.notificationProgress, 100, 0, false);
		notification.contentView = progressView;

		notificationManager.notify(R.layout.updateapp_notification_item,
				notification);
	}

	/**
	 * Streams the response body into fileName in 1 KB chunks, overwriting any earlier content, and
	 * returns the number of bytes written. A 404 response is thrown as an exception, and the
	 * connect step and each read are limited to 10 seconds.
	 */
	public long downloadFile(String downloadUrl, String fileName)
			throws Exception {
		int downloadCount = 0;
		int count = 0;
		URL url = new URL(downloadUrl);
		HttpURLConnection connection = (HttpURLConnection) url.openConnection();
		connection.setConnectTimeout(1000 * 10);
		connection.setReadTimeout(1000 * 10);
		//获得文件大小
		count = connection.getContentLength();
		//判断文件是否存在
		if (connection.getResponseCode() == HttpURLConnection.HTTP_NOT_FOUND) {
			connection.disconnect();
			throw new Exception("fail!");
		}
		InputStream is = connection.getInputStream();
		File file = new File(fileName);
		OutputStream os = new FileOutputStream(file, false);
		byte buffer[] = new byte[1024];
		int readsize = 0;
		int rate = 0;
		try {
			while ((readsize = is.read(buffer)) != -1) {
				os.write(buffer, 0, readsize);
				downloadCount += readsize;// 时时获取下载到的大小
				// 每次增长3%
				if (rate == 0 || (downloadCount * 100L / count) - 3 >= rate) {
					rate += 3;
					progressView.setTextViewText(R.id.notificationTitle,
							"正在下载爱熊宝【" + rate + "%】");
					progressView.setProgressBar(R.id.notificationProgress, 100,
							rate, false);
					Notification notification = new Notification.Builder(this)
							.setSmallIcon(R.drawable.icon)
							.setContentText(getString(R.string.down_fail))
							.build();

					notification.contentView = progressView;
					notificationManager
							.notify(R.layout.updateapp_notification_item,
									notification);
				}
			}
		} finally {
			if (connection != null) {
				connection.disconnect();
			}
			is.close();
			os.close();
		}
		return downloadCount;
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		// Clearing the flag lets a later start command download again.
		downloading = false;
		notificationManager.cancel(R.layout.updateapp_notification_item);
	}
}
