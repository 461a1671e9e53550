/*
 * Receives batches of records keyed by item, plus notices when items are added or removed.
 */
package com.telvatec.common;

import java.util.Collection;
import java.util.List;
import java.util.Map;

public interface IDataSink
{
    void onData(Map<Item, Collection<Record>> data);
    void onItemsRemoved(List<Item> items);
    void onItemsAdded(List<Item> items);
}
