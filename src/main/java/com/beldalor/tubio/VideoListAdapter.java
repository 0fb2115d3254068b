package com.beldalor.tubio;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import java.util.List;

/**
 * Shows detected streams as rows. The list is kept by reference, so changes show only after the
 * adapter is notified.
 */
public class VideoListAdapter extends RecyclerView.Adapter {

    // Called when a video row is selected.
    public interface OnItemClickListener {
        void onItemClick(VideoInfo video);
    }

    static class ViewHolder extends RecyclerView.ViewHolder {
        ImageView thumbnail;
        TextView titleText;
        TextView detailText;

        ViewHolder(View itemView) {
            super(itemView);
            thumbnail = itemView.findViewById(R.id.video_thumbnail);
            titleText = itemView.findViewById(R.id.video_title);
            detailText = itemView.findViewById(R.id.video_details);
        }
    }

    private final Context context;
    private final List items;
    private final OnItemClickListener listener;

    public VideoListAdapter(Context context, List videos, OnItemClickListener itemClickListener) {
        this.context = context;
        this.items = videos;
        this.listener = itemClickListener;
    }

    /**
     * Static bridge for AdapterClickListener. The listener must be non-null.
     */
    public static void dispatchClick(VideoListAdapter adapter, VideoInfo video, View view) {
        adapter.listener.onItemClick(video);
    }

    public void bindItem(ViewHolder holder, int position) {
        VideoInfo entry = (VideoInfo) items.get(position);
        holder.titleText.setText(MediaTypes.fileNameFromUrl(entry.url));

        String details = "";

        // Live entries show "HLS". Otherwise name holds the MIME type, so "video/mp4" shows
        // "mp4".
        String type = entry.isLive ? "HLS" : MediaTypes.splitMimeType(entry.name, false);

        // Suspected
        if (entry.adClassification == VideoInfo.AdClassification.ELikelyAd)
        {
            details += context.getString(R.string.detected_suspected);
        }
        // Stream
        else if (entry.adClassification == VideoInfo.AdClassification.ENotAd)
        {
            details += entry.flagged ? context.getString(R.string.detected_stream)
                    : context.getString(R.string.detected_maybe_stream);
        }
        else if (entry.adClassification == VideoInfo.AdClassification.EAd)
        {
            details += context.getString(R.string.detected_ad);
        }

        // The separator is added even when no status text was set.
        details += " \u2022 " + type;

        // duration is in milliseconds and is formatted as seconds, so 125000 is passed as 125. A
        // live entry with -2 shows Live. Zero or other negative values add nothing.
        if (entry.duration > 0L)
        {
            details += " \u2022 " + BrowserActivity.formatTime(entry.duration / 1000L);
        }
        else if (entry.isLive && (entry.duration == -2L))
        {
            details += " \u2022 Live";
        }
        holder.detailText.setText(details);

        if (entry.adClassification == VideoInfo.AdClassification.ELikelyAd)
        {
            holder.thumbnail.setImageResource(R.drawable.bookmarks_thumbnail_3);
        }
        else if (entry.adClassification == VideoInfo.AdClassification.ENotAd)
        {
            holder.thumbnail.setImageResource(R.drawable.bookmarks_thumbnail);
        }
        else if (entry.adClassification == VideoInfo.AdClassification.EAd)
        {
            holder.thumbnail.setImageResource(R.drawable.bookmarks_thumbnail_2);
        }

        // A new listener on each bind, so the click reports the entry now at this position.
        holder.itemView.setOnClickListener(new AdapterClickListener(this, entry));
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // attachToRoot is false because RecyclerView attaches the row itself.
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.video_item, parent, false);
        return new ViewHolder(view);
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        bindItem((ViewHolder)holder, position);
    }
}
