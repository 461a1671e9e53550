package com.telvatec;

/**
 * Base interface for message handlers. A message handler is dispatched
 * when a corresponding command arrives on the wire.
 */
public interface IMessageHandler {
	void dispatch( IotApiFrame frame );
}
