package com.beldalor.tubio;

public final class ItemClickBridge
    implements com.beldalor.tubio.VideoListAdapter.OnItemClickListener
{

    public final VideoListDialogFragment owner;

    public ItemClickBridge(VideoListDialogFragment fragment)
    {
        owner = fragment;
    }

    /**
     * Hands the clicked video to the owning fragment through VideoListDialogFragment.selectVideo.
     */
    @Override
    public final void onItemClick(VideoInfo video)
    {
        VideoListDialogFragment.selectVideo(owner, video);
    }
}
