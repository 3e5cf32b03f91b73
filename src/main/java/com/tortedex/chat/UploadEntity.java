/*
 * Wraps a built HTTP entity so that uploading it reports progress. Every HttpEntity query is
 * forwarded unchanged to the delegate, while writeTo hands the delegate a ProgressOutputStream
 * instead of the real connection stream. That stream reads contentLength and task back from this
 * object: the first to compute the progress value, the second to check the dialog's cancel flag on
 * each chunk.
 */
package com.tortedex.chat;

import java.io.FilterOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import org.apache.http.Header;
import org.apache.http.HttpEntity;

public final class UploadEntity implements HttpEntity {
    public final UploadTask task;
    public final HttpEntity delegate;
    /**
     * Total that the progress stream divides by. UploadTask passes the file length here, and it is
     * kept apart from the delegate's own getContentLength.
     */
    public final long contentLength;
    public UploadEntity (UploadTask task, HttpEntity delegate, long contentLength) {

        this.task = task;
        this.delegate = delegate;
        this.contentLength = contentLength;
    }

    @Override
    public final void consumeContent() throws IOException
    {
        delegate.consumeContent();
    }

    @Override
    public final InputStream getContent() throws IOException
    {
        return delegate.getContent();
    }

    @Override
    public final Header getContentEncoding()
    {
        return delegate.getContentEncoding();
    }

    @Override
    public final long getContentLength()
    {
        return delegate.getContentLength();
    }

    @Override
    public final Header getContentType()
    {
        return delegate.getContentType();
    }

    @Override
    public final boolean isChunked()
    {
        return delegate.isChunked();
    }

    @Override
    public final boolean isRepeatable()
    {
        return delegate.isRepeatable();
    }

    @Override
    public final boolean isStreaming()
    {
        return delegate.isStreaming();
    }

    @Override
    public final void writeTo(OutputStream out) throws IOException
    {
        // Every chunk the delegate writes passes through the progress stream, which throws
        // IOException to stop the upload once the dialog is cancelled.
        delegate.writeTo (new ProgressOutputStream(this, out));
    }

    /**
     * Sends close, flush, single-byte writes and whole-array writes straight to the wrapped
     * stream. Only the offset/count write is left for ProgressOutputStream to intercept.
     */
    static class PassThroughOutputStream extends FilterOutputStream {
        public PassThroughOutputStream(OutputStream out) {
            super(out);
        }

        @Override
        public final void close() throws IOException{
            // Close the wrapped stream directly
            out.close();
        }
        @Override
        public final void flush() throws IOException{
            out.flush();
        }

        @Override
        public final void write(int oneByte) throws IOException{
            out.write(oneByte);
        }

        @Override
        public final void write(byte[] buffer) throws IOException{
            // Write the entire buffer
            out.write(buffer);
        }
    }

}
