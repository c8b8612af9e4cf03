/*
 * Drives the app-whitelist screen (AppWhiteListActivity) and the app picker it opens
 * (AppListActivity) through Robolectric. Each test checks what the lists show and also the
 * whitelist array stored for the class or pupil on the backend. The helpers start a screen with
 * its ID, isClass and token extras, then wait for rows. They read or click a row by position and
 * fetch the stored whitelist. Start, await, next, awaitToast and offline come from AppTestCase.
 */
package com.norvirio.teacherrecontrol;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.widget.ListView;
import android.widget.TextView;

import com.google.gson.JsonArray;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

public class WhitelistTest extends AppTestCase {

    /**
     * Waits on getChildCount rather than getCount: the rows load asynchronously, and until some
     * row views are laid out, getChildAt in name and tap would return null.
     */
    private static AppWhiteListActivity whitelist(String id, boolean isClass, String token) {
        AppWhiteListActivity screen = start(AppWhiteListActivity.class,
                new Intent().putExtra("ID", id).putExtra("isClass", isClass).putExtra("token", token));
        await(() -> rows(screen, R.id.appwhitelist_list).getChildCount() > 0);
        return screen;
    }

    private static ListView rows(Activity screen, int list) {
        return screen.findViewById(list);
    }

    private static String name(Activity screen, int list, int row) {
        return ((TextView) rows(screen, list).getChildAt(row).findViewById(R.id.app_item_name)).getText().toString();
    }

    private static void tap(Activity screen, int list, int row) {
        rows(screen, list).getChildAt(row).findViewById(R.id.app_item_layout).performClick();
    }

    private static JsonArray whitelistOf(String id) {
        // Reads the whitelist array of the stored class or pupil object with that id, as
        // PlanListTest.owner returns it. The asserts therefore check saved state, not just what
        // the screen shows.
        return PlanListTest.owner(id).getAsJsonArray("whitelist");
    }

    @Test
    public void classWhitelistRemovesCheckedAppsAndSelectAll() {
        AppWhiteListActivity screen = whitelist("2001", true, "");
        assertEquals(2, rows(screen, R.id.appwhitelist_list).getCount());
        assertEquals("课外阅读", name(screen, R.id.appwhitelist_list, 0));
        // Clicking a row's layout checks that app; only checked rows are sent by the remove
        // button.
        tap(screen, R.id.appwhitelist_list, 1);
        screen.findViewById(R.id.appwhitelist_remove).performClick();
        await(() -> rows(screen, R.id.appwhitelist_list).getCount() == 1);
        assertEquals("[\"com.example.reader\"]", whitelistOf("2001").toString());
        // The select-all row checks every remaining row, so the second removal must empty both the
        // list and the stored whitelist.
        screen.findViewById(R.id.appwhitelist_alllayout).performClick();
        screen.findViewById(R.id.appwhitelist_remove).performClick();
        await(() -> rows(screen, R.id.appwhitelist_list).getCount() == 0);
        assertEquals(0, whitelistOf("2001").size());
    }

    @Test
    public void pupilAppsAreAddedFromTheAppList() {
        AppWhiteListActivity screen = whitelist("3001", false, "02:00:00:00:30:01");
        screen.findViewById(R.id.appwhitelist_edit).performClick();
        // The request intent is kept here so that the picker's result can be handed back to this
        // screen at the end.
        Intent request = shadowOf(screen).peekNextStartedActivityForResult().intent;
        AppListActivity apps = next(screen, AppListActivity.class);
        await(() -> rows(apps, R.id.applist_list).getChildCount() > 0);
        assertEquals(7, rows(apps, R.id.applist_list).getCount());
        assertEquals("口算练习", name(apps, R.id.applist_list, 1));
        tap(apps, R.id.applist_list, 1);
        tap(apps, R.id.applist_list, 4);
        apps.findViewById(R.id.applist_add).performClick();
        // The picker started with 7 apps; adding 2 leaves 5, and the stored whitelist grows from 1
        // entry to the 3 packages asserted.
        await(() -> rows(apps, R.id.applist_list).getCount() == 5);
        assertEquals("[\"com.example.dict\",\"com.example.math\",\"com.example.music\"]", whitelistOf("3001").toString());
        // Delivers the picker's result code back to the whitelist screen, as returning from it
        // would, which makes the screen reload and show all 3 apps.
        shadowOf(screen).receiveResult(request, shadowOf(apps).getResultCode(), null);
        await(() -> rows(screen, R.id.appwhitelist_list).getCount() == 3);
    }

    @Test
    public void nothingCheckedBadTokenAndFailedNetworkAreRefused() {
        AppWhiteListActivity screen = whitelist("3003", false, "02:00:00:00:30:09");
        screen.findViewById(R.id.appwhitelist_remove).performClick();
        // Pressing remove with nothing checked must be refused before any change is made.
        awaitToast("至少选择一个应用");
        tap(screen, R.id.appwhitelist_list, 0);
        screen.findViewById(R.id.appwhitelist_remove).performClick();
        // The token does not match this pupil's device, so the removal is rejected.
        awaitToast("设备验证失败");
        AppListActivity apps = start(AppListActivity.class, new Intent().putExtra("ID", "2002").putExtra("isClass", true));
        await(() -> rows(apps, R.id.applist_list).getChildCount() > 0);
        apps.findViewById(R.id.applist_add).performClick();
        awaitToast("至少选择一个应用");
        apps.findViewById(R.id.applist_alllayout).performClick();
        offline(() -> {
            apps.findViewById(R.id.applist_add).performClick();
            awaitToast("网络不给力");
        });
        // Neither the rejected removal nor the offline add changed anything: 3003 still has 2 apps
        // and 2002 still has 1.
        assertEquals(2, whitelistOf("3003").size());
        assertEquals(1, whitelistOf("2002").size());

        // Clears Robolectric's recorded toasts, so the earlier "网络不给力" toast is no longer among
        // them and the next check needs a new one.
        ShadowToast.reset();
        offline(() -> {
            AppListActivity failed = start(AppListActivity.class, new Intent().putExtra("ID", "2002").putExtra("isClass", true));
            awaitToast("网络不给力");
            failed.findViewById(R.id.applist_alllayout).performClick();
            // When the load fails offline, the list stays empty, and tapping select-all on an
            // empty list adds no rows.
            assertEquals(0, rows(failed, R.id.applist_list).getCount());
        });
    }
}
