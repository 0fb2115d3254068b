/*
 * Maps media sequence numbers to the segments of one HLS media playlist and, while the playlist is
 * live, reloads it on a background thread. A playlist that already has an end tag is indexed at
 * once; otherwise the thread fills it in and the constructor can wait for that first load. Each
 * reload re-indexes the segments and sets the next delay from the last segment's duration, halved
 * when the sequence did not move. getSegment blocks until the playlist covers the requested number
 * or has ended, and HlsSegmentStream also calls refresh directly while waiting for live segments.
 */
package app.hls;

import android.os.SystemClock;

import com.beldalor.tubio.BrowserActivity;
import com.google.android.exoplayer2.source.hls.playlist.HlsMasterPlaylist;
import com.google.android.exoplayer2.source.hls.playlist.HlsMediaPlaylist;
import com.google.android.exoplayer2.source.hls.playlist.HlsPlaylist;

import java.io.IOException;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/** Loads and periodically refreshes an HLS media playlist, indexing its segments by sequence number. */
class LivePlaylistTracker {
  /**
   * Concurrent map because the refresh thread writes it while readers call getSegment.
   */
  private final Map segmentMap;
  private String playlistUrl;
  /**
   * Starts at 0, so the first refresh fetches without waiting.
   */
  private int refreshDelayMs;
  /**
   * Cleared by stop, by a reload that ended, was empty or was a master playlist, and by a
   * NullPointerException in refresh; the refresh loop exits once it is false.
   */
  private volatile boolean running;
  private RefreshThread refreshThread;
  /**
   * Replaced whole on each successful reload; for a live start it stays null until the first load.
   */
  volatile HlsMediaPlaylist playlist;
  private Map requestHeaders;

  LivePlaylistTracker(HlsMediaPlaylist initialPlaylist, String playlistUrl, Map requestHeaders, boolean awaitLoad, long maxAwaitMs) {
    this.playlistUrl = playlistUrl;
    this.requestHeaders = requestHeaders;
    segmentMap = new ConcurrentHashMap();

    // Only a playlist with an end tag skips refreshing; a null or live playlist starts in running
    // mode.
    running = !(initialPlaylist != null && initialPlaylist.hasEndTag);

    if (!running) {
      playlist = initialPlaylist;
      indexSegments();
    }

    long expireTime = System.currentTimeMillis() + maxAwaitMs;
    refreshThread = new RefreshThread();
    // When not running, run() returns at once.
    refreshThread.start();

    if (awaitLoad) {
      // Polls every 80 ms until a playlist arrives, refreshing stops, or maxAwaitMs passes; on
      // timeout the thread is stopped and playlist stays null.
      do SystemClock.sleep(80);
      while (playlist == null && running && System.currentTimeMillis() < expireTime);
      if (playlist == null)
        stop();
    }
  }

  /**
   * Drops about skipSeconds seconds from the start, then keys the rest so the first kept segment
   * gets mediaSequence. With sequence 100 and 6 s segments, a skip of 10 drops two segments
   * (10-6=4, 4-6=-2), and the third becomes 100. Keys are overwritten on each refresh, never
   * removed.
   */
  private void indexSegments() {
    int skipSec = PlaylistFetcher.skipSeconds;
    long totalDuration = 0;
    for (int i = 0, skipped = 0; i < playlist.segments.size(); i++) {
      HlsMediaPlaylist.Segment segment = playlist.segments.get(i);
      if (skipSec > 0) {
        // durationUs / 1000000 is integer division, so a 6.9 s segment counts as 6 s here.
        skipSec -= Math.round(segment.durationUs / 1000000);
        skipped++;
      } else {
        segmentMap.put((int) playlist.mediaSequence + i - skipped, segment);
        totalDuration += segment.durationUs;
      }
    }

    // Reports the kept duration in milliseconds once the playlist has ended.
    if (playlist.hasEndTag)
      BrowserActivity.instance().updatePosition(Math.round(totalDuration / 1000), true);
  }

  protected void refresh() throws InterruptedException {
    try {
      // Sleeping first spaces reloads by the delay that the previous reload computed.
      Thread.sleep(refreshDelayMs);

      HlsPlaylist newPlaylist = PlaylistFetcher.fetchPlaylist(playlistUrl, requestHeaders, false);

      // A stop() that arrives during the fetch raises InterruptedException here and ends the
      // refresh loop.
      Thread.sleep(1);

      HlsMediaPlaylist newMediaPlaylist = null;
      boolean stagnant = false;

      if (newPlaylist != null && newPlaylist instanceof HlsMediaPlaylist) {
        newMediaPlaylist = (HlsMediaPlaylist) newPlaylist;
        // Stagnant means the reload did not move the media sequence, which halves the next delay.
        stagnant = playlist != null && playlist.mediaSequence == newMediaPlaylist.mediaSequence;
      }

      boolean continueRefreshing = true;

      if ((newMediaPlaylist != null && newMediaPlaylist.hasEndTag) || (newMediaPlaylist != null && newMediaPlaylist.segments.size() <= 0))
        continueRefreshing = false;
      if (newPlaylist != null && newPlaylist instanceof HlsMasterPlaylist)
        continueRefreshing = false;

      if (continueRefreshing) {
        if (newMediaPlaylist != null) {
          // A 6 s last segment gives a 6000 ms wait, or 3000 ms when stagnant.
          refreshDelayMs = (int) (newMediaPlaylist.segments.get(newMediaPlaylist.segments.size() - 1).durationUs / 1000.0 * (stagnant ? 0.5 : 1));
          if (refreshDelayMs < 0)
            refreshDelayMs = 2500;
        }
      }

      if (newMediaPlaylist != null) {
        playlist = newMediaPlaylist;
        indexSegments();
      }

      running = continueRefreshing;
    } catch (IOException ex) {
      // A failed fetch retries after 2.5 s and leaves running unchanged.
      refreshDelayMs = 2500;
    } catch (NullPointerException ex) {
      running = false;
      ex.printStackTrace();
    }
  }

  public void stop() {
    running = false;
    refreshThread.interrupt();
  }

  /**
   * Sleeps in 50 ms steps while index lies past the last listed number of a live playlist; returns
   * null for numbers not in the map, such as skipped ones.
   */
  public HlsMediaPlaylist.Segment getSegment(int index) {
    int lastSegNo = -1;

    do {
      if (lastSegNo >= 0)
        SystemClock.sleep(50);
      lastSegNo = getMediaSequence() + playlist.segments.size() - 1;
    } while (index > lastSegNo && !playlist.hasEndTag);

    return (HlsMediaPlaylist.Segment) segmentMap.get(index);
  }

  public int getMediaSequence() {
    return (int) playlist.mediaSequence;
  }

  private class RefreshThread extends Thread {
    @Override
    public void run() {
      while (running)
        try {
          refresh();
        } catch (InterruptedException ie) {
          break;
        }
    }
  }
}
