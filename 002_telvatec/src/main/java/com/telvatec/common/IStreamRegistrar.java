/*
 * Attaches an IDataSink to the stream named by a StreamID, or detaches it.
 */
package com.telvatec.common;

public interface IStreamRegistrar {
    public void register(StreamID eventSource, IDataSink sink);

    void unregister(StreamID eventSource, IDataSink sink);
}
