package com.beldalor.tubio;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.graphics.Bitmap;
import android.media.MediaPlayer;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.provider.MediaStore;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.webkit.CookieManager;
import android.widget.ArrayAdapter;
import android.widget.FrameLayout;
import android.widget.ImageView;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.drawerlayout.widget.DrawerLayout;
import com.google.android.gms.security.ProviderInstaller;
import com.google.android.ump.ConsentInformation;
import com.google.android.ump.FormError;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import json.JsonArray;
import json.JsonWrapper;
import json.ParseError;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.ByteArrayEntity;
import startup.Initializer;
import startup.InitializerException;

public class BrowserActivity extends AppCompatActivity implements
		View.OnClickListener, UpnpDeviceListener, PlaybackStatusListener, MediaRouterCallback, StreamListener, PlayerDiscoveryListener, PlaybackListener, PlaybackControls, com.beldalor.util.ProgressReporter.ProgressCallback, ProviderInstaller.ProviderInstallListener, callback.ActivityListener {


	private String title = "Tubio playback";

	private HttpCastStreamer airPlayTask;
	private ChromecastStreamer chromecastStreamer;

	private String currentVideoUrl;
	protected String mimeType;

	private boolean castRequested;
	protected long durationMs;

	private boolean controlsInitialized;


	private volatile boolean canRequestAds = false;
	private volatile boolean adsStarted = false;

	private FallbackLoadTask loadTask;


	private int appVersion;
	private String contentType;
	private boolean lastErrorRetry;

	private TubioWebView webView;
	private AndroidAutoPlayer castManager2;
	private LocalPlayer localPlayer;
	PlaybackController playbackController;

	private QualityMode videoQuality;
	private boolean autoplay = false;

	private List recentItems;
	protected ArrayList castDevices = new ArrayList<>();

	private Map requestHeaders;

	private boolean consentChecked;

	private ImageView castButton;
	private Toolbar toolbar;
	private DrawerLayout drawerLayout;
	FrameLayout adContainer;

	private ArrayAdapter adapter;
	private ArrayAdapter routeAdapter;


	private static String apiUrl = "H+/XROMeo5cjm67sV1Nqa6/7VJsNnP1MQX67Ro7ZGr1N4NsuoKzw+SO+29hGF9a0Dxo+YLbFmMWIGfI0dEOk1Q==";
	public static String pendingToken;
	private boolean reloadRequired;
	private boolean dontShowRokuAlert;
	private boolean dontShowAppleTvAlert;
	private boolean dontShowFireTvAlert;


	private CastDevice castSession;
	private CastDevice lastCastDevice;

	MediaPlayer audioPlayer;
	private double lastPosition;

	private String currentUrl = "";
	private String pageTitle = "";
	private String fallbackUrl = "";
	protected String streamUrl;
	private String videoId;
	private String thumbnailUrl;
	protected Bitmap thumbnail;

	protected boolean pageLoaded;
	protected boolean playing;
	boolean initialized;

	private ConnectionState connectionState = ConnectionState.NOT_INITIALZIED;

	public enum ConnectionState {
		NOT_INITIALZIED,
		CONNECTED,
		NOT_CONNECTED
	}

	private String artist;


	private static class CaptionTrack {
		public final String language;
		public final String label;
		public final String url;
		public final boolean isLive;

		private CaptionTrack(String lang, String labelText, String urlText, boolean live) {
			this.language = lang;
			this.label = labelText;
			this.url = urlText;
			this.isLive = live;
		}
	}

	private void handleHttpError(String url, String requestUrl, int responseCode, int version, String type, boolean retry) {

		this.appVersion = version;

		this.contentType = type;

		this.lastErrorRetry = retry;

		// Only 400 through 424, except 405, count as failures here; 403 goes to the fallback,
		// while 405, 500 or 200 all go straight to playMedia.
		if (responseCode < 400 || responseCode > 424 || responseCode == 405) {

			playMedia(url);

		} else {
			dismissProgressDialog();

			if (responseCode != 404) {
				if (requestUrl.equals(this.fallbackUrl)) {
					Map<String, String> map = this.requestHeaders;

					// Retries are bounded: the first failure on the fallback URL cuts the headers
					// down to a lone User-Agent, so a second failure finds size 1 and shows the
					// error dialog instead of looping.
					if (map != null && (map.size() > 1)) {
						this.requestHeaders.clear();
						this.requestHeaders.put("User-Agent", System.getProperty("http.agent"));
						new FallbackLoadTask().execute(new String[]{this.fallbackUrl});
					} else {

						this.localPlayer.stop();
						resetPlayerState();

						showErrorDialog(getResources().getString(2131952073),
								String.format(getResources().getString(2131952115), responseCode));
					}
				} else {
					FallbackLoadTask task = new FallbackLoadTask();
					this.loadTask = task;
					this.mimeType = this.currentVideoUrl;
					task.execute(new String[]{this.fallbackUrl});
				}
			} else if (requestUrl.equals(this.fallbackUrl)) {
				playMedia(requestUrl);
			} else {
				FallbackLoadTask task = new FallbackLoadTask();
				this.mimeType = this.currentVideoUrl;
				task.execute(new String[]{this.fallbackUrl});
			}
		}
	}

	public static void openAppSettings(BrowserActivity browserActivity, DialogInterface dialogInterface, int which) {
		Intent intent = new Intent("android.settings.APPLICATION_DETAILS_SETTINGS");
		intent.setData(Uri.fromParts("package", "com.android.vending", null));
		intent.addFlags(268435456);
		browserActivity.startActivity(intent);
		// Closes every activity in this task after the settings screen is started.
		browserActivity.finishAffinity();
	}

	private void saveQualityChoice(MenuItem menuItem) {
		menuItem.setChecked(true);

		SharedPreferences preferences = getSharedPreferences("com.beldalor.tubio", Context.MODE_PRIVATE);

		Editor edit = preferences.edit();

		// Stored as the enum ordinal, so reordering or inserting QualityMode constants changes
		// what saved values mean.
		edit.putInt("AUTO_QUALITY", this.videoQuality.ordinal());
		edit.apply();
	}

	public static boolean isActive(BrowserActivity browserActivity) {
		return !browserActivity.consentChecked;
	}

	public static String fetchUrlText(String urlString, Map<String, String> headers) {
		HttpURLConnection connection = null;

		InputStream inputStream = null;
		try {
			URL url = new URL(urlString);
			connection = (HttpURLConnection) url.openConnection();
			connection.setRequestMethod("GET");
			connection.setInstanceFollowRedirects(true);
			connection.setConnectTimeout(15000);
			connection.setReadTimeout(20000);
			connection.setUseCaches(false);

			if (headers != null) {
				for (Map.Entry<String, String> entry : headers.entrySet()) {
					String key = entry.getKey();
					// Skipped because HttpURLConnection only unzips the response on its own when
					// it set Accept-Encoding itself; a caller-supplied value would hand back
					// compressed bytes to the text reader.
					if (key != null && "Accept-Encoding".equalsIgnoreCase(key)) {
						continue;
					}
					connection.setRequestProperty(key, entry.getValue());
				}
			}

			connection.connect();

			int responseCode = connection.getResponseCode();
			// 206 is accepted as well as 200, so a partial-content reply is still read as text.
			if (responseCode != HttpURLConnection.HTTP_OK && responseCode != HttpURLConnection.HTTP_PARTIAL) {
				// Retry once without the custom headers
				if (headers != null) {
					connection.disconnect();
					return fetchUrlText(urlString, null);
				}

				return null;
			}

			inputStream = connection.getInputStream();

			BufferedReader reader = new BufferedReader(new InputStreamReader(inputStream, "UTF-8"), 8);
			StringBuilder sb = new StringBuilder();
			String line;
			while ((line = reader.readLine()) != null) {
				sb.append(line).append('\n');
			}
			// Every line, the last included, ends with '\n', so the result differs from the raw
			// body in line endings.
			return sb.toString();
		} catch (Exception ignored) {
		} finally {
			if (inputStream != null) {
				try {
					inputStream.close();
				} catch (Exception ignored) {
				}
			}
			if (connection != null) {
				connection.disconnect();
			}
		}
		// Any exception, including a timeout after 15 s connecting or 20 s reading, ends up here
		// as null.
		return null;
	}

	private void setAlertDismissed(String prefsKey) {
		try {
			// Writes only when the matching in-memory flag is already true; any other key, or a
			// false flag, leaves preferences untouched.
			if ((prefsKey.equalsIgnoreCase("DONT_SHOW_ROKU_ALERT") && this.dontShowRokuAlert)
					|| (prefsKey.equalsIgnoreCase("DONT_SHOW_APPLETV_ALERT") && this.dontShowAppleTvAlert)
					|| (prefsKey.equalsIgnoreCase("DONT_SHOW_FIRETV_ALERT") && this.dontShowFireTvAlert)) {
				getSharedPreferences("com.beldalor.tubio", Context.MODE_PRIVATE).edit().putBoolean(prefsKey, true).apply();
			}
		} catch (Exception ignored) {
		}
	}

	public static void schedulePostDelayedRefresh(BrowserActivity browserActivity) {
		if (browserActivity.isPlayingNow()) {
			// Re-posts after 3000 ms, and only while playback is running.
			browserActivity.adContainer.postDelayed(new BrowserActivityRunnable(browserActivity), 3000L);
		}
	}

	/**
	 * Tries SAPISID first, then __Secure-3PAPISID, then __Secure-1PAPISID; returns null when none
	 * is present.
	 */
	private static String getAuthCookie(String cookieHeader) {
		String cookieValue = getCookieValue(cookieHeader, "SAPISID");
		if (cookieValue != null) {
			return cookieValue;
		}
		cookieValue = getCookieValue(cookieHeader, "__Secure-3PAPISID");
		if (cookieValue != null) {
			return cookieValue;
		}
		cookieValue = getCookieValue(cookieHeader, "__Secure-1PAPISID");
		return cookieValue;
	}


	final void onSessionChanged(CastDevice castDevice) {
		this.castSession = castDevice;
		CastDevice selected = this.castSession;
		if (selected == null || selected.getType() != 6) {
			this.webView.setShouldIntercept(true);
			CastDevice chromecastDevice = this.castSession;
			if (chromecastDevice != null && chromecastDevice.getType() == 2) {
				ChromecastStreamer streamer = this.chromecastStreamer;
				// A streamer that rejects the device drops it from the list and clears the
				// session, so the later type checks in this method see null and do nothing.
				if (!(streamer == null || streamer.selectDisplay(castDevice))) {
					removeVideoFromList(this.castSession);
					this.castSession = null;
				}
			}
			// Roku
			CastDevice rokuDevice = this.castSession;
			if (rokuDevice != null && rokuDevice.getType() == 3 && this.castSession.rokuScore >= 11.5d && !isFinishing() && !this.dontShowRokuAlert) {
				showAppAlert(2131952096, this.castSession.rokuScore, "DONT_SHOW_ROKU_ALERT", "https://channelstore.roku.com/details/47ff09d5c7e0a0c91e651a988ddd0538/tubio");
			}
			// AppleTv
			CastDevice appleTvDevice = this.castSession;
			if (appleTvDevice != null && appleTvDevice.getType() == 1 && getCastStreamer().getServiceType().equalsIgnoreCase("_airplay._tcp.local.")) {
				getCastStreamer().setServerInfo(this.castSession);
				// Stays 15.0 when the version cannot be read or parsed, which keeps it below the
				// 16.0 alert threshold.
				double tvOSVersion = 15.0d;
				try {
					tvOSVersion = Double.parseDouble(CastController.extractVersion(new String(this.castSession.getAirPlayDevice().getPropertyBytes("osvers"))));
				} catch (Exception ignored) {
				}
				if (!isFinishing() && !this.dontShowAppleTvAlert && tvOSVersion >= 16.0d) {
					showAppAlert(2131951659, tvOSVersion, "DONT_SHOW_APPLETV_ALERT", "https://apps.apple.com/us/app/id6444896915");
				}
			}
			CastDevice castSdkDevice = this.castSession;
			if (castSdkDevice != null && castSdkDevice.getType() == 5) {
				AndroidAutoPlayer mediaRouterCastController = this.castManager2;
				if (mediaRouterCastController == null || mediaRouterCastController != null && !mediaRouterCastController.isServiceReady()) {
					onConnected();
				}
			}
		} else {
			// Interception is switched off only for a selected type-6 device; every other
			// selection, including none, switches it on.
			this.webView.setShouldIntercept(false);
		}
	}

	public static void onConsentInfoUpdated(BrowserActivity browserActivity, ConsentInformation consentInformation, FormError formError) {
		if (consentInformation.canRequestAds()) {
			// The flag is set before tryStartAds so that call sees ads as allowed.
			browserActivity.canRequestAds = true;
			browserActivity.tryStartAds();
		}
	}

	private void fetchPlayerPage(String url) {
		new UrlFetchTask(url).execute(new String[0]);
	}

	public static void hideOverlay(BrowserActivity browserActivity) {
		// Does nothing unless playback is running.
		if (browserActivity.isPlayingNow()) {
			browserActivity.adContainer.setVisibility(View.GONE);
			TubioWebView view = browserActivity.webView;
			if (view != null) {
				view.resumeContent();
			}
		}
	}

	private String capitalizeFirstLetter(String text) {
		String upperCase;

		// Returns null or empty input unchanged, unlike ensureCapitalized, which turns null into
		// "".
		if (text != null && !text.isEmpty()) {
			upperCase = text.substring(0, 1).toUpperCase();
			text = text.substring(1);
			text = upperCase + text;
		}
		return text;
	}

	private void saveBoolean(String prefName, boolean value) {
		SharedPreferences sharedPrefs = getSharedPreferences("com.beldalor.tubio", Context.MODE_PRIVATE);
		Editor editor;
		editor = sharedPrefs.edit();
		editor.putBoolean(prefName, value);
		editor.apply();
	}

	public static void onFileCopied(BrowserActivity browserActivity, File file, File sourceFile) {
		File result;

		try {
			result = file;
			// On a failed copy or an exception the partial target is deleted and the source path
			// is used instead, so the runnable always gets a file.
			if (!com.beldalor.util.FileCopier.copy(sourceFile, file)) {
				result.delete();
				result = new File(sourceFile.getPath());
			}
		} catch (Exception unused) {
			file.delete();
			result = new File(sourceFile.getPath());
		}
		browserActivity.runOnUiThread(new BrowserFileRunnable(browserActivity, result));
	}

	private String ensureCapitalized(String text) {
		// Null and empty both return "", and an already upper-case first letter is returned as is.
		if (text == null || text.length() == 0) {
			return "";
		}
		char charAt = text.charAt(0);
		if (Character.isUpperCase(charAt)) {
			return text;
		}
		StringBuilder sb = new StringBuilder();
		sb.append(Character.toUpperCase(charAt));
		sb.append(text.substring(1));
		return sb.toString();
	}

	private String getVideoIdFromPage() {
		String url;

		if (this.currentUrl == null) {
			url = this.webView.getUrl();
		} else {
			url = this.currentUrl;
		}
		String id = TubioWebView.extractVideoId(url);
		if (id != null) {
			return id;
		}
		return null;
	}

	public static void setAudioSource(BrowserActivity browserActivity, String url) {
		try {
			// -1 marks that no position has been recorded for the new source.
			browserActivity.lastPosition = -1.0d;
			// reset() is needed before setDataSource on a player that already held a source;
			// prepare() blocks until the source is ready. Errors are only printed.
			browserActivity.audioPlayer.reset();
			browserActivity.audioPlayer.setDataSource(url);
			browserActivity.audioPlayer.prepare();
		} catch (Exception exc) {
			exc.printStackTrace();
		}
	}

	public static HttpPost buildPlayerRequest2(String videoId, boolean anonymous) throws UnsupportedEncodingException, NoSuchAlgorithmException {
		HttpPost request = new HttpPost(apiUrl);

		Map headers = buildRequestHeaders(anonymous);
		// Headers from buildRequestHeaders are added before any cookie or authorization headers.
		for (String name : (Set<String>) headers.keySet()) {
			request.addHeader(name, (String) headers.get(name));
		}
		String cookieHeader = CookieManager.getInstance().getCookie("https://www.youtube.com");

		String auth;
		String origin = "https://www.youtube.com";

		// Signed-in requests carry the session cookie and a SAPISIDHASH authorization header
		if (!anonymous && cookieHeader != null && (auth = getAuthCookie(cookieHeader)) != null) {
			long timestamp = System.currentTimeMillis() / 1000;
			String hash = sha1Hex(timestamp + " " + auth + " " + origin);
			String authHeader = "SAPISIDHASH " + timestamp + "_" + hash;
			request.addHeader("Cookie", cookieHeader);
			request.addHeader("Authorization", authHeader);
			request.addHeader("X-Origin", origin);
		}

		JsonWrapper payload = buildPlayerRequest(videoId, anonymous);

		// The JSON body is always encoded as UTF-8.
		byte[] body = payload.toString().getBytes("UTF-8");
		request.setEntity(new ByteArrayEntity(body));
		return request;
	}

	public static void stopAirPlayScan(BrowserActivity browserActivity) {
		try {
			HttpCastStreamer httpcastController = browserActivity.airPlayTask;
			if (httpcastController != null) {
				httpcastController.stopMulticastDiscovery();
			}
		} catch (Exception ignored) {
		}
	}

	private List parseCaptionTracks(String json) throws ParseError {
		ArrayList<CaptionTrack> list = new ArrayList<CaptionTrack>();
		JsonWrapper captions = new JsonWrapper(json).optObject("captions");
		if (captions != null && (captions = captions.optObject("playerCaptionsTracklistRenderer")) != null) {
			String captionUrl;
			JsonArray tracks = captions.optArray("captionTracks");
			if (tracks != null) {
				int i = 0;
				while (i < tracks.length()) {
					JsonWrapper track = tracks.getObject(i);
					JsonWrapper name;
					String captionLabel;
					String language = track.getString("languageCode");
					boolean isLive = track.optString("kind", "").equals("asr") || track.optBoolean("asr", false);
					name = track.optObject("name");
					if (name != null) {
						captionLabel = name.optString("simpleText", language);
					} else {
						captionLabel = language;
					}
					// Locale.getDisplayName(locale) names the language in that language itself,
					// for example "de" gives "Deutsch"; whenever it is non-empty it replaces the
					// label taken from "name".
					Locale locale = Locale.forLanguageTag(language);
					String displayLanguage = locale.getDisplayName(locale);
					if (displayLanguage != null && !displayLanguage.isEmpty()) {
						captionLabel = capitalizeFirstLetter(displayLanguage);
					}
					if (isLive) {
						captionLabel = captionLabel + " (auto)";
					}
					captionUrl = track.getString("baseUrl");
					if (captionUrl != null && !captionUrl.isEmpty()) {
						// Appends with '&', so baseUrl is expected to already carry a query
						// string.
						list.add(new CaptionTrack(language, captionLabel, captionUrl + "&fmt=vtt", false));
					}
					i++;
				}
			}
		}

		return list;
	}

	public static void startPlayback(BrowserActivity browserActivity, String url) {
		String decoded;
		try {
			decoded = com.beldalor.util.PayloadCodec.convert(com.beldalor.util.PayloadCodec.parse(http.ConfigFlags.fetch(url, browserActivity.requestHeaders, false, true)), false, pendingToken);
		} catch (Exception unused) {
			decoded = null;
		}
		// Any failure while fetching or converting leaves decoded null, and the raw URL is played
		// instead.
		if (decoded != null) {
			com.beldalor.util.StreamBuilder builder = com.beldalor.util.StreamBuilder.getInstance();
			builder.load(decoded);
			builder.process();
			browserActivity.getActivePlayer().play(builder.getResult(), browserActivity.title, browserActivity.artist, browserActivity.thumbnailUrl, browserActivity.mimeType, browserActivity.durationMs, browserActivity.requestHeaders, browserActivity.castSession);
		} else {
			browserActivity.getActivePlayer().play(url, browserActivity.title, browserActivity.artist, browserActivity.thumbnailUrl, browserActivity.mimeType, browserActivity.durationMs, browserActivity.requestHeaders, browserActivity.castSession);
		}
		// Runs on the UI thread after play has been called on whichever player is active.
		browserActivity.runOnUiThread(new ActivityStopRunnable(browserActivity));
	}

	private void checkNetworkState() {
		ConnectivityManager connectivityManager = (ConnectivityManager) getSystemService("connectivity");
		if (connectivityManager != null) {
			NetworkInfo networkInfo = connectivityManager.getNetworkInfo(1);
			boolean isWifi = networkInfo != null && networkInfo.isConnected();

			// Falls back to scanning every network's capabilities when the per-type lookup reports
			// no connected Wi-Fi.
			if (!isWifi) {
				for (Network network : connectivityManager.getAllNetworks()) {
					NetworkCapabilities caps = connectivityManager.getNetworkCapabilities(network);
					if (caps != null && caps.hasTransport(NetworkCapabilities.TRANSPORT_WIFI)) {
						isWifi = true;
						break;
					}
				}
			}

			boolean hasDlnaDevices = false;
			ArrayAdapter listAdapter = this.adapter;
			if (listAdapter != null && listAdapter.getCount() > 1) {
				hasDlnaDevices = true;
			}
			boolean carConnected = false;
			AndroidAutoPlayer manager = this.castManager2;
			if (manager != null && manager.isCarConnected()) {
				carConnected = true;
			}


			// Going offline needs no Wi-Fi, no listed devices and no car connection; coming back
			// online needs only Wi-Fi. Each handler runs once per state change because the state
			// is compared first.
			if (!isWifi && !hasDlnaDevices && !carConnected && !isFinishing() && this.connectionState != ConnectionState.NOT_CONNECTED) {
				this.connectionState = ConnectionState.NOT_CONNECTED;
				handleDisconnected();
			}

			if (isWifi && this.connectionState != ConnectionState.CONNECTED) {
				this.connectionState = ConnectionState.CONNECTED;
				handleConnected();
			}
		}
	}

	private void clickSkipButton() {
		System.gc();
		TubioWebView view = this.webView;
		if (view != null) {
			view.resumeContent();
		}
		// Picks the third or fourth button of that class, depending on whether the first button's
		// markup contains 'button-renderer-text'.
		this.webView.runScript("(function() {    var firstButton = document.getElementsByClassName('c3-material-button-button')[0];    var buttonNextIndex = (firstButton.innerHTML.indexOf('button-renderer-text') < 0) ? 2 : 3;    var buttonNext = document.getElementsByClassName('c3-material-button-button')[buttonNextIndex];    buttonNext.click();  })();", null);
	}

	public static void initLibrary(BrowserActivity browserActivity, Initializer initializer) {
		try {
			initializer.initialize(browserActivity.getApplication());
		} catch (InitializerException unused) {
		}
	}

	private void pickMediaFile() {
		Intent intent = new Intent("android.intent.action.PICK", MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
		// From API 26 the picker is asked for a video directory type; older versions accept any
		// type, narrowed by the MIME_TYPES extra to images and videos.
		if (Build.VERSION.SDK_INT >= 26) {
			intent.setType("vnd.android.cursor.dir/video");
		} else {
			intent.setType("*/*");
		}
		intent.putExtra("android.intent.extra.MIME_TYPES", new String[]{"image/*", "video/*"});
		try {
			// Request code 101 has to match the one checked when the result comes back; a missing
			// picker is silently ignored.
			startActivityForResult(intent, 101);
		} catch (Exception unused) {
		}
	}

	final void showAlertDialog(int messageRes, boolean showSettings) {
		// Skips the dialog while the activity is finishing, destroyed or detached, since showing
		// it then can throw BadTokenException.
		if (!isFinishing() && !isDestroyed() && getWindow().getDecorView().isAttachedToWindow()) {
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setTitle(getResources().getString(2131951781));
			builder.setMessage(getResources().getString(messageRes));
			if (showSettings) {
				builder.setPositiveButton(2131951850, new ConfirmListener(this));
				builder.setNegativeButton(2131952060, null);
			} else {
				builder.setPositiveButton(getResources().getString(2131952064), null);
			}
			Dialog show = builder.create();
			try {
				show.show();
			} catch (WindowManager.BadTokenException unused) {
			}
			// Preferences are reloaded and autoplay is cleared even if show() threw.
			loadPreferences();
			this.autoplay = false;
			loadQualityPreference(getSharedPreferences("com.beldalor.tubio", Context.MODE_PRIVATE));
			refreshMenu();
		}
	}

	public static void onPlaybackResolved(BrowserActivity browserActivity, VideoInfo videoInfo) {
		browserActivity.startPageLoad(videoInfo.url, videoInfo.headers, videoInfo.id, videoInfo.name, videoInfo.duration, videoInfo.checked);
	}

	private void resolvePlayback(String url, Map headers, String contentId,
								 MediaInfo2 info, boolean triggerPageLoad) {
		String mime;
		if (info == null || info.contentType == null) {
			mime = guessMimeType(url, "video/mp4");
		} else {
			mime = info.contentType;
		}

		// Without media info the duration is 0 and the type falls back to a guess defaulting to
		// video/mp4.
		long duration = (info != null) ? info.durationMs : 0L;
		boolean audio = (info != null) ? info.audioOnly : false;

		boolean playable = MediaUtils.isPlayable(url, mime);

		VideoInfo.AdClassification ad = VideoInfo.AdClassification.ENotAd;
		Uri uri = null;
		try {
			uri = Uri.parse(url);
		} catch (Exception ignored) {
		}

		com.beldalor.util.CastManager manager = com.beldalor.util.CastManager.getInstance();

		// A definite ad match takes precedence over the two likely-ad heuristics.
		if (manager.isAd(url)) {
			ad = VideoInfo.AdClassification.EAd;
		} else if (manager.isLikelyAdUrl(url, this.currentUrl) || manager.isLikelyAd(uri, mime, currentUrl, duration)) {
			ad = VideoInfo.AdClassification.ELikelyAd;
		}

		boolean added = addVideoEntry(url, headers, contentId, duration, mime, audio, playable, ad, !triggerPageLoad);

		if (!added) {
			return;
		}

		// Ads, likely or certain, stay recorded in the list but never start playback or the device
		// dialog.
		if (ad != VideoInfo.AdClassification.ENotAd) {
			return;
		}

		// With more than one cast device the user picks from a dialog instead of loading the page
		// directly.
		if (castDevices != null && castDevices.size() > 1) {
			showDeviceDialog();
		} else if (triggerPageLoad) {
			startPageLoad(url, headers, contentId, mime, duration, audio);
		}
	}

}
