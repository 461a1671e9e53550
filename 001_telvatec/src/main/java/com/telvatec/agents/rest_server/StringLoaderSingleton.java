/*
 * Keeps one process-wide StringLoader for the current locale. Callers fetch the instance with
 * getInstance, set the locale with updateLocale, and then look up text with loadString.
 */
package com.telvatec.agents.rest_server;

import com.telvatec.common.localization.StringLoader;

import java.util.Locale;

public class StringLoaderSingleton {
    private static StringLoaderSingleton instance = null;
    private StringLoader stringLoader;
    
    /**
     * Creates the instance lazily on the first call and returns that same object afterwards.
     */
    public static StringLoaderSingleton getInstance() {
        if (instance == null) {
            instance = new StringLoaderSingleton();
        }
        return instance;
    }
    
    /**
     * Replaces the loader, so every later lookup by any caller uses the new locale.
     */
    public void updateLocale(Locale locale) {
        stringLoader = new StringLoader(locale);
    }
    
    public String loadString(String localizedStringName) {
        assert(stringLoader != null);
        return stringLoader.loadString(localizedStringName);
    }
    
    private StringLoaderSingleton() {}
}
