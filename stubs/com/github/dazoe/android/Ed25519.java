// Stand-in for the Ed25519 JNI library (com.github.dazoe.android.Ed25519), which no registry
// serves. It hands the work on to BouncyCastle's Ed25519. A private key is the 32-byte seed,
// optionally followed by its 32-byte public key (64 bytes); a signature is 64 bytes.
package com.github.dazoe.android;

import org.bouncycastle.crypto.params.Ed25519PrivateKeyParameters;
import org.bouncycastle.crypto.params.Ed25519PublicKeyParameters;
import org.bouncycastle.crypto.signers.Ed25519Signer;

public class Ed25519 {

    public static byte[] Sign(byte[] message, byte[] privateKey) {
        Ed25519Signer signer = new Ed25519Signer();
        signer.init(true, new Ed25519PrivateKeyParameters(privateKey, 0));
        signer.update(message, 0, message.length);
        return signer.generateSignature();
    }

    public static boolean Verify(byte[] message, byte[] signature, byte[] publicKey) {
        Ed25519Signer signer = new Ed25519Signer();
        signer.init(false, new Ed25519PublicKeyParameters(publicKey, 0));
        signer.update(message, 0, message.length);
        return signer.verifySignature(signature);
    }
}
