/*
 * Wraps a multipart body's output stream so that each write reports the running byte count to a
 * listener. The wrap happens in writeTo, so only bytes of the body as it is sent are counted. Each
 * writeTo call starts counting again at zero.
 */
package com.norvirio.teacherrecontrol.net;

import java.io.FilterOutputStream;
import java.io.IOException;
import java.io.OutputStream;

import org.apache.http.entity.mime.MultipartEntity;

public class ProgressMultipartEntity extends MultipartEntity
{
    private final ProgressListener listener;

    public ProgressMultipartEntity(final ProgressListener listener)
    {
        super();
        this.listener = listener;
    }

    @Override
    public void writeTo(final OutputStream outputStream) throws IOException
    {
        super.writeTo(new ProgressOutputStream(outputStream, listener));
    }

    public static class ProgressOutputStream extends FilterOutputStream
    {

        private final ProgressListener listener;
        private long transferred;

        public ProgressOutputStream(final OutputStream out, final ProgressListener listener)
        {
            super(out);
            this.listener = listener;
            transferred = 0;
        }

        @Override
        public void write(byte[] buffer, int offset, int length) throws IOException
        {
            // The count is raised only after the underlying write returns, so a write that throws
            // is not counted. onProgress runs on whatever thread is writing.
            out.write(buffer, offset, length);
            transferred += length;
            listener.onProgress(transferred);
        }

        @Override
        public void write(int oneByte) throws IOException
        {
            out.write(oneByte);
            transferred++;
            listener.onProgress(transferred);
        }
    }

    public static interface ProgressListener
    {
        void onProgress(long progress);
    }

}
