/*
 * Carries a browse request's credentials and target stream, which are handed to IWriter.browse as
 * one value.
 */
package com.telvatec.common.transaction;

import com.telvatec.common.StreamID;
import com.telvatec.common.security.Credentials;

public class Browse
{
    private Credentials credentials;
    private StreamID streamId;

    public Browse(Credentials credentials, StreamID streamId)
    {
        this.credentials = credentials;
        this.streamId = streamId;
    }

    /**
     * With no credentials given, it uses a default Credentials whose user name is empty and whose
     * Password holds no ciphertext.
     */
    public Browse(StreamID streamId)
    {
        this.credentials = new Credentials();
        this.streamId = streamId;
    }

    public Credentials getCredentials()
    {
        return credentials;
    }

    public StreamID getStreamId()
    {
        return streamId;
    }
}
