/*
 * Supplies the SLF4J marker named EVENT_LOG, and MarkerFactory returns the same instance for the
 * same name.
 */
package com.telvatec.common.logging;

import org.slf4j.Marker;
import org.slf4j.MarkerFactory;

public class Markers {
    public static Marker EventLog() {
        return MarkerFactory.getMarker("EVENT_LOG");
    }
}
