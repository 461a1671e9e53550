/*
 * Extends Paho's MqttCallback with beginPublish, which MqttClient checks before each buffered
 * publish.
 */
package com.telvatec.agents.mqtt.connection;

import org.eclipse.paho.client.mqttv3.MqttCallback;

interface IMqttCallback extends MqttCallback
{
   public boolean beginPublish();
}
