/*
 * Supplies the localized MQTT birth and shutdown texts, loading each from a StringLoader for the
 * given locale on first request and falling back to built-in English text.
 */
package com.telvatec.agents.mqtt;

import com.telvatec.common.localization.StringLoader;

import java.util.Locale;

public class LifeCycleMessages {

    private StringLoader loader;

    private String birth = "";
    private String shutdown = "";

    public LifeCycleMessages(Locale locale) {
        loader = new StringLoader(locale);
    }

    /**
     * Synchronized, so concurrent first callers do not load the string twice.
     */
    public synchronized String getBirthMessage() {
        if (birth.isEmpty()) {
            birth = loader.loadString("mqttBirthCertificate", "Server is online.");
        }
        return birth;
    }

    public synchronized String getShutdownMessage() {
        if (shutdown.isEmpty()) {
            shutdown = loader.loadString("mqttGracefulShutdown", "Server is shutting down.");
        }
        return shutdown;
    }

}
