/*
 * Holds one REST client agent's settings as an immutable value built through a fluent Builder that
 * starts from defaults, so callers set only what they have. The builder clamps the timeout to at
 * least one second. Both the constructor and getHeaders copy the header map, so neither the
 * builder's map nor a caller's copy can change a built instance. The HTTP verb is kept as the raw
 * string and is only turned into the Verb enum when read. newInstance produces an independent copy
 * by feeding every field of an existing instance back through a new builder.
 */
package com.telvatec.agents.rest_client;

import com.telvatec.common.StreamID;
import com.telvatec.common.payload.TemplateEngineConfig;
import com.telvatec.common.protobuf.Iotapi;
import com.telvatec.common.serialization.Version;

import java.util.HashMap;
import java.util.Map;

public final class Configuration
{
	/**
	 * Smallest timeout, in seconds, that the builder stores.
	 */
	private static final int timeoutFloorSecs = 1;
	
	private final Double version = Version.getVersion();
	private final StreamID stream;
	private final String agentName;
	private final Integer updateRateMS;
	private final Integer bufferSize;
	private final Integer chunkSize;
	private final Integer timeoutSecs;
	private final String verb;
	private final MediaType mediaType;
	private final String url;
	private final String userName;
	private final String password;
	private final Map<String, String> headers;
	private final TemplateEngineConfig templateEngineConfig;
	private final boolean wideFormat;
	private final boolean bufferOnFail;
	
	
	/**
	 * Mutable collector of settings; every setter returns the builder itself so calls chain, and
	 * each build call yields a new Configuration.
	 */
	public static class Builder
	{
		private StreamID stream;
		private String agentName;
		private Integer updateRateMS;
		private Integer bufferSize;
		private Integer chunkSize;
		private Integer timeoutSecs;
		private String verb;
		private MediaType mediaType;
		private String url;
		private String userName;
		private String password;
		private Map<String, String> headers;
		private TemplateEngineConfig templateEngineConfig;
		private boolean wideFormat;
		private boolean bufferOnFail;
		
		/**
		 * Defaults that remain in effect for any setter not called before build.
		 */
		public Builder()
		{
			stream = new StreamID(2L);
			agentName = "";
			updateRateMS = 300000;
			bufferSize = 10000;
			chunkSize = 1000;
			timeoutSecs = 1;
			verb = "post";
			mediaType = MediaType.APPLICATION_JSON;
			url = "http://localhost:8080/test";
			userName = "";
			password = "";
			headers = new HashMap<>();
			String defaultPayload = "timestamp |TIME|\n"
				+ "|values| name=values;itemName=id;itemValue=v;itemQuality=q;itemUnixTimeStamp=t";
			templateEngineConfig = new TemplateEngineConfig(Iotapi.TemplateEngine.DEFAULT_ENGINE, defaultPayload);
			wideFormat = false;
			bufferOnFail = true;
		}
		
		public Builder stream(StreamID stream) { this.stream = stream; return this; }	
		public Builder agentName(String name) { this.agentName = name; return this; }
		public Builder updateRateMS(Integer updateRateMS) { this.updateRateMS = updateRateMS; return this; }
		public Builder bufferSize(Integer bufferSize) { this.bufferSize = bufferSize; return this; }
		public Builder chunkSize(Integer chunkSize) { this.chunkSize = chunkSize; return this; }
		public Builder timeoutSecs(Integer timeoutSecs) { 
			// Values below the floor are raised to it: 0 or -5 becomes 1, while 30 stays 30.
			this.timeoutSecs = timeoutSecs < timeoutFloorSecs ? timeoutFloorSecs : timeoutSecs;
			return this;
		}
		public Builder verb(String verb) { this.verb = verb; return this; }
		public Builder mediaType(MediaType mediaType) { this.mediaType = mediaType; return this; }
		public Builder url(String url) { this.url = url; return this; }
		public Builder userName(String userName) { this.userName = userName; return this; }
		public Builder password(String password) { this.password = password; return this; }
		public Builder headers(Map<String, String> headers) { this.headers = headers; return this; }
		/**
		 * Each call wraps the engine type and template text in a new TemplateEngineConfig.
		 */
		public Builder templateEngineConfig(
			Iotapi.TemplateEngine engineType, 
			String template) { this.templateEngineConfig = new TemplateEngineConfig(engineType, template); return this; }
		public Builder wideFormat(boolean wideFormat) { this.wideFormat = wideFormat; return this; }
		public Builder bufferOnFail(boolean bufferOnFail) { this.bufferOnFail = bufferOnFail; return this; }
	
		public Configuration build()
		{
			return new Configuration(this);
		}
	}
	
	private Configuration(Builder builder)
	{
		stream = builder.stream;
		agentName = builder.agentName;
		updateRateMS = builder.updateRateMS;
		bufferSize = builder.bufferSize;
		chunkSize = builder.chunkSize;
		timeoutSecs = builder.timeoutSecs;
		verb = builder.verb;
		mediaType = builder.mediaType;
		url = builder.url;
		userName = builder.userName;
		password = builder.password;
		wideFormat = builder.wideFormat;
		bufferOnFail = builder.bufferOnFail;
		templateEngineConfig = builder.templateEngineConfig;
		// Copied so that later changes to the map passed to headers() do not reach this instance.
		headers = new HashMap<>(builder.headers);
	}
	
	static Builder newBuilder() { return new Builder(); }
	
	public static Configuration newInstance(Configuration c)
	{	
		// Going through the builder reapplies the timeout floor, which leaves an already clamped
		// value unchanged, and rebuilds the template config from its engine type and template.
		return newBuilder()
			.stream(c.stream)
			.agentName(c.agentName)
			.updateRateMS(c.updateRateMS)
			.bufferSize(c.bufferSize)
			.chunkSize(c.chunkSize)
			.timeoutSecs(c.timeoutSecs)
			.verb(c.verb)
			.mediaType(c.mediaType)
			.url(c.url)
			.userName(c.userName)
			.password(c.password)
			.headers(new HashMap<>(c.getHeaders()))
			.templateEngineConfig(c.templateEngineConfig.getEngineType(), c.templateEngineConfig.getTemplate())
			.wideFormat(c.wideFormat)
			.bufferOnFail(c.bufferOnFail)
			.build();
	}
	
	public enum Verb { PUT, POST }
	
	public enum MediaType
	{
		APPLICATION_JSON,
		APPLICATION_XHTML,
		APPLICATION_XML,
		TEXT_PLAIN,
		TEXT_HTML
	}
	
	/**
	 * Case-insensitive: "put" or "Put" gives PUT, and every other string, such as "get", gives
	 * POST.
	 */
	public static Verb verbFromString(String verb)
	{
		if (verb.compareToIgnoreCase("PUT") == 0) return Verb.PUT;
		else return Verb.POST;
	}
	
	public StreamID getStream() { return stream; }
	
	public String getAgentName() { return agentName; }
	
	public Integer getUpdateRateMS() { return updateRateMS; }
	
	public Integer getBufferSize() { return bufferSize; }
	
	public Integer getChunkSize() { return chunkSize; }
	
	public Integer getTimeoutSecs() { return timeoutSecs; }
	
	/**
	 * Converted on each read, so the stored string may hold any text without failing here.
	 */
	public Verb getVerb() { return verbFromString(verb); }
	
	public MediaType getMediaType() { return mediaType; }
	
	public String getUrl() { return url; }

	public String getUserName() { return userName; }
	
	public String getPassword() { return password; }

	/**
	 * Returns a fresh copy on each call, so callers may modify it without affecting this
	 * configuration.
	 */
	public Map<String, String> getHeaders()
	{ 
		return new HashMap<String, String>(headers);
	}
	
	public TemplateEngineConfig getTemplateEngineConfig()
	{ 
		return templateEngineConfig;
	}
	
	public boolean getWideFormat() { return wideFormat; }
	
	public boolean getBufferOnFail() { return bufferOnFail; }
}
