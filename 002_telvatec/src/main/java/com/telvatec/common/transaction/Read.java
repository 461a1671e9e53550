/*
 * Groups a read request's credentials, the items to read and the target stream; IWriter.readItem
 * receives it, and SyncReader asserts one returned transaction ID per item.
 */
package com.telvatec.common.transaction;

import com.telvatec.common.StreamID;
import com.telvatec.common.security.Credentials;

import java.util.List;

public class Read {
    private Credentials credentials;
    /**
     * SyncReader treats a null or empty list as nothing to read and never calls the writer.
     */
    private List<ITransactionalItem<ReadResult>> items;
    private StreamID streamId;

    public Read(Credentials credentials, List<ITransactionalItem<ReadResult>> items, StreamID streamId) {
        this.credentials = credentials;
        this.items = items;
        this.streamId = streamId;
    }

    /**
     * Uses a default Credentials, with an empty user name and an empty password, when none is
     * given.
     */
    public Read(List<ITransactionalItem<ReadResult>> items, StreamID streamId) {
        this.credentials = new Credentials();
        this.items = items;
        this.streamId = streamId;
    }

    public Credentials getCredentials() {
        return credentials;
    }

    public List<ITransactionalItem<ReadResult>> getItems() {
        return items;
    }

    public StreamID getStreamId() {
        return streamId;
    }
}
