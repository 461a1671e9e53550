/*
 * Serves the read verb over GET, with ids as repeated query parameters, and over POST, with a JSON
 * array of ids. Both take credentials from the Authorization header, or empty Credentials when it
 * is absent, and pass them to _read. _read wraps every id in a transactional item and sends them
 * all as one transaction, tagged with the injected server's stream ID, through a fresh SyncReader
 * from RestApiFactory. It then builds one response entry per requested id, in request order.
 */
package com.telvatec.agents.rest_server;

import com.fasterxml.jackson.annotation.JsonRawValue;
import com.telvatec.common.Item;
import com.telvatec.common.ItemRecord;
import com.telvatec.common.security.Credentials;
import com.telvatec.common.transaction.ITransactionalItem;
import com.telvatec.common.transaction.IWriter;
import com.telvatec.common.transaction.ReadResult;
import com.telvatec.common.transaction.SyncReader;
import com.telvatec.common.transaction.TransactionalItem;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import javax.inject.Inject;
import javax.ws.rs.Consumes;
import javax.ws.rs.GET;
import javax.ws.rs.HeaderParam;
import javax.ws.rs.POST;
import javax.ws.rs.Path;
import javax.ws.rs.Produces;
import javax.ws.rs.QueryParam;
import javax.ws.rs.core.Context;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.UriInfo;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/** Implements the "read" verb for the Rest Server.
 */
@Path("read")
public class Read {
	private static final Logger LOG = LoggerFactory.getLogger(Read.class);
	
	public Read() {}

	/**
	 * Supplied by the binder that RestServer.createServer registers; its stream ID tags every read
	 * transaction.
	 */
	@Inject
	HttpServerBinder httpServer;

	@GET
	@Produces(MediaType.APPLICATION_JSON)
	public ReadResponse read_get(@HeaderParam("Authorization") BasicAuthentication authorization, @QueryParam("ids") List<String> tags, @Context UriInfo info) throws IWriter.Exception {
		return _read(authorization == null ? new Credentials() : authorization.getCredentials(), tags, info);
	}

	@POST
	@Produces(MediaType.APPLICATION_JSON)
	@Consumes(MediaType.APPLICATION_JSON)
	public ReadResponse read_post(@HeaderParam("Authorization") BasicAuthentication authorization, List<String> tags, @Context UriInfo info) throws IWriter.Exception {
		return _read(authorization == null ? new Credentials() : authorization.getCredentials(), tags, info);
	}

	private ReadResponse _read(Credentials credentials, List<String> request, @SuppressWarnings("unused") UriInfo info) throws IWriter.Exception {
		LOG.debug("\"read\" initiated");

		// Limit in milliseconds that reader.read is given for the whole batch.
		int txTimeoutMs = 60000;

		// A new reader for each request; RestApiFactory asserts that its writer was set before
		// this call.
		SyncReader reader = RestApiFactory.getInstance().createSyncReader();

		List<ITransactionalItem<ReadResult>> items = new ArrayList<>();
		for( String tag: request ) {
			// The record starts with a null value; only the item name is sent.
			items.add(new TransactionalItem(reader, new ItemRecord(new Item(tag), null)));
		}

		com.telvatec.common.transaction.Read r = new com.telvatec.common.transaction.Read(credentials, items, httpServer.getStreamID());
		// One blocking call for all tags, returning results keyed by Item.
		Map<Item, ReadResult> readResult = reader.read(r, txTimeoutMs);
		ReadResponse readResponse = new ReadResponse();

		// Walking the request rather than the map keeps the caller's order and gives duplicate ids
		// one entry each, for example ids [a, b, a] produce three entries.
		for(String tag: request) {
			// A fresh Item is built for the lookup, so this relies on Item equality matching the
			// keys the reader returns.
			Item i = new Item(tag);
			ReadResult rr = readResult.get(i);
			assert null != rr;
			readResponse.addTag(new SingleReadResponse(i, rr));
		}

		return readResponse;
	}

	/**
	 * Serialized by Jackson as an object with a single readResults array.
	 */
	private static class ReadResponse {
		public ReadResponse() {}
		public List<SingleReadResponse> readResults = new ArrayList<>();
		public void addTag(SingleReadResponse result) {
			readResults.add(result);
		}
	}

	/**
	 * One tag's result as JSON: id is the item name, s the success flag, r the formatted reason, v
	 * the value text and t the record timestamp's getTime() value.
	 */
	private static class SingleReadResponse {
		public String id;
		public boolean s;
		public String r;
		/**
		 * Written into the JSON verbatim, so the value's toString must already be valid JSON text,
		 * such as a number or a quoted string.
		 */
		@JsonRawValue public String v;
		public long t;

		public SingleReadResponse(Item item, ReadResult r) {
			this.id = item.getName();
			this.v = r.record.getValue().toString();
			if (this.v.isEmpty()) {
				// must be enclosed in quotes for JSON RawValue strategy
				this.v = "\"\"";
			}
			this.t = r.record.getTimestamp().getTime();
			this.s = r.succeeded;
			this.r = ResultFormatter.toString(r.reason);
		}
	}
}
