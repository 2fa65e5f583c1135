/*
 * Upload body that reports cumulative byte counts while HttpClient writes it. writeTo wraps the
 * output stream in ProgressOutputStream, which forwards each write and then calls onProgress with
 * the running total. The total starts from the offset given at construction, so a resumed upload
 * reports absolute positions in the file. Length and source stream handling stay with
 * InputStreamEntity.
 */
package com.welsazo.android.api;

import java.io.FilterOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import org.apache.http.entity.InputStreamEntity;

public final class ProgressEntity extends InputStreamEntity {
    private ProgressListener listener;
    /**
     * Bytes already sent before this entity. For example, an offset of 400 makes a first 100-byte
     * write report 500.
     */
    private long offset;

    public ProgressEntity(InputStream instream, long length, long o, ProgressListener progressListener) {
        super(instream, length);
        listener = progressListener;
        offset = o;
    }

    @Override
    public final void writeTo(OutputStream outstream) throws IOException {
        super.writeTo(new ProgressOutputStream(outstream, offset, listener));
    }

    /**
     * getProgress is not called in this file; JsonHttpClient's upload watchdog reads it.
     */
    public static interface ProgressListener {
        long getProgress();
        void onProgress(long progress);
    }

    private static final class ProgressOutputStream extends FilterOutputStream {
        private long count;
        private ProgressListener listener;

        public ProgressOutputStream(OutputStream out, long offset, ProgressListener progressListener) {
            super(out);
            listener = progressListener;
            count = offset;
        }

        @Override
        public final void write(byte[] buffer, int offset, int length) throws IOException {
            out.write(buffer, offset, length);
            count += length;
            // A null listener is allowed; bytes are still written, only the reports are skipped.
            if (listener != null) {
                listener.onProgress(count);
            }
        }

        @Override
        public final void write(int oneByte) throws IOException {
            out.write(oneByte);
            count++;
            if (listener != null) {
                listener.onProgress(count);
            }
        }
    }
}
