/*
 * Static helpers for the MQTT agent: UTF-8 conversion between strings and bytes, topic validation
 * and cleanup, broker URL normalisation for the Paho client, and extraction of a readable reason
 * from Paho exceptions.
 */
package com.telvatec.agents.mqtt;

import java.net.URI;
import java.net.URISyntaxException;
import java.nio.charset.Charset;

import javax.ws.rs.core.UriBuilder;

import org.eclipse.paho.client.mqttv3.MqttException;
import org.eclipse.paho.client.mqttv3.MqttTopic;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class MqttUtil {
    private static final Logger LOG = LoggerFactory.getLogger(MqttUtil.class);

    public static String getStringFromUtf8Bytes (byte[] bytes) {
        return new String(bytes, utf8);
    }

    public static byte[] getUtf8BytesFromString (String string) {
        return string.getBytes(utf8);
    }

    public static boolean topicIsValid (String topic) {
        try {
            // The second argument false means wildcard characters are not accepted, so a topic
            // such as a/+/b fails and yields false.
            MqttTopic.validate(topic, false);
            return true;
        } catch (IllegalArgumentException e) {
            LOG.debug("'{}' is not a valid MQTT topic: {}", topic, e.getMessage());
            return false;
        }
    }

    // lower-cases the URI scheme of the broker URL for the Paho library
    public static String pahoSanitizeBrokerURL (String brokerURL) {
        try {
            URI uri = new URI(brokerURL);

            UriBuilder builder = UriBuilder.fromUri(uri);

            return builder
                    .scheme(uri.getScheme() == null ? null : uri.getScheme().toLowerCase())
                    .build().toString();

        } catch (URISyntaxException e) {
            LOG.error("Failed to sanitize broker URI {}", brokerURL, e);
        }
        return "";
    }

    public static String cleanTopic (String topic) {
        // Removes every # and + character anywhere in the string; for example a/+/b/# becomes
        // a//b/.
        return topic.replaceAll("([#+])", "");
    }

    public static String FormatPahoException (MqttException e) {
        String strReason = null;
        // For client-side failures, the top-level message is replaced by the message of the
        // deepest cause in the chain; either message may be null.
        if (e.getReasonCode() != MqttException.REASON_CODE_CLIENT_EXCEPTION)  {
           strReason = e.getMessage();
        }
        else {
            Throwable cause = e;
            // Walk through the exceptions to find the root cause
            while (cause.getCause() != null) {
                cause = cause.getCause();
            }

            strReason = cause.getMessage();
        }    
        return strReason;
     }

    private static Charset utf8 = Charset.forName("UTF-8");
}
