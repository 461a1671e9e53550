/*
 * Holds a tag value as the text the data server sends, a JSON literal such as 5 or "on", and gives
 * that text back unchanged from toString.
 */
package com.telvatec.common;

public class Value
{
    private final String text;

    public Value(String text)
    {
        this.text = text;
    }

    @Override
    public String toString()
    {
        return text;
    }

    @Override
    public boolean equals(Object obj)
    {
        return obj instanceof Value && text.equals(((Value)obj).text);
    }

    @Override
    public int hashCode()
    {
        return text.hashCode();
    }
}
