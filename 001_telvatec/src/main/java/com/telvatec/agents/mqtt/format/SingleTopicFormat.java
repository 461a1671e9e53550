/*
 * Renders the whole batch through the template engine into exactly one publish on a fixed topic.
 * An empty batch still yields one message, and its payload is whatever the template produces for
 * no records. Template errors propagate as InvalidTemplateException.
 */
package com.telvatec.agents.mqtt.format;

import com.telvatec.common.ItemRecord;
import com.telvatec.common.payload.ITemplateEngine;
import com.telvatec.common.payload.InvalidTemplateException;

import java.util.ArrayList;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SingleTopicFormat implements MqttMessageFormatter{
	private final static Logger LOG = LoggerFactory.getLogger(SingleTopicFormat.class);
	private String topic;
	private ITemplateEngine templateEngine;
	
	public SingleTopicFormat(ITemplateEngine templateEngine, String topic) {
		this.templateEngine = templateEngine;
		this.topic = topic;
	}

	@Override
	public List<MqttPublish> formatItemRecords(List<ItemRecord> itemRecords) throws InvalidTemplateException {
		List<MqttPublish> pubs = new ArrayList<MqttPublish>(1);
		MqttPublish p = new MqttPublish(this.topic, this.templateEngine.applyToTemplate(itemRecords));
		pubs.add(p);
		
		return pubs;
	}

}
