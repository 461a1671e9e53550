package com.telvatec.agents.mqtt.format;

import com.telvatec.agents.mqtt.MqttUtil;

/**
 * One message to publish and the topic it goes to.
 */
public class MqttPublish {
	private String topic;
	private String message;

	public MqttPublish(String topic, String message) {
		this.topic = topic;
		this.message = message;
	}

	public String getTopic() {
		return topic;
	}

	/** The message as the UTF-8 bytes that the MQTT client publishes. */
	public byte[] getMessage() {
		return MqttUtil.getUtf8BytesFromString(message);
	}
}
