/*
 * Registers the activity with ImageLoader on creation, logs lifecycle events through FileLogger,
 * and manages one non-cancelable loading dialog. A paused flag, set in onPause and cleared in
 * onResume, lets hideLoading put off dismissal. If hideLoading runs while paused, the dialog stays
 * up and the next onResume calls hideLoading again. A granted result for permission request 101 is
 * forwarded to ImageLoader.
 */
package com.norvirio.teacherrecontrol;

import android.app.Activity;
import android.content.pm.PackageManager;
import android.os.Bundle;

import com.norvirio.teacherrecontrol.dialog.LoadingDialog;
import com.norvirio.teacherrecontrol.util.FileLogger;
import com.norvirio.teacherrecontrol.util.ImageLoader;

public class BaseActivity extends Activity {

	private LoadingDialog loadingDialog;
	/**
	 * Set by every hideLoading call and cleared only by showLoading. While it stays true, each
	 * onResume calls hideLoading, which does nothing once loadingDialog is null.
	 */
	private boolean dismissPending = false;
	
	private boolean paused = false;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		ImageLoader.setActivity(this);
		FileLogger.logInfo("BaseActivity", "onCreate [ " + this.getClass().getSimpleName() + " ]");
	}
	
	public void showLoading() {
		loadingDialog = new LoadingDialog();
		loadingDialog.setCancelable(false);
		loadingDialog.show(getFragmentManager(), "");
		// Cleared after showing, so a dismissal asked for an earlier dialog is not applied to this
		// one on the next onResume.
		dismissPending = false;
	}
	
	@Override
	protected void onPause() {
		super.onPause();
		paused = true;
		FileLogger.logInfo("BaseActivity", "onPause [ " + this.getClass().getSimpleName() + " ]");
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		paused = false;
		if (dismissPending) {
			hideLoading();
		}
		FileLogger.logInfo("BaseActivity", "onResume [ " + this.getClass().getSimpleName() + " ]");
	}
	
	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		// ImageLoader asks with code 101 and its requests wait for the grant
		if (requestCode == 101 && grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
			ImageLoader.onStoragePermissionGranted();
		}
	}
	
	public void hideLoading() {
		// while paused the dialog cannot be dismissed; onResume retries
        dismissPending = true;
		if (loadingDialog != null) {
			if (!paused) {
				loadingDialog.dismiss();
				loadingDialog = null;
			}
		}
	}
	
}
