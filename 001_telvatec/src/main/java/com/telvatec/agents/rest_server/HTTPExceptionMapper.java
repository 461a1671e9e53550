/*
 * Converts every Throwable escaping a resource into a response. Unknown paths get a 404 page, JSON
 * parse or mapping errors and truncated bodies get 400, and IWriter.Exception, as thrown by
 * Browse, gets a 500 page showing its message. Each page is built by a new ErrorPageGenerator
 * using the URL of the configuration currently held by the injected binder.
 */
package com.telvatec.agents.rest_server;

import com.fasterxml.jackson.core.JsonParseException;
import com.fasterxml.jackson.databind.JsonMappingException;
import com.telvatec.common.transaction.IWriter;

import java.io.EOFException;

import javax.inject.Inject;
import javax.ws.rs.NotFoundException;
import javax.ws.rs.core.Response;
import javax.ws.rs.ext.ExceptionMapper;
import javax.ws.rs.ext.Provider;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * <p>
 * Maps exceptions to error pages.
 * This function will intercept deserialization errors.
 * </p>
 */
@Provider
public class HTTPExceptionMapper
        implements
        ExceptionMapper<Throwable> {
    private static final Logger LOG = LoggerFactory.getLogger(HTTPExceptionMapper.class);

    @Inject
    HttpServerBinder httpServer;

    public Response toResponse(Throwable t) {
        if (t instanceof NotFoundException) {
            return Response
                    .status(Response.Status.NOT_FOUND)
                    .entity(new ErrorPageGenerator(httpServer.getUrl()).generate(null, 404, "Not Found", "Not Found", t))
                    .build();
        } else if (t instanceof JsonParseException || t instanceof JsonMappingException || t instanceof EOFException) {
            return Response
                    .status(Response.Status.BAD_REQUEST)
                    .entity(new ErrorPageGenerator(httpServer.getUrl())
                            .generate(null, 400, "Bad Request", "Bad Request", t))
                    .build();
        } else if (t instanceof IWriter.Exception) {
            // The exception's own message becomes the page description, so it reaches the client.
            return Response
                    .status(Response.Status.INTERNAL_SERVER_ERROR)
                    .entity(new ErrorPageGenerator(httpServer.getUrl())
                            .generate(null, 500, "Internal Server Error", t.getMessage(), t))
                    .build();
        }
        // Catch-all for unhandled exceptions.
        LOG.error("REST server request failed", t);
        return Response.serverError().entity("").build();
    }
}
