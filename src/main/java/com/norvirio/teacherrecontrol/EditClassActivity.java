/*
 * Shows one cached class and lets the teacher rename it, toggle its control flag and open related
 * screens; it also displays the class's QR code. The class is picked by its index in
 * SessionManager's cached school info, passed as the "position" extra and checked in onCreate. The
 * listeners then read and write that same ClassInfo in place. The control checkbox and the save
 * button each send a request. On success the callback updates the cache and sets RESULT_OK; on
 * failure the checkbox's callback restores the box from the cached room value. The plan, app list
 * and all-students buttons start other screens with the class id or index.
 */
package com.norvirio.teacherrecontrol;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Bundle;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.EncodeHintType;
import com.google.zxing.MultiFormatWriter;
import com.google.zxing.WriterException;
import com.google.zxing.common.BitMatrix;
import com.norvirio.teacherrecontrol.api.ApiService;
import com.norvirio.teacherrecontrol.api.SessionManager;
import com.norvirio.teacherrecontrol.model.SchoolInfoResponse;
import com.norvirio.teacherrecontrol.net.RequestThread;

import java.util.Hashtable;

import org.json.JSONException;
import org.json.JSONObject;

public class EditClassActivity extends BaseActivity {

    /**
     * Intent extra key holding the class's index in the cached classes list. onCreate reads it
     * with -1 as the default.
     */
    public static String positionExtraKey = "position"; //第几个班级

    /**
     * -1 means there is no valid index, and onCreate then finishes.
     */
    private int classPosition = -1;

    /**
     * Reference obtained from SessionManager; every edit below is made to this object in place.
     */
    private SchoolInfoResponse schoolInfo; //学校信息

    private View.OnClickListener controlClickListener = new View.OnClickListener() { //操作本班监听器
        @Override
        public void onClick(View v) {

            // By the time a CheckBox click listener runs, the box has already toggled, so
            // isChecked is the requested new state: checked sends "1", unchecked sends "0".
            CheckBox checkBox = (CheckBox) v;
            String classId = schoolInfo.school.classes.get(classPosition).id; //班级id
            String isOperate = checkBox.isChecked() ? "1" : "0";
            showLoading();
            ApiService api = new ApiService();
            api.controlStudents(classId, isOperate, controlCallback);
        }
    };

    /**
     * On each failure path the box is reset from the cached room value. That value still holds the
     * state from before the click, because only the success path writes it.
     */
    private RequestThread.RequestListener controlCallback = new RequestThread.RequestListener() {

        @Override
        public void onStart(String tag) {

        }

        @Override
        public void onSuccess(String tag, String response) {
            hideLoading();

            try {
                JSONObject jObject = new JSONObject(response);
                if (jObject.getInt("returnCode") != 200) {
                    String errStr = jObject.optString("desc", null) != null ? jObject
                            .getString("desc") : "操作失败";
                    Toast.makeText(EditClassActivity.this, errStr, Toast.LENGTH_SHORT).show();

                    // For example, if room is "1" and the user unchecked the box, a rejected
                    // request checks it again.
                    boolean isChecked = "1".equals(schoolInfo.school.classes.get(classPosition).room);
                    CheckBox checkBox = (CheckBox) findViewById(R.id.editclass_control);
                    checkBox.setChecked(isChecked); //和原来保持一致
                } else {
                    //需要更改本地缓存完成同步
                    String isOn = ((CheckBox) findViewById(R.id.editclass_control)).isChecked() ? "1" : "0";
                    // On success the box state is copied into room, so later reads of the cache
                    // agree with the server.
                    schoolInfo.school.classes.get(classPosition).room = isOn;

                    // If data or classtitle is missing, the catch below runs after room has
                    // already been updated. The box then keeps its new state, but RESULT_OK is not
                    // set.
                    JSONObject dataObject = jObject.getJSONObject("data"); //返回数据

                    String classTitle = dataObject.getString("classtitle");

                    schoolInfo.school.classes.get(classPosition).name = classTitle;//修改缓存

                    // RESULT_OK tells the opener that the cached class changed.
                    setResult(RESULT_OK);

                }
            } catch (JSONException e) {
                e.printStackTrace();
                Toast.makeText(EditClassActivity.this, "操作失败", Toast.LENGTH_SHORT).show();
                boolean isChecked = "1".equals(schoolInfo.school.classes.get(classPosition).room);
                CheckBox checkBox = (CheckBox) findViewById(R.id.editclass_control);
                checkBox.setChecked(isChecked); //和原来保持一致
            }
        }

        @Override
        public void onFailure(String tag, String errorInfo) {
            hideLoading();
            Toast.makeText(EditClassActivity.this, "网络不给力", Toast.LENGTH_SHORT).show();
            boolean isChecked = "1".equals(schoolInfo.school.classes.get(classPosition).room);
            CheckBox checkBox = (CheckBox) findViewById(R.id.editclass_control);
            checkBox.setChecked(isChecked); //和原来保持一致
        }
    };

    private View.OnClickListener saveClickListener = new View.OnClickListener() { //编辑更改保存监听器
        @Override
        public void onClick(View v) {
            // Checks the class name first, then the teacher name, and sends a request only when
            // both are non-empty.
            String className = classNameEdit.getText().toString();
            String teacherName = teacherNameEdit.getText().toString();

            if (className.length() == 0) {
                Toast.makeText(EditClassActivity.this, "班级名称不可为空!", Toast.LENGTH_SHORT).show();
            } else if (teacherName.length() == 0) {
                Toast.makeText(EditClassActivity.this, "老师名称不可为空!", Toast.LENGTH_SHORT).show();
            } else {
                String classID = schoolInfo.school.classes.get(classPosition).id;

                showLoading();
                ApiService api = new ApiService();
                api.updateClass(className, teacherName, classID, saveCallback); //保存，班级名称，老师名称，classID
            }
        }
    };

    /**
     * Runs after the save click has shown loading, and each outcome hides it.
     */
    private RequestThread.RequestListener saveCallback = new RequestThread.RequestListener() { //班级更改保存回调

        @Override
        public void onStart(String tag) {

        }

        @Override
        public void onSuccess(String tag, String response) {
            hideLoading();

            try {
                JSONObject jObject = new JSONObject(response);
                // On a non-200 returnCode the cache is left unchanged and the fields keep the
                // typed text.
                if (jObject.getInt("returnCode") != 200) {
                    String errStr = jObject.optString("desc", null) != null ? jObject
                            .getString("desc") : "班级修改失败";
                    Toast.makeText(EditClassActivity.this, errStr, Toast.LENGTH_SHORT).show();
                } else {
                    //同步本地缓存

                    String className = classNameEdit.getText().toString();
                    String teacherName = teacherNameEdit.getText().toString();

                    // The cache takes the edit-text values read again when the response arrives.
                    // The class name goes into both teacher and name, and the teacher name into
                    // status, matching the mapping onCreate reads and CreateClassActivity writes.
                    schoolInfo.school.classes.get(classPosition).teacher = className;
                    schoolInfo.school.classes.get(classPosition).status = teacherName;
                    schoolInfo.school.classes.get(classPosition).name = className;

                    setResult(RESULT_OK);

                    Toast.makeText(EditClassActivity.this, "修改成功", Toast.LENGTH_SHORT).show();
                }
            } catch (JSONException e) {
                e.printStackTrace();
                Toast.makeText(EditClassActivity.this, "班级修改出现错误", Toast.LENGTH_SHORT).show();
            }
        }

        @Override
        public void onFailure(String tag, String errorInfo) { //回调失败
            hideLoading();
            Toast.makeText(EditClassActivity.this, "网络不给力", Toast.LENGTH_SHORT).show();
        }
    };

    private View.OnClickListener planClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // Opens the alarm list for this class with its id; isClass true marks the request as
            // class-level, and mac is empty.
            Intent intent = new Intent(EditClassActivity.this, AlarmListActivity.class);
            intent.putExtra("id", schoolInfo.school.classes.get(classPosition).id); //班级id
            intent.putExtra("isClass", true);
            intent.putExtra("mac", "");
            startActivity(intent);
        }
    };
    private View.OnClickListener appListClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {

            // Sends the class id under the "ID" key with an empty token and the isClass flag.
            Intent intent = new Intent(EditClassActivity.this, AppWhiteListActivity.class); //跳转到APP列表
            intent.putExtra("ID", schoolInfo.school.classes.get(classPosition).id);
            intent.putExtra("token", "");
            intent.putExtra("isClass", true);//班级的标志
            startActivity(intent);

        }
    };

    private View.OnClickListener allStudentClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // Passes the index under the key "position", the same string this screen reads from
            // its own intent, rather than the class id.
            Intent intent = new Intent(EditClassActivity.this, AllStudentActivity.class);
            intent.putExtra("position", classPosition);
            startActivity(intent); //看全部学生
        }
    };

    private View.OnClickListener backClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            finish();
        }
    };

    private EditText classNameEdit; //班级名称

    private EditText teacherNameEdit; //老师名称

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_editclass);

        // Falls back to -1 when the extra is absent.
        classPosition = getIntent().getIntExtra(positionExtraKey, -1);
        schoolInfo = SessionManager.getInstance().getSchoolInfo(); //拿到缓存的学校信息

        // Finishes if the extra is missing, no info is cached, or the index is past the end. For
        // example, with 3 classes, position 3 fails the size check.
        if (classPosition == -1 || schoolInfo == null || schoolInfo.school.classes.size() <= classPosition) { //无法获取到班级信息
            Toast.makeText(this, "抱歉，找不到该班级信息", Toast.LENGTH_SHORT).show();
            finish();
        } else {
            // Fills the form from the cache: teacher supplies the class name, status the teacher
            // name, and a room of "1" checks the box.
            classNameEdit = (EditText) findViewById(R.id.editclass_class);
            classNameEdit.setText(schoolInfo.school.classes.get(classPosition).teacher);
            teacherNameEdit = (EditText) findViewById(R.id.editclass_teacher);
            teacherNameEdit.setText(schoolInfo.school.classes.get(classPosition).status);
            CheckBox checkBox = (CheckBox) findViewById(R.id.editclass_control);
            checkBox.setChecked("1".equals(schoolInfo.school.classes.get(classPosition).room));
            checkBox.setOnClickListener(controlClickListener);

            // The QR title is the teacher field, which holds the class name.
            showQrCode(schoolInfo.school.schoolId, schoolInfo.school.classes.get(classPosition).id, schoolInfo.school.classes.get(classPosition).teacher);
        }

        // These listeners are attached in both branches, including after finish() has been called
        // above.
        findViewById(R.id.editclass_applist).setOnClickListener(appListClickListener);
        findViewById(R.id.editclass_plan).setOnClickListener(planClickListener);
        findViewById(R.id.editclass_allstudent).setOnClickListener(allStudentClickListener);
        findViewById(R.id.editclass_sure).setOnClickListener(saveClickListener);
        findViewById(R.id.back).setOnClickListener(backClickListener);

    }

    private void showQrCode(String schoolId, String classId, String classTitle) { //显示班级二维码
        // Same text layout as in CreateClassActivity: a fixed prefix, school id, class id and
        // title joined with underscores, so the same class yields the same content.
        String qrTxt = "acmeco_" + schoolId + "_" + classId + "_" + classTitle;

        Bitmap qrBitmap = encodeQrBitmap(qrTxt, 500);

        if (qrBitmap != null) {
            ImageView qrImage = (ImageView) findViewById(R.id.editclass_qr); //二维码

            qrImage.setImageBitmap(qrBitmap);

            // Sizes the view to 3/5 of the display width; for example, 1080 px gives a 648 px
            // square.
            int screenWidth = getWindowManager().getDefaultDisplay().getWidth();
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(screenWidth * 3 / 5, screenWidth * 3 / 5);
            qrImage.setLayoutParams(params); //宽高为屏幕宽度的3/5
        } else {
            Toast.makeText(this, "二维码生成失败", Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Encodes txt as a QR code of at least length by length pixels, with black modules on a
     * transparent background.
     */
    private Bitmap encodeQrBitmap(String txt, int length) {

        try {
            Hashtable<EncodeHintType, String> hints = new Hashtable<EncodeHintType, String>();
            hints.put(EncodeHintType.CHARACTER_SET, "utf-8");

            BitMatrix bitMatrix = new MultiFormatWriter().encode(txt,
                    BarcodeFormat.QR_CODE, length, length, hints);

            int width = bitMatrix.getWidth();
            int height = bitMatrix.getHeight();
            // The zero-filled array leaves unset modules fully transparent in ARGB_8888.
            int[] pixels = new int[width * height];
            for (int y = 0; y < height; y++) {
                for (int x = 0; x < width; x++) {
                    if (bitMatrix.get(x, y)) {
                        // Row-major index: for example, x=3 and y=2 in a 500-wide matrix give
                        // 1003.
                        pixels[y * width + x] = Color.BLACK;
                    }

                }
            }

            Bitmap bitmap = Bitmap.createBitmap(width, height,
                    Bitmap.Config.ARGB_8888);
            bitmap.setPixels(pixels, 0, width, 0, 0, width, height);

            return bitmap;
        } catch (WriterException e) {
            // Returns null on encoding failure, and showQrCode then shows a toast.
            e.printStackTrace();
            return null;
        }

    }
}
