/*
 * Outcome of a browse, passed to the waiter: a success flag, the Result reason, and the items
 * found.
 */
package com.telvatec.common.transaction;

import com.telvatec.common.Item;

import java.util.List;

public class BrowseResult
{
    public final boolean succeeded;
    public final Result reason;
    public final List<Item> items;

    public BrowseResult(boolean succeeded, Result reason, List<Item> items)
    {
        this.succeeded = succeeded;
        this.reason = reason;
        this.items = items;
    }
}
