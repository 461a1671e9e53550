/*
 * Declares a single accessor that returns an IProtobufConfigDecoderFactory.
 */
package com.telvatec.common;

import com.telvatec.common.protobuf.IProtobufConfigDecoderFactory;

public interface IConfigurable {
    public IProtobufConfigDecoderFactory getProtobufConfigDecoderFactory();
}
