package playback;

/**
 * Position reached in the current media; a new cast starts it again at 0.
 */
public class PlaybackProgress {
    public static int position = 0;
}
