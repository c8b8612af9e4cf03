/*
 * First step of registration, taking a mobile phone number. The next button is enabled and
 * restyled only while the phone field is non-empty. Pressing it requires exactly 11 characters,
 * then asks the server to send a validation code. On a 200 response, it starts
 * VerificationCodeActivity with the phone and the teacherName, schoolName and ppId extras this
 * screen was given, then closes.
 */
package com.norvirio.teacherrecontrol;

import android.content.Intent;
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

import org.json.JSONException;
import org.json.JSONObject;

public class RegisterActivity extends BaseActivity {

    private EditText phoneInput;
    private Button nextButton;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_register);
        phoneInput = (EditText) findViewById(R.id.register_phone);
        phoneInput.addTextChangedListener(phoneWatcher);
        nextButton = (Button) findViewById(R.id.register_next);
        nextButton.setOnClickListener(nextClickListener);
        findViewById(R.id.register_empty).setOnClickListener(clearClickListener);
        findViewById(R.id.back).setOnClickListener(backClickListener);
    }

    private TextWatcher phoneWatcher = new TextWatcher() {

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
            // The enabled state and the background change together. Clearing the field through the
            // empty button runs this with empty text and disables the button again.
            if (s.length() > 0) {
                nextButton.setEnabled(true);
                nextButton.setBackgroundResource(R.mipmap.login);
            } else {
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

    private OnClickListener clearClickListener = new OnClickListener() {
        @Override
        public void onClick(View v) {
            phoneInput.setText("");
        }
    };

    private OnClickListener backClickListener = new OnClickListener() {
        @Override
        public void onClick(View v) {
            RegisterActivity.this.finish();
        }
    };

    private OnClickListener nextClickListener = new OnClickListener() {

        @Override
        public void onClick(View v) {
            String phone = phoneInput.getText().toString();
            if (phone.length() == 0) {
                Toast.makeText(RegisterActivity.this, "手机号码不可为空", Toast.LENGTH_SHORT).show();
            } else if (phone.length() != 11) {
                Toast.makeText(RegisterActivity.this, "手机号码长度不正确", Toast.LENGTH_SHORT).show();
            } else {
                showLoading();
                ApiService api = new ApiService();
                api.sendValidateCode(phone, "0", validateCallback);
            }
        }
    };

    private RequestListener validateCallback = new RequestListener() {

        @Override
        public void onSuccess(String methodName, String result) {
            hideLoading();
            try {
                JSONObject body = new JSONObject(result);
                int code = body.getInt("returnCode");
                if (code == 200) {
                    // The phone is read from the field when the response arrives, so the forwarded
                    // number is whatever the field holds at that moment.
                    String phone = phoneInput.getText().toString();
                    startVerification(phone);
                } else {
                    // Unlike the other screens, desc is read with getString, so a missing desc
                    // throws JSONException and shows the generic send-failure toast.
                    String desc = body.getString("desc");
                    Toast.makeText(RegisterActivity.this, desc, Toast.LENGTH_SHORT).show();
                }
            } catch (JSONException e) {
                e.printStackTrace();
                Toast.makeText(RegisterActivity.this, "抱歉，验证码发送失败", Toast.LENGTH_SHORT).show();
            }
        }

        @Override
        public void onStart(String methodName) {

        }

        @Override
        public void onFailure(String methodName, String result) {
            hideLoading();
            Toast.makeText(RegisterActivity.this, "网络不给力", Toast.LENGTH_SHORT).show();
        }
    };

    private void startVerification(String phone) {
        Intent intent = new Intent(RegisterActivity.this,
                VerificationCodeActivity.class);
        intent.putExtra("phone", phone);
        // The extras are passed through unchanged. Any extra the launching intent lacks is
        // forwarded as null.
        String teacherName = getIntent().getStringExtra("teacherName");
        String schoolName = getIntent().getStringExtra("schoolName");
        String ppId = getIntent().getStringExtra("ppId");
        intent.putExtra("teacherName", teacherName);
        intent.putExtra("schoolName", schoolName);
        intent.putExtra("ppId", ppId);
        startActivity(intent);
        // Finishing here means going back from the verification screen skips this one.
        finish();
    }

}
