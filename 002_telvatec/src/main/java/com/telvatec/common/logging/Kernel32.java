/*
 * JNA binding for the OutputDebugStringA function of the Windows kernel32 library.
 */
package com.telvatec.common.logging;

import com.sun.jna.win32.StdCallLibrary;

public interface Kernel32 extends StdCallLibrary {
    void OutputDebugStringA(String msg);
}
