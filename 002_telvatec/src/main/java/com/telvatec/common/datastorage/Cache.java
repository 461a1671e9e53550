/*
 * Puts one of two storage strategies behind add, peek, pop and drop. Wide format keeps only the
 * latest record per item, and any other format queues records in a bounded FIFO. The limits stored
 * here are passed to the strategy on every call, so update can change them in place. Switching
 * format builds a new Cache, and the records held by the old one stay in the discarded instance.
 */
package com.telvatec.common.datastorage;

import com.telvatec.common.Item;
import com.telvatec.common.ItemRecord;

import java.util.List;

public class Cache
{
    /**
     * Strategy contract: add receives the current buffer limit, and peek receives the current
     * per-peek limit.
     */
    interface CacheImpl
    {
        boolean add(List<ItemRecord> newRecords, int maxBufferSize);
        void pop(int count);
        List<ItemRecord> peek(int count);
        void drop(List<Item> onlyTheseItems);
    }

    private final boolean wideFormat;
    private final CacheImpl impl;
    private int bufferSize;
    private int maxPerPeek;

    private Cache(CacheImpl impl, boolean wideFormat, int bufferSize, int maxPerPeek)
    {
        this.impl = impl;
        this.wideFormat = wideFormat;
        this.bufferSize = bufferSize;
        this.maxPerPeek = maxPerPeek;
    }

    public boolean add(List<ItemRecord> newRecords)
    {
        // Returns false when the FIFO rejects or truncates the batch. In wide format it always
        // returns true.
        return impl.add(newRecords, bufferSize);
    }

    public List<ItemRecord> peek()
    {
        return impl.peek(maxPerPeek);
    }

    public void pop(int count)
    {
        impl.pop(count);
    }

    public void drop(List<Item> onlyTheseItems)
    {
        impl.drop(onlyTheseItems);
    }

    public static Cache create(boolean wideFormat, int bufferSize, int maxPerPeek)
    {
        if(wideFormat)
            return new Cache(new SingleValueCache(), wideFormat, 0, 0);
        else
            return new Cache(new RecordFifo(), wideFormat, bufferSize, maxPerPeek);
    }

    /**
     * Callers must keep the returned Cache, because it is a different object from existing
     * whenever the format changes.
     */
    public static Cache update(Cache existing, boolean wideFormat, int bufferSize, int maxPerPeek)
    {
        assert(existing != null);

        if(wideFormat == existing.wideFormat)
        {
            // other values can change without changing the underlying implementation
            existing.bufferSize = bufferSize;
            existing.maxPerPeek = maxPerPeek;
            return existing;
        }
        else
            return create(wideFormat, bufferSize, maxPerPeek);
    }

}
