/*
 * Edits the name kept in the session's school info. The form starts from SessionManager's cached
 * values, and a save posts the new name with the school id through ApiService. On returnCode 200
 * the cached name is overwritten with the input text. A network failure or an unparsable reply
 * each shows a toast and leaves the cache unchanged.
 */
package com.norvirio.teacherrecontrol;

import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.norvirio.teacherrecontrol.api.ApiService;
import com.norvirio.teacherrecontrol.api.SessionManager;
import com.norvirio.teacherrecontrol.model.SchoolInfoResponse;
import com.norvirio.teacherrecontrol.net.RequestThread;

import org.json.JSONException;
import org.json.JSONObject;

public class InformationEditActivity extends BaseActivity {

    private EditText nameInput;

    private View.OnClickListener saveClickListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            String name = nameInput.getText().toString();
            // Only empty text is blocked; a name of spaces is sent as it is.
            if (name.length() == 0) {
                Toast.makeText(InformationEditActivity.this, "名称不可为空格", Toast.LENGTH_SHORT).show();
            } else {
                SchoolInfoResponse school = SessionManager.getInstance().getSchoolInfo();
                showLoading();
                ApiService api = new ApiService();
                // The school id is read from the session again here rather than kept from
                // onCreate.
                api.updateTeacherName(school.school.id, name, apiCallback);
            }
        }
    };

    private RequestThread.RequestListener apiCallback = new RequestThread.RequestListener() {
        @Override
        public void onStart(String path) {

        }

        @Override
        public void onSuccess(String path, String data) {
            hideLoading();
            JSONObject body;
            try {
                body = new JSONObject(data);
                String desc = "修改失败";
                // On any other returnCode the cached name stays as it was.
                if (body.getInt("returnCode") == 200) {
                    desc = "修改成功";
                    // modify local data
                    SessionManager.getInstance().getSchoolInfo().school.name = nameInput.getText()
                            .toString();

                }
                // A server "desc" replaces both default messages; without it the default stays.
                if (body.optString("desc", null) != null) {
                    desc = body.getString("desc");
                }
                Toast.makeText(InformationEditActivity.this, desc, Toast.LENGTH_SHORT).show();
            } catch (JSONException e) {
                e.printStackTrace();
                Toast.makeText(InformationEditActivity.this, "抱歉，操作出现异常", Toast.LENGTH_SHORT).show();

            }

        }

        @Override
        public void onFailure(String path, String data) {
            hideLoading();
            Toast.makeText(InformationEditActivity.this, "网络不给力", Toast.LENGTH_SHORT).show();
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_informationedit);
        SchoolInfoResponse school = SessionManager.getInstance().getSchoolInfo();
        nameInput = (EditText)findViewById(R.id.informationedit_name);
        // The editable field holds school.name, while the school's own name is shown read-only
        // from schoolName.
        nameInput.setText(school.school.name);
        ((TextView)findViewById(R.id.informationedit_school)).setText(school.school.schoolName);
        findViewById(R.id.informationedit_sure).setOnClickListener(saveClickListener);
        findViewById(R.id.back).setOnClickListener(backClickListener);
    }

    private View.OnClickListener backClickListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            finish();
        }
    };
}
