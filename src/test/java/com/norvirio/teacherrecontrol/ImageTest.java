/*
 * Checks ImageLoader's fetching and caching. A URL asked for twice at once is downloaded once into
 * StorageDirs.imageDir. Later loads are served from memory, or from disk after a new ImageLoader
 * is constructed. A download that breaks off leaves no file behind, and a deleted folder is made
 * again. Pictures queued while the storage permission is denied load once it is granted.
 */
package com.norvirio.teacherrecontrol;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RadioButton;

import com.norvirio.teacherrecontrol.util.AppUtils;
import com.norvirio.teacherrecontrol.util.ImageLoader;
import com.norvirio.teacherrecontrol.util.StorageDirs;
import com.norvirio.teacherrecontrol.view.FindListView;

import org.junit.Test;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.time.Duration;

import backend.BackendServer;

public class ImageTest extends AppTestCase {

    private static Bitmap shown(ImageView view) {
        return view.getDrawable() == null ? null : ((BitmapDrawable) view.getDrawable()).getBitmap();
    }

    @Test
    public void pictureIsDownloadedOnceAndCachedOnStorageAndInMemory() {
        // Empties the image folder so the file count below reflects only this test.
        File dir = new File(StorageDirs.imageDir);
        dir.mkdirs();
        for (File f : dir.listFiles()) {
            f.delete();
        }
        String url = BackendServer.start() + "files/a1.png";
        ImageView first = new ImageView(app()), second = new ImageView(app()), third = new ImageView(app()), later = new ImageView(app());
        ImageLoader.load(first, url);
        ImageLoader.load(second, url);
        await(() -> shown(first) != null && shown(second) != null);
        File[] cached = dir.listFiles();
        assertEquals(1, cached.length);
        // The one cached file is exactly as long as the file the stub server serves.
        assertEquals(new File("stubs/backend/files/a1.png").length(), cached[0].length());

        // The modification time is set to a known value so a later rewrite of the file would show
        // up.
        cached[0].setLastModified(1000);
        ImageLoader.load(third, url);
        // third is shown at once, before any wait, so the bitmap came from memory.
        assertNotNull(shown(third));
        new ImageLoader();
        // After a new ImageLoader is constructed, the load is not immediate, yet the file keeps
        // its mtime of 1000. The picture was therefore read from disk, not downloaded again.
        ImageLoader.load(later, url);
        assertNull(shown(later));
        await(() -> shown(later) != null);
        assertEquals(1000, cached[0].lastModified());
    }

    @Test
    public void aDroppedDownloadLeavesNoFileAndAMissingFolderIsMadeAgain() throws Exception {
        new ImageLoader();
        // Opens a loopback server on a free port with a backlog of 1, for the single request that
        // ImageLoader makes.
        ServerSocket peer = new ServerSocket(0, 1, InetAddress.getLoopbackAddress());
        new Thread(() -> {
            try (Socket s = peer.accept()) {
                BufferedReader request = new BufferedReader(new InputStreamReader(s.getInputStream(), StandardCharsets.UTF_8));
                // Reads the request headers up to the blank line that ends them.
                while (!request.readLine().isEmpty()) {
                }
                // The chunk size 64 is hex, so 100 bytes are promised but only 10 are sent before
                // the socket closes, and the download ends early.
                s.getOutputStream().write("HTTP/1.1 200 OK\r\nTransfer-Encoding: chunked\r\n\r\n64\r\n0123456789".getBytes(StandardCharsets.UTF_8));
            } catch (IOException e) {
                throw new IllegalStateException(e);
            }
        }).start();
        String url = "http://127.0.0.1:" + peer.getLocalPort() + "/a.png";
        ImageView dropped = new ImageView(app()), local = new ImageView(app()), later = new ImageView(app());
        ImageLoader.load(dropped, url);
        ImageLoader.load(local, new File("stubs/backend/files/a2.png").getAbsolutePath());
        await(() -> shown(local) != null);
        peer.close();
        // The cache file name is the URL's md5 plus ".jpg"; after the broken download it must not
        // exist.
        assertFalse(new File(StorageDirs.imageDir, AppUtils.md5(url) + ".jpg").exists());

        File dir = new File(StorageDirs.imageDir);
        for (File f : dir.listFiles()) {
            f.delete();
        }
        // The folder itself is removed, and the next download must still end in a shown picture.
        dir.delete();
        ImageLoader.load(later, BackendServer.start() + "files/a3.png");
        await(() -> shown(later) != null);
    }

    @Test
    public void picturesThatWaitedForTheStoragePermissionLoadOnceItIsGranted() {
        shadowOf(app()).denyPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        logIn();
        MainActivity main = start(MainActivity.class);
        ((RadioButton) main.findViewById(R.id.main_education)).performClick();
        pass(Duration.ZERO);
        ListView list = ((FindListView) main.findViewById(R.id.education_list)).getRefreshableView();
        await(() -> list.getChildCount() > 0 && shadowOf(main).getLastRequestedPermission() != null);
        // The permission was requested with code 101, which is passed back below.
        assertEquals(101, shadowOf(main).getLastRequestedPermission().requestCode);
        ImageView picture = list.getChildAt(0).findViewById(R.id.find_item_img);
        assertNull(shown(picture));

        shadowOf(app()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // The grant is delivered by calling the callback directly with the same request code.
        main.onRequestPermissionsResult(101, new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE}, new int[] {PackageManager.PERMISSION_GRANTED});
        await(() -> shown(picture) != null);
    }
}
