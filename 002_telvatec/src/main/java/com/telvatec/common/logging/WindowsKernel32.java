/*
 * Holds the JNA proxy for kernel32, which is loaded when this interface is first initialized.
 */
package com.telvatec.common.logging;

import com.sun.jna.Native;

public interface WindowsKernel32 extends Kernel32 {
    Kernel32 INSTANCE = Native.loadLibrary("kernel32", Kernel32.class);
}
