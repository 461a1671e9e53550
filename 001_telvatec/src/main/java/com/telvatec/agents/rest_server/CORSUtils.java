/*
 * Holds the CORS checks shared by the request and response filters, so that both read the origin,
 * recognise a preflight and match the whitelist in exactly the same way.
 */
package com.telvatec.agents.rest_server;

import java.util.List;

import javax.ws.rs.container.ContainerRequestContext;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * A group of utility functions for determining if HTTP requests are CORS requests, if the request origin is valid, and if HTTP method
 * is an OPTIONS method.
 */
public class CORSUtils {
    private static final Logger LOG = LoggerFactory.getLogger(CORSUtils.class);

    /**
     * Retrieves the request origin from a request origin header item.
     *
     * @param requestContext the context of an HTTP request
     * @return the value of a origin request header
     */
    static String getRequestOrigin(ContainerRequestContext requestContext) {
        String origin = requestContext.getHeaders().getFirst("origin");
        // A missing Origin header becomes "", so callers test isEmpty rather than checking for
        // null.
        return origin == null ? "" : origin;
    }

    /**
     * @param method an HTTP method
     * @return true if method is an OPTIONS method, false if not
     */
    static boolean isOptions(String method) {
        // The comparison ignores case, so "options" and "Options" both count as a preflight.
        return method.compareToIgnoreCase("OPTIONS") == 0;
    }

    /**
     * @param origin    the origin provided by the HTTP request
     * @param whitelist the list of allowed origins
     * @return true if origin is in the whitelist, false if not
     */
    static boolean isOriginWhitelisted(String origin, List<String> whitelist)
    {
        // Matching uses exact string equality, so any difference in case or a trailing slash
        // fails, and a "*" entry matches every origin. An empty whitelist always gives false.
        for (String validOrigin : whitelist) {
            if (validOrigin.equals("*") || validOrigin.equals(origin)) {
                return true;
            }
        }
        return false;
}
}
