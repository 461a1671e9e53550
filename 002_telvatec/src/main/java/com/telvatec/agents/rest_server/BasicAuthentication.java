/*
 * Turns an HTTP Basic Authorization header value into Credentials. The constructor skips the
 * scheme prefix, Base64-decodes the rest as UTF-8 text and splits it at the first colon into a
 * user name and UTF-8 password bytes. getCredentials returns that pair, or an empty name with a
 * zero-length password when the header was null, empty or had no colon.
 */
package com.telvatec.agents.rest_server;

import com.telvatec.common.security.Credentials;

import java.nio.charset.Charset;

import javax.xml.bind.DatatypeConverter;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * REST Agent Interface header: Authorization -- basic auth user:password
 */
public class BasicAuthentication
{
    private static final Logger LOG = LoggerFactory.getLogger(BasicAuthentication.class);
    Credentials credentials;

    /**
     * Looked up by Jersey to convert the Authorization header when BasicAuthentication
     * is used as a resource method parameter.
     */
    public static BasicAuthentication fromString(String authorization)
    {
        return new BasicAuthentication(authorization);
    }

    public BasicAuthentication(String authorization)
    {

        if (null != authorization && authorization.length() > 0)
        {
            // Skips exactly as many characters as "Basic" has, without checking what they are,
            // then trims the space that separates the scheme from the encoded part.
            String base64Credentials = authorization.substring("Basic".length()).trim();
            String keyValuePair = new String(DatatypeConverter.parseBase64Binary(base64Credentials),
                    Charset.forName("UTF-8"));

            // The limit of 2 splits only at the first colon, so "alice:a:b" gives the user "alice"
            // and the password "a:b".
            String[] values = keyValuePair.split(":", 2);
            if (null != values && 2 == values.length)
            {
                credentials = new Credentials(values[0], values[1].getBytes(Charset.forName("UTF-8")));
            }
        }
    }

    public Credentials getCredentials()
    {
        // Never returns null, so callers can pass the result straight into a transaction.
        return null == credentials ? new Credentials("", new byte[0]) : credentials;
    }
}
