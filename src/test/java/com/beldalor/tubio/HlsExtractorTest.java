package com.beldalor.tubio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.fail;

import com.sun.net.httpserver.HttpServer;

import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The rules HlsExtractor resolves a watch page by, on local pages and scripts. */
@RunWith(RobolectricTestRunner.class)
public class HlsExtractorTest {

    private static final String PAGE = "<script src=\"/s/player/ab12/base.js\"></script>"
            + "\"hlsManifestUrl\":\"http:\\/\\/127.0.0.1\\/m\\/n\\/abc\\/index.m3u8?a=1\\u0026b=2\"";

    private HttpServer server;
    private final String playerBase = HlsExtractor.playerBaseUrl;

    @Before
    public void setUp() throws Exception {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/s/player/ab12/base.js", exchange -> {
            byte[] body = "var nf=function(a){return a};".getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(200, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        server.start();
        HlsExtractor.playerBaseUrl = "http://127.0.0.1:" + server.getAddress().getPort();
        StreamExtractor.manifestPatternA = null;
        StreamExtractor.replaceRegexFormat = null;
        HlsExtractor.updateRegexes(new JSONObject()
                .put("manifestPatternA", "\"hlsManifestUrl\":\"([^\"]+)\"")
                .put("playerScriptRegex", "src=\"(/s/player/[^\"]+/base\\.js)\"")
                .put("nFunctionRegex", "var (\\w+)=function\\(a\\)")
                .put("replacementText", "/n/%s")
                .put("decodeScriptFormat", "%1$s;%2$s('%3$s')"));
    }

    @After
    public void tearDown() {
        StreamExtractor.manifestPatternA = StreamExtractor.playerScriptRegex = StreamExtractor.nFunctionRegex = null;
        StreamExtractor.replaceRegexFormat = StreamExtractor.replacementText = StreamExtractor.decodeScriptFormat = null;
        HlsExtractor.playerBaseUrl = playerBase;
        server.stop(0);
    }

    private static void assertFails(HlsExtractor extractor, String html, String playerResponse, HlsExtractor.ErrorType type) {
        try {
            extractor.extractHlsUrl("vid", html, playerResponse);
            fail();
        } catch (HlsExtractor.ExtractorException e) {
            assertEquals(type, e.type);
        }
    }

    @Test
    public void theManifestComesFromThePageOrThePlayerResponseAndStaysWholeWithoutAnNPattern() throws Exception {
        HlsExtractor extractor = new HlsExtractor(script -> {
            throw new AssertionError("no n pattern, nothing to evaluate");
        });
        assertEquals("http://127.0.0.1/m/n/abc/index.m3u8?a=1&b=2", extractor.extractHlsUrl("vid", PAGE, null));
        assertEquals("http://127.0.0.1/p.m3u8", extractor.extractHlsUrl("vid", "<html></html>",
                "{\"streamingData\":{\"hlsManifestUrl\":\"http://127.0.0.1/p.m3u8\"}}"));
        assertFails(extractor, "<html></html>", "{\"streamingData\":{}}", HlsExtractor.ErrorType.NO_HLS_MANIFEST);
        assertNull(extractor.findJsPathInHtml("<html></html>"));
    }

    @Test
    public void theNValueIsRewrittenByThePlayerScriptAndEachMissingStepHasItsError() throws Exception {
        HlsExtractor.updateRegexes(new JSONObject().put("replaceRegexFormat", "/n/%s"));
        StringBuilder evaluated = new StringBuilder();
        HlsExtractor extractor = new HlsExtractor(script -> {
            evaluated.append(script);
            return "cba";
        });
        assertEquals("http://127.0.0.1/m/n/cba/index.m3u8?a=1&b=2", extractor.extractHlsUrl("vid", PAGE, null));
        assertEquals("var nf=function(a){return a};;nf('abc')", evaluated.toString());

        assertFails(extractor, PAGE.substring(PAGE.indexOf("</script>")), null, HlsExtractor.ErrorType.NO_PLAYER_SCRIPT);
        assertFails(new HlsExtractor(script -> "ERROR: execution timeout"), PAGE, null, HlsExtractor.ErrorType.SCRIPT_FAILED);
        HlsExtractor.updateRegexes(new JSONObject().put("nFunctionRegex", "function (\\w+)\\(b\\)"));
        assertFails(extractor, PAGE, null, HlsExtractor.ErrorType.NO_N_FUNCTION);
    }
}
