/*
 * Serves the HTML landing page at the root path. It reads company, product and contact strings
 * from StringLoaderSingleton on each request and adds the agent name and URL from the injected
 * binder. The result is rendered through a LandingPageFormatter created once per Index instance.
 */
package com.telvatec.agents.rest_server;

import com.telvatec.common.localization.ProductName;

import javax.inject.Inject;
import javax.ws.rs.GET;
import javax.ws.rs.Path;
import javax.ws.rs.Produces;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Root resource.
 * Returns the landing page on GET.
 */
@Path("/")
public class Index {
    private static final Logger LOG = LoggerFactory.getLogger(Index.class);
    private LandingPageFormatter formatter;
    @Inject
    HttpServerBinder httpServer;

    public Index() {
        this.formatter = new LandingPageFormatter();
    }

    /**
     * Generates the landing page with product, company and contact details.
     *
     * @return A string that will be returned as text/html content type.
     */
    @GET
    @Produces("text/html")
    public String getHtml() {
        String productName;
        StringLoaderSingleton s = StringLoaderSingleton.getInstance();
        productName = s.loadString("productName");
        String versionedProductName = ProductName.versionedName(productName);
        String companyWebsiteUrl = s.loadString("companyWebsiteUrl");
        String companyName = s.loadString("companyName");
        String salesPhoneNumber = s.loadString("salesPhoneNumber");
        String salesEmail = s.loadString("salesEmail");
        String techSupportPhoneNumber = s.loadString("techSupportPhoneNumber");
        String techSupportEmail = s.loadString("techSupportEmail");
        String ordersPhoneNumber = s.loadString("ordersPhoneNumber");
        String ordersEmail = s.loadString("ordersEmail");
        // The arguments are positional strings, so their order must match
        // LandingPageFormatter.generate's parameters. The versioned product name is passed twice,
        // once beside the company name and again as the last argument.
        return formatter.generate(salesPhoneNumber, salesEmail,
                techSupportPhoneNumber, techSupportEmail,
                ordersPhoneNumber, ordersEmail,
                companyName, versionedProductName, companyWebsiteUrl, productName,
                httpServer.getAgentName(), httpServer.getUrl(), versionedProductName
        );
    }
}
