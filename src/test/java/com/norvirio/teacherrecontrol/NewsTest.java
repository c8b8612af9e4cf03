/*
 * Tests for the education tab's news list and for WebActivity. The list loads ten items at a time,
 * fetching the next page when a row near the end is selected, and a tap opens WebActivity on that
 * item's page. WebActivity's share builds a chooser with the title and URL. When no url extra is
 * given, WebActivity hides share, finishes and shows a not-found toast. The pages and items come
 * from BackendServer.
 */
package com.norvirio.teacherrecontrol;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.webkit.WebView;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.TextView;

import com.norvirio.teacherrecontrol.view.FindListView;

import org.junit.Test;

import backend.BackendServer;

public class NewsTest extends AppTestCase {

    @Test
    public void newsLoadPagesOfTenAtTheEndAndATapOpensThePage() {
        logIn();
        MainActivity main = start(MainActivity.class);
        ((RadioButton) main.findViewById(R.id.main_education)).performClick();
        // A zero-length pass runs posted work so the tab's first request starts.
        pass(java.time.Duration.ZERO);
        ListView list = ((FindListView) main.findViewById(R.id.education_list)).getRefreshableView();
        await(() -> list.getChildCount() > 0);
        // Counts go 10, 20, 23. Selecting row 9 loads the second page, and row 19 loads the third,
        // which holds only 3 items.
        assertEquals(10, list.getCount());
        assertEquals("春季运动会圆满落幕", ((TextView) list.getChildAt(0).findViewById(R.id.find_item_title)).getText().toString());
        list.setSelection(9);
        await(() -> list.getCount() == 20);
        list.setSelection(19);
        await(() -> list.getCount() == 23);
        list.setSelection(3);
        pass(java.time.Duration.ZERO);
        // After selecting position 3, child 0 is that row. Position 3 opens the page whose URL
        // ends in id=4.
        list.performItemClick(list.getChildAt(0), 3, 3);
        WebActivity web = next(main, WebActivity.class);
        assertEquals("详情", ((TextView) web.findViewById(R.id.web_title)).getText().toString());
        assertEquals(BackendServer.start() + "files/news.html?id=4", shadowOf((WebView) web.findViewById(R.id.web_view)).getLastLoadedUrl());
    }

    @Test
    public void webPageSharesItsTitleAndUrl() {
        String url = BackendServer.start() + "files/news.html?id=2";
        WebActivity web = start(WebActivity.class, new Intent().putExtra("url", url).putExtra("name", "详情")
                .putExtra("imgUrl", BackendServer.start() + "files/n2.png").putExtra("title", "如何培养孩子的阅读习惯").putExtra("hideShare", false));
        web.findViewById(R.id.web_share).performClick();
        Intent chooser = shadowOf(web).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        // The shared text is the title, a newline, then the URL. The subject is a fixed first line
        // followed by the title.
        assertEquals("如何培养孩子的阅读习惯\n" + url, send.getStringExtra(Intent.EXTRA_TEXT));
        assertEquals("示例学堂\n如何培养孩子的阅读习惯", send.getStringExtra(Intent.EXTRA_SUBJECT));

        // Only a name and no url: the activity must hide share, finish itself and toast.
        web = start(WebActivity.class, new Intent().putExtra("name", "详情"));
        assertEquals(View.GONE, web.findViewById(R.id.web_share).getVisibility());
        assertTrue(web.isFinishing());
        awaitToast("抱歉，找不到访问地址");
    }
}
