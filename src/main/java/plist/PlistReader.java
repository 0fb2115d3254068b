package plist;

import com.dd.plist.NSArray;
import com.dd.plist.NSData;
import com.dd.plist.NSDictionary;
import com.dd.plist.NSObject;
import com.dd.plist.PropertyListParser;

/**
 * Parses a binary or XML plist. Dictionaries come back as PlistDict and data as PlistData, at
 * every level.
 */
public class PlistReader {
    public static NSObject parse(byte[] bytes) throws Exception {
        return convert(PropertyListParser.parse(bytes));
    }

    private static NSObject convert(NSObject object) {
        if (object instanceof NSDictionary) {
            PlistDict dict = new PlistDict();
            for (String key : ((NSDictionary) object).allKeys())
                dict.put(key, convert(((NSDictionary) object).objectForKey(key)));
            return dict;
        }
        if (object instanceof NSArray) {
            NSArray array = (NSArray) object;
            for (int i = 0; i < array.count(); i++)
                array.setValue(i, convert(array.objectAtIndex(i)));
            return array;
        }
        if (object instanceof NSData && !(object instanceof PlistData))
            return new PlistData(((NSData) object).bytes());
        return object;
    }
}
