package com.telvatec;

import com.telvatec.common.StreamID;
import com.telvatec.common.protobuf.IProtobufConfigDecoderFactory;
import com.telvatec.common.protobuf.Iotapi;

import java.util.ArrayList;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Hosts all registered protobuf message decoders.
 */
public class ConfigurationDecoder {
	static private final Logger LOG = LoggerFactory.getLogger( ConfigurationDecoder.class );

	
	private List<IProtobufConfigDecoderFactory> decoders = new ArrayList<IProtobufConfigDecoderFactory>();

	
	/**
	 * Dispatches to all registered decoders until one of them accepts the
	 * configuration. Only the first decoder that accepts it gets it.
	 */
	public void dispatch(StreamID streamId, Iotapi.Configuration protobuf ) {
		for ( IProtobufConfigDecoderFactory decoder : decoders ) {
			if ( decoder.dispatch( streamId, protobuf ) ) {
				break;
			}
		}
	}

	
	/**
	 * Clears and reinitializes state for all decoders. This is usually called
	 * whenever an out of sync condition occurs and all state in the system must
	 * be cleared.
	 */
	public void reinitialize() {
		for ( IProtobufConfigDecoderFactory decoder : decoders ) {
			decoder.reinitialize();
		}
	}

	
	/**
	 * Register this decoder. This method not thread-safe, but is only intended
	 * to be called prior to any streams getting created. (In other words,
	 * dispatch and register should get called mutually exclusively.)
	 */
	public void register( IProtobufConfigDecoderFactory factory ) {
		if ( factory == null ) {
			LOG.debug("Protobuf config decoder registration not supported");
			return;
		}

		decoders.add(factory);
	}

}
