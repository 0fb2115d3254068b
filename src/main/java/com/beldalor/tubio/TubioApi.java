package com.beldalor.tubio;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;
import java.util.UUID;
import java.util.zip.GZIPOutputStream;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.Mac;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import json.JsonArray;
import json.JsonException;
import json.JsonObject;

import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.AbstractHttpEntity;
import org.apache.http.entity.ByteArrayEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;

/**
 * Builds, encrypts, signs and posts the video page data. All members are static. Both keys are
 * derived from SECRET, so changing it changes both. The system property "tubio.api.url" points the
 * endpoint at another server (for example one on this machine).
 */
public abstract class TubioApi {
    public static String ENDPOINT_URL = System.getProperty("tubio.api.url", "H+/XROMeo5eqti1gZhA/HJovNwQ5oe4GANh8vT8lpqHDiYxkYyYmUqH7rNrz7Y2Fwx1RxEZ7p9s=");
    public static String SECRET = "jcvMrT0gpY+Mj6zBJu4Ejl3MHqeRccVeubZ18uYrGwbZDydznpvufHa9aEmAD+DJqiCXVtVdZ/G4BxEalWVj4F==";

    /**
     * URL-safe alphabet with no '=' padding. A 16-byte IV becomes 22 characters and needs the URL
     * decoder to read back.
     */
    private static String base64UrlEncode(byte[] data) {
        return Base64.getUrlEncoder().withoutPadding().encodeToString(data);
    }

    /**
     * Reverses encryptAes. Both arguments are URL-safe Base64 and the key is SHA-256 of SECRET.
     * Any failure (bad Base64, wrong IV length, bad padding) returns null instead of throwing.
     */
    public static String decryptAes(String payloadB64, String ivB64) {
        try {
            // A 32-byte SHA-256 digest gives AES-256.
            byte[] keyBytes = sha256(SECRET);
            byte[] iv = Base64.getUrlDecoder().decode(ivB64);
            byte[] ciphertext = Base64.getUrlDecoder().decode(payloadB64);

            Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
            SecretKeySpec key = new SecretKeySpec(keyBytes, "AES");
            // The IV must decode to exactly 16 bytes, or init throws and the caller gets null.
            cipher.init(Cipher.DECRYPT_MODE, key, new IvParameterSpec(iv));

            byte[] plain = cipher.doFinal(ciphertext);
            return new String(plain, "UTF-8");
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Key derivation must match decryptAes, and iv must be 16 bytes. PKCS5 pads up to the next
     * 16-byte block: 100 bytes give 112, and 112 give 128.
     */
    private static byte[] encryptAes(byte[] plaintext, byte[] iv) throws InvalidAlgorithmParameterException, InvalidKeyException, NoSuchAlgorithmException, BadPaddingException, IllegalBlockSizeException, NoSuchPaddingException {
        byte[] keyBytes = sha256(SECRET);

        Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
        SecretKeySpec key = new SecretKeySpec(keyBytes, "AES");
        cipher.init(Cipher.ENCRYPT_MODE, key, new IvParameterSpec(iv));

        return cipher.doFinal(plaintext);
    }

    /**
     * Backslashes must be doubled first, or the backslashes added before quotes would be doubled
     * too. Carriage returns are dropped, not escaped.
     */
    private static String escapeJson(String value) {
        return value.replace("\\", "\\\\").replace("\"", "\\\"").replace("\n", "\\n").replace("\r", "");
    }

    /**
     * Bodies under 256 bytes are sent unchanged. Larger ones are gzipped and the entity is tagged
     * with gzip content encoding.
     */
    private static AbstractHttpEntity buildRequestEntity(byte[] body) throws IOException {
        if (body.length < 256) {
            return new ByteArrayEntity(body);
        }
        ByteArrayOutputStream os = new ByteArrayOutputStream();
        OutputStream gz = new GZIPOutputStream(os);
        gz.write(body);
        // close() writes the gzip trailer, so the buffer must be read only after it.
        gz.close();
        AbstractHttpEntity entity = new ByteArrayEntity(os.toByteArray());
        entity.setContentEncoding("gzip");
        return entity;
    }

    /**
     * Returns a message only when playabilityStatus.status is LOGIN_REQUIRED. Unparsable JSON, a
     * missing status or any other status gives null.
     */
    private static String extractLoginError(String playerResponse)
    {
        JsonObject root = null;
        try
        {
            root = new JsonObject(playerResponse);
        }
        catch (JsonException e)
        {
        }

        if (root == null)
            return null;

        JsonObject playabilityStatus = root.optObject("playabilityStatus");
        if (playabilityStatus == null)
            return null;

        String status = playabilityStatus.optString("status", "");
        if (!"LOGIN_REQUIRED".equals(status))
            return null;

        String reason = playabilityStatus.optString("reason", null);

        // A missing level in this chain throws NullPointerException into the catch below, leaving
        // just the reason.
        try
        {
            JsonObject errorScreen = playabilityStatus.optObject("errorScreen");
            JsonObject renderer = errorScreen.optObject("playerErrorMessageRenderer");
            JsonObject subreason = renderer.optObject("subreason");
            JsonArray runs = subreason.optArray("runs");

            if ((runs != null) && (runs.length() > 0))
            {
                StringBuilder text = new StringBuilder();
                for (int idx = 0; idx < runs.length(); ++idx)
                {
                    JsonObject run = runs.objectAt(idx);
                    String textValue = run.optString("text", "");
                    text.append(textValue);
                }

                if (text.length() > 0)
                    return reason != null ? reason + ". " + text.toString() : text.toString();
            }
        }
        catch (Exception e)
        {
        }

        return reason == null ? "Sign in required to continue" : reason;
    }

    /**
     * Joins name=value pairs with '&' in list order, using UTF-8 form encoding, where a space
     * becomes '+'. Elements must be NameValuePair or the cast throws.
     */
    private static String encodeForm(List params) throws UnsupportedEncodingException {
        StringBuilder sb = new StringBuilder();
        boolean first = true;
        for (Object param : params) {
            NameValuePair pair = (NameValuePair) param;
            if (!first) {
                sb.append("&");
            }
            sb.append(URLEncoder.encode(pair.getName(), "UTF-8"));
            sb.append("=");
            sb.append(URLEncoder.encode(pair.getValue(), "UTF-8"));
            first = false;
        }
        return sb.toString();
    }

    /**
     * The MAC covers the UTF-8 bytes of dataA followed directly by dataB, with no separator.
     */
    private static byte[] hmacSha256(byte[] keyBytes, String dataA, byte[] dataB) throws InvalidKeyException, NoSuchAlgorithmException {
        Mac mac = Mac.getInstance("HmacSHA256");
        mac.init(new SecretKeySpec(keyBytes, "HmacSHA256"));
        mac.update(dataA.getBytes(StandardCharsets.UTF_8));
        mac.update(dataB);
        return mac.doFinal();
    }

    private static byte[] randomBytes(int size) {
        byte[] out = new byte[size];
        new SecureRandom().nextBytes(out);
        return out;
    }

    /**
     * On a login-required response, posts the message to the UI thread and returns null without
     * sending. Otherwise the caller gets the raw HTTP response.
     */
    public static HttpResponse sendRequest(String videoId, String html, String playerResponse, long version, String proof) throws IOException, InvalidAlgorithmParameterException, InvalidKeyException, NoSuchAlgorithmException, BadPaddingException, IllegalBlockSizeException, NoSuchPaddingException {

        final String requestError = extractLoginError(playerResponse);
        if (requestError != null)
        {
            final BrowserActivity activity = BrowserActivity.instance();
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    activity.showErrorDialog(activity.getResources().getString(R.string.error_title), requestError);
                }
            });

            return null;
        }

        // Seconds since the epoch, not milliseconds.
        long ts = System.currentTimeMillis() / 1000L;
        String nonce = UUID.randomUUID().toString();

        // The JSON is built by hand, so every value must go through escapeJson to keep quotes from
        // ending the string.
        String plainJson = "{\"video_id\":\"" + escapeJson(videoId) + "\"," +
                "\"html\":\"" + escapeJson(html) + "\"," +
                "\"player_response\":\"" + escapeJson(playerResponse) + "\"}";

        // A fresh random IV for every request.
        byte[] iv = randomBytes(16);
        Charset charset = StandardCharsets.UTF_8;
        byte[] encrypted = encryptAes(plainJson.getBytes(charset), iv);
        String ivB64 = base64UrlEncode(iv);
        String dataB64 = base64UrlEncode(encrypted);

        // A null proof goes out as an empty string, so the signed context and the proof field
        // carry the same value.
        if (proof == null) proof = "";

        String platform = "tubio-android";
        // Order and '|' separators are part of the signature. With ts 1000, version 42 and an
        // empty proof, this gives "tubio-android|1000|<nonce>|<iv>|<data>|42|".
        String context = platform + "|" + ts + "|" + nonce + "|" + ivB64 + "|" + dataB64 + "|" + version + "|" + proof;

        // The "MAC|" prefix yields a key distinct from the AES key, even though both come from
        // SECRET.
        byte[] macKey = sha256("MAC|" + SECRET);
        byte[] sigRaw = hmacSha256(macKey, context, encrypted);
        String sigB64 = base64UrlEncode(sigRaw);

        // Every value in the signed context is also sent here as its own field.
        List params = new ArrayList();
        params.add(new BasicNameValuePair("platform", platform));
        params.add(new BasicNameValuePair("version", String.valueOf(version)));
        params.add(new BasicNameValuePair("proof", proof));
        params.add(new BasicNameValuePair("ts", String.valueOf(ts)));
        params.add(new BasicNameValuePair("nonce", nonce));
        params.add(new BasicNameValuePair("iv", ivB64));
        params.add(new BasicNameValuePair("data", dataB64));
        params.add(new BasicNameValuePair("sig", sigB64));

        String body = encodeForm(params);
        byte[] bodyBytes = body.getBytes(charset);

        HttpPost post = new HttpPost(ENDPOINT_URL);
        post.addHeader("Content-Type", "application/x-www-form-urlencoded");
        post.addHeader("Content-Encoding", "gzip");
        post.setEntity(buildRequestEntity(bodyBytes));

        // A new client for each request.
        DefaultHttpClient client = new DefaultHttpClient();
        return client.execute(post);
    }

    /**
     * Hashes the UTF-8 bytes and returns 32 bytes.
     */
    private static byte[] sha256(String input) throws NoSuchAlgorithmException {
        MessageDigest md = MessageDigest.getInstance("SHA-256");
        return md.digest(input.getBytes(StandardCharsets.UTF_8));
    }
}
