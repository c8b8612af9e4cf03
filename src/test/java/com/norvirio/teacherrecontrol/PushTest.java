/*
 * Sends JPush broadcasts to the app and checks how the receiver handles them. A type 8
 * notification alert becomes one system notification that opens MainActivity. Type 5 and type 14
 * messages are only logged. A non-JSON message logs a JSONException followed by the raw text.
 * BaseActivity's lifecycle log lines are checked too, reading only the part of the log file
 * written after the test began.
 */
package com.norvirio.teacherrecontrol;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;

import org.junit.Test;
import org.robolectric.Robolectric;

import java.time.Duration;

import cn.jpush.android.api.JPushInterface;

public class PushTest extends AppTestCase {

    /**
     * Broadcasts are delivered through the main looper, and the zero pass runs them before the
     * assertions.
     */
    private static void push(String action, String extra, String payload) {
        app().sendBroadcast(new Intent(action).putExtra(extra, payload));
        pass(Duration.ZERO);
    }

    @Test
    public void offlineNoticeIsNotifiedAndScreensAndPushesAreLogged() {
        // Records the log length so lines from earlier tests cannot satisfy the checks.
        int from = logFile().length();
        Robolectric.buildActivity(AboutActivity.class).setup().pause();
        push(JPushInterface.ACTION_NOTIFICATION_RECEIVED, JPushInterface.EXTRA_ALERT, "{\"type\":8,\"taskId\":1,\"msg\":\"张小明的设备已离线\"}");
        push(JPushInterface.ACTION_MESSAGE_RECEIVED, JPushInterface.EXTRA_MESSAGE, "{\"type\":5,\"taskId\":2,\"msg\":\"李小红已绑定\"}");
        push(JPushInterface.ACTION_MESSAGE_RECEIVED, JPushInterface.EXTRA_MESSAGE, "{\"type\":14,\"taskId\":3,\"msg\":\"王小刚已解绑\"}");
        push(JPushInterface.ACTION_MESSAGE_RECEIVED, JPushInterface.EXTRA_MESSAGE, "不是JSON");

        NotificationManager manager = app().getSystemService(NotificationManager.class);
        assertEquals(1, shadowOf(manager).size());
        Notification notice = shadowOf(manager).getNotification(1);
        assertEquals("爱熊宝提醒您", shadowOf(notice).getContentTitle());
        assertEquals("张小明的设备已离线", shadowOf(notice).getContentText());
        assertEquals(MainActivity.class.getName(), shadowOf(notice.contentIntent).getSavedIntent().getComponent().getClassName());

        String log = logFile().substring(from);
        for (String line : new String[] {"I/BaseActivity: onCreate [ AboutActivity ]", "I/BaseActivity: onResume [ AboutActivity ]",
                "I/BaseActivity: onPause [ AboutActivity ]", "I/JPushrBReceiver: 离线通知: 张小明的设备已离线",
                "I/JPushrBReceiver: 绑定通知: 李小红已绑定", "I/JPushrBReceiver: 解绑通知: 王小刚已解绑",
                "E/JPushrBReceiver: analysis Error: org.json.JSONException", "\n message: 不是JSON"}) {
            // Each line must follow either a timestamp and a space or a newline and a space, so it
            // has to start an entry or a continuation line. quote escapes the text, and (?s) lets
            // .* span lines.
            assertTrue(line, log.matches("(?s).*(\\d{4}-\\d\\d-\\d\\d \\d\\d:\\d\\d:\\d\\d |\\n )" + java.util.regex.Pattern.quote(line.trim()) + ".*"));
        }
    }
}
