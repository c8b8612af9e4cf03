/*
 * Edits one schedule item passed in the launching intent. fillForm copies its times, seven day
 * flags and name into the form. The time rows open a 24-hour picker, and the two group boxes tick
 * Saturday–Sunday or Monday–Friday together. On confirm, the form is written back into the same
 * item and checked for at least one day and a non-empty name. It is then sent through ApiService
 * as addClock or editClock, to the class or the child endpoint chosen by the isClass extra. A 200
 * returnCode closes the screen with RESULT_OK; any other outcome leaves it open with a toast.
 */
package com.norvirio.teacherrecontrol;

import android.app.Activity;
import android.app.TimePickerDialog;
import android.os.Bundle;
import android.text.format.Time;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.TextView;
import android.widget.TimePicker;
import android.widget.Toast;

import com.norvirio.teacherrecontrol.api.ApiService;
import com.norvirio.teacherrecontrol.model.AlarmData;
import com.norvirio.teacherrecontrol.net.RequestThread;

import org.json.JSONException;
import org.json.JSONObject;

public class AlarmAddActivity extends BaseActivity {

    //判断是新增还是修改，true为新增
    private boolean isNew = true;

    /**
     * Item read from the "data" extra. fillForm dereferences it, and the confirm handler
     * overwrites and sends this same object, so the launcher has to supply one.
     */
    private AlarmData.AlarmItem alarmData;

    /**
     * One box per weekday: fillForm ticks them from "1" flags, and the confirm handler turns each
     * back into "1" or "0".
     */
    private CheckBox monCheck;

    private CheckBox tueCheck;

    private CheckBox wedCheck;

    private CheckBox thuCheck;

    private CheckBox friCheck;

    private CheckBox satCheck;

    private CheckBox sunCheck;

    private TextView nameView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_alarmadd);
        // A missing extra counts as new, which sends addClock with id "0".
        isNew = getIntent().getBooleanExtra("isNew", true);
        alarmData = (AlarmData.AlarmItem) getIntent().getSerializableExtra("data");
        monCheck = (CheckBox)findViewById(R.id.alarmadd_mon);
        tueCheck = (CheckBox)findViewById(R.id.alarmadd_tues);
        wedCheck = (CheckBox)findViewById(R.id.alarmadd_wed);
        thuCheck = (CheckBox)findViewById(R.id.alarmadd_thur);
        friCheck = (CheckBox)findViewById(R.id.alarmadd_fri);
        satCheck = (CheckBox)findViewById(R.id.alarmadd_sat);
        sunCheck = (CheckBox)findViewById(R.id.alarmadd_sun);
        nameView = (TextView)findViewById(R.id.alarmadd_name);
        fillForm(alarmData);
        CheckBox weekBox = (CheckBox)findViewById(R.id.alarmadd_week);
        CheckBox classBox = (CheckBox)findViewById(R.id.alarmadd_class);
        // The group boxes only push their state down to the day boxes; ticking days one by one
        // never changes a group box.
        weekBox.setOnCheckedChangeListener(weekCheckListener);
        classBox.setOnCheckedChangeListener(classCheckListener);
        findViewById(R.id.alarmadd_sure).setOnClickListener(sureClickListener);
        findViewById(R.id.back).setOnClickListener(backClickListener);
        findViewById(R.id.alarmadd_startlayout).setOnClickListener(startClickListener);
        findViewById(R.id.alarmadd_endlayout).setOnClickListener(endClickListener);
    }

    /**
     * 将数据填充到表单中
     */
    private void fillForm(AlarmData.AlarmItem data) {
        // Flags are compared with "1".equals, so a null flag is tolerated. Boxes are only ever
        // ticked here, so any value other than "1" leaves a box in its layout state.
        TextView startView = (TextView)findViewById(R.id.alarmadd_start);
        TextView endView = (TextView)findViewById(R.id.alarmadd_end);
        startView.setText(data.startTime);
        endView.setText(data.endTime);
        if("1".equals(data.monday)) {
        	monCheck.setChecked(true);
        }
        if("1".equals(data.tuesday)) {
        	tueCheck.setChecked(true);
        }
        if("1".equals(data.wednesday)) {
        	 wedCheck.setChecked(true);
        }
        if("1".equals(data.thursday)) {
        	thuCheck.setChecked(true);
        }
        if("1".equals(data.friday)) {
        	friCheck.setChecked(true);
        }
        if("1".equals(data.saturday)) {
        	satCheck.setChecked(true);
        }
        if("1".equals(data.sunday)) {
        	sunCheck.setChecked(true);
        }
        nameView.setText(data.name);
    }

    //确定点击事件
    private View.OnClickListener sureClickListener = new View.OnClickListener() {
        // The form is copied into alarmData before validation, so a rejected attempt still leaves
        // the edited values on the item. Status is forced to "1", so every save enables the plan.
        @Override
        public void onClick(View view) {
            TextView startView = (TextView)findViewById(R.id.alarmadd_start);
            TextView endView = (TextView)findViewById(R.id.alarmadd_end);
            alarmData.startTime = startView.getText().toString();
            alarmData.endTime = endView.getText().toString();
            alarmData.monday = monCheck.isChecked() ? "1" : "0";
            alarmData.tuesday = tueCheck.isChecked() ? "1" : "0";
            alarmData.wednesday = wedCheck.isChecked() ? "1" : "0";
            alarmData.thursday = thuCheck.isChecked() ? "1" : "0";
            alarmData.friday = friCheck.isChecked() ? "1" : "0";
            alarmData.saturday = satCheck.isChecked() ? "1" : "0";
            alarmData.sunday = sunCheck.isChecked() ? "1" : "0";
            alarmData.name = nameView.getText().toString();
            alarmData.status = "1";
            // True once any day box is ticked; with only Saturday ticked it stays false through
            // Friday and turns true at Saturday.
            boolean isSelect = false;
            isSelect = isSelect || monCheck.isChecked();
            isSelect = isSelect || tueCheck.isChecked();
            isSelect = isSelect || wedCheck.isChecked();
            isSelect = isSelect || thuCheck.isChecked();
            isSelect = isSelect || friCheck.isChecked();
            isSelect = isSelect || satCheck.isChecked();
            isSelect = isSelect || sunCheck.isChecked();
            if(!isSelect) {
                Toast.makeText(AlarmAddActivity.this, "请选择星期", Toast.LENGTH_SHORT).show();
                return;
            }
            // Only an empty name is rejected; a name made of spaces has a non-zero length and
            // passes.
            if(alarmData.name.length() == 0) {
                Toast.makeText(AlarmAddActivity.this, "请输入上网计划名称", Toast.LENGTH_SHORT).show();
                return;
            }
            // An edit keeps the item's own id, while a new item is sent with id "0".
            String requestMethod = "editClock";
            if(isNew) {
                requestMethod = "addClock";
                alarmData.id = "0";
            }
            // The target kind and id are read from the intent at send time, and only the child
            // path needs the mac extra.
            boolean isClass = getIntent().getBooleanExtra("isClass", false);
            showLoading();
            String id = getIntent().getStringExtra("id");
            if(isClass) {
                new ApiService().sendClassClock(alarmData, id, requestMethod, requestCallback);
            } else {
                String mac = getIntent().getStringExtra("mac");
                new ApiService().sendChildClock(alarmData, id, requestMethod, mac, requestCallback);
            }
        }
    };

    //保存闹钟的请求回调
    private RequestThread.RequestListener requestCallback = new RequestThread.RequestListener() {

        @Override
        public void onStart(String url) {

        }

        // A missing or non-numeric returnCode makes getInt throw, which lands in the catch and
        // shows the generic failure toast.
        @Override
        public void onSuccess(String url, String data) {
            hideLoading();
            try {
                JSONObject jsonObject = new JSONObject(data);
                if(jsonObject.getInt("returnCode") == 200) {
                    // The list screen reloads only when it gets RESULT_OK back.
                    setResult(Activity.RESULT_OK);
                    finish();
                } else {
                    String message = "操作失败";
                    // Without "desc" the generic failure text stays.
                    if(jsonObject.optString("desc", null) != null) {
                        message = jsonObject.getString("desc");
                    }
                    Toast.makeText(AlarmAddActivity.this, message, Toast.LENGTH_SHORT).show();
                }
            } catch (JSONException e) {
                e.printStackTrace();
                Toast.makeText(AlarmAddActivity.this, "操作失败", Toast.LENGTH_SHORT).show();
            }
        }

        // A network failure keeps the screen and the edited form, so the user can press confirm
        // again.
        @Override
        public void onFailure(String url, String data) {
            hideLoading();
            Toast.makeText(AlarmAddActivity.this, "网络不给力", Toast.LENGTH_SHORT).show();
        }
    };

    //周末全选、取消事件，同步周六和周日
    private CompoundButton.OnCheckedChangeListener weekCheckListener
            = new CompoundButton.OnCheckedChangeListener() {
        // Unticking the weekend box also unticks Saturday and Sunday, even when they were ticked
        // one by one.
        @Override
        public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
            satCheck.setChecked(isChecked);
            sunCheck.setChecked(isChecked);
        }
    };

    //上课日（周一至周五）全选、取消事件
    private CompoundButton.OnCheckedChangeListener classCheckListener
            = new CompoundButton.OnCheckedChangeListener() {
        // Same push-down pattern for Monday to Friday; any earlier individual choice among those
        // five is overwritten.
        @Override
        public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
            monCheck.setChecked(isChecked);
            tueCheck.setChecked(isChecked);
            wedCheck.setChecked(isChecked);
            thuCheck.setChecked(isChecked);
            friCheck.setChecked(isChecked);
        }
    };

    //返回点击事件
    private View.OnClickListener backClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            finish();
        }
    };

    //开始时间点击事件
    private View.OnClickListener startClickListener = new View.OnClickListener() {
        // The start and end rows share showTimePicker and differ only in the view that receives
        // the result.
        @Override
        public void onClick(View view) {
            TextView startView = (TextView)findViewById(R.id.alarmadd_start);
            showTimePicker(startView);
        }
    };

    //结束时间点击事件
    private View.OnClickListener endClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            TextView endView = (TextView)findViewById(R.id.alarmadd_end);
            showTimePicker(endView);
        }
    };

    /**
     * 显示时间选择页
     * @param timeView 控制显示时间的TextView对象
     */
    private void showTimePicker(TextView timeView) {
        // The picker opens at the current local time, not at the time already shown. The true
        // argument selects 24-hour mode, which matches the HH:mm text written back.
        Time time = new Time();
        time.setToNow();
        int h = time.hour;
        int m = time.minute;
        new TimePickerDialog(this, new TimeSetListener(timeView), h, m, true).show();
    }

    //选择好时间之后的回调类
    private class TimeSetListener implements TimePickerDialog.OnTimeSetListener {

        /**
         * Each picker gets its own listener holding its target view, so the start and end texts
         * are written separately.
         */
        private TextView timeView;

        private TimeSetListener(TextView view) {
            timeView = view;
        }

        /**
         * The hour and the minute are each zero-padded to two digits, so 7 and 5 give
         * "07:05" and 20 and 30 give "20:30".
         */
        @Override
        public void onTimeSet(TimePicker timePicker, int hourOfDay, int minute) {
            String time = "";
            if(hourOfDay < 10) {
                time += "0";
            }
            time += hourOfDay + ":";
            if(minute < 10) {
                time += "0";
            }
            time += minute;
            timeView.setText(time);
        }
    }

}
