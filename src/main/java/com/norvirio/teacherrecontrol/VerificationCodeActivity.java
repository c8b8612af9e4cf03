/*
 * Second registration step: the user types the code sent by SMS, while a 60-second countdown holds
 * the resend button disabled. Next forwards the phone, the code and the teacherName, schoolName
 * and ppId extras to SetPasswordActivity and closes this screen, without checking the code here.
 * Resend calls ApiService.sendValidateCode and restarts the countdown on a 200 returnCode.
 * startCountdown, countdownTask, handler and the countdown field share the timer state, and
 * destroyed halts ticks after onDestroy.
 */
package com.norvirio.teacherrecontrol;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import com.norvirio.teacherrecontrol.api.ApiService;
import com.norvirio.teacherrecontrol.net.RequestThread.RequestListener;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 功能描述：验证码确认页面
 * 
 */
public class VerificationCodeActivity extends BaseActivity{

	private EditText codeInput;
	private Button resendButton;
	private Button nextButton;
	
	private String phone;    /** 当前手机号码 */
	private boolean destroyed = false;
    private Handler handler = new Handler();
    /**
     * Seconds left on the resend button; startCountdown resets it to 60 and each countdownTask run
     * lowers it by one.
     */
    private int countdown;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_verificationcode);
		
		phone = getIntent().getStringExtra("phone");
		
		getView();
		setListener(); 
		
		// Must follow getView, which assigns resendButton; resend therefore starts disabled for 60
		// seconds.
		startCountdown();
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		destroyed = true;
	}
	
	/** 获取控件 */
	private void getView(){
		codeInput = (EditText) findViewById(R.id.verificationcode_verificationcode);
		codeInput.addTextChangedListener(codeWatcher);
		resendButton = (Button) findViewById(R.id.verificationcode_tip);
		nextButton = (Button) findViewById(R.id.verificationcode_next);
	}

	/** 设置监听 */
	private void setListener(){
		resendButton.setOnClickListener(resendListener);
		nextButton.setOnClickListener(nextListener);
		findViewById(R.id.verificationcode_empty).setOnClickListener(clearListener);
		findViewById(R.id.back).setOnClickListener(backListener);
	}
	
	/** 下一步按钮点击事件 */
	private OnClickListener nextListener = new OnClickListener(){

		@Override
		public void onClick(View v) {
			String code = codeInput.getText().toString();
			
			if(code.length() == 0){
				Toast.makeText(VerificationCodeActivity.this, "验证码不可为空", Toast.LENGTH_SHORT).show();
			}else{ // 验证码随注册提交，由服务器校验
				Intent intent = new Intent(VerificationCodeActivity.this, SetPasswordActivity.class);
				intent.putExtra("phone", phone);
				intent.putExtra("validate", code);
				// The three profile extras are copied through unchanged, as null when they were
				// missing here.
				String teacherName =getIntent().getStringExtra("teacherName");
				String schoolName = getIntent().getStringExtra("schoolName");
				String ppId = getIntent().getStringExtra("ppId");
				
				intent.putExtra("teacherName", teacherName);
				intent.putExtra("schoolName", schoolName);
				intent.putExtra("ppId", ppId);
				startActivity(intent);
				// finish removes this screen, so going back from SetPasswordActivity does not
				// return here.
				finish();
			}
		}
	};

	/** 再次发送点击事件 */
	private OnClickListener resendListener = new OnClickListener() {
		
		@Override
		public void onClick(View v) {
			// Reachable only after the countdown finishes, because startCountdown disables this
			// button until countdown reaches 0.
			showLoading();
			ApiService api = new ApiService();
			api.sendValidateCode(phone, "0", sendCallback);
		}
	};
	
	/** 请求发送返回的验证码 */
	private RequestListener sendCallback = new RequestListener() {

		@Override
		public void onStart(String url) {
		}

		@Override
		public void onSuccess(String url, String jsonText) {
			hideLoading();
			try {
				JSONObject json = new JSONObject(jsonText);
				int code = json.getInt("returnCode");
				if (code == 200) {
					// A successful resend resets countdown to 60 and disables the button again; a
					// non-200 reply leaves it enabled for another try.
					startCountdown();
				} else {
					String desc = json.getString("desc");
					Toast.makeText(VerificationCodeActivity.this, desc, Toast.LENGTH_SHORT)
							.show();
				}
			} catch (JSONException e) {
				e.printStackTrace();
				Toast.makeText(VerificationCodeActivity.this, "抱歉，验证码发送失败", Toast.LENGTH_SHORT)
						.show();
			}
		}

		@Override
		public void onFailure(String url, String jsonText) {
			hideLoading();
			Toast.makeText(VerificationCodeActivity.this, "网络不给力", Toast.LENGTH_SHORT).show();
		}
	};
	
	/** 改变验证码内容监听器 */
	private TextWatcher codeWatcher = new TextWatcher() {
		
		@Override
		public void onTextChanged(CharSequence s, int start, int before, int count) {
			// The next button is enabled only for non-empty text, matching the emptiness check in
			// nextListener.
			if(s.length()>0){
				nextButton.setEnabled(true);
				nextButton.setBackgroundResource(R.mipmap.login);
			}else{
				nextButton.setEnabled(false);
				nextButton.setBackgroundResource(R.mipmap.login_gray);
			}
		}
		
		@Override
		public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			
		}
		
		@Override
		public void afterTextChanged(Editable s) {
			
		}
	};

	/** 清除验证码内容按钮点击事件 */
	private OnClickListener clearListener = new OnClickListener() {
		
		@Override
		public void onClick(View v) {
			codeInput.setText("");
		}
	};
	
	/** 返回点击事件 */
	private OnClickListener backListener = new OnClickListener() {
		
		@Override
		public void onClick(View v) {
			finish();
		}
	};
	
	private void startCountdown() {
		countdown = 60;
		String text = getResources().getString(R.string.reproduce_verification_code) + "(60)";
		resendButton.setEnabled(false);
		resendButton.setText(text);
		handler.postDelayed(countdownTask, 1000);
	}
	
	private Runnable countdownTask = new Runnable() {
		
		@Override
		public void run() {
			if (destroyed) {
				return;
			}
			String text = getResources().getString(R.string.reproduce_verification_code);
			countdown--;
			// Trace: starting from 60, the label reads (59) after one second and keeps counting
			// down. The run that brings countdown to 0 restores the plain label, enables the
			// button and posts nothing more.
			if (countdown > 0) {
				text += "(" + countdown + ")";
				handler.postDelayed(this, 1000);
			} else {
				resendButton.setEnabled(true);
			}
			resendButton.setText(text);
		}
	};
}
