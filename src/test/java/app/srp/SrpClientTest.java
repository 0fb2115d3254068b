package app.srp;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.math.BigInteger;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import org.bouncycastle.crypto.agreement.srp.SRP6Server;
import org.bouncycastle.crypto.agreement.srp.SRP6VerifierGenerator;
import org.bouncycastle.crypto.digests.SHA1Digest;
import org.bouncycastle.util.BigIntegers;
import org.junit.Test;

import com.dd.plist.NSData;
import com.dd.plist.NSDictionary;

/** The pairing client against Bouncy Castle's SRP-6a server with the client's group and SHA-1. */
public class SrpClientTest {
    private static final BigInteger N = new BigInteger(1, crypto.HexUtil.decode("AC6BDB41324A9A9BF166DE5E1389582FAF72B6651987EE07FC3192943DB56050A37329CBB4A099ED8193E0757767A13DD52312AB4B03310DCD7F48A9DA04FD50E8083969EDB767B0CF6095179A163AB3661A05FBD5FAAAE82918A9962F0B93B855F97993EC975EEAA80D740ADBF4FF747359D041D5C33EA71D281E446B14773BCA97B43A23FB801676BD207A436C6481F1D2B9078717461A5B9D32E688F87748544523B524B0D57D5EA77A2775D2ECFA032CFBDBF52FB3786160279004E57AE6AF874E7303CE53299CCC041C7BC308D82A5698F3A8D0C38271AE35F8E9DBFBB694B5C803D89F7AE435DE236D525F54759B65E372FCD68EF20FA7111F9E4AFF73"));
    private static final BigInteger G = BigInteger.valueOf(2);

    private static byte[] sha1(byte[]... parts) throws Exception {
        MessageDigest md = MessageDigest.getInstance("SHA-1");
        for (byte[] p : parts) md.update(p);
        return md.digest();
    }

    @Test
    public void pairSetupAgreesWithAnSrp6Server() throws Exception {
        byte[] user = "AA:BB:CC:DD:EE:FF".getBytes(), pin = "1234".getBytes(), salt = new byte[16];
        new SecureRandom().nextBytes(salt);
        SRP6VerifierGenerator gen = new SRP6VerifierGenerator();
        gen.init(N, G, new SHA1Digest());
        SRP6Server server = new SRP6Server();
        server.init(N, G, gen.generateVerifier(salt, user, pin), new SHA1Digest(), new SecureRandom());
        byte[] b = BigIntegers.asUnsignedByteArray(256, server.generateServerCredentials());

        // u is hashed over A as sent; the server pads A, so take an A without a leading zero byte,
        // and one that gives u a top bit, whose byte form then has a sign byte to drop; the secret
        // too is taken without a leading zero byte, as its 256-byte form below
        SrpClient client = new SrpClient();
        byte[] a;
        BigInteger s;
        do {
            a = client.generateKeyPair();
            s = server.calculateSecret(new BigInteger(1, a));
        } while (a.length != 256 || sha1(a, b)[0] >= 0 || s.bitLength() <= 2040);

        byte[] proof = client.computeSharedSecret(b, user, salt, pin);
        assertEquals(s, new BigInteger(1, client.sharedSecret));
        assertArrayEquals(sha1(sha1(a, b), client.sharedSecret), proof);

        // Apple's session key and RFC 5054 proofs, computed from the server's secret
        byte[] sBytes = BigIntegers.asUnsignedByteArray(256, s);
        byte[] k = new byte[40];
        System.arraycopy(sha1(sBytes, new byte[]{0, 0, 0, 0}), 0, k, 0, 20);
        System.arraycopy(sha1(sBytes, new byte[]{0, 0, 0, 1}), 0, k, 20, 20);
        byte[] hn = sha1(BigIntegers.asUnsignedByteArray(N)), hg = sha1(new byte[]{2});
        for (int i = 0; i < hn.length; i++) hn[i] ^= hg[i];
        byte[] m1 = sha1(hn, sha1(user), salt, a, b, k);
        assertArrayEquals(m1, client.computeClientProof(user, salt, a, b));
        assertArrayEquals(sha1(a, m1, k), client.computeServerProof());

        // the receiver decrypts epk/authTag with the key and IV it derives from its own K
        NSDictionary dict = client.encryptPairSetupPayload();
        MessageDigest sha512 = MessageDigest.getInstance("SHA-512");
        sha512.update("Pair-Setup-AES-Key".getBytes());
        byte[] key = Arrays.copyOf(sha512.digest(k), 16);
        sha512.update("Pair-Setup-AES-IV".getBytes());
        byte[] iv = Arrays.copyOf(sha512.digest(k), 16);
        iv[15]++;
        Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
        cipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec(key, "AES"), new GCMParameterSpec(128, iv));
        byte[] epk = ((NSData) dict.objectForKey("epk")).bytes(), tag = ((NSData) dict.objectForKey("authTag")).bytes();
        byte[] sealed = Arrays.copyOf(epk, epk.length + tag.length);
        System.arraycopy(tag, 0, sealed, epk.length, tag.length);
        assertArrayEquals(SrpClient.authPayload, cipher.doFinal(sealed));
    }

    @Test
    public void rejectsServerValueThatIsAMultipleOfTheModulus() {
        SrpClient client = new SrpClient();
        client.generateKeyPair();
        assertNull(client.computeSharedSecret(BigIntegers.asUnsignedByteArray(256, N), "u".getBytes(), new byte[16], "p".getBytes()));
    }
}
