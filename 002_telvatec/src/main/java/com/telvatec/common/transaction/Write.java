package com.telvatec.common.transaction;

import com.telvatec.common.StreamID;
import com.telvatec.common.security.Credentials;

import java.util.List;

/**
 * Holds the details regarding a write transaction that will set a collection of items with their values.
 *
 */
public class Write
{
    private Credentials credentials;
    private List<ITransactionalItem<WriteResult>> items;
    private StreamID streamId;

    /**
     * Constructs the transaction object with the specified parameters.
     *
     * @param credentials
     *            The credentials for writing items.
     * @param items
     *            The list of items to write and the destination values.
     * @param streamId
     *            The globally unique identifier of the caller.
     */
    public Write(Credentials credentials, List<ITransactionalItem<WriteResult>> items, StreamID streamId)
    {
        this.credentials = credentials;
        this.items = items;
        this.streamId = streamId;
    }

    /**
     * Convenience constructor that assumes default (empty) security credentials.
     *
     * @param items
     *            The list of items to write and the destination values.
     * @param streamId
     *            The globally unique identifier of the caller.
     */
    public Write(List<ITransactionalItem<WriteResult>> items, StreamID streamId)
    {
        credentials = new Credentials();
        this.items = items;
        this.streamId = streamId;
    }

    /**
     * Gets the credentials for the transaction.
     *
     * @return Credentials for Write transaction
     */
    public Credentials getCredentials()
    {
        return credentials;
    }

    /**
     * Gets the items to include in the transaction.
     *
     * @return Items to include in the transaction
     */
    public List<ITransactionalItem<WriteResult>> getItems()
    {
        return items;
    }

    /**
     * Gets the a globally unique identifier of the calling entity.
     *
     * @return A globally unique identifier of the calling entity
     */
    public StreamID getStreamId()
    {
        return streamId;
    }
}
