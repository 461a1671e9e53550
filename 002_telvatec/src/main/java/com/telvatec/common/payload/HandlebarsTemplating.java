/*
 * Compiles a Handlebars template once in the constructor and renders it on each applyToTemplate
 * call. The context map exposes the items under VALUES as ItemRecordHbWrapper objects, whose bean
 * getters Handlebars can resolve. It also carries the server timestamp in four forms. A compile
 * error is logged and rethrown as a ParseException, so a bad template fails at construction rather
 * than at render time.
 */
package com.telvatec.common.payload;

import com.github.jknack.handlebars.EscapingStrategy;
import com.github.jknack.handlebars.Handlebars;
import com.github.jknack.handlebars.HandlebarsException;
import com.github.jknack.handlebars.Template;
import com.telvatec.common.ItemRecord;
import com.telvatec.common.logging.Markers;

import java.io.IOException;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Handles compiling and applying a Handlebars template to a message
 */
public class HandlebarsTemplating extends ITemplateEngine {
    private final static Logger LOG = LoggerFactory.getLogger(HandlebarsTemplating.class);
    private final Template hbTemplate;

    public HandlebarsTemplating(String template) throws ParseException {
        // NOOP escaping inserts values verbatim, so quotes in a value stay as they are rather than
        // being HTML-escaped.
        Handlebars handlebars = new Handlebars().with(EscapingStrategy.NOOP);
        // With "|" as both delimiters, tags are written as |TAGNAME| instead of {{TAGNAME}}.
        handlebars.setStartDelimiter("|");
        handlebars.setEndDelimiter("|");
        try {
            hbTemplate = handlebars.compileInline(template);
        } catch (HandlebarsException e) {
            LOG.warn(Markers.EventLog(), "Template error on line {}: {}", e.getError().line, e.getError().reason);
            // The error offset of the ParseException carries the template line number, not a
            // character position.
            throw new ParseException(e.getMessage(), e.getError().line);
        } catch (IOException e) {
            assert (false) : "We are compiling inline, so a resource should never fail to load.";
            throw new ParseException("Failed to compile Handlebars template", 1);
        }
    }

    @Override
    public String applyToTemplate(Collection<ItemRecord> items, Date timestamp) {
        final List<ItemRecordHbWrapper> wrappedItems = wrapUpdates(items);
        final Map<String,Object> context = new HashMap<>();
        context.put("VALUES", wrappedItems);
        // SERVERTIMESTAMP is epoch milliseconds. SERVERDATE is the Date itself, which renders
        // through its toString().
        context.put("SERVERTIMESTAMP", timestamp.getTime());
        context.put("SERVERDATE", timestamp);
        context.put("SERVERISO8601UTC", TimestampHelper.formatTimeStampISO8601(timestamp, false));
        context.put("SERVERISO8601LOCAL", TimestampHelper.formatTimeStampISO8601(timestamp, true));

        try {
            return hbTemplate.apply(context);
        } catch (IOException e) {
            assert (false) : "Template can only access java bean methods, not external resources, so a resource should never fail to load.";
            LOG.error(e.getMessage(), e);
            // Rendering failures yield an empty payload instead of propagating an exception to the
            // caller.
            return "";
        }
    }

    private List<ItemRecordHbWrapper> wrapUpdates(Collection<ItemRecord> items) {
        // The list is presized to the collection's size, and it keeps the collection's iteration
        // order.
        final List<ItemRecordHbWrapper> wrapped = new ArrayList<>(items.size());
        for (ItemRecord itemRecord : items){
            wrapped.add(new ItemRecordHbWrapper(itemRecord));
        }
        return wrapped;
    }

}
