/*
 * Receives the outcome of a media inspection: either a populated MediaInfo2 or the failure.
 */
package com.beldalor.tubio;

public interface MediaInspectionCallback {
    void onResult(MediaInfo2 info);
    void onError(Exception e);
}
