package com.welsazo.android.common.util;

import android.content.Context;

import java.io.Closeable;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * Stream and temp-file helpers: copy a stream to a file, close quietly, test and create temp
 * image files.
 */
public final class StreamCloser {

    private StreamCloser() {
    }

    public static void copyToFile(InputStream in, File file) throws IOException {
        FileOutputStream out = new FileOutputStream(file);
        try {
            byte[] buffer = new byte[8192];
            int n;
            while ((n = in.read(buffer)) != -1) {
                out.write(buffer, 0, n);
            }
        } finally {
            close(out);
        }
    }

    public static void close(Closeable closeable) {
        if (closeable != null) {
            try {
                closeable.close();
            } catch (IOException e) {
                // nothing to do
            }
        }
    }

    /** True for a path to an existing, non-empty file. */
    public static boolean isFilePresent(String path) {
        if (StringUtil.isBlank(path)) {
            return false;
        }
        File file = new File(path);
        return file.isFile() && file.length() > 0;
    }

    /** Path of a new (not yet written) jpg file in the app's temp folder; null without storage. */
    public static String createTempFile(Context context) {
        File file = FileUtils.createTempFile(context, "jpg");
        return file == null ? null : file.getAbsolutePath();
    }
}
