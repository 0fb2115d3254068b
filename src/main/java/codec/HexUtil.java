package codec;

/** The same decoder under the name AirPlayCastSession imports. */
public class HexUtil extends crypto.HexUtil {
}
