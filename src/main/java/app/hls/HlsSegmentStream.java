/*
 * Presents an HLS stream as one continuous byte stream. The constructor follows master playlists
 * down to a media playlist, choosing a variant by the quality mode read from BrowserActivity. It
 * then hands that playlist to a LivePlaylistTracker, which maps sequence numbers to segments and
 * keeps reloading live playlists. Reads drain the current segment while the next one is already
 * open; at the end of a segment, advance() promotes the prefetched stream and prefetch() opens the
 * one after it. Segments with a full-segment key are buffered whole, AES-CBC decrypted and served
 * from memory, and all HTTP access goes through PlaylistFetcher.
 */
package app.hls;

import android.net.Uri;

import com.beldalor.tubio.BrowserActivity;
import com.google.android.exoplayer2.source.hls.playlist.HlsMasterPlaylist;
import com.google.android.exoplayer2.source.hls.playlist.HlsMediaPlaylist;
import com.google.android.exoplayer2.source.hls.playlist.HlsPlaylist;
import com.google.android.exoplayer2.util.UriUtil;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.SequenceInputStream;
import java.util.Map;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * Download & serve HLS segments including from live streams.
 * <p>
 * Segments are served in order while the next one is prefetched; AES-encrypted
 * segments are decrypted before they are returned.
 */
public class HlsSegmentStream extends InputStream {
  /**
   * Static, so every instance uses the headers passed to the most recently constructed one;
   * segment opens and key fetches both read it.
   */
  private static Map headers;

  private LivePlaylistTracker tracker;

  private InputStream currentStream;
  /**
   * Opened one segment ahead of currentStream; null when no further segment is listed or when
   * opening it failed.
   */
  private volatile InputStream prefetchStream;
  /**
   * Holds the fully decrypted bytes of the current encrypted segment; built on that segment's
   * first read and dropped once it is exhausted.
   */
  private InputStream decryptedStream;

  private HlsMediaPlaylist.Segment currentSegment;
  private HlsMediaPlaylist.Segment prefetchSegment;
  private HlsMasterPlaylist masterPlaylist;
  private HlsMediaPlaylist mediaPlaylist;

  /**
   * Set after the first init segment is prepended, so later segments are served without one even
   * if they name a different init segment.
   */
  private boolean initDone = false;
  /**
   * -1 until prefetch seeds it with the tracker's media sequence; afterwards the sequence number
   * of currentSegment.
   */
  private int segmentIndex = -1;
  /**
   * Sequence number of prefetchSegment, set by prefetch to segmentIndex + 1.
   */
  private int prefetchIndex = -1;

  /**
   * Initializes the stream.
   *
   * @param playlistUrl The playlist url to load.
   * @param headers     Request headers to include.
   */
  public HlsSegmentStream(String playlistUrl, Map headers) throws InterruptedException, IOException {
    this.headers = headers;
    String url = playlistUrl;
    HlsPlaylist playlist = null;

    BrowserActivity.QualityMode videoQuality = BrowserActivity.instance().getVideoQuality();
    try {
      // Loops until a media playlist is loaded, each master playlist yielding a variant URL for
      // the next pass; only the first fetch, while masterPlaylist is still null, runs the playlist
      // filter.
      while (playlist == null || (playlist instanceof HlsMasterPlaylist)) {
        playlist = PlaylistFetcher.fetchPlaylist(url, this.headers, masterPlaylist == null);
        if (playlist == null) throw new IOException("Playlist could not be loaded: " + url);

        if (playlist instanceof HlsMasterPlaylist)
          masterPlaylist = (HlsMasterPlaylist) playlist;

        // Takes the first variant in list order that fits: above 720 lines for HD1080, 641 to 1079
        // for HD720; heights 360, 720, 1080 give 720 for HD720 and 1080 for HD1080.
        if (BrowserActivity.instance().isQualitySelectionEnabled() && videoQuality != BrowserActivity.QualityMode.SD && masterPlaylist != null) {
          url = null;

          for (int i = 0; i < masterPlaylist.variants.size(); i++) {
            HlsMasterPlaylist.Variant variant = masterPlaylist.variants.get(i);
            int variantHeight = variant.format.height;

            if (videoQuality == BrowserActivity.QualityMode.HD1080 && variantHeight > 720) {
              url = variant.url.toString();
              break;
            }

            if (videoQuality == BrowserActivity.QualityMode.HD720 && variantHeight > 640 && variantHeight < 1080) {
              url = variant.url.toString();
              break;
            }
          }
        } else if (masterPlaylist != null) {
          url = PlaylistFetcher.selectVariant(masterPlaylist).url.toString();
        }

        // No variant matched the requested height, so fall back to the default pick of
        // selectVariant.
        if (url == null && masterPlaylist != null)
          url = PlaylistFetcher.selectVariant(masterPlaylist).url.toString();
      }

      if (playlist instanceof HlsMediaPlaylist) {
        mediaPlaylist = (HlsMediaPlaylist) playlist;

        if (mediaPlaylist.hasEndTag) {
          // durationUs is in microseconds, so dividing by 1000 reports the total length in
          // milliseconds for a playlist with an end tag.
          BrowserActivity.instance().updatePosition(Math.round(mediaPlaylist.durationUs / 1000), true);
        }
      }

      // url now holds the media playlist URL that the tracker reloads; for a live playlist the
      // tracker blocks here until its first load or the 12 s limit.
      tracker = new LivePlaylistTracker(mediaPlaylist, url, this.headers, true, 12000); // 12000 = maximum wait in milliseconds
    } catch (Exception e) {
      // Any failure, from fetching, variant lookup or the tracker, surfaces as IOException.
      throw new IOException(e);
    }

    // Opens the first segment and the one after it before the first read; for a live playlist this
    // can block until the second segment is listed.
    prefetch();
  }

  private boolean hasInitSegment(HlsMediaPlaylist.Segment segment) {
    return segment.initializationSegment != null;
  }

  /**
   * Called by the read methods once the current segment reports end of stream.
   */
  private void advance() throws IOException, InterruptedException {
    // Close current stream
    if (currentStream != null)
      currentStream.close();
    currentStream = null;

    // Promotes the prefetched segment and starts the next prefetch. If there is no next segment,
    // currentStream stays null and reads return -1; a next segment that could not be opened fails.
    if (prefetchStream != null) {
      currentStream = prefetchStream;
      segmentIndex = prefetchIndex;
      currentSegment = prefetchSegment;

      prefetchStream = null;
      prefetchSegment = null;

      // currentStream is already set, so prefetch only refills the slot for segmentIndex + 1.
      prefetch();
    } else if (prefetchSegment != null) {
      throw new IOException("Segment could not be opened: " + prefetchSegment.url);
    }
  }

  /**
   * Returns null if opening throws, leaving prefetchStream null so that advance reports the
   * segment as unopenable.
   */
  private InputStream openSegment(HlsMediaPlaylist.Segment segment) {
    try {
      Uri segmentUri = UriUtil.resolveToUri(mediaPlaylist.baseUri, segment.url);

      // The first segment with an init segment is returned as init bytes followed by media bytes
      // in one SequenceInputStream.
      if (!initDone && hasInitSegment(segment)) {
        Uri initSegmentUri = UriUtil.resolveToUri(mediaPlaylist.baseUri, segment.initializationSegment.url);

        InputStream initStream = PlaylistFetcher.openStream(initSegmentUri.toString(), headers, false, true);
        InputStream segmentStream = PlaylistFetcher.openStream(segmentUri.toString(), headers, false, true);

        initDone = true;

        return new SequenceInputStream(initStream, segmentStream);
      } else {
        return PlaylistFetcher.openStream(segmentUri.toString(), headers, false, true);
      }
    } catch (Exception ex) {
      ex.printStackTrace();
    }

    return null;
  }

  /**
   * currentStream is null here only on the constructor's call, because advance sets it before
   * calling prefetch.
   */
  private void prefetch() throws InterruptedException {
    if (segmentIndex < 0)
      segmentIndex = tracker.getMediaSequence();

    if (currentStream == null) {
      // getSegment blocks until the playlist lists this number or has ended; a null result leaves
      // currentStream null and reads return -1.
      currentSegment = tracker.getSegment(segmentIndex);
      if (currentSegment != null)
        currentStream = openSegment(currentSegment);
    }

    if (prefetchStream == null) {
      prefetchIndex = segmentIndex + 1;
      prefetchSegment = tracker.getSegment(prefetchIndex);
      if (prefetchSegment != null) {
        prefetchStream = openSegment(prefetchSegment);
      } else if (mediaPlaylist != null && !mediaPlaylist.hasEndTag) {
        // Live playlist: refresh it until the next segment is listed
        do {
          // Retry loading until segment is available
          Thread.sleep(300); // ms
          // refresh first sleeps for the tracker's own refresh delay, so each retry waits at least
          // that delay plus 300 ms.
          tracker.refresh();

          prefetchSegment = tracker.getSegment(prefetchIndex);
        } while (prefetchSegment == null);
        // If opening fails, prefetchStream stays null while prefetchSegment is set, and the next
        // advance throws.
        prefetchStream = openSegment(prefetchSegment);
      }
    }
  }

  @Override
  public int available() throws IOException {
    return currentStream == null ? 0 : currentStream.available();
  }

  @Override
  public void close() throws IOException {
    // Stops the tracker's refresh thread before closing both open segment streams.
    tracker.stop();

    if (currentStream != null)
      currentStream.close();
    if (prefetchStream != null)
      prefetchStream.close();
  }

  @Override
  public int read() throws IOException {
    if (currentStream == null) return -1;
    // Decryption needs the whole segment, so a single-byte read of an encrypted segment goes
    // through the buffered path.
    if (currentSegment.fullSegmentEncryptionKeyUri != null) {
      // Encrypted segments go through read(byte[], int, int), which decrypts them.
      byte[] one = new byte[1];
      // Masking keeps byte 0xFF as 255 instead of -1, which would read as end of stream.
      return read(one, 0, 1) < 0 ? -1 : one[0] & 0xFF;
    }
    int d = currentStream.read();
    if (d != -1) return d;

    try {
      // Moves to the next segment and retries; this ends when a byte is read or advance leaves
      // currentStream null.
      advance();
    } catch (InterruptedException ie) {
      ie.printStackTrace();
    }
    return read();
  }

  @Override
  public long skip(long byteCount) throws IOException {
    // Skips only within the current segment's raw stream and never crosses into the next segment.
    return currentStream.skip(byteCount);
  }

  @Override
  public int read(byte[] buffer, int byteOffset, int byteCount) throws IOException {
    if (currentStream == null) return -1;

    if (buffer == null) throw null;
    if (byteOffset < 0 || byteCount < 0 || byteCount > buffer.length - byteOffset)
      throw new IndexOutOfBoundsException();

    // A zero-length request returns 0 without advancing, as InputStream requires.
    if (byteCount == 0)
      return 0;

    int bytes = -1;

    try {
      if (currentSegment.fullSegmentEncryptionKeyUri != null) {
        if (decryptedStream == null) {
          // The whole encrypted segment is read into memory so a single doFinal call decrypts it
          // and strips the PKCS5 padding.
          ByteArrayOutputStream encrypted = new ByteArrayOutputStream();

          byte[] tmp = new byte[16 * 1024];
          int bytesRead = currentStream.read(tmp, 0, tmp.length);
          while (bytesRead >= 0) {
            encrypted.write(tmp, 0, bytesRead);
            bytesRead = currentStream.read(tmp, 0, tmp.length);
          }

          encrypted.flush();

          Cipher c = Cipher.getInstance("AES/CBC/PKCS5Padding");

          // The key is fetched from its URI, resolved against the playlist base URI, once per
          // encrypted segment; 16 is only the read chunk size.
          byte[] keyBytes = PlaylistFetcher.readBytes(
              PlaylistFetcher.openStream(
                  UriUtil.resolve(mediaPlaylist.baseUri, currentSegment.fullSegmentEncryptionKeyUri),
                  headers, false, true), 16);
          SecretKeySpec key = new SecretKeySpec(keyBytes, "AES");

          byte[] ivBytes = PlaylistFetcher.hexToBytes(currentSegment.encryptionIV);
          // The fallback IV is the sequence number as 16 big-endian bytes: segmentIndex 26 becomes
          // hex 1a, padded to 32 digits, giving fifteen zero bytes then 0x1a.
          if (ivBytes == null)
            ivBytes = PlaylistFetcher.hexToBytes(Integer.toString(segmentIndex, 16));

          c.init(Cipher.DECRYPT_MODE, key, new IvParameterSpec(ivBytes));

          byte[] data = c.doFinal(encrypted.toByteArray());
          decryptedStream = new ByteArrayInputStream(data);
        }

        bytes = decryptedStream.read(buffer, byteOffset, byteCount);
      } else {
        bytes = currentStream.read(buffer, byteOffset, byteCount);
      }
    } catch (Exception | OutOfMemoryError ex) {
      ex.printStackTrace();
    }

    // Zero and -1 both end the segment; only a positive count is returned to the caller.
    if (bytes > 0)
      return bytes;

    // The buffer belongs to the finished segment and must be dropped so that the next encrypted
    // segment is fetched and decrypted afresh.
    if (decryptedStream != null) {
      decryptedStream.close();
      decryptedStream = null;
    }

    try {
      advance();
    } catch (InterruptedException ie) {
      ie.printStackTrace();
    }
    // Retries on the next segment; returns -1 once advance leaves no current stream.
    return read(buffer, byteOffset, byteCount);
  }

  @Override
  public int read(byte[] buffer) throws IOException {
    return read(buffer, 0, buffer.length);
  }
}
