/*
 * Shows the app's version and lets the user check for a newer one. The update button shows the
 * spinner and sends getVersionInfo with versionHandler. The handler hides the spinner, then does
 * one of three things: toasts the server's desc, toasts that the app is current, or opens a dialog
 * whose confirm button starts UpdateAPPService with the download url. The back button only
 * finishes the screen.
 */
package com.norvirio.teacherrecontrol;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.norvirio.teacherrecontrol.api.ApiService;
import com.norvirio.teacherrecontrol.dialog.CustomDialog;
import com.norvirio.teacherrecontrol.net.TextResponseHandler;
import com.norvirio.teacherrecontrol.service.UpdateAPPService;
import com.norvirio.teacherrecontrol.util.AppUtils;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 功能描述：关于页面，显示版本并检查更新
 */
public class AboutActivity extends BaseActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_about);
		((TextView) findViewById(R.id.about_version)).setText("版本号：" + AppUtils.getVersionName(this));
		// updateClickListener and backClickListener are field initializers that run when the
		// activity is constructed, so they are already set here even though they are declared
		// below.
		findViewById(R.id.about_update).setOnClickListener(updateClickListener);
		findViewById(R.id.back).setOnClickListener(backClickListener);
	}

	private View.OnClickListener updateClickListener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			showLoading();
			new ApiService().getVersionInfo(versionHandler);
		}
	};

	private TextResponseHandler versionHandler = new TextResponseHandler() {

		@Override
		public void handleSuccess(int statusCode, String responseString) {
			// hideLoading runs before parsing, so the spinner goes away on every path, a parse
			// error included.
			hideLoading();
			try {
				JSONObject body = new JSONObject(responseString);
				// Any returnCode but 200 is a refusal: its desc is shown and data is never read.
				if (body.getInt("returnCode") != 200) {
					Toast.makeText(AboutActivity.this, body.getString("desc"), Toast.LENGTH_SHORT).show();
					return;
				}
				JSONObject data = body.getJSONObject("data");
				String version = data.getString("version");
				// Only when AppUtils.isNewerVersion is true is the url read and the dialog
				// offered.
				if (AppUtils.isNewerVersion(AboutActivity.this, version)) {
					confirmUpdate(version, data.getString("url"));
				} else {
					Toast.makeText(AboutActivity.this, "已是最新版本", Toast.LENGTH_SHORT).show();
				}
			} catch (JSONException e) {
				e.printStackTrace();
				Toast.makeText(AboutActivity.this, "检查更新失败", Toast.LENGTH_SHORT).show();
			}
		}

		@Override
		public void handleFailure(int statusCode, String responseString) {
			hideLoading();
			Toast.makeText(AboutActivity.this, "网络不给力", Toast.LENGTH_SHORT).show();
		}
	};

	private void confirmUpdate(String version, final String url) {
		new CustomDialog.Builder(this).setTitle("发现新版本").setMessage("新版本 " + version + "，是否下载更新？")
				.setPositiveButton("更新", new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
						Intent intent = new Intent(AboutActivity.this, UpdateAPPService.class);
						intent.putExtra("url", url);
						startService(intent);
					}
				}).create().show();
	}

	private View.OnClickListener backClickListener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			finish();
		}
	};
}
