/*
 * Keeps only the newest record per item in a TreeMap ordered by item name, so peek returns a
 * snapshot sorted by name and add never rejects input. The size and count limits passed in are
 * ignored, and entries leave only through drop.
 */
package com.telvatec.common.datastorage;

import com.telvatec.common.Item;
import com.telvatec.common.ItemRecord;
import com.telvatec.common.Record;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

class SingleValueCache implements Cache.CacheImpl
{
    private Map<Item, Record> cache = new TreeMap<>();

    public SingleValueCache()
    {
    }

    @Override
    public boolean add(List<ItemRecord> newRecords, int maxBufferSize)
    {
        for(ItemRecord event : newRecords)
        {
            // A later record for the same item name replaces the earlier one, even within one
            // batch.
            cache.put(event.getItem(), event.getRecord());
        }
        return true;
    }

    @Override
    public List<ItemRecord> peek(int count)
    {
        // Builds a new list on every call, so later changes to the map do not alter a returned
        // snapshot.
        List<ItemRecord> ret = new ArrayList<>(cache.size());
        for(Map.Entry<Item, Record> entry : cache.entrySet())
        {
            ret.add(new ItemRecord(entry.getKey(), entry.getValue()));
        }
        return ret;
    }

    @Override
    public void pop(int count)
    {
        // latest values are kept until their items are dropped
    }

    @Override
    public void drop(List<Item> onlyTheseItems)
    {
        for(Item i : onlyTheseItems)
        {
            // Items that are not present are ignored.
            cache.remove(i);
        }
    }
}
