/*
 * Tests the class editor opened at position 0 of the session's class list. The editor shows the
 * class and its QR code, saves renames to the backend, and switches control for the class and its
 * pupils. It also opens the pupil list, plan list and app whitelist carrying the class id.
 * Refusals and failures are checked too: blank names, a class missing on the server and failed
 * calls must leave the checkbox unchecked and no OK result.
 */
package com.norvirio.teacherrecontrol;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

import com.google.gson.JsonObject;

import org.junit.Test;

public class EditClassTest extends AppTestCase {

    private EditClassActivity edit;

    private EditClassActivity open() {
        logIn();
        // Position 0 is the first seeded class, id 2001.
        return edit = start(EditClassActivity.class, new Intent().putExtra("position", 0));
    }

    private void save(String name, String teacher) {
        ((EditText) edit.findViewById(R.id.editclass_class)).setText(name);
        ((EditText) edit.findViewById(R.id.editclass_teacher)).setText(teacher);
        edit.findViewById(R.id.editclass_sure).performClick();
    }

    private CheckBox control() {
        return (CheckBox) edit.findViewById(R.id.editclass_control);
    }

    /**
     * Taps a link and returns the intent the opened screen received, so its extras can be checked.
     */
    private <T extends Activity> Intent link(int id, Class<T> type) {
        edit.findViewById(id).performClick();
        return next(edit, type).getIntent();
    }

    @Test
    public void renamesSwitchesControlAndLinksOn() throws Exception {
        open();
        assertEquals("一年级一班", ((TextView) edit.findViewById(R.id.editclass_class)).getText().toString());
        assertEquals("王老师", ((TextView) edit.findViewById(R.id.editclass_teacher)).getText().toString());
        assertEquals("acmeco_11_2001_一年级一班", CreateClassTest.qr(edit.findViewById(R.id.editclass_qr)));

        save("一年级三班", "张老师");
        awaitToast("修改成功");
        JsonObject c = CreateClassTest.classes().get(0).getAsJsonObject();
        assertEquals("一年级三班/张老师", c.get("name").getAsString() + "/" + c.get("teacherName").getAsString());
        // A successful save sets RESULT_OK for the screen that opened the editor.
        assertEquals(Activity.RESULT_OK, shadowOf(edit).getResultCode());

        edit.findViewById(R.id.editclass_allstudent).performClick();
        AllStudentActivity pupils = next(edit, AllStudentActivity.class);
        assertEquals("一年级三班", ((TextView) pupils.findViewById(R.id.allstudent_title)).getText().toString());

        assertFalse(control().isChecked());
        control().performClick();
        // c is the very object held in the backend state, so the wait sees the server's change
        // without re-reading.
        await(() -> "1".equals(c.get("control").getAsString()));
        // Switching control on the class also marks each of the first three pupils.
        for (int i = 0; i < 3; i++) {
            assertEquals("1", c.getAsJsonArray("pupils").get(i).getAsJsonObject().get("control").getAsString());
        }

        Intent plans = link(R.id.editclass_plan, AlarmListActivity.class);
        assertEquals("2001", plans.getStringExtra("id"));
        assertTrue(plans.getBooleanExtra("isClass", false));
        Intent apps = link(R.id.editclass_applist, AppWhiteListActivity.class);
        // The whitelist screen takes the id under "ID", while the plan screen above uses "id".
        assertEquals("2001", apps.getStringExtra("ID"));
        assertTrue(apps.getBooleanExtra("isClass", false));
    }

    @Test
    public void emptyNamesAreRefusedAndFailedSwitchRollsBack() {
        open();
        save("", "张老师");
        awaitToast("班级名称不可为空!");
        save("一年级三班", "");
        awaitToast("老师名称不可为空!");

        // Deleting the class straight from the backend's state makes the switch request fail with
        // a not-found toast, and the checkbox has to spring back.
        CreateClassTest.classes().remove(0);
        control().performClick();
        await(() -> !control().isChecked());
        awaitToast("找不到该班级");

        offline(() -> {
            save("一年级三班", "张老师");
            awaitToast("网络不给力");
            control().performClick();
            await(() -> !control().isChecked());
        });
        // 0 is RESULT_CANCELED: none of the failed saves set an OK result.
        assertEquals(0, shadowOf(edit).getResultCode());
    }
}
