/*
 * Pairs an Item with one Record of it.
 */
package com.telvatec.common;

/**
 * Keeps the item and record given at construction and returns them unchanged from the two getters.
 * Both fields are final, so a pair never changes after it is built.
 */
public class ItemRecord implements IItem
{
    private final Item item;
    private final Record record;

    public ItemRecord(Item item, Record record)
    {
        this.item = item;
        this.record = record;
    }

    @Override
    public Item getItem()
    {
        return item;
    }

    @Override
    public Record getRecord()
    {
        return record;
    }
}
