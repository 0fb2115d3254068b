package plist;

/** The same reader under the name AirPlayCastSession uses for /playback-info. */
public class PlistParser extends PlistReader {
}
