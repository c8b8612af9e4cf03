/*
 * Password change form. It checks the inputs, hashes the old and new passwords with the same
 * salted md5 as LoginActivity, and sends both with the teacher's user id from SessionManager. Only
 * on a 200 response is the new hash written to the loginPassword preference, so automatic login in
 * LoginActivity keeps matching the server. The screen then closes.
 */
package com.norvirio.teacherrecontrol;

import android.os.Bundle;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.EditText;
import android.widget.Toast;

import com.norvirio.teacherrecontrol.api.ApiService;
import com.norvirio.teacherrecontrol.api.SessionManager;
import com.norvirio.teacherrecontrol.net.RequestThread.RequestListener;
import com.norvirio.teacherrecontrol.util.AppUtils;

import org.json.JSONException;
import org.json.JSONObject;

public class ModifyPasswordActivity extends BaseActivity {

	private EditText oldPasswordInput;
	private EditText newPasswordInput;
	/** 发送的加盐 md5 新密码，修改成功后存入本地（不存明文） */
	private String loginPassword;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_modifypassword);
		oldPasswordInput = (EditText) findViewById(R.id.modifypassword_oldpassword);
		newPasswordInput = (EditText) findViewById(R.id.modifypassword_newpassword);
		findViewById(R.id.modifypassword_sure).setOnClickListener(
				confirmClickListener);
		findViewById(R.id.back).setOnClickListener(backClickListener);
	}

	private OnClickListener confirmClickListener = new OnClickListener() {

		@Override
		public void onClick(View v) {
			String oldPassword = oldPasswordInput.getText().toString();
			String newPassword = newPasswordInput.getText().toString();
			// The user id is read before validation, so this needs SessionManager school info even
			// when an input is rejected.
			String userId = SessionManager.getInstance().getSchoolInfo().teacher.userId;
			if (oldPassword.length() == 0) {
				Toast.makeText(ModifyPasswordActivity.this, "旧密码不可为空",
						Toast.LENGTH_SHORT).show();
			} else if (newPassword.length() == 0) {
				Toast.makeText(ModifyPasswordActivity.this, "新密码不可为空",
						Toast.LENGTH_SHORT).show();
			} else if (newPassword.length() < 6) {
				Toast.makeText(ModifyPasswordActivity.this, "密码长度不能少于6位",
						Toast.LENGTH_SHORT).show();
			} else {
				// The loading indicator is shown before hashing and sending. Both callbacks hide
				// it.
				showLoading();
				oldPassword = AppUtils.md5(oldPassword
						+ "YOUR_PASSWORD_SALT");
				// Kept in a field so passwordCallback can save exactly what was sent.
				loginPassword = AppUtils.md5(newPassword
						+ "YOUR_PASSWORD_SALT");
				ApiService api = new ApiService();
				api.revisePassword(userId, oldPassword, loginPassword,
						passwordCallback);
			}
		}
	};

	private RequestListener passwordCallback = new RequestListener() {
		@Override
		public void onSuccess(String methodName, String result) {
			hideLoading();
			try {
				JSONObject body = new JSONObject(result);
				String desc = "修改失败";
				int code = body.getInt("returnCode");
				if (code == 200) {
					desc = "修改成功";
					// Written only on success. On failure, the stored hash stays the old one that
					// still matches the server.
					AppUtils.putPreference(ModifyPasswordActivity.this,
							"loginPassword", loginPassword);
					finish();
				}
				// A server desc replaces both the success text and the failure text. With a 200
				// response and no desc, the success text is shown.
				if (body.optString("desc", null) != null) {
					desc = body.getString("desc");
				}
				Toast.makeText(ModifyPasswordActivity.this, desc,
						Toast.LENGTH_SHORT).show();
			} catch (JSONException e) {
				e.printStackTrace();
				Toast.makeText(ModifyPasswordActivity.this, "修改密码出现错误",
						Toast.LENGTH_SHORT).show();
			}
		}
		@Override
		public void onStart(String methodName) {

		}
		@Override
		public void onFailure(String methodName, String result) {
			hideLoading();
			Toast.makeText(ModifyPasswordActivity.this, "网络不给力",
					Toast.LENGTH_SHORT).show();
		}
	};

	private OnClickListener backClickListener = new OnClickListener() {
		@Override
		public void onClick(View v) {
			ModifyPasswordActivity.this.finish();
		}
	};

}
