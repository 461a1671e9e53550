/*
 * Serves GET on the browse path. It combines the caller's Basic credentials with the stream ID of
 * the current configuration into a browse transaction and runs it synchronously through a
 * SyncBrowser from RestApiFactory. The returned items are then reshaped into a JSON list of tag
 * IDs alongside the success flag and the formatted reason. The HttpServerBinder is injected, so
 * the stream ID comes from whichever configuration the binder holds when the request arrives.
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
import javax.ws.rs.core.UriInfo;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * A resource that gets the list of tags found at the top level of the REST server.
 */
@Path("browse")
public class Browse {
    private static final Logger LOG = LoggerFactory.getLogger(Browse.class);
    @Inject
    HttpServerBinder httpServer;

    /**
     * Gets all tags found at the top level of the server.  "Top-level" is defined as all tag items found from
     * a browse of the root folder.
     *
     * @param authorization Credentials used to authenticate with the REST server
     * @return all tags found at the top level of the server
     * @throws IWriter.Exception
     */
    @GET
    @Produces("application/json")
    public BrowseResponse browse(@HeaderParam("Authorization") BasicAuthentication authorization,
                                 @Context UriInfo uriInfo)
            throws
            IWriter.Exception {
        LOG.debug("\"browse\"");

        int txTimeoutMs = 60000;

        SyncBrowser browser = RestApiFactory.getInstance().createSyncBrowser();
        // Without an Authorization header the parameter is null and default Credentials are sent
        // instead. The call blocks for at most 60000 ms waiting for the browse result.
        BrowseResult result = browser.browse(new com.telvatec.common.transaction.Browse(
                authorization == null ? new Credentials() :
                authorization.getCredentials(), httpServer.getStreamID()), txTimeoutMs);

        // The response is built whether or not the browse succeeded; succeeded and reason report
        // the outcome. Of each returned item only the name is kept.
        BrowseResponse response = new BrowseResponse(result.succeeded, ResultFormatter.toString(result.reason));
        for (Item i : result.items) {
            response.addTag(i.getName());
        }
        return response;
    }

    // A struct that wraps a list of SingleBrowseResponses
    private static class BrowseResponse {
        /**
         * The public fields form the JSON body, for example browseResults [{id: "Tag1"}],
         * succeeded true and the reason string from ResultFormatter.
         */
        public List<SingleBrowseResponse> browseResults;
        public Boolean succeeded;
        public String reason;

        public BrowseResponse(boolean succeeded, String reason) {
            this.succeeded = succeeded;
            this.reason = reason;
            this.browseResults = new ArrayList<>();
        }

        public void addTag(String id) {
            this.browseResults.add(new SingleBrowseResponse(id));
        }
    }

    // A struct that only wraps a tag ID string
    private static class SingleBrowseResponse {
        public String id;

        SingleBrowseResponse(String id) {
            this.id = id;
        }
    }
}
