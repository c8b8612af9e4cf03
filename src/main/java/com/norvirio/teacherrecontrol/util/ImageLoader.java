package com.norvirio.teacherrecontrol.util;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.os.Build;
import android.util.LruCache;
import android.view.WindowManager;
import android.widget.ImageView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;

/**
 * All state is static. The constructor creates memoryCache, so it must run before load(), and each
 * new instance replaces the cache.
 */
public class ImageLoader {

    /**
     * Used only for the runtime storage permission check. While this is null that check always
     * passes.
     */
    private static Activity activity = null;

    /**
     * In-memory cache of decoded bitmaps, keyed by file path.
     */
    private static LruCache<String, Bitmap> memoryCache;

    /**
     * Path or URL each view is currently waiting for.
     */
    private static HashMap<ImageView, String> viewUrls = new HashMap<ImageView, String>();

    /**
     * Local files waiting to be decoded. Synchronized: views add on the UI thread while the task
     * takes from it in the background.
     */
    private static List<ImageRequest> pendingDecodes = Collections.synchronizedList(new ArrayList<ImageRequest>());

    /**
     * Remote images waiting to be downloaded. Synchronized like pendingDecodes.
     */
    private static List<ImageRequest> pendingDownloads = Collections.synchronizedList(new ArrayList<ImageRequest>());

    public ImageLoader() {

        // Use an eighth of the max VM memory for the cache.
        final int cacheSize = (int) Runtime.getRuntime().maxMemory() / 8;

        memoryCache = new LruCache<String, Bitmap>(cacheSize) {
            @Override
            protected int sizeOf(String key, Bitmap value) {
                return sizeOfBitmap(key, value);
            }

            protected int sizeOfBitmap(String key, Bitmap value) {
                // Bytes in the pixel buffer, which is the same unit as the cache budget.
                return value.getRowBytes() * value.getHeight();
            }
        };
    }

    public static void setActivity(Activity act) {
        activity = act;
    }

    /**
     * On API 23+ a missing grant triggers a request with code 101 and returns false. Below 23 this
     * always returns true.
     */
    private static boolean checkStoragePermission() {
        // Check if we have write permission
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (activity == null) {
                return true;
            }

            int writePermission = activity.checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE);

            if (writePermission != PackageManager.PERMISSION_GRANTED) {
                String[] permissionRequestList = new String[1];
                permissionRequestList[0] = Manifest.permission.WRITE_EXTERNAL_STORAGE;

                activity.requestPermissions(permissionRequestList, 101);
                return false;
            }
        }
        return true;
    }

    /**
     * Loads the requests that waited for the storage permission once the user has granted it.
     */
    public static void onStoragePermissionGranted() {
        if (pendingDownloads.size() > 0) {
            new DownloadTask().execute();
        }
        if (pendingDecodes.size() > 0) {
            new DecodeTask().execute();
        }
    }

    /**
     * Loads an image from an http(s) URL or a local file path into the view.
     * Downloads are cached on storage, decoded bitmaps in memory.
     */
    public static void load(ImageView view, String url) {
        // Null or empty URLs and null views are ignored.
        if (url == null || url.length() <= 0 || view == null) {
            return;
        }

        // Only the latest path per view is kept, so results for an older request on a reused view
        // are not shown.
        viewUrls.put(view, url);

        if (memoryCache.get(url) != null) {
            applyCachedBitmap(view, url);
            return;
        }

        // Any string starting with "http", https included, is treated as remote.
        if (url.startsWith("http")) {
            File file = getCacheFile(AppUtils.md5(url) + ".jpg");
            // The bitmap will be cached under the local file path, so the view must wait for that
            // path and not the URL.
            viewUrls.remove(view);

            if (file.exists()) {
                // Already downloaded, load the local copy
                ImageLoader.load(view, file.getPath());

            } else {
                // The view waits for the local copy of the download
                viewUrls.put(view, file.getPath());

                ImageRequest request = new ImageRequest();
                request.view = view;
                request.url = url;

                // Start a download task only if none is running
                pendingDownloads.add(0, request);
                if (pendingDownloads.size() == 1) {
                    new DownloadTask().execute();
                }
            }

        } else {
            final ImageRequest request = new ImageRequest();
            request.view = view;
            request.url = url;

            // Start a decode task only if none is running
            pendingDecodes.add(0, request);
            // Same front insertion and start rule as for downloads.
            if (pendingDecodes.size() == 1) {
                new DecodeTask().execute();
            }
        }
    }

    /**
     * Shows the cached bitmap if the view is still waiting for this path.
     */
    private static void applyCachedBitmap(ImageView view, String url) {
        // Does nothing if the view has since been bound to another path. Removing the entry stops
        // repeat updates.
        if (viewUrls.get(view) != null
                && viewUrls.get(view).equals(url)
                && memoryCache.get(url) != null) {
            viewUrls.remove(view);
            view.setImageBitmap(memoryCache.get(url));
        }
    }

    private static File getCacheFile(String fileName) {
        return new File(StorageDirs.imageDir, fileName);
    }

    /**
     * Works out the size a bitmap should be decoded to for the given view.
     */
    private static Size getTargetSize(ImageView view) {
        int targetWidth = 0;
        int targetHeight = 0;

        // Get view width
        // Try to get its actual width
        // If that value is zero, then get the width of its underlying drawable
        // If the drawable has not loaded yet, get max dimension width from the
        // internal member of the ImageView
        // If all of that doesn't work, use half the screen width as a last
        // resort
        targetWidth = view.getWidth();
        if (targetWidth == 0 && view.getDrawable() != null) {
            targetWidth = view.getDrawable().getIntrinsicWidth();
        }
        if (targetWidth == 0) {
            // Fallback to the view's max width when neither the view nor its drawable reports a
            // size.
            targetWidth = getMaxDimension(view, "mMaxWidth");
        }
        if (targetWidth == 0) {
            targetWidth = ((WindowManager) view.getContext().getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay().getWidth() / 2;
        }

        targetHeight = view.getHeight();
        if (targetHeight == 0 && view.getDrawable() != null) {
            targetHeight = view.getDrawable().getIntrinsicHeight();
        }
        if (targetHeight == 0) {
            targetHeight = getMaxDimension(view, "mMaxHeight");
        }
        if (targetHeight == 0) {
            targetHeight = ((WindowManager) view.getContext().getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay().getHeight() / 2;
        }

        Size size = new Size();
        size.width = targetWidth;
        size.height = targetHeight;

        return size;
    }

    /**
     * Reads a max dimension of the ImageView by reflection, 0 if unset.
     */
    private static int getMaxDimension(ImageView view, String fieldName) {
        int value = 0;
        try {
            // Reads a private field by reflection. If the field is missing, 0 is returned and the
            // caller falls back to half the screen size.
            Field field = ImageView.class.getDeclaredField(fieldName);
            field.setAccessible(true);
            int fieldValue = field.getInt(view);
            // Integer.MAX_VALUE means no limit and is reported as 0.
            if (fieldValue > 0 && fieldValue < Integer.MAX_VALUE) {
                value = fieldValue;
            }
        } catch (NoSuchFieldException e) {
            e.printStackTrace();
        } catch (IllegalAccessException e) {
            e.printStackTrace();
        }

        return value;
    }

    private static class Size {
        private int width;
        private int height;
    }

    private static class ImageRequest {
        private ImageView view;
        private String url;
    }


    /**
     * Downloads remote images to the storage cache.
     */
    private static class DownloadTask extends AsyncTask<String, ImageRequest, Boolean> {

        /**
         * Runs on the UI thread. The image is shown directly if it is already cached, otherwise it
         * is queued for decoding.
         */
        @Override
        protected void onProgressUpdate(ImageRequest... values) {
            super.onProgressUpdate(values);

            ImageRequest request = values[0];
            if (memoryCache.get(request.url) != null) {
                applyCachedBitmap(request.view, request.url);
            }else{
                // Hand the downloaded file over for decoding
                pendingDecodes.add(0, request);
                if (pendingDecodes.size() == 1) {
                    new DecodeTask().execute();
                }
            }
        }

        @Override
        protected Boolean doInBackground(String... params) {
            while (pendingDownloads.size() > 0) {
                // Without the permission the requests wait; a granted result starts the task again.
                if (checkStoragePermission() == false) {
                    break;
                }
                ImageRequest request = pendingDownloads.remove(0);

                // The name must match the one load() checks, or existing downloads would not be
                // found.
                File cacheFile = getCacheFile(AppUtils.md5(request.url) + ".jpg");

                if (cacheFile.exists()) {
                    request.url = cacheFile.getPath();
                    publishProgress(request);
                    continue;
                }

                InputStream is = null;
                OutputStream os = null;

                try {
                    is = ((HttpURLConnection) new URL(request.url).openConnection()).getInputStream();
                    cacheFile.getParentFile().mkdirs();
                    os = new FileOutputStream(cacheFile);

                    byte[] data = new byte[512];
                    int read;
                    while ((read = is.read(data)) != -1) {
                        os.write(data, 0, read);
                    }
                    os.flush();

                    // Switched to the local path so the decode result is cached under the key the
                    // view waits for. On failure nothing is published and the view keeps its
                    // current image; a partly written file is deleted so a later load fetches it
                    // again.
                    request.url = cacheFile.getPath();

                    publishProgress(request);

                } catch (MalformedURLException e) {
                    e.printStackTrace();
                } catch (IOException e) {
                    e.printStackTrace();
                    cacheFile.delete();
                }finally {
                    if (is != null) {
                        try {
                            is.close();
                        } catch (IOException e) {
                            e.printStackTrace();
                        }
                    }
                    if (os != null) {
                        try {
                            os.close();
                        } catch (IOException e) {
                            e.printStackTrace();
                        }
                    }
                }
            }
            return null;
        }
    }

    /**
     * Decodes local image files into the memory cache.
     */
    private static class DecodeTask extends AsyncTask<String, ImageRequest, Boolean> {

        @Override
        protected void onProgressUpdate(ImageRequest... values) {
            super.onProgressUpdate(values);
            applyCachedBitmap(values[0].view, values[0].url);
        }

        @Override
        protected Boolean doInBackground(String... params) {
            while (pendingDecodes.size() > 0) {
                // Without the permission the requests wait, as for downloads.
                if (checkStoragePermission() == false) {
                    break;
                }

                ImageRequest request = pendingDecodes.remove(0);

                BitmapFactory.Options options = new BitmapFactory.Options();

                // This first pass only reads the image dimensions and allocates no pixels.
                options.inJustDecodeBounds = true;
                BitmapFactory.decodeFile(request.url, options);

                Size targetSize = getTargetSize(request.view);

                // Determine how much to scale down the image
                int scaleFactor = 1;

                int fileWidth = options.outWidth;
                int fileHeight = options.outHeight;
                // Example: a 2000x1500 file for a 500x500 target gives ratios 4 and 3, so the
                // factor is 4 and the decoded size is 500x375.
                if (fileWidth > targetSize.width || fileHeight > targetSize.height) {
                    float widthratio = (fileWidth * 1.0f / targetSize.width);
                    float heightratio = (fileHeight * 1.0f / targetSize.height);
                    scaleFactor = Math.max(Math.round(widthratio), Math.round(heightratio));
                }
                options.inSampleSize = scaleFactor;

                // Decode the image file into a Bitmap sized to fill the view
                options.inJustDecodeBounds = false;
                // Returns null for unreadable files, in which case nothing is cached.
                Bitmap bitmap = BitmapFactory.decodeFile(request.url, options);

                if (bitmap != null) {

                    memoryCache.put(request.url, bitmap);

                }
                // Published even when decoding failed; applyCachedBitmap then finds no bitmap and
                // does nothing.
                publishProgress(request);
            }
            return null;
        }
    }
}
