/*
 * Login screen for a teacher account. A manual login sends the md5 of the typed password with a
 * fixed suffix appended. On creation the activity arms a one-shot flag, so its first resume reads
 * the saved phone and hashed password and logs in without typing. A successful response, from
 * either path, goes through one callback. It parses the school info into the SessionManager
 * singleton, opens MainActivity, saves the phone and the hashed password for the next automatic
 * login, and registers the phone as a push tag. The register and retrieve buttons only open other
 * screens.
 */
package com.norvirio.teacherrecontrol;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.EditText;
import android.widget.Toast;

import cn.jpush.android.api.JPushInterface;
import cn.jpush.android.api.TagAliasCallback;

import com.google.gson.Gson;
import com.norvirio.teacherrecontrol.api.ApiService;
import com.norvirio.teacherrecontrol.api.SessionManager;
import com.norvirio.teacherrecontrol.model.SchoolInfoResponse;
import com.norvirio.teacherrecontrol.net.RequestThread.RequestListener;
import com.norvirio.teacherrecontrol.util.AppUtils;
import com.norvirio.teacherrecontrol.util.FileLogger;

import java.util.LinkedHashSet;
import java.util.Set;

import org.json.JSONException;
import org.json.JSONObject;

public class LoginActivity extends BaseActivity {

	private EditText phoneInput;
	private EditText passwordInput;
	/** 本次登录所用的加盐 md5 密码，登录成功后存入本地（不存明文） */
	private String loginPassword;

	/**
	 * Set in onCreate and cleared on the first onResume, so automatic login runs once per creation
	 * and not each time the user comes back to this screen. Being static, one value is shared by
	 * every instance.
	 */
	public static boolean autoLoginPending = false;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_login);
		autoLoginPending = true;
		initView();
	}

	@Override
	protected void onResume() {
		super.onResume();
		if (autoLoginPending) {
			autoLoginPending = false;
			restoreCredentials();
		}
	}

	/**
	 * 初始化控件
	 */
	private void initView() {
		phoneInput = (EditText) findViewById(R.id.login_phone);
		passwordInput = (EditText) findViewById(R.id.login_password);
		findViewById(R.id.login_l).setOnClickListener(loginClickListener);
		findViewById(R.id.login_register).setOnClickListener(
				registerClickListener);
		findViewById(R.id.login_retrieve).setOnClickListener(
				retrieveClickListener);
	}

	private OnClickListener loginClickListener = new OnClickListener() {
		@Override
		public void onClick(View v) {
			String phone = phoneInput.getText().toString();
			String password = passwordInput.getText().toString();
			if (phone.length() == 0) {
				Toast.makeText(LoginActivity.this, "手机号码不可为空",
						Toast.LENGTH_SHORT).show();
			} else if (password.length() == 0) {
				Toast.makeText(LoginActivity.this, "密码不可为空",
						Toast.LENGTH_SHORT).show();
			} else {
				// The hash is kept in the field, not a local variable, because loginCallback saves
				// this exact value to preferences after success. The plain text is never stored.
				loginPassword = AppUtils.md5(password
						+ "YOUR_PASSWORD_SALT");
				ApiService api = new ApiService();
				api.loginTeacher(phone, loginPassword, loginCallback);
				// The loading indicator is shown once the request is issued. Both onSuccess and
				// onFailure hide it.
				showLoading();
			}
		}
	};

	/**
	 * 从本地恢复登录凭据并自动登录（本地存的是加盐 md5 密码，直接用于登录）
	 */
	private void restoreCredentials() {
		// Both preferences default to empty strings. On a first launch, or when either value is
		// missing, the length check below skips automatic login.
		String savedPhone = AppUtils.getPreference(this, "teacherPhone", "");
		String savedPassword = AppUtils.getPreference(this, "loginPassword", "");
		// The phone is filled in even when no password is saved, so the user only has to type the
		// password.
		phoneInput.setText(savedPhone);
		if (savedPhone.length() > 0 && savedPassword.length() > 0) {
			// The saved value is already the salted md5, so it is sent as is. Hashing it again
			// would send a different value from a manual login.
			loginPassword = savedPassword;
			new ApiService().loginTeacher(savedPhone, loginPassword, loginCallback);
			showLoading();
		}
	}

	/**
	 * Shared by manual login and restoreCredentials, so both paths end the same way.
	 */
	private RequestListener loginCallback = new RequestListener() {

		@Override
		public void onSuccess(String methodName, String result) {
			hideLoading();
			try {
				JSONObject body = new JSONObject(result);
				// getInt throws JSONException when returnCode is missing or not numeric. That
				// lands in the catch block and shows the generic failure toast.
				int code = body.getInt("returnCode");
				if (code == 200) {
					// 保存登录返回的信息
					Gson gson = new Gson();
					// The full response is parsed a second time with Gson. SessionManager must
					// hold it before MainActivity starts, because later screens read teacher ids
					// from it.
					SchoolInfoResponse info = gson.fromJson(result,
							SchoolInfoResponse.class);
					SessionManager.getInstance().setSchoolInfo(info);
					// 跳转到主界面
					Intent intent = new Intent(LoginActivity.this,
							MainActivity.class);
					startActivity(intent);
					// 本地存储手机号和加盐 md5 密码
					String phone = phoneInput.getText().toString();
					AppUtils.putPreference(LoginActivity.this, "teacherPhone",
							phone);
					AppUtils.putPreference(LoginActivity.this, "loginPassword",
							loginPassword);
					LoginActivity.this.finish();
					// finish() only schedules the activity's end, so this call still runs. It uses
					// the application context.
					setPushTag(phone);
				} else {
					String desc = "登录失败";
					// When the response has no desc key, the default failure message is kept.
					if (body.optString("desc", null) != null) {
						desc = body.getString("desc");
					}
					Toast.makeText(LoginActivity.this, desc, Toast.LENGTH_SHORT)
							.show();
				}
			} catch (JSONException e) {
				e.printStackTrace();
				Toast.makeText(LoginActivity.this, "登录失败", Toast.LENGTH_SHORT)
						.show();
			}
		}

		@Override
		public void onStart(String methodName) {

		}

		@Override
		public void onFailure(String methodName, String result) {
			hideLoading();
			Toast.makeText(LoginActivity.this, "网络不给力", Toast.LENGTH_SHORT)
					.show();
		}
	};
	// 推送绑定结果回调
	private TagAliasCallback tagAliasCallback = new TagAliasCallback() {

		@Override
		public void gotResult(int responseCode, String alias, Set<String> tags) {
			FileLogger.logInfo("LoginActivity",
					"JPushrBReceiver tagAliasCallback arg0: " + responseCode
							+ " arg1: " + alias + " arg2: " + tags);
			// A response code of 0 is logged as success; any other code is logged as failure.
			if (responseCode == 0) {
				System.out.println("aaa---sure");
			} else {
				System.out.println("aaa---fiale");
			}

		}
	};

	private OnClickListener registerClickListener = new OnClickListener() {
		@Override
		public void onClick(View v) {
			Intent intent = new Intent(LoginActivity.this,
					ChooseSchoolActivity.class);
			startActivity(intent);
		}
	};

	private OnClickListener retrieveClickListener = new OnClickListener() {
		@Override
		public void onClick(View v) {
			Intent intent = new Intent(LoginActivity.this,
					RetrieveActivity.class);
			startActivity(intent);
		}
	};

	private void setPushTag(String userId) {
		// The tag set holds just one element, the phone number.
		Set<String> set = new LinkedHashSet<String>();
		set.add(userId);
		JPushInterface.setTags(getApplicationContext(), set, tagAliasCallback);
	}

}
