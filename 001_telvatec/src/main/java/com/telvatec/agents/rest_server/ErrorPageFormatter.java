/*
 * Fills an HTML error page template with a title, header, description, footer, company name,
 * product name and base URL. The template is read lazily from the class path resource
 * error_page.html on the first generate call and kept for later calls. The inline default is used
 * when that resource is missing or reads as empty.
 */
package com.telvatec.agents.rest_server;

import java.io.InputStream;
import java.util.Scanner;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Generates a custom HTML formatted page given standard input parameters used by
 * webserver error pages.
 */
public class ErrorPageFormatter {
    private static final Logger LOG = LoggerFactory.getLogger(ErrorPageFormatter.class);
    /**
     * The resource is looked up through the system class loader by this bare name.
     */
    private static final String templateFileName = "error_page.html";
    private static final String defaultTemplate =
            "<html>" +
                    "<head>" +
                    "   <title>__HEAD_TITLE__</title>" +
                    "</head>" +
                    "<body>" +
                    "<div class=\"header\">__HEADER__</div>" +
                    "<div class=\"body\">__DESCRIPTION__</div>" +
                    "<div class=\"footer\">__FOOTER__</div>" +
                    "</body>" +
                    "</html>";
    private String template;

    public ErrorPageFormatter() {
    }

    public String generate(String companyName,
                           String productName,
                           String url,
                           String title,
                           String header,
                           String description,
                           String footer) {
        if (this.template == null) {
            _initialize();
        }
        // Each placeholder goes through TemplateHelper.sanitizeAndReplace in turn. The default
        // template has no __COMPANY_NAME__, __PRODUCT_NAME__ or __BASE_URL__ tokens, so those
        // three values show up only when the resource template contains them.
        String result = TemplateHelper.sanitizeAndReplace(template, "__HEAD_TITLE__", title);
        result = TemplateHelper.sanitizeAndReplace(result, "__HEADER__", header);
        result = TemplateHelper.sanitizeAndReplace(result, "__DESCRIPTION__", description);
        result = TemplateHelper.sanitizeAndReplace(result, "__FOOTER__", footer);
        result = TemplateHelper.sanitizeAndReplace(result, "__COMPANY_NAME__", companyName);
        result = TemplateHelper.sanitizeAndReplace(result, "__PRODUCT_NAME__", productName);
        result = TemplateHelper.sanitizeAndReplace(result, "__BASE_URL__", url);

        return result;
    }

    private void _initialize() {
        // The \Z delimiter matches only at the end of the input, so next() returns the whole
        // resource as one token.
        InputStream stream = ClassLoader.getSystemResourceAsStream(templateFileName);
        try (Scanner scanner = new Scanner(stream == null ? InputStream.nullInputStream() : stream).useDelimiter("\\Z")) {
            this.template = scanner.hasNext() ? scanner.next() : "";
        }
        if (this.template.isEmpty()) {
            LOG.warn("Failed to load HTML error template, reverting to default.");
            this.template = defaultTemplate;
        }
    }
}
