/*
 * Lets the user edit one student picked from DataManager's cached student list by the "position"
 * intent extra, and sends each change to the server. The control checkbox is sent on its own at
 * each click; on any failure it is reset from the cached control value, and on success the cache
 * takes the new value and ClassFragment is flagged to reload. Name, gender and an optional new
 * avatar are sent together by the save button as an upload that reports progress. A new avatar
 * comes from the camera or a gallery pick, and both go through a crop activity. photoPath carries
 * the working file path across these steps, and avatarPath is set only when the crop returns OK.
 */
package com.norvirio.teacherrecontrol;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.CursorLoader;
import android.content.Intent;
import android.content.Loader;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.TextView;
import android.widget.Toast;

import com.norvirio.teacherrecontrol.api.ApiService;
import com.norvirio.teacherrecontrol.api.DataManager;
import com.norvirio.teacherrecontrol.dialog.PhotoChooseDialog;
import com.norvirio.teacherrecontrol.fragment.ClassFragment;
import com.norvirio.teacherrecontrol.model.StudentData;
import com.norvirio.teacherrecontrol.net.RequestThread;
import com.norvirio.teacherrecontrol.net.UploadTask;
import com.norvirio.teacherrecontrol.util.ImageLoader;
import com.norvirio.teacherrecontrol.util.StorageDirs;
import com.norvirio.teacherrecontrol.view.CircleImageView;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

import org.json.JSONException;
import org.json.JSONObject;

public class EditStudentActivity extends BaseActivity {
    /**
     * Index into studentList.students. It stays -1 when the extra is missing, and onCreate then
     * finishes the activity.
     */
    private int position = -1;
    private CircleImageView avatarView;
    /**
     * The three request codes tell the camera, gallery and crop results apart in onActivityResult.
     */
    private final int cameraRequestCode = 100;
    private final int galleryRequestCode = 101;
    private final int cropRequestCode = 102;
    /**
     * The path of the file currently in progress: first the camera output or the gallery file (or
     * its local copy), then the crop output that avatarPath takes on success. onTakePhoto and
     * cropImage each overwrite it with a new timestamped name.
     */
    private String photoPath;
    /**
     * Stays empty until a crop succeeds. Save sends it as it is, and a successful save stores it
     * as the student's avatar unless it is empty.
     */
    private String avatarPath = "";
    /**
     * The content URI of the gallery pick, kept so the loader callback can copy its stream when
     * the cursor gives no file path.
     */
    private Uri photoUri;
    /**
     * The cache from DataManager. This screen writes name, sex, avatar and control back into its
     * entry after successful calls.
     */
    private StudentData studentList;
    private TextView progressText;
    private View.OnClickListener avatarClickListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {

            PhotoChooseDialog dialog = new PhotoChooseDialog();
            dialog.show(EditStudentActivity.this.getFragmentManager(), "");
            // Camera and album choices from the dialog arrive in avatarSourceListener.
            dialog.setListener(avatarSourceListener);
        }

    };
    private PhotoChooseDialog.PhotoChooseListener avatarSourceListener = new PhotoChooseDialog.PhotoChooseListener() {

        @Override
        public void onTakePhoto() {
            Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
            // A name such as imageDir + "/<millis>.jpg". The camera result intent is not read, so
            // this stored path is the only way the captured file is found when the result comes
            // back.
            photoPath = StorageDirs.imageDir + "/" + System.currentTimeMillis() + ".jpg";
            intent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(new File(photoPath)));
            startActivityForResult(intent, cameraRequestCode);
        }

        @Override
        public void onChooseAlbum() {
            Intent intent = new Intent();
            intent.setType("image/*");
            intent.setAction(Intent.ACTION_GET_CONTENT);
            // The picked item comes back as a URI in onActivityResult under galleryRequestCode.
            startActivityForResult(intent, galleryRequestCode);
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_editstudent);
        position = getIntent().getIntExtra("position", -1);
        studentList = DataManager.getInstance().getStudentData();
        // Rejects a missing position, a null list, or an index past the end, such as position 3
        // when there are three students.
        if (position == -1 || studentList == null
                || studentList.students.size() <= position) {// 数据错误
            Toast.makeText(this, "抱歉，找不到学生信息", Toast.LENGTH_SHORT).show();
            finish();

        } else {
            // The third argument is true for any sex value other than "1", so only "1" checks the
            // girl button. Grade comes from the intent extra, not the student record.
            fillForm(studentList.students.get(position).avatar,
                    studentList.students.get(position).name, !"1".equals(studentList.students.get(position).sex),
                    getIntent().getStringExtra("grade"),
                    "1".equals(studentList.students.get(position).control));
        }
        progressText = (TextView) findViewById(R.id.editstudent_progress);
        findViewById(R.id.editstudent_avatarlayout).setOnClickListener(avatarClickListener);
        findViewById(R.id.editstudent_plan).setOnClickListener(planClickListener);
        findViewById(R.id.editstudent_applist).setOnClickListener(appListClickListener);
        findViewById(R.id.editstudent_sure).setOnClickListener(saveClickListener);
        findViewById(R.id.back).setOnClickListener(backClickListener);
    }

    /**
     * Only the girl button is ever set here, so the boy button keeps the state the layout gives
     * it. avatarView is bound here, so it is set only on the valid-data path.
     */
    private void fillForm(String avatar, String name, boolean male, String grade, boolean control) {
        avatarView = (CircleImageView)findViewById(R.id.editstudent_avatar);
        ImageLoader.load(avatarView, avatar);
        EditText nameView = (EditText)findViewById(R.id.editstudent_name);
        TextView gradeView = (TextView)findViewById(R.id.editstudent_grade);
        nameView.setText(name);
        if (!male) {
            ((RadioButton)findViewById(R.id.editstudent_girl)).setChecked(true);
        }
        gradeView.setText(grade);
        CheckBox controlView = (CheckBox)findViewById(R.id.editstudent_control);
        controlView.setChecked(control);
        // A click, not a check-change, triggers the request, so the setChecked calls in
        // apiCallback do not send a second request.
        controlView.setOnClickListener(controlClickListener);

    }

    private View.OnClickListener controlClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            // The state after the click, sent as "1" or "0". The cached control value is left
            // alone until the server confirms.
            String control = ((CheckBox)view).isChecked() ? "1" : "0";
            showLoading();
            ApiService api = new ApiService();
            api.controlSingleStudent(
                    studentList.students.get(position).id, control, apiCallback);
        }
    };

    /**
     * Serves only the control request. The cache holds the last confirmed value, so each failure
     * path restores the checkbox from it.
     */
    private RequestThread.RequestListener apiCallback = new RequestThread.RequestListener() {

        @Override
        public void onSuccess(String methodName, String result) {
            hideLoading();
            JSONObject data;
            try {
                data = new JSONObject(result);
                if (data.getInt("returnCode") == 200) {
                    ClassFragment.needReload = true;
                    // The cache takes the checkbox's state as read now, at response time.
                    String control = ((CheckBox)findViewById(R.id.editstudent_control))
                            .isChecked() ? "1" : "0";
                    studentList.students.get(position).control = control;
                } else {
                    String desc = "操作失败";
                    // Without "desc" the generic message stays.
                    if (data.optString("desc", null) != null) {
                        desc = data.getString("desc");
                    }
                    Toast.makeText(EditStudentActivity.this, desc, Toast.LENGTH_SHORT).show();

                    boolean control = "1".equals(studentList.students.get(position).control);
                    ((CheckBox)findViewById(R.id.editstudent_control)).setChecked(control);
                }
            } catch (JSONException e) {
                e.printStackTrace();
                Toast.makeText(EditStudentActivity.this, "操作失败", Toast.LENGTH_SHORT).show();

                boolean control = "1".equals(studentList.students.get(position).control);
                ((CheckBox)findViewById(R.id.editstudent_control)).setChecked(control);
            }

        }

        @Override
        public void onStart(String methodName) {

        }

        @Override
        public void onFailure(String methodName, String result) {
            hideLoading();
            Toast.makeText(EditStudentActivity.this, "网络不给力", Toast.LENGTH_SHORT).show();

            boolean control = "1".equals(studentList.students.get(position).control);
            ((CheckBox)findViewById(R.id.editstudent_control)).setChecked(control);
        }
    };

    private View.OnClickListener planClickListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            Intent intent = new Intent(EditStudentActivity.this, AlarmListActivity.class);
            // Sends the student's id and mac under "id" and "mac". The white-list screen below
            // gets the same two values under "ID" and "token".
            intent.putExtra("id", studentList.students.get(position).id);
            intent.putExtra("isClass", false);
            intent.putExtra("mac", studentList.students.get(position).mac);
            startActivity(intent);

        }
    };

    private View.OnClickListener appListClickListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            Intent intent = new Intent(EditStudentActivity.this, AppWhiteListActivity.class);
            intent.putExtra("ID", studentList.students.get(position).id);
            intent.putExtra("token", studentList.students.get(position).mac);
            intent.putExtra("isClass", false);
            startActivity(intent);
        }
    };

    private View.OnClickListener saveClickListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            String name = ((EditText)findViewById(R.id.editstudent_name)).getText().toString();
            // Only empty text is rejected; a name made of spaces is sent.
            if (name.length() == 0) {
                Toast.makeText(EditStudentActivity.this, "姓名不可为空", Toast.LENGTH_SHORT).show();
                return;
            }
            // "1" for girl, matching how onCreate reads sex.
            String gender = ((RadioButton)findViewById(R.id.editstudent_girl)).isChecked() ? "1"
                    : "0";
            // The progress layout is shown here and hidden in both uploadListener outcomes.
            findViewById(R.id.editstudent_progresslayout).setVisibility(View.VISIBLE);
            progressText.setText("0%");
            ApiService api = new ApiService();
            api.updateStudent(
                    avatarPath, name, gender, studentList.students.get(position).id, uploadListener);
        }
    };
    private UploadTask.UploadCallback uploadListener = new UploadTask.UploadCallback() {

        @Override
        public void onSuccess(String result) {
            findViewById(R.id.editstudent_progresslayout).setVisibility(View.GONE);
            try {
                JSONObject dataObj = new JSONObject(result);
                String desc = "修改成功";
                if (dataObj.getInt("returnCode") == 200) {
                    // save new name
                    String name = ((EditText)findViewById(R.id.editstudent_name)).getText()
                            .toString();
                    // The cache takes the form's values as read at response time, not the values
                    // captured when save was pressed.
                    studentList.students.get(position).name = name;
                    // Stores the local file path only when a new photo was cropped.
                    if (avatarPath.length() > 0) {
                        studentList.students.get(position).avatar = avatarPath;
                    }
                    if (((RadioButton)findViewById(R.id.editstudent_girl)).isChecked()) {
                        studentList.students.get(position).sex = "1";
                    } else {
                        studentList.students.get(position).sex = "0";
                    }
                } else {
                    desc = "操作失败";
                    if (dataObj.optString("desc", null) != null) {
                        desc = dataObj.getString("desc");
                    }
                }
                Toast.makeText(EditStudentActivity.this, desc, Toast.LENGTH_SHORT).show();
            } catch (JSONException e) {
                e.printStackTrace();
                Toast.makeText(EditStudentActivity.this, "操作失败", Toast.LENGTH_SHORT).show();
            }
        }

        @Override
        public void onError() {
            findViewById(R.id.editstudent_progresslayout).setVisibility(View.GONE);
            Toast.makeText(EditStudentActivity.this, "网络不给力", Toast.LENGTH_SHORT).show();

        }

        @Override
        public void onProgress(int percent) {
            // percent is a whole percentage, e.g. 42 is shown as "42%".
            progressText.setText(percent + "%");

        }

    };

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Camera and gallery results both lead to cropImage. Only a crop result changes
        // avatarPath.
        if (requestCode == cameraRequestCode) {
            if (resultCode == Activity.RESULT_OK) {
                // photoPath still holds the camera output path set in onTakePhoto.
                cropImage(photoPath);
            } else {
                Toast.makeText(this, "拍照失败", Toast.LENGTH_SHORT).show();

            }
        } else if (requestCode == galleryRequestCode) {
            if (resultCode == Activity.RESULT_OK) {
                // Asks only for the DATA column, the file path behind the picked URI. The query
                // may give no row or an empty path, and loadCompleteListener handles both.
                String[] filePathColumn = {
                    MediaStore.Images.Media.DATA
                };
                photoUri = data.getData();
                CursorLoader loader = new CursorLoader(this, data.getData(), filePathColumn, null,
                        null, null);
                loader.loadInBackground();
                // The cursor arrives in loadCompleteListener, which unregisters itself and resets
                // the loader after that one result.
                loader.registerListener(0, loadCompleteListener);
                loader.startLoading();

            } else {
                Toast.makeText(this, "照片选择失败", Toast.LENGTH_SHORT).show();

            }
        } else if (requestCode == cropRequestCode) {
            if (resultCode == RESULT_OK) {
                // photoPath now names the crop output set in cropImage. It becomes the avatar sent
                // on save and is shown at once.
                avatarPath = photoPath;
                ImageLoader.load(avatarView, avatarPath);
            } else {
                Toast.makeText(this, "图片裁剪失败", Toast.LENGTH_SHORT).show();

            }
        }
    }

    /**
     * Turns the gallery cursor into a local file for cropping. A non-empty DATA path is used
     * directly; a null cursor or an empty path falls back to copying photoUri's stream into a new
     * timestamped file in imageDir. A cursor with no rows only shows the failure toast.
     */
    private Loader.OnLoadCompleteListener<Cursor> loadCompleteListener = new Loader.OnLoadCompleteListener<Cursor>() {

        @Override
        public void onLoadComplete(Loader<Cursor> loader, Cursor data) {
            if (data != null) {
                String column = MediaStore.Images.Media.DATA;

                int columnIndex = data.getColumnIndexOrThrow(column);
                if (data.moveToFirst()) {
                    photoPath = data.getString(columnIndex);
                    if (!TextUtils.isEmpty(photoPath)) {
                        cropImage(photoPath);
                    } else {
                        InputStream inputStream;
                        try {
                            // If the URI cannot be opened, the FileNotFoundException is caught
                            // below and the failure toast is shown.
                            inputStream = getContentResolver().openInputStream(photoUri);
                            // 存储到本地
                            photoPath = StorageDirs.imageDir + "/"
                                    + System.currentTimeMillis() + ".jpg";
                            // saveStream closes the stream after reading it, and returns false for
                            // a null stream, which shows the failure toast.
                            if (saveStream(inputStream, photoPath, false)) {
                                cropImage(photoPath);
                            } else {

                                Toast.makeText(EditStudentActivity.this, "照片选择失败", Toast.LENGTH_SHORT)
                                        .show();
                            }

                        } catch (FileNotFoundException e) {
                            e.printStackTrace();
                            Toast.makeText(EditStudentActivity.this, "照片选择失败", Toast.LENGTH_SHORT).show();

                        }

                    }
                } else {
                    Toast.makeText(EditStudentActivity.this, "照片选择失败", Toast.LENGTH_SHORT).show();
                }

            } else {
                InputStream inputStream;
                try {
                    inputStream = getContentResolver().openInputStream(photoUri);
                    // 存储到本地
                    photoPath = StorageDirs.imageDir + "/" + System.currentTimeMillis()
                            + ".jpg";
                    if (saveStream(inputStream, photoPath, false)) {
                        cropImage(photoPath);
                    } else {

                        Toast.makeText(EditStudentActivity.this, "照片选择失败", Toast.LENGTH_SHORT).show();
                    }

                } catch (FileNotFoundException e) {
                    e.printStackTrace();
                    Toast.makeText(EditStudentActivity.this, "照片选择失败", Toast.LENGTH_SHORT).show();

                }
            }
            // 用完即停：关闭游标，不再接收结果
            loader.unregisterListener(this);
            loader.reset();
        }
    };

    /**
     * 将输入流存储为文件
     * 
     * @param is 输入流
     * @param path 存储路径
     * @return 是否成功
     */
    private boolean saveStream(InputStream is, String path, boolean append) {
        // The parent directory is everything before the last "/", so "a/b/c.jpg" gives "a/b". A
        // path without "/" therefore has no directory to create.
        if (is == null || !path.contains("/")) {
            return false;
        }
        String dirs = path.substring(0, path.lastIndexOf("/"));
        // The result of mkdirs is not checked. If the directory still does not exist, opening the
        // file throws and the method returns false.
        new File(dirs).mkdirs();
        File file = new File(path);
        try {
            // The whole input is read into memory before the file is opened, so a read error
            // leaves no file created.
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            byte[] buffer = new byte[1024];
            int len = 0;
            while ((len = is.read(buffer)) != -1) {
                baos.write(buffer, 0, len);
            }
            is.close();
            // Both callers pass false, so an existing file at this path is overwritten.
            FileOutputStream fos = new FileOutputStream(file, append);
            try {
                fos.write(baos.toByteArray());
                fos.flush();
            } finally {
                fos.close();
            }
            return true;
        } catch (IOException e) {
            e.printStackTrace();
        }
        return false;
    }

    // 裁切图片
    public void cropImage(String imagePath) {
        // With no app for this action, the crop failure toast is shown.
        Intent intent = new Intent("com.android.camera.action.CROP");
        // The input file is left untouched; the crop result goes to a separate file.
        intent.setDataAndType(Uri.fromFile(new File(imagePath)), "image/*");
        intent.putExtra("crop", true);// 可裁剪
        intent.putExtra("scale", true);
        intent.putExtra("FaceDetection", true);
        // Reassigned before starting so the crop branch of onActivityResult finds the output path
        // in photoPath.
        photoPath = StorageDirs.imageDir + "/" + System.currentTimeMillis()
                + ".jpg";
        intent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(new File(photoPath)));
        try {
            startActivityForResult(intent, cropRequestCode);
        } catch (ActivityNotFoundException e) {
            Toast.makeText(this, "图片裁剪失败", Toast.LENGTH_SHORT).show();
        }

    }

    private View.OnClickListener backClickListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            // Leaves without saving; unsent form edits are dropped. A control change has already
            // been sent by its own click.
            finish();
        }
    };
}
