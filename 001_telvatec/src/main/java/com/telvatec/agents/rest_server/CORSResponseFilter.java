/*
 * Adds CORS headers to responses once the resource has run. The instance filter gathers the
 * origin, the method, the client's Access-Control-Request-Headers and the whitelist, and lets the
 * static filter fill three output lists. Each non-empty list is then written as one comma-joined
 * header. Requests without an Origin header get no CORS headers at all. The whitelist test is the
 * one CORSRequestFilter uses, so a preflight admitted there receives matching allow headers here.
 */
package com.telvatec.agents.rest_server;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import javax.inject.Inject;
import javax.ws.rs.container.ContainerRequestContext;
import javax.ws.rs.container.ContainerResponseContext;
import javax.ws.rs.container.ContainerResponseFilter;
import javax.ws.rs.core.MultivaluedMap;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Sets the necessary CORS headers on responses to CORS requests.
 */
public class CORSResponseFilter
        implements
        ContainerResponseFilter {
    private static final Logger LOG = LoggerFactory.getLogger(CORSResponseFilter.class);
    @Inject
    HttpServerBinder serverBinder;

    public void filter(ContainerRequestContext
                               requestContext, ContainerResponseContext responseContext)
            throws IOException {
        String origin = CORSUtils.getRequestOrigin(requestContext);
        String method = requestContext.getMethod();
        // The list returned may be the request's own header value list; the static filter only
        // reads it and never changes it.
        List<String> accessControlRequestHeaders = getAccessControlRequestHeaders(requestContext);
        // The lists must be non-null and empty
        List<String> accessControlAllowHeaders = new ArrayList<>();
        List<String> accessControlAllowOrigin = new ArrayList<>();
        List<String> accessControlAllowMethods = new ArrayList<>();

        List<String> whiteList = serverBinder.getOriginWhitelist();

        filter(method, origin, whiteList, accessControlRequestHeaders, accessControlAllowHeaders,
                accessControlAllowOrigin, accessControlAllowMethods);

        MultivaluedMap<String, Object> responseHeaders = responseContext.getHeaders();
        if (!origin.isEmpty()) {
            // Vary: Origin is added for every request that has an origin, so caches keep the
            // responses for different origins apart. Allow-Credentials is sent only when the
            // origin was whitelisted, which is exactly when the allow-origin list is non-empty.
            responseHeaders.add("Vary", "Origin");
            // Allow credentialed requests from permitted origins
            if (accessControlAllowOrigin.size() > 0) {
                responseHeaders.add("Access-Control-Allow-Credentials", "true");
            }
        }

        if (accessControlAllowHeaders.size() > 0) {
            // The client's requested header values are echoed joined by commas, for example
            // [Authorization, Content-Type] becomes "Authorization,Content-Type".
            responseHeaders.add("Access-Control-Allow-Headers", headerStringFromCollection(accessControlAllowHeaders));
        }

        if (accessControlAllowMethods.size() > 0) {
            responseHeaders.add("Access-Control-Allow-Methods", headerStringFromCollection(accessControlAllowMethods));
        }

        if (accessControlAllowOrigin.size() > 0) {
            // The request origin itself is echoed even when the whitelist holds "*". A literal "*"
            // cannot be combined with Access-Control-Allow-Credentials true under the CORS rules.
            responseHeaders.add("Access-Control-Allow-Origin", headerStringFromCollection(accessControlAllowOrigin));
        }
    }

    /**
     * The main filter function that does CORS response manipulation.
     * Short-circuits at the top if the request is not a CORS request.
     * If the request is a preflight request, A-C-A-H is set to all client-provided A-C-R-H values.
     * If the request is a preflight request, A-C-A-M is set to GET and POST.
     * <p/>
     * A-C-A-O is set to the request origin if that origin is white listed.
     *
     * @param method                     The HTTP method used on the HTTP request
     * @param origin                     The origin header
     * @param whiteList                  The white list of allowed origins
     * @param accessControlRequestHeaders The client-provided A-C-R-H
     * @param accessControlAllowHeaders  An empty list to be populated with A-C-A-H values
     * @param accessControlAllowOrigin   An empty list to be populated with A-C-A-O values
     * @param accessControlAllowMethods  An empty list to be populated with A-C-A-M values
     */
    static void filter(String method, String origin, List<String> whiteList, List<String> accessControlRequestHeaders,
                       List<String> accessControlAllowHeaders, List<String> accessControlAllowOrigin,
                       List<String> accessControlAllowMethods) {
        // With no origin the output lists are left as the caller passed them, empty, so no CORS
        // headers get written.
        if (origin.isEmpty()) {
            LOG.info("Skipping CORS filtration because the request is not a CORS request.");
            return;
        }

        // Reset the output lists
        accessControlAllowMethods.clear();
        // Clearing first means reused lists never carry values over from an earlier call.
        accessControlAllowOrigin.clear();
        accessControlAllowHeaders.clear();

        // A-C-A-M and A-C-A-H headers are only set for preflight requests
        if (CORSUtils.isOptions(method)) {
            // Preflight trace: OPTIONS from origin O with Access-Control-Request-Headers [X-Token]
            // and whitelist [*] yields methods GET and POST, headers X-Token, and allow-origin O.
            accessControlAllowMethods.add("GET");
            accessControlAllowMethods.add("POST");

            // We consider all headers safe.
            accessControlAllowHeaders.addAll(accessControlRequestHeaders);
        } else {
            // Clear these headers on non-OPTIONS requests
            accessControlAllowHeaders.clear();
        }

        // Set the A-C-A-O, any matching origin will be returned
        if (CORSUtils.isOriginWhitelisted(origin, whiteList)) {
            accessControlAllowOrigin.add(origin);
        }
    }

    // Coverts a list of strings into a header string, used to populate the resulting header.
    String headerStringFromCollection(List<String> headers) {
        // A comma goes only between items, so [GET, POST] gives "GET,POST", a single item gets no
        // trailing comma, and an empty list gives "".
        StringBuilder b = new StringBuilder();
        for (int i = 0; i < headers.size(); i++) {
            b.append(headers.get(i));
            if (i + 1 != headers.size()) {
                b.append(",");
            }
        }
        return b.toString();
    }

    // Retrieves all headers from the accessControlRequestHeaders header (if it exists).
    List<String> getAccessControlRequestHeaders(ContainerRequestContext requestContext) {
        // Each element is one raw header value and may itself already hold a comma-separated list;
        // it is passed on unchanged.
        List<String> accessControlHeaders = requestContext.getHeaders().get("Access-Control-Request-Headers");
        return accessControlHeaders == null ? new ArrayList<>() : accessControlHeaders;
    }
}
