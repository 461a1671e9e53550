/*
 * Publishes data changes to an HTTP endpoint as a data sink. onData, onItemsAdded and
 * onItemsRemoved feed a Cache buffer and an item-name map held in _Data. A KEPThread, started with
 * the configured update rate, runs _Runner, which peeks a batch, renders it through the template
 * engine into a PUT or POST request, sends it with the Jersey client and pops the batch according
 * to the buffer-on-fail setting. dataLock guards the buffer, the current _Data settings and the
 * status counters that the callbacks, the publish thread and status share. start must precede the
 * other methods because it creates the _Data, Messenger and client; update tears down and rebuilds
 * the thread and client around a configuration swap.
 */
package com.telvatec.agents.rest_client;

import com.telvatec.common.IDataSink;
import com.telvatec.common.Item;
import com.telvatec.common.ItemRecord;
import com.telvatec.common.Record;
import com.telvatec.common.StatusFieldCollection;
import com.telvatec.common.datastorage.Cache;
import com.telvatec.common.logging.Markers;
import com.telvatec.common.logging.Messenger;
import com.telvatec.common.payload.ITemplateEngine;
import com.telvatec.common.payload.InvalidTemplate;
import com.telvatec.common.payload.InvalidTemplateException;
import com.telvatec.common.payload.TemplateEngineConfig;
import com.telvatec.common.payload.TemplateEngineFactory;
import com.telvatec.common.threading.KEPThread;

import java.io.IOException;
import java.security.KeyStore;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javax.ws.rs.client.Client;
import javax.ws.rs.client.ClientBuilder;
import javax.ws.rs.client.Entity;
import javax.ws.rs.client.Invocation;
import javax.ws.rs.core.Response;

import org.glassfish.jersey.client.ClientConfig;
import org.glassfish.jersey.client.authentication.HttpAuthenticationFeature;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

class RestClient implements IDataSink
{
	private static final Logger LOG = LoggerFactory.getLogger(RestClient.class);
	
	private static final int bufferOverrunMessageTimeoutMS = 1000;
	
	/**
	 * Current configuration plus what is derived from it: the record buffer, the parsed template
	 * engine and item metadata keyed by item name.
	 */
	private class _Data
	{
		private Configuration configuration;
		private Cache buffer;
		private ITemplateEngine templateEngine;
		private Map<String,Item> itemMap;

		_Data(Configuration configuration)
		{
			// update runs first and creates the buffer because buffer is still null here; itemMap
			// is set afterwards and keeps its entries across later update calls.
			update(configuration);
			itemMap = new HashMap<String,Item>();
		}

		void update(Configuration configuration)
		{
			// On the first call a new buffer is created; after that the existing buffer is passed
			// to Cache.update and its result becomes the buffer.
			if (buffer == null) {
				buffer = Cache.create(configuration.getWideFormat(), configuration.getBufferSize(), configuration.getChunkSize());
			} 
			else {
				buffer = Cache.update(buffer, configuration.getWideFormat(), configuration.getBufferSize(), configuration.getChunkSize());
			}
			
			this.configuration = configuration;
			
			try {
				TemplateEngineConfig tec = this.configuration.getTemplateEngineConfig();
				this.templateEngine = TemplateEngineFactory.create(tec.getEngineType(), tec.getTemplate());				
			} catch (ParseException e) {
				LOG.error(Markers.EventLog(), "REST Client agent '{}' failed to parse payload template.", this.configuration.getAgentName());
				this.templateEngine = new InvalidTemplate();
			}
			
			LOG.debug("REST client '{}' applied a new configuration:", this.configuration.getAgentName());
			LOG.debug("Update Rate MS = {}", this.configuration.getUpdateRateMS());
			LOG.debug("Buffer Size = {}", this.configuration.getBufferSize());
			LOG.debug("Chunk Size = {}", this.configuration.getChunkSize());
			LOG.debug("Wide Format = {}", this.configuration.getWideFormat());
			LOG.debug("Buffer Messages on Publish Fail = {}", this.configuration.getBufferOnFail());
			LOG.debug("Timeout Secs = {}", this.configuration.getTimeoutSecs());
			LOG.debug("Verb = {}", this.configuration.getVerb());
			LOG.debug("Media Type = {}", this.configuration.getMediaType().toString());
			LOG.debug("URL = {}", this.configuration.getUrl());
			LOG.debug("HTTP Headers = {}", this.configuration.getHeaders());
			LOG.debug("Payload = {}", templateEngine);
		}
	}
	
	private _Data restDataBinder;
	private final Object dataLock = new Object();
	private Client client;
	
	/**
	 * Runs on each tick of the publish thread. The two log flags make each change between failing
	 * and succeeding log once rather than on every tick, and because a new runner is made on every
	 * start or update, they reset then.
	 */
	private class _Runner implements Runnable
	{

		private boolean bLogError = true;
		private boolean bLogSuccess = true;
		private final boolean bufferOnFail;
		private final boolean wideFormat;
		
		_Runner(boolean wideFormat, boolean bufferOnFail)
		{
			this.wideFormat = wideFormat;
			this.bufferOnFail = bufferOnFail;
		}

		@Override
		public void run()
		{
			
			List<ItemRecord> records = _peek();
			// Drains the buffer batch by batch until it is empty or a send fails; in wide format
			// only one batch is sent per tick.
			while (!records.isEmpty()) {
				if (!_process(records)) break;
				if (wideFormat) break;
				records = _peek();
			}
		}

		private boolean _process(List<ItemRecord> records)
		{
			// sends a request, pops appropriate number of items from the buffer
			boolean result = false;

			try {
				Invocation request = _buildRequest(records);

				Response response = request.invoke();
				// Integer division keeps only the status class: 200 or 204 give 2 and count as
				// success, while 302, 404 or 500 do not.
				if (response.getStatus() / 100 != 2)  {
					// failure
					bLogSuccess = true;
					if (bLogError) {
						bLogError = false; // only log once
						LOG.warn(Markers.EventLog(), "REST client '{}' returned HTTP error '{}', buffering records", restDataBinder.configuration.getAgentName(), response.getStatus());
					}
				} else {
					if (bLogSuccess) {
						bLogSuccess = false;
						LOG.info(Markers.EventLog(), "REST client '{}' started publishing to '{}'.", restDataBinder.configuration.getAgentName(), restDataBinder.configuration.getUrl());
					}
					
					LOG.info("Provided Rest client '{}' with {} records", restDataBinder.configuration.getAgentName(), records.size());
					
					// success
					synchronized (dataLock) { ++publishesSentDelta; }
					// With buffering on failure, records leave the buffer only after a 2xx
					// response, so a failed batch stays for a later attempt.
					if (bufferOnFail) _pop(records.size());
					bLogError = true;
					result = true;
				}

				response.close();
			} 
			catch (InvalidTemplateException e) {
				if (bLogError) {
					bLogError = false; // only log once
					LOG.error(Markers.EventLog(), "REST client '{}' publish failed - reason: '{}'.", restDataBinder.configuration.getAgentName(), e.getLocalizedMessage());
				}
			}
			catch (Exception e) {
				
				if (bLogError) {
					bLogError = false; // only log once
					
					String strReason;
					Throwable cause = e;
					// Walks to the root cause so that the logged reason names the underlying error
					// rather than a wrapper.
					while (cause.getCause() != null) {
						cause = cause.getCause();
					}
					
					// This particular root message is reported as an SSL configuration error
					// instead of its raw text.
					if ("Already connected".equals(cause.getMessage()))
						strReason = "SSL configuration error";
					else {
						strReason = cause.getMessage();
					}
					
					LOG.error(Markers.EventLog(), "REST client '{}' publish failed - reason: '{}'.", restDataBinder.configuration.getAgentName(), strReason);
				}
			}
			
			// Without buffering on failure, the batch is dropped whatever the outcome, including
			// after an exception.
			if (!bufferOnFail) {
				_pop(records.size());
			}
			
			// false ends the drain loop in run until the next tick.
			return result;
		}
	}

	private KEPThread publishThread = new KEPThread();
	private static final String threadName = "REST Client Runner";
	private Messenger messenger;

	/**
	 * Flattens each item's records into ItemRecords. Where an item registered through onItemsAdded
	 * has the same name, that object is used so its metadata travels with the record; otherwise
	 * the incoming item is used.
	 */
	public void onData(Map<Item, Collection<Record>> newData)
	{
		List<ItemRecord> itemRecordList = new ArrayList<>();
		for (Map.Entry<Item, Collection<Record>> entry : newData.entrySet()) {
			for (Record record : entry.getValue()) {
				Item temp = restDataBinder.itemMap.get(entry.getKey().getName());
				if (temp != null)
					itemRecordList.add(new ItemRecord(temp, record));
				else {
					LOG.debug("Failed Applying Tag Metadata...");
					itemRecordList.add(new ItemRecord(entry.getKey(), record));
				}
			}
		}

		synchronized (dataLock) {
			LOG.debug("Rest client '{}' processing {} records", restDataBinder.configuration.getAgentName(), itemRecordList.size());
			// A refused add counts as one drop for status, however many records the batch held;
			// the warning goes through the Messenger and is logged only when fetch returns a
			// non-empty message.
			if (!restDataBinder.buffer.add(itemRecordList)) {
				++droppedDataDelta;
				messenger.offer(String.format("The REST client '%s' published events buffer is full. Dropping new data change events", restDataBinder.configuration.getAgentName()));
				String warning = messenger.fetch();
				if (!warning.isEmpty()) { LOG.warn(Markers.EventLog(), warning); }
			}
		}
	}

	public void onItemsRemoved(List<Item> items)
	{
		synchronized (dataLock) {
			// Only in wide format are removed items dropped from the buffer and their metadata
			// forgotten; otherwise nothing changes.
			if (restDataBinder.configuration.getWideFormat()) {
				restDataBinder.buffer.drop(items);
				for (Item i : items) {
					restDataBinder.itemMap.remove(i.getName());
				}
			}
		}
	}
	
	public void onItemsAdded(List<Item> items)
	{
		synchronized (dataLock) {
			LOG.debug("REST client '{}' processing {} items", restDataBinder.configuration.getAgentName(), items.size());
			for (Item i : items) {
				restDataBinder.itemMap.put(i.getName(), i);
			}
		}
	}

	void start(Configuration configuration)
	{
		// The Messenger gets the overrun-warning timeout; _Data must exist before the client and
		// runner are made, because both read its configuration.
		messenger = new Messenger(bufferOverrunMessageTimeoutMS);
		restDataBinder = new _Data(configuration);
		client = _createClient(configuration);
		publishThread.start(
			new _Runner(restDataBinder.configuration.getWideFormat(),
				restDataBinder.configuration.getBufferOnFail()), 
			restDataBinder.configuration.getUpdateRateMS(), 
			threadName);
	}

	void stop()
	{
		publishThread.stop();
		client.close();
		restDataBinder.configuration = null;
	}

	void update(Configuration configuration)
	{
		LOG.info(Markers.EventLog(), "REST client '{}' processing update.", restDataBinder.configuration.getAgentName());
		LOG.debug("REST client '{}' stopping publish thread.", restDataBinder.configuration.getAgentName());
		// The thread is stopped and the client closed before the swap, so no publish runs with the
		// old client while new settings go in. Both are then recreated from the new configuration,
		// and a new _Runner picks up the new wide-format and buffering flags.
		publishThread.stop();
		LOG.debug("REST client '{}' closing.", restDataBinder.configuration.getAgentName());
		client.close();
		synchronized (dataLock) {
			LOG.debug("REST client '{}', updating configuration", restDataBinder.configuration.getAgentName());
			restDataBinder.update(configuration);
		}

		LOG.debug("Restarting REST client '{}'.", restDataBinder.configuration.getAgentName());
		client = _createClient(configuration);
		LOG.debug("REST client '{}' restarting publish thread.", restDataBinder.configuration.getAgentName());
		publishThread.start(
			new _Runner(
				restDataBinder.configuration.getWideFormat(),
				restDataBinder.configuration.getBufferOnFail()), 
			restDataBinder.configuration.getUpdateRateMS(), 
			threadName);
	}

	/**
	 * Counts since the last status call, guarded by dataLock; status reports them and then zeroes
	 * them.
	 */
	private long publishesSentDelta = 0;
	private long droppedDataDelta = 0;

	public void status(StatusFieldCollection fields)
	{
		synchronized (dataLock) {
			fields.addField("_PublishesSent", Long.toString(publishesSentDelta));
			publishesSentDelta = 0;
			fields.addField("_DroppedEvents", Long.toString(droppedDataDelta));
			droppedDataDelta = 0;
		}
	}

	Client _createClient(Configuration configuration)
	{
		ClientConfig clientConfig = new ClientConfig();
		// Seconds are converted to milliseconds for Jersey: a 30-second setting becomes 30000 for
		// both the connect and read timeouts.
		clientConfig.property("jersey.config.client.connectTimeout", configuration.getTimeoutSecs() * 1000);
		clientConfig.property("jersey.config.client.readTimeout", configuration.getTimeoutSecs() * 1000);

		ClientBuilder clientBuilder = ClientBuilder.newBuilder().withConfig(clientConfig);
		try {
			// Trust comes from the Windows-ROOT key store; if it cannot be loaded, the error is
			// logged and the client is built without setting a trust store.
			KeyStore ks = KeyStore.getInstance("Windows-ROOT");
			ks.load(null, null);
			clientBuilder.trustStore(ks);
		} catch (Exception e) {
			LOG.error("REST client '{}' failed to use Windows certificate store as trust store.", configuration.getAgentName());
		}
		Client c = clientBuilder.build();
		
		String userName = configuration.getUserName();
		String password = configuration.getPassword();
		// Basic authentication is registered only when a user name is set; the password is passed
		// as it is.
		if (!userName.isEmpty()) {
			HttpAuthenticationFeature feature = HttpAuthenticationFeature.basic(userName, password);
			c.register(feature);
		}
		return c;
	}

	static Entity<?> createEntity(List<ItemRecord> itemRecords,
		ITemplateEngine engine,
		Configuration.MediaType mediaType) throws InvalidTemplateException
	{
		String entityBody = engine.applyToTemplate(itemRecords);
		
		// Any media type not matched here is sent as HTML.
		switch (mediaType) {
		case APPLICATION_JSON:
			return Entity.json(entityBody);
		case APPLICATION_XHTML:
			return Entity.xhtml(entityBody);
		case APPLICATION_XML:
			return Entity.xml(entityBody);
		case TEXT_PLAIN:
			return Entity.text(entityBody);
		default:
			return Entity.html(entityBody);
		}
	}

	Invocation _buildRequest(List<ItemRecord> itemRecords) throws IOException, InvalidTemplateException
	{
		Entity<?> entity;
		Invocation.Builder b;
		Configuration.Verb verb;
		// The engine, media type, URL, headers and verb are all read under the lock, so one
		// request never mixes settings from before and after an update.
		synchronized (dataLock) {
			entity = createEntity(
				itemRecords, 
				restDataBinder.templateEngine, 
				restDataBinder.configuration.getMediaType());
			b = client.target(restDataBinder.configuration.getUrl()).request("*/*");
			Map<String, String> headers = restDataBinder.configuration.getHeaders();
			Iterator<Map.Entry<String, String>> it = headers.entrySet().iterator();
			while(it.hasNext()) {
				Map.Entry<String, String> pair = it.next();
		        b.header(pair.getKey(), pair.getValue());
		    }
			verb = restDataBinder.configuration.getVerb();
		}
		// PUT is built only when verbFromString yields PUT; every other verb string goes out as
		// POST.
		return verb == Configuration.Verb.PUT ? b.buildPut(entity) : b.buildPost(entity);
	}

	/**
	 * Reads the next batch without removing it; _pop removes it later, once the outcome of the
	 * send is known.
	 */
	List<ItemRecord> _peek()
	{
		synchronized (dataLock) {
			return restDataBinder.buffer.peek();
		}
	}

	void _pop(int count)
	{
		synchronized (dataLock) {
			restDataBinder.buffer.pop(count);
		}
	}
}
