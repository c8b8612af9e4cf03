/*
 * Final registration step: takes a password, hashes it and registers the teacher through
 * ApiService.saveTeacher. The phone, code, name, school and ppId values come from extras that
 * VerificationCodeActivity forwards. The hash is kept in loginPassword between the click and
 * registerCallback. On a 200 returnCode the phone and that hash go into preferences under
 * teacherPhone and loginPassword, the keys StartActivity reads to log in at launch.
 * LoginActivity.autoLoginPending is then set before the screen finishes. passwordWatcher enables
 * the confirm button only while the field is non-empty.
 */
package com.norvirio.teacherrecontrol;

import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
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
 * 功能描述：完善资料页面
 * 
 */
public class SetPasswordActivity extends BaseActivity{

	private EditText passwordInput;
	private Button confirmButton;
	
	private String phone = "";    /** 用户手机号码 */
	private String loginPassword;    /** 注册所用的加盐 md5 密码，注册成功后存入本地 */
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_setpassword);
		
		// Overwrites the empty default; the field becomes null if the intent carries no phone
		// extra.
		phone = getIntent().getStringExtra("phone");
		
		getView();
		setListener(); 
	}
	
	/** 获取控件 */
	private void getView(){
		passwordInput = (EditText) findViewById(R.id.setpassword_password);
		passwordInput.addTextChangedListener(passwordWatcher);
		confirmButton = (Button) findViewById(R.id.setpassword_into);
	}

	/** 设置监听 */
	private void setListener(){
		confirmButton.setOnClickListener(confirmListener);
		findViewById(R.id.setpassword_empty).setOnClickListener(clearListener);
		findViewById(R.id.back).setOnClickListener(backListener);
	}
	
	/** 返回点击事件 */
	private OnClickListener backListener = new OnClickListener() {
		
		@Override
		public void onClick(View v) {
			finish();
		}
	};
	
	/** 确定按钮点击事件 */
	private OnClickListener confirmListener = new OnClickListener(){

		@Override
		public void onClick(View v) {
			String password = passwordInput.getText().toString();
			
			// More than 5 characters means at least 6; a one-character password passes the
			// watcher's enabling check but is rejected here.
			if(password.length()>5){
				String validateCode = getIntent().getStringExtra("validate");
				String teacherName = getIntent().getStringExtra("teacherName");
				String schoolName = getIntent().getStringExtra("schoolName");
				String ppId = getIntent().getStringExtra("ppId");
				
				// Same suffix and hash as RetrieveActivity; this value is what gets stored locally
				// once registration succeeds.
				loginPassword = AppUtils.md5(password + "YOUR_PASSWORD_SALT");
				ApiService api = new ApiService();
				api.saveTeacher(phone, teacherName, validateCode, loginPassword, schoolName, ppId, registerCallback);
				showLoading();
				
			}else{
				Toast.makeText(SetPasswordActivity.this, "密码长度不能少于6位", Toast.LENGTH_SHORT).show();
			}  
		}
	};
	
	/** 请求注册后返回的数据 */
	private RequestListener registerCallback = new RequestListener() {

		@Override
		public void onStart(String url) {
			
		}

		@Override
		public void onSuccess(String url, String jsonText) {
			hideLoading();
			try {
				JSONObject json = new JSONObject(jsonText);
				int code = json.getInt("returnCode");
				if(code == 200){
					// Both values are stored only after a 200, so a failed registration leaves any
					// earlier saved credentials in place.
					AppUtils.putPreference(SetPasswordActivity.this, "teacherPhone", phone);
					AppUtils.putPreference(SetPasswordActivity.this, "loginPassword", loginPassword);
					
					LoginActivity.autoLoginPending = true;
					finish();
				}else{
					String desc = "注册失败";
					// optString with a null fallback lets a missing desc keep the default failure
					// text instead of throwing.
					if(json.optString("desc", null) != null){
						desc = json.getString("desc");
					}
					Toast.makeText(SetPasswordActivity.this, desc, Toast.LENGTH_SHORT).show();
				}
			} catch (JSONException e) {
				e.printStackTrace();
				Toast.makeText(SetPasswordActivity.this, "抱歉，操作出现异常", Toast.LENGTH_SHORT).show();
			}
		}

		@Override
		public void onFailure(String url, String jsonText) {
			hideLoading();
			Toast.makeText(SetPasswordActivity.this, "网络不给力", Toast.LENGTH_SHORT).show();
		}
	};
	
	/** 改变密码内容监听器 */
	private TextWatcher passwordWatcher = new TextWatcher() {
		
		@Override
		public void onTextChanged(CharSequence s, int start, int before, int count) {
			// Runs on every edit; the clear button's setText("") also triggers it, turning the
			// button grey and disabled.
			if(s.length()>0){
				confirmButton.setEnabled(true);
				confirmButton.setBackgroundResource(R.mipmap.login);
			}else{
				confirmButton.setEnabled(false);
				confirmButton.setBackgroundResource(R.mipmap.login_gray);
			}
		}
		
		@Override
		public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			
		}
		
		@Override
		public void afterTextChanged(Editable s) {
			
		}
	};

	/** 清除密码内容按钮点击事件 */
	private OnClickListener clearListener = new OnClickListener() {
		
		@Override
		public void onClick(View v) {
			passwordInput.setText("");
		}
	};
	
}
