/*
 * Runs the client half of an SRP-style key agreement over SHA-1, a fixed modulus and generator 2,
 * then uses the resulting session key for AES-GCM. The calls depend on state set by earlier ones:
 * generateKeyPair sets the private and public values; computeSharedSecret derives the shared
 * secret and the 40-byte session key; computeClientProof and then computeServerProof build the
 * proof hashes; encryptPairSetupPayload derives the AES key and IV that decryptPayload reuses. All
 * SHA-1 hashing goes through the one inherited digest, so any update still pending feeds the next
 * digest() call, which then resets it.
 */
package app.srp;

import com.dd.plist.NSDictionary;
import crypto.HexUtil;

import java.math.BigInteger;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Arrays;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public class SrpClient extends SrpBase {
    /**
     * Static, yet assigned by every constructor; it depends only on the constants, so each
     * instance writes the same number.
     */
    private static BigInteger multiplier;
    private static final byte[] modulusBytes = HexUtil.decode("AC6BDB41324A9A9BF166DE5E1389582FAF72B6651987EE07FC3192943DB56050A37329CBB4A099ED8193E0757767A13DD52312AB4B03310DCD7F48A9DA04FD50E8083969EDB767B0CF6095179A163AB3661A05FBD5FAAAE82918A9962F0B93B855F97993EC975EEAA80D740ADBF4FF747359D041D5C33EA71D281E446B14773BCA97B43A23FB801676BD207A436C6481F1D2B9078717461A5B9D32E688F87748544523B524B0D57D5EA77A2775D2ECFA032CFBDBF52FB3786160279004E57AE6AF874E7303CE53299CCC041C7BC308D82A5698F3A8D0C38271AE35F8E9DBFBB694B5C803D89F7AE435DE236D525F54759B65E372FCD68EF20FA7111F9E4AFF73");
    private static final byte[] generatorBytes = {2};
    private static final BigInteger generator = new BigInteger(1, generatorBytes);
    private static final BigInteger modulus = new BigInteger(1, modulusBytes);

    /**
     * Plaintext that encryptPairSetupPayload encrypts.
     */
    public static final byte[] authPayload = HexUtil.decode("BB14864304B4A7022682C6F9BB47C5389A0EAA2B0CC5C44BB71FDC8B52DDA6F8");
    public static final byte[] verifyPrefix = HexUtil.decode("03861C4D2C15236B4EAE09FADA50BC1E6ACE30608F6B680BBA7F1AEBCA162585BB14864304B4A7022682C6F9BB47C5389A0EAA2B0CC5C44BB71FDC8B52DDA6F8");

    private byte[] hashXBytes;
    /**
     * privateKey and publicKey come from generateKeyPair; the rest are set by computeSharedSecret.
     */
    private BigInteger privateKey, publicKey, serverPublic, hashX, scrambler;
    private BigInteger sharedSecretValue;
    byte[] serverProof;
    /**
     * Unsigned big-endian public value with any leading sign byte removed.
     */
    byte[] clientPublicKey;

    private byte[] clientProof;
    private byte[] expectedServerProof;
    private byte[] aesKey, aesIv;
    private byte[] decryptedData;

    public SrpClient() {
        super();
        // Hashes the modulus followed by the generator left-padded to the modulus length, so 2
        // becomes that many bytes with only the last one nonzero; the hash, read as unsigned, is
        // the multiplier.
        digest.update(modulusBytes);
        byte[] gPadded = padTo(generatorBytes, modulusBytes.length);
        byte[] gHash = digest.digest(gPadded);
        multiplier = new BigInteger(1, gHash);
    }

    /**
     * Two uppercase hex chars per byte, high nibble first; masking with 0xFF maps negative bytes
     * into 0..255, so byte -1 gives "FF".
     */
    public String toHex(byte[] data) {
        final char[] hexArray = "0123456789ABCDEF".toCharArray();
        char[] hexChars = new char[data.length * 2];
        int v;
        for (int i = 0; i < data.length; i++) {
            v = data[i] & 0xFF;
            hexChars[i * 2] = hexArray[v >>> 4];
            hexChars[i * 2 + 1] = hexArray[v & 0x0F];
        }
        return new String(hexChars);
    }

    public byte[] computeSharedSecret(byte[] serverPublicBytes, byte[] username, byte[] salt, byte[] saltedPassword) {
        serverPublic = new BigInteger(1, serverPublicBytes);
        // A server value that is zero modulo the modulus returns null before any hashing.
        if (serverPublic.mod(modulus).equals(BigInteger.ZERO)) return null;

        // hashX is SHA-1 of the client public key bytes then the server bytes, so generateKeyPair
        // must run first.
        digest.update(clientPublicKey);
        hashX = new BigInteger(1, digest.digest(serverPublicBytes));

        // scrambler is SHA-1 of the salt followed by SHA-1 of username, a colon and the salted
        // password.
        digest.update(username);
        digest.update(":".getBytes());
        byte[] pwHash = digest.digest(saltedPassword);

        digest.update(salt);
        scrambler = new BigInteger(1, digest.digest(pwHash));

        // Exponent is hashX times scrambler plus the private key, reduced mod modulus; the base is
        // the server value minus multiplier times generator^scrambler, and BigInteger.mod keeps it
        // non-negative.
        BigInteger ux = hashX.multiply(scrambler).mod(modulus);
        BigInteger combined = ux.add(privateKey).mod(modulus);

        BigInteger gPow = generator.modPow(scrambler, modulus);
        BigInteger kGpow = gPow.multiply(multiplier).mod(modulus);

        BigInteger diff = serverPublic.mod(modulus).subtract(kGpow).mod(modulus);
        sharedSecretValue = diff.modPow(combined, modulus);

        // toByteArray adds a leading zero sign byte when the top bit is set; the 257-byte case is
        // cut back to 256.
        sharedSecret = sharedSecretValue.toByteArray();
        if (sharedSecret.length == 257)
            sharedSecret = Arrays.copyOfRange(sharedSecret, 1, 257);

        // Session key is SHA-1(secret, 00000000) followed by SHA-1(secret, 00000001): 20 + 20 = 40
        // bytes.
        digest.update(sharedSecret);
        digest.update(new byte[]{0, 0, 0, 0});
        byte[] hash1 = digest.digest();

        digest.update(sharedSecret);
        digest.update(new byte[]{0, 0, 0, 1});
        byte[] hash2 = digest.digest();

        sessionKey = new byte[hash1.length + hash2.length];
        System.arraycopy(hash1, 0, sessionKey, 0, hash1.length);
        System.arraycopy(hash2, 0, sessionKey, hash1.length, hash2.length);

        // A 20-byte SHA-1 value with its top bit set comes out as 21 bytes; the leading zero is
        // dropped.
        hashXBytes = hashX.toByteArray();
        if (hashXBytes.length == 21)
            hashXBytes = Arrays.copyOfRange(hashXBytes, 1, 21);

        // The result, also kept in serverProof, is SHA-1 of hashXBytes followed by the shared
        // secret bytes.
        digest.update(hashXBytes);
        serverProof = digest.digest(sharedSecret);
        return serverProof;
    }

    public NSDictionary encryptPairSetupPayload() throws InvalidAlgorithmParameterException, InvalidKeyException,
            NoSuchAlgorithmException, BadPaddingException, IllegalBlockSizeException, NoSuchPaddingException {
        // digest() resets the SHA-512 instance, so the key and IV hashes are independent; each
        // keeps the first 16 of 64 bytes, giving an AES-128 key and a 16-byte IV.
        MessageDigest sha512 = MessageDigest.getInstance("SHA-512");
        sha512.update("Pair-Setup-AES-Key".getBytes());
        sha512.update(sessionKey);
        aesKey = Arrays.copyOf(sha512.digest(), 16);

        sha512.update("Pair-Setup-AES-IV".getBytes());
        sha512.update(sessionKey);
        aesIv = Arrays.copyOf(sha512.digest(), 16);

        // Adds one to the last IV byte (0xFF wraps to 0x00) before use; aesIv is a field, and
        // decryptPayload advances it again.
        for (int i = aesIv.length - 1; i >= 0; i--) {
            if (++aesIv[i] != 256) break;
        }

        Cipher cipher;
        // Prefers the provider registered as BC and falls back to the default provider on any
        // exception.
        try {
            cipher = Cipher.getInstance("AES/GCM/NoPadding", "BC");
        } catch (Exception e) {
            cipher = Cipher.getInstance("AES/GCM/NoPadding");
        }

        cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(aesKey, "AES"),
                new IvParameterSpec(aesIv));
        // The last 16 bytes of the output are taken as the GCM tag and stored apart from the
        // ciphertext.
        byte[] output = cipher.doFinal(authPayload);
        byte[] gcmTag = Arrays.copyOfRange(output, output.length - 16, output.length);
        byte[] encrypted = Arrays.copyOfRange(output, 0, output.length - 16);

        NSDictionary dict = new NSDictionary();
        dict.put("epk", encrypted);
        dict.put("authTag", gcmTag);
        return dict;
    }

    /**
     * Proof is SHA-1 of (SHA-1(modulus) XOR SHA-1(generator)), SHA-1(username), salt, the two
     * public values as passed, and sessionKey, in that order; the generator is hashed as its
     * single byte, unlike the padded form used for the multiplier.
     */
    public byte[] computeClientProof(byte[] username, byte[] salt, byte[] clientPub, byte[] serverPub) {
        byte[] hashN = digest.digest(modulusBytes);
        byte[] hashG = digest.digest(generatorBytes);
        // Both hashes are 20 bytes, so the XOR covers every byte.
        for (int i = 0; i < hashN.length; i++)
            hashN[i] ^= hashG[i];

        byte[] hashUser = digest.digest(username);
        digest.update(hashN);
        digest.update(hashUser);
        digest.update(salt);
        digest.update(clientPub);
        digest.update(serverPub);
        digest.update(sessionKey);

        clientProof = digest.digest();
        return clientProof;
    }

    public byte[] computeServerProof() {
        // The first result is returned on every later call, even if clientProof changes.
        if (expectedServerProof != null) return expectedServerProof;
        // Needs computeClientProof to have run so clientProof is set.
        digest.update(clientPublicKey);
        digest.update(clientProof);
        digest.update(sessionKey);
        expectedServerProof = digest.digest();
        return expectedServerProof;
    }

    public byte[] decryptPayload(byte[] encrypted, byte[] gcmTag) throws InvalidAlgorithmParameterException, InvalidKeyException,
            NoSuchAlgorithmException, NoSuchPaddingException {
        // Only a successful result is cached; after a failure a retry runs again with the IV
        // advanced once more.
        if (decryptedData != null) return decryptedData;

        // Advances the IV again, so decryption uses a nonce one step past the one used to encrypt;
        // encryptPairSetupPayload must have set aesKey and aesIv.
        for (int i = aesIv.length - 1; i >= 0; i--) {
            if (++aesIv[i] != 256) break;
        }

        Cipher cipher;
        try {
            cipher = Cipher.getInstance("AES/GCM/NoPadding", "BC");
        } catch (Exception e) {
            cipher = Cipher.getInstance("AES/GCM/NoPadding");
        }

        cipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec(aesKey, "AES"),
                new IvParameterSpec(aesIv));
        try {
            // GCM decryption expects the tag appended after the ciphertext, the reverse of the
            // split done when encrypting.
            byte[] combined = new byte[encrypted.length + gcmTag.length];
            System.arraycopy(encrypted, 0, combined, 0, encrypted.length);
            System.arraycopy(gcmTag, 0, combined, encrypted.length, gcmTag.length);
            decryptedData = cipher.doFinal(combined);
            return decryptedData;
        } catch (Exception e) {
            return null;
        }
    }

    public byte[] generateKeyPair() {
        // 32 random bytes read as unsigned give a private exponent below 2^256.
        byte[] bytes = new byte[32];
        fillRandom(bytes);
        privateKey = new BigInteger(1, bytes);
        publicKey = generator.modPow(privateKey, modulus);
        clientPublicKey = publicKey.toByteArray();
        if (clientPublicKey.length == 257)
            clientPublicKey = Arrays.copyOfRange(clientPublicKey, 1, 257);
        return clientPublicKey;
    }
}
