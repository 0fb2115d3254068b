package com.beldalor.tubio;

import android.view.View;

public final class AdapterClickListener
    implements View.OnClickListener
{

    public final VideoListAdapter adapter;
    public final VideoInfo item;

    public AdapterClickListener(VideoListAdapter adapter, VideoInfo videoentry)
    {
        this.adapter = adapter;
        item = videoentry;
    }

    /**
     * Forwards a row click to the adapter's listener with the entry captured when the row was
     * bound.
     */
    @Override
    public final void onClick(View view)
    {
        VideoListAdapter.dispatchClick(adapter, item, view);
    }
}
