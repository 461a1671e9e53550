/*
 * Contract for turning a batch of item records into MQTT publishes, possibly several per batch.
 */
package com.telvatec.agents.mqtt.format;

import com.telvatec.common.ItemRecord;
import com.telvatec.common.payload.InvalidTemplateException;

import java.util.List;

public interface MqttMessageFormatter {
	List<MqttPublish> formatItemRecords(List<ItemRecord> itemRecords) throws InvalidTemplateException;
}
