/*
 * Process-wide startup: initializes ShareSDK and JPush, creates the image directory with any
 * missing parents, constructs an ImageLoader and hands the application context to AppManager, all
 * before any activity is created.
 */
package com.norvirio.teacherrecontrol;

import android.app.Application;
import android.content.Context;

import cn.jpush.android.api.JPushInterface;
import cn.sharesdk.framework.ShareSDK;

import com.norvirio.teacherrecontrol.util.AppManager;
import com.norvirio.teacherrecontrol.util.ImageLoader;
import com.norvirio.teacherrecontrol.util.StorageDirs;

import java.io.File;

public class TCApp extends Application {
	
	@SuppressWarnings("unused")
	private static Context appContext;

	@Override
	public void onCreate() {
		super.onCreate();
		appContext = this.getApplicationContext();
		ShareSDK.initSDK(this);
		JPushInterface.init(this);
		File dir = new File(StorageDirs.imageDir);
		if (!dir.exists()) {
			dir.mkdirs();
		}
		new ImageLoader();
		
		AppManager.getInstance().init(getApplicationContext());
	}
}
