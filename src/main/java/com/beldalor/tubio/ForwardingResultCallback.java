package com.beldalor.tubio;

import android.webkit.ValueCallback;

public final class ForwardingResultCallback
    implements ValueCallback
{

    public final ValueCallback delegate;

    public ForwardingResultCallback(ValueCallback callback)
    {
        delegate = callback;
    }

    /**
     * Casts the result to String and passes it, with the wrapped callback, to
     * TubioWebViewClient.unwrapJsResult.
     */
    @Override
    public final void onReceiveValue(Object value)
    {
        TubioWebView.TubioWebViewClient.unwrapJsResult(delegate, (String)value);
    }
}
