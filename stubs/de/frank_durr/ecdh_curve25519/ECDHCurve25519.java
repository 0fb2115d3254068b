// Stand-in for the curve25519 ECDH JNI library (de.frank_durr.ecdh_curve25519), which no registry
// serves. It hands the work on to BouncyCastle's X25519. Keys are 32 bytes.
package de.frank_durr.ecdh_curve25519;

import org.bouncycastle.math.ec.rfc7748.X25519;

import java.security.SecureRandom;

public class ECDHCurve25519 {

    /** A new clamped secret key drawn from the given source. */
    public static byte[] generate_secret_key(SecureRandom random) {
        byte[] secretKey = new byte[X25519.SCALAR_SIZE];
        X25519.generatePrivateKey(random, secretKey);
        return secretKey;
    }

    /** The public key that belongs to the given secret key. */
    public static byte[] generate_public_key(byte[] secretKey) {
        byte[] publicKey = new byte[X25519.POINT_SIZE];
        X25519.generatePublicKey(secretKey, 0, publicKey, 0);
        return publicKey;
    }

    /** The secret shared by the owner of secretKey and the owner of the other side's publicKey. */
    public static byte[] generate_shared_secret(byte[] secretKey, byte[] publicKey) {
        byte[] sharedSecret = new byte[X25519.POINT_SIZE];
        X25519.scalarMult(secretKey, 0, publicKey, 0, sharedSecret, 0);
        return sharedSecret;
    }
}
