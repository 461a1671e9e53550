/*
 * Handles POST /write, which is registered only when writes are allowed. The JSON array is bound
 * to WriteTag objects, and _write turns each one into an ItemRecord that holds its string value,
 * the current server time and GOOD quality. _write submits all of them in one transaction through
 * a SyncWriter, with a 60 s timeout and the binder's stream id. The returned map, keyed by Item,
 * is read back in request order to build one SingleWriteResponse per tag.
 */
package com.telvatec.agents.rest_server;

import com.telvatec.common.Item;
import com.telvatec.common.ItemRecord;
import com.telvatec.common.Record;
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
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.UriInfo;
import javax.xml.bind.annotation.XmlRootElement;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * REST Service Interface
 * Usage:
 * POST /write -d [{"id":"Sample_Device1.Tag1","v":"off"},...]
 * {"writeResults":[{"id": string, "s": boolean, "r": string},...]}
*/
@Path("write")
public class Write
{
    private static final Logger LOG = LoggerFactory.getLogger(Write.class);
    /**
     * The injected binder provides the stream id that the write transaction is tagged with.
     */
    @Inject HttpServerBinder httpServer;

    @POST
    @Produces(MediaType.APPLICATION_JSON)
    @Consumes(MediaType.APPLICATION_JSON)
    public Write.WriteResponse
    write(
            @HeaderParam("Authorization") BasicAuthentication authorization,
            @Context UriInfo uriInfo,
            List<WriteTag> tags
    ) throws IWriter.Exception
    {
        // Client sent Authorization header with credentials, or we provide empty credentials.
        Map<Item, WriteResult> items = _write(authorization==null ? new Credentials() : authorization.getCredentials(),
            tags, uriInfo);
        // The response follows the request order; a repeated id gets the map's single entry for
        // that name each time.
        Write.WriteResponse result = new WriteResponse();
        for (WriteTag tag : tags)
        {
            // The lookup depends on a new Item with the same name being equal to the key the
            // writer stored.
            WriteResult writeResult = items.get(new Item(tag.id));
            // With assertions off, a missing entry reaches SingleWriteResponse as null.
            assert writeResult!=null;
            result.addResult(new SingleWriteResponse(tag.id, writeResult));
        }
        return result;
    }

    /**
     * Transact the writes
     */
    private Map<Item, WriteResult>
    _write(Credentials credentials, List<WriteTag> restTags, UriInfo uriInfo)
        throws IWriter.Exception
    {
        final int writeTimeoutMs = 60_000;
        SyncWriter writer = RestApiFactory.getInstance().createSyncWriter();
        List<ITransactionalItem<WriteResult>> serverItems = new ArrayList<>();
        for(WriteTag restTag : restTags)
        {
            Item item = new Item(restTag.id);
            // The client cannot set the timestamp or the quality: each write is stamped with the
            // server's current time and GOOD quality.
            Record itemRecord = new Record(new Value(restTag.v), new Date(), Record.QUALITY.GOOD);
            serverItems.add(new TransactionalItem<>(writer, new ItemRecord<>(item, itemRecord)));
        }
        // All tags go in one transaction, and the call blocks for at most writeTimeoutMs (60 s).
        return writer.write(new com.telvatec.common.transaction.Write(credentials, serverItems, httpServer.getStreamID()), writeTimeoutMs);
    }

    /**
     * REST access. Jackson will use reflection to bind
     */
    @XmlRootElement
    public static class WriteTag
    {
        public String id; // item name or guid
        public String v; // value serialized as a String (allowing client to interpret it as it wishes)

        // no-arg constructor needed for deserialization
        public WriteTag(){}
        public WriteTag(String id, String value)
        {
            this.id = id;
            this.v = value;
        }
    }

    /**
     * REST Server response.
     */
    @XmlRootElement
    public static class WriteResponse
    {
        /**
         * Initialized at declaration, so an empty request still serializes as an empty
         * writeResults array.
         */
        public List<SingleWriteResponse> writeResults = new ArrayList<>();
        public void addResult(SingleWriteResponse result) {writeResults.add(result);}
    }

    @XmlRootElement
    public static class SingleWriteResponse
    {
        public SingleWriteResponse(String id, WriteResult r)
        {
            this.id = id;
            this.s = r.succeeded;
            // s copies the writer's success flag, and r holds its reason formatted by
            // ResultFormatter.
            this.r = ResultFormatter.toString(r.reason);
        }
        public String id;
        public boolean s;
        public String r;
    }
}
