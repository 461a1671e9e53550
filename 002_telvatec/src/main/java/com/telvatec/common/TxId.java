/*
 * Wraps an identifier of any type so that equality and hashing follow that identifier.
 */
package com.telvatec.common;

public class TxId<E>
{
    private E id;

    public E getId()
    {
        return id;
    }

    public TxId(E value)
    {
        this.id = value;
    }

    @Override
    public boolean equals(Object obj)
    {
        if(obj instanceof TxId){
            // Matches any TxId whatever its type argument, and a null id throws
            // NullPointerException.
            return id.equals(((TxId)obj).id);
        }
        else{
            return false;
        }
    }

    @Override
    public int hashCode() {
        return id.hashCode();
    }
}
