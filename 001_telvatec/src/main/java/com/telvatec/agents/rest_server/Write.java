/*
 * Serves POST requests at "write" that carry a JSON list of tag id/value pairs. write passes the
 * credentials and tags to _write. _write wraps each tag as a GOOD-quality record stamped with the
 * current time and sends them all as one transaction through a SyncWriter, tagged with the
 * injected server's stream id. The returned map is keyed by Item, and write reads it back in
 * request order to build one success flag and localized reason per tag.
 */
package com.telvatec.agents.rest_server;

import com.telvatec.common.Item;
import com.telvatec.common.ItemRecord;
import com.telvatec.common.Value;
import com.telvatec.common.security.Credentials;
import com.telvatec.common.transaction.ITransactionalItem;
import com.telvatec.common.transaction.IWriter;
import com.telvatec.common.transaction.SyncWriter;
import com.telvatec.common.transaction.TransactionalItem;
import com.telvatec.common.transaction.WriteResult;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;

import javax.inject.Inject;
import javax.ws.rs.Consumes;
import javax.ws.rs.HeaderParam;
import javax.ws.rs.POST;
import javax.ws.rs.Path;
import javax.ws.rs.Produces;
import javax.ws.rs.core.Context;
import javax.ws.rs.core.UriInfo;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Path("write")
public class Write {
    private static final Logger LOG = LoggerFactory.getLogger(Write.class);
    @Inject
    HttpServerBinder httpServer;
    
    @POST
	@Produces({"application/json"})
	@Consumes({"application/json"})
    public WriteResponse write(
			@HeaderParam("Authorization") BasicAuthentication authorization,
			@Context UriInfo uriInfo,
			List<WriteTag> tags) throws IWriter.Exception {
        // A request without an Authorization header is written with a default-constructed
        // Credentials.
        Map<Item,WriteResult> items = _write(authorization == null ? new Credentials() : authorization.getCredentials(), tags, uriInfo);
        WriteResponse result = new WriteResponse();
        for (WriteTag tag : tags) {
            // Results are found by rebuilding an Item from the tag id; the assertion expects the
            // writer to report on every requested tag.
            WriteResult writeResult = items.get(new Item(tag.id));
            assert(writeResult != null);
            result.addResult(new SingleWriteResponse(tag.id, writeResult));
        }
        return result;
    }
    
    private Map<Item,WriteResult> _write(Credentials credentials, List<WriteTag> restTags, UriInfo uriInfo) throws IWriter.Exception {
        // The timeout is passed to writer.write in milliseconds, so 60000 bounds the wait at one
        // minute.
        long writeTimeoutMs = 60000;    // 1 minute
        SyncWriter writer = RestApiFactory.getInstance().createSyncWriter();
        List<ITransactionalItem<WriteResult>> serverItems = new ArrayList<>();
        for (WriteTag restTag : restTags) {
            Item item = new Item(restTag.id);
            // Every written value is taken as a string and recorded with GOOD quality and the
            // server's current time, not a client-supplied one.
            com.telvatec.common.Record itemRecord = new com.telvatec.common.Record(new Value(restTag.v), new Date(), com.telvatec.common.Record.QUALITY.GOOD);
            serverItems.add(new TransactionalItem<WriteResult>(writer, new ItemRecord(item, itemRecord)));
        }

        // All tags go into a single Write transaction rather than one write per tag.
        return writer.write(new com.telvatec.common.transaction.Write(credentials, serverItems, httpServer.getStreamID()), writeTimeoutMs);

    }
    /**
     * Request body element; the JSON field names are id and v.
     */
    public static class WriteTag {
        public String id;
        public String v;

        public WriteTag() {
        }

        public WriteTag(String id, String value) {
            this.id = id;
            this.v = value;
        }
    }

    public static class WriteResponse {
        public List<SingleWriteResponse> writeResults = new ArrayList<>();

        public void addResult(SingleWriteResponse result) {
            writeResults.add(result);
        }
    }

    /**
     * Response element: s carries the success flag and r the localized reason, which is empty when
     * the result is ok.
     */
    public static class SingleWriteResponse {
        public String id;
        public boolean s;
        public String r;

        public SingleWriteResponse(String id, WriteResult writeResult) {
            this.id = id;
            this.s = writeResult.succeeded;
            this.r = ResultFormatter.toString(writeResult.reason);
        }
    }
}
