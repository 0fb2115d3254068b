/*
 * Shared static helpers for the HLS classes: a lazily built OkHttp client, GET streams with cookie
 * retries, playlist parsing with the ExoPlayer parser, a default variant choice, and small byte
 * and hex utilities. fetchPlaylist opens the URL through openStream and parses it, optionally
 * passing the text through HlsProxyServer's filter first. lastPlaylist and skipSeconds are public
 * static state, and LivePlaylistTracker reads skipSeconds whenever it indexes segments.
 */
package app.hls;

import android.net.Uri;

import com.beldalor.tubio.BrowserActivity;
import com.beldalor.util.HlsProxyServer;
import com.beldalor.util.AppCookieManager;
import com.google.android.exoplayer2.source.hls.playlist.HlsMasterPlaylist;
import com.google.android.exoplayer2.source.hls.playlist.HlsPlaylist;
import com.google.android.exoplayer2.source.hls.playlist.HlsPlaylistParser;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.CookiePolicy;
import java.net.Proxy;
import java.net.URLEncoder;
import java.security.KeyStore;
import java.security.SecureRandom;
import java.util.Arrays;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

import okhttp3.ConnectionPool;
import okhttp3.Headers;
import okhttp3.OkHttpClient;
import okhttp3.Protocol;
import okhttp3.Request;
import okhttp3.Response;

/** Parsing/loading helper methods */
public abstract class PlaylistFetcher {
  private static HlsPlaylistParser parser;
  private static OkHttpClient httpClient;
  private static final ConnectionPool connectionPool;
  /**
   * Holds the result of the latest fetchPlaylist call from any caller.
   */
  public static HlsPlaylist lastPlaylist;

  /**
   * Seconds to drop from the start of each indexed playlist; zero or less drops nothing.
   */
  public static int skipSeconds = -1;

  static {
    parser = new HlsPlaylistParser();
    // Keeps up to 10 idle connections for 60 s, shared by the single client.
    connectionPool = new ConnectionPool(10, 60000L, TimeUnit.MILLISECONDS);
  }

  static HlsMasterPlaylist.Variant selectVariant(HlsMasterPlaylist masterPlaylist) {
    if (masterPlaylist == null) return null;

    // Picks the variant two fifths of the way through the list, rounded down: 6 variants give
    // (5*2)/5 = 2, and one variant gives 0.
    int index = ((masterPlaylist.variants.size() - 1) * 2) / 5;
    return masterPlaylist.variants.get(index);
  }

  public static String urlEncode(String data) {
    try {
      return URLEncoder.encode(data, "UTF-8");
    } catch (Exception ex) {
      ex.printStackTrace();
    }

    return null;
  }

  public static byte[] readBytes(InputStream inputStream, int bufferSize) throws IOException {
    // this dynamically extends to take the bytes you read
    ByteArrayOutputStream byteBuffer = new ByteArrayOutputStream();

    // this is storage overwritten on each iteration with bytes
    int bytesRead = 0;
    // bufferSize only sets the chunk size; the stream is read to its end whatever its length.
    byte[] buffer = new byte[bufferSize];

    // we need to know how may bytes were read to write them to the
    // byteBuffer
    while ((bytesRead = inputStream.read(buffer)) != -1) byteBuffer.write(buffer, 0, bytesRead);

    byteBuffer.flush();
    return byteBuffer.toByteArray();
  }

  public static final OkHttpClient getClient() {
    // Built on first use and cached, so later calls return the same client.
    if (httpClient != null) return httpClient;
    AppCookieManager cookieManager = null;

    try {
      // If the cookie manager cannot be built, the client is created without a cookie jar.
      cookieManager = new AppCookieManager(null, CookiePolicy.ACCEPT_ALL);
    } catch (Exception cmEx) {
    }

    // 5 s timeouts, no proxy, redirects followed, HTTP/1.1 only.
    OkHttpClient.Builder builder = new OkHttpClient.Builder()
        .connectionPool(connectionPool)
        .connectTimeout(5, TimeUnit.SECONDS)
        .readTimeout(5, TimeUnit.SECONDS)
        .writeTimeout(5, TimeUnit.SECONDS)
        .proxy(Proxy.NO_PROXY)
        .retryOnConnectionFailure(true)
        .followRedirects(true)
        .followSslRedirects(true)
        .protocols(Arrays.asList(Protocol.HTTP_1_1));

    return httpClient = configureTls(cookieManager != null ? builder.cookieJar(cookieManager) : builder)
        .build();
  }

  public static byte[] hexToBytes(String hexString) {
    // Strips an 0x prefix and left-pads to 32 hex digits so that the result fills exactly 16
    // bytes, two digits per byte.
    if (hexString.startsWith("0x")) hexString = hexString.substring(2);
    while (hexString.length() < 32) hexString = "0" + hexString;

    byte[] b = new byte[16];

    for (int i = 0; i < hexString.length(); i += 2)
      b[i / 2] =
          (byte)
              ((Character.digit(hexString.charAt(i), 16) << 4)
                  + Character.digit(hexString.charAt(i + 1), 16));

    return b;
  }

  public static InputStream openStream(
      String url, Map headers, boolean sendCookies, boolean retryOnFailure)
      throws InterruptedException {
    if (headers != null) {
      // OkHttp only decompresses transparently when it adds this header itself. The caller's map
      // is changed in place, so it stays removed. Cookie is left in it for a retry with cookies.
      headers.remove("Accept-Encoding");
    }

    Request.Builder requestBuilder =
        new Request.Builder().url(url).method("GET", null);

    if (headers != null) requestBuilder.headers(Headers.of(headers));
    // For a cookieless request, any Cookie entry from the caller's map is removed from the
    // request.
    if (!sendCookies) requestBuilder.removeHeader("Cookie");
    Request request = requestBuilder.build();

    try {
      Response response = getClient().newCall(request).execute();
      InputStream stream = response.body().byteStream();

      if (stream == null) throw new NullPointerException();
      return stream;
    } catch (Exception ex) {
      ex.printStackTrace();

      InputStream stream = null;
      if (!sendCookies) {
        Thread.sleep(300);
        stream = openStream(url, headers, true, true);
      } else if (retryOnFailure) {
        Thread.sleep(300);
        stream = openStream(url, headers, true, false);
      }

      return stream;
    }
  }

  public static HlsPlaylist fetchPlaylist(String url, Map headers, boolean playlistChecking)
      throws IOException, InterruptedException {
    Uri uri = Uri.parse(url);

    InputStream inputStream = openStream(url, headers, false, true);
    // Null means every attempt failed; callers treat it as a playlist that could not be loaded.
    if (inputStream == null) return null;

    // With checking on, the text is read and filtered first; if the filter returns null the
    // playlist is downloaded again and parsed unfiltered.
    if (playlistChecking) {
      String playlistData =
          HlsProxyServer.filterPlaylist(
              HlsProxyServer.readPlaylist(inputStream), false, BrowserActivity.pendingToken);

      lastPlaylist =
          parser.parse(
              uri,
              playlistData != null
                  ? new ByteArrayInputStream(playlistData.getBytes())
                  : openStream(url, headers, false, true));
    } else {
      try {
        lastPlaylist = parser.parse(uri, inputStream);
      } catch (NumberFormatException nfe) {
        return null;
      }
    }

    return lastPlaylist;
  }

  public static OkHttpClient.Builder configureTls(
      OkHttpClient.Builder builder) {
    try {
      // Use the platform's default trust store to validate certificate chains
      TrustManagerFactory trustManagerFactory =
          TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
      // A null KeyStore makes the factory use the platform's default trusted certificates.
      trustManagerFactory.init((KeyStore) null);
      final TrustManager[] trustManagers = trustManagerFactory.getTrustManagers();

      final SSLContext sslContext = SSLContext.getInstance("TLS");
      sslContext.init(null, trustManagers, new SecureRandom());

      final SSLSocketFactory sslSocketFactory = sslContext.getSocketFactory();

      // OkHttp takes the socket factory together with its trust manager; any failure returns the
      // builder unchanged, with OkHttp's default TLS setup.
      builder.sslSocketFactory(sslSocketFactory, (X509TrustManager) trustManagers[0]);

      return builder;
    } catch (Exception e) {
      e.printStackTrace();
      return builder;
    }
  }
}
