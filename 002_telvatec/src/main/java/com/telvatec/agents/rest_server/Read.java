/*
 * Serves reads of named items, over GET with repeated "ids" query parameters or over POST with a
 * JSON array of names. Both endpoints unwrap the credentials and delegate to _read. _read wraps
 * every name in a TransactionalItem bound to one SyncReader and runs one read transaction with a
 * 60 s timeout and the binder's stream id. It then looks up each name again in the result map, in
 * request order. Each SingleReadResponse embeds its value as raw JSON prepared by toJsonValue.
 */
package com.telvatec.agents.rest_server;

import com.fasterxml.jackson.annotation.JsonRawValue;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.telvatec.common.Item;
import com.telvatec.common.ItemRecord;
import com.telvatec.common.security.Credentials;
import com.telvatec.common.transaction.ITransactionalItem;
import com.telvatec.common.transaction.IWriter;
import com.telvatec.common.transaction.ReadResult;
import com.telvatec.common.transaction.SyncReader;
import com.telvatec.common.transaction.TransactionalItem;

import java.io.IOException;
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
import javax.xml.bind.annotation.XmlRootElement;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * REST Service Interface
 * Usage:
 * GET /read?ids=sample1.tx1&ids=sample2.abc.1
 * -or-
 * POST /read -d "["sample1.tx1","sample2.abc.1"]"
 * { "readResults":[{...},...] }
 */
@Path("read")
public class Read
{
    private static final Logger LOG = LoggerFactory.getLogger(Read.class);
    private static final ObjectMapper MAPPER = new ObjectMapper();
    @Inject HttpServerBinder httpServer;

    /**
     * Returns the text as a single JSON value: JSON input is re-serialized,
     * anything else is emitted as a JSON string.
     */
    private static String toJsonValue(String text)
    {
        try
        {
            // Parses the text as JSON first: "42" becomes a numeric node, and "{\"a\":1}" becomes
            // an object; re-serializing either keeps it unquoted in the response.
            JsonNode node = MAPPER.readTree(text);
            // A null or missing node (as for empty input) sends the original text through as a
            // JSON string instead.
            return MAPPER.writeValueAsString(null == node || node.isMissingNode() ? text : node);
        }
        catch (IOException e)
        {
            try
            {
                // Text that is not valid JSON is quoted and escaped: on becomes "\"on\"".
                return MAPPER.writeValueAsString(text);
            }
            catch (JsonProcessingException ex)
            {
                // Serializing a plain String is not expected to fail, so this is rethrown
                // unchecked rather than declared.
                throw new IllegalStateException(ex);
            }
        }
    }

    @GET
    @Produces(MediaType.APPLICATION_JSON)
    public ReadResponse read_get(
            @HeaderParam("Authorization") BasicAuthentication authorization,
            @QueryParam("ids") List<String> request,
            @Context UriInfo uriInfo
    ) throws IWriter.Exception
    {
        return _read(authorization==null ? new Credentials() : authorization.getCredentials(), request, uriInfo);
    }

    @POST
    @Produces(MediaType.APPLICATION_JSON)
    @Consumes(MediaType.APPLICATION_JSON)
    public ReadResponse read_post(
            @HeaderParam("Authorization") BasicAuthentication authorization,
            List<String> tags,
            @Context UriInfo uriInfo
    ) throws IWriter.Exception
    {
        return _read(authorization==null ? new Credentials() : authorization.getCredentials(), tags, uriInfo);
    }

    private ReadResponse _read(Credentials credentials, List<String> request, UriInfo uriInfo) throws IWriter.Exception
    {
        LOG.debug("\"read\" initiated");
        final int txTimeoutMs = 60_000;
        SyncReader reader = RestApiFactory.getInstance().createSyncReader();
        List<ITransactionalItem<ReadResult>> items = new ArrayList<>();
        // Each requested name becomes one item, in order; a repeated name adds a second item with
        // the same name.
        for (String tag : request)
        {
            // A read carries no record, only the item name.
            items.add(new TransactionalItem<>(reader, new ItemRecord<>(new Item(tag), null)));
        }
        Map<Item, ReadResult>results = reader.read(new com.telvatec.common.transaction.Read(
                credentials, items, httpServer.getStreamID()), txTimeoutMs);
        ReadResponse readResponse =  new ReadResponse();
        // Iterates the request again, not the map, so the response keeps the caller's order; a
        // repeated name gets the same map entry twice.
        for (String tag : request)
        {
            Item item = new Item(tag);
            // The lookup relies on Item equality, so that a freshly built Item with the same name
            // finds the entry the reader stored.
            ReadResult readResult = results.get(item);
            // This check runs only with assertions enabled; otherwise a missing entry reaches
            // SingleReadResponse as null.
            assert readResult!=null;
            readResponse.addTag(new SingleReadResponse(item, readResult));
        }
        return readResponse;
    }

    @XmlRootElement
    private static
    class ReadResponse
    {
        public List<SingleReadResponse> readResults;

        public ReadResponse() {readResults = new ArrayList<>();}

        public void addTag(SingleReadResponse result) {readResults.add(result);}
    }

    @XmlRootElement
    private static
    class SingleReadResponse
    {
        public SingleReadResponse(Item item, ReadResult r)
        {
            id = item.getName();
            // The stored value's string form is turned into a JSON literal, because v is written
            // verbatim into the output.
            v = toJsonValue(r.record.getValue().toString());
            // Keeps v from ever being blank, since a raw empty value would leave the JSON field
            // without a value.
            if (v.isEmpty()) {
                v = "\"\"";
            }
            // t holds epoch milliseconds from the record's timestamp, s the success flag and r the
            // formatted reason.
            t = r.record.getTimestamp().getTime();
            s = r.succeeded;
            this.r = ResultFormatter.toString(r.reason);
        }
        public String id;
        public boolean s;
        public String r;
        @JsonRawValue public String v;
        public long t;
    }
}
