/*
 * Looks up localized strings in the GatewayStrings resource bundle for a locale fixed at
 * construction. Construction throws MissingResourceException when no matching bundle exists.
 */
package com.telvatec.common.localization;

import java.util.Locale;
import java.util.ResourceBundle;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class StringLoader
{
    private static final Logger LOG = LoggerFactory.getLogger(StringLoader.class);

    private ResourceBundle bundle;

    public StringLoader(Locale locale)
    {
        bundle = ResourceBundle.getBundle("GatewayStrings", locale);
    }

    public String loadString(String localizedStringName)
    {
        // Throws MissingResourceException when the key is absent.
        return bundle.getString(localizedStringName);
    }

    public String loadString(String localizedStringName, String defaultValue)
    {
        try
        {
            return bundle.getString(localizedStringName);
        }
        catch (Exception e)
        {
            // A missing key, or any other failure, is logged with its stack trace and replaced by
            // the default value.
            LOG.warn("Failed to load resource string. Reason {}", e.getMessage(), e);
            return defaultValue;
        }
    }
}
