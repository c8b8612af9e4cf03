/*
 * Tests AlarmAddActivity, the form that adds or edits a time plan, which is opened from a list
 * built by PlanListTest.plans. Times are set through the TimePickerDialog the form shows, and days
 * through the week and class shortcut boxes. Saves are checked directly in BackendServer's plan
 * arrays. A new plan is appended after the existing one, while an edit keeps the plan's id and
 * replaces it in place. The edit test also checks the toasts for no chosen day and for an empty
 * name, in that order.
 */
package com.norvirio.teacherrecontrol;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.TimePickerDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.google.gson.JsonObject;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

public class PlanFormTest extends AppTestCase {

    /**
     * Clicks the layout to open the picker, sets the time and confirms. The zero pass lets the
     * dialog's callback write the new time into the form.
     */
    private static void pickTime(AlarmAddActivity form, int layout, int hour, int minute) {
        form.findViewById(layout).performClick();
        TimePickerDialog picker = (TimePickerDialog) ShadowDialog.getLatestDialog();
        picker.updateTime(hour, minute);
        picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        pass(java.time.Duration.ZERO);
    }

    private static String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    @Test
    public void newPlanIsPickedAndSavedAsAddClock() {
        AlarmListActivity list = PlanListTest.plans("2002", true, "");
        list.findViewById(R.id.alarm_add).performClick();
        // Peeking leaves the request queued so next() can still open the form. The intent is kept
        // so the form's result can be fed back later.
        Intent request = shadowOf(list).peekNextStartedActivityForResult().intent;
        AlarmAddActivity form = next(list, AlarmAddActivity.class);
        assertEquals("20:00", text(form, R.id.alarmadd_start));
        ((EditText) form.findViewById(R.id.alarmadd_name)).setText("早读");
        pickTime(form, R.id.alarmadd_startlayout, 7, 5);
        pickTime(form, R.id.alarmadd_endlayout, 8, 30);
        assertEquals("07:05", text(form, R.id.alarmadd_start));
        assertEquals("08:30", text(form, R.id.alarmadd_end));
        // The week shortcut turns on Saturday and Sunday while Friday stays off, as the saved
        // flags "0" and "1" below show.
        form.findViewById(R.id.alarmadd_week).performClick();
        assertTrue(((CheckBox) form.findViewById(R.id.alarmadd_sat)).isChecked());
        assertTrue(((CheckBox) form.findViewById(R.id.alarmadd_sun)).isChecked());
        form.findViewById(R.id.alarmadd_sure).performClick();
        await(form::isFinishing);
        // Index 1: the new plan is appended after class 2002's single existing plan.
        JsonObject saved = PlanListTest.plansOf("2002").get(1).getAsJsonObject();
        assertEquals("早读", saved.get("name").getAsString());
        assertEquals("07:05", saved.get("startTime").getAsString());
        assertEquals("08:30", saved.get("endTime").getAsString());
        assertEquals("0", saved.get("friday").getAsString());
        assertEquals("1", saved.get("sunday").getAsString());
        // Results are not delivered by themselves here. Handing the form's result code back makes
        // the list reload to two rows.
        shadowOf(list).receiveResult(request, shadowOf(form).getResultCode(), null);
        ListView view = list.findViewById(R.id.alarm_list);
        await(() -> view.getCount() == 2);
    }

    @Test
    public void editNeedsADayAndANameThenSavesAsEditClock() {
        AlarmListActivity list = PlanListTest.plans("2001", true, "");
        ((ListView) list.findViewById(R.id.alarm_list)).getChildAt(0).performClick();
        AlarmAddActivity form = next(list, AlarmAddActivity.class);
        assertEquals("上课时间", text(form, R.id.alarmadd_name));
        assertTrue(((CheckBox) form.findViewById(R.id.alarmadd_wed)).isChecked());
        CheckBox weekdays = form.findViewById(R.id.alarmadd_class);
        // Two clicks on the weekdays box clear Monday to Friday. That leaves no day checked, so
        // saving is refused.
        weekdays.performClick();
        weekdays.performClick();
        form.findViewById(R.id.alarmadd_sure).performClick();
        awaitToast("请选择星期");
        form.findViewById(R.id.alarmadd_sat).performClick();
        ((EditText) form.findViewById(R.id.alarmadd_name)).setText("");
        form.findViewById(R.id.alarmadd_sure).performClick();
        awaitToast("请输入上网计划名称");
        ((EditText) form.findViewById(R.id.alarmadd_name)).setText("周六上课");
        form.findViewById(R.id.alarmadd_sure).performClick();
        await(form::isFinishing);
        assertEquals(Activity.RESULT_OK, shadowOf(form).getResultCode());
        JsonObject saved = PlanListTest.plansOf("2001").get(0).getAsJsonObject();
        // The same id and a size still of 2 show that the edit replaced the plan rather than
        // adding one.
        assertEquals("4001", saved.get("id").getAsString());
        assertEquals("周六上课", saved.get("name").getAsString());
        assertEquals("0", saved.get("monday").getAsString());
        assertEquals("1", saved.get("saturday").getAsString());
        assertEquals(2, PlanListTest.plansOf("2001").size());
    }
}
