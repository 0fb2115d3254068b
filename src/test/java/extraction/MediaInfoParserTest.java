package extraction;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.beldalor.parser.obj.VideoFormat;
import com.beldalor.parser.obj.VideoInfo;
import com.sun.net.httpserver.HttpServer;

import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.List;

import org.junit.Test;

public class MediaInfoParserTest {

    private static final String PAGE = "<html><head>"
            + "<meta property=\"og:video\" content=\"/media/clip.mp4\">"
            + "<script type=\"application/ld+json\">{\"duration\":\"PT1M30S\"}</script></head><body>"
            + "<video><source src='hd.mp4' type='video/mp4' size='720'><source src=\"sd.mp4\" label=\"360p\"></video>"
            + "<script>var cfg={\"hls\":\"https:\\/\\/cdn.test\\/live\\/index.m3u8?a=1\\u0026b=2\"};"
            + " var img='https://cdn.test/poster.jpg';</script></body></html>";

    @Test
    public void readsThePageMediaFromTagsAndScripts() throws Exception {
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/watch/page", exchange -> {
            byte[] body = PAGE.getBytes(StandardCharsets.UTF_8);
            exchange.getResponseHeaders().add("Content-Type", "text/html; charset=utf-8");
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.start();
        try {
            String base = "http://127.0.0.1:" + server.getAddress().getPort();
            VideoInfo info = MediaInfoParser.getInstance().extractInfo(base + "/watch/page", null);
            assertEquals(base + "/watch/page", info.getWebpageUrl());
            assertEquals(90, info.getDuration());
            List<VideoFormat> formats = info.getFormats();
            assertEquals(4, formats.size());
            assertEquals(base + "/media/clip.mp4", formats.get(0).getUrl());
            assertEquals(base + "/watch/hd.mp4", formats.get(1).getUrl());
            assertEquals(720, formats.get(1).getHeight());
            assertEquals(360, formats.get(2).getHeight());
            assertEquals("http-mp4", formats.get(2).getFormat());
            VideoFormat hls = formats.get(3);
            assertEquals("https://cdn.test/live/index.m3u8?a=1&b=2", hls.getManifestUrl());
            assertEquals("hls", hls.getFormat());
            assertEquals(base + "/watch/page", hls.getHttpHeaders().get("Referer"));

            VideoInfo direct = MediaInfoParser.getInstance().extractInfo(base + "/v/movie.webm?t=1", null);
            assertNull(direct.getFormats());
            assertEquals("webm", direct.getExt());
        } finally {
            server.stop(0);
        }
    }
}
