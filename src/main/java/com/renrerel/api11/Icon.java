package com.renrerel.api11;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.renrerel.api11.util.Util;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

/**
 * Keeps the users' icons in memory by URL. load() fetches an icon on its own thread (from the
 * external cache file when there is one) and then asks the screen to redraw; StatusView reads the
 * kept images through get().
 */
public class Icon {
    private static Icon instance = new Icon();

    private Map<String, Bitmap> images = new HashMap<String, Bitmap>();
    /**
     * URLs being fetched now, so a second call for the same icon does not start another fetch.
     */
    private Set<String> loading = new HashSet<String>();
    private Handler handler = new Handler(Looper.getMainLooper());

    private Icon() {
    }

    public static Icon getInstance() {
        return instance;
    }

    /**
     * The kept image of the URL.
     *
     * @param url profile image URL
     * @return the image, or null while it is not loaded
     */
    public synchronized Bitmap get(String url) {
        return images.get(url);
    }

    /**
     * Loads the icon unless it is already kept or being fetched, then posts
     * activity.updateTimeline() to the main thread. May be called from any thread.
     *
     * @param url      profile image URL
     * @param activity screen to redraw once the icon is kept
     */
    public void load(final String url, final TimelineActivity activity) {
        synchronized (this) {
            if (images.containsKey(url) || loading.contains(url)) return;
            loading.add(url);
        }
        new Thread(new Runnable() {
            public void run() {
                Bitmap bitmap = null;
                try {
                    File file = cacheFile(url);
                    if (file != null && file.exists()) {
                        bitmap = BitmapFactory.decodeFile(file.getPath());
                    }
                    if (bitmap == null) {
                        byte[] data = download(url);
                        bitmap = BitmapFactory.decodeByteArray(data, 0, data.length);
                        if (bitmap != null && file != null) {
                            // The fetched bytes are kept as they came, in the image's own format.
                            FileOutputStream out = new FileOutputStream(file);
                            try {
                                out.write(data);
                            } finally {
                                out.close();
                            }
                        }
                    }
                } catch (IOException e) {
                    Log.d("icon", String.valueOf(e.getMessage()));
                }
                synchronized (Icon.this) {
                    // A failed URL leaves the loading set, so a later call tries again.
                    loading.remove(url);
                    if (bitmap != null) images.put(url, bitmap);
                }
                if (bitmap != null) {
                    handler.post(new Runnable() {
                        public void run() {
                            activity.updateTimeline();
                        }
                    });
                }
            }
        }).start();
    }

    /**
     * The cache file of the URL in the external cache dir, or null while caching is off or the
     * storage cannot be written.
     */
    private File cacheFile(String url) {
        if (!Setting.enableCache() || !Util.storageWriteable()) return null;
        File dir = ShootingStarApplication.getInstance().getExternalCacheDir();
        if (dir == null) return null;
        return new File(dir, Util.getIconsName(url));
    }

    private byte[] download(String url) throws IOException {
        InputStream in = new URL(url).openStream();
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            int length;
            while ((length = in.read(buffer)) != -1) {
                out.write(buffer, 0, length);
            }
            return out.toByteArray();
        } finally {
            in.close();
        }
    }
}
