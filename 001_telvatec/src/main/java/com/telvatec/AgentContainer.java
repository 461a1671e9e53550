package com.telvatec;

import com.telvatec.common.IAgentPlugin;
import com.telvatec.common.IStreamRegistrar;
import com.telvatec.common.StatusFieldCollection;
import com.telvatec.common.transaction.IWriter;

import java.util.ArrayList;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Manages the lifecycle of hosted agents (similarly in spirit to a "dynamic link loader")
 */
class AgentContainer {
	static private final Logger LOG = LoggerFactory.getLogger( AgentContainer.class );

	private List<IAgentPlugin> agents;




	/**
	 * Initialization routine loads and dynamically links all agent implementations. After calling this method, all agents that reside on the classpath
	 * are running and able to send/receive data and instruction streams. The method should return promptly; long running operations should be performed
	 * asynchronously.
	 */
	void initialize( IStreamRegistrar registrar, IWriter writer, ConfigurationDecoder decoder ) {
		LOG.info( "AgentContainer initialization..." );

		//
		//  Drop in all agents on the classpath for this process.
		//
		AgentLoader loader = new AgentLoader();
		agents = loader.load();
		
		for ( IAgentPlugin agent : agents ) {
			decoder.register( agent.getProtobufConfigDecoderFactory() );
			agent.setStreamRegistrar( registrar );
			agent.setWriter( writer );
			agent.start();
		}
		LOG.debug( "Initialization complete" );
	}
	
	
		
	/**
	 * Called periodically; collects status information from each agent.
	 */
	List<StatusFieldCollection> status() {
		List<StatusFieldCollection> status = new ArrayList<StatusFieldCollection>();
		for (IAgentPlugin agent : agents) {
			status.addAll( agent.status() );
		}
		return status;
	}

	
	
	/**
	 * Issued when the service is being torn down.
	 */
	void stop() {
		for (IAgentPlugin agent : agents) {
			agent.stop();
		}
	}
	
}
