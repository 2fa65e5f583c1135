/*
 * Resolves app storage directories and provides small file helpers. getAppDir puts a subdirectory
 * under the app's folder in external storage when that storage is mounted, and marks the folder
 * with an empty .nomedia file when it first creates it. Otherwise it falls back to the parent of
 * the internal cache directory. getTempDir, createTempFile, getCacheDir and the stale-file cleaner
 * all go through it. getCameraDir resolves the public DCIM folder once and caches it.
 * getStorageDir and getAppDir return null instead of throwing when anything fails.
 */
package com.welsazo.android.common.util;

import android.content.Context;
import android.os.Environment;
import android.os.StatFs;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.Date;

public final class FileUtils {

    /**
     * Joined with the package name, this gives the app's Android/data folder under external
     * storage.
     */
    private static String dataDirPrefix = File.separator + "Android" + File.separator + "data" + File.separator;
    private static String NOMEDIA_FILE = ".nomedia";
    private static String cameraDir = null;

    private static File getAppExternalDir(Context context) throws FileNotFoundException
    {
        File dir = new File(Environment.getExternalStorageDirectory(), dataDirPrefix + context.getPackageName());
        if (!dir.exists()) {
            dir.mkdirs();
            // Opening and closing an output stream creates the empty .nomedia marker; if the
            // folder could not be made, this open throws FileNotFoundException to the caller.
            closeQuietly(new FileOutputStream(new File(dir, NOMEDIA_FILE)));
        }
        return dir;
    }

    public static boolean hasFreeSpace(long neededBytes)
    {
        boolean result = false;

        // Unmounted storage, or a path StatFs rejects, leaves the result false.
        String externalStorageState = Environment.getExternalStorageState();
        if(externalStorageState.equals(Environment.MEDIA_MOUNTED))
        {
            try{

                File sdcard = Environment.getExternalStorageDirectory();
                StatFs stat = new StatFs(sdcard.getPath());
                long blockSize = stat.getBlockSize();
                long availableBlocks = stat.getAvailableBlocks();
                // Both factors are long, so large cards do not overflow the product.
                long availableBytes = availableBlocks*blockSize;

                // The argument is multiplied by 1024, so it acts as a count of kilobytes: 100
                // requires at least 102400 free bytes.
                if (availableBytes >= neededBytes*1024)
                    result = true;
            }
            catch (IllegalArgumentException e)
            {

            }
        }

        return result;
    }


    public static File getStorageDir(Context context, String subDir)
    {
        File dir = null;

        try {
            if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
                dir = new File(Environment.getExternalStorageDirectory(), subDir);
            } else {
                // Without mounted external storage, the parent of the cache directory is the app's
                // private data folder.
                dir = new File(context.getCacheDir().getParentFile(), subDir);
            }
            if (!dir.exists()) {
                dir.mkdirs();
            }
        }
        catch (Throwable t)
        {
            // Any failure is swallowed and reported as a null directory.
            dir = null;
        }

        return dir;
    }

    private static File getAppDir(Context context, String subDir)
    {
        File dir = null;

        try {
            if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
                // A FileNotFoundException from creating the marker file is caught below and yields
                // null.
                dir = getAppExternalDir(context);
                dir = new File(dir, subDir);
            } else {
                dir = new File(context.getCacheDir().getParentFile(), subDir);
            }
            if (!dir.exists()) {
                dir.mkdirs();
            }
        }
        catch (Throwable t)
        {
            dir = null;
        }

        return dir;
    }

    public static File getTempDir(Context context) {
        return getAppDir(context, "temp");
    }

    public static File createTempFile(Context context, String ext) {
        // The name is the current time in milliseconds, so two calls in the same millisecond with
        // the same extension return the same path.
        String name = "" + new Date().getTime();

        if (StringUtil.isNotBlank(ext)) {
            name += "." + ext;
        }

        File tempDir = getAppDir(context, "temp");

        if (tempDir == null) return null;

        // Only a path is built here; the file itself is not created.
        return new File(tempDir, name);
    }

    public static File getCacheDir(Context context) {
        return getAppDir(context, "cache");
    }

    public static String getCameraDir() {
        // The DCIM path is resolved once and kept in cameraDir for every later call.
        if (StringUtil.isBlank(cameraDir)) {
            // The method and field are looked up by reflection; if either is missing or the invoke
            // fails, the exception is swallowed and the fallback below applies.
            try {
                // DCIM
                Method getStorageDir = Environment.class.getMethod(
                        "getExternalStoragePublicDirectory", String.class);
                Field dirCamera = Environment.class.getField(
                           "DIRECTORY_DCIM");

                // DIRECTORY_DCIM is a static field, so it is read with a null instance.
                Object DIRECTORY_DCIM = dirCamera.get(null);

                File dir = (File) getStorageDir.invoke(Environment.class, DIRECTORY_DCIM);

                if (dir != null) {
                    cameraDir = dir.getAbsolutePath();
                }
            }
            catch (Exception e) {
                // Just ignore this. We will use the default below instead.
            }

            if (StringUtil.isBlank(cameraDir)) {
                // Used whenever reflection gave nothing, for example when the public directory
                // came back null.
                cameraDir = Environment.getExternalStorageDirectory() + "/DCIM";
            }
        }

        // The Camera subfolder is appended and mkdirs runs on every call, not only the first.
        String cameraDCIMDir = cameraDir + "/Camera";
        File cameraDirFile = new File(cameraDCIMDir);
        cameraDirFile.mkdirs();
        return cameraDirFile.getAbsolutePath();
    }

    /**
     * Swallows any Throwable, so it can sit in finally blocks without replacing an earlier
     * exception; a null stream is ignored.
     */
    public final static void closeQuietly(InputStream inputStream)
    {
        if (inputStream != null)
        {
            try
            {
                inputStream.close();
            }
            catch (Throwable t)
            {

            }
        }
    }

    public final static void closeQuietly(OutputStream outputStream)
    {
        if (outputStream != null)
        {
            try
            {
                outputStream.close();
            }
            catch (Throwable t)
            {

            }
        }
    }

    /**
     * Checked before a cleaner thread is started and set by that thread while it runs.
     */
    private static boolean cleaning = false;

    public final static void deleteStaleTempFiles(final Context context) {
        if (!cleaning) {
            Thread deleteThread = new Thread(new Runnable() {
                @Override
                public void run() {
                    cleaning = true;
                    // 3*24*60*60*1000 is 259,200,000 ms (72 hours), which fits in an int before
                    // being subtracted from the current time.
                    long time72HoursAgo = new Date().getTime() - (3 * 24 * 60 * 60 * 1000);
                    File tempDir = getTempDir(context);
                    // A missing temp directory or a failed listing leaves files null, and nothing
                    // is deleted.
                    File[] files = tempDir != null ? tempDir.listFiles() : null;
                    if (files != null) {
                        for (int i = 0; i < files.length; ++i) {
                            // Entries last modified before the cutoff are deleted; a failed delete
                            // is ignored.
                            if (files[i].lastModified() < time72HoursAgo) {
                                files[i].delete();
                            }
                        }
                    }
                    cleaning = false;
                }
            });
            deleteThread.start();
        }
    }
}
