package com.telvatec.common.payload;

import com.telvatec.common.ItemRecord;

import java.util.Collection;
import java.util.Date;

/**
 * For scenarios where we need a template to implement
 * {@link ITemplateEngine} but it shouldn't actually be used.
 */
public class InvalidTemplate extends ITemplateEngine {
    @Override
    public String applyToTemplate(Collection<ItemRecord> items, Date timestamp) throws InvalidTemplateException {
        throw new InvalidTemplateException("The template is invalid");
    }
}
