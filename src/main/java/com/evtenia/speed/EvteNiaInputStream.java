/*
 * Reads bytes from a native source identified by an opaque handle object. Every read and skip is
 * passed to nativeRead, and close releases the handle through nativeClose with joinCallThread
 * false. Marking is not supported.
 */
package com.evtenia.speed;

import java.io.IOException;
import java.io.InputStream;

class EvteNiaInputStream extends InputStream {

    private Object handle;

    public EvteNiaInputStream(Object handle) {
        this.handle = handle;
    }

    public int read() throws IOException {
        byte bytes[] = new byte[1];
        // The byte is masked with 0xFF so that a stored -1 comes back as 255 and not as end of
        // stream. Any count other than 1 is reported as -1.
        return this.read(bytes, 0, 1) == 1 ? bytes[0] & 0xFF : -1;
    }

    public int read(byte[] buffer) throws IOException {
        return nativeRead(handle, buffer, 0, buffer.length);
    }

    public int read(byte[] buffer, int offset, int length) throws IOException {
        return nativeRead(handle, buffer, offset, length);
    }

    public boolean markSupported() {
        return false;
    }

    public void close() throws IOException {
        super.close();
        if (handle != null)
            nativeClose(handle, false);
    }

    public long skip(long byteCount) throws IOException {
        // A skip may skip fewer bytes than asked, so the buffer is kept small.
        int size = (int) Math.max(0, Math.min(byteCount, 2048));
        byte[] buffer = new byte[size];
        // Reads at most 2048 bytes into a throwaway buffer and returns the native count. A
        // negative request gives a zero-length buffer.
        return nativeRead(handle, buffer, 0, buffer.length);
    }

    /* Native Interface */

    private native int nativeRead(Object handle, byte[] buffer, int offset, int length);

    static native void nativeClose(Object handle, boolean joinCallThread);
}
