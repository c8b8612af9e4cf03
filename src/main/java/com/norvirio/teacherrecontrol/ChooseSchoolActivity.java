/*
 * Collects a teacher's name and a school choice, then passes both to RegisterActivity. The school
 * list is requested in onCreate, and again from the next button while no list has arrived. The
 * response callback keeps only the entries whose enabled flag is false. The picker dialog, the
 * chosen-school callback and the next button all index into that filtered list.
 * selectedSchoolIndex starts at -1 and becomes a real index only when the dialog reports a choice.
 */
package com.norvirio.teacherrecontrol;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.google.gson.Gson;
import com.norvirio.teacherrecontrol.api.ApiService;
import com.norvirio.teacherrecontrol.dialog.ChooseSchoolDialog;
import com.norvirio.teacherrecontrol.model.ScheduleListResponse;
import com.norvirio.teacherrecontrol.net.RequestThread;

import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

public class ChooseSchoolActivity extends BaseActivity {

    private EditText teacherNameEdit;

    private TextView schoolNameText;

    /**
     * Filtered copy of the server list. It stays null until a successful response is parsed, and
     * the next button uses that null as its signal to request again.
     */
    private ScheduleListResponse schoolList;

    private int selectedSchoolIndex = -1; //表示还没有选择

    /**
     * Shared by the first request in onCreate and the retry from the next button. Both paths show
     * the loading indicator first, and each outcome here hides it.
     */
    private RequestThread.RequestListener schoolListCallback = new RequestThread.RequestListener() {  //网络请求回调
        @Override
        public void onStart(String tag) {
        }

        @Override
        public void onSuccess(String tag, String response) {
            hideLoading();
            try {
                JSONObject jObject = new JSONObject(response);
                // Any returnCode other than 200 counts as a failure and leaves schoolList as it
                // was, so a later press of next requests again.
                if (jObject.getInt("returnCode") != 200) {
                    // Shows the server's "desc" text when the key is present, otherwise a fixed
                    // message.
                    String errStr = jObject.optString("desc", null) != null ? jObject
                            .getString("desc") : "获取学校列表失败";
                    Toast.makeText(ChooseSchoolActivity.this, errStr, Toast.LENGTH_SHORT).show();
                } else { //成功
                    // The same text is parsed a second time with Gson, now into the typed model;
                    // the JSONObject above served only to check the status.
                    ScheduleListResponse parsed = new Gson().fromJson(response, ScheduleListResponse.class); //拿到学校列表
                    //只保留enabled为false的条目

                    schoolList = new ScheduleListResponse();
                    // A new object replaces any earlier list, so positions reported by the dialog
                    // refer to this filtered list, not the raw one. For example, raw items
                    // [enabled, disabled, disabled] become a two-item list, and position 0 is the
                    // raw list's second entry.
                    schoolList.items = new ArrayList<ScheduleListResponse.ScheduleItem>();

                    for (ScheduleListResponse.ScheduleItem item : parsed.items) {
                        if (!item.enabled) {
                            schoolList.items.add(item);
                        }
                    }
                }
            } catch (JSONException e) {
                // A parse error, such as a missing returnCode, ends with the generic failure toast
                // and leaves schoolList unchanged.
                e.printStackTrace();
                Toast.makeText(ChooseSchoolActivity.this, "获取学校列表失败", Toast.LENGTH_SHORT).show();
            }
        }

        @Override
        public void onFailure(String tag, String errorInfo) {
            // On network failure schoolList keeps its previous value, so the next button retries
            // only if no list had arrived.
            hideLoading();
            Toast.makeText(ChooseSchoolActivity.this, "网络不给力", Toast.LENGTH_SHORT).show();
        }
    };

    private View.OnClickListener schoolPickerClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // The dialog receives schoolList as it is, which is null if no successful response has
            // arrived yet.
            ChooseSchoolDialog dialog = new ChooseSchoolDialog(); //弹出对话框
            dialog.setListener(schoolSelectListener);
            dialog.setSchools(schoolList);
            dialog.show(getFragmentManager(), "");
        }
    };

    private ChooseSchoolDialog.OnSchoolChosenListener schoolSelectListener = new ChooseSchoolDialog.OnSchoolChosenListener() {
        @Override
        public void onChosen(int position) {
            // position indexes the filtered schoolList.items. The label shows the item's
            // description, while its name is what is later sent on as ppId.
            selectedSchoolIndex = position;//选择学校的index
            schoolNameText.setText(schoolList.items.get(position).description);
        }
    };

    private View.OnClickListener nextClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // Checks run in order: empty name first, then a missing list, which starts a new
            // request instead of proceeding, then no selection. The screen moves on only when all
            // three pass.
            String inputName = teacherNameEdit.getText().toString();
            if (inputName.length() == 0) {
                Toast.makeText(ChooseSchoolActivity.this, "姓名不可为空", Toast.LENGTH_SHORT).show();
            } else if (schoolList == null) { //还没有获取到数据，重新请求获取学校列表
                showLoading();
                ApiService api = new ApiService();
                api.getSchoolInfo(schoolListCallback);
            } else if (selectedSchoolIndex == -1) {
                Toast.makeText(ChooseSchoolActivity.this, "请选择学校", Toast.LENGTH_SHORT).show();
            } else {
                // Sends the typed name, the chosen item's description as schoolName and its name
                // as ppId. It then finishes, so going back from the next screen does not return
                // here.
                Intent intent = new Intent(ChooseSchoolActivity.this, RegisterActivity.class);
                intent.putExtra("teacherName", inputName);
                intent.putExtra("schoolName", schoolList.items.get(selectedSchoolIndex).description);
                intent.putExtra("ppId", schoolList.items.get(selectedSchoolIndex).name);
                startActivity(intent);
                finish();
            }
        }
    };

    private View.OnClickListener backClickListener = new View.OnClickListener() { //返回
        @Override
        public void onClick(View v) {
            finish();
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_chooseschool);

        schoolNameText = (TextView) findViewById(R.id.chooseschool_school);
        teacherNameEdit = (EditText) findViewById(R.id.chooseschool_name);

        findViewById(R.id.chooseschool_schoollayout).setOnClickListener(schoolPickerClickListener);
        findViewById(R.id.chooseschool_next).setOnClickListener(nextClickListener);
        findViewById(R.id.back).setOnClickListener(backClickListener);

        showLoading();

        ApiService api = new ApiService();
        api.getSchoolInfo(schoolListCallback); //刚进来也要获取学校信息
    }
}
