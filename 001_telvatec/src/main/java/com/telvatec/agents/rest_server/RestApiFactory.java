/*
 * Holds the process-wide IWriter and builds synchronous reader, writer and browser objects around
 * it. setWriter must run before any create method, each of which asserts that the writer is
 * present. Each created object gets the writer current at its creation, so a later setWriter
 * affects only objects created afterwards. The set and create methods synchronize on the single
 * instance.
 */
package com.telvatec.agents.rest_server;

import com.telvatec.common.transaction.IWriter;
import com.telvatec.common.transaction.SyncBrowser;
import com.telvatec.common.transaction.SyncReader;
import com.telvatec.common.transaction.SyncWriter;

/**
 * Class for getting REST API instances.
 */
public class RestApiFactory {
	
	/**
	 * Shared backend for everything this factory creates; null until setWriter is called.
	 */
	private IWriter writer;
	private static RestApiFactory instance = null;

	/*
	 * Private constructor; this class is a singleton.
	 */
	private RestApiFactory() {} 

	/**
	 * Retrieves an instance of the RestApiFactory instance, instantiating a new one if it doesn't already exist.
	 * @return The RestApiFactory singleton instance.
	 */
	public static RestApiFactory getInstance() {
		if( null == instance )
			instance = new RestApiFactory();
		return instance;
	}

	/**
	 * Set the singleton IWriter implementation that will be passed to all readers or writers that are retrieved after this method is called.
	 * @param writer The singleton IWriter implementation.
	 */
	public synchronized void setWriter(IWriter writer) {
		this.writer = writer;
	}

	/**
	 * Create a new instance of a SyncWriter object and start it.
	 * @return The writer instance.
	 */
	public synchronized SyncWriter createSyncWriter() {
		assert null != writer;
		SyncWriter result = new SyncWriter(writer);
		result.start(); //start the writer before handing it out
		return result;
	}

	/**
	 * Create a new instance of a SyncReader object
	 * @return The reader instance.
	 */
	public synchronized SyncReader createSyncReader() {
		assert null != writer;
		// Unlike createSyncWriter, the reader is returned without a start call.
		return new SyncReader(writer);
	}

	/**
	 * Create a new instance of a SyncBrowser
	 * @return The browser
	 */
	public synchronized SyncBrowser createSyncBrowser() {
		assert null != writer;
		// Built the same way as the reader, also without a start call.
		return new SyncBrowser(writer);
	}

}
