package com.beldalor.tubio;

import java.util.Comparator;

public final class ItemComparator
    implements Comparator
{

    public final VideoListDialogFragment owner;

    public ItemComparator(VideoListDialogFragment fragment)
    {
        owner = fragment;
    }

    /**
     * Casts both arguments to VideoInfo. The owner's compareVideos decides the order.
     */
    @Override
    public final int compare(Object left, Object right)
    {
        return VideoListDialogFragment.compareVideos(owner, (VideoInfo)left, (VideoInfo)right);
    }
}
