package com.beldalor.tubio;

import android.webkit.ValueCallback;

public final class PageResultCallback
    implements ValueCallback
{

    public PageResultCallback() { }

    /**
     * Casts the script result to String and hands it to TubioWebViewClient.setVisitorId.
     */
    @Override
    public final void onReceiveValue(Object value)
    {
        TubioWebView.TubioWebViewClient.setVisitorId((String)value);
    }
}
