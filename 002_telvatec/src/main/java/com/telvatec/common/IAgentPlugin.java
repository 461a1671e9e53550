/*
 * Declares what an agent plugin must offer: start and stop, wiring to a stream registrar and a
 * writer, and status reports for its streams.
 */
package com.telvatec.common;

import com.telvatec.common.transaction.IWriter;

import java.util.List;

public interface IAgentPlugin extends IConfigurable
{
    void start();

    void stop();

    void setStreamRegistrar(IStreamRegistrar streamRegistrar);

    void setWriter(IWriter writer);

    List<StatusFieldCollection> status();
}
