package com.beldalor.tubio;

/**
 * The app server's endpoints. The server address is not in the app's plain text: it comes from
 * the system property "tubio.fetch.url" (for example http://127.0.0.1:8080/fetch); without it
 * fetchUrl is null and BrowserActivity.fetchRemoteConfig reads no configuration.
 */
public class Endpoints {
    public static String fetchUrl = System.getProperty("tubio.fetch.url");
}
