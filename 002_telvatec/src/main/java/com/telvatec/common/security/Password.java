package com.telvatec.common.security;

import java.security.MessageDigest;
import java.security.SecureRandom;

import javax.crypto.Cipher;
import javax.crypto.Mac;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Secures password value.
 * <p>
 * Describes method for maintaining passwords without allowing them to be stored in readable form in memory.
 */
public class Password
{
    private static final Logger LOG = LoggerFactory.getLogger(Password.class);

    /**
     * Default AES encryption cipher spec.
     */
    private static final String cipherSpec = "AES/CBC/PKCS5Padding";

    /**
     * Random number generator.
     */
    private final SecureRandom secureRandom;

    private static final int IV_SIZE = 16;
    private static final int KEY_SIZE = 16;

    /**
     * IV byte array.
     */
    private byte[] iv = new byte[IV_SIZE];

    /**
     * AES key byte array.
     */
    private byte[] aesKey = new byte[KEY_SIZE];

    /**
     * MAC key byte array.
     */
    private byte[] macKey = new byte[KEY_SIZE];

    /**
     * Encrypted password bytes.
     */
    private byte[] ciphertext;

    private byte[] macBytes;

    /**
     * Constructor.
     */
    public Password()
    {
        secureRandom = new SecureRandom();
    }

    public boolean isEmpty()
    {
        return ciphertext == null;
    }

    public void reset()
    {
        setPassword(new byte[0]);
    }

    /**
     * Returns decrypted password.
     *
     * @return decrypted password
     */
    public byte[] getPlainText()
    {
        byte[] plaintext = new byte[0];

        try
        {
            Mac mac = Mac.getInstance("HmacSHA512");
            SecretKeySpec hmacSecretKeySpec = new SecretKeySpec(macKey, "HmacSHA512");
            mac.init(hmacSecretKeySpec);
            mac.update(iv);

            if (MessageDigest.isEqual(macBytes, mac.doFinal(ciphertext)))
            {
                SecretKeySpec secretKeySpec = new SecretKeySpec(aesKey, "AES");
                IvParameterSpec ivParameterSpec = new IvParameterSpec(iv);

                Cipher cipher = Cipher.getInstance(cipherSpec);
                cipher.init(Cipher.DECRYPT_MODE, secretKeySpec, ivParameterSpec);
                plaintext = cipher.doFinal(ciphertext);
            }
            else
            {
                LOG.warn("MAC mismatch");
            }

        }
        catch (Exception e)
        {
            LOG.warn("Problem encrypting", e);
        }

        return plaintext;
    }

    /**
     * Encrypts given plain text and stores result for later retrieval.
     * If there are any prior encrypted data, they are overwritten.
     *
     * @param plainText data to be encoded
     * @return true <code>plainText</code> successfully encrypted
     */
    public boolean setPassword(byte[] plainText)
    {
        secureRandom.nextBytes(iv);
        secureRandom.nextBytes(aesKey);
        secureRandom.nextBytes(macKey);

        try
        {
            Cipher cipher = Cipher.getInstance(cipherSpec);
            SecretKeySpec secretKeySpec = new SecretKeySpec(aesKey, "AES");
            IvParameterSpec ivParameterSpec = new IvParameterSpec(iv);
            cipher.init(Cipher.ENCRYPT_MODE, secretKeySpec, ivParameterSpec);
            ciphertext = cipher.doFinal(plainText);

            Mac mac = Mac.getInstance("HmacSHA512");
            SecretKeySpec hmacSecretKeySpec = new SecretKeySpec(macKey, "HmacSHA512");
            mac.init(hmacSecretKeySpec);
            mac.update(iv);
            macBytes = mac.doFinal(ciphertext);

            return true;
        }
        catch (Exception e)
        {
            LOG.debug("Failed to encrypt password.", e);
            return false;
        }
    }
}
