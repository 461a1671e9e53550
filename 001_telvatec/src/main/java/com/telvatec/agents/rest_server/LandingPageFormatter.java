/*
 * Builds the REST server's landing page HTML by filling placeholder tokens in a template with the
 * caller's values. The template is loaded once per instance from a class path resource on the
 * first generate call. If that resource is missing or reads back empty, the built-in default below is used
 * instead. Each call then passes the cached template through TemplateHelper.sanitizeAndReplace
 * once per token, so the cached copy is reused unchanged by every later call.
 */
package com.telvatec.agents.rest_server;

import java.io.InputStream;
import java.util.Scanner;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class LandingPageFormatter {
	private static final Logger LOG = LoggerFactory.getLogger(LandingPageFormatter.class);

	/**
	 * Resource name resolved through the system class loader in _initialize.
	 */
	private static final String templateFileName = "landing_page.html";
	/**
	 * Fallback page, which holds only the head title, product name, agent name and footer tokens,
	 * so the URL and contact arguments of generate have no place to appear in it.
	 */
	private static final String defaultTemplate = //default landing page
			"<html>" +
			"<head>" +
			"   <title>__HEAD_TITLE__</title>" +
			"</head>" +
			"<body>" +
			"   <div class=\"header\">__PRODUCT_NAME__: __AGENT_NAME__ (REST Server)</div>" +
			"   <div class=\"body\">" +
			"   <p>The following are commands that may be used with this IoT Gateway REST Server:</p>" +
			"   <ul>" +
			"       <li>browse</li>" +
			"       <li>read</li>" +
			"       <li>write*</li>" +
			"   </ul>" +
			"   </div>" +
			"   <div class=\"footer\">__FOOTER__</div>" +
			"</body></html>";

	/**
	 * Null until the first generate call, then shared by every later call on this instance.
	 */
	private String template;

	public String generate(String salesPhoneNumber, String salesEmail, String techSupportPhoneNumber, String techSupportEmail,
						   String ordersPhoneNumber, String ordersEmail, String companyName, String title,  String companyWebsiteUrl,
						   String productName, String agentName, String baseUrl, String footer) {
		// Lazy load: the resource is read once, not on every request.
		if (template == null) {
			_initialize();
		}

		// Strings are immutable, so each replacement yields a new string and the cached template
		// keeps its tokens for the next call.
		String result = template;
		result = TemplateHelper.sanitizeAndReplace(result, "__HEAD_TITLE__", title);
		result = TemplateHelper.sanitizeAndReplace(result, "__COMPANY_WEBSITE_URL__", companyWebsiteUrl);
		result = TemplateHelper.sanitizeAndReplace(result, "__PRODUCT_NAME__", productName);
		result = TemplateHelper.sanitizeAndReplace(result, "__AGENT_NAME__", agentName);
		result = TemplateHelper.sanitizeAndReplace(result, "__BASE_URL__", baseUrl);
		result = TemplateHelper.sanitizeAndReplace(result, "__FOOTER__", footer);
		result = TemplateHelper.sanitizeAndReplace(result, "__COMPANY_NAME__", companyName);
		result = TemplateHelper.sanitizeAndReplace(result, "__SALES_PHONE__", salesPhoneNumber);
		result = TemplateHelper.sanitizeAndReplace(result, "__SALES_EMAIL__", salesEmail);
		result = TemplateHelper.sanitizeAndReplace(result, "__TECH_PHONE__", techSupportPhoneNumber);
		result = TemplateHelper.sanitizeAndReplace(result, "__TECH_EMAIL__", techSupportEmail);
		result = TemplateHelper.sanitizeAndReplace(result, "__ORDERS_PHONE__", ordersPhoneNumber);
		result = TemplateHelper.sanitizeAndReplace(result, "__ORDERS_EMAIL__", ordersEmail);

		return result;
	}

	private void _initialize() {
		// The \Z delimiter matches only at the end of input, so next() returns the whole resource
		// as one token.
		InputStream stream = ClassLoader.getSystemResourceAsStream(templateFileName);
		try (Scanner scanner = new Scanner(stream == null ? InputStream.nullInputStream() : stream).useDelimiter("\\Z")) {
			template = scanner.hasNext() ? scanner.next() : "";
		}

		// A missing or empty resource switches to the default template.
		if( template.isEmpty() ) {
			LOG.warn("Failed to load HTML error template, reverting to default.");
			template = defaultTemplate;
		}
	}
}
