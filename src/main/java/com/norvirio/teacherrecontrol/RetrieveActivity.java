/*
 * Password-reset screen: the user enters a phone number, requests a verification code, then
 * submits it with a new password. The send button checks for an 11-character phone and calls
 * ApiService.sendValidateCode. On a 200 returnCode the button disables itself and starts a
 * one-second countdownTask, driven by handler and the shared countdown field. The confirm button
 * checks all three inputs, hashes the password and calls ApiService.resetPassword, and
 * resetCallback closes the screen on 200. The destroyed flag, set in onDestroy, stops any
 * countdown tick still queued on the handler.
 */
package com.norvirio.teacherrecontrol;

import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import com.norvirio.teacherrecontrol.api.ApiService;
import com.norvirio.teacherrecontrol.net.RequestThread.RequestListener;
import com.norvirio.teacherrecontrol.util.AppUtils;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 功能描述：找回密码页面
 * 
 */
public class RetrieveActivity extends BaseActivity{

	private EditText phoneInput;
	private EditText passwordInput;
	private EditText codeInput;
	private Button sendButton;
	
	/**
	 * Set in onDestroy and checked by countdownTask, because a tick posted to handler can still
	 * run after the activity is gone.
	 */
	private boolean destroyed = false;
    private Handler handler = new Handler();
    /**
     * Seconds left before the send button is re-enabled; sendCodeCallback sets it to 60 and each
     * countdownTask run lowers it by one.
     */
    private int countdown;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_retrieve);
		
		getView();
		setListener(); 
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		destroyed = true;
	}
	
	private void getView(){
		phoneInput = (EditText) findViewById(R.id.retrieve_phone);
		passwordInput = (EditText) findViewById(R.id.retrieve_password);
		codeInput = (EditText) findViewById(R.id.retrieve_verificationcode);
		sendButton = (Button) findViewById(R.id.retrieve_send);
	}

	private void setListener(){
		sendButton.setOnClickListener(sendCodeListener);
		findViewById(R.id.retrieve_ok).setOnClickListener(resetListener);
		findViewById(R.id.back).setOnClickListener(backListener);
	}
	
	/** 返回点击事件 */
	private OnClickListener backListener = new OnClickListener() {
		
		@Override
		public void onClick(View v) {
			finish();
		}
	};
	
	/** 发送验证码 */
	private OnClickListener sendCodeListener = new OnClickListener(){

		@Override
		public void onClick(View v) {
			String phone = phoneInput.getText().toString();
			// Only the length is checked: an empty phone and any length other than 11 characters
			// are rejected before a request is made.
			if (phone.length() == 0) {
				Toast.makeText(RetrieveActivity.this, "手机号码不可为空", Toast.LENGTH_SHORT).show();
			} else if (phone.length() != 11) {
				Toast.makeText(RetrieveActivity.this, "手机号码长度不正确", Toast.LENGTH_SHORT).show();
			} else {
				showLoading();
				new ApiService().sendValidateCode(phone, "1", sendCodeCallback);
			}
		}
	};
	
	private RequestListener sendCodeCallback = new RequestListener() {

		@Override
		public void onStart(String url) {
		}

		@Override
		public void onSuccess(String url, String jsonText) {
			hideLoading();
			try {
				JSONObject json = new JSONObject(jsonText);
				int code = json.getInt("returnCode");
				// On 200 the label shows the starting (60) at once; the first decrement happens
				// one second later in countdownTask.
				if (code == 200) {
					countdown = 60;
					String text = getResources().getString(R.string.sendverification) + "(60)";
					sendButton.setEnabled(false);
					sendButton.setText(text);
					handler.postDelayed(countdownTask, 1000);
				} else {
					// getString throws if desc is missing, which falls through to the generic
					// failure toast below.
					String desc = json.getString("desc");
					Toast.makeText(RetrieveActivity.this, desc, Toast.LENGTH_SHORT).show();
				}
			} catch (JSONException e) {
				e.printStackTrace();
				Toast.makeText(RetrieveActivity.this, "抱歉，验证码发送失败", Toast.LENGTH_SHORT).show();
			}
		}

		@Override
		public void onFailure(String url, String jsonText) {
			hideLoading();
			Toast.makeText(RetrieveActivity.this, "网络不给力", Toast.LENGTH_SHORT).show();
		}
	};
	
	/** 保存按钮点击事件 */
	private OnClickListener resetListener = new OnClickListener(){

		@Override
		public void onClick(View v) {
			String phone = phoneInput.getText().toString();
			String password = passwordInput.getText().toString();
			String code =  codeInput.getText().toString();
			
			if(phone.length() == 0){
				Toast.makeText(RetrieveActivity.this, "手机号码不可为空", Toast.LENGTH_SHORT).show();
			}else if(phone.length()!=11){
				Toast.makeText(RetrieveActivity.this, "手机号码长度不正确", Toast.LENGTH_SHORT).show();
			}else if(password.length() == 0){
				Toast.makeText(RetrieveActivity.this, "密码不可为空", Toast.LENGTH_SHORT).show();
			}else if(password.length() < 6){
				Toast.makeText(RetrieveActivity.this, "密码长度不能少于6位", Toast.LENGTH_SHORT).show();
			}else if(code.length() == 0){
				Toast.makeText(RetrieveActivity.this, "请填写验证码", Toast.LENGTH_SHORT).show();
			}else{ // 验证码由服务器在重置时校验
				showLoading();
				// Uses the same suffix and AppUtils.md5 call as SetPasswordActivity, so both
				// screens send the password in the same hashed form.
				password = AppUtils.md5(password + "YOUR_PASSWORD_SALT");
				(new ApiService()).resetPassword(phone, code, password, resetCallback);
			}
		}
	};
	
	private RequestListener resetCallback = new RequestListener() {

		@Override
		public void onStart(String url) {
		}

		@Override
		public void onSuccess(String url, String jsonText) {
			hideLoading();
			try {
				String tip = "密码修改失败";
				JSONObject json = new JSONObject(jsonText);
				int code = json.getInt("returnCode");
				// Only 200 closes the screen; any other code keeps it open with the failure tip.
				if (code == 200) {
					tip = "密码修改成功";
					finish();
				}
				// A desc from the server, when present, replaces the default tip in both the
				// success and the failure case, so the toast may show the server text instead of
				// the success message.
				if(json.optString("desc", null) != null){
					tip = json.getString("desc");
				}
				
				Toast.makeText(RetrieveActivity.this, tip, Toast.LENGTH_SHORT).show();
			} catch (JSONException e) {
				e.printStackTrace();
				Toast.makeText(RetrieveActivity.this, "密码修改失败", Toast.LENGTH_SHORT).show();
			}
		}

		@Override
		public void onFailure(String url, String jsonText) {
			hideLoading();
			Toast.makeText(RetrieveActivity.this, "网络不给力", Toast.LENGTH_SHORT).show();
		}
	};
	
	private Runnable countdownTask = new Runnable() {

		@Override
		public void run() {
			if (destroyed) {
				return;
			}
			String text = getResources().getString(R.string.sendverification);
			countdown--;
			// Trace: the first run takes countdown from 60 to 59 and the label shows (59). The run
			// that brings it to 0 posts no further tick, restores the plain label and enables the
			// button, about 60 seconds after the code was sent.
			if (countdown > 0) {
				text += "(" + countdown + ")";
				handler.postDelayed(this, 1000);
			} else {
				sendButton.setEnabled(true);
			}
			sendButton.setText(text);
		}
	};
}
