package com.beldalor.parser.obj;

import java.util.List;
import java.util.Map;

/**
 * What the page-info parser found on a web page: its formats, or a single media URL with its
 * extension, the page the video belongs to, and the duration in seconds (0 when unknown).
 */
public class VideoInfo {
    private final String webpageUrl;
    private final List<VideoFormat> formats;
    private final String url;
    private final String ext;
    private final int height;
    private final long duration;
    private final Map<String, String> httpHeaders;

    public VideoInfo(String webpageUrl, List<VideoFormat> formats, String url, String ext, int height, long duration, Map<String, String> httpHeaders) {
        this.webpageUrl = webpageUrl;
        this.formats = formats;
        this.url = url;
        this.ext = ext;
        this.height = height;
        this.duration = duration;
        this.httpHeaders = httpHeaders;
    }

    public String getWebpageUrl() {
        return webpageUrl;
    }

    public List<VideoFormat> getFormats() {
        return formats;
    }

    public String getUrl() {
        return url;
    }

    public String getExt() {
        return ext;
    }

    public int getHeight() {
        return height;
    }

    public long getDuration() {
        return duration;
    }

    public Map<String, String> getHttpHeaders() {
        return httpHeaders;
    }
}
