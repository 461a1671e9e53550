/*
 * One name and value pair of an agent's status report.
 */
package com.telvatec.common;

public class StatusField
{
    private final String key;
    private final String value;

    public StatusField(String key, String value)
    {
        this.key = key;
        this.value = value;
    }

    public String getKey()
    {
        return key;
    }

    public String getValue()
    {
        return value;
    }
}
