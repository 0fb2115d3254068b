// Stand-in for an AirPlay-family receiver on this machine, for AirPlayCastSession: an Apple TV (_airplay._tcp,
// TXT model "AppleTV3,2"), or one of the app's own receivers on a TV (_tubiohttp._tcp, _tubiofiretv._tcp). It
// advertises itself by mDNS (JmDNS) on 127.0.0.1, where the app browses when the system property
// tubio.mdns.address is 127.0.0.1, and answers the HTTP requests of the AirPlay video protocol, keeping the
// playback state they set: /server-info, /play (URL and start position), /rate, /scrub, /playback-info (position
// and duration; the media's duration, which a stand-in can't read, is given), /stop, /photo, /subtitle.
// Given a PIN it demands pairing as an Apple TV does: requests are refused (403) until a client has run the PIN
// pairing (/pair-pin-start, the three /pair-setup-pin steps of SRP-6a, 2048-bit group, SHA-1, with the PIN as
// password, then the long-term Ed25519 key exchange under AES-GCM) and /pair-verify (Curve25519 exchange, Ed25519
// signatures under AES-CTR). It records every request.
package devices;

import com.dd.plist.BinaryPropertyListWriter;
import com.dd.plist.NSData;
import com.dd.plist.NSDictionary;
import com.dd.plist.NSNumber;
import com.dd.plist.NSObject;
import com.dd.plist.PropertyListParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.math.BigInteger;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;
import javax.jmdns.JmDNS;
import javax.jmdns.ServiceInfo;

import org.bouncycastle.crypto.params.Ed25519PrivateKeyParameters;
import org.bouncycastle.crypto.params.Ed25519PublicKeyParameters;
import org.bouncycastle.crypto.signers.Ed25519Signer;
import org.bouncycastle.jce.provider.BouncyCastleProvider;
import org.bouncycastle.math.ec.rfc7748.X25519;

public class AirPlayReceiver {

    public static final String AIRPLAY = "_airplay._tcp.local.";
    public static final String TUBIO_HTTP = "_tubiohttp._tcp.local.";
    public static final String TUBIO_FIRE_TV = "_tubiofiretv._tcp.local.";

    private static final BigInteger N = new BigInteger("AC6BDB41324A9A9BF166DE5E1389582FAF72B6651987EE07FC3192943DB56050A37329CB"
        + "B4A099ED8193E0757767A13DD52312AB4B03310DCD7F48A9DA04FD50E8083969EDB767B0CF6095179A163AB3661A05FBD5FAAAE82918A9962F"
        + "0B93B855F97993EC975EEAA80D740ADBF4FF747359D041D5C33EA71D281E446B14773BCA97B43A23FB801676BD207A436C6481F1D2B9078717"
        + "461A5B9D32E688F87748544523B524B0D57D5EA77A2775D2ECFA032CFBDBF52FB3786160279004E57AE6AF874E7303CE53299CCC041C7BC308"
        + "D82A5698F3A8D0C38271AE35F8E9DBFBB694B5C803D89F7AE435DE236D525F54759B65E372FCD68EF20FA7111F9E4AFF73", 16);
    private static final BigInteger G = BigInteger.valueOf(2);

    private final String serviceType;
    private final String name;
    private final String pin;
    private final Map<String, String> txt = new LinkedHashMap<>();
    private final List<DeviceRequest> requests = new ArrayList<>();
    private final SecureRandom random = new SecureRandom();
    private final Ed25519PrivateKeyParameters longTermKey;
    private final Set<String> pairedClients = new HashSet<>();
    private HttpServer server;
    private JmDNS jmdns;

    // playback
    private String url;
    private NSDictionary lastPlay;
    private byte[] photo;
    private float rate;
    private long durationMs;
    private long positionMs;
    private long playingSince;
    private int playbackInfoFailures;

    // pairing
    private boolean verified;
    private String user;
    private byte[] salt;
    private BigInteger verifier;
    private BigInteger serverPrivate;
    private byte[] serverPublic;
    private byte[] sessionKey;
    private byte[] setupKey;
    private byte[] setupIv;
    private byte[] clientCurvePublic;
    private byte[] serverCurvePublic;
    private byte[] clientLongTermKey;
    private byte[] verifyKey;
    private byte[] verifyIv;

    /**
     * serviceType is AIRPLAY, TUBIO_HTTP or TUBIO_FIRE_TV; pin, when not null, makes the receiver demand pairing
     * with it. The duration is what /playback-info reports for any media played.
     */
    public AirPlayReceiver(String serviceType, String name, String pin, long durationSeconds) {
        this.serviceType = serviceType;
        this.name = name;
        this.pin = pin;
        this.durationMs = durationSeconds * 1000;
        this.verified = pin == null;
        // The long-term key follows from the name, so a receiver started again keeps the key a client stored.
        this.longTermKey = new Ed25519PrivateKeyParameters(sha("SHA-256", ("stand-in " + name).getBytes(StandardCharsets.UTF_8)), 0);
        byte[] id = sha("SHA-256", name.getBytes(StandardCharsets.UTF_8));
        txt.put("deviceid", String.format("%02X:%02X:%02X:%02X:%02X:%02X", id[0] & 0xFE, id[1], id[2], id[3], id[4], id[5]));
        txt.put("features", "0x5A7FFFF7,0x1E");
        txt.put("model", serviceType.equals(AIRPLAY) ? "AppleTV3,2" : "TubioReceiver");
        txt.put("srcvers", "220.68");
        txt.put("osvers", "14.0");
    }

    /** Sets the duration /playback-info reports, in seconds with decimals, e.g. 120.5. */
    public synchronized AirPlayReceiver setDuration(double seconds) {
        durationMs = Math.round(seconds * 1000);
        return this;
    }

    /** Makes the next n /playback-info requests fail with status 500, as a busy receiver's may. */
    public synchronized AirPlayReceiver failPlaybackInfo(int n) {
        playbackInfoFailures = n;
        return this;
    }

    /** Sets (before start) a TXT property of the advertisement, e.g. model or osvers; null leaves it out. */
    public AirPlayReceiver setTxt(String key, String value) {
        if (value == null) {
            txt.remove(key);
        } else {
            txt.put(key, value);
        }
        return this;
    }

    /**
     * Starts the HTTP server and advertises it by mDNS on mdnsAddress (null: 127.0.0.1); returns the HTTP port.
     */
    public synchronized int start(String mdnsAddress) throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", this::handle);
        server.start();
        int port = server.getAddress().getPort();
        jmdns = JmDNS.create(InetAddress.getByName(mdnsAddress != null ? mdnsAddress : "127.0.0.1"), "standin-" + port);
        jmdns.registerService(ServiceInfo.create(serviceType, name, port, 0, 0, txt));
        return port;
    }

    public int start() throws IOException {
        return start(null);
    }

    public void stop() {
        try {
            jmdns.unregisterAllServices();
            jmdns.close();
        } catch (IOException ignored) {
        }
        server.stop(0);
    }

    public synchronized List<DeviceRequest> requests() {
        return new ArrayList<>(requests);
    }

    /** The URL being played (Content-Location of the last /play), null when stopped. */
    public synchronized String url() {
        return url;
    }

    /** The last /play body: Content-Location, Start-Position, and Headers, Title, Mime where sent. */
    public synchronized NSDictionary lastPlay() {
        return lastPlay;
    }

    public synchronized byte[] photo() {
        return photo;
    }

    /** 1 while playing, 0 when paused or stopped. */
    public synchronized float rate() {
        return rate;
    }

    public synchronized long positionMs() {
        return playingSince == 0 ? positionMs : Math.min(positionMs + System.currentTimeMillis() - playingSince, durationMs);
    }

    /** Whether a client has paired and verified (always true without a PIN). */
    public synchronized boolean verified() {
        return verified;
    }

    private void handle(HttpExchange exchange) throws IOException {
        DeviceRequest request = DeviceRequest.read(exchange);
        int status = 200;
        String type = null;
        byte[] body = new byte[0];
        synchronized (this) {
            requests.add(request);
            String path = request.path();
            try {
                if (path.equals("/pair-pin-start") && pin != null) {
                    System.out.println(name + ": pairing PIN " + pin);
                } else if (path.equals("/pair-setup-pin") && pin != null) {
                    type = "application/x-apple-binary-plist";
                    body = pairSetup((NSDictionary) PropertyListParser.parse(request.body));
                    if (body == null) {
                        status = 470;
                        body = new byte[0];
                    }
                } else if (path.equals("/pair-verify") && pin != null) {
                    type = "application/octet-stream";
                    body = pairVerify(request.body);
                    if (body == null) {
                        status = 470;
                        body = new byte[0];
                    }
                } else if (!verified) {
                    status = 403;
                } else if (path.equals("/server-info")) {
                    NSDictionary info = new NSDictionary();
                    info.put("deviceid", txt.get("deviceid"));
                    info.put("features", 0x5A7FFFF7);
                    info.put("model", txt.get("model"));
                    info.put("protovers", "1.0");
                    info.put("srcvers", txt.get("srcvers"));
                    info.put("osBuildVersion", txt.get("osvers"));
                    type = "text/x-apple-plist+xml";
                    body = info.toXMLPropertyList().getBytes(StandardCharsets.UTF_8);
                } else if (path.equals("/play") && request.method.equals("POST")) {
                    lastPlay = parsePlay(request);
                    url = lastPlay.objectForKey("Content-Location").toJavaObject().toString();
                    NSObject start = lastPlay.objectForKey("Start-Position");
                    positionMs = start instanceof NSNumber ? Math.round(((NSNumber) start).doubleValue() * 1000) : 0;
                    photo = null;
                    rate = 1;
                    playingSince = System.currentTimeMillis();
                } else if (path.equals("/rate")) {
                    positionMs = positionMs();
                    rate = url != null ? Float.parseFloat(request.query().get("value")) : 0;
                    playingSince = rate != 0 && url != null ? System.currentTimeMillis() : 0;
                } else if (path.equals("/scrub")) {
                    if (request.method.equals("POST")) {
                        positionMs = Math.min(Math.round(Double.parseDouble(request.query().get("position")) * 1000), durationMs);
                        playingSince = playingSince != 0 ? System.currentTimeMillis() : 0;
                    }
                    type = "text/parameters";
                    body = String.format(Locale.ROOT, "duration: %f\nposition: %f", url == null ? 0 : durationMs / 1000.0,
                        positionMs() / 1000.0).getBytes(StandardCharsets.US_ASCII);
                } else if (path.equals("/playback-info") && playbackInfoFailures > 0) {
                    playbackInfoFailures--;
                    status = 500;
                } else if (path.equals("/playback-info")) {
                    NSDictionary info = new NSDictionary();
                    if (url != null) {
                        info.put("duration", durationMs / 1000.0);
                        info.put("position", positionMs() / 1000.0);
                        info.put("rate", (double) rate);
                        info.put("readyToPlay", true);
                        info.put("playbackBufferEmpty", false);
                        info.put("playbackBufferFull", true);
                        info.put("playbackLikelyToKeepUp", true);
                    } else {
                        info.put("readyToPlay", false);
                    }
                    type = "application/x-apple-binary-plist";
                    body = BinaryPropertyListWriter.writeToArray(info);
                } else if (path.equals("/stop")) {
                    url = null;
                    photo = null;
                    rate = 0;
                    positionMs = 0;
                    playingSince = 0;
                } else if (path.equals("/photo") && request.method.equals("PUT")) {
                    photo = request.body;
                } else if (path.equals("/subtitle") && request.method.equals("POST")) {
                    if (request.body.length > 0) {
                        PropertyListParser.parse(request.body);
                    }
                } else {
                    status = 404;
                }
            } catch (Exception e) {
                status = 400;
                type = null;
                body = new byte[0];
            }
        }
        DeviceRequest.reply(exchange, status, type, body);
    }

    /** A /play body: a binary plist, or "Name: value" lines (text/parameters) as older clients send it. */
    private static NSDictionary parsePlay(DeviceRequest request) throws Exception {
        String type = request.header("Content-Type");
        if (type != null && type.startsWith("text/parameters")) {
            NSDictionary play = new NSDictionary();
            for (String line : new String(request.body, StandardCharsets.UTF_8).split("\r?\n")) {
                int colon = line.indexOf(':');
                if (colon > 0) {
                    String key = line.substring(0, colon).trim();
                    String value = line.substring(colon + 1).trim();
                    play.put(key, key.equals("Start-Position") ? (Object) Double.parseDouble(value) : value);
                }
            }
            return play;
        }
        return (NSDictionary) PropertyListParser.parse(request.body);
    }

    /** One /pair-setup-pin step; the reply plist, or null when the step fails (wrong PIN, out of order). */
    private byte[] pairSetup(NSDictionary body) throws Exception {
        if ("pin".equals(string(body, "method")) && body.objectForKey("user") != null) {
            // step 1: the salt and server key for the user named
            user = string(body, "user");
            salt = new byte[16];
            random.nextBytes(salt);
            MessageDigest sha1 = MessageDigest.getInstance("SHA-1");
            sha1.update(user.getBytes(StandardCharsets.UTF_8));
            sha1.update((byte) ':');
            byte[] passwordHash = sha1.digest(pin.getBytes(StandardCharsets.UTF_8));
            sha1.update(salt);
            BigInteger x = new BigInteger(1, sha1.digest(passwordHash));
            verifier = G.modPow(x, N);
            byte[] secret = new byte[32];
            random.nextBytes(secret);
            serverPrivate = new BigInteger(1, secret);
            serverPublic = unsigned(multiplier().multiply(verifier).add(G.modPow(serverPrivate, N)).mod(N));
            sessionKey = null;
            NSDictionary reply = new NSDictionary();
            reply.put("pk", new NSData(serverPublic));
            reply.put("salt", new NSData(salt));
            return BinaryPropertyListWriter.writeToArray(reply);
        }
        if (body.objectForKey("proof") != null && body.objectForKey("pk") != null && verifier != null) {
            // step 2: check the client's proof, which only the right PIN gives, and prove the server's
            byte[] clientPublic = ((NSData) body.objectForKey("pk")).bytes();
            byte[] clientProof = ((NSData) body.objectForKey("proof")).bytes();
            MessageDigest sha1 = MessageDigest.getInstance("SHA-1");
            sha1.update(clientPublic);
            BigInteger u = new BigInteger(1, sha1.digest(serverPublic));
            BigInteger a = new BigInteger(1, clientPublic);
            byte[] shared = unsigned(a.multiply(verifier.modPow(u, N)).mod(N).modPow(serverPrivate, N));
            sha1.update(shared);
            byte[] key1 = sha1.digest(new byte[] {0, 0, 0, 0});
            sha1.update(shared);
            byte[] key2 = sha1.digest(new byte[] {0, 0, 0, 1});
            byte[] key = concat(key1, key2);
            byte[] hashN = sha1.digest(unsigned(N));
            byte[] hashG = sha1.digest(new byte[] {2});
            for (int i = 0; i < hashN.length; i++) {
                hashN[i] ^= hashG[i];
            }
            byte[] hashUser = sha1.digest(user.getBytes(StandardCharsets.UTF_8));
            for (byte[] part : new byte[][] {hashN, hashUser, salt, clientPublic, serverPublic, key}) {
                sha1.update(part);
            }
            if (!MessageDigest.isEqual(sha1.digest(), clientProof)) {
                verifier = null;
                return null;
            }
            sessionKey = key;
            verifier = null;
            sha1.update(clientPublic);
            sha1.update(clientProof);
            NSDictionary reply = new NSDictionary();
            reply.put("proof", new NSData(sha1.digest(key)));
            return BinaryPropertyListWriter.writeToArray(reply);
        }
        if (body.objectForKey("epk") != null && body.objectForKey("authTag") != null && sessionKey != null) {
            // step 3: take the client's long-term public key and give ours, both under AES-GCM
            setupKey = Arrays.copyOf(sha("SHA-512", concat("Pair-Setup-AES-Key".getBytes(StandardCharsets.US_ASCII), sessionKey)), 16);
            setupIv = Arrays.copyOf(sha("SHA-512", concat("Pair-Setup-AES-IV".getBytes(StandardCharsets.US_ASCII), sessionKey)), 16);
            setupIv[15]++;
            Cipher gcm = Cipher.getInstance("AES/GCM/NoPadding", new BouncyCastleProvider());
            gcm.init(Cipher.DECRYPT_MODE, new SecretKeySpec(setupKey, "AES"), new IvParameterSpec(setupIv));
            byte[] clientKey;
            try {
                clientKey = gcm.doFinal(concat(((NSData) body.objectForKey("epk")).bytes(), ((NSData) body.objectForKey("authTag")).bytes()));
            } catch (GeneralSecurityException e) {
                return null;
            }
            pairedClients.add(hex(clientKey));
            sessionKey = null;
            setupIv[15]++;
            gcm.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(setupKey, "AES"), new IvParameterSpec(setupIv));
            byte[] sealed = gcm.doFinal(longTermKey.generatePublicKey().getEncoded());
            NSDictionary reply = new NSDictionary();
            reply.put("epk", new NSData(Arrays.copyOf(sealed, sealed.length - 16)));
            reply.put("authTag", new NSData(Arrays.copyOfRange(sealed, sealed.length - 16, sealed.length)));
            return BinaryPropertyListWriter.writeToArray(reply);
        }
        return null;
    }

    /** One /pair-verify step; the reply, or null when the client is unknown or its signature is wrong. */
    private byte[] pairVerify(byte[] body) throws Exception {
        if (body.length == 68 && body[0] == 1) {
            // step 1: a fresh Curve25519 key, and our signature of both keys, under AES-CTR
            clientCurvePublic = Arrays.copyOfRange(body, 4, 36);
            clientLongTermKey = Arrays.copyOfRange(body, 36, 68);
            if (!pairedClients.contains(hex(clientLongTermKey))) {
                return null;
            }
            byte[] curvePrivate = new byte[X25519.SCALAR_SIZE];
            X25519.generatePrivateKey(random, curvePrivate);
            serverCurvePublic = new byte[X25519.POINT_SIZE];
            X25519.generatePublicKey(curvePrivate, 0, serverCurvePublic, 0);
            byte[] shared = new byte[X25519.POINT_SIZE];
            X25519.scalarMult(curvePrivate, 0, clientCurvePublic, 0, shared, 0);
            verifyKey = Arrays.copyOf(sha("SHA-512", concat("Pair-Verify-AES-Key".getBytes(StandardCharsets.US_ASCII), shared)), 16);
            verifyIv = Arrays.copyOf(sha("SHA-512", concat("Pair-Verify-AES-IV".getBytes(StandardCharsets.US_ASCII), shared)), 16);
            Ed25519Signer signer = new Ed25519Signer();
            signer.init(true, longTermKey);
            byte[] signed = concat(serverCurvePublic, clientCurvePublic);
            signer.update(signed, 0, signed.length);
            Cipher ctr = Cipher.getInstance("AES/CTR/NoPadding");
            ctr.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(verifyKey, "AES"), new IvParameterSpec(verifyIv));
            return concat(serverCurvePublic, ctr.doFinal(signer.generateSignature()));
        }
        if (body.length == 68 && body[0] == 0 && verifyKey != null) {
            // step 2: the client's signature of both keys, its counter 4 blocks on from ours
            ByteBuffer iv = ByteBuffer.wrap(verifyIv.clone());
            iv.putLong(8, iv.getLong(8) + 4);
            Cipher ctr = Cipher.getInstance("AES/CTR/NoPadding");
            ctr.init(Cipher.DECRYPT_MODE, new SecretKeySpec(verifyKey, "AES"), new IvParameterSpec(iv.array()));
            byte[] signature = ctr.doFinal(Arrays.copyOfRange(body, 4, 68));
            Ed25519Signer verifier = new Ed25519Signer();
            verifier.init(false, new Ed25519PublicKeyParameters(clientLongTermKey, 0));
            byte[] signed = concat(clientCurvePublic, serverCurvePublic);
            verifier.update(signed, 0, signed.length);
            verifyKey = null;
            if (!verifier.verifySignature(signature)) {
                return null;
            }
            verified = true;
            return new byte[0];
        }
        return null;
    }

    private static BigInteger multiplier() {
        byte[] paddedG = new byte[256];
        paddedG[255] = 2;
        return new BigInteger(1, sha("SHA-1", concat(unsigned(N), paddedG)));
    }

    /** A number's bytes without the sign byte, as the client writes them. */
    private static byte[] unsigned(BigInteger value) {
        byte[] bytes = value.toByteArray();
        return bytes.length == 257 ? Arrays.copyOfRange(bytes, 1, 257) : bytes;
    }

    private static String string(NSDictionary dict, String key) {
        NSObject value = dict.objectForKey(key);
        return value == null ? null : value.toJavaObject().toString();
    }

    private static byte[] sha(String algorithm, byte[] data) {
        try {
            return MessageDigest.getInstance(algorithm).digest(data);
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException(e);
        }
    }

    private static byte[] concat(byte[] a, byte[] b) {
        byte[] bytes = Arrays.copyOf(a, a.length + b.length);
        System.arraycopy(b, 0, bytes, a.length, b.length);
        return bytes;
    }

    private static String hex(byte[] bytes) {
        return new BigInteger(1, bytes).toString(16);
    }

    /** Starts a receiver: args kind (airplay, tubiohttp or tubiofiretv), name, PIN (optional: pairing demanded). */
    public static void main(String[] args) throws Exception {
        String kind = args.length > 0 ? args[0] : "airplay";
        AirPlayReceiver receiver = new AirPlayReceiver("_" + kind + "._tcp.local.", args.length > 1 ? args[1] : "Stand-in " + kind,
            args.length > 2 ? args[2] : null, 600);
        int port = receiver.start();
        System.out.println(kind + " receiver on http://127.0.0.1:" + port + "/, advertised by mDNS on 127.0.0.1; run the app with "
            + "-Dtubio.mdns.address=127.0.0.1");
    }
}
