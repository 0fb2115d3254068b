package com.beldalor.tubio;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import androidx.fragment.app.DialogFragment;
import androidx.recyclerview.widget.RecyclerView;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.time.Duration;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/**
 * The host's part under Robolectric, as Android does it: the launcher intent, the service bindings the app asks
 * for, discovery pointed at this machine, and pictures of the screens.
 */
final class Host {

    private Host() {
    }

    /** Points the app's SSDP and mDNS discovery at this machine and answers its service bindings. */
    static void prepare() {
        if (System.getProperty("tubio.ssdp.address") == null) {
            System.setProperty("tubio.ssdp.address", "127.0.0.1:1900");
        }
        System.setProperty("tubio.mdns.address", "127.0.0.1");
        Application app = RuntimeEnvironment.getApplication();
        for (Class<? extends Service> type : java.util.Arrays.asList(RestreamService.class,
                DeviceDiscoveryUpnpService.class, AndroidAutoService.class)) {
            Intent intent = new Intent(app, type);
            Service service = Robolectric.buildService(type, intent).create().get();
            shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(intent, new ComponentName(app, type),
                    service.onBind(intent));
        }
    }

    /** Opens the launcher activity, lets its delayed start run and opens what it starts: the main screen. */
    static ActivityController<BrowserActivity> launch(String screens) throws Exception {
        prepare();
        Application app = RuntimeEnvironment.getApplication();
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        ActivityController<SplashScreen> splash = Robolectric.buildActivity(SplashScreen.class, launch).setup();
        if (screens != null) {
            screenshot(splash.get(), screens + "-splash");
        }
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
        Intent next = shadowOf(splash.get()).getNextStartedActivity();
        ActivityController<BrowserActivity> browser = Robolectric.buildActivity(BrowserActivity.class, next).setup();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        if (screens != null) {
            screenshot(browser.get(), screens + "-browser");
        }
        return browser;
    }

    /** Waits up to 15 s for the condition, letting the main looper's clock run as the app's timers need. */
    static void await(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 300 && !condition.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            Thread.sleep(50);
        }
        assertTrue(condition.getAsBoolean());
    }

    /** Starts a web server on this machine that answers /clip.mp4 with two bytes of an MP4 (status 206). */
    static HttpServer clipServer() throws IOException {
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/clip.mp4", exchange -> {
            byte[] body = new byte[] {0, 0};
            exchange.getResponseHeaders().set("Content-Type", "video/mp4");
            exchange.sendResponseHeaders(206, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        server.start();
        return server;
    }

    /** The user opens the devices page and picks the first device listed. */
    static void pickFirstDevice() {
        ListView list = Robolectric.buildActivity(DevicesActivity.class).setup().get().findViewById(R.id.listView);
        list.performItemClick(list, 0, 0);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Opens the page's videos by their badge and taps the first, as the user does. */
    static void openFirstVideo(BrowserActivity browser) {
        ViewGroup main = browser.findViewById(R.id.main);
        main.getChildAt(main.getChildCount() - 1).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        DialogFragment videos = (DialogFragment) browser.getSupportFragmentManager()
                .findFragmentByTag(BrowserActivity.VIDEOS_PAGE_TAG);
        RecyclerView rows = videos.getDialog().findViewById(R.id.recyclerView);
        rows.measure(View.MeasureSpec.makeMeasureSpec(720, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1280, View.MeasureSpec.AT_MOST));
        rows.layout(0, 0, 720, 1280);
        rows.getChildAt(0).performClick();
    }

    /** The first view of the given type in the tree under VIEW (the page's engine, a dialog's input), or null. */
    static <T extends View> T find(View view, Class<T> type) {
        if (type.isInstance(view)) {
            return type.cast(view);
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            T found = find(((ViewGroup) view).getChildAt(i), type);
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    /** Draws the window into target/screens/NAME.png (a real picture with -Drobolectric.graphicsMode=NATIVE). */
    static void screenshot(Activity activity, String name) throws Exception {
        View root = activity.getWindow().getDecorView();
        int width = root.getWidth() > 0 ? root.getWidth() : 720;
        int height = root.getHeight() > 0 ? root.getHeight() : 1280;
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        File dir = new File("target/screens");
        dir.mkdirs();
        try (FileOutputStream out = new FileOutputStream(new File(dir, name + ".png"))) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }
}
