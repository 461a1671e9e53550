package com.telvatec.common.protobuf;

import com.telvatec.common.StreamID;

/**
 * Public API for generating protobuffer configuration decoders.
 * Classes that implement this interface assume responsibility for
 * managing registered application callback paths and the streams
 * to which they are subscribed.
 */
public interface IProtobufConfigDecoderFactory
{
    boolean dispatch(StreamID streamId, Iotapi.Configuration configuration);

    void reinitialize();
}
