package com.telvatec.common.payload;

import com.telvatec.common.ItemRecord;

import java.util.Collection;
import java.util.Date;

/**
 * All template engines must implement at least this interface.
 */
public abstract class ITemplateEngine {
    /**
     * Applies the current timestamp to {@link ITemplateEngine#applyToTemplate(Collection, Date)}
     */
    public String applyToTemplate(Collection<ItemRecord> items) throws InvalidTemplateException {
        return applyToTemplate(items, new Date());
    }

    public abstract String applyToTemplate(Collection<ItemRecord> items, Date timestamp) throws InvalidTemplateException;
}
