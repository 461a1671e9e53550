package com.telvatec;

import com.telvatec.common.threading.KEPThread;
import com.telvatec.common.transaction.IWriter;

import java.io.IOException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Runs the agent container and retains pointers to the server connections.
 */
class ServerMain {
	static private final Logger LOG = LoggerFactory.getLogger( ServerMain.class );

	private Broker broker;
	private AgentContainer agents;
	private KepConnection kep;
	private Configuration config;
	private KEPThread statusThread = new KEPThread();


	public ServerMain( Configuration config ) {
		this.config = config;
	}
	
	
	boolean start() {
		LOG.info( "ServerMain initializing..." );
		ConfigurationDecoder decoder = new ConfigurationDecoder();
		
		broker = new Broker();				//routes data and configuration requests
		kep = new KepConnection( broker, decoder, config );

		agents = new AgentContainer();
		agents.initialize( broker, kep.getWriter(), decoder );
		
		LOG.info("ServerMain starting KepConnection and all agents...");
		try {
			kep.start();
			statusThread.start( new _StatusThreadRunner(), 5000, "Status Runner" );
		} catch (IOException ex) {
			LOG.error( "Unable to start KEPServer connection, bind failure on '{}'.", config.getPort() );
			return false;
		} catch (Exception e) {
			LOG.error("Failed to start KEPServer connection, reason: '{}'", e.getMessage() );
			return false;
		}
		LOG.info( "ServerMain initialization complete" );
		return true;
	}
	
	
	/**
	 * Shutdown agents first, as they may want to flush their respective memory buffers first.
	 */
	void stopAndWait() {
		LOG.info( "ServerMain stopping agents..." );

		agents.stop();
		statusThread.stop();
		kep.stop();
	}
	
	
	/*
	 * Periodically collects the status update from agents and sends them in bulk to the intermediary
	 */
	private class _StatusThreadRunner implements Runnable {
		public void run() {
			try {
				kep.getWriter().status( agents.status() );
			} catch (IWriter.Exception e) {
				LOG.error("Failed to send status message. Reason '{}'", e.getMessage());
			}
		}
	}
}
