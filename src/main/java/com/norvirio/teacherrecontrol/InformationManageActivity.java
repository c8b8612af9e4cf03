/*
 * Shows the phone number from the session's school info and opens either the name edit screen or
 * the password screen. It sends no requests of its own.
 */
package com.norvirio.teacherrecontrol;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.norvirio.teacherrecontrol.api.SessionManager;
import com.norvirio.teacherrecontrol.model.SchoolInfoResponse;

public class InformationManageActivity extends BaseActivity {
	
	private View.OnClickListener userInfoClickListener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			Intent intent = new Intent(InformationManageActivity.this,
					InformationEditActivity.class);
			startActivity(intent);
		}
	};
	private View.OnClickListener passwordClickListener = new View.OnClickListener() {
		
		@Override
		public void onClick(View v) {
			Intent intent = new Intent(InformationManageActivity.this,ModifyPasswordActivity.class);
			startActivity(intent);
		}
	};
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_informationnamage);
		SchoolInfoResponse school = SessionManager.getInstance().getSchoolInfo();
		((TextView) findViewById(R.id.informationnamage_phone)).setText(school.school.phone);
		findViewById(R.id.informationnamage_user).setOnClickListener(userInfoClickListener);
		findViewById(R.id.informationnamage_password).setOnClickListener(passwordClickListener);
		findViewById(R.id.back).setOnClickListener(backClickListener);
	}
	private View.OnClickListener backClickListener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			finish();
		}
	};

}
