/*
 * Turns each write into a string using the platform default charset. On Windows it passes the
 * string to OutputDebugStringA, and on other systems, or when the library is not loaded, it prints
 * to standard output.
 */
package com.telvatec.common.logging;

import java.io.IOException;
import java.io.OutputStream;
import java.util.Arrays;

import org.apache.commons.lang3.SystemUtils;

public class OutputDebugStringStream extends OutputStream {
    private Kernel32 lib;

    public OutputDebugStringStream() {
        lib = null;

        if (SystemUtils.IS_OS_WINDOWS) {
            try {
                // Reading this field initializes the interface, so the native library is loaded
                // only on Windows.
                lib = WindowsKernel32.INSTANCE;
            } catch (Exception e) {
                lib = null;
            }
        }
    }

    @Override
    public void write(int b) throws IOException {
        // Each call emits its own separate message.
        _write(new String(new byte[] { (byte) b }));
    }

    @Override
    public void write(byte[] b) throws IOException {
        _write(new String(b));
    }

    @Override
    public void write(byte[] b, int off, int len) throws IOException {
        // Copies only the len bytes that start at off before decoding them.
        _write(new String(Arrays.copyOfRange(b, off, off + len)));
    }

    /**
     * Writes go straight out with nothing buffered, so flush has nothing to do.
     */
    @Override
    public void flush() throws IOException {

    }

    private void _write(String msg) {
        if (lib != null) {
            lib.OutputDebugStringA(msg);
        } else {
            System.out.print(msg);
        }
    }

}
