/*
 * Splash screen that routes to LoginActivity or MainActivity. When a phone and a hashed password
 * are stored in preferences, it starts ApiService.loginTeacher. Three seconds later splashTask
 * sets splashDone, and navigateNext picks the target by whether SessionManager holds school info.
 * loginCallback stores the parsed SchoolInfoResponse only while splashDone is still false, so a
 * reply arriving after the three seconds is dropped and the user lands on LoginActivity.
 */
package com.norvirio.teacherrecontrol;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;

import com.google.gson.Gson;
import com.norvirio.teacherrecontrol.api.ApiService;
import com.norvirio.teacherrecontrol.api.SessionManager;
import com.norvirio.teacherrecontrol.model.SchoolInfoResponse;
import com.norvirio.teacherrecontrol.net.RequestThread.RequestListener;
import com.norvirio.teacherrecontrol.util.AppUtils;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 功能描述：闪屏页面
 * 
 */
public class StartActivity extends BaseActivity {
	
	/**
	 * Static, so it lasts for the whole process: a later StartActivity skips both the login
	 * request and the delay.
	 */
	private static boolean splashDone = false;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_start);
		
		if (splashDone) { // splash already shown once, skip the delay
			navigateNext();
		} else {
			String phone = AppUtils.getPreference(this, "teacherPhone", "");
			String password = AppUtils.getPreference(this, "loginPassword", "");
			// If either value is empty no request is made, school info stays unset and the splash
			// ends at LoginActivity.
			if (phone.length() > 0 && password.length() > 0) { //已登录（本地存的是加盐 md5 密码）
				ApiService api = new ApiService();
				api.loginTeacher(phone, password, loginCallback);
			}
			new Handler().postDelayed(splashTask, 3000);
		}
	}
	
	@Override
	public void onBackPressed() {
		// back is ignored on the splash screen
	}
	
	private Runnable splashTask = new Runnable() {
		
		@Override
		public void run() {
			// check login status here
			splashDone = true;
			navigateNext();
		}
	};
	
	private void navigateNext() {
		
		SchoolInfoResponse schoolInfoResponse = SessionManager.getInstance().getSchoolInfo();
		
		if(schoolInfoResponse == null){
			startActivity(new Intent(this, LoginActivity.class));
		}else{
			startActivity(new Intent(StartActivity.this, MainActivity.class));
		}
		finish();
	}
	
	private RequestListener loginCallback = new RequestListener() {

		@Override
		public void onStart(String url) {
		}

		@Override
		public void onSuccess(String url, String jsonText) {
			if (splashDone) {
				return;
			}
			try {
				JSONObject json = new JSONObject(jsonText);
				int code = json.getInt("returnCode");
				if (code == 200) {
					SchoolInfoResponse result = new Gson().fromJson(jsonText, SchoolInfoResponse.class);
					
					SessionManager.getInstance().setSchoolInfo(result);
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}

		@Override
		public void onFailure(String url, String jsonText) {
		}
	};
}
