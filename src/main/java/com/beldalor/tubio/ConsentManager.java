package com.beldalor.tubio;

/**
 * Holds the script that CookieWebSession runs on a consent page to accept it. Its value is hidden
 * (BrowserActivity.initViews decodes it in place); without one, consent pages are left as they are.
 */
public class ConsentManager {
    public static String script;
}
