package crypto;

/**
 * Hex text to bytes, two digits a byte, upper or lower case. An odd last digit is ignored.
 */
public class HexUtil {
    public static byte[] decode(String hex) {
        byte[] bytes = new byte[hex.length() / 2];
        for (int i = 0; i < bytes.length; i++)
            bytes[i] = (byte) ((Character.digit(hex.charAt(2 * i), 16) << 4) + Character.digit(hex.charAt(2 * i + 1), 16));
        return bytes;
    }
}
