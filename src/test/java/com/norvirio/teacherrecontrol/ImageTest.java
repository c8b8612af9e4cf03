package com.norvirio.teacherrecontrol;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.widget.ImageView;

import com.norvirio.teacherrecontrol.util.ImageLoader;
import com.norvirio.teacherrecontrol.util.StorageDirs;

import org.junit.Test;

import java.io.File;

import backend.BackendServer;

public class ImageTest extends AppTestCase {

    private static Bitmap shown(ImageView view) {
        return view.getDrawable() == null ? null : ((BitmapDrawable) view.getDrawable()).getBitmap();
    }

    @Test
    public void pictureIsDownloadedOnceAndCachedOnStorageAndInMemory() {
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
        assertEquals(new File("stubs/backend/files/a1.png").length(), cached[0].length());

        cached[0].setLastModified(1000);
        ImageLoader.load(third, url);
        assertNotNull(shown(third));
        new ImageLoader();
        ImageLoader.load(later, url);
        assertNull(shown(later));
        await(() -> shown(later) != null);
        assertEquals(1000, cached[0].lastModified());
    }
}
