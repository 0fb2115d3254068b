package settings;

/**
 * Playback switches. 0 leaves the feature on: localPlaybackMode other than 0 keeps HLS on type 0 devices
 * from the player controls; seekRestriction other than 0 disables seeking.
 */
public class ConfigFlags {
    public static int localPlaybackMode = 0;
    public static int seekRestriction = 0;
}
