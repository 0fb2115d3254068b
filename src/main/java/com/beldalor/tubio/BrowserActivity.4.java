package com.beldalor.tubio;
import android.app.AlertDialog;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.MediaPlayer;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Handler;
import android.os.PowerManager;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Base64;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.ScaleAnimation;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;
import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.ActionBarDrawerToggle;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.drawerlayout.widget.DrawerLayout;

import callbacks.ActivityListener;
import com.amazon.whisperlink.port.android.transport.TExternalSocketFactory;
import com.beldalor.util.CastManager;
import com.beldalor.util.ProgressTracker.ProgressCallback;
import com.google.android.gms.common.util.ArrayUtils;
import com.google.android.gms.security.ProviderInstaller;
import com.google.android.libraries.ads.mobile.sdk.MobileAds;
import com.google.android.libraries.ads.mobile.sdk.initialization.InitializationConfig;
import java.util.ArrayList;
import java.util.Map;
import java.util.Random;
import java.util.Timer;
import org.adblockplus.libadblockplus.android.settings.AdblockHelper;

// Main browser screen: sets up the views, the device drawer, the URL input, the cast and
// discovery helpers, and reads the startup preferences.
public class BrowserActivity extends AppCompatActivity implements View.OnClickListener,
		PlayerCallbacks, PlaybackStatusListener, ConnectionListener,
		StreamListener, PlayerDiscoveryListener, PlaybackListener, SubtitleListener, ProgressCallback,
		ProviderInstaller.ProviderInstallListener, ActivityListener {
	/**
	 * Kept in encoded form until initViews replaces it with the decoded text. Read it only after
	 * that has run.
	 */
	public static String secretA =
			"H+/XROMeo5c6ZGvFKDxezX141ouFLtisQusS2tu9ecpLSTRaUo6gde4kR4+m7c9Qkxp69g/FJMwFOHnQWK35xYOoXBze0e29";
	public static String secretB =
			"R7lPmRnv2WOZqd3U0yfbONyvUqxN6mjpICjXKWuhrJnifS2ZE8nO8V9BcFIdz1eHPbNamErluLbnzBVrq0UYyA==";
	public static String secretC = "VTIHFwE8vTxQD5+9UTyBsR==";
	private static String apiUrl = "H+/XROMeo5cjm67sV1Nqa6/7VJsNnP1MQX67Ro7ZGr1N4NsuoKzw+SO+29hGF9a0Dxo+YLbFmMWIGfI0dEOk1Q==";
	private static BrowserActivity currentInstance;
	private LocalPlayer localPlayer;
	ShareSender deviceAdapter;
	private ArrayAdapter adapter;
	private ListView listView;
	private AutoCompleteTextView urlInput;
	private ImageView goButton, castButton;
	private DrawerLayout drawerLayout;
	private ActionBarDrawerToggle drawerToggle;
	FrameLayout adContainer;
	private boolean drawerSyncPending = false;
	final Handler messageHandler = new BillingConnectHandler(this);
	private Toolbar toolbar;
	private CastMediaRequestBuilder castManager;
	private AndroidAutoPlayer castManager2;
	private CastController castController;
	private FallbackLoadTask loadTask;
	private ChromecastStreamer chromecastStreamer;
	private HttpCastStreamer tubioHttpTask, airPlayTask, fireTvDiscovery;
	private FrameLayout badgeOverlay;
	private TextView badgeText;
	private Timer progressTimer;
	private PowerManager.WakeLock wakeLock;
	protected boolean castRequested, adsLoaded, showVideoList, audioOnly, isLocalFile, allowPopups;
	protected boolean seekInProgress = false, pageReady = false;
	boolean audioPlayerReady, playAudioOnDevice;
	private boolean adBlockEnabled, firstUse, backPressed, controlsInitialized, dontAskAlternateAudio,
			compressLocalVideos, requestDesktop;
	private boolean dontShowAppleTvAlert, dontShowRokuAlert, dontAskToCompress, dontShowFireTvAlert;
	protected SeekBar seekBar;
	private TextView seekTimeText;
	private Map requestHeaders;
	protected String lastUrl;
	private String title = "Tubio playback";
	private String lastPageUrl;
	protected String mimeType;
	protected long durationMs;
	private String pendingUrl;
	private int retryCount;

	private long lastUpdateTime;
	protected ArrayList castDevices = new ArrayList<>();
	private String currentUrl = "", currentTitle = "", fallbackUrl = "", currentVideoUrl;
	private TubioWebView webView;
	MediaPlayer audioPlayer;

	/**
	 * Fades out over 250 ms, and BrowserRefreshRunnable runs once the fade ends. Does nothing if
	 * the overlay is not visible.
	 */
	public static void fadeOutOverlay(BrowserActivity activity) {
		if (activity.badgeOverlay.getVisibility() == View.VISIBLE) {
			activity.badgeOverlay.animate().alpha(0f).setDuration(250).withEndAction(new BrowserRefreshRunnable(activity)).start();
		}
	}


	/**
	 * Does nothing while finishing, without a URL, or while that URL is already being rendered.
	 * Each refusal shows its own message.
	 */
	private void showDeviceChooser() {
		if(isFinishing()) {
			return;
		}
		if(currentUrl == null || currentUrl.length() == 0) {
			showToastMessage(getResources().getString(2131951780));
			return;
		}
		if(deviceAdapter.isRendering(currentUrl)) {
			showToastMessage(getResources().getString(2131951668));
			return;
		}
		// Copies currentUrl here so the dialog acts on the URL as it was when the chooser opened.
		String fixedUrl = currentUrl;
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		final EditText editText;
		builder.setTitle(getResources().getString(2131951651));
		int count = deviceAdapter.getDeviceCount();
		// One slot more than the device count. The last entry is the extra option after all
		// devices, and the listener gets count to tell it apart.
		String[] arr = new String[count+1];

		int i = 0;
		while(i < count) {
			arr[i] = deviceAdapter.getDeviceName(i);
			i++;

		}
		arr[i] = getResources().getString(2131952055);
		editText = new EditText(instance());
		DialogInterface.OnClickListener onAlertClickListener = new UrlInputClickListener(this, count, editText, fixedUrl);
		builder.setItems(arr, onAlertClickListener);
		AlertDialog alertDialog = builder.create();
		alertDialog.show();
	}

	/**
	 * Hides both views at once, without animation.
	 */
	public static void hideOverlays(BrowserActivity activity) {
		activity.badgeOverlay.setVisibility(View.GONE);
		activity.badgeText.setVisibility(View.GONE);
	}

	private void pulseBadge() {
		if (badgeText.getVisibility() != View.VISIBLE) return;

		Animation pulse = new ScaleAnimation(
				1f,          // fromXScale
				1.4f,        // toXScale
				1f,          // fromYScale
				1.4f,        // toYScale
				Animation.RELATIVE_TO_SELF, 0.5f, // pivotX
				Animation.RELATIVE_TO_SELF, 0.5f  // pivotY
		);

		pulse.setDuration(250);           // pulse speed
		pulse.setRepeatMode(Animation.REVERSE);
		// With REVERSE and 3 repeats, the animation plays 4 times at 250 ms each: grow, shrink,
		// grow, shrink. That is 1 s in total, ending at the original size.
		pulse.setRepeatCount(3);          // number of pulses

		badgeText.startAnimation(pulse);
	}

	private static byte[] generateMacAddress() {
		Random random = new Random();
		byte[] macAddress = new byte[3];
		macAddress[0] = 0x3C;
		macAddress[1] = 0x28;
		macAddress[2] = 0x6D;

		byte[] randomBytes = new byte[3];
		random.nextBytes(randomBytes);
		// Clears bit 0 of the first random byte. The three leading bytes stay fixed.
		randomBytes[0] &= (byte) ~0x01;

		macAddress = ArrayUtils.concatByteArrays(macAddress, randomBytes);
		return macAddress;
	}

	private void playUrl2(String videoUrl) {
		lastPageUrl = videoUrl;
		seekInProgress = false;
		pageReady = true;
		// Cancels the previous progress timer before the new task starts, so updates from the old
		// playback stop.
		if(this.progressTimer != null) {
			progressTimer.cancel();
			progressTimer = null;
		}
		QualityPickTask qualityPickTask = new QualityPickTask();
		qualityPickTask.execute(new String[] {videoUrl});
	}

	/**
	 * Falls back to FallbackLoadTask with fallbackUrl when no id is found on the page. Otherwise
	 * the id goes to playUrl2.
	 */
	private void startPlayback() {
		retryCount = 100;
		String pageUrl = getVideoIdFromPage();
		if(pageUrl == null) {
			loadTask = new FallbackLoadTask();
			mimeType = currentVideoUrl;
			loadTask.execute(new String[] {fallbackUrl});
		} else {
			playUrl2(pageUrl);
		}
	}

	/**
	 * Matches case-insensitively but keeps the casing of the untouched text. The lowered copy gets
	 * the same edits as the result, so indices in both stay aligned. For example, "Hello hello"
	 * with target "LLO" and replacement "p" gives "Hep hep".
	 */
	private static String replaceIgnoreCase(String non_lower_source, String non_lower_target, String replacement) {
		StringBuilder result = new StringBuilder(non_lower_source);
		StringBuilder source = new StringBuilder(non_lower_source.toLowerCase());
		String target = non_lower_target.toLowerCase();
		int index = 0;
		while(true) {
			index = source.indexOf(target, index);
			if(index == -1) {
				break;
			}
			result.replace(index, target.length() + index, replacement);
			source.replace(index, target.length() + index, replacement);
			// Skips past the inserted text so a replacement that contains the target is never
			// matched again.
			index += replacement.length();
		}
		source.setLength(0);
		source.trimToSize();
		return result.toString();
	}

	public static void initAds(BrowserActivity activity) {

		String ADMOB_APP_ADS_ID = "ca-app-pub-0000000000000000~0000000000";
		MobileAds.initialize(activity, new InitializationConfig.Builder(ADMOB_APP_ADS_ID)
				.disableSdkCrashReporting()
				.build(), new AdInitListener(activity));
	}

	private void initViews() {
		// Each field below is overwritten in place with its decoded value. This must run before
		// any code reads these fields, and only once per process, since a second pass would decode
		// text that is already decoded.
		secretA = decodeString(secretA);
		secretB = decodeString(secretB);
		secretC = decodeString(secretC);
		apiUrl = decodeString(apiUrl);
		CipherUtil.primaryKey = decodeString(CipherUtil.primaryKey);
		CipherUtil.secondaryKey = decodeString(CipherUtil.secondaryKey);
		StreamExtractor.secretA = decodeString(StreamExtractor.secretA);
		StreamExtractor.secretB = decodeString(StreamExtractor.secretB);
		StreamExtractor.secretC = decodeString(StreamExtractor.secretC);
		StreamExtractor.manifestPatternA = decodeString(StreamExtractor.manifestPatternA);
		StreamExtractor.manifestPatternB = decodeString(StreamExtractor.manifestPatternB);
		StreamExtractor.playerScriptRegex = decodeString(StreamExtractor.playerScriptRegex);
		StreamExtractor.nFunctionRegex = decodeString(StreamExtractor.nFunctionRegex);
		StreamExtractor.replaceRegexFormat = decodeString(StreamExtractor.replaceRegexFormat);
		StreamExtractor.replacementText = decodeString(StreamExtractor.replacementText);
		StreamExtractor.decodeScriptFormat = decodeString(StreamExtractor.decodeScriptFormat);
		ConsentManager.script = decodeString(ConsentManager.script);
		AdblockHelper adblockHelper = AdblockHelper.get();
		// The helper is shared, so init runs only if it has not run already.
		if (!adblockHelper.isInit()) {
			adblockHelper.init(this, this.getFilesDir().getAbsolutePath(), "ADBLOCK").setDisabledByDefault();
		}
		setContentView(2131558445);
		// Opt out of the default edge-to-edge layout on SDK 36 and later
		if (Build.VERSION.SDK_INT >= 36) {
			View coordinatorLayout = findViewById(R.id.coordinatorLayout);
			disableFitsSystemWindowsRecursively(coordinatorLayout);
			View mainLayout = findViewById(R.id.main_layout);
			disableFitsSystemWindowsRecursively(mainLayout);
		}
		ActionBar actionBar = getSupportActionBar();
		actionBar.t(16);
		View actionBarView = View.inflate(getApplicationContext(), 2131558428, null);
		actionBar.q(actionBarView);
		Toolbar parent = (Toolbar) actionBarView.getParent();
		parent.setContentInsetStartWithNavigation(0);
		toolbar = (Toolbar)findViewById(R.id.toolbar);
		toolbar.setOnMenuItemClickListener(new Toolbar.OnMenuItemClickListener() {
			@Override
			public boolean onMenuItemClick(MenuItem item) {
				return onOptionsItemSelected(item);
			}
		});
		toolbar.inflateMenu(2131689472);

		seekBar = (SeekBar)findViewById(R.id.seek_bar);
		seekTimeText = (TextView)findViewById(R.id.seek_time_text);
		seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
			@Override
			public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
				seekTimeText.setText(formatTime(progress));
			}

			@Override
			public void onStartTrackingTouch(SeekBar seekBar) {

			}

			// The seek is sent only when the thumb is released. While dragging, only the time
			// label updates.
			@Override
			public void onStopTrackingTouch(SeekBar seekBar) {
				seekInProgress = false;
				pageReady = true;
				getActivePlayer().setSeek(seekBar.getProgress());
			}
		});
		drawerLayout = findViewById(R.id.drawer_layout);

		getSupportActionBar().s(true);

		drawerToggle = new ActionBarDrawerToggle(this, drawerLayout, 2131951777, 2131951776) {
			 @Override
			 public void onDrawerClosed(View view) {
				 // called when a drawer has settled in a completely closed state
				 super.onDrawerClosed(view);
			 }

			@Override
			public void onDrawerOpened(View drawerView) {
				// Clearing the flag and hiding the keyboard stops text changes from starting
				// lookups while the drawer is open.
				backPressed = false;
				InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
				imm.hideSoftInputFromWindow(urlInput.getWindowToken(),0);
				// called when a drawer has settled in a completely open state
				super.onDrawerOpened(drawerView);
			}
		};
		drawerLayout.a(drawerToggle);
		listView = findViewById(R.id.left_drawer);
		listView.setEmptyView(findViewById(R.id.emptyElement));

		deviceAdapter = new ShareSender(this, getLayoutInflater(), 2131558434, R.id.txtHost, R.id.txtModel, 0);
		listView.setAdapter(deviceAdapter);

		urlInput = findViewById(R.id.input_url);
		urlInput.setOnLongClickListener(new View.OnLongClickListener() {
			@Override
			public boolean onLongClick(View view) {
				if(urlInput.getText().length() > 0) {
					ClipboardManager clipboard = (ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);
					ClipData clip = ClipData.newPlainText("text", urlInput.getText());
					clipboard.setPrimaryClip(clip);
					showToastMessage("Copied to clipboard");
					return true;
				}
				return false;
			}
		});
		urlInput.addTextChangedListener(new TextWatcher() {
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {

			}

			@Override
			public void afterTextChanged(Editable s) {
				// Lookups run only when the field was touched or focused and holds at least 3
				// characters.
				if(backPressed && urlInput.getText().length() >= 3) {
					new AirPlayTask().execute(new String[] {urlInput.getText().toString()});
				}
			}
		});

		urlInput.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View view, MotionEvent event) {
				if (event.getAction() == MotionEvent.ACTION_UP) {
					backPressed = true;
					drawerLayout.h();
				}
				// Returns false so the field still handles the touch itself (cursor, keyboard).
				return false;
			}
		});
		urlInput.setOnItemClickListener(new android.widget.AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView parent, View view, int position, long id) {
				submitUrlInput();
			}
		});
		urlInput.setOnFocusChangeListener(new View.OnFocusChangeListener() {
			@Override
			public void onFocusChange(View view, boolean hasFocus) {
				backPressed = hasFocus;
			}
		});
		goButton = findViewById(R.id.btn_go);

		goButton.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				if(event.getAction() == MotionEvent.ACTION_UP) {
					submitUrlInput();
				}
				// Consumes every touch but acts only on ACTION_UP, so one tap submits once.
				return true;
			}
		});

		urlInput.setOnEditorActionListener(new TextView.OnEditorActionListener() {
			@Override
			public boolean onEditorAction(TextView view, int actionId, KeyEvent event) {
				submitUrlInput();
				return true;
			}
		});

		castButton = findViewById(R.id.btn_cast);

		castButton.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				if(event.getAction() == MotionEvent.ACTION_UP) {
					showDeviceChooser();
				}
				return true;
			}
		});

		registerWifiReceiver();

		adapter = new ArrayAdapter<String>(this,
				android.R.layout.simple_list_item_single_choice);

		localPlayer = new LocalPlayer(this, this, true);
		localPlayer.startDiscovery();
		String intentUrl = getIntentUrl(getIntent());

		if (intentUrl != null) {
			loadUrlInWebView(intentUrl);
		} else {
			// Without a URL from the intent, the task from createCloseDrawerTask runs after 1000
			// ms.
			Handler handler = new Handler();
			handler.postDelayed(createCloseDrawerTask(), 1000);
		}

		SharedPreferences prefs = getSharedPreferences("com.beldalor.tubio", Context.MODE_PRIVATE);
		firstUse = prefs.getBoolean("FIRST_USE", true);
		// The help screen opens only on the first launch. The flag is written straight away so it
		// is not shown again.
		if(firstUse) {
			startActivity(new Intent(instance(), HelpActivity.class));
			prefs.edit().putBoolean("FIRST_USE", false).apply();
		}
		adBlockEnabled = prefs.getBoolean("BLOCK_ADS", true);
		allowPopups = prefs.getBoolean("ALLOW_POPUPS", false);
		requestDesktop = prefs.getBoolean("REQUEST_DESKTOP", false);
		dontAskToCompress = prefs.getBoolean("DONT_ASK_TO_COMPRESS", false);
		dontShowRokuAlert = prefs.getBoolean("DONT_SHOW_ROKU_ALERT", false);
		dontShowAppleTvAlert = prefs.getBoolean("DONT_SHOW_APPLETV_ALERT", false);
		dontShowFireTvAlert = prefs.getBoolean("DONT_SHOW_FIRETV_ALERT", false);
		compressLocalVideos = prefs.getBoolean("COMPRESS_LOCAL_VIDEOS", false);
		dontAskAlternateAudio = prefs.getBoolean("DONT_ASK_FOR_ALTERNATE_AUDIO", false);
		showVideoList = prefs.getBoolean("SHOW_VIDEO_LIST", true);
		playAudioOnDevice = prefs.getBoolean("PLAY_AUDIO_ON_DEVICE", false);


		pendingUrl = prefs.getString("fetchcookies", null);
		// The hardware address is only set on SDK versions above 29. It is stored Base64 (NO_WRAP)
		// so the same value is reused on later launches. A new one is generated only when neither
		// the stored nor the current value exists.
		if(Build.VERSION.SDK_INT > 29) {
			String macStr = prefs.getString("MAC_ADDRESS", null);
			if(macStr != null) {
				TExternalSocketFactory.hardwareAddress = Base64.decode(macStr, Base64.NO_WRAP);
			}

			if(TExternalSocketFactory.hardwareAddress == null) {
				TExternalSocketFactory.hardwareAddress = generateMacAddress();
				prefs.edit().putString("MAC_ADDRESS", Base64.encodeToString(TExternalSocketFactory.hardwareAddress, Base64.NO_WRAP)).apply();
			}
		}

		messageHandler.sendEmptyMessageDelayed(0, 1000);

		View overlay = findViewById(R.id.filter_button_overlay);
		overlay.setOnClickListener(this);
		PowerManager powerManager = (PowerManager) getSystemService(Context.POWER_SERVICE);
		// Created here but not acquired.
		wakeLock = powerManager.newWakeLock(
				PowerManager.PARTIAL_WAKE_LOCK,
				"com.beldalor.tubio:wakelock"
		);
		// Each discovery setup has its own try block so a failure in one does not stop the others.
		try {
			airPlayTask = new HttpCastStreamer(this, "_airplay._tcp.local.");
			WifiManager manager1 = (WifiManager) getApplicationContext().getSystemService(Context.WIFI_SERVICE);
			airPlayTask.startMulticastDiscovery(manager1);
		} catch(Exception e) {
			e.printStackTrace();
		}
		try {
			tubioHttpTask = new HttpCastStreamer(this, "_tubiohttp._tcp.local.");
			WifiManager manager1 = (WifiManager) getApplicationContext().getSystemService(Context.WIFI_SERVICE);
			tubioHttpTask.startMulticastDiscovery(manager1);
		} catch(Exception e) {
			e.printStackTrace();
		}
		try {
			fireTvDiscovery = new HttpCastStreamer(this, "_tubiofiretv._tcp.local.");
			WifiManager manager1 = (WifiManager) getApplicationContext().getSystemService(Context.WIFI_SERVICE);
			fireTvDiscovery.startMulticastDiscovery(manager1);
		} catch(Exception e) {
			e.printStackTrace();
		}
		try {
			chromecastStreamer = new ChromecastStreamer(this, this);
		} catch(Exception e) {
			e.printStackTrace();
		}
		try {
			castController = new CastController(this);
			castController.start();
		} catch(Exception e) {
			e.printStackTrace();
		}
		castManager = new CastMediaRequestBuilder(this);
		Handler handler = new Handler();
		// castManager discovery starts 3000 ms after setup, and any exception is only logged.
		handler.postDelayed(new Runnable() {
			@Override
			public void run() {
				try {
					castManager.startDiscovery();
				} catch(Exception e) {
					e.printStackTrace();
				}
			}
		}, 3000);
		if(Build.VERSION.SDK_INT >= 35) {
			castManager2 = new AndroidAutoPlayer(this, this);
			castManager2.connect();
		}
		startNotificationService();
		adContainer = findViewById(R.id.adContainer);
		setupAdContainer();
		// A sync requested before drawerToggle existed is deferred until here and done once.
		if(drawerSyncPending) {
			drawerSyncPending = false;
			drawerToggle.g();
		}
		// Notification channels exist only from Android O. The channel must be created before
		// notifications are posted on it.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			NotificationChannel chan = new NotificationChannel("com.beldalor.tubio", getResources().getString(2131951657), NotificationManager.IMPORTANCE_LOW);
			NotificationManager manager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
			manager.createNotificationChannel(chan);
		}
		audioPlayer = new MediaPlayer();
		audioPlayer.setOnErrorListener(new MediaPlayer.OnErrorListener()
		{
			@Override
			public boolean onError(MediaPlayer mediaPlayer, int i, int i1) {
				// Resets the player after an error. Returning false lets MediaPlayer go on to call
				// its completion listener.
				mediaPlayer.reset();
				return false;
			}
		});
		audioPlayer.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
			@Override
			public void onPrepared(final MediaPlayer mediaPlayer) {
				int duration = mediaPlayer.getDuration();
				// A duration of 0 or less means the length is unknown, so the position is not
				// updated.
				if(duration > 0) {
					updatePosition(Math.round(duration), false);
				}
				// Playback on the device starts 3000 ms after preparing, and only when both flags
				// are set.
				if(audioPlayerReady && playAudioOnDevice) {
					Handler handler = new Handler();
					handler.postDelayed(new Runnable() {
						@Override
						public void run() {
							mediaPlayer.start();

						}
					}, 3000);
				}
			}
		});
		CastManager.getInstance().register(this, new CastManagerListener());
		ensureBadgeOverlay();
		startBackgroundTask();
		// Set last, so it is true only once all setup above has run.
		controlsInitialized = true;
	}

	public static BrowserActivity instance() {
		return currentInstance;
	}


	/**
	 * The badge always shows the current castDevices count. The overlay fades in only when it is
	 * hidden and a new device was found.
	 */
	public static void updateBadge(BrowserActivity activity, boolean foundNew) {
		activity.badgeText.setVisibility(View.VISIBLE);
		activity.badgeText.setText(String.valueOf(activity.castDevices.size()));
		if (activity.badgeOverlay.getVisibility() == View.GONE && foundNew) {
			// Alpha is set to 0 before the overlay becomes visible, so it fades in without first
			// showing at full opacity.
			activity.badgeOverlay.setAlpha(0f);
			activity.badgeOverlay.setVisibility(View.VISIBLE);
			activity.badgeOverlay.animate().alpha(1f)
					.setDuration(250)
					.start();
		}
		// Runs on every call, including when no new device was found.
		activity.pulseBadge();
	}
}
