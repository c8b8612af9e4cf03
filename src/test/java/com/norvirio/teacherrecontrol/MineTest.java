package com.norvirio.teacherrecontrol;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;

import com.norvirio.teacherrecontrol.api.SessionManager;
import com.norvirio.teacherrecontrol.util.AppUtils;

import org.junit.Test;

public class MineTest extends AppTestCase {

    private static String nextScreen(MainActivity main) {
        return shadowOf(main).getNextStartedActivity().getComponent().getClassName();
    }

    @Test
    public void mineTabOpensAccountMessagesShareAboutAndLogsOut() {
        logIn();
        MainActivity main = start(MainActivity.class);
        main.findViewById(R.id.main_mine).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        main.findViewById(R.id.mine_phone).performClick();
        assertEquals(InformationManageActivity.class.getName(), nextScreen(main));
        main.findViewById(R.id.mine_message).performClick();
        assertEquals(MessageActivity.class.getName(), nextScreen(main));
        main.findViewById(R.id.mine_about).performClick();
        assertEquals(AboutActivity.class.getName(), nextScreen(main));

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
        assertEquals("", AppUtils.getPreference(app(), "loginPassword", "x"));
        assertEquals(PHONE, AppUtils.getPreference(app(), "teacherPhone", ""));
    }
}
