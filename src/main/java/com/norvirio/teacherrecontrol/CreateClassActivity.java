/*
 * Creates a class on the server from a class name and a teacher name, then switches the same
 * screen to show the new class and its QR code. The confirm button checks both fields and calls
 * requestCreateClass, which reads the school id from the SessionManager cache. The response
 * callback builds a ClassInfo, appends it to that cached school's class list and calls
 * showCreatedClass. showCreatedClass hides the inputs, sets RESULT_OK and draws the code through
 * showQrCode and encodeQrBitmap. Cached school info must exist before the confirm button is used,
 * because both the request and the QR text read its schoolId.
 */
package com.norvirio.teacherrecontrol;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Bundle;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.EncodeHintType;
import com.google.zxing.MultiFormatWriter;
import com.google.zxing.WriterException;
import com.google.zxing.common.BitMatrix;
import com.norvirio.teacherrecontrol.api.ApiService;
import com.norvirio.teacherrecontrol.model.SchoolInfoResponse;
import com.norvirio.teacherrecontrol.net.RequestThread;
import com.norvirio.teacherrecontrol.api.SessionManager;

import java.util.Hashtable;

import org.json.JSONException;
import org.json.JSONObject;

public class CreateClassActivity extends BaseActivity {

    private View.OnClickListener sureClickListener = new View.OnClickListener() { //确定监听器
        @Override
        public void onClick(View v) {
            // The fields are read at click time. An empty class name is reported before an empty
            // teacher name, and neither case reaches the server.
            EditText classEdit = (EditText) findViewById(R.id.createclass_classnameedit);
            EditText teacherEdit = (EditText) findViewById(R.id.createclass_teachernameedit);
            String className = classEdit.getText().toString();
            String teacherName = teacherEdit.getText().toString();
            if (className.length() == 0) {
                Toast.makeText(CreateClassActivity.this, "班级名称不可为空！", Toast.LENGTH_SHORT).show();
            } else if (teacherName.length() == 0) {
                Toast.makeText(CreateClassActivity.this, "老师名称不可为空！", Toast.LENGTH_SHORT).show();
            } else {
                requestCreateClass(className, teacherName);
            }
        }
    };

    /**
     * Runs after requestCreateClass has shown loading, and each outcome hides it again.
     */
    private RequestThread.RequestListener createClassCallback = new RequestThread.RequestListener() { //创建班级回调
        @Override
        public void onStart(String tag) {
        }

        @Override
        public void onSuccess(String tag, String response) {
            hideLoading();
            try {
                JSONObject jObject = new JSONObject(response);
                // A non-200 returnCode only shows a toast; the cache is unchanged and the input
                // form stays visible for another try.
                if (jObject.getInt("returnCode") != 200) {
                    String errStr = jObject.optString("desc", null) != null ? jObject
                            .getString("desc") : "创建班级失败";
                    Toast.makeText(CreateClassActivity.this, errStr, Toast.LENGTH_SHORT).show();
                } else { //成功
                    //显示二维码并且更新本地数据

                    JSONObject dataObject = jObject.getJSONObject("data"); //拿到数据
                    // The cached object is changed in place rather than reloaded.
                    SchoolInfoResponse schoolInfo = SessionManager.getInstance().getSchoolInfo();//首先，获取本地学校信息

                    //加入班级
                    SchoolInfoResponse.ClassInfo newClass = (new SchoolInfoResponse()).new ClassInfo(); //新班级
                    // Follows the mapping EditClassActivity reads: teacher holds class_name,
                    // status holds class_teachername, and room holds class_status, where "1" means
                    // control is on. name takes classtitle and grade takes class_number. A missing
                    // key throws JSONException before the add below, so nothing is appended.
                    newClass.id = dataObject.getString("id"); //班级id
                    newClass.room = dataObject.getString("class_status"); //操作状态
                    newClass.status = dataObject.getString("class_teachername");//班级老师
                    newClass.teacher = dataObject.getString("class_name"); //班级名称
                    newClass.name = dataObject.getString("classtitle");
                    newClass.grade = dataObject.getString("class_number");

                    // Appended at the end, so the new class's index in the cached list equals the
                    // list's previous size.
                    schoolInfo.school.classes.add(newClass); //添加班级

                    // teacher (the class name) and status (the teacher name) go into the two
                    // labels, in that order.
                    showCreatedClass(newClass.teacher, newClass.status, newClass.id); //显示刚创建的班级二维码,传入班级名称，老师，班级id
                }
            } catch (JSONException e) {
                // Every getString runs before the add, so a parse error leaves the cached class
                // list unchanged and the form visible.
                e.printStackTrace();
                Toast.makeText(CreateClassActivity.this, "创建班级出现错误", Toast.LENGTH_SHORT).show();
            }
        }

        @Override
        public void onFailure(String tag, String errorInfo) {
            hideLoading();
            Toast.makeText(CreateClassActivity.this, "网络不给力", Toast.LENGTH_SHORT).show();
        }
    };

    private View.OnClickListener backClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            finish();
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_createclass);

        findViewById(R.id.createclass_sure).setOnClickListener(sureClickListener);
        findViewById(R.id.back).setOnClickListener(backClickListener);
    }

    private void requestCreateClass(String className, String teacherName) { //发送创建请求
        // The school id comes from the cached SchoolInfoResponse, not from this screen's inputs.
        SchoolInfoResponse schoolInfo = SessionManager.getInstance().getSchoolInfo(); //缓存的学校信息
        String schoolID = schoolInfo.school.schoolId;

        showLoading();
        ApiService api = new ApiService();
        api.saveClass(className, teacherName, schoolID, createClassCallback);//班级名称，老师名称，学校id，回调
    }

    private void showCreatedClass(String className, String classTeacher, String id) { //显示创建班级成功结果
        // RESULT_OK tells the opener that a class was added, even though this screen stays open to
        // show the code.
        setResult(RESULT_OK);
        InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        // Uses the decor view's window token to hide the keyboard, because the edit fields holding
        // focus are about to be hidden.
        imm.hideSoftInputFromWindow(getWindow().getDecorView().getWindowToken(), 0);
        //隐藏键盘

        //隐藏输入框和确定
        findViewById(R.id.createclass_sure).setVisibility(View.GONE);
        // The inputs and the confirm button are hidden rather than cleared, so this screen
        // instance cannot submit a second class.
        findViewById(R.id.createclass_classnameedit).setVisibility(View.GONE);
        findViewById(R.id.createclass_teachernameedit).setVisibility(View.GONE);
        //显示二维码和说明
        findViewById(R.id.createclass_qrlayout).setVisibility(View.VISIBLE);

        TextView classNameText = (TextView) findViewById(R.id.createclass_classnametext); //显示班级名称
        classNameText.setVisibility(View.VISIBLE);
        classNameText.setText(className);

        TextView teacherNameText = (TextView) findViewById(R.id.createclass_teachernametext); //显示老师名称
        teacherNameText.setVisibility(View.VISIBLE);
        teacherNameText.setText(classTeacher);

        showQrCode(id, className); //显示二维码
    }

    private void showQrCode(String classId, String classTitle) { //显示班级成功时的二维码
        SchoolInfoResponse schoolInfo = SessionManager.getInstance().getSchoolInfo();//从缓存里拿到
        String schoolId = schoolInfo.school.schoolId;

        // The QR text is a fixed prefix followed by the school id, the class id and the title,
        // joined with underscores. For example, school "12", class "7" and title "Class3" give the
        // prefix then "_12_7_Class3". Here the title is the class name passed down from
        // showCreatedClass.
        String qrTxt = "acmeco_" + schoolId + "_" + classId + "_" + classTitle;

        // 500 is the requested bitmap size in pixels; the view's on-screen size is set separately
        // below.
        Bitmap qrBitmap = encodeQrBitmap(qrTxt, 500);

        if (qrBitmap != null) {
            ImageView qrImage = (ImageView) findViewById(R.id.createclass_qr); //二维码

            qrImage.setImageBitmap(qrBitmap);

            // For example, a display 1080 px wide gives a square view of 1080*3/5 = 648 px.
            int screenWidth = getWindowManager().getDefaultDisplay().getWidth();
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(screenWidth * 3 / 5, screenWidth * 3 / 5);
            qrImage.setLayoutParams(params); //宽高为屏幕宽度的3/5
        } else {
            Toast.makeText(this, "二维码生成失败", Toast.LENGTH_SHORT).show();
        }
    }

    private Bitmap encodeQrBitmap(String txt, int length) {

        try {
            // The UTF-8 character-set hint lets non-ASCII class names, such as Chinese text, be
            // encoded.
            Hashtable<EncodeHintType, String> hints = new Hashtable<EncodeHintType, String>();
            hints.put(EncodeHintType.CHARACTER_SET, "utf-8");

            BitMatrix bitMatrix = new MultiFormatWriter().encode(txt,
                    BarcodeFormat.QR_CODE, length, length, hints);

            // The dimensions are read back from the matrix, which ZXing may return larger than the
            // requested length.
            int width = bitMatrix.getWidth();
            int height = bitMatrix.getHeight();
            // Java zero-fills the array, and 0 in ARGB_8888 is fully transparent. Only set modules
            // become opaque black, and the rest shows whatever lies behind the view.
            int[] pixels = new int[width * height];
            for (int y = 0; y < height; y++) {
                for (int x = 0; x < width; x++) {
                    if (bitMatrix.get(x, y)) {
                        // Row-major index: pixel (x, y) is at y*width+x. For example, x=3 and y=2
                        // in a 500-wide matrix give 1003.
                        pixels[y * width + x] = Color.BLACK;
                    }

                }
            }

            Bitmap bitmap = Bitmap.createBitmap(width, height,
                    Bitmap.Config.ARGB_8888);
            // The stride equals width because the rows in pixels are packed with no padding.
            bitmap.setPixels(pixels, 0, width, 0, 0, width, height);

            return bitmap;
        } catch (WriterException e) {
            // On encoding failure this returns null, and showQrCode shows a toast instead of an
            // image.
            e.printStackTrace();
            return null;
        }

    }
}
