package com.tortedex.chat;

import java.io.IOException;
import java.io.OutputStream;

public final class ProgressOutputStream extends UploadEntity.PassThroughOutputStream {
    public final UploadEntity uploadEntity;
        public long bytesWritten = 0;
        
        public ProgressOutputStream(UploadEntity uploadEntity, OutputStream out) {
            super(out);
            this.uploadEntity = uploadEntity;
        }
        
        @Override
        public final void write (byte[] buffer, int offset, int count) throws IOException {

            // Need to assert on the abort of upload. Thus to terminate
            // this upload action.
            if (uploadEntity.task.dialog.cancelled) {
                throw new IOException("Upload canceled");
            }

            // Just dump the data to the stream.
            out.write(buffer, offset, count);
            
                bytesWritten += count;
                long totalSize = uploadEntity.contentLength;
                
                // Without a known total size, report a fixed progress
                int nextProgress;
                if (totalSize > 0) {
                    nextProgress = (int) ((bytesWritten * 1000) / totalSize);
                }
                else {
                    nextProgress = 1;
                }

                uploadEntity.task.dialog.progressBar.setProgress (nextProgress);
        }
    }
