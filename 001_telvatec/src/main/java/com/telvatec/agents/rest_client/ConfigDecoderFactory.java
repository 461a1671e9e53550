/*
 * Turns protobuf configuration messages for the REST client agent into Configuration objects and
 * applies them to a RestClientAgent. dispatch filters by agent type and copies the fields and
 * headers into a built Configuration. Then, according to the message's action, it records the
 * result in a per-stream cache and calls add, update or remove on the target. The cache keeps the
 * last configuration for each stream, so an edit or removal can hand the target the previous
 * object, and reinitialize uses it to remove everything before emptying it.
 */
package com.telvatec.agents.rest_client;

import com.telvatec.common.StreamID;
import com.telvatec.common.protobuf.IProtobufConfigDecoderFactory;
import com.telvatec.common.protobuf.Iotapi;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

class ConfigDecoderFactory
	implements
		IProtobufConfigDecoderFactory
{

	RestClientAgent target;
	Map<StreamID, Configuration> cache;
	
	ConfigDecoderFactory(RestClientAgent target)
	{
		this.target = target;
		this.cache = new HashMap<StreamID, Configuration>();
	}
	
	public void reinitialize()
	{
		// Each cached configuration is removed from the target before the cache is cleared, so
		// none of them stays applied.
		for (Map.Entry<StreamID, Configuration> entry : cache.entrySet()) {
			target.remove(entry.getValue());
		}
		cache.clear();
	}
	
	public boolean dispatch(StreamID streamId, Iotapi.Configuration protobuf)
	{
		// Messages for other agent types leave the cache and target untouched and are reported as
		// not handled.
		if (protobuf.getAgentType() != Iotapi.Configuration.AgentType.RESTCLIENT) return false;
		
		Iotapi.RestClientConfig in = protobuf.getRestClientConfig();
		Map<String, String> outHeaders = new HashMap<String, String>();
		List<Iotapi.RestClientConfig.Header> inHeaders = in.getHeadersList();
		// Duplicate header keys keep the last value seen.
		for (Iotapi.RestClientConfig.Header h : inHeaders) {
			outHeaders.put(h.getKey(), h.getValue());
		}
		Configuration configuration = Configuration.newBuilder()
			.stream(streamId)
			.agentName(protobuf.getAgentName())
			.updateRateMS(in.getUpdateRateMs())
			.bufferSize(in.getBufferSize())
			.chunkSize(in.getChunkSize())
			.timeoutSecs(in.getTimeoutSecs())
			.verb(in.getVerb())
			.mediaType(mediaTypeFromProtobuf(in.getMediaType()))
			.url(in.getUrl())
			.userName(in.getUsername())
			.password(in.getPassword())
			.headers(outHeaders)													
			.templateEngineConfig(in.getTemplateEngine(), in.getPayload())
			.wideFormat(in.getWideFormat())
			.bufferOnFail(in.getBufferOnFail())
			.build();
		
		// Any other action still builds the configuration but applies nothing, and the method
		// still returns true.
		if (protobuf.getAction() == Iotapi.Configuration.Action.ADD) {
			cache.put(streamId, configuration);
			target.add(configuration);
		}
		else if (protobuf.getAction() == Iotapi.Configuration.Action.EDIT) {
			// oldCfg is null if this stream was never added.
			Configuration oldCfg = cache.get(streamId);
			cache.put(streamId, configuration);
			target.update(oldCfg, configuration);
		}
		else if (protobuf.getAction() == Iotapi.Configuration.Action.REMOVE) {
			Configuration oldCfg = cache.get(streamId);
			cache.remove(streamId);
			target.remove(oldCfg);
		}
		
		return true;
	}
	
	private Configuration.MediaType mediaTypeFromProtobuf(Iotapi.MediaType mediaType)
	{
		switch (mediaType) {
			case APPLICATION_JSON:
				return Configuration.MediaType.APPLICATION_JSON;
			case APPLICATION_XHTML:
				return Configuration.MediaType.APPLICATION_XHTML;
			case APPLICATION_XML:
				return Configuration.MediaType.APPLICATION_XML;
			case TEXT_PLAIN:
				return Configuration.MediaType.TEXT_PLAIN;
			// Any value not listed above falls back to TEXT_HTML.
			default:
				return Configuration.MediaType.TEXT_HTML;
		}
	}
}
