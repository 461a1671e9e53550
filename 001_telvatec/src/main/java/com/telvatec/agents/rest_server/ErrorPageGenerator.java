/*
 * Grizzly error page hook that fills an ErrorPageFormatter with the localized product and company
 * names and the server URL. HTTPExceptionMapper also calls generate directly and passes a null
 * request, which generate never reads.
 */
package com.telvatec.agents.rest_server;

import com.telvatec.common.localization.ProductName;

import org.glassfish.grizzly.http.server.Request;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Generates an HTML formatted page that represents a handled HTTP error response status code.
 */
public class ErrorPageGenerator implements org.glassfish.grizzly.http.server.ErrorPageGenerator {
    private static final Logger LOG = LoggerFactory.getLogger(ErrorPageGenerator.class);
    private ErrorPageFormatter formatter;
    private String url;

    ErrorPageGenerator(String url) {
        this.formatter = new ErrorPageFormatter();
        this.url = url;
    }

    /**
     * The title and the footer both get the versioned product name. The header joins status and
     * reason, so 404 with "Not Found" gives "404 Not Found", and the description fills the body.
     */
    public String generate(Request request, int status, String reasonPhrase, String description, Throwable exception) {
        LOG.debug("Error page generation requested...");
        LOG.debug("Status=" + status);
        LOG.debug("Reason phrase=" + reasonPhrase);
        LOG.debug("Description=" + description);
        // Grizzly's own status errors come with no exception.
        LOG.debug("Exception reason=" + (exception == null ? null : exception.getMessage()));
        LOG.debug("Exception stack trace: ", exception);

        String versionedProductName = ProductName.versionedName(StringLoaderSingleton.getInstance().loadString("productName"));
        String productName = StringLoaderSingleton.getInstance().loadString("productName");
        String companyName = StringLoaderSingleton.getInstance().loadString("companyName");

        return formatter.generate(companyName, productName, url, versionedProductName, String
                        .format("%d %s", status, reasonPhrase), description,
                versionedProductName
        );
    }
}
