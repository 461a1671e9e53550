/*
 * Logback appender that installs an OutputDebugStringStream as its output before the base class
 * starts, so every encoded event goes to that stream.
 */
package com.telvatec.common.logging;

import ch.qos.logback.core.OutputStreamAppender;

public class OutputDebugStringAppender extends OutputStreamAppender {
    @Override
    public void start() {
        setOutputStream(new OutputDebugStringStream());
        super.start();
    }
}
