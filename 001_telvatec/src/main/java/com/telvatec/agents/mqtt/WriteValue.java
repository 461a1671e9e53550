/*
 * Plain holder of two public mutable String fields, id and v, with no behavior.
 */
package com.telvatec.agents.mqtt;

public class WriteValue {
    public String id;
    public String v;
}
