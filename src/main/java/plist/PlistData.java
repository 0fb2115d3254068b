package plist;

import java.util.Arrays;

import com.dd.plist.NSData;

/** A plist data value (dd-plist's NSData). */
public class PlistData extends NSData {
    public PlistData(byte[] bytes) {
        super(bytes);
    }

    public boolean contentEquals(PlistData other) {
        return other != null && Arrays.equals(bytes(), other.bytes());
    }
}
