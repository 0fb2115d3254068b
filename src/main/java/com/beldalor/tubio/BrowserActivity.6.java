package com.beldalor.tubio;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.media.MediaMetadataRetriever;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import com.google.android.gms.security.ProviderInstaller;
import com.google.android.libraries.ads.mobile.sdk.banner.AdView;
import com.google.android.libraries.ads.mobile.sdk.initialization.InitializationStatus;
import com.google.android.libraries.ads.mobile.sdk.interstitial.InterstitialAd;
import com.google.android.ump.ConsentInformation;
import com.google.android.ump.UserMessagingPlatform;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

public class BrowserActivity extends androidx.appcompat.app.AppCompatActivity
	implements View.OnClickListener, UpnpDeviceListener, PlaybackStatusListener,
			MediaRouterCallback, StreamListener, PlayerDiscoveryListener,
			PlaybackListener, PlaybackControls,
			com.beldalor.util.ProgressReporter.ProgressCallback, ProviderInstaller.ProviderInstallListener,
			events.ActivityListener {

	protected ArrayList castDevices = new ArrayList();
	public static String VIDEOS_PAGE_TAG = "PAGE_VIDEOS";
	InterstitialAd interstitialAd;
	AdView bannerAd;
	boolean playAudioOnDevice;
	boolean audioPlayerReady;
	MediaPlayer audioPlayer;
	private String currentTitle = "";
	private String title = "Tubio playback";
	private CastDevice castSession;
	private Bitmap thumbnail;
	public int savedProgress;
	private String artist;
	private String thumbnailUrl;
	private TubioWebView webView;
	protected String mimeType;
	PageStore pageStore;
	final Handler messageHandler = new BillingConnectHandler(this);
	MediaNotificationController adSession;
	protected long durationMs;
	private long lastUpdateTime;
	protected boolean isLocalFile;
    private Toast toast;
	private boolean requestDesktop;
    private boolean controlsInitialized;
	boolean requestingDevice;
	private boolean consentChecked;
	private DlnaRendererController localPlayer;
	protected boolean audioOnly2;
	protected boolean castingActive;
	protected Bitmap artwork;
	private List audioTracks;
	private List fallbackStreams;
	private FrameLayout badgeOverlay;
	private TextView badgeText;
	private String fallbackUrl="";
	private CastController castController;
	private ChromecastStreamer chromecastStreamer;
	private AndroidAutoPlayer castManager2;
	private LocalDevicePlayer localDevicePlayer;
	Timer refreshTimer;
	private Timer progressTimer;
	private DelayedTask delayedTask;
	private String pendingUrl;
	private Menu optionsMenu=null;
	final Handler mainHandler = new Handler(Looper.getMainLooper());
	private String currentVideoUrl;
	private boolean menuUpdatePending=false;
	private boolean canRequestAds=false;
	private volatile boolean billingReady2=false;
	protected SeekBar seekBar;
	private Map requestHeaders;
	private Toolbar toolbar;
	public String subtitleFormat;

	/**
	 * Each run reschedules itself 5 s later on the same timer. Once refreshTimer is cancelled,
	 * schedule throws IllegalStateException, which is swallowed here and ends the chain.
	 */
	class DevicesRefresh extends TimerTask {
		@Override
		public void run() {
			BrowserActivity.this.deviceHandler.sendEmptyMessage(0);
			try {
				BrowserActivity activity = BrowserActivity.this;
				activity.refreshTimer.schedule(activity.new DevicesRefresh(), 5000L);
			} catch (Exception ignored) {
			}
		}
	}

	/**
	 * Each session type gets its own subtitle format and player. Types other than 0, 1, 2, 4 and 5
	 * return without changing subtitleFormat.
	 */
	private void applySubtitles(String path) {
		if (castSession.getType() == 2) {
			subtitleFormat = "vtt";
			localPlayer.loadSubtitle(path, false);
			chromecastStreamer.setSubtitle(localPlayer.subtitleUrl, "", "");
			// When not casting, the media is prepared again with the subtitle, and playback
			// resumes from the local stream URL.
			if (castingActive) {
				resumePlayback(true, false);
				return;
			}
			localPlayer.prepareMedia(currentTitle, title, artist, thumbnailUrl, mimeType, requestHeaders);
			resumePlayback(true, true);
			return;
		}
		if (castSession.getType() == 0) {
			subtitleFormat = "srt";
			localPlayer.loadSubtitle(path, true);
			resumePlayback(true, false);
			return;
		}
		if (castSession.getType() != 4 && castSession.getType() != 1 && castSession.getType() != 5) {
			return;
		}
		subtitleFormat = "vtt";
		localPlayer.loadSubtitle(path, false);
		if (castSession.getType() == 4) {
			localDevicePlayer.setSubtitle(localPlayer.subtitleUrl, "", getResources().getString(2131952117));
		} else if (castSession.getType() == 5) {
			AndroidAutoPlayer player = castManager2;
			// With no type-5 player, the subtitle is skipped but playback still resumes.
			if (player != null) {
				player.setSubtitle(localPlayer.subtitleUrl, "st", getResources().getString(2131952117));
			}
		} else {
			getReceiverPlayer().setSubtitle(localPlayer.subtitleUrl, "st", getResources().getString(2131952117));
		}
		resumePlayback(true, false);
	}

	/**
	 * Needs a positive duration, a session of a known type, and non-audio content. Type 0
	 * qualifies while casting only when localPlaybackMode is 0.
	 */
	private boolean isCastReady() {
		if(durationMs<=0)
			return false;
		CastDevice device = castSession;
		if (device == null) {
			return false;
		}

		int type = device.getType();
		if (type != 0 && type != 2 && type != 4 && type != 1 && type != 5) {
			return false;
		}
		if (type == 0 && castingActive) {
			if(config.ConfigFlags.localPlaybackMode!=0)
			return false;
		}

		if (audioOnly2) {
			return false;
		}

		String mime = mimeType;
		if (mime != null && mime.toLowerCase().startsWith("audio")) {
			return false;
		}
		if(type==1) // only the Fire TV receiver service qualifies
		{
			return getReceiverPlayer().getServiceType().equalsIgnoreCase("_tubiofiretv._tcp.local.");
		}
		return true;
	}

	/**
	 * Creates the web view only once. The runnable runs whether the view is new or already exists,
	 * but not when the activity is finishing or destroyed.
	 */
	public static void attachWebView(BrowserActivity a, Runnable r, ViewGroup parenView){

		if (a.isFinishing() || a.isDestroyed())
			return;
		if (a.webView != null) {
			if (r != null) {
				r.run();
			}
			return;
		}

		a.webView = new TubioWebView(a);
		// The view is attached to its parent before initWebView runs.
		parenView.addView(a.webView);
		a.initWebView();
		if (r != null) {
			r.run();
		}
	}
	/**
	 * Each byte becomes two lowercase hex digits, because %x treats a Byte as unsigned: -1 gives
	 * "ff". A 20-byte SHA-1 gives 40 characters.
	 */
	private static String sha1Hex(String value) throws NoSuchAlgorithmException {
		byte[] bytes = MessageDigest.getInstance("SHA-1").digest(value.getBytes(StandardCharsets.UTF_8));
		StringBuilder buffer = new StringBuilder();
		for (byte aByte : bytes) {
			buffer.append(String.format("%02x", aByte));
		}

		return buffer.toString();
		}
	/**
	 * Posted with runOnUiThread so the task runs on the main thread whichever thread calls this.
	 */
	public static void onAdsInitialized(BrowserActivity a, InitializationStatus initializationStatus) {
		a.runOnUiThread(new ActivityTask(a));
	}
	public static void showConsentForm(BrowserActivity a, ConsentInformation consentInformation) {
		UserMessagingPlatform.loadAndShowConsentFormIfRequired(a, new ConsentDismissListener(a, consentInformation));
	}
	private Drawable createBadgeBackground() {
		GradientDrawable background = new GradientDrawable(
				GradientDrawable.Orientation.TOP_BOTTOM,
				new int[] { Color.rgb(255, 80, 80), Color.rgb(180, 0, 0) });
		background.setCornerRadius(dpToPx(9));
		return background;
	}

	private boolean isPlayableUrl(String url) {
		return 1 != 0 && url != null && matchesMediaUrl(url);
	}

	private Drawable createRoundedBackground(int color) {
		GradientDrawable background = new GradientDrawable();
		background.setColor(color);
		// A 25 dp radius on the 50 dp overlay makes it a circle.
		background.setCornerRadius(dpToPx(25));
		return background;
	}

	/**
	 * Built once and reused. It starts hidden and sits 16 dp from the bottom-end corner.
	 */
	private void ensureBadgeOverlay() {
		if (badgeOverlay != null) {
			return;
		}

		badgeOverlay = new FrameLayout(this);
		int sizePx = dpToPx(50);
		FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(sizePx, sizePx);
		params.gravity = Gravity.BOTTOM | Gravity.END;
		int margin = dpToPx(16);
		params.setMargins(0, 0, margin, margin);
		badgeOverlay.setLayoutParams(params);
		// Integer.MIN_VALUE is half-transparent black
		badgeOverlay.setBackground(createRoundedBackground(Integer.MIN_VALUE));
		badgeOverlay.setElevation(dpToPx(4));
		badgeOverlay.setVisibility(View.GONE);
		// Clipping is turned off here and on the container so the corner badge and the shadow are
		// not cut at the edges.
		badgeOverlay.setClipToPadding(false);
		badgeOverlay.setClipChildren(false);

		ImageView cloudIcon = new ImageView(this);
		cloudIcon.setImageResource(R.drawable.youtubeicon3);
		cloudIcon.setImageTintMode(PorterDuff.Mode.SRC_IN);
		cloudIcon.setColorFilter(Color.WHITE);
		FrameLayout.LayoutParams iconParams = new FrameLayout.LayoutParams(
				dpToPx(24),
				dpToPx(24));
		iconParams.gravity = Gravity.CENTER;
		badgeOverlay.addView(cloudIcon, iconParams);

		badgeText = new TextView(this);
		badgeText.setTextColor(Color.WHITE);
		badgeText.setTextSize(12);
		badgeText.setGravity(Gravity.CENTER);
		badgeText.setBackground(createBadgeBackground());
		badgeText.setVisibility(View.GONE);
		int textPadding = dpToPx(4);
		badgeText.setPadding(textPadding, dpToPx(1), textPadding, dpToPx(1));
		FrameLayout.LayoutParams badgeParams = new FrameLayout.LayoutParams(
				ViewGroup.LayoutParams.WRAP_CONTENT,
				ViewGroup.LayoutParams.WRAP_CONTENT);
		badgeParams.gravity = Gravity.END | Gravity.TOP;
		badgeParams.setMargins(0, dpToPx(2), dpToPx(2), 0);
		badgeOverlay.addView(badgeText, badgeParams);

		badgeOverlay.setOnClickListener(new BrowserClickListener(this));
		ViewGroup mainContainer = (ViewGroup) findViewById(R.id.main);
		mainContainer.setClipToPadding(false);
		mainContainer.setClipChildren(false);
		if(Build.VERSION.SDK_INT>=36)
		disableFitsSystemWindowsRecursively(badgeOverlay);
		mainContainer.addView(badgeOverlay);
	}

	private void loadMetadata(String path) {
		stopCurrentPlayback();
		List list = audioTracks;
		if (list != null) {
			list.clear();
		}
		List list2 = fallbackStreams;
		if (list2 != null) {
			list2.clear();
		}
		MediaMetadataRetriever retriever = null;
		try {
			retriever = new MediaMetadataRetriever();
			retriever.setDataSource(path);
			String dur = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION);
			if (dur != null) {
				durationMs = Long.parseLong(dur);
			}

			String embeddedTitle = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_TITLE);

			// Artist
			String embeddedArtist = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_AUTHOR);
			if (embeddedArtist == null)
				embeddedArtist = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST);
			if (embeddedArtist == null)
				embeddedArtist = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUMARTIST);

			String embeddedAlbum = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM);
			// Keeps the mime type so resumePlayback can restore it when it switches to the
			// fallback URL.
			currentVideoUrl = mimeType;

			if (embeddedTitle != null)
				title = embeddedTitle;
			artist = embeddedArtist;
			thumbnailUrl= embeddedAlbum;
			thumbnail = null;
			byte[] art = retriever.getEmbeddedPicture();
			if (art != null) {
				thumbnail = BitmapFactory.decodeByteArray(art, 0, art.length);
			} else if (mimeType != null && mimeType.contains("video") && durationMs > 0) {
				// Takes the middle of the clip and scales it by 1000, from ms to µs. For example,
				// 90000 ms gives 45000000.
				long seekTime = ((durationMs / 2) * 1000);
				// The retriever is handed to the frame grabber thread, so it is not released here
				new Thread(new FrameGrabber(this, retriever,seekTime, path)).start();
				// This return skips both the release below and the ActivityUrlTask post, so only
				// embedded art or a failed path reaches them.
				return;
			}

		} catch (Exception e) {
			e.printStackTrace();
		} catch (Throwable th) {
			if (retriever != null) {
				try {
					retriever.release();
				} catch (Exception ignored) {
				}
			}
			throw th;
		}
		if (retriever != null) {
			try {
				retriever.release();
			} catch (Exception ignored) {
			}
		}
		runOnUiThread(new ActivityUrlTask(this, path));
	}

	final void savePageShortcut(int slot, String url) {
		Bitmap screenshot = webView.captureBitmap();
		if (screenshot == null) {
			showToastMessage(getResources().getString(2131951781));
			return;
		}
		Bitmap scaled = scaleBitmap(screenshot, 100.0F);
		pageStore.savePage(slot, webView.getTitle(), url, scaled, artwork);
		showToastMessage(getResources().getString(2131951666));
		screenshot.recycle();
	}

	private void showDeviceDialog() {
		cancelToast();
		FragmentManager fm = getSupportFragmentManager();
		// A dialog shown after state is saved would throw, and the tag check keeps a second copy
		// from stacking. The device list is copied, so the dialog keeps a snapshot.
		if (!fm.isStateSaved() && !fm.isDestroyed()) {
			Fragment existing = fm.findFragmentByTag(VIDEOS_PAGE_TAG);
			if (!(existing instanceof VideoListDialogFragment)) {
				VideoListDialogFragment d = VideoListDialogFragment.newInstance(new ArrayList(castDevices));
				d.setListener(new BrowserPlaybackListener(this));
				d.show(getSupportFragmentManager(), VIDEOS_PAGE_TAG);
			}
		}
	}
	/**
	 * Without a session, playback is not remote. Types 0 and 4 also count as local.
	 */
	private boolean isRemotePlayback() {
		return castSession != null && castSession.getType() != 0 && castSession.getType() != 4;
	}

	public static void castUrl(BrowserActivity a, String url) {
		a.playMedia(url);
	}
	public static void applyPlaybackSource(BrowserActivity a, CastDevice session) {
		a.onSessionChanged(session);
	}

	private void postMenuUpdate()
	{
		this.runOnUiThread(new ShowMenuRunnable(this));
	}

	private void openDevicesPage(String title) {
		// Do not open the devices page again while it is showing
		DevicesActivity fragment = (DevicesActivity) DevicesActivity.getInstance();
		if (fragment != null && fragment.isPageVisible()) {
			return;
		}
		// Any earlier refresh chain is cancelled first, so only one runs. A cancelled Timer cannot
		// take new tasks, so a new one is made.
		if (refreshTimer != null) {
			refreshTimer.cancel();
		}
		refreshTimer = new Timer();
		refreshTimer.schedule(new DevicesRefresh(), 5000);
		Intent launchIntent = new Intent(this, DevicesActivity.class);
		if (title != null) {
			launchIntent.putExtra("videoUrl", title);
		}
		int requestCode = 100;

		// The result comes back with request code 100.
		androidx.core.app.ActivityCompat.startActivityForResult(this, launchIntent, requestCode, null);
	}

	public void showAlertResources(int i, int i2) {
		showErrorDialog(getResources().getString(i), getResources().getString(i2));
	}

	/**
	 * Falls back to localPlayer when there is no session, the type is unknown, or the type's
	 * player is null. Type 1 always uses the receiver player.
	 */
	public MediaPlayerController getActivePlayer() {
		CastDevice castDevice = this.castSession;
		if (castDevice == null) {
			return this.localPlayer;
		}
		if (castDevice.getType() == 2 && this.chromecastStreamer != null) {
			return this.chromecastStreamer;
		}
		if (this.castSession.getType() == 3 && this.castController != null) {
			return this.castController;
		}
		if (this.castSession.getType() == 4 && this.localDevicePlayer != null) {
			return this.localDevicePlayer;
		}
		if (this.castSession.getType() == 5 && this.castManager2 != null) {
			return this.castManager2;
		}
		if (this.castSession.getType() == 1) {
			return getReceiverPlayer();
		}
		return this.localPlayer;
	}

	public void showErrorDialog(String title, String message) {
		if (isFinishing() || isDestroyed()) {
			return;
		}
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle(title);
		builder.setMessage(message);
		builder.setPositiveButton(getResources().getString(R.string.ok), null);
		// If the window has already gone, show throws BadTokenException, which is ignored.
		try {
			builder.create().show();
		} catch (WindowManager.BadTokenException ignored) {
		}
	}

	public void switchDevice(CastDevice device) {
		// While something plays, the switch waits for confirmation. The dialog is hosted on the
		// devices page when that page is visible, so it appears above it.
		if (getActivePlayer() != null && getActivePlayer().isPlaying() && !isFinishing()) {
			DevicesActivity devicesPage = (DevicesActivity) DevicesActivity.getInstance();
			AlertDialog.Builder builder = new AlertDialog.Builder(
					devicesPage != null && devicesPage.isPageVisible() ? devicesPage : this);
			builder.setTitle(getResources().getString(2131951887));
			builder.setMessage(getResources().getString(2131951736));
			builder.setPositiveButton(getResources().getString(R.string.ok), new ConfirmSwitchListener(this, device));
			builder.setNegativeButton(getResources().getString(2131951683), new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					DevicesActivity activity = devicesPage;
					if (activity != null && activity.isPageVisible()) {
						devicesPage.cancelSelection();
					}
				}
			});
			builder.create().show();
			return;
		}
		// Stops on-device audio before switching, so it does not keep playing beside the new
		// target.
		if (castingActive && playAudioOnDevice && audioPlayerReady && audioPlayer.isPlaying()) {
			audioPlayer.stop();
		}
		runWhenReady(new SwitchDeviceTask(this, device));
	}

	/**
	 * With no menu yet, the rebuild is deferred by setting menuUpdatePending.
	 */
	void applyMenuState() {
		try {
			if (optionsMenu != null) {
				rebuildOptionsMenu();
			} else {
				menuUpdatePending = true;
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		if (1 == 0) {
			loadAds();
		}
	}

	public void showToastFromRes(int resId) {
		showToastMessage(getResources().getString(resId));
	}

	public boolean isOverlayVisible() {
		ImageView overlay = (ImageView) findViewById(R.id.overlay);
		return overlay != null && overlay.getVisibility() == View.VISIBLE;
	}

	public void showToastResource(int resId, boolean longToast) {
		displayToast(getResources().getString(resId), longToast);
	}

	/**
	 * Always returns true. The web player is paused first so it never plays alongside the chosen
	 * target.
	 */
	protected boolean resumePlayback(boolean isDeviceCasting,boolean isdownloadlink) {
		webView.sendPlayerCommand("pause");
		if (castSession == null) {
			openDevicesPage(currentTitle);
			return true;
		}

		if (getActivePlayer() != null && getActivePlayer().isPlaying()) {

			controlsInitialized = false;
			// Local files on any session type other than 0 are sent as the local stream URL. The
			// exception is images on types 1 and 5, which are sent as currentTitle.
			if (isLocalFile && castSession != null && castSession.getType() != 0) {
				if ((castSession.getType() == 1 || castSession.getType() == 5) && mimeType != null && mimeType.indexOf("image") >= 0)
				{
					getActivePlayer().play(currentTitle,title,artist,thumbnailUrl,mimeType,durationMs,requestHeaders,castSession);

				}else
				getActivePlayer().play(localPlayer.streamUrl,title,artist,thumbnailUrl,mimeType,durationMs,requestHeaders,castSession);

			} else {
				// Progress is saved from the seek bar only when isDeviceCasting is set, so a plain
				// replay keeps the earlier savedProgress.
				if(isDeviceCasting)
				savedProgress = seekBar.getProgress();
				getActivePlayer().play(isdownloadlink ? localPlayer.streamUrl : currentTitle,title,artist,thumbnailUrl,mimeType,durationMs,requestHeaders,castSession);

			}
			updatePlaybackControls(false);
			if (castSession != null && castSession.getType() == 3) {
				updateDurationDisplay();
				scheduleRefresh();
			}
		}
		else {
			// A demuxed manifest cannot play on a local target, so the stored fallback URL
			// replaces it. If there is no usable fallback, an error dialog is shown and nothing
			// plays.
			if(castingActive && !isRemotePlayback() && isDemuxedManifest(currentTitle)) {
				if(fallbackUrl==null ||
						isYoutubeWebUrl(fallbackUrl)) {
					dismissProgressDialog();
					showErrorDialog(getResources().getString(R.string.error_title),
							String.format(getResources().getString(R.string.error_decoder),-1463));
					return true;
				}
				castingActive=false;
				currentTitle=fallbackUrl;
				// currentVideoUrl holds the mime type captured in loadMetadata, so the fallback is
				// played with that type rather than the manifest's.
				mimeType=currentVideoUrl;
				durationMs=lastUpdateTime;
			}
			playUrl(currentTitle);
		}
		return true;
	}
	/**
	 * Messages over 60 characters use the inflated header layout, so 61 characters takes the
	 * custom view. The message must not be null.
	 */
	public void showToastMessage(String message) {
		displayToast(message, message.length() > 60);
	}

	public boolean isPlayingNow() {
		return getActivePlayer() != null && getActivePlayer().isPlaying();
	}

	public void displayToast(String message, boolean longToast) {
		if (isFinishing()) {
			return;
		}
		// The previous toast is cancelled so toasts do not queue up.
		cancelToast();
		if (longToast) {
			this.toast = new Toast(this);
			this.toast.setDuration(Toast.LENGTH_SHORT);
			View expandedView = LayoutInflater.from(this).inflate(R.layout.playheader, (ViewGroup) null);
			TextView textView = (TextView) expandedView.findViewById(R.id.header_text);
			textView.setText(message);
			this.toast.setView(expandedView);
		} else {
			this.toast = Toast.makeText(this, (CharSequence) message, Toast.LENGTH_SHORT);
		}
		this.toast.show();
	}

	@Override
	public boolean canCast() {
		return true;
	}
	/**
	 * Connect waits up to 15 s and each read up to 10 s. The caller must close the stream. A
	 * status of 400 or higher makes getInputStream throw IOException.
	 */
	public InputStream openHttpStream(String str) throws IOException {
		URL url = new URL(str);
		HttpURLConnection httpConnection = (HttpURLConnection) url.openConnection();
		httpConnection.setReadTimeout(10000);
		httpConnection.setConnectTimeout(15000);
		httpConnection.setRequestMethod("GET");
		httpConnection.setDoInput(true);
		httpConnection.connect();
		return httpConnection.getInputStream();
	}

	/**
	 * Runs only with a known duration. It replaces any earlier progress timer and fires once,
	 * after 3000 ms.
	 */
	protected void scheduleRefresh() {
		if (durationMs > 0) {
			Timer timer = this.progressTimer;
			if (timer != null) {
				timer.cancel();
				this.progressTimer.purge();
			}
			if (durationMs <= 0) {
				CastDevice device = this.castSession;
				if (device == null || device.getType() != 1) {
					return;
				}
			}
			this.progressTimer = new Timer();
			this.delayedTask = new DelayedTask();
			this.progressTimer.schedule(this.delayedTask, 3000);
		}
	}

	/**
	 * Image media disables play, pause and stop. The transparent icon hides an item while keeping
	 * its place in the toolbar.
	 */
	protected void updateMenuIcons(boolean visible) {
		MediaPlayerController activePlayer = getActivePlayer();
		if (activePlayer == null) {
			return;
		}

		Menu menu = this.toolbar.getMenu();
		MenuItem playItem = menu.findItem(R.id.action_play);
		MenuItem pauseItem = menu.findItem(R.id.action_pause);
		MenuItem stopItem = menu.findItem(R.id.action_stop);
		String mime = mimeType;
		boolean hasImage=mime!=null && mime.indexOf("image")>=0;
		if (playItem != null) {
			playItem.setEnabled(visible && !hasImage);
			// The replay icon shows while playing or whenever a current title is set.
			if ((activePlayer.isPlaying() || !currentTitle.equalsIgnoreCase("")) && visible && !hasImage) {
				playItem.setIcon(R.drawable.replay);
			} else {
				playItem.setIcon(android.R.color.transparent);
			}
		}
		String action="com.beldalor.tubio.pause";
		if (pauseItem != null) {
			pauseItem.setEnabled(activePlayer.isPlaying() && !hasImage);
			if (activePlayer.isPlaying() && !hasImage) {
				// When paused, the pause item shows the play icon, and the notification action
				// becomes play.
				pauseItem.setIcon(activePlayer.isPaused() ? R.drawable.audioplay : R.drawable.audiopause);
				if(activePlayer.isPaused())
				{
					action="com.beldalor.tubio.play";
				}
			} else {
				pauseItem.setIcon(android.R.color.transparent);
			}
		}
		if (stopItem != null) {
			stopItem.setEnabled(activePlayer.isPlaying() && !hasImage);
			if (activePlayer.isPlaying() && !hasImage) {
				stopItem.setIcon(R.drawable.audiostop);
			} else {
				stopItem.setIcon(android.R.color.transparent);
			}
		}
		MediaNotificationController mediaNotificationController = this.adSession;
		if (mediaNotificationController != null && activePlayer.isPlaying() && !hasImage) {
			mediaNotificationController.showNotification(thumbnail,getResources().getString(R.string.now_playing),title,"com.beldalor.tubio.replay" ,action, "com.beldalor.tubio.stop","");
			this.adSession.setPlaying(getActivePlayer().isPaused());
		}
	}
}
