package com.beldalor.parser.obj;

import java.util.Map;

/**
 * One format of a page's video as the page-info parser found it: a direct media URL, or a
 * manifest (HLS playlist) URL, with its size when the page gives one (0 when it does not) and the
 * headers a player must send with it.
 */
public class VideoFormat {
    private final String url;
    private final String manifestUrl;
    private final String format;
    private final int width;
    private final int height;
    private final Map<String, String> httpHeaders;

    public VideoFormat(String url, String manifestUrl, String format, int width, int height, Map<String, String> httpHeaders) {
        this.url = url;
        this.manifestUrl = manifestUrl;
        this.format = format;
        this.width = width;
        this.height = height;
        this.httpHeaders = httpHeaders;
    }

    public String getUrl() {
        return url;
    }

    public String getManifestUrl() {
        return manifestUrl;
    }

    public String getFormat() {
        return format;
    }

    public int getWidth() {
        return width;
    }

    public int getHeight() {
        return height;
    }

    public Map<String, String> getHttpHeaders() {
        return httpHeaders;
    }
}
