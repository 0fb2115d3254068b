/*
 * Casts media to receivers found by mDNS, and by an SSDP search for one service type. A background
 * DiscoveryTask creates JmDNS and registers this session as the listener for serviceType, and each
 * resolved service is reported to the CastListener. Playback commands become RequestTask HTTP
 * calls to the host and port in the device's mDNS info. For the _airplay._tcp.local. type, a
 * /server-info rejection starts pairing: PIN-based SRP setup when no key is held, or a Curve25519
 * verify exchange when one is, with each reply triggering the next request in onPostExecute. The
 * fields pairStep, pinMode, playing, paused and positionRequested carry state between these
 * asynchronous requests and decide which step or command runs next.
 */
package com.beldalor.tubio;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.net.wifi.WifiManager;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;

import com.amazon.whisperlink.android.util.DeviceUtil;
import com.amazon.whisperlink.port.android.transport.TExternalSocketFactory;
import com.beldalor.util.HlsProxyServer;
import com.beldalor.util.BlankStrings;
import com.github.dazoe.android.Ed25519;
import com.dd.plist.BinaryPropertyListWriter;
import com.dd.plist.NSData;
import com.dd.plist.NSDictionary;
import com.dd.plist.PropertyListParser;

import crypto.HexUtil;
import de.frank_durr.ecdh_curve25519.ECDHCurve25519;
import okhttp3.Headers;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.MediaType;
import okhttp3.RequestBody;
import airplay.DeviceInfo;
import app.srp.SrpClient;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.MalformedURLException;
import java.net.NetworkInterface;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;
import javax.jmdns.JmDNS;
import javax.jmdns.ServiceEvent;
import javax.jmdns.ServiceListener;

/**
 * Implements ServiceListener so JmDNS calls serviceAdded and serviceResolved here. The
 * MediaPlayerController methods map to HTTP paths: play to /play or /photo, pause to /rate,
 * setSeek to /scrub, stop to /stop and getPosition to /playback-info.
 */
public class AirPlayCastSession implements ServiceListener, MediaPlayerController {
	/**
	 * Set only after DiscoveryTask attaches the listener. It stops startMdnsDiscovery from
	 * starting twice, and stopDiscovery does nothing while it is false.
	 */
	private boolean registered;
	private String serviceType;
	/**
	 * Every RequestTask reads this when it is built, for its host, port and session id header, so
	 * it must be set before any request is created.
	 */
	private RemoteDevice2 device;
	private Map headers;
	/**
	 * True while a /playback-info request is in flight, so getPosition never has two polls
	 * outstanding; onPostExecute clears it on success or failure.
	 */
	private boolean positionRequested;
	private WifiManager.MulticastLock multicastLock;
	private JmDNS mdnsService;
	private final CastListener listener;
	private boolean paused = false;
	private boolean playing = false;
	/**
	 * Set by startPairPin and cleared by resetPlayback; while it is set, getPosition sends no
	 * polls.
	 */
	private boolean pinMode;
	/**
	 * Set when serviceResolved accepts a device; startFireTvIfUndiscovered starts the fireTvUrl
	 * session only while this is still false.
	 */
	private boolean discovered = false;
	/**
	 * Previous elapsed value seen by notifyPosition; play resets it to -1 so the first report can
	 * never match it.
	 */
	private long lastPosition;
	private boolean isFireTv= false;
	/**
	 * Taken from the Application-URL header of a matching SSDP description; while it is null,
	 * startFireTvSession shows the receiver alert instead of connecting.
	 */
	private String fireTvUrl= null;
	/**
	 * SRP state for PIN pairing; its shared secret and proofs are computed as the pairStep chain
	 * advances, so the steps must run in order.
	 */
	private final SrpClient cryptoSession;
	private final NSData clientPublicKey;
	/**
	 * Long-term key from a finished PIN pairing, loaded from preferences or decrypted at step 2.
	 * When it is non-null, a /server-info rejection skips PIN entry, and pair-verify checks the
	 * receiver's signature against it.
	 */
	private byte[] pairingKey;
	/**
	 * Pairing progress: 0, 1 and 2 mark the three pair-setup-pin replies, 3 the first pair-verify
	 * reply and 4 the second. Each branch of onPostExecute moves it forward before it handles the
	 * reply.
	 */
	private int pairStep;
	/**
	 * Curve25519 pair made fresh in each startPairVerify; the public half is sent in the first
	 * verify request and both halves go into the signed and verified messages.
	 */
	private byte[] privateKey;
	private byte[] publicKey;
	private final OkHttpClient httpClient;
	/**
	 * Formatted local MAC set by startMdnsDiscovery; it serves as the SRP user, so PIN pairing
	 * needs discovery to have run first.
	 */
	private String macAddress;
	/**
	 * Plist with url, lang and title, sent on /subtitle; null means no subtitle.
	 */
	protected NSDictionary subtitles;
	/**
	 * Opened by sendSsdpSearch and read by listenSsdp; its 3000 ms read timeout is what ends the
	 * listen loop.
	 */
	private DatagramSocket ssdpSocket;
	static {
		// A load failure is swallowed so that the class can still be used.
		try {
			System.loadLibrary("ecdhcurve25519");
		} catch (final UnsatisfiedLinkError e) {
		}
	}
	/**
	 * Returns a new array holding a's bytes followed by b's, for example lengths 4 and 32 give 36;
	 * neither input changes.
	 */
	private byte[] concat(final byte[] a, final byte[] b) {
		final byte[] bytes = new byte[a.length + b.length];
		System.arraycopy(a, 0, bytes, 0, a.length);
		System.arraycopy(b, 0, bytes, a.length, b.length);
		return bytes;
	}
	/**
	 * Builds the HTTP client with a 5000 ms connect timeout and redirects followed, creates the
	 * SRP key pair used as the client public key, and reloads any stored pairing key.
	 * BrowserActivity.instance() must be non-null here because the preferences come from it.
	 */
	AirPlayCastSession(final CastListener listener, final String serviceType) {
		super();
		this.listener= listener;
		this.serviceType= serviceType;
		this.httpClient = new OkHttpClient.Builder().followRedirects(true).followSslRedirects(true).connectTimeout(5000L, TimeUnit.MILLISECONDS).build();
		// setup crypto libraries
		this.cryptoSession = new SrpClient();
		this.clientPublicKey = new NSData(this.cryptoSession.generateKeyPair());
		// try to read pairing key from preferences
		final SharedPreferences prefs = BrowserActivity.instance().getSharedPreferences("com.beldalor.tubio", 0);
		final String airplayltpk = prefs.getString("airplayltpk", null);
		if (airplayltpk != null) {
			// Written as hex by the step-2 pairing branch; once it is loaded, a later /server-info
			// rejection goes straight to pair-verify.
			this.pairingKey = HexUtil.decode(airplayltpk);
		}
	}
	/**
	 * Finds LOCATION: in any letter case and takes the text after the first ": " on that header
	 * line; for example "location: abc" gives "abc". A response without the header is ignored.
	 */
	private void parseSsdpResponse(String response) {
		final int locationIndex = response.toUpperCase(Locale.US).indexOf("LOCATION:");
		if (locationIndex == -1) {
			return;
		}
		// Cutting here makes the first CRLF-separated line the header itself, whatever its case.
		response = response.substring(locationIndex);
		final String location = response.split("\r\n")[0].split(": ", 2)[1];
		this.fetchLocation(location);
	}
	/**
	 * Ignores null. Otherwise it stores the device and asks for /server-info, whose rejection with
	 * status 400 or more starts pairing, which runs only for the _airplay type.
	 */
	public void setDevice(final RemoteDevice2 d) {
		if (d == null) {
			return;
		}
		this.device = d;
		new RequestTask(this.httpClient, "/server-info", "GET").execute(new byte[0][]);
	}
	/**
	 * Sends the first pair-verify request: a fixed prefix, the new public key, then
	 * SrpClient.authPayload. Callers set pairStep to 3 first, as the /server-info and step-2
	 * branches do, because that value selects the reply handler.
	 */
	private void startPairVerify() {
		if (!this.isAirPlay()) {
			return;
		}
		this.privateKey = ECDHCurve25519.generate_secret_key(new SecureRandom());
		this.publicKey = ECDHCurve25519.generate_public_key(this.privateKey);
		try {
			new RequestTask(this.httpClient, "/pair-verify", "POST").execute(new byte[][] { this.concat(this.concat(HexUtil.decode("01000000"), this.publicKey), SrpClient.authPayload) });
		} catch (final Exception e) {
			e.printStackTrace();
		}
	}
	/**
	 * Resets pairStep to 0 and enters PIN mode; whatever /pair-pin-start returns, onPostExecute
	 * then sends the first /pair-setup-pin.
	 */
	private void startPairPin() {
		if (!this.isAirPlay()) {
			return;
		}
		this.pairStep = 0;
		this.pinMode = true;
		new RequestTask(this.httpClient, "/pair-pin-start", "POST").execute(new byte[0][]);
	}
	/**
	 * Serialises the dictionary to a binary plist; null in gives null out.
	 */
	private byte[] encodePlist(final NSDictionary dict) throws IOException {
		if (dict == null) {
			return null;
		}
		final ByteArrayOutputStream baos = new ByteArrayOutputStream();
		BinaryPropertyListWriter.write(baos, dict);
		return baos.toByteArray();
	}
	public String getServiceType() {
		return this.serviceType;
	}
	/**
	 * Returns the hardware address of the first interface named wlan0 (any case) that reports one;
	 * an exception from the interface listing falls through to the fallback.
	 */
	private static byte[] getWlanMacAddress() {
		try {
			final ArrayList<NetworkInterface> interfaces = Collections.list(NetworkInterface.getNetworkInterfaces());
			for (final NetworkInterface intf : interfaces) {
				if (!intf.getName().equalsIgnoreCase("wlan0")) {
					continue;
				}
				final byte[] mac = intf.getHardwareAddress();
				if (mac != null) {
					return mac;
				}
			}
		} catch (final Exception ex) {
		}
		return new byte[] { 2, 0, 0, 0, 0, 0 }; // fallback when no wlan0 MAC address is found
	}
	/**
	 * Acts only for the _tubiofiretv._tcp.local. type. A null url clears the stored subtitle;
	 * otherwise the three keys are set on the kept dictionary.
	 */
	public void setSubtitle(final String url, final String lang, final String title) {
		if (!this.serviceType.equalsIgnoreCase("_tubiofiretv._tcp.local.")) {
			return;
		}
		if (url == null) {
			this.subtitles = null;
		} else {
			if (this.subtitles == null) {
				this.subtitles = new NSDictionary();
			}
			this.subtitles.put("url", url);
			this.subtitles.put("lang", lang);
			this.subtitles.put("title", title);
		}
		// Only while playing is the change pushed at once, as an empty POST when cleared or a
		// plist otherwise; when not playing, only the field changes.
		if (!this.playing) {
			return;
		}
		final RequestTask rt = new RequestTask(this.httpClient, "/subtitle", "POST");
		try {
			if (this.subtitles != null) {
				rt.execute(new byte[][] { this.encodePlist(this.subtitles) });
			} else {
				rt.execute(new byte[0][]);
			}
		} catch (final IOException e) {
			e.printStackTrace();
		}
	}
	/**
	 * Returns at once when already registered; otherwise it works out the MAC, takes the multicast
	 * lock and starts DiscoveryTask.
	 */
	public void startMdnsDiscovery(final WifiManager mWifi) {
		if (this.registered) {
			return;
		}
		byte[] hwAddr;
		final String out;
		// Above SDK 29 the address comes from TExternalSocketFactory.hardwareAddress, otherwise
		// from the wlan0 lookup; the formatted result later becomes the SRP user.
		if (android.os.Build.VERSION.SDK_INT > 29) {
			hwAddr = TExternalSocketFactory.hardwareAddress;
			out = DeviceUtil.getMacAddress(hwAddr);
		} else {
			hwAddr = AirPlayCastSession.getWlanMacAddress();
			out = DeviceUtil.getMacAddress(hwAddr);
		}
		this.macAddress = out;
		// The lock is reference-counted and acquired once per startMdnsDiscovery. stopDiscovery releases it
		// once, so the two calls must stay paired.
		this.multicastLock = mWifi.createMulticastLock("tubio_airplay_lock");
		this.multicastLock.setReferenceCounted(true);
		this.multicastLock.acquire();
		(new DiscoveryTask()).execute(new String[0]);
	}
	/**
	 * Reports the device right away, then asks JmDNS to resolve it, which leads to
	 * serviceResolved.
	 */
	@Override
	public void serviceAdded(final ServiceEvent event) {
		this.listener.onDeviceAdded(new DeviceInfo(event.getInfo()));
		event.getDNS().requestServiceInfo(event.getType(), event.getName());
	}
	/**
	 * For the _airplay type, a service counts as connected only when its model property starts
	 * with the prefix checked below; a missing value or a failed lookup leaves it ignored. Other
	 * types accept every resolved service.
	 */
	@Override
	public void serviceResolved(final ServiceEvent event) {
		if (this.serviceType.equalsIgnoreCase("_airplay._tcp.local.")) {
			String deviceModel = null;
			try {
				deviceModel = event.getInfo().getPropertyString("model");
			} catch (final Exception ex) {
			}
			if ((deviceModel != null) && deviceModel.toLowerCase().startsWith("appletv")) {
				this.listener.onDeviceConnected(new DeviceInfo(event.getInfo()));
				this.discovered = true;
			}
		} else {
			this.listener.onDeviceConnected(new DeviceInfo(event.getInfo()));
			this.discovered = true;
		}
	}
	/**
	 * Removal is not passed on to the listener.
	 */
	@Override
	public void serviceRemoved(final ServiceEvent event) {
	}
	/**
	 * Runs only after registration.
	 */
	public void stopDiscovery() {
		if (!this.registered || (this.mdnsService == null)) {
			return;
		}
		// registered is cleared only when close succeeds, but mdnsService is nulled and the lock
		// released either way, so a second call returns at the null check and releases nothing
		// more.
		this.mdnsService.removeServiceListener(this.serviceType, this);
		try {
			this.mdnsService.close();
			this.registered = false;
		} catch (final IOException e) {
			e.printStackTrace();
		}
		this.mdnsService = null;
		this.multicastLock.release();
	}
	/**
	 * Sends no request and always returns false.
	 */
	@Override
	public boolean adjustVolume(final long amount) {
		return false;
	}
	/**
	 * Fetches each LOCATION on its own thread, so a slow description fetch does not stall
	 * listenSsdp's receive loop.
	 */
	private void fetchLocation(final String location) {
		new Thread(new DescriptionCheckRunnable(this, location)).start();
	}
	/**
	 * Sends no poll during PIN mode or while one is already pending.
	 */
	@Override
	public void getPosition() {
		if (this.pinMode || this.positionRequested) {
			return;
		}
		this.positionRequested = true;
		new RequestTask(this.httpClient, "/playback-info", "GET").execute(new byte[0][]);
	}
	@Override
	public boolean isPaused() {
		return this.paused;
	}
	@Override
	public boolean isPlaying() {
		return this.playing;
	}
	/**
	 * Toggles rather than sets: each call flips paused and sends rate 0 when paused or 1 when
	 * resumed. The US locale keeps a dot as the decimal point, as in /rate?value=0.000000.
	 */
	@Override
	public void pause() {
		if (!this.playing) {
			return;
		}
		this.paused = !this.paused;
		final float value = (float) (this.paused ? 0 : 1);
		final String path = String.format(Locale.US, "/rate?value=%.6f", Float.valueOf(value));
		new RequestTask(this.httpClient, path, "POST").execute(new byte[0][]);
	}
	/**
	 * Resets polling state and lastPosition, then sends the media. Image MIME types go to /photo
	 * as a PUT, whose body RequestTask reads from the local file path in streamUrl; everything
	 * else posts a binary plist to /play.
	 */
	@Override
	public void play(final String streamUrl, final String title, final String imageUrl, final String subtitle, final String mime, final long currentMs, final Map headers, final RemoteDevice2 d) {
		this.positionRequested = false;
		this.device = d;
		this.lastPosition = -1L;
		this.headers = headers;
		if(BrowserActivity.instance()!= null)
		BrowserActivity.instance().castIgnoreDuration= false;
		RequestTask rt;
		if ((mime != null) && mime.contains("image")) {
			rt = new RequestTask(this.httpClient, "/photo", "PUT");
			try {
				rt.execute(new byte[][] { streamUrl.getBytes("UTF-8") });
			} catch (final UnsupportedEncodingException e) {
				e.printStackTrace();
			}
		} else {
			rt = new RequestTask(this.httpClient, "/play", "POST");
			final NSDictionary body = new NSDictionary();
			body.put("Content-Location", streamUrl);
			final BrowserActivity main= BrowserActivity.instance(); 
			// A saved resume point is sent as Start-Position and then cleared, so it applies to
			// one play only; a value of zero or less sends 0.0.
			final int resumeTime = main.savedProgress;
			body.put("Start-Position", resumeTime > 0 ? (float) resumeTime : 0.0F);
			main.savedProgress= 0;
			// Only receivers that are not of the _airplay type get headers, title and MIME in the
			// body.
			if (!this.serviceType.equalsIgnoreCase("_airplay._tcp.local.")) {
				body.put("Headers", this.headers);
				body.put("Title", title);
				body.put("Mime", mime);
			}
			try {
				rt.execute(new byte[][] { this.encodePlist(body) });
			} catch (final IOException e) {
				e.printStackTrace();
			}
		}
		// Set without waiting for the reply; showError clears it again if the request fails in a
		// way that shows an error.
		this.playing = true;
	}
	/**
	 * Changes only the local flag and sends no request.
	 */
	@Override
	public void setPaused(final boolean pause) {
		this.paused = pause;
	}
	/**
	 * Ignored when not playing. The integer is sent unchanged, for example 5000 gives
	 * /scrub?position=5000.000000.
	 */
	@Override
	public void setSeek(final int newTimeMs) {
		if (!this.playing) {
			return;
		}
		final float value = (float) newTimeMs;
		final String path = String.format(Locale.US, "/scrub?position=%.6f", Float.valueOf(value));
		new RequestTask(this.httpClient, path, "POST").execute(new byte[0][]);
	}
	/**
	 * Both flags are cleared before the request, so isPlaying reads false at once even if /stop
	 * fails.
	 */
	@Override
	public void stop() {
		this.paused = false;
		this.playing = false;
		new RequestTask(this.httpClient, "/stop", "POST").execute(new byte[0][]);
	}
	/**
	 * Without an Application-URL there is nothing to connect to, so the listener shows its alert;
	 * otherwise FireTvConnector runs on a new thread.
	 */
	private void startFireTvSession() {
		if (this.fireTvUrl == null) {
			this.listener.showFireTvReceiverAlert();
		} else {
			new Thread(new FireTvConnector(this)).start();
		}
	}
	/**
	 * Runs MdnsRunnable on its own thread.
	 */
	private void startDiscovery() {
		new Thread(new MdnsRunnable(this)).start();
	}
	/**
	 * Runs DiscoveryRunnable on its own thread, after the SSDP search has been sent.
	 */
	private void scheduleDiscovery() {
		new Thread(new DiscoveryRunnable(this)).start();
	}
	/**
	 * Drops reports with no positive total unless castIgnoreDuration is set.
	 */
	private void notifyPosition(final long elapsedTimeMs, final long totalTimeMs) {
		if ((totalTimeMs <= 0) && !BrowserActivity.instance().castIgnoreDuration) {
			return;
		}
		// Ended only on an exact match, for example 120 and 120.
		final boolean ended = (elapsedTimeMs == totalTimeMs);
		// Two equal non-zero elapsed values in a row while playing and not ended, for example two
		// polls both at 45, call updatePlaybackControls(true).
		if ((elapsedTimeMs != 0) && (elapsedTimeMs == this.lastPosition) && this.playing && !ended && BrowserActivity.instance() != null) {
			BrowserActivity.instance().updatePlaybackControls(true);
		}
		this.lastPosition = elapsedTimeMs;
		if (BrowserActivity.instance() != null) {
			BrowserActivity.instance().updateProgress(elapsedTimeMs, ended);
		}
	}
	/**
	 * Leaves PIN mode and, if playing, has BrowserActivity reset its player state; it runs on
	 * every pair-verify failure and after the second verify reply.
	 */
	private void resetPlayback() {
		this.pinMode = false;
		if (this.playing) {
			BrowserActivity.instance().resetPlayerState();
		}
	}
	/**
	 * Clears the flags on the calling thread, then posts the dialog to the UI thread because
	 * RequestTask calls this from doInBackground.
	 */
	private void showError(final int title, final int msg) {
		this.paused = false;
		this.playing = false;
		final BrowserActivity activity = BrowserActivity.instance();
		activity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				activity.dismissProgressDialog();
				activity.showErrorDialog(activity.getString(title), activity.getString(msg));
			}
		});
	}
	private boolean isAirPlay() {
		return this.serviceType.equalsIgnoreCase("_airplay._tcp.local.");
	}
	private void reportPlaybackTimes(final String positionStr, final String durationStr) {
		final BrowserActivity main = BrowserActivity.instance();
		// The first positive duration is stored in milliseconds, for example "90.5" becomes 90500,
		// and that call reports no position. Later calls round both values, for example "12.6"
		// becomes 13.
		if ((main != null) && (main.durationMs <= 0L) && (Double.parseDouble(durationStr) > 0)) {
			main.durationMs = Math.round(Double.parseDouble(durationStr) * 1000);
			main.updateDurationDisplay();
			main.scheduleRefresh();
			return;
		}
		// A string that does not parse leaves 0; a zero duration makes notifyPosition drop the
		// report unless castIgnoreDuration is set.
		long position = 0L;
		long duration = 0L;
		try {
			position = Math.round(Double.parseDouble(positionStr));
		} catch (final Exception ex) {
		}
		try {
			duration = Math.round(Double.parseDouble(durationStr));
		} catch (final Exception ex2) {
		}
		this.notifyPosition(position, duration);
	}
	/**
	 * Blocks reading datagrams of up to 2048 bytes and passes each to parseSsdpResponse. The first
	 * exception, including the 3000 ms timeout, ends the loop silently. The buffer is reused
	 * because each packet becomes a String before the next receive.
	 */
	public static void listenSsdp(final AirPlayCastSession session) {
		try {
			final byte[] data = new byte[2048];
			while (true) {
				final DatagramPacket p = new DatagramPacket(data, data.length);
				session.ssdpSocket.receive(p);
				final String response = new String(p.getData(), 0, p.getLength());
				session.parseSsdpResponse(response);
			}
		} catch (final Exception ex) {
			return;
		}
	}
	/**
	 * Opens the socket that listenSsdp reads, sends one DIAL search to ssdpAddress(), then
	 * schedules discovery; any failure is ignored and scheduleDiscovery is skipped.
	 */
	public static void sendSsdpSearch(final AirPlayCastSession session) {
		try {
			session.ssdpSocket = new DatagramSocket();
			session.ssdpSocket.setReuseAddress(true);
			session.ssdpSocket.setSoTimeout(3000);
			// DIAL discovery request sent to the SSDP multicast group
			final String search = "M-SEARCH * HTTP/1.1\r\n" +
					"HOST: 239.255.255.250:1900\r\n" +
					"MAN: \"ssdp:discover\"\r\n" +
					"MX: 2\r\n" +
					"ST: urn:dial-multiscreen-org:service:dial:1\r\n" +
					"\r\n";
			// search.length() is the byte count; it equals the encoded length only because the
			// text is plain ASCII.
			final DatagramPacket packet = new DatagramPacket(search.getBytes(), search.length(), RokuController.ssdpAddress());
			session.ssdpSocket.send(packet);
			session.scheduleDiscovery();
		} catch (final Exception ex) {
		}
	}
	/**
	 * Status 200 leads to the POST in requestReceiverInfo; any other status posts the receiver
	 * alert to the main thread. Exceptions are ignored.
	 */
	public static void probeFireTv(final AirPlayCastSession session) {
		try {
			// Plain string concatenation, so the Application-URL must end with a slash for the
			// path to join.
			final URL url = new URL(session.fireTvUrl + "TubioReceiver");
			final HttpURLConnection c = (HttpURLConnection) url.openConnection();
			c.setRequestMethod("GET");
			if (c.getResponseCode() == 200) {
				session.requestReceiverInfo(url);
			} else {
				new Handler(Looper.getMainLooper()).post(() -> session.listener.showFireTvReceiverAlert());
			}
			c.disconnect();
		} catch (final Exception ex) {
		}
	}
	/**
	 * Sends an empty-body POST to the same URL through RequestRunnable on a new thread.
	 */
	private void requestReceiverInfo(final URL url) {
		final Request r = new Request.Builder().url(url.toString()).post(RequestBody.create(new byte[0])).build();
		new Thread(new RequestRunnable(this, r)).start();
	}
	/**
	 * Reads the description with 5000 ms connect and read timeouts and marks the session only when
	 * both markers appear.
	 */
	public static void checkFireTvDescription(final AirPlayCastSession session, final String location) {
		try {
			final HttpURLConnection c = (HttpURLConnection) new URL(location).openConnection();
			c.setConnectTimeout(5000);
			c.setReadTimeout(5000);
			final String description = HlsProxyServer.readPlaylist(c.getInputStream());
			// fireTvUrl becomes null when the response has no Application-URL header, even though
			// isFireTv is set.
			if (description.contains("<manufacturer>Amazon</manufacturer>") && description.contains("<modelName>AFT")) {
				session.isFireTv = true;
				session.fireTvUrl = c.getHeaderField("Application-URL");
			}
			c.disconnect();
		} catch (final Exception ex) {
			ex.printStackTrace();
		}
	}
	/**
	 * Runs the call synchronously on the shared client; its result is not used and exceptions are
	 * ignored.
	 */
	public static void executeRequest(final AirPlayCastSession session, final Request request) {
		try {
			session.httpClient.newCall(request).execute();
		} catch (final Exception ex) {
		}
	}
	/**
	 * One HTTP exchange per instance. doInBackground returns the body for status 200, null for
	 * status 400 or more, and error text as bytes otherwise; onPostExecute uses that result to
	 * drive pairing and playback times.
	 */
	private class RequestTask extends AsyncTask {
		private String baseUrl;
		private final OkHttpClient client;
		private final String path;
		private final String method;
		/**
		 * Reads device at construction time. Without mDNS info, baseUrl stays null and the URL
		 * built later is not valid, so the task returns error text.
		 */
		public RequestTask(final OkHttpClient cl, final String path, final String method) {
			this.client = cl;
			this.method = method;
			this.path = path;
			final DeviceInfo mdnsInfo = AirPlayCastSession.this.device.getAppleDevice();
			if (mdnsInfo == null) {
				return;
			}
			this.baseUrl = "http://" + mdnsInfo.getHostAddress() + ":" + mdnsInfo.getPort();
		}
		@Override
		protected Object doInBackground(final Object[] params) {
			// These are the arrays passed to execute; an empty outer array means no body.
			final byte[][] bytes = (byte[][]) params;
			final Map<String, String> headers = new HashMap<String, String>();
			headers.put("User-Agent", "AirPlay/320.20");
			headers.put("X-Apple-Session-ID", AirPlayCastSession.this.device.getUuidString());
			// /pair-pin-start asks for the connection to be closed, and /pair-setup-pin carries
			// pairStep (0, 1 or 2) as CSeq.
			if (this.path.equals("/pair-pin-start")) {
				headers.put("Connection", "close");
			}
			if (this.path.equals("/pair-setup-pin")) {
				headers.put("CSeq", Integer.toString(AirPlayCastSession.this.pairStep));
			}
			RequestBody rb = null;
			// The POST body type depends on the path: binary plist for pair-setup-pin and play,
			// octet stream for pair-verify, text/parameters for the rest. An empty array gives an
			// empty body.
			if (this.method.equals("POST")) {
				if (bytes.length > 0) {
					if (this.path.equals("/pair-setup-pin") || this.path.equals("/play")) {
						rb = RequestBody.create(MediaType.parse("application/x-apple-binary-plist"), bytes[0]);
					} else if (this.path.equals("/pair-verify")) {
						rb = RequestBody.create(MediaType.parse("application/octet-stream"), bytes[0]);
					} else {
						rb = RequestBody.create(MediaType.parse("text/parameters"), bytes[0]);
					}
				} else {
					rb = RequestBody.create(new byte[0]);
				}
			} else if (this.method.equals("PUT")) {
				try {
					final File file = new File(new String(bytes[0], "UTF-8"));
					final byte[] contents = new byte[(int) file.length()];
					new FileInputStream(file).read(contents);
					rb = RequestBody.create(contents);
				} catch (final Exception ex) {
					ex.printStackTrace();
				}
			}
			final Request.Builder reqBuilder = new Request.Builder();
			Request req;
			// A build failure returns the URL and the exception text instead of throwing.
			try {
				req = reqBuilder.url(this.baseUrl + this.path).method(this.method, rb).headers(Headers.of(headers)).build();
			} catch (final Exception e4) {
				final String error = this.baseUrl + this.path + ": " + e4.toString();
				return error.getBytes();
			}
			Response resp = null;
			try {
				resp = this.client.newCall(req).execute();
				final int code = resp.code();
				// Only 200 yields the body; other statuses below 400 yield text naming the path
				// and the code.
				if (code == 200) {
					return resp.body().bytes();
				}
				if (code < 400) {
					final String error = this.path + " status code: " + code;
					return error.getBytes();
				}
				// A rejected /server-info starts pairing: with a stored key, at step 3 with
				// pair-verify; without one, with PIN pairing.
				if (this.path.equals("/server-info")) {
					if (AirPlayCastSession.this.pairingKey != null) {
						AirPlayCastSession.this.pairStep = 3;
						AirPlayCastSession.this.startPairVerify();
					} else {
						AirPlayCastSession.this.startPairPin();
					}
				} else if (code < 500) {
					if (!this.path.startsWith("/scrub") && !this.path.startsWith("/stop") && !this.path.startsWith("/rate")) {
						AirPlayCastSession.this.startPairPin();
					}
				} else {
					// server error: send the request once more
					resp.close();
					resp = this.client.newCall(req).execute();
					resp.code();
				}
				// Null tells onPostExecute there is no data, which ends the pair-verify branch and
				// clears the /playback-info flag.
				return null;
			} catch (final MalformedURLException e) {
				final String error = this.path + " error: Invalid URL. Please try again";
				return error.getBytes();
			} catch (final SocketTimeoutException e2) {
				// A timeout shows a dialog only for /play on the _airplay type.
				if (AirPlayCastSession.this.serviceType.equalsIgnoreCase("_airplay._tcp.local.") && this.path.equals("/play")) {
					AirPlayCastSession.this.showError(R.string.cast_error_title, R.string.cast_timeout);
				}
				final String error = this.path + " error: Connection timeout. Please try again";
				return error.getBytes();
			} catch (final IOException e3) {
				// Other I/O failures show a dialog only for /play on the _tubiohttp type.
				if (AirPlayCastSession.this.serviceType.equalsIgnoreCase("_tubiohttp._tcp.local.") && this.path.equals("/play")) {
					AirPlayCastSession.this.showError(R.string.cast_error_title, R.string.cast_io_error);
				}
				final String error = this.path + " error: I/O Error. Please try again";
				return error.getBytes();
			} catch (final Exception e5) {
				final String error = this.path + " error: " + e5.toString();
				return error.getBytes();
			} finally {
				if (resp != null) {
					resp.close();
				}
			}
		}
		/**
		 * Runs on the UI thread and dispatches on path and pairStep. Each pairing reply builds and
		 * runs the next RequestTask, so the chain moves one reply at a time; other paths feed
		 * playback times.
		 */
		@Override
		protected void onPostExecute(final Object bytes) {
			// The pin-start reply itself is not read; the first setup request sends method pin
			// with the MAC as user.
			if (this.path.equals("/pair-pin-start")) {
				AirPlayCastSession.this.pairStep = 0;
				final RequestTask pinSetup = AirPlayCastSession.this.new RequestTask(AirPlayCastSession.this.httpClient, "/pair-setup-pin", "POST");
				final byte[][] pinSetupBody = new byte[1][];
				final NSDictionary body = new NSDictionary();
				body.put("method", "pin");
				body.put("user", AirPlayCastSession.this.macAddress);
				try {
					pinSetupBody[0] = AirPlayCastSession.this.encodePlist(body);
					pinSetup.execute(pinSetupBody);
				} catch (final IOException e) {
					e.printStackTrace();
				}
				return;
			}
			if (this.path.equals("/pair-setup-pin")) {
				// The step-0 reply holds the receiver's pk and salt, and the user enters the PIN
				// in a dialog before the next request.
				if (AirPlayCastSession.this.pairStep == 0) {
					AirPlayCastSession.this.pairStep = 1;
					NSDictionary dict;
					try {
						dict = (NSDictionary) PropertyListParser.parse((byte[]) bytes);
					} catch (final Exception ex) {
						ex.printStackTrace();
						return;
					}
					final NSData serverPublicKey = (NSData) dict.objectForKey("pk");
					final NSData salt = (NSData) dict.objectForKey("salt");
					// The dialog needs an activity context, so the current activity is used.
					final Activity context = TubioApplication.currentActivity();
					final EditText input = new EditText(context);
					input.setInputType(18);
					input.setHint("PIN");
					final AlertDialog dialog = new AlertDialog.Builder(context).setView(input).setMessage(R.string.registration_pairing_code).setPositiveButton(android.R.string.ok, null).setNegativeButton(android.R.string.cancel, null).create();
					dialog.setOnShowListener(new DialogInterface.OnShowListener() {
						public void onShow(final DialogInterface di) {
							// The OK handler is attached after show so that a click runs the SRP
							// steps and dismisses the dialog itself; cancelling sends nothing,
							// leaving pairStep at 1.
							dialog.getButton(DialogInterface.BUTTON_POSITIVE).setOnClickListener(new View.OnClickListener() {
								public void onClick(final View v) {
									final String pin = input.getText().toString().trim();
									// The shared secret comes first, from the receiver key, the
									// MAC, the salt and the trimmed PIN, and the client proof
									// after it.
									AirPlayCastSession.this.cryptoSession.computeSharedSecret(serverPublicKey.bytes(), AirPlayCastSession.this.macAddress.getBytes(), salt.bytes(), pin.getBytes());
									final NSData proof = new NSData(AirPlayCastSession.this.cryptoSession.computeClientProof(AirPlayCastSession.this.macAddress.getBytes(), salt.bytes(), AirPlayCastSession.this.clientPublicKey.bytes(), serverPublicKey.bytes()));
									final RequestTask pinPin = AirPlayCastSession.this.new RequestTask(AirPlayCastSession.this.httpClient, "/pair-setup-pin", "POST");
									final byte[][] pinPinBody = new byte[1][];
									final NSDictionary body = new NSDictionary();
									body.put("pk", AirPlayCastSession.this.clientPublicKey);
									body.put("proof", proof);
									try {
										pinPinBody[0] = AirPlayCastSession.this.encodePlist(body);
										pinPin.execute(pinPinBody);
									} catch (final IOException e) {
										e.printStackTrace();
									}
									dialog.dismiss();
								}
							});
						}
					});
					dialog.show();
					return;
				}
				// The step-1 reply carries the receiver's proof. A mismatch with
				// computeServerProof ends pairing silently; otherwise the encrypted setup payload
				// is sent.
				if (AirPlayCastSession.this.pairStep == 1) {
					AirPlayCastSession.this.pairStep = 2;
					NSDictionary dict;
					try {
						dict = (NSDictionary) PropertyListParser.parse((byte[]) bytes);
					} catch (final Exception ex) {
						ex.printStackTrace();
						return;
					}
					try {
						final NSData proof = (NSData) dict.objectForKey("proof");
						// A missing proof throws here, and the outer catch only logs it.
						if (!proof.equals(new NSData(AirPlayCastSession.this.cryptoSession.computeServerProof()))) {
							return;
						}
						final RequestTask pinPin = AirPlayCastSession.this.new RequestTask(AirPlayCastSession.this.httpClient, "/pair-setup-pin", "POST");
						final byte[][] pinPinBody = new byte[1][];
						final NSDictionary body = AirPlayCastSession.this.cryptoSession.encryptPairSetupPayload();
						try {
							pinPinBody[0] = AirPlayCastSession.this.encodePlist(body);
							pinPin.execute(pinPinBody);
						} catch (final IOException e) {
							e.printStackTrace();
						}
					} catch (final Exception ex2) {
						ex2.printStackTrace();
					}
					return;
				}
				// The step-2 reply gives epk and authTag. The decrypted key is stored as hex under
				// airplayltpk so that later sessions skip PIN entry; pair-verify starts even when
				// decryption fails.
				if (AirPlayCastSession.this.pairStep == 2) {
					AirPlayCastSession.this.pairStep = 3;
					NSDictionary dict;
					try {
						dict = (NSDictionary) PropertyListParser.parse((byte[]) bytes);
					} catch (final Exception ex) {
						ex.printStackTrace();
						return;
					}
					final NSData epk = (NSData) dict.objectForKey("epk");
					final NSData authTag = (NSData) dict.objectForKey("authTag");
					try {
						// If decryption throws, pairingKey keeps its old value, and nothing is
						// saved.
						AirPlayCastSession.this.pairingKey = AirPlayCastSession.this.cryptoSession.decryptPayload(epk.bytes(), authTag.bytes());
						final SharedPreferences.Editor edit = BrowserActivity.instance().getSharedPreferences("com.beldalor.tubio", 0).edit();
						edit.putString("airplayltpk", AirPlayCastSession.this.cryptoSession.toHex(AirPlayCastSession.this.pairingKey));
						edit.commit();
					} catch (final Exception ex3) {
						ex3.printStackTrace();
					}
					AirPlayCastSession.this.startPairVerify();
					return;
				}
			}
			if (this.path.equalsIgnoreCase("/pair-verify")) {
				// The first verify reply is 32 bytes of the receiver's public key followed by
				// encrypted data. The step becomes 4 before any checks, so the next reply is taken
				// as the final one.
				if (AirPlayCastSession.this.pairStep == 3) {
					AirPlayCastSession.this.pairStep = 4;
					// A null result, meaning status 400 or more, stops here with pairStep left at
					// 4.
					if (bytes == null) {
						return;
					}
					final RequestTask pinVerify = AirPlayCastSession.this.new RequestTask(AirPlayCastSession.this.httpClient, "/pair-verify", "POST");
					final byte[][] pinVerifyBody = new byte[1][];
					final byte[] response = (byte[]) bytes;
					// A reply shorter than 32 bytes is padded with zeros by copyOf, and
					// copyOfRange then throws, which the catch does not cover.
					final byte[] remotePublicKey = Arrays.copyOf(response, 32);
					final byte[] encryptedData = Arrays.copyOfRange(response, 32, response.length);
					final byte[] sharedSecret = ECDHCurve25519.generate_shared_secret(AirPlayCastSession.this.privateKey, remotePublicKey);
					try {
						// Key and IV are the first 16 bytes of SHA-512 over a label and the shared
						// secret; digest() resets md, so the second hash starts fresh.
						final MessageDigest md = MessageDigest.getInstance("SHA-512");
						byte[] aesKey = null;
						byte[] aesIv = null;
						md.update("Pair-Verify-AES-Key".getBytes());
						md.update(sharedSecret);
						aesKey = Arrays.copyOf(md.digest(), 16);
						md.update("Pair-Verify-AES-IV".getBytes());
						md.update(sharedSecret);
						aesIv = Arrays.copyOf(md.digest(), 16);
						final Cipher decrypt = Cipher.getInstance("AES/CTR/NoPadding");
						final SecretKeySpec keySpec = new SecretKeySpec(aesKey, "AES");
						decrypt.init(Cipher.DECRYPT_MODE, keySpec, new IvParameterSpec(aesIv));
						final byte[] plainData = decrypt.doFinal(encryptedData);
						// The decrypted data must verify against pairingKey as a signature over
						// the receiver's key followed by ours; on failure, playback is reset.
						if (!Ed25519.Verify(AirPlayCastSession.this.concat(remotePublicKey, AirPlayCastSession.this.publicKey), plainData, AirPlayCastSession.this.pairingKey)) {
							AirPlayCastSession.this.resetPlayback();
							return;
						}
						// The reply signs the two keys in the opposite order: ours first, then the
						// receiver's.
						final byte[] midData = Ed25519.Sign(AirPlayCastSession.this.concat(AirPlayCastSession.this.publicKey, remotePublicKey), SrpClient.verifyPrefix);
						final ByteBuffer newIV = ByteBuffer.wrap(aesIv);
						newIV.order(ByteOrder.BIG_ENDIAN);
						// Adds 4 to the big-endian number in IV bytes 8 to 15, for example a last
						// byte of 0x01 becomes 0x05 when there is no carry. wrap shares the array,
						// so aesIv changes too.
						newIV.putLong(8, newIV.getLong(8) + 4L);
						final Cipher encrypt = Cipher.getInstance("AES/CTR/NoPadding");
						encrypt.init(Cipher.ENCRYPT_MODE, keySpec, new IvParameterSpec(newIV.array()));
						final byte[] finalData = encrypt.doFinal(midData);
						try {
							// The second request is a fixed prefix followed by the encrypted
							// signature; its reply is handled at step 4.
							pinVerifyBody[0] = AirPlayCastSession.this.concat(HexUtil.decode("00000000"), finalData);
							pinVerify.execute(pinVerifyBody);
						} catch (final Exception ex2) {
							ex2.printStackTrace();
							AirPlayCastSession.this.resetPlayback();
						}
					} catch (final Exception ex4) {
						ex4.printStackTrace();
						AirPlayCastSession.this.resetPlayback();
					}
					return;
				}
				// The second verify reply ends pairing; resetPlayback runs whatever the reply was.
				if (AirPlayCastSession.this.pairStep == 4) {
					AirPlayCastSession.this.resetPlayback();
					return;
				}
			}
			if (bytes != null) {
				if (this.path.equalsIgnoreCase("/scrub")) {
					final String response = new String((byte[]) bytes);
					final int pos = response.indexOf("position: ");
					if (pos > 0) {
						final String position = response.substring(pos + 10).trim();
						final String duration = response.substring(10, pos - 1).trim();
						if (position.indexOf(",") >= 0) {
							position.replace(",", ".");
						}
						if (duration.indexOf(",") >= 0) {
							duration.replace(",", ".");
						}
						AirPlayCastSession.this.reportPlaybackTimes(position, duration);
					}
				}
				// The reply is a plist, and a missing duration or position becomes 0.0.
				if (this.path.equalsIgnoreCase("/playback-info")) {
					try {
						final NSDictionary root = (NSDictionary) PropertyListParser.parse((byte[]) bytes);
						final String duration = root.containsKey("duration") ? root.get("duration").toString() : "0.0";
						final String position = root.containsKey("position") ? root.get("position").toString() : "0.0";
						AirPlayCastSession.this.reportPlaybackTimes(position, duration);
					} catch (final Exception ex5) {
						ex5.printStackTrace();
					}
					// Cleared even when parsing fails, so polling goes on.
					AirPlayCastSession.this.positionRequested = false;
				}
			} else if (this.path.equalsIgnoreCase("/playback-info")) {
				// A failed request (status 400 or more) also ends it, so the next poll is sent.
				AirPlayCastSession.this.positionRequested = false;
			}
		}
	}
	 /**
	  * Creates JmDNS off the UI thread and registers the session for serviceType. For the
	  * _tubiofiretv type it also starts the startDiscovery thread and posts a DiscoveryTimeout to
	  * run on the main thread after 10000 ms.
	  */
	 class DiscoveryTask extends AsyncTask<String, Void, String> {
	        private DiscoveryTask() {
	        }

	        // falls back to the Fire TV receiver when mDNS found nothing but SSDP found a Fire TV
	        public static void startFireTvIfUndiscovered(DiscoveryTask task) {
	            if (!task.getSession().discovered && task.getSession().isFireTv) {
	                task.getSession().startFireTvSession();
	            }
	        }

	        @Override
	        protected String doInBackground(String... arrayOfString) {
	        	try {
	            	// The system property tubio.mdns.address names the local address to browse on instead.
	            	final String mdnsAddress = System.getProperty("tubio.mdns.address");
	            	// RestreamService.getLocalAddress() supplies the interface otherwise, and
	            	// TubioPlayer is the JmDNS instance name. An IOException returns its text,
	            	// which onPostExecute logs.
	            	AirPlayCastSession.this.mdnsService = JmDNS.create(mdnsAddress != null ? InetAddress.getByName(mdnsAddress) : RestreamService.getLocalAddress(), "TubioPlayer");
	            } catch (IOException ex) {
	            	return ex.toString();
	            }
	            if (AirPlayCastSession.this.mdnsService != null) {
	            	AirPlayCastSession.this.mdnsService.addServiceListener(AirPlayCastSession.this.serviceType, AirPlayCastSession.this);
	            	AirPlayCastSession.this.registered = true;
	            }
	            // Only this type adds the extra discovery thread and the timeout check.
	            if (AirPlayCastSession.this.serviceType.equalsIgnoreCase("_tubiofiretv._tcp.local.")) {
	            	AirPlayCastSession.this.startDiscovery();
	                new Handler(Looper.getMainLooper()).postDelayed(new DiscoveryTimeout(this), 10000L);
	            }
	            // "ok" is returned even when JmDNS.create gave null and no listener was registered.
	            return "ok";
	        }
	        
	        @Override
	        protected void onPostExecute(String result) {
	            // Any result other than ok is logged as a failure, and nothing is retried.
	            if ((result == null) || (!result.equals("ok"))) {
					BlankStrings.logVerbose("HttpCastStreamer", "Discovering mDNS failed: ", (result == null) ? "null" : result);
	                return;
	            }
				BlankStrings.logVerbose("HttpCastStreamer", "Discovering mDNS services of type: ", AirPlayCastSession.this.serviceType);
	        }

	        private AirPlayCastSession getSession() {
	            return AirPlayCastSession.this;
	        }
	    }

}
