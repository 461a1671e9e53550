/*
 * Emits three publishes per record, for value, quality and timestamp, each under the base topic
 * plus the item name with dots turned into slashes. Output order follows the input order, and an
 * empty batch gives an empty list.
 */
package com.telvatec.agents.mqtt.format;

import com.telvatec.common.ItemRecord;

import java.util.ArrayList;
import java.util.List;

public class TopicPerChannelDeviceTagFormat implements MqttMessageFormatter {

	private String baseTopic;

	public TopicPerChannelDeviceTagFormat(String baseTopic) {
		this.baseTopic = baseTopic;
	}

	@Override
	public List<MqttPublish> formatItemRecords(List<ItemRecord> itemRecords) {
		List<MqttPublish> publishes = new ArrayList<>();
		for (ItemRecord update : itemRecords) {
			// Value
			String topicHierarchy = update.getItem().getName().replace(".", "/");
			String valueTopic = String.format("%s/%s", this.baseTopic, topicHierarchy);
			MqttPublish valueMessage = new MqttPublish(valueTopic, update.getRecord().getValue().toString());
			publishes.add(valueMessage);

			// Quality
			String qualityTopic = String.format("%s/%s/q", this.baseTopic, topicHierarchy);
			MqttPublish qualityMessage = new MqttPublish(qualityTopic, update.getRecord().getQuality().toString());
			publishes.add(qualityMessage);

			// Timestamp
			String timestampTopic = String.format("%s/%s/t", this.baseTopic, topicHierarchy);
			// The payload is the timestamp object's toString output, not a numeric epoch value.
			MqttPublish timestampMessage = new MqttPublish(timestampTopic, update.getRecord().getTimestamp().toString());
			publishes.add(timestampMessage);
		}

		return publishes;
	}
}
