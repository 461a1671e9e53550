/*
 * Choices for how item updates are spread across MQTT topics.
 */
package com.telvatec.agents.mqtt.format;

public enum TopicLayout {
	SINGLE_TOPIC,
	TOPIC_PER_ITEM,
	TOPIC_PER_CHANNEL_DEVICE_TAG
}
