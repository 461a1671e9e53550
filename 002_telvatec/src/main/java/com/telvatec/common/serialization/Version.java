/*
 * Holds the serialization version number, which getVersion returns as 0.7.
 */
package com.telvatec.common.serialization;

public class Version {
    static Double version = 0.7;
    
    public static Double getVersion(){
        return version;
    }
}
