package com.beldalor.tubio;

import android.content.Context;
import android.util.AttributeSet;
import android.webkit.WebBackForwardList;
import android.widget.FrameLayout;

/**
 * TubioWebView's base view: a FrameLayout that the browser layout (R.layout.webview, a merge of
 * the web view container and the loading indicator) is inflated into, and the browser calls that
 * every web view implementation gives.
 */
public abstract class AbstractTubioWebView extends FrameLayout {

    public AbstractTubioWebView(Context context) {
        super(context);
    }

    public AbstractTubioWebView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public abstract void setAdblockEnabled(boolean enabled);

    public abstract WebBackForwardList getNavigationHistory();

    public abstract String getTitle();

    public abstract String getUrl();

    public abstract String getOriginalUrl();

    public abstract String getSource();

    public abstract void setSource(String value);

    public abstract String getLastYouTubeSubtitleBaseUrl();

    public abstract void setShouldIntercept(boolean enabled);

    public abstract void setUserAgentString(String userAgent);
}
