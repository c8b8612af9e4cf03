/*
 * Robolectric tests of the main screen's mine tab. Each row is clicked and checked by reading the
 * next started activity from the shadow queue. Share is checked through the chooser intent it
 * wraps, and logout through the session and the stored preferences. A second test recreates
 * MainActivity after switching tabs, to check that fragments are not added twice and that the
 * chosen tab stays visible. Both tests log in first and idle the main looper after a tab click so
 * the fragment views exist before they are looked up.
 */
package com.norvirio.teacherrecontrol;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;

import com.norvirio.teacherrecontrol.api.SessionManager;
import com.norvirio.teacherrecontrol.util.AppUtils;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

public class MineTest extends AppTestCase {

    /**
     * Pops the oldest queued started-activity intent, so each call consumes one start. If nothing
     * was started, the intent is null and reading its component throws.
     */
    private static String nextScreen(MainActivity main) {
        return shadowOf(main).getNextStartedActivity().getComponent().getClassName();
    }

    @Test
    public void mineTabOpensAccountMessagesShareAboutAndLogsOut() {
        logIn();
        MainActivity main = start(MainActivity.class);
        main.findViewById(R.id.main_mine).performClick();
        // The tab switch's fragment work is posted to the main looper. Without idling, the mine_*
        // views may not be attached yet.
        shadowOf(Looper.getMainLooper()).idle();
        main.findViewById(R.id.mine_phone).performClick();
        assertEquals(InformationManageActivity.class.getName(), nextScreen(main));
        main.findViewById(R.id.mine_message).performClick();
        assertEquals(MessageActivity.class.getName(), nextScreen(main));
        main.findViewById(R.id.mine_about).performClick();
        assertEquals(AboutActivity.class.getName(), nextScreen(main));

        // The share row starts a chooser whose EXTRA_INTENT holds the real SEND intent, so the
        // text is checked one level down.
        main.findViewById(R.id.mine_share).performClick();
        Intent chooser = shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertTrue(send.getStringExtra(Intent.EXTRA_TEXT).endsWith("\nhttps://app.example/guide/index.html"));

        main.findViewById(R.id.mine_logout).performClick();
        assertEquals(LoginActivity.class.getName(), nextScreen(main));
        assertTrue(main.isFinishing());
        assertNull(SessionManager.getInstance().getSchoolInfo());
        // The default "x" proves the password preference was set to an empty string rather than
        // removed. The phone is kept.
        assertEquals("", AppUtils.getPreference(app(), "loginPassword", "x"));
        assertEquals(PHONE, AppUtils.getPreference(app(), "teacherPhone", ""));
    }

    @Test
    public void recreatedMainKeepsOneFragmentPerTabAndTheTabShown() {
        logIn();
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        controller.get().findViewById(R.id.main_mine).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // Recreation restores fragments from saved state. Counting exactly two catches a tab
        // fragment being added again on top of the restored ones.
        controller.recreate();
        shadowOf(Looper.getMainLooper()).idle();
        MainActivity main = controller.get();
        assertEquals(2, main.getFragmentManager().getFragments().size());
        assertTrue(main.findViewById(R.id.mine_phone).isShown());
        assertFalse(main.findViewById(R.id.escort_list).isShown());
        main.findViewById(R.id.main_escort).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(main.findViewById(R.id.escort_list).isShown());
        assertFalse(main.findViewById(R.id.mine_phone).isShown());
    }
}
