package com.beldalor.tubio;

import org.apache.http.HttpResponse;

/**
 * The signed request of the video-page resolution path: the page data goes, encrypted and signed,
 * to the app server (TubioApi.sendRequest). primaryKey and secondaryKey are hidden values that
 * BrowserActivity.initViews decodes in place; they start out null.
 */
public class CipherUtil {
    public static String primaryKey;
    public static String secondaryKey;

    /**
     * Sends the video id, its watch page and player response with the app version and proof.
     * Returns the server's response, or null when the player response asks for a sign-in.
     */
    public static HttpResponse signedRequest(String videoId, String html, String playerResponse, long version, String proof) throws Exception {
        return TubioApi.sendRequest(videoId, html, playerResponse, version, proof);
    }
}
