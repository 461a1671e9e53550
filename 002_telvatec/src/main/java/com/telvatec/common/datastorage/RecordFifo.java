/*
 * Queues item records oldest first in an ArrayList bounded by the limit passed on each add. peek
 * copies records from the head and pop removes them from the head, so a consumer can peek, send,
 * then pop the same count. add, peek, pop and flush all synchronize on the instance.
 */
package com.telvatec.common.datastorage;

import com.telvatec.common.Item;
import com.telvatec.common.ItemRecord;

import java.util.ArrayList;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

class RecordFifo implements Cache.CacheImpl
{
    private static final Logger LOG = LoggerFactory.getLogger(RecordFifo.class);

    private List<ItemRecord> fifo = new ArrayList<>();

    /**
     * Adds a collection of new records to the buffer
     * @param newRecords Records to add
     */
    public synchronized boolean add(List<ItemRecord> newRecords, int maxBufferSize)
    {
        // buffer already full: reject the whole batch
        if (fifo.size() >= maxBufferSize)
        {
            return false;
        }

        // A batch that only partly fits is appended and then cut. For example, with limit 5, size
        // 3 and 4 new records, the size becomes 7, the last 2 records are removed, and the method
        // returns false.
        fifo.addAll(newRecords);
        int size = fifo.size();
        if (size > maxBufferSize)
        {
            // Clearing the subList view removes those elements from the fifo itself.
            fifo.subList(maxBufferSize, size).clear();
            return false;
        }

        return true;
    }

    /**
     * Returns a copy of the oldest records, at most max of them (all of them when max is 0)
     * @return Oldest records in the buffer
     */
    public synchronized List<ItemRecord> peek(int max)
    {
        assert(max >= 0);
        // The assert runs only when assertions are enabled, so a negative max is also treated as
        // the whole buffer.
        if(max < 0 || max == 0 || max > fifo.size())
            max = fifo.size();

        return new ArrayList<>(fifo.subList(0, max));
    }

    public synchronized void pop(int count)
    {
        assert(count >= 0);

        // A count of zero removes nothing.
        if (count == 0)
        {
            return;
        }

        // Counts larger than the size are capped, so popping more than is held empties the buffer.
        if(count < 0 || count > fifo.size())
            count = fifo.size();

        fifo.subList(0, count).clear();
    }

    @Override
    public void drop(List<Item> onlyTheseItems)
    {
        // not yet supported
    }

    /**
     * Flushes and returns the contents of the fifo
     * @return Contents of the fifo.
     */
    public synchronized List<ItemRecord> flush()
    {
        // Hands the current list to the caller and swaps in a new one, so later adds never touch
        // the returned list.
        List<ItemRecord> ret = fifo;
        fifo = new ArrayList<>();
        return ret;
    }
}
