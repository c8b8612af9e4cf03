/*
 * Lists the schedule items of one class or one child, chosen by the isClass extra, passing the id
 * and mac extras along with requests. loadAlarms fetches the list through ApiService, hands the
 * Gson-parsed AlarmData to AlarmListView and toggles an empty-state view. Tapping an item or the
 * add button opens AlarmAddActivity for a result, and a RESULT_OK return reloads the list. A long
 * press asks for confirmation and sends delClock. The item switch sends editClock at once, and
 * AlarmUpdateCallback undoes the status flip if that request does not succeed. showLoading runs
 * before each request and hideLoading in each success or failure callback.
 */
package com.norvirio.teacherrecontrol;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Toast;

import com.google.gson.Gson;
import com.norvirio.teacherrecontrol.api.ApiService;
import com.norvirio.teacherrecontrol.dialog.SureDialog;
import com.norvirio.teacherrecontrol.model.AlarmData;
import com.norvirio.teacherrecontrol.net.RequestThread;
import com.norvirio.teacherrecontrol.view.AlarmListView;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Classname:AlarmListActivity
 * Description:上网计划列表页面
 *
 */
public class AlarmListActivity extends BaseActivity {

    /**
     * Class or child id from the "id" extra, forwarded unchanged to every request and to the
     * editor.
     */
    private String targetId;

    /**
     * Read from the "mac" extra; only the child requests send it.
     */
    private String deviceMac;

    /**
     * Picks the class or the child ApiService methods for loading, toggling and deleting, and is
     * forwarded to the editor.
     */
    private boolean isClass;

    private AlarmListView alarmListView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_alarmlist);
        targetId = getIntent().getStringExtra("id");
        isClass = getIntent().getBooleanExtra("isClass", false);
        deviceMac = getIntent().getStringExtra("mac");
        alarmListView = (AlarmListView)findViewById(R.id.alarm_list);
        alarmListView.setOnAlarmClickListener(itemClickListener);
        loadAlarms();
        findViewById(R.id.alarm_add).setOnClickListener(addClickListener);
        findViewById(R.id.back).setOnClickListener(backClickListener);
    }

    //加载闹钟列表
    private void loadAlarms() {
        // Called from onCreate and after a RESULT_OK return from the editor; loadCallback hides
        // the loading state again on either outcome.
        showLoading();
        if(isClass) {
            new ApiService().getClockList(targetId, loadCallback);
        } else {
            new ApiService().getChildClock(targetId, loadCallback);
        }
    }

    //闹钟列表加载回调
    private RequestThread.RequestListener loadCallback = new RequestThread.RequestListener() {

        @Override
        public void onStart(String url) {

        }

        // The body is parsed twice: once as a JSONObject to read returnCode, then by Gson into
        // AlarmData only when the code is 200.
        @Override
        public void onSuccess(String url, String data) {
            hideLoading();
            try {
                JSONObject jsonObject = new JSONObject(data);
                if(jsonObject.getInt("returnCode") == 200) {
                    AlarmData alarmData = new Gson().fromJson(data, AlarmData.class);
                    alarmListView.setData(alarmData);
                    // An empty list shows the empty view and a non-empty one hides it, e.g. after
                    // an add brings the count from 0 to 1.
                    if(alarmData.alarms.size() == 0) {
                        findViewById(R.id.alarm_empty).setVisibility(View.VISIBLE);
                    } else {
                        findViewById(R.id.alarm_empty).setVisibility(View.GONE);
                    }
                } else if(jsonObject.getInt("returnCode") == 401) {
                    findViewById(R.id.alarm_empty).setVisibility(View.VISIBLE);
                } else {
                    String message = "获取上网计划数据失败";
                    // Without "desc" the default message stays.
                    if(jsonObject.optString("desc", null) != null) {
                        message = jsonObject.getString("desc");
                    }
                    Toast.makeText(AlarmListActivity.this, message, Toast.LENGTH_SHORT).show();
                }
            } catch (JSONException e) {
                e.printStackTrace();
                Toast.makeText(AlarmListActivity.this, "获取上网计划数据出现错误", Toast.LENGTH_SHORT).show();
            }
        }

        @Override
        public void onFailure(String url, String data) {
            hideLoading();
            Toast.makeText(AlarmListActivity.this, "网络不给力", Toast.LENGTH_SHORT).show();
        }
    };

    //闹钟列表项的事件监听
    private AlarmListView.OnAlarmClickListener itemClickListener
            = new AlarmListView.OnAlarmClickListener() {

        // Opens the editor in edit mode with the same target extras; the list only changes after
        // the editor returns RESULT_OK and loadAlarms refetches.
        @Override
        public void onAlarmItemClick(AlarmData.AlarmItem data) {
            Intent intent = new Intent(AlarmListActivity.this, AlarmAddActivity.class);
            intent.putExtra("isNew", false);
            intent.putExtra("isClass", isClass);
            intent.putExtra("id", targetId);
            intent.putExtra("mac", deviceMac);
            intent.putExtra("data", data);
            startActivityForResult(intent, requestCode);
        }

        // Deletion is sent only from the dialog's onSure, through DeleteConfirmListener.
        @Override
        public void onAlarmItemLongClick(AlarmData.AlarmItem data) {
            SureDialog sureDialog = new SureDialog();
            sureDialog.setMessage("确定要删除该上网计划吗？");
            sureDialog.setListener(new DeleteConfirmListener(data));
            sureDialog.show(getFragmentManager(), "");
        }

        // Status is flipped in place before the request, so the row already shows the new state.
        // With isToggle true, AlarmUpdateCallback flips it back on rejection or failure; e.g.
        // switching off turns "1" into "0", and a failed call turns it back to "1" and refreshes.
        @Override
        public void onAlarmSwitchChanged(AlarmData.AlarmItem data, boolean isChecked) {
            data.status = isChecked ? "1" : "0";
            showLoading();
            if(isClass) {
                new ApiService().sendClassClock(data, targetId, "editClock",
                        new AlarmUpdateCallback(data, true));
            } else {
                new ApiService().sendChildClock(data, targetId, "editClock", deviceMac,
                        new AlarmUpdateCallback(data, true));
            }
        }
    };

    //闹钟删除确认回调
    private class DeleteConfirmListener implements SureDialog.SureListener {

        /**
         * The item to delete, kept until the user confirms.
         */
        private AlarmData.AlarmItem alarmData;

        DeleteConfirmListener(AlarmData.AlarmItem data) {
            alarmData = data;
        }

        /**
         * Uses isToggle false, so success removes the row locally instead of reloading the whole
         * list.
         */
        @Override
        public void onSure() {
            showLoading();
            if(isClass) {
                new ApiService().sendClassClock(alarmData, targetId, "delClock",
                        new AlarmUpdateCallback(alarmData, false));
            } else {
                new ApiService().sendChildClock(alarmData, targetId, "delClock", deviceMac,
                        new AlarmUpdateCallback(alarmData, false));
            }
        }
    }

    //闹钟更新的请求回调
    private class AlarmUpdateCallback implements RequestThread.RequestListener {

        private AlarmData.AlarmItem alarmData;

        /**
         * True for a switch change, false for a delete. It decides whether success removes the row
         * and whether failure undoes the status flip.
         */
        private boolean isToggle;

        AlarmUpdateCallback(AlarmData.AlarmItem data, boolean isToggle) {
            alarmData = data;
            this.isToggle = isToggle;
        }

        @Override
        public void onStart(String url) {

        }

        /**
         * Code 200 switches the toast to the success text and, for a delete, removes the row. Any
         * other code undoes a toggle's flip and leaves a delete untouched.
         */
        @Override
        public void onSuccess(String url, String data) {
            hideLoading();
            try {
                JSONObject jsonObject = new JSONObject(data);
                String message = "操作失败";
                if(jsonObject.getInt("returnCode") == 200) {
                    message = "操作成功";
                    if(!isToggle) {
                        alarmListView.removeAlarm(alarmData);
                        // Checked after removal, so deleting the last row shows the empty view.
                        if(alarmListView.getData().alarms.size() == 0) {
                            findViewById(R.id.alarm_empty).setVisibility(View.VISIBLE);
                        } else {
                            findViewById(R.id.alarm_empty).setVisibility(View.GONE);
                        }
                    }
                } else {
                    if(isToggle) {
                        // Undoes the earlier flip: "0" becomes "1" and any other value becomes
                        // "0", then the rows are redrawn.
                        alarmData.status = "0".equals(alarmData.status) ? "1" : "0";
                        alarmListView.refresh();
                    }
                }
                // "desc" replaces the default text on both success and failure; without it the
                // default stays.
                if(jsonObject.optString("desc", null) != null) {
                    message = jsonObject.getString("desc");
                }
                Toast.makeText(AlarmListActivity.this, message, Toast.LENGTH_SHORT).show();
            } catch (JSONException e) {
                e.printStackTrace();
                Toast.makeText(AlarmListActivity.this, "操作失败", Toast.LENGTH_SHORT).show();
                // A response that cannot be read counts as failure, so a toggle is undone here
                // too.
                if(isToggle) {
                    alarmData.status = "0".equals(alarmData.status) ? "1" : "0";
                    alarmListView.refresh();
                }
            }
        }

        @Override
        public void onFailure(String url, String data) {
            hideLoading();
            if(isToggle) {
                // A network error gets the same rollback, so the switch returns to the state it
                // had before the tap.
                alarmData.status = "0".equals(alarmData.status) ? "1" : "0";
                alarmListView.refresh();
            }
            Toast.makeText(AlarmListActivity.this, "网络不给力", Toast.LENGTH_SHORT).show();
        }
    }

    //打开新增、编辑闹钟页面的请求码
    private final int requestCode = 100;

    //添加闹钟按钮的点击事件
    private View.OnClickListener addClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            // AlarmItem is an inner class, so creating it needs an enclosing AlarmData instance.
            AlarmData.AlarmItem alarmData = (new AlarmData()).new AlarmItem();
            // Defaults for a new plan are 20:00 to 22:00 and enabled. No day flag is "1", so
            // fillForm ticks no day and the user must pick one before saving.
            alarmData.startTime = "20:00";
            alarmData.endTime = "22:00";
            alarmData.status = "1";
            alarmData.monday = "0";
            alarmData.tuesday = "0";
            alarmData.wednesday = "0";
            alarmData.thursday = "0";
            alarmData.friday = "0";
            alarmData.saturday = "0";
            Intent intent = new Intent(AlarmListActivity.this, AlarmAddActivity.class);
            intent.putExtra("isNew", true);
            intent.putExtra("isClass", isClass);
            intent.putExtra("id", targetId);
            intent.putExtra("mac", deviceMac);
            intent.putExtra("data", alarmData);
            startActivityForResult(intent, requestCode);
        }
    };

    //页面返回
    private View.OnClickListener backClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            finish();
        }
    };

    /**
     * The add and edit launches share requestCode 100. Back from the editor finishes without
     * setResult, giving RESULT_CANCELED, so only a successful save reloads.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if(requestCode == this.requestCode && resultCode == Activity.RESULT_OK) {
            loadAlarms();
        }
    }

}
