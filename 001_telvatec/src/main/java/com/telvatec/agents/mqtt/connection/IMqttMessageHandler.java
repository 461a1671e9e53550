/*
 * Receives an incoming MQTT message together with its channel and topic strings.
 */
package com.telvatec.agents.mqtt.connection;

import org.eclipse.paho.client.mqttv3.MqttMessage;

public interface IMqttMessageHandler
{
   public void onMessageArrived(String channel, String topic, MqttMessage message);
}
