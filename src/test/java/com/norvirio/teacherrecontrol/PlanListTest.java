/*
 * Tests AlarmListActivity and holds static helpers that PlanFormTest reuses. plans opens the list
 * for a class or pupil id and waits for rows. owner and plansOf read that owner's plans from
 * BackendServer's state so saved changes can be checked directly. Class plans are listed, toggled
 * and deleted by long press. Pupil toggles are checked for rollback when the server refuses or the
 * network fails. Class toggles under answered are checked against the returned code.
 */
package com.norvirio.teacherrecontrol;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.TextView;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;

import backend.BackendServer;

public class PlanListTest extends AppTestCase {

    /**
     * isClass picks class or pupil plans, and mac is empty for classes in these tests. The method
     * returns only once a row is laid out, so it cannot be used on an owner with no plans.
     */
    static AlarmListActivity plans(String id, boolean isClass, String mac) {
        AlarmListActivity list = start(AlarmListActivity.class,
                new Intent().putExtra("id", id).putExtra("isClass", isClass).putExtra("mac", mac));
        ListView view = list.findViewById(R.id.alarm_list);
        await(() -> view.getChildCount() > 0);
        return list;
    }

    static String text(AlarmListActivity list, int row, int id) {
        return ((TextView) ((ListView) list.findViewById(R.id.alarm_list)).getChildAt(row).findViewById(id)).getText().toString();
    }

    static CheckBox box(AlarmListActivity list) {
        return ((ListView) list.findViewById(R.id.alarm_list)).getChildAt(0).findViewById(R.id.alarm_item_switch);
    }

    /** The class or pupil with that id in the stand-in's state. */
    static JsonObject owner(String id) {
        // Walks each teacher's classes, matching a class id before its pupils. Returns null when
        // nothing matches, which makes plansOf throw.
        for (JsonElement t : BackendServer.state().getAsJsonArray("teachers")) {
            for (JsonElement c : t.getAsJsonObject().getAsJsonArray("classes")) {
                if (c.getAsJsonObject().get("id").getAsString().equals(id)) return c.getAsJsonObject();
                for (JsonElement p : c.getAsJsonObject().getAsJsonArray("pupils")) {
                    if (p.getAsJsonObject().get("id").getAsString().equals(id)) return p.getAsJsonObject();
                }
            }
        }
        return null;
    }

    static JsonArray plansOf(String id) {
        return owner(id).getAsJsonArray("plans");
    }

    @Test
    public void classPlansAreListedSwitchedAndDeleted() {
        AlarmListActivity list = plans("2001", true, "");
        ListView view = list.findViewById(R.id.alarm_list);
        assertEquals(2, view.getCount());
        assertEquals("08:00-11:30", text(list, 0, R.id.alarm_item_title));
        // The content line is the plan name, four spaces, then each active weekday's character
        // followed by a space.
        assertEquals("上课时间    一 二 三 四 五 ", text(list, 0, R.id.alarm_item_content));
        CheckBox box = box(list);
        assertTrue(box.isChecked());
        box.performClick();
        awaitToast("修改成功");
        assertEquals("0", plansOf("2001").get(0).getAsJsonObject().get("status").getAsString());

        // A long press opens a confirm dialog. Waiting for its sure button avoids clicking before
        // the dialog is built.
        view.getChildAt(1).performLongClick();
        await(() -> ShadowDialog.getLatestDialog().findViewById(R.id.sure_sure) != null);
        ShadowDialog.getLatestDialog().findViewById(R.id.sure_sure).performClick();
        awaitToast("删除成功");
        assertEquals(1, plansOf("2001").size());
        assertEquals(1, view.getCount());
    }

    @Test
    public void pupilSwitchRollsBackWhenServerRefusesOrNetworkFails() {
        // Pupil 3001's mac passes the device check, so the switch turns off and status "0" is
        // stored.
        CheckBox own = box(plans("3001", false, "02:00:00:00:30:01"));
        own.performClick();
        awaitToast("修改成功");
        assertEquals("0", plansOf("3001").get(0).getAsJsonObject().get("status").getAsString());
        CheckBox other = box(plans("3002", false, "02:00:00:00:30:09"));
        other.performClick();
        // The box flips at once, then goes back to checked when the server refuses the device
        // check.
        assertFalse(other.isChecked());
        awaitToast("设备验证失败");
        assertTrue(other.isChecked());
        // With no network the click is rolled back as well, and the stored status stays "1".
        offline(() -> {
            other.performClick();
            awaitToast("网络不给力");
        });
        assertTrue(other.isChecked());
        assertEquals("1", plansOf("3002").get(0).getAsJsonObject().get("status").getAsString());

        AlarmListActivity list = plans("2001", true, "");
        // With returnCode 200 the toast is 操作成功 and the box stays off.
        answered("{\"returnCode\":200}", () -> {
            box(list).performClick();
            awaitToast("操作成功");
        });
        pass(Duration.ZERO);
        assertFalse(box(list).isChecked());
        // The click turns the box on, and returnCode 500 undoes it, leaving it unchecked.
        answered("{\"returnCode\":500}", () -> {
            box(list).performClick();
            awaitToast("操作失败");
        });
        pass(Duration.ZERO);
        assertFalse(box(list).isChecked());
    }
}
