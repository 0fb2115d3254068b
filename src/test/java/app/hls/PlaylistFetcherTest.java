package app.hls;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.net.Uri;

import com.google.android.exoplayer2.source.hls.playlist.HlsMasterPlaylist;
import com.google.android.exoplayer2.source.hls.playlist.HlsPlaylistParser;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class PlaylistFetcherTest {
    @Test
    public void picksTheVariantTwoFifthsDownTheList() throws Exception {
        StringBuilder master = new StringBuilder("#EXTM3U\n");
        for (int i = 0; i < 11; i++) master.append("#EXT-X-STREAM-INF:BANDWIDTH=").append(100000 * (i + 1)).append("\nv").append(i).append(".m3u8\n");
        HlsMasterPlaylist playlist = (HlsMasterPlaylist) new HlsPlaylistParser().parse(Uri.parse("http://127.0.0.1/m.m3u8"),
                new ByteArrayInputStream(master.toString().getBytes(StandardCharsets.UTF_8)));
        assertEquals("http://127.0.0.1/v4.m3u8", PlaylistFetcher.selectVariant(playlist).url.toString());
    }

    @Test
    public void openStreamRetriesAfterFailedAttempts() throws Exception {
        // drops every connection in the first 250 ms, which OkHttp's own retries fall in; answers after that
        // and notes whether the answered request, the retry with cookies, sent the cookie
        ServerSocket server = new ServerSocket(0, 50, InetAddress.getLoopbackAddress());
        boolean[] cookieSent = new boolean[1];
        Thread thread = new Thread(() -> {
            long first = 0;
            while (!server.isClosed()) {
                try (Socket socket = server.accept()) {
                    if (first == 0) first = System.currentTimeMillis();
                    if (System.currentTimeMillis() - first < 250) continue;
                    BufferedReader in = new BufferedReader(new InputStreamReader(socket.getInputStream()));
                    for (String line = in.readLine(); line != null && !line.isEmpty(); line = in.readLine()) cookieSent[0] |= line.equals("Cookie: a=b");
                    OutputStream out = socket.getOutputStream();
                    out.write("HTTP/1.1 200 OK\r\nContent-Length: 2\r\nConnection: close\r\n\r\nok".getBytes(StandardCharsets.US_ASCII));
                    out.flush();
                } catch (Exception e) {
                    // closed
                }
            }
        });
        thread.start();
        Map<String, String> headers = new HashMap<>();
        headers.put("Cookie", "a=b");
        try {
            InputStream in = PlaylistFetcher.openStream("http://127.0.0.1:" + server.getLocalPort() + "/p.m3u8", headers, false, true);
            assertEquals("ok", new String(PlaylistFetcher.readBytes(in, 16), StandardCharsets.US_ASCII));
            assertTrue(cookieSent[0]);
        } finally {
            server.close();
        }
        ServerSocket closed = new ServerSocket(0, 1, InetAddress.getLoopbackAddress());
        closed.close();
        assertNull(PlaylistFetcher.openStream("http://127.0.0.1:" + closed.getLocalPort() + "/p.m3u8", null, false, true));
    }
}
