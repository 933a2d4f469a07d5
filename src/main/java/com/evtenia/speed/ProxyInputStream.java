/*
 * Wraps another InputStream, counts the bytes it delivers, and reports to a ProxyStreamListener
 * how the transfer ended. Reads report onComplete at end of stream, and IOExceptions go to onError
 * with the byte count before they are rethrown. Once end of stream is seen, isClosed makes later
 * reads return -1 without touching the wrapped stream. close reads one more byte to tell a
 * finished transfer from an abandoned one, then closes the wrapped stream.
 */
package com.evtenia.speed;

import java.io.IOException;
import java.io.InputStream;

/**
 * Generic InputStream to wrap another InputStream and report its close or error condition.
 */
public class ProxyInputStream extends InputStream{
    private InputStream impl;
    private ProxyStreamListener listener;
    /**
     * Set at end of stream or at the start of close. While true, reads return -1 and close skips
     * its one-byte check.
     */
    private boolean isClosed;
    /**
     * Makes a second close a no-op, so the check and impl.close run once.
     */
    private boolean closeCalled;

    /**
     * Running count passed to every listener callback; skip adds to it as well.
     */
    private long bytesRead = 0;

    public ProxyInputStream(InputStream stream, ProxyStreamListener listener){

        impl = stream;
        this.listener = listener;
    }

    @Override
    public int available() throws IOException {
        try {
            return impl.available();
        } catch (IOException e){
            listener.onError(e, bytesRead, HTTPMetrics.PZFailureReason.kPZErrorInputStreamProgress);
            throw e;
        }
    }

    @Override
    public void close() throws IOException {
        PZLog.d("ProxyInputStream", "Close");

        if (closeCalled) {
            return;
        }

        closeCalled = true;
        try {
            // Once the end was read and reported, only the wrapped stream is closed (finally).
            if (isClosed) {
                return;
            }
            isClosed = true;
            // A -1 here means the caller had consumed everything, so closing counts as completion.
            // Any byte means it stopped early and is reported as cancelled with kPZCloseStream.
            // Exceptions from this read or from the listener are swallowed.
            int b = impl.read();
            if (b == -1) {
                listener.onComplete(bytesRead);
            } else {
                listener.onCancelled(bytesRead, HTTPMetrics.PZCancelReason.kPZCloseStream);
            }
        } catch (Exception e) {
        } finally {
            try {
                // Runs whatever the check did. A failure is reported to the listener but not
                // rethrown.
                impl.close();
            } catch (Exception ex) {
                listener.onError(ex, bytesRead, HTTPMetrics.PZFailureReason.kPZErrorInputStreamProgress);
            }
        }
    }

    @Override
    public void mark(int readlimit) {
        impl.mark(readlimit);
    }

    @Override
    public boolean markSupported() {
        return impl.markSupported();
    }

    @Override
    public int read() throws IOException {
        if (isClosed) {
            return -1;
        }

        // An IllegalStateException from the wrapped stream is treated as end of stream, with no
        // callback and isClosed left unchanged.
        try {
            int b = impl.read();
            if (b >= 0) {
                bytesRead++;
            } else {
                isClosed = true;
                // Example: three bytes read, then -1, gives bytesRead 3 and onComplete(3).
                listener.onComplete(bytesRead);
            }
            return b;
        } catch (IOException e){
            listener.onError(e, bytesRead, HTTPMetrics.PZFailureReason.kPZErrorInputStreamProgress);
            throw e;
        } catch (IllegalStateException i) {
            // The stream was closed
            return -1;
        }
    }

    @Override
    public int read(byte[] buffer) throws IOException {
        if (isClosed) {
            return -1;
        }

        try {
            // Uses the three-argument read on the wrapped stream instead of its single-array
            // overload.
            int byteCount = impl.read(buffer, 0, buffer.length);
            if (byteCount >= 0) {
                bytesRead += byteCount;
            } else {
                isClosed = true;
                listener.onComplete(bytesRead);
            }
            return byteCount;
        } catch (IOException e){
            listener.onError(e, bytesRead, HTTPMetrics.PZFailureReason.kPZErrorInputStreamProgress);
            throw e;
        } catch (IllegalStateException i) {
            return -1;
        }
    }

    @Override
    public int read(byte[] buffer, int offset, int byteCount) throws IndexOutOfBoundsException, IOException {
        if (isClosed) {
            return -1;
        }

        try {
            int byteRead = impl.read(buffer, offset, byteCount);
            if (byteRead >= 0) {
                bytesRead += byteRead;
            } else {
                isClosed = true;
                listener.onComplete(bytesRead);
            }
            return byteRead;
        } catch (IOException e) {
            listener.onError(e, bytesRead, HTTPMetrics.PZFailureReason.kPZErrorInputStreamProgress);
            throw e;
        } catch (IllegalStateException i) {
            return -1;
        }
    }

    @Override
    public synchronized void reset() throws IOException {
        try {
            impl.reset();
        } catch (IOException e){
            listener.onError(e, bytesRead, HTTPMetrics.PZFailureReason.kPZErrorInputStreamProgress);
            throw e;
        }
    }

    @Override
    public long skip(long byteCount) throws IOException {
        // Ignores isClosed and reports no errors. Skipped bytes count as read, so 10 bytes read
        // plus 5 skipped report 15.
        long count = impl.skip(byteCount);
        bytesRead += count;
        return count;
    }
}
