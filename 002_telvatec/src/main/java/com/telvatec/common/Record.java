/*
 * Holds one sampled value with its timestamp and quality, and equality compares all three.
 */
package com.telvatec.common;

import java.util.Date;

public class Record
{
    private Value value;
    private Date timestamp;
    private QUALITY quality;

    public enum QUALITY
    {
        GOOD, BAD, UNCERTAIN;

        public static QUALITY fromInteger(int i)
        {
            // Only 1 maps to GOOD. Every other integer, including 0 and 2, maps to BAD, so this
            // method never produces UNCERTAIN.
            if (i == 1) return GOOD;
            return BAD;
        }
    }

    public boolean getQualityFlag()
    {
        // UNCERTAIN and BAD both report false.
        return quality == QUALITY.GOOD;
    }

    public Record(Value value, Date timestamp, QUALITY quality)
    {
        this.value = value;
        this.timestamp = timestamp;
        this.quality = quality;
    }

    @Override
    public boolean equals(Object obj)
    {
        if (obj instanceof Record)
        {
            Record other = (Record)obj;
            // A null timestamp or value on the other record throws NullPointerException.
            return other.getQuality() == getQuality() && other.getTimestamp().equals(getTimestamp()) && other.getValue().equals(getValue());
        }
        return false;
    }

    public Value getValue() {return value;}

    public Date getTimestamp() {return timestamp;}

    public QUALITY getQuality() {return quality;}
}
