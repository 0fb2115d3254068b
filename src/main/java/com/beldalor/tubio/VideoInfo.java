/*
 * A serializable record of a detected video. URLs are compared after stripping the cpn query
 * parameter from googlevideo playback URLs, so repeat requests for the same stream match.
 */
package com.beldalor.tubio;

import java.util.Map;

public class VideoInfo implements java.io.Serializable {

    public enum AdClassification {
        EAd,
        ELikelyAd,
        ENotAd
    }

    public Map headers;
    public String url;
    public String id;
    public String name;
    public AdClassification adClassification;
    public boolean checked;
    public boolean flagged;
    public boolean isLive;
    public long timestamp;
    public long duration;

    private String stripCpnParam(String url) {

        // Only googlevideo playback URLs lose the parameter, and only in its "&cpn=" form. For
        // example, "...videoplayback?id=1&cpn=ab&x=2" becomes "...videoplayback?id=1&x=2".
        if (url.contains("googlevideo.com/videoplayback") && url.contains("&cpn=")) {
            return url.replaceAll("&cpn=[^&]*", "");
        }
        return url;
    }

    public boolean matchesUrl(String other) {

        // A null on either side never matches.
        return url != null && other != null && stripCpnParam(url).equals(stripCpnParam(other));
    }
}
