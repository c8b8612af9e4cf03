/*
 * Drives the main screen's class list against the stub backend. A synthetic pull gesture refreshes
 * the list, a long press followed by the confirm dialog unbinds a class, and a tap opens the class
 * editor. The helpers all read the shared main field, so openWithNoClasses, or the second test's
 * own setup, must run before tip, list, row or pull are used. Each outcome is checked on screen
 * and, where it matters, in BackendServer.state(), the backend's live JSON.
 */
package com.norvirio.teacherrecontrol;

import static org.junit.Assert.assertEquals;

import android.app.Dialog;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.google.gson.JsonArray;
import com.norvirio.teacherrecontrol.api.SessionManager;
import com.norvirio.teacherrecontrol.fragment.ClassFragment;
import com.norvirio.teacherrecontrol.view.ClassListView;
import com.norvirio.teacherrecontrol.util.AppUtils;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;

import backend.BackendServer;

public class ClassListTest extends AppTestCase {

    private MainActivity main;

    private MainActivity openWithNoClasses() {
        // The flag is a static that outlives a single test, so it is cleared before the screen is
        // built.
        ClassFragment.needReload = false;
        // Empties the session's class list before the activity starts, so the screen opens on the
        // empty tip and only a pull can fill the list.
        logIn().school.classes.clear();
        main = start(MainActivity.class);
        return main;
    }

    private View tip() {
        return main.findViewById(R.id.escort_tip);
    }

    private ListView list() {
        return ((ClassListView) main.findViewById(R.id.escort_list)).getRefreshableView();
    }

    /**
     * Gives a visible row as "title/content", for example "一年级一班/王老师"; i counts on-screen
     * children, not adapter positions.
     */
    private String row(int i) {
        View v = list().getChildAt(i);
        return ((TextView) v.findViewById(R.id.escort_item_title)).getText() + "/"
                + ((TextView) v.findViewById(R.id.escort_item_content)).getText();
    }

    /** Pulls the list down by 100 dp and lets go. */
    private void pull() {
        View v = main.findViewById(R.id.escort_list);
        // The gesture is scaled by screen density so it always travels 100 dp.
        float d = main.getResources().getDisplayMetrics().density;
        long t = SystemClock.uptimeMillis();
        int[] actions = {MotionEvent.ACTION_DOWN, MotionEvent.ACTION_MOVE, MotionEvent.ACTION_MOVE, MotionEvent.ACTION_UP};
        // With density 2, ys is 5, 25, 205, 205: a short first move starts the drag, the second
        // move makes the full pull, and the release happens at the same point.
        float[] ys = {5, 5 + 10 * d, 5 + 100 * d, 5 + 100 * d};
        for (int i = 0; i < 4; i++) {
            // Events are spaced 50 ms apart at x = 20. Each event comes from MotionEvent's pool,
            // so it is recycled once it has been dispatched.
            MotionEvent e = MotionEvent.obtain(t, t + i * 50, actions[i], 20, ys[i], 0);
            v.dispatchTouchEvent(e);
            e.recycle();
        }
    }

    @Test
    public void pullReloadsClassesAndLongPressUnbindsOne() {
        openWithNoClasses();
        assertEquals(View.VISIBLE, tip().getVisibility());
        pull();
        // The backend's two seeded classes fill the list, and the empty tip then has to hide.
        await(() -> list().getChildCount() == 2);
        assertEquals(View.GONE, tip().getVisibility());
        assertEquals("一年级一班/王老师", row(0));
        assertEquals("一年级二班/李老师", row(1));

        list().getChildAt(0).performLongClick();
        // Lets pending main-thread work run, so the dialog opened by the long press exists before
        // it is fetched.
        pass(Duration.ZERO);
        Dialog sure = ShadowDialog.getLatestDialog();
        assertEquals("确定要删除该班级？", ((TextView) sure.findViewById(R.id.sure_title)).getText().toString());
        sure.findViewById(R.id.sure_sure).performClick();
        awaitToast("删除成功");
        // The adapter shrinks at once. The row text is read only after another pass, once the list
        // has laid out its children again.
        assertEquals(1, list().getAdapter().getCount());
        pass(Duration.ZERO);
        assertEquals("一年级二班/李老师", row(0));
        // Only the class with id 2002 remains on the backend, which proves that the first row was
        // the one unbound.
        assertEquals("2002", BackendServer.state().getAsJsonArray("teachers").get(0).getAsJsonObject()
                .getAsJsonArray("classes").get(0).getAsJsonObject().get("id").getAsString());
        // After the removal, position 0 maps to the remaining class, so the editor opens on it.
        list().performItemClick(list().getChildAt(0), 0, 0);
        EditClassActivity edit = next(main, EditClassActivity.class);
        assertEquals("一年级二班", ((TextView) edit.findViewById(R.id.editclass_class)).getText().toString());
    }

    @Test
    public void anUnbindAnsweredAfterTheListWasLeftIsDropped() {
        ClassFragment.needReload = false;
        logIn();
        // The controller is kept so the activity can be destroyed while the unbind request is
        // still in flight.
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        main = controller.get();
        list().getChildAt(0).performLongClick();
        pass(Duration.ZERO);
        ShadowDialog.getLatestDialog().findViewById(R.id.sure_sure).performClick();
        // No assertion follows. The test only needs the reply, which arrives after the screen is
        // gone, to be handled without throwing during the half-second wait below.
        controller.pause().stop().destroy();
        JsonArray classes = BackendServer.state().getAsJsonArray("teachers").get(0).getAsJsonObject().getAsJsonArray("classes");
        // Waiting on the backend's array shows that the request did reach the server before the
        // wait for the reply begins.
        await(() -> classes.size() == 1);
        long replied = System.currentTimeMillis() + 500;
        await(() -> System.currentTimeMillis() > replied);
    }

    @Test
    public void refreshWithChangedPasswordAndFailedUnbindSaySo() {
        openWithNoClasses();
        pull();
        await(() -> list().getChildCount() == 2);
        // Replaces the stored password with one the backend rejects, so the next pull's request
        // fails with the wrong-password toast.
        AppUtils.putPreference(app(), "loginPassword", saved("654321"));
        pull();
        awaitToast("密码错误");
        offline(() -> {
            list().getChildAt(1).performLongClick();
            pass(Duration.ZERO);
            ShadowDialog.getLatestDialog().findViewById(R.id.sure_sure).performClick();
            awaitToast("网络不给力");
        });
        // A failed unbind must leave both the on-screen list and the session's copy with both
        // classes.
        assertEquals(2, list().getAdapter().getCount());
        assertEquals(2, SessionManager.getInstance().getSchoolInfo().school.classes.size());
    }
}
