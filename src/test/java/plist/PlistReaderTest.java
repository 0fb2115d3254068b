package plist;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

import org.junit.Test;

public class PlistReaderTest {
    @Test
    public void binaryBodiesRoundTripAndXmlPlaybackInfoParses() throws Exception {
        PlistDict body = new PlistDict();
        body.put("Content-Location", "http://127.0.0.1/v.m3u8");
        body.put("Start-Position", 12.5F);
        Map<String, String> headers = new HashMap<>();
        headers.put("Referer", "https://page.example/");
        body.put("Headers", headers);
        body.putObject("pk", new PlistData(new byte[]{1, 2, 3}));
        body.put("salt", new byte[]{4, 5});
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        PlistWriter.write(out, body);
        assertEquals("bplist00", new String(out.toByteArray(), 0, 8, StandardCharsets.US_ASCII));

        PlistDict read = (PlistDict) PlistReader.parse(out.toByteArray());
        assertTrue(((PlistData) read.objectForKey("pk")).contentEquals(new PlistData(new byte[]{1, 2, 3})));
        assertTrue(((PlistData) read.objectForKey("salt")).contentEquals(new PlistData(new byte[]{4, 5})));
        assertEquals("12.5", read.get("Start-Position").toString());
        assertEquals("https://page.example/", ((PlistDict) read.objectForKey("Headers")).objectForKey("Referer").toString());

        String xml = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<!DOCTYPE plist PUBLIC \"-//Apple//DTD PLIST 1.0//EN\" "
                + "\"http://www.apple.com/DTDs/PropertyList-1.0.dtd\">\n<plist version=\"1.0\"><dict>"
                + "<key>duration</key><real>1801.5</real><key>position</key><real>42.25</real>"
                + "<key>rate</key><real>1</real></dict></plist>";
        PlistDict info = (PlistDict) PlistParser.parse(xml.getBytes(StandardCharsets.UTF_8));
        assertTrue(info.hasKey("duration"));
        assertEquals("1801.5", info.get("duration").toString());
        assertEquals("42.25", info.get("position").toString());
    }
}
