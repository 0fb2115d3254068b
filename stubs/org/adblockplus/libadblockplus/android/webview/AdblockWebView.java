// Stand-in for Adblock Plus for Android's AdblockWebView (the library is served by no registry): a
// plain WebView that keeps what the calls set and blocks nothing itself.
package org.adblockplus.libadblockplus.android.webview;

import android.content.Context;
import android.webkit.WebView;

import org.adblockplus.libadblockplus.android.AdblockEngineProvider;
import org.adblockplus.libadblockplus.sitekey.SiteKeysConfiguration;

public class AdblockWebView extends WebView {

    private AdblockEngineProvider provider;
    private SiteKeysConfiguration siteKeysConfiguration;
    private boolean jsInIframes;

    public AdblockWebView(Context context) {
        super(context);
    }

    public void setProvider(AdblockEngineProvider provider) {
        this.provider = provider;
    }

    public void setSiteKeysConfiguration(SiteKeysConfiguration siteKeysConfiguration) {
        this.siteKeysConfiguration = siteKeysConfiguration;
    }

    public void enableJsInIframes(boolean enable) {
        jsInIframes = enable;
    }

    /** Lets go of the provider, then runs disposeCallback if there is one. */
    public void dispose(Runnable disposeCallback) {
        provider = null;
        siteKeysConfiguration = null;
        if (disposeCallback != null)
            disposeCallback.run();
    }
}
