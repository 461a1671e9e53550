package com.telvatec.common.security;

import java.io.ByteArrayInputStream;
import java.security.KeyFactory;
import java.security.KeyStore;
import java.security.PrivateKey;
import java.security.cert.Certificate;
import java.security.cert.CertificateFactory;
import java.security.spec.KeySpec;
import java.security.spec.PKCS8EncodedKeySpec;

import javax.net.ssl.KeyManager;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Factory for creating SSLContext.
 */
public class SSLContextFactory
{
    private static final Logger LOG = LoggerFactory.getLogger(SSLContextFactory.class);


    private byte[] certificate;
    private Password privateKey;
    private boolean useCertificate;

    private boolean useWindowsTrustStore;

    private TLSVersion tlsVersion;

    /**
    * TLS version.
    */
    public enum TLSVersion
    {
        DEFAULT,
        TLS_1_0,
        TLS_1_1,
        TLS_1_2,
        TLS_1_3,
        ;

        @Override
        public String toString()
        {
            switch (this)
            {
                case DEFAULT: return "TLS";
                case TLS_1_0: return "TLSv1";
                case TLS_1_1: return "TLSv1.1";
                case TLS_1_2: return "TLSv1.2";
                case TLS_1_3: return "TLSv1.3";

                default: throw new IllegalArgumentException();
            }
        }
    }

    /**
     * Builder for creating an SSLContextFactory instance.
     */
    public static class Builder
    {
        private byte[] certificate;
        private Password privateKey;
        private boolean useCertificate = false;

        private boolean useWindowsTrustStore = false;

        private TLSVersion tlsVersion = TLSVersion.DEFAULT;

        /**
         * Configure a certificate to use as a client identity.
         *
         * @param certificate certificate
         * @return a reference to this {@code Builder}
         */
        public Builder certificate(byte[] certificate)
        {
            this.certificate = certificate;
            return this;
        }

        /**
         * Configure the private key that corresponds to the certificate. Only valid if the {@code certificate} method has been called.
         *
         * @param privateKey private key
         * @return a reference to this {@code Builder}
         */
        public Builder privateKey(Password privateKey)
        {
            this.privateKey = privateKey;
            return this;
        }

        /**
         * Enable the use of a client certificate for identity instead of user name and password.
         *
         * @param useCertificate use a client certificate
         * @return a reference to this {@code Builder}
         */
        public Builder useCertificate(boolean useCertificate)
        {
            this.useCertificate = useCertificate;
            return this;
        }

        /**
         * Use the Windows trust store for server verification.
         *
         * @param useWindowsTrustStore use the Windows trust store
         * @return a reference to this {@code Builder}
         */
        public Builder useWindowsTrustStore(boolean useWindowsTrustStore)
        {
            this.useWindowsTrustStore = useWindowsTrustStore;
            return this;
        }

        /**
         * Configure the TLS version. If omitted, the default TLS setting is used.
         *
         * @param tlsVersion TLS version
         * @return a reference to this {@code Builder}
         */
        public Builder tlsVersion(TLSVersion tlsVersion)
        {
            this.tlsVersion = tlsVersion;
            return this;
        }

        /**
         * Create an SSLContextFactory based on the configuration of this <code>Builder</code> instance.
         * Once created, subsequent changes to this instance have no effect on the created object.
         *
         * @return the created factory
         */
        public SSLContextFactory build()
        {
            return new SSLContextFactory(this);
        }
    }

    /**
     * Return a new {@code Builder} instance.
     *
     * @return a new builder instance
     */
    public static Builder newBuilder()
    {
        return new Builder();
    }

    private SSLContextFactory(final Builder builder)
    {
        assert !builder.useCertificate || builder.certificate != null && builder.certificate.length != 0 && !builder.privateKey.isEmpty();

        certificate = builder.certificate;
        privateKey = builder.privateKey;
        useCertificate = builder.useCertificate;

        useWindowsTrustStore = builder.useWindowsTrustStore;

        tlsVersion = builder.tlsVersion;
    }

    public SSLContext getSSLContext()
            throws
            SSLContextFactoryException
    {

        /*
         * Data authentication initialization.
         */
        KeyManager[] keymanagers = null;
        if (useCertificate)
        {
            try (ByteArrayInputStream certificateStream = new ByteArrayInputStream(certificate))
            {
                // Scan device certificate/key pair into keystore.
                KeyStore ks = KeyStore.getInstance(KeyStore.getDefaultType());
                ks.load(null, null);
                CertificateFactory cf = CertificateFactory.getInstance("X.509");
                Certificate deviceCert = cf.generateCertificate(certificateStream);

                KeySpec keySpec = new PKCS8EncodedKeySpec(privateKey.getPlainText());
                PrivateKey pk = KeyFactory.getInstance("RSA").generatePrivate(keySpec);

                ks.setCertificateEntry("certificate", deviceCert);
                ks.setKeyEntry("pk", pk, "".toCharArray(), new Certificate[]
                        {deviceCert});

                KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
                kmf.init(ks, "".toCharArray());
                keymanagers = kmf.getKeyManagers();
            }
            catch (Exception e)
            {
                LOG.error("Failed to import client certificate/key pair", e);
                throw new SSLContextFactoryException(e.getMessage());
            }
        }

        /*
         * Data verification initialization.
         */
        TrustManager[] trustmanagers = null;
        if (useWindowsTrustStore)
        {
            try
            {
                KeyStore windowsKeyStore = KeyStore.getInstance("Windows-ROOT");
                windowsKeyStore.load(null, null);

                TrustManagerFactory tmf = TrustManagerFactory.getInstance("PKIX");
                tmf.init(windowsKeyStore);
                trustmanagers = tmf.getTrustManagers();
            }
            catch (Exception e)
            {
                LOG.error("Failed to use the Windows trust store as the MQTT trust store", e);
                throw new SSLContextFactoryException(e.getMessage());
            }
        }

        try
        {
            assert !useWindowsTrustStore || trustmanagers != null;
            SSLContext context = SSLContext.getInstance(tlsVersion.toString(), "SunJSSE");
            context.init(keymanagers, trustmanagers, null);
            return context;
        }
        catch (Exception e)
        {
            LOG.error("Failed to create SSLContext with requested TLS version", e);
            throw new SSLContextFactoryException(e.getMessage());
        }
    }

    /**
     * Exception class for factory.
     */
    public class SSLContextFactoryException extends Exception
    {
        /**
         * Constructor.
         *
         * @param msg error message
         */
        public SSLContextFactoryException(final String msg)
        {
            super(msg);
        }
    }
}
