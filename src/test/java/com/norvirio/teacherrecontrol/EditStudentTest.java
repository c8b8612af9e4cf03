/*
 * Walks the pupil editor, reached from the class's pupil list. It covers the name, sex, an avatar
 * taken by camera or picked from the album and then cropped, and the control switch. Results are
 * checked in the backend's JSON and against the stub file server. answer plays the camera and crop
 * apps by writing bytes to the EXTRA_OUTPUT location and delivering a result, while Media plays
 * the media provider that turns a file path into a content URI. open sets all, list, editing and
 * edit, and every later step relies on them.
 */
package com.norvirio.teacherrecontrol;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.google.gson.JsonObject;
import com.norvirio.teacherrecontrol.api.DataManager;
import com.norvirio.teacherrecontrol.fragment.ClassFragment;
import com.norvirio.teacherrecontrol.view.StudentListView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.net.URL;
import java.nio.file.Files;
import java.time.Duration;

public class EditStudentTest extends AppTestCase {

    private AllStudentActivity all;
    private ListView list;
    private Intent editing;
    private EditStudentActivity edit;

    /** Opens the first pupil from the class's pupil list, as a tap on its row does. */
    private EditStudentActivity open() {
        // The static flag is cleared because the third test asserts it is still false after failed
        // requests.
        ClassFragment.needReload = false;
        Robolectric.setupContentProvider(Media.class, "media");
        logIn();
        all = start(AllStudentActivity.class, new Intent().putExtra("position", 0));
        list = ((StudentListView) all.findViewById(R.id.allstudent_list)).getRefreshableView();
        await(() -> list.getChildCount() == 3);
        // Taps the layout inside the row, as a finger would. The started intent is kept so a
        // result can later be delivered back to the list.
        list.getChildAt(0).findViewById(R.id.studentlist_item_layout).performClick();
        editing = shadowOf(all).peekNextStartedActivityForResult().intent;
        return edit = next(all, EditStudentActivity.class);
    }

    /** Android's media provider, which turns a camera's file:// output into a content:// one (targetSdk < 30). */
    public static class Media extends ContentProvider {
        /**
         * Holds the path given to the last call. answer writes the picture there whenever the
         * requested output is a content URI.
         */
        static File file;

        /**
         * Whatever method is named, records path and returns the same fixed content URI under
         * EXTRA_STREAM.
         */
        public Bundle call(String method, String path, Bundle extras) {
            file = new File(path);
            Bundle b = new Bundle();
            b.putParcelable(Intent.EXTRA_STREAM, Uri.parse("content://media/external/images/media/1"));
            return b;
        }

        public boolean onCreate() { return true; }
        public Cursor query(Uri u, String[] p, String s, String[] a, String o) { return null; }
        public String getType(Uri u) { return null; }
        public Uri insert(Uri u, ContentValues v) { return null; }
        public int delete(Uri u, String s, String[] a) { return 0; }
        public int update(Uri u, ContentValues v, String s, String[] a) { return 0; }
    }

    private static byte[] photo(int width) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // Produces a blank PNG of width × 48. Widths 64 and 48 give different bytes, so the
        // asserts can tell the raw shot from the cropped image.
        Bitmap.createBitmap(width, 48, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        return out.toByteArray();
    }

    /** Taps the avatar, then the dialog's button; returns the screen asked for. */
    private Intent choose(int button) {
        edit.findViewById(R.id.editstudent_avatarlayout).performClick();
        // Lets the avatar tap open its chooser dialog before a button in it is fetched.
        pass(Duration.ZERO);
        ShadowDialog.getLatestDialog().findViewById(button).performClick();
        return shadowOf(edit).getNextStartedActivity();
    }

    /** Answers a camera or crop request as that app does: the image written to EXTRA_OUTPUT (the media item's file). */
    private Intent answer(Intent asked, byte[] image) throws Exception {
        // A null image acts as a cancelled step: nothing is written and RESULT_CANCELED is
        // delivered.
        if (image != null) {
            Uri out = asked.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
            Files.write(("file".equals(out.getScheme()) ? new File(out.getPath()) : Media.file).toPath(), image);
        }
        shadowOf(edit).receiveResult(asked, image == null ? Activity.RESULT_CANCELED : Activity.RESULT_OK, null);
        // Returns whatever the screen starts next, such as the crop request that follows the
        // camera.
        return shadowOf(edit).getNextStartedActivity();
    }

    private static JsonObject pupil() {
        return CreateClassTest.classes().get(0).getAsJsonObject().getAsJsonArray("pupils").get(0).getAsJsonObject();
    }

    @Test
    public void editsNameSexAvatarAndControl() throws Exception {
        open();
        assertEquals("张小明", ((TextView) edit.findViewById(R.id.editstudent_name)).getText().toString());
        assertEquals("一年级一班", ((TextView) edit.findViewById(R.id.editstudent_grade)).getText().toString());
        CheckBox control = (CheckBox) edit.findViewById(R.id.editstudent_control);
        assertFalse(control.isChecked());

        ((EditText) edit.findViewById(R.id.editstudent_name)).setText("张大明");
        edit.findViewById(R.id.editstudent_girl).performClick();
        Intent camera = choose(R.id.photochose_photograph);
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.getAction());
        byte[] shot = photo(64), cropped = photo(48);
        Intent crop = answer(camera, shot);
        assertEquals("com.android.camera.action.CROP", crop.getAction());
        // The crop step is fed a file that holds exactly the photo as taken.
        assertArrayEquals(shot, Files.readAllBytes(new File(crop.getData().getPath()).toPath()));
        answer(crop, cropped);

        edit.findViewById(R.id.editstudent_sure).performClick();
        // The progress layout is visible straight after confirming, before the upload finishes.
        assertEquals(View.VISIBLE, edit.findViewById(R.id.editstudent_progresslayout).getVisibility());
        awaitToast("修改成功");
        // Progress reads 100% by the time the success toast appears, and the layout is hidden
        // again.
        assertEquals("100%", ((TextView) edit.findViewById(R.id.editstudent_progress)).getText().toString());
        assertEquals(View.GONE, edit.findViewById(R.id.editstudent_progresslayout).getVisibility());
        // Tapping the girl option stores sex "1".
        assertEquals("张大明/1", pupil().get("name").getAsString() + "/" + pupil().get("sex").getAsString());
        // The avatar is stored as a path relative to the base URL in the nanny.baseUrl property.
        // The server returns the cropped bytes, not the raw shot.
        URL avatar = new URL(System.getProperty("nanny.baseUrl") + pupil().get("avatar").getAsString());
        assertArrayEquals(cropped, avatar.openStream().readAllBytes());

        control.performClick();
        await(() -> "1".equals(pupil().get("control").getAsString()));
        // Switching a pupil's control sets ClassFragment.needReload, which the third test shows
        // stays false when the switch fails.
        await(() -> ClassFragment.needReload);
        edit.findViewById(R.id.editstudent_plan).performClick();
        Intent plans = next(edit, AlarmListActivity.class).getIntent();
        // The plan and whitelist screens both get the pupil's id 3001 and its MAC address, under
        // different extra keys.
        assertEquals("3001 02:00:00:00:30:01", plans.getStringExtra("id") + " " + plans.getStringExtra("mac"));
        edit.findViewById(R.id.editstudent_applist).performClick();
        Intent apps = next(edit, AppWhiteListActivity.class).getIntent();
        assertEquals("3001 02:00:00:00:30:01", apps.getStringExtra("ID") + " " + apps.getStringExtra("token"));

        // Delivering RESULT_OK to the pupil list makes its first row show the new name, sex and
        // control state.
        shadowOf(all).receiveResult(editing, Activity.RESULT_OK, null);
        pass(Duration.ZERO);
        assertEquals("张大明 女 在线 管控中", AllStudentTest.row(list, 0));
    }

    @Test
    public void albumPhotoGoesToCropAndCancelledStepsAreToasted() throws Exception {
        open();
        // Cancelling the camera and cancelling the album each produce their own toast.
        answer(choose(R.id.photochose_photograph), null);
        awaitToast("拍照失败");
        answer(choose(R.id.photochose_albums), null);
        awaitToast("照片选择失败");

        Intent album = choose(R.id.photochose_albums);
        assertEquals(Intent.ACTION_GET_CONTENT + " image/*", album.getAction() + " " + album.getType());
        Uri picked = Uri.parse("content://media/external/images/media/7");
        byte[] shot = photo(64);
        // Registers the picked image's bytes, so the screen can read the content URI; the crop is
        // then fed a file copy of them.
        shadowOf(app().getContentResolver()).registerInputStream(picked, new ByteArrayInputStream(shot));
        shadowOf(edit).receiveResult(album, Activity.RESULT_OK, new Intent().setData(picked));
        // The crop request starts asynchronously after the album result, so the test waits for it.
        await(() -> shadowOf(edit).peekNextStartedActivity() != null);
        Intent crop = shadowOf(edit).getNextStartedActivity();
        assertEquals("com.android.camera.action.CROP", crop.getAction());
        assertArrayEquals(shot, Files.readAllBytes(new File(crop.getData().getPath()).toPath()));
        answer(crop, null);
        awaitToast("图片裁剪失败");

        Intent camera = choose(R.id.photochose_photograph);
        // Old toasts are cleared so the wait below only matches a new one.
        ShadowToast.reset();
        // With activity checking on, starting an activity that nothing handles throws, so
        // launching the crop fails and the same crop-failure toast is expected.
        shadowOf(app()).checkActivities(true);
        answer(camera, photo(64));
        awaitToast("图片裁剪失败");
    }

    @Test
    public void emptyNameFailedSaveAndFailedSwitchAreHandledAndASaveWithoutPhotoKeepsTheAvatar() {
        open();
        EditText name = (EditText) edit.findViewById(R.id.editstudent_name);
        name.setText("");
        edit.findViewById(R.id.editstudent_sure).performClick();
        awaitToast("姓名不可为空");
        CheckBox control = (CheckBox) edit.findViewById(R.id.editstudent_control);
        offline(() -> {
            name.setText("张大明");
            edit.findViewById(R.id.editstudent_sure).performClick();
            awaitToast("网络不给力");
            assertEquals(View.GONE, edit.findViewById(R.id.editstudent_progresslayout).getVisibility());
            control.performClick();
            await(() -> !control.isChecked());
        });
        // Neither the failed save nor the failed switch changed the backend: the name is the old
        // one and control stays "0".
        assertEquals("张小明/0", pupil().get("name").getAsString() + "/" + pupil().get("control").getAsString());
        assertFalse(ClassFragment.needReload);

        // The avatar is read before a save that has no new photo, which must keep it unchanged.
        String avatar = DataManager.getInstance().getStudentData().students.get(0).avatar;
        edit.findViewById(R.id.editstudent_sure).performClick();
        awaitToast("修改成功");
        assertEquals("张大明", DataManager.getInstance().getStudentData().students.get(0).name);
        assertEquals(avatar, DataManager.getInstance().getStudentData().students.get(0).avatar);
    }

    @Test
    public void withoutStoragePermissionTheQueuedAvatarsDoNotHoldUpTheSave() {
        // With the storage permission denied, the save must still complete and show its success
        // toast.
        shadowOf(app()).denyPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        open();
        ((EditText) edit.findViewById(R.id.editstudent_name)).setText("张大明");
        edit.findViewById(R.id.editstudent_sure).performClick();
        awaitToast("修改成功");
    }
}
