/*
 * Checks the message list. The first page of 10 messages is grouped into one row per day, and each
 * day row holds a nested list of that day's messages. Scrolling to the last row loads 5 more
 * messages, which add an older day at the end.
 */
package com.norvirio.teacherrecontrol;

import static org.junit.Assert.assertEquals;

import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.norvirio.teacherrecontrol.view.MessageListView;

import org.junit.Test;

public class MessageTest extends AppTestCase {

    private static String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    @Test
    public void messagesAreGroupedByDayAndLoadMoreAtTheEnd() {
        logIn();
        MessageActivity screen = start(MessageActivity.class);
        MessageListView messages = screen.findViewById(R.id.message_list);
        ListView days = messages.getRefreshableView();
        // The list fills asynchronously, so the test waits for the first page before reading it.
        await(() -> days.getCount() > 0);
        assertEquals(10, messages.getSize());
        // Calling getView with no recycled view builds the row directly, so rows that are not on
        // screen can still be checked.
        View day = days.getAdapter().getView(0, null, days);
        assertEquals("2024-05-20", text(day, R.id.message_item_time));
        ListView items = day.findViewById(R.id.message_item_list);
        assertEquals(3, items.getCount());
        View first = items.getAdapter().getView(2, null, items);
        assertEquals("系统通知", text(first, R.id.messageitem_item_title));
        assertEquals("系统维护通知：今晚22点至23点暂停服务", text(first, R.id.messageitem_item_content));
        assertEquals("08:30:00", text(first, R.id.messageitem_item_time));

        // Selecting the last day row triggers the next page, and the size rises from 10 to 15.
        days.setSelection(days.getCount() - 1);
        await(() -> messages.getSize() == 15);
        assertEquals("2024-05-15", text(days.getAdapter().getView(days.getCount() - 1, null, days), R.id.message_item_time));
    }
}
