package settings;

/**
 * Playback switches, both 0 (off) unless set: localPlaybackMode other than 0 reports HLS on a type 0 (UPnP)
 * device as not ready, so its play/pause control stays hidden; seekRestriction other than 0 disables the seek bar.
 */
public class ConfigFlags {
    public static int localPlaybackMode = 0;
    public static int seekRestriction = 0;
}
