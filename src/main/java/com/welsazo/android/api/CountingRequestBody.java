/*
 * A multipart HTTP entity whose body is written through a byte-counting stream. Each writeTo call
 * wraps the caller's stream in a new counter, so the count starts at zero on every write. The
 * listener is handed to every counter; ProgressListener declares no methods.
 */
package com.welsazo.android.api;

import org.apache.http.entity.mime.MultipartEntity;

import java.io.FilterOutputStream;
import java.io.IOException;
import java.io.OutputStream;

public final class CountingRequestBody extends MultipartEntity {
    private final ProgressListener listener;

    public CountingRequestBody(ProgressListener listener) {
        this.listener = listener;
    }

    @Override
    public final void writeTo(OutputStream out) throws IOException {
        super.writeTo(new CountingOutputStream(out, this.listener));
    }

    public interface ProgressListener {
    }

    private static final class CountingOutputStream extends FilterOutputStream {
        private final ProgressListener listener;
        private long bytesWritten;

        public CountingOutputStream(OutputStream out, ProgressListener listener) {
            super(out);
            this.listener = listener;
            this.bytesWritten = 0L;
        }

        @Override
        public final void write(byte[] buffer, int offset, int length) throws IOException {
            // Writes straight to the wrapped stream. FilterOutputStream's own array write goes
            // through write(int) byte by byte, so calling super here would add each byte to the
            // count twice.
            this.out.write(buffer, offset, length);
            this.bytesWritten += (long) length;
        }

        @Override
        public final void write(int oneByte) throws IOException {
            this.out.write(oneByte);
            ++this.bytesWritten;
        }
    }
}
