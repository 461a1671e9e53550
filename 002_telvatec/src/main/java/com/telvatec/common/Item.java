/*
 * Names a tag and carries its description, address and client-access flag. Equality, hashing and
 * ordering use only the name. So two Items with the same name but different metadata are equal,
 * and they share one key in hash or tree maps.
 */
package com.telvatec.common;

public class Item implements Comparable<Item>
{

    private String m_itemName;
    private String m_description = "";
    private String m_address = "";
    private boolean m_clientaccess = false;

    public String getName() {return m_itemName;}
    public String getDescription() {return m_description;}
    public String getAddress() {return m_address;}
    public boolean getClientAccess() {return m_clientaccess;}

    /**
     * Description and address default to empty strings, and client access defaults to false.
     */
    public Item(String itemName)
    {
        m_itemName = itemName;
    }

    public Item(String itemName, String tagDescription, String tagAddress, Boolean tagClientAccess)
    {
        m_itemName = itemName;
        m_address = tagAddress;
        m_description = tagDescription;
        // Unboxing a null tagClientAccess throws NullPointerException.
        m_clientaccess = tagClientAccess;
    }

    public String toString() {return m_itemName;}

    @Override
    public boolean equals(Object obj)
    {
        if(obj instanceof Item){
            // A null name throws NullPointerException here, as it does in hashCode and compareTo.
            return m_itemName.equals(((Item)obj).m_itemName);
        }
        else{
            return false;
        }
    }

    @Override
    public int hashCode() {
        return m_itemName.hashCode();
    }

    @Override
    public int compareTo(Item o) {
        // Lexicographic by tag name
        return m_itemName.compareTo(o.m_itemName);
    }
}
