// Stand-in for the member of WhisperLink core's DeviceUtil that the app uses: a hardware address
// as text. WhisperLink core is not served by any registry.
package com.amazon.whisperlink.android.util;

public class DeviceUtil {

    /** The address as upper-case hex pairs joined by colons, e.g. "3C:28:6D:0A:1B:2C"; null gives null. */
    public static String getMacAddress(byte[] hardwareAddress) {
        if (hardwareAddress == null)
            return null;
        StringBuilder text = new StringBuilder();
        for (byte b : hardwareAddress) {
            if (text.length() > 0)
                text.append(':');
            text.append(String.format("%02X", b));
        }
        return text.toString();
    }
}
