/*
 * Pairs an Item with a Record through two accessors.
 */
package com.telvatec.common;

public interface IItem {
    Item getItem();

    Record getRecord();
}
