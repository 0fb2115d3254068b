package com.beldalor.tubio;

/**
 * Mutable result holder. url and contentType may be null if probing fails early, and audioOnly
 * defaults to false.
 */
public class MediaInfo2 {
    public String url;          // original URL
    public String contentType;  // MIME type from HEAD or sniffing
    public boolean audioOnly;   // heuristic: is audio-only?
    public long durationMs;     // estimated duration in ms (-1 if unknown, -2 for live HLS)
}
