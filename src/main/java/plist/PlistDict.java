package plist;

import com.dd.plist.NSDictionary;
import com.dd.plist.NSObject;

/**
 * A plist dictionary (dd-plist's NSDictionary). Byte arrays are stored as PlistData, so a value
 * put here or read by PlistReader can be cast to PlistData.
 */
public class PlistDict extends NSDictionary {
    public NSObject put(String key, byte[] bytes) {
        return put(key, (NSObject) new PlistData(bytes));
    }

    public NSObject putObject(String key, NSObject value) {
        return put(key, value);
    }

    public boolean hasKey(String key) {
        return containsKey(key);
    }
}
