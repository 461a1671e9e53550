/*
 * Turns an HTTP Authorization header value into a Credentials pair. JAX-RS builds it from the
 * header text through the static fromString method, and getCredentials always returns a non-null
 * result.
 */
package com.telvatec.agents.rest_server;

import com.telvatec.common.security.Credentials;

import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.util.Base64;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Parses a basic authentication header into a struct
 */
public class BasicAuthentication {
    private static final Logger LOG = LoggerFactory.getLogger(BasicAuthentication.class);
    Credentials credentials;

    public static BasicAuthentication fromString(String authorization) {
        return new BasicAuthentication(authorization);
    }

    public BasicAuthentication(String authorization) {
        if (authorization != null && authorization.length() > 0) {
            // The first five characters are dropped as the scheme and the remainder is
            // Base64-decoded. Malformed Base64 makes the decoder throw IllegalArgumentException,
            // which is not caught here.
            String base64Credentials = authorization.substring("Basic".length()).trim();
            String keyValuePair = new String(Base64.getDecoder().decode(base64Credentials), StandardCharsets.UTF_8);
            // The limit of 2 splits at the first colon only, so "user:pa:ss" gives the user "user"
            // and the password "pa:ss".
            String[] values = keyValuePair.split(":", 2);
            if (values != null && values.length == 2) {
                credentials = new Credentials(values[0], values[1].getBytes(Charset.forName("UTF-8")));
            }
        }
    }

    /**
     * An empty header or a decoded value without a colon leaves credentials null, and an empty
     * name with a zero-length password is returned instead.
     */
    public Credentials getCredentials() {
        return credentials == null ?
                new Credentials("", new byte[0]) :
                credentials;
    }
}
