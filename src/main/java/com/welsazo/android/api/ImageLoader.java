/*
 * Loads images from URLs into ImageViews using a fixed thread pool, a disk cache of one file per
 * URL, and an optional in-memory cache of soft references keyed by URL. loadImage checks memory on
 * the calling thread, then on a pool thread it reads the disk file or else downloads the image.
 * Results reach the view on the UI thread through DisplayTask, and only while the view's tag still
 * equals the URL, so a view re-bound to another image never receives the old one. download saves
 * the fetched bytes on its own thread. Local gallery files use the same pool and tag check but
 * skip both caches, and trimCache prunes the disk directory in the background.
 */
package com.welsazo.android.api;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;

import org.apache.commons.io.IOUtils;

import com.welsazo.android.common.util.FileUtils;
import com.welsazo.android.common.util.StringUtil;
import com.welsazo.android.streamzoo.AppState;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.ref.SoftReference;
import java.net.URL;
import java.net.URLEncoder;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class ImageLoader {
    private static ImageLoader instance = null;
    /**
     * Guarded by synchronizing on the map itself. Soft references let the collector free bitmaps
     * under memory pressure, and cleared entries are removed when a lookup finds them.
     */
    HashMap<String, SoftReference<Bitmap>> bitmapCache = new HashMap<String, SoftReference<Bitmap>>();
    /**
     * While null the disk cache stays off, and downloads go to a temporary file that is deleted
     * afterwards.
     */
    File cacheDir = null;
    /**
     * Volatile so that a call on another thread sees that a trim is running and does not start a
     * second one.
     */
    private volatile boolean clearing = false;
    private ExecutorService executor = null;
    private static boolean memoryCacheDefault = false;
    /**
     * Each new instance copies the current default; configure changes both the default and the
     * live instance.
     */
    boolean memoryCacheEnabled = memoryCacheDefault;
    boolean diskCacheEnabled = false;
    /**
     * The UI-thread step of a load. A bitmap is shown and the progress bar hidden; a null bitmap
     * with a positive resId shows that placeholder instead.
     */
    final class DisplayTask implements Runnable {
        private ImageLoader owner = ImageLoader.this;
        private Bitmap bitmap;
        private ImageView imageView;
        private int resId = 0;
        private ProgressBar progressBar;

        public DisplayTask(Bitmap b, ImageView view, int _resId) {
            this.bitmap = b;
            this.imageView = view;
            this.resId = _resId;
        }

        DisplayTask(Bitmap b, ImageView view, ProgressBar progressBar, int _resId) {
            this(b, view, _resId);
            this.progressBar = progressBar;
        }

        @Override
        public final void run() {
            if (this.bitmap != null) {
                this.imageView.setImageBitmap(this.bitmap);
                if (this.progressBar != null) {
                    this.progressBar.setVisibility(View.GONE);
                }
                // Drops the bitmap reference once the view holds it.
                this.bitmap = null;
            } else if (this.resId > 0) {
                this.imageView.setImageResource(this.resId);
            }
        }
    }

    private ImageLoader(Context context) {
        // cacheDir is always null when construction starts, so the first branch runs, and the disk
        // cache is turned on only if FileUtils finds a directory.
        if (this.cacheDir == null) {
            this.cacheDir = FileUtils.getCacheDir(context);
            if (this.cacheDir != null) {
                this.diskCacheEnabled = true;
            }
        } else {
            this.diskCacheEnabled = true;
        }

        if (this.executor == null) {
            // The pool size is read from AppConfig under "imageLoaderThreadPoolSize".
            this.executor = Executors.newFixedThreadPool(AppConfig.getInt("imageLoaderThreadPoolSize"));
        }
    }

    /** Whether loaders keep decoded bitmaps in memory as well as on disk; set at application start. */
    public static void configure(boolean memoryCache) {
        memoryCacheDefault = memoryCache;
        if (instance != null) {
            // Updates the existing instance too, so the change holds whether or not the loader was
            // already built.
            instance.memoryCacheEnabled = memoryCache;
        }
    }

    /**
     * Only the first context is used to build the loader; later contexts are ignored.
     */
    public static ImageLoader getInstance(Context context) {
        if (instance == null) {
            synchronized (ImageLoader.class) {
                if (instance == null) {
                    instance = new ImageLoader(context);
                }
            }
        }

        return instance;
    }

    public final void load(String url, Activity activity, ImageView imageView, int resId) {
        this.loadImage(url, activity, imageView, resId);
    }

    /**
     * Like load, and hides progressBar once the image is shown.
     */
    public final void load(String url, Activity activity, ImageView imageView, ProgressBar progressBar, int resId) {
        this.loadImage(url, activity, imageView, progressBar, resId);
    }

    public final void loadImage(String url, final Activity activity, final ImageView imageView, final int resId) {
        this.loadImage(url, activity, imageView, null, resId);
    }

    private void loadImage(String url, final Activity activity, final ImageView imageView, final ProgressBar progressBar, final int resId) {
        // A blank URL shows the fallback resource at once and starts no load. With no view, a load
        // only fills the cache.
        if (StringUtil.isBlank(url)) {
            if (imageView != null) {
                imageView.setImageResource(resId);
            }
            if (progressBar != null) {
                progressBar.setVisibility(View.GONE);
            }
        } else {
            String _url = url;

            final String resolvedUrl = _url;
            if (imageView != null) {
                // The tag is set before any background work, so later steps can tell whether the
                // view has since been given another URL.
                imageView.setTag(resolvedUrl);
            }
            Bitmap bitmap = null;
            // A reference found cleared is removed, so the next lookup for that URL goes straight
            // to disk or network.
            if (this.memoryCacheEnabled) {
                synchronized (this.bitmapCache) {
                    SoftReference<Bitmap> bitmapReference = this.bitmapCache.get(resolvedUrl);
                    if (bitmapReference != null) {
                        bitmap = bitmapReference.get();
                        if (bitmap == null) {
                            this.bitmapCache.remove(resolvedUrl);
                        }
                    }
                }
            }

            if (bitmap != null) {
                if (imageView != null) {
                    imageView.setImageBitmap(bitmap);
                }
                if (progressBar != null) {
                    progressBar.setVisibility(View.GONE);
                }
            } else {
                try {
                    // On a shut-down pool nothing is queued; an exception from execute is ignored
                    // and the view keeps what it showed.
                    if (!this.executor.isShutdown() && !this.executor.isTerminated()) {
                        this.executor.execute(new Runnable() {
                            // Stays 0, so every decode in this task is at full size.
                            private int sampleSize = 0;

                            @Override
                            public final void run() {
                                Bitmap b = null;
                                String fileName = String.valueOf(URLEncoder.encode(resolvedUrl));
                                File file;
                                if (ImageLoader.this.diskCacheEnabled) {
                                    file = new File(ImageLoader.this.cacheDir, fileName);
                                    if (file.exists()) {
                                        b = ImageLoader.decodeFile(file, this.sampleSize);
                                    }
                                } else {
                                    // Without a disk cache the download goes to the temp directory
                                    // and is deleted at the end of this task.
                                    file = new File(FileUtils.getTempDir(activity), fileName);
                                }

                                if (b == null) {
                                    // Shows the placeholder while the download runs, but only if
                                    // the view still wants this URL.
                                    if (imageView != null && resolvedUrl.equals(imageView.getTag())) {
                                        DisplayTask dt = ImageLoader.this.new DisplayTask(null, imageView, resId);
                                        activity.runOnUiThread(dt);
                                    }
                                    b = ImageLoader.this.download(file, resolvedUrl, this.sampleSize);
                                }

                                if (b != null) {
                                    if (imageView != null && resolvedUrl.equals(imageView.getTag()) && activity != null) {
                                        DisplayTask dt = ImageLoader.this.new DisplayTask(b, imageView, progressBar, resId);
                                        activity.runOnUiThread(dt);
                                    }

                                    // Cached even when the view has moved on, so a later request
                                    // for the URL hits memory.
                                    if (ImageLoader.this.memoryCacheEnabled) {
                                        synchronized (ImageLoader.this.bitmapCache) {
                                            ImageLoader.this.bitmapCache.put(resolvedUrl, new SoftReference<>(b));
                                        }
                                    }
                                }

                                if (!ImageLoader.this.diskCacheEnabled) {
                                    file.delete();
                                }

                            }
                        });
                    }
                } catch (Exception e) {
                    ;
                }

            }
        }
    }

    // Downloads the image with up to three attempts and writes the bytes to cacheFile in the background.
    final Bitmap download(File cacheFile, String url, int sampleSize) {
        // Returns the decoded bitmap, or null on failure.
        InputStream is = null;

        Bitmap bitmap = null;
        int tries = 0;

        // An error is retried only while the network is up; no network ends the loop at once.
        retryLoop:
        while (tries < 3) {
            AppState.setBusy(false);
            ++tries;

            try {
                is = (new URL(url)).openStream();
                // The whole body is buffered in memory so the same bytes can be both decoded and
                // saved to disk without a second download.
                ByteArrayOutputStream bos = new ByteArrayOutputStream();
                IOUtils.copy(is, bos);
                FileUtils.closeQuietly(is);
                ByteArrayOutputStream os = bos;
                ByteArrayInputStream bytes = new ByteArrayInputStream(os.toByteArray());
                FileUtils.closeQuietly(os);
                // Decoding may fail and leave bitmap null; the bytes are still saved below.
                bitmap = ImageLoader.decodeStream(bytes, sampleSize);

                new Thread(new Runnable() {
                    @Override
                    public final void run() {
                        FileOutputStream fos = null;

                        try {
                            // Rewinds to the start after the decode consumed the stream; a
                            // ByteArrayInputStream's mark defaults to position 0.
                            bytes.reset();
                            fos = new FileOutputStream(cacheFile);
                            TextUtils2.copyStream(bytes, fos);
                        } catch (Exception e) {
                            Logger.logError(e.toString());
                            cacheFile.delete();
                        } finally {
                            FileUtils.closeQuietly(bytes);
                            FileUtils.closeQuietly(fos);
                            if (!ImageLoader.this.diskCacheEnabled) {
                                cacheFile.delete();
                            }
                        }

                    }
                }).start();
                // Ends at the first attempt whose fetch finished, even if bitmap is null.
                break retryLoop;
            } catch (OutOfMemoryError oom) {
                Logger.logError("Not enough memory to decode image file to bitmap");
                cacheFile.delete();
                return null;
            } catch (Exception e) {
                // Traced: attempt 1 fails with network up and retries, attempt 2 the same, attempt
                // 3 fails with tries equal to 3, so it logs, deletes the file and falls through to
                // return null.
                if (tries < 3) {
                    if (AppState.isNetworkAvailable()) {
                        Logger.logError("Network error while image load: retry count = " + tries);
                        continue;
                    }

                    Logger.logError(e.toString());
                    cacheFile.delete();
                    return null;
                }

                Logger.logError(e.toString());
                cacheFile.delete();
            } finally {
                FileUtils.closeQuietly((OutputStream) null);
                FileUtils.closeQuietly(is);
            }

            return null;
        }

        return bitmap;
    }

    static Bitmap decodeFile(File file, int sampleSize) {
        FileInputStream fis = null;
        try {
            fis = new FileInputStream(file);
            return decodeStream(fis, sampleSize);
        } catch (OutOfMemoryError oom) {
            Logger.logError("Not enough memory to decode image file to bitmap");
            return null;
        } catch (Exception e) {
            return null;
        } finally {
            FileUtils.closeQuietly(fis);
        }
    }

    private static Bitmap decodeStream(InputStream is, int sampleSize) {
        try {
            // A sampleSize of 0 decodes at full size, with inScaled false so no density scaling is
            // applied.
            if (sampleSize == 0) {
                BitmapFactory.Options op = new BitmapFactory.Options();
                op.inScaled = false;
                return BitmapFactory.decodeStream(is, null, op);
            } else {
                BitmapFactory.Options op = new BitmapFactory.Options();
                op.inJustDecodeBounds = true;
                BitmapFactory.decodeStream(is, null, op);
                int width_tmp = op.outWidth;

                int height_tmp;
                int scale = 1;
                for (height_tmp = op.outHeight; width_tmp / 2 >= sampleSize && height_tmp / 2 >= sampleSize; height_tmp /= 2) {
                    width_tmp /= 2;
                    ++scale;
                }

                BitmapFactory.Options o2 = new BitmapFactory.Options();
                o2.inSampleSize = scale;
                o2.inScaled = false;
                return BitmapFactory.decodeStream(is, null, o2);
            }
        } catch (OutOfMemoryError oom) {
            Logger.logError("Not enough memory to decode image file to bitmap");
            return null;
        } catch (Exception e) {
            return null;
        }
    }

    // When the disk cache holds more than maxCount files, deletes the oldest ones.
    public final void trimCache(final int maxCount) {
        // The flag is checked and set on the calling thread, so a second call while a trim runs
        // returns without starting another.
        if (this.diskCacheEnabled && !this.clearing) {
            this.clearing = true;
            (new Thread(new Runnable() {
                @Override
                public final void run() {
                    ImageLoader.this.clearing = true;
                    File[] files = ImageLoader.this.cacheDir.listFiles();
                    if (files.length > maxCount) {
                        // Sorted oldest first by last-modified time, so the lowest indexes are
                        // deleted.
                        Arrays.sort(files, new Comparator() {
                            @Override
                            public final int compare(Object object1, Object object2) {
                                File file1 = (File) object1;
                                File file2 = (File) object2;
                                return Long.valueOf(file1.lastModified()).compareTo(Long.valueOf(file2.lastModified()));
                            }
                        });
                        // Trims down to half of maxCount, not to maxCount: with maxCount 100 and
                        // 130 files, 130 - 50 = 80 are deleted and the 50 newest remain.
                        int fileCountToDelete = files.length - maxCount / 2;

                        for (int i = 0; i < fileCountToDelete; ++i) {
                            files[i].delete();
                        }
                    }

                    // Cleared so the next trimCache call can run.
                    ImageLoader.this.clearing = false;
                }
            })).start();
        }
    }

    /** Drops the bitmaps held in memory, so screens that need much memory start with it free. */
    public final void refresh() {
        // Takes the same lock as the loads, so a load on a pool thread cannot write to the map
        // while it is being cleared.
        synchronized (bitmapCache) {
            bitmapCache.clear();
        }
    }

    /** A gallery folder's icon: the image's file decoded small in the background. */
    public final void displayThumbnail(ImageView imageView, Activity activity, com.welsazo.android.common.model.GalleryImage image) {
        // 100 is the target size handed to loadLocalImage.
        loadLocalImage(imageView, activity, image.getContentPath(), 100);
    }

    /** A gallery image tile. */
    public final void displayImage(ImageView imageView, Activity activity, com.welsazo.android.common.model.GalleryImage image) {
        // Tiles ask for 200, twice the thumbnail size.
        loadLocalImage(imageView, activity, image.getContentPath(), 200);
    }

    /** A selected gallery image's thumbnail. */
    public final void loadGalleryImage(ImageView imageView, Activity activity, com.welsazo.android.common.model.GalleryImage image) {
        loadLocalImage(imageView, activity, image.getContentPath(), 100);
    }

    /** The disk-cache file holding the image of this URL, or null when it is not cached. */
    public final File getCachedFile(String url) {
        if (!diskCacheEnabled || StringUtil.isBlank(url)) {
            return null;
        }
        // Uses the same file name as the loader's pool task, so it finds what a download saved.
        File file = new File(cacheDir, String.valueOf(URLEncoder.encode(url)));
        return file.exists() ? file : null;
    }

    /** Decodes a local file to about size pixels on the pool and shows it if the view still wants it. */
    private void loadLocalImage(final ImageView imageView, final Activity activity, final String path, final int size) {
        // Tagging and blanking the view at once means a re-bound view shows nothing old while
        // decoding; a blank path or shut pool leaves it blank.
        imageView.setTag(path);
        imageView.setImageBitmap(null);
        if (StringUtil.isBlank(path) || executor.isShutdown()) {
            return;
        }
        executor.execute(new Runnable() {
            @Override
            public final void run() {
                Bitmap b = null;
                try {
                    b = com.welsazo.android.common.util.ImageUtil.decodeSampledBitmap(path, size, 0, false);
                } catch (OutOfMemoryError e) {
                    Logger.logError("Not enough memory to decode image file to bitmap");
                }
                // Shows the result only if the view still wants this path; nothing is cached, and
                // an out-of-memory failure leaves b null and the view blank.
                if (b != null && path.equals(imageView.getTag())) {
                    activity.runOnUiThread(new DisplayTask(b, imageView, 0));
                }
            }
        });
    }
}
