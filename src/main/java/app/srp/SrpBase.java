/*
 * Holds the SHA-1 digest, random source and secret buffers that SrpClient builds on, plus two byte
 * helpers.
 */
package app.srp;

import crypto.CryptoSetup;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;

public abstract class SrpBase {
    protected MessageDigest digest;
    protected SecureRandom random;
    protected byte[] sharedSecret, sessionKey;

    public SrpBase() {
        try {
            CryptoSetup.init();
            this.digest = MessageDigest.getInstance("SHA-1");
        } catch (NoSuchAlgorithmException ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Creates a new SecureRandom on each call.
     */
    protected boolean fillRandom(byte[] array) {
        random = new SecureRandom();
        random.nextBytes(array);
        return true;
    }

    /**
     * Left-pads with zeros, e.g. {2} to size 4 gives {0,0,0,2}; input already at least size long
     * comes back as the same array.
     */
    protected byte[] padTo(byte[] input, int size) {
        byte[] padded = new byte[size];
        if (input.length >= size) return input;
        System.arraycopy(input, 0, padded, size - input.length, input.length);
        return padded;
    }
}
