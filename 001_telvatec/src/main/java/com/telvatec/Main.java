/*
 * Command-line entry point for the gateway: main parses arguments, starts a ServerMain through
 * initialize and registers a JVM shutdown hook that calls stop. initialize and stop are also
 * public static, so a host process can drive the same lifecycle without main, sharing the single
 * static server reference.
 */
package com.telvatec;

import com.telvatec.common.logging.ServiceLogLevel;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class Main {
	static private final Logger LOG = LoggerFactory.getLogger( Main.class );

	private static ServerMain server;
	

	private static class _ArgumentParser {
		private int debugLevel = 0;
		private int port = 57212;
		private boolean localOnly = true;
		private boolean wantUsage = false;
		private long signature = 0L;
		int getDebugLevel() { return debugLevel; }
		int getPort() { return port; }
		boolean getLocalOnly() { return localOnly; }
		boolean getWantUsage() { return wantUsage; }
		long getSignature() { return signature; }
		
		enum _ArgumentType { none, debugLevel, port, localOnly, trustStore, trustPwd, signature };
		_ArgumentType expectedType = _ArgumentType.none;

		/**
		 * Options are read as name/value pairs: an argument containing an option name sets
		 * expectedType, and the following argument is parsed as that option's value. For example
		 * -port 8080 -localonly false yields port 8080 and localOnly false. Matching uses contains
		 * and is tried in order, so the first matching name wins.
		 */
		void parse( String[] args ) throws Exception {
			for ( String arg : args ) {
				if (expectedType == _ArgumentType.none) {
					if      ( arg.contains("debuglevel")   ) expectedType = _ArgumentType.debugLevel;
					else if ( arg.contains("port")         ) expectedType = _ArgumentType.port;
					else if ( arg.contains("localonly")    ) expectedType = _ArgumentType.localOnly;
					else if ( arg.contains("signature")    ) expectedType = _ArgumentType.signature;
					else if ( arg.contains("help")         ) _usage();
				} else {
					// A non-numeric value for debuglevel or port makes parseInt throw, which main
					// reports before exiting; any supplied signature value throws likewise, so
					// signature always stays 0.
					if      ( expectedType == _ArgumentType.debugLevel ) debugLevel = Integer.parseInt( arg );
					else if ( expectedType == _ArgumentType.port       ) port = Integer.parseInt( arg );
					else if ( expectedType == _ArgumentType.localOnly  ) localOnly = Boolean.parseBoolean( arg );
					else if ( expectedType == _ArgumentType.signature  ) throw new Exception("JDK 7 cannot parse unsigned long data types. Signature passing unsupported via arguments until updated.");
					
					expectedType = _ArgumentType.none;
				}
			}
		}
		
		private void _usage() {
			wantUsage = true;
			System.out.println("Usage: java -jar server-1.0 [options]");
			System.out.println("Options:");
			// Each row pads or truncates its columns to 12, 6 and 100 characters.
			System.out.printf( " %-12.12s %-6.6s %-100.100s\n", "-debuglevel", "0", "Logging level. 0=disabled, 1=error, 2=warn, 3=info, 4=debug" );
			System.out.printf( " %-12.12s %-6.6s %-100.100s\n", "-port", "57212", "The port used to listen to inbound IoT API connections" );
			System.out.printf( " %-12.12s %-6.6s %-100.100s\n", "-localonly", "true", "Set false if the Gateway should accept remote connections" );
			System.out.printf( " %-12.12s %-6.6s %-100.100s\n", "-signature", "0", "64-bit unsigned integer that is used to sign messages, currently not supported" );
		}
	}

	
	
	public static void updateDebugLevel( int debugLevel ) {
		com.telvatec.common.logging.Configuration.update( ServiceLogLevel.fromInteger(debugLevel) );

	}
	
	
	
	/**
	 * Applies the log level first so startup messages obey it; if ServerMain.start reports
	 * failure, stop tears down the container and connection and false is returned.
	 */
	public static boolean initialize( int debugLevel, int port, boolean localOnly, long signature ) {
		com.telvatec.common.logging.Configuration.update( ServiceLogLevel.fromInteger(debugLevel) );
		LOG.info( "Preparing to start gateway: port={}, localOnly={}", port, localOnly );

		server = new ServerMain( Configuration.newBuilder().port( port ).localOnly( localOnly ).signature( signature ).build() );

		LOG.info( "Start initiated." );
		if ( server.start() ) {
			return true;
		}
		else {
			stop();
			return false;
		}
	}
	
	public static void stop() {
		// server is null only before the first initialize, so calling stop early is a no-op.
		if ( server != null ) {
			LOG.info( "Preparing to stop gateway..." );
			server.stopAndWait();
			LOG.info( "Gateway stopped." );
		}
	}
	

	public static void main( String[] args ) {
		_ArgumentParser p = new _ArgumentParser();
		try {
			p.parse( args );
		} catch ( Exception ex ) {
			System.out.println( "An exception occured in startup, shutting down." );
			return;
		}
		
		// -help prints usage and sets wantUsage, so the gateway is not started.
		if ( p.getWantUsage() ) {
			LOG.info( "User requested usage information only." );
			return;
		}
		

		//  Start the gateway
		//
		initialize( p.getDebugLevel(), p.getPort(), p.getLocalOnly(), p.getSignature() );


		//  Add shutdown hook
		//
		Runtime.getRuntime().addShutdownHook(new Thread() {
			public void run() {
				System.out.println( "Caught shutdown hook. Preparing to stop." );
				Main.stop();
				System.out.println( "Shutdown complete" );
		    }
		});
	}

}
