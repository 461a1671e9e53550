/*
 * Serves GET /browse as JSON. It creates a SyncBrowser from RestApiFactory and runs one browse
 * transaction with the caller's credentials and the stream id of the injected HttpServerBinder. It
 * then copies the overall success flag, the formatted reason and the name of every returned item
 * into a BrowseResponse.
 */
package com.telvatec.agents.rest_server;

import com.telvatec.common.Item;
import com.telvatec.common.security.Credentials;
import com.telvatec.common.transaction.BrowseResult;
import com.telvatec.common.transaction.IWriter;
import com.telvatec.common.transaction.SyncBrowser;

import java.util.ArrayList;
import java.util.List;

import javax.inject.Inject;
import javax.ws.rs.GET;
import javax.ws.rs.HeaderParam;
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
 * GET /browse
 * { "browseResults":[{...},...], "succeeded":..., "reason":... }
 */
@Path("browse")
public class Browse
{
    private static final Logger LOG = LoggerFactory.getLogger(Browse.class);
    /**
     * This is the single HttpServerBinder instance that RestServer.createServer binds for
     * injection, and it supplies the stream id for each transaction.
     */
    @Inject
    HttpServerBinder httpServer;

    @GET
    @Produces(MediaType.APPLICATION_JSON)
    public BrowseResponse browse(
            @HeaderParam("Authorization") BasicAuthentication authorization, @Context UriInfo uriInfo
    ) throws IWriter.Exception
    {
        LOG.debug("\"browse\"");
        // The browse call blocks the request thread for at most this many milliseconds (60 s).
        final int txTimeoutMs = 60_000;
        SyncBrowser browser = RestApiFactory.getInstance().createSyncBrowser();
        // A null parameter means the header was absent, and a default Credentials is used; an
        // empty header still reaches getCredentials and yields an empty user and password.
        BrowseResult result = browser.browse(
                new com.telvatec.common.transaction.Browse(authorization==null ?
                        new Credentials() : authorization.getCredentials(), httpServer.getStreamID()),
                txTimeoutMs);

        // The success flag and the reason describe the whole browse; each item contributes only
        // its name.
        BrowseResponse response = new BrowseResponse(result.succeeded, ResultFormatter.toString(result.reason));
        for (Item i : result.items)
        {
            response.addTag((i).getName());
        }
        return response;
    }

    /**
     * Jackson serializes the public fields. browseResults is created in the constructor, so an
     * empty browse yields an empty array rather than null.
     */
    @XmlRootElement
    private static class BrowseResponse
    {
        public List<SingleBrowseResponse> browseResults;
        public Boolean succeeded;
        public String reason;

        public BrowseResponse(boolean succeeded, String reason)
        {
            this.succeeded = succeeded;
            this.reason = reason;
            browseResults = new ArrayList<>();
        }

        public void addTag(String id)
        {
            browseResults.add(new SingleBrowseResponse(id));
        }
    }

    @XmlRootElement
    private static
    class SingleBrowseResponse
    {
        public String id;

        SingleBrowseResponse(String id)
        {
            this.id = id;
        }
    }
}
