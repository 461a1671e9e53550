/*
 * Refuses cross-origin requests whose Origin is not on the configured whitelist, answering 403
 * before any resource runs. The instance filter reads the HTTP method, the Origin header via
 * CORSUtils and the whitelist from the injected HttpServerBinder. It hands the decision to the
 * static filter, which needs no request context and so can be exercised on its own.
 * CORSResponseFilter applies the same whitelist to add the allow headers on requests that get
 * through.
 */
package com.telvatec.agents.rest_server;

import java.io.IOException;
import java.util.List;

import javax.inject.Inject;
import javax.ws.rs.container.ContainerRequestContext;
import javax.ws.rs.container.ContainerRequestFilter;
import javax.ws.rs.core.Response;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Filters out CORS requests whose origin is not in the white list.
 * Requests without an origin header are not CORS requests and are passed through.
 * <p/>
 * Notes:
 * This class uses two concepts from CORS: preflight requests and non-preflight requests.
 * When a preflight request occurs, before the actual HTTP request is made, the browser will attempt a "hole punch" to make
 * sure the actual request won't fail.  Preflight requests always use the HTTP method OPTIONS.
 * When preflight requests are being responded to, they should contain specific CORS headers that tell the browser
 * whether or not the actual HTTP request will succeeed or fail.
 * For example, a preflight request may respond with "Access-Control-Allow-Methods: POST"
 * In response to this message, the browser will look at the actual HTTP request that was intended to be sent.
 * If the intended method was POST, a success response is sent and the actual HTTP request will follow.
 * If the intended method was anything else, the actual HTTP request is cancelled.
 * <p/>
 * To summarize, filter()'d CORS requests will be:
 * - Rejected due to white list check
 * Ex: response 403 Forbidden
 * - Passed through otherwise
 */
public class CORSRequestFilter
        implements
        ContainerRequestFilter {
    private static final Logger LOG = LoggerFactory.getLogger(CORSRequestFilter.class);
    @Inject
    HttpServerBinder serverBinder;

    public void filter(ContainerRequestContext requestContext) throws IOException {
        // A false result aborts the request, so JAX-RS skips the resource method and sends the
        // abort response instead.
        if (!filter(requestContext.getMethod(), CORSUtils.getRequestOrigin(requestContext), serverBinder.getOriginWhitelist())) {
            abort(requestContext, Response.Status.FORBIDDEN);
        }
    }

    /**
     * A function that decides if a CORS request should be aborted based on a rejected origin.
     * Non-CORS requests are passed through.
     *
     * @param method    the HTTP method used by the HTTP request
     * @param origin    the origin header in a CORS request
     * @param whiteList a list of allowed origins
     * @return true to allow the request to proceed, false to reject the request
     */
    static boolean filter(String method, String origin, List<String> whiteList) {
        // Requests without an origin header are not CORS requests and are passed through
        boolean processRequest = true;
        // getRequestOrigin turns a missing header into "", so an empty origin means the request
        // carried no Origin header at all.
        if (origin.isEmpty()) {
            return processRequest;
        }

        // White list is empty
        if (whiteList.isEmpty()) {
            // If we don't have a white list, we can't permit the preflight request
            if (CORSUtils.isOptions(method)) {
                // With an empty whitelist, an OPTIONS preflight from any origin is refused, while
                // a GET or POST carrying an Origin header still proceeds. That GET or POST then
                // gets no Access-Control-Allow-Origin, because isOriginWhitelisted is false for an
                // empty list.
                LOG.warn("Aborting CORS pre-flight request. The white list is empty.");
                processRequest = false;
            }
            // Other requests are passed through
            return processRequest;
        }

        // Origin doesn't appear in the whitelist, reject
        if (!CORSUtils.isOriginWhitelisted(origin, whiteList)) {
            // For example, a whitelist of [A] lets origin A through and rejects origin B with 403,
            // while a "*" entry admits every origin.
            LOG.warn("Aborting CORS request. The origin provided by the client is not white listed.");
            processRequest = false;
        }
        return processRequest;
    }

    // Aborts the current HTTP request with the given status code.
    private void abort(ContainerRequestContext requestContext, Response.Status status) {
        // serverError starts a builder with status 500, and status(status) then overrides it. The
        // client therefore receives the given status, here 403, with no entity.
        Response.ResponseBuilder responseBuilder = Response.serverError();
        Response response = responseBuilder.status(status).build();
        requestContext.abortWith(response);
    }
}
