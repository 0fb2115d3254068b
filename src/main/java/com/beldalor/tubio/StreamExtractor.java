package com.beldalor.tubio;

/**
 * The extraction patterns of the video-page resolution path (HlsExtractor). Their values are
 * hidden: BrowserActivity.initViews decodes each field in place, and the remote configuration's
 * "nsrx" section replaces them (HlsExtractor.updateRegexes). A field without a value stays null
 * and the step that needs it is skipped or fails.
 */
public class StreamExtractor {
    public static String secretA;
    public static String secretB;
    public static String secretC;
    /** Finds the HLS manifest URL in the watch page (group 1). */
    public static String manifestPatternA;
    /** Finds the HLS manifest URL in the player response (group 1). */
    public static String manifestPatternB;
    /** Finds the player script's path in the watch page (group 1). */
    public static String playerScriptRegex;
    /** Finds the name of the player script's n-parameter function (group 1). */
    public static String nFunctionRegex;
    /** Format (%s = the value pattern) of the regex that finds the n parameter in a manifest URL. */
    public static String replaceRegexFormat;
    /** Format (%s = the new value) of the text that replaces the n parameter in a manifest URL. */
    public static String replacementText;
    /** Format (%1$s = player script, %2$s = function name, %3$s = n value) of the script that computes the new n value. */
    public static String decodeScriptFormat;
}
