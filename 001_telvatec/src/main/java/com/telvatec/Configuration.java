/*
 * Immutable gateway settings built through Builder, whose defaults (port 57212, local-only
 * connections, signature 0) match Main's argument parser; Main builds one and ServerMain passes it
 * to KepConnection.
 */
package com.telvatec;

public class Configuration {

	public static class Builder {
		private int port = 57212;        // default port
		private long signature = 0L;     // default signature
		private boolean localOnly = true;
		private Builder() { }
		/**
		 * Setters are package-private and chainable, so only com.telvatec code can override
		 * defaults before build copies them.
		 */
		Builder port(int port) { this.port = port; return this; }
		Builder localOnly(boolean localOnly) { this.localOnly = localOnly; return this; }
		Builder signature(long signature) { this.signature = signature; return this; }
		
		public Configuration build() {
			return new Configuration(this);
		}
	}
	
	private int port;
	private boolean localOnly;
	private long signature;
	
	
	private Configuration(Builder builder) {
		port = builder.port;
		localOnly = builder.localOnly;
		signature = builder.signature;
	}
	
	public int getPort() { return port; }
	public boolean getLocalOnly() { return localOnly; }
	public long getSignature() { return signature; }
	

	public static Builder newBuilder() {
		return new Builder();
	}

}
