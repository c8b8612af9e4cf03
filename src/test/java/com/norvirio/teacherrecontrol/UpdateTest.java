/*
 * Tests the app update path. AboutActivity asks the backend for the latest version, and confirming
 * the dialog starts UpdateAPPService with the apk url. The service downloads only on wifi with
 * mounted storage, showing a progress notification while it does. After the download it launches
 * the package installer only when the archive's signatures match the installed app's. The last
 * test covers AppUtils.isNewerVersion on three-part versions and the up-to-date toast.
 */
package com.norvirio.teacherrecontrol;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.app.NotificationManager;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Environment;
import android.widget.TextView;

import com.norvirio.teacherrecontrol.dialog.CustomDialog;
import com.norvirio.teacherrecontrol.service.UpdateAPPService;
import com.norvirio.teacherrecontrol.util.AppUtils;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.io.File;

import backend.BackendServer;

public class UpdateTest extends AppTestCase {

    private static String text(android.view.View view) {
        return ((TextView) view).getText().toString();
    }

    /**
     * Sets the storage state and the active network type before the service is created and
     * started, so both are in place when it handles the command.
     */
    private static UpdateAPPService run(Intent intent, int network, String storage) {
        ShadowEnvironment.setExternalStorageState(storage);
        shadowOf(app().getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(
                NetworkInfo.DetailedState.CONNECTED, network, 0, true, NetworkInfo.State.CONNECTED));
        return Robolectric.buildService(UpdateAPPService.class, intent).create().startCommand(0, 1).get();
    }

    private static NotificationManager notifications() {
        return app().getSystemService(NotificationManager.class);
    }

    @Test
    public void newerVersionIsDownloadedOverWifiAndAnUnsignedApkIsNotInstalled() {
        AboutActivity about = start(AboutActivity.class);
        assertEquals("版本号：1.0.0", text(about.findViewById(R.id.about_version)));
        about.findViewById(R.id.about_update).performClick();
        await(() -> ShadowDialog.getLatestDialog() instanceof CustomDialog);
        Dialog confirm = ShadowDialog.getLatestDialog();
        assertEquals("新版本 9.9.9，是否下载更新？", text(confirm.findViewById(R.id.message)));
        confirm.findViewById(R.id.positiveButton).performClick();
        Intent intent = shadowOf(app()).getNextStartedService();
        assertEquals(UpdateAPPService.class.getName(), intent.getComponent().getClassName());
        assertEquals(BackendServer.start() + "files/update.apk", intent.getStringExtra("url"));
        UpdateAPPService service = run(intent, ConnectivityManager.TYPE_WIFI, Environment.MEDIA_MOUNTED);
        // The progress notification is posted under the layout id as its notification id.
        android.app.Notification progress = shadowOf(notifications()).getNotification(R.layout.updateapp_notification_item);
        assertTrue(text(progress.contentView.apply(app(), null).findViewById(R.id.notificationTitle)).startsWith("正在下载爱熊宝【"));
        await(() -> shadowOf(service).isStoppedBySelf());
        // A matching file length shows the whole apk was downloaded. No install activity starts
        // because the archive's signatures are not set to match.
        assertEquals(new File("target/resources.ap_").length(), UpdateAPPService.apkFile.length());
        assertNull(shadowOf(app()).getNextStartedActivity());
    }

    @Test
    public void noDownloadWithoutWifiOrStorageAndAMatchingSignatureIsInstalled() {
        Intent intent = new Intent().putExtra("url", BackendServer.start() + "files/update.apk");
        UpdateAPPService service = run(intent, ConnectivityManager.TYPE_MOBILE, Environment.MEDIA_MOUNTED);
        // On mobile data nothing is notified and the service does not stop itself.
        assertEquals(0, shadowOf(notifications()).size());
        assertFalse(shadowOf(service).isStoppedBySelf());
        UpdateAPPService noCard = run(intent, ConnectivityManager.TYPE_WIFI, Environment.MEDIA_REMOVED);
        awaitToast("请插入SD卡");
        assertTrue(shadowOf(noCard).isStoppedBySelf());
        noCard.onDestroy();

        PackageManager pm = app().getPackageManager();
        // Gives the installed package and the archive registered at the service's apk path the
        // same signature, so the check passes.
        Signature[] signatures = {new Signature("0a0b0c")};
        shadowOf(pm).getInternalMutablePackageInfo(app().getPackageName()).signatures = signatures;
        PackageInfo archive = new PackageInfo();
        archive.packageName = app().getPackageName();
        archive.signatures = signatures;
        File apk = new File(UpdateAPPService.updateDir, "爱熊宝.apk");
        shadowOf(pm).setPackageArchiveInfo(apk.getAbsolutePath(), archive);
        UpdateAPPService installer = run(intent, ConnectivityManager.TYPE_WIFI, Environment.MEDIA_MOUNTED);
        await(() -> shadowOf(installer).isStoppedBySelf());
        Intent install = shadowOf(app()).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, install.getAction());
        assertEquals(Uri.fromFile(apk), install.getData());
        assertEquals("application/vnd.android.package-archive", install.getType());
    }

    @Test
    public void onlyAStrictlyNewerThreePartVersionIsNewer() {
        shadowOf(app().getPackageManager()).getInternalMutablePackageInfo(app().getPackageName()).versionName = "1.2.9";
        for (String v : new String[] {"1.2.10", "1.3.0", "2.0.0"}) {
            assertTrue(v, AppUtils.isNewerVersion(app(), v));
        }
        for (String v : new String[] {"1.2.9", "1.2.8", "1.1.99", "0.9.9", "1.3", "1.2.10.1"}) {
            assertFalse(v, AppUtils.isNewerVersion(app(), v));
        }
        // A server version equal to the installed one gives the up-to-date toast.
        BackendServer.state().getAsJsonObject("version").addProperty("version", "1.2.9");
        start(AboutActivity.class).findViewById(R.id.about_update).performClick();
        awaitToast("已是最新版本");
    }
}
