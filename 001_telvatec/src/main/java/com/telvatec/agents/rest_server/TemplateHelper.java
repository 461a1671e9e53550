package com.telvatec.agents.rest_server;

import java.util.regex.Matcher;

import org.apache.commons.lang3.StringEscapeUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class TemplateHelper {

	private static final Logger LOG = LoggerFactory.getLogger(TemplateHelper.class);
	
	/**
	 * Replaces occurrences of a regular expression in a string with a replacement string that is HTML-escaped first.
	 * 
	 * @param input: Input string
	 * @param regex: Regular expression
	 * @param repl: Replacement string
	 * @return String with the escaped replacement made if successful, original string otherwise.
	 */
	public static String sanitizeAndReplace(String input, String regex, String repl) {
		try {
			repl = StringEscapeUtils.escapeHtml4(Matcher.quoteReplacement(repl));			
			return input.replaceAll(regex, repl);
		} catch (IllegalArgumentException e) {
			LOG.debug("Error; reason {}", e.getMessage(), e);
		}
		return input;
	}
	
}
