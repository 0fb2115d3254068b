package com.beldalor.tubio;

import android.webkit.ValueCallback;

public final class PlayerResultCallback
    implements ValueCallback
{

    public PlayerResultCallback() { }

    /**
     * Casts the script result to String and hands it to TubioWebViewClient.setSignatureTimestamp.
     */
    @Override
    public final void onReceiveValue(Object value)
    {
        TubioWebView.TubioWebViewClient.setSignatureTimestamp((String)value);
    }
}
