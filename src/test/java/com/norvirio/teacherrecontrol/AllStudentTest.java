/*
 * Opens the pupil list of the first class and tests selection and deletion against BackendServer.
 * One test selects all, unticks one row and deletes, then checks the server, the list and the
 * reload flag. The other checks that deleting nothing, or deleting offline, changes nothing.
 */
package com.norvirio.teacherrecontrol;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.google.gson.JsonArray;
import com.norvirio.teacherrecontrol.fragment.ClassFragment;
import com.norvirio.teacherrecontrol.view.ChooseView;
import com.norvirio.teacherrecontrol.view.StudentListView;

import org.junit.Test;

public class AllStudentTest extends AppTestCase {

    private AllStudentActivity all;

    private ListView open() {
        // Cleared first, so the final checks show whether this test's deletion set it.
        ClassFragment.needReload = false;
        logIn();
        all = start(AllStudentActivity.class, new Intent().putExtra("position", 0));
        ListView list = ((StudentListView) all.findViewById(R.id.allstudent_list)).getRefreshableView();
        // The seeded class has three pupils, so three rows mean the list has loaded.
        await(() -> list.getChildCount() == 3);
        return list;
    }

    /**
     * Joins the name, sex, online and control texts of row i with single spaces.
     */
    static String row(ListView list, int i) {
        String s = "";
        for (int id : new int[] {R.id.studentlist_item_name, R.id.studentlist_item_sex, R.id.studentlist_item_online, R.id.studentlist_item_status}) {
            s += ((TextView) list.getChildAt(i).findViewById(id)).getText() + " ";
        }
        return s.trim();
    }

    private void click(int id) {
        all.findViewById(id).performClick();
    }

    private static JsonArray pupils() {
        return CreateClassTest.classes().get(0).getAsJsonObject().getAsJsonArray("pupils");
    }

    @Test
    public void listsPupilsAndDeletesTheChosenOnes() {
        ListView list = open();
        assertEquals("一年级一班", ((TextView) all.findViewById(R.id.allstudent_title)).getText().toString());
        assertEquals("张小明 男 在线 未管控", row(list, 0));
        assertEquals("李小红 女 离线 未管控", row(list, 1));
        assertEquals("王小刚 男 在线 管控中", row(list, 2));

        // The complete button enters choosing mode: its text changes and the choose bar appears.
        click(R.id.allstudent_complete);
        assertEquals("完成", ((TextView) all.findViewById(R.id.allstudent_complete)).getText().toString());
        assertEquals(View.VISIBLE, all.findViewById(R.id.allstudent_chooselayout).getVisibility());
        click(R.id.allstudent_alllayout);
        ChooseView allBox = (ChooseView) all.findViewById(R.id.allstudent_all);
        assertTrue(allBox.isChecked());
        // Unticking one row after select-all must clear the all box; rows 0 and 2 stay chosen.
        list.getChildAt(1).findViewById(R.id.studentlist_item_layout).performClick();
        assertFalse(allBox.isChecked());
        click(R.id.allstudent_delete);
        // Of the three pupils, only the unticked one, id 3002, is left on the server.
        await(() -> pupils().size() == 1);
        assertEquals("3002", pupils().get(0).getAsJsonObject().get("id").getAsString());
        await(() -> list.getChildCount() == 1);
        assertEquals("李小红 女 离线 未管控", row(list, 0));
        // After a deletion the choose bar hides again and the class list is flagged to reload.
        assertEquals(View.GONE, all.findViewById(R.id.allstudent_chooselayout).getVisibility());
        assertTrue(ClassFragment.needReload);
    }

    @Test
    public void deletingNothingOrWithoutNetworkIsRefused() {
        ListView list = open();
        click(R.id.allstudent_complete);
        click(R.id.allstudent_delete);
        awaitToast("至少选择一名学生");
        list.getChildAt(0).findViewById(R.id.studentlist_item_layout).performClick();
        offline(() -> {
            click(R.id.allstudent_delete);
            awaitToast("网络不给力");
        });
        // Neither the empty delete nor the failed one removed anything on the server or in the
        // adapter, and no reload was asked for.
        assertEquals(3, pupils().size());
        assertEquals(3, list.getAdapter().getCount());
        assertFalse(ClassFragment.needReload);
    }
}
