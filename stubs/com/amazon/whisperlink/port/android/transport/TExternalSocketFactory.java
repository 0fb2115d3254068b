// Stand-in for the member of WhisperLink core's TExternalSocketFactory that the app uses: the
// device's hardware (MAC) address, set by BrowserActivity on SDK levels above 29, where Android
// no longer reports the real one. WhisperLink core is not served by any registry.
package com.amazon.whisperlink.port.android.transport;

public class TExternalSocketFactory {

    public static byte[] hardwareAddress;
}
