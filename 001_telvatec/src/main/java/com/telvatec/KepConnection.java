package com.telvatec;

import com.telvatec.common.transaction.IWriter;
import com.telvatec.eventlog.EventLog;
import com.telvatec.socket.Server;

import java.io.IOException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/*
 * Connects the gateway internals to the KEPServer socket component
 */
public class KepConnection {
	static private final Logger LOG = LoggerFactory.getLogger( KepConnection.class );

	private Server server;
	private String eventLogAppenderName;

	KepConnection( IBroker sink, ConfigurationDecoder decoder, Configuration config ) {
		LOG.info( "Creating KepConnection..." );
		server = Server.newBuilder( sink ).configurationDecoder( decoder )
			.port( config.getPort() ).signature( config.getSignature() ).localOnly( config.getLocalOnly() ).build();
	}
	
	
	/**
	 * Issued when the service is being torn down. This should release all outstanding resources and kill all threads.
	 */
	void stop() {
		EventLog.removeAppender( eventLogAppenderName );
		
		server.stop();
	}


	void start() throws IOException {
		eventLogAppenderName = EventLog.addSink( server );
		
		server.start();
	}

	IWriter getWriter() { return server; }
}
