/*
 * Translates protobuf agent configuration messages into MQTT Configuration objects and forwards
 * them to an MqttAgent as add, update or remove calls. A per-stream cache keeps the last
 * configuration seen for each StreamID. Edits and removals use it to hand the agent the previous
 * configuration, and reinitialize uses it to tear down every cached stream before clearing it.
 */
package com.telvatec.agents.mqtt;

import com.telvatec.common.StreamID;
import com.telvatec.common.protobuf.IProtobufConfigDecoderFactory;
import com.telvatec.common.protobuf.Iotapi;
import com.telvatec.common.security.SSLContextFactory;

import java.util.HashMap;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

class ConfigDecoderFactory implements IProtobufConfigDecoderFactory {

	private static final Logger LOG = LoggerFactory.getLogger(ConfigDecoderFactory.class);
	/**
	 * Last configuration applied per stream; read on EDIT and REMOVE to find the previous
	 * configuration, and walked by reinitialize.
	 */
	Map<StreamID, Configuration> cache;
	MqttAgent target;

	ConfigDecoderFactory(MqttAgent target)
	{
		this.target = target;
		cache = new HashMap<StreamID, Configuration>();
		
	}
	
	@Override
	public void reinitialize() {
		// shut everything down.
		for(Map.Entry<StreamID, Configuration> entry : cache.entrySet())
			target.remove(entry.getValue());
		cache.clear();
	}

	@Override
	public boolean dispatch(StreamID streamId, Iotapi.Configuration protobuf) {

		// Returning false signals that the message is for another agent type and was not consumed
		// here.
		if (protobuf.getAgentType() != Iotapi.Configuration.AgentType.MQTT)
			return false;

		Iotapi.MQTTConfig in = protobuf.getMQTTConfig();

		// The whole configuration is built before the action is inspected, so a TLS value that
		// TLSVersionFromProtobuf rejects throws here and leaves both the cache and the agent
		// untouched.
		Configuration c = Configuration.newBuilder()
				.stream(streamId)
				.agentName(protobuf.getAgentName())
				.updateRateMS(in.getUpdateRateMs())
				.bufferSize(in.getBufferSize())
				.chunkSize(in.getChunkSize())
				.timeoutSecs(in.getTimeoutSecs())
				.broker(in.getBroker())
				.qualityOfService(in.getQOS())
				.user(in.getUser())
				.password(in.getPassword())
				.clientId(in.getClientId())
				.topic(MqttUtil.cleanTopic(in.getTopic()))
				.templateEngineConfig(in.getTemplateEngine(), in.getPayload())
				.lifeCycleTopic(MqttUtil.cleanTopic(in.getLifeCycleTopic()))
				.lastWillMessage(in.getLastWillMessage())
				.acceptWrites(in.getAllowWrites())
				.writeTopic(in.getWriteTopic())
				.wideFormat(in.getWideFormat())
				.useClientCertificate(in.getUseClientCert())
				.tlsVersion(TLSVersionFromProtobuf(in.getTlsVersion()))
				.cert(in.getClientCert().toByteArray())
				.pk(in.getPrivateKeyPkcs8().toByteArray())
				.build();

		// Any action other than ADD, EDIT or REMOVE builds the configuration, changes nothing, and
		// still returns true.
		if (protobuf.getAction() == Iotapi.Configuration.Action.ADD)
		{
			cache.put(streamId, c);
			target.add(c);
		}
		else if (protobuf.getAction() == Iotapi.Configuration.Action.EDIT)
		{
			Configuration oldCfg = cache.get(streamId);
			cache.put(streamId, c);
			target.update(oldCfg, c);
		}
		else if (protobuf.getAction() == Iotapi.Configuration.Action.REMOVE)
		{
			Configuration oldCfg = cache.get(streamId);
			cache.remove(streamId);
			target.remove(oldCfg);
		}

		return true;
	}

	/**
	 * Maps the protobuf TLS enum onto the SSLContextFactory enum case for case; any other value
	 * throws IllegalArgumentException carrying the value's name.
	 */
	private SSLContextFactory.TLSVersion TLSVersionFromProtobuf(Iotapi.TLSVersion tlsVersion) throws IllegalArgumentException
	{
		switch(tlsVersion)
		{
			case Default:
				return SSLContextFactory.TLSVersion.DEFAULT;
			case TLS_1_2:
				return SSLContextFactory.TLSVersion.TLS_1_2;
			case TLS_1_3:
				return SSLContextFactory.TLSVersion.TLS_1_3;
			default:
				throw new IllegalArgumentException(tlsVersion.toString());
		}
	}
}
