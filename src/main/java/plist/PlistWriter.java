package plist;

import java.io.IOException;
import java.io.OutputStream;

import com.dd.plist.BinaryPropertyListWriter;
import com.dd.plist.NSObject;

/** Writes a plist in Apple's binary format. */
public class PlistWriter {
    public static void write(OutputStream out, NSObject root) throws IOException {
        BinaryPropertyListWriter.write(out, root);
    }
}
