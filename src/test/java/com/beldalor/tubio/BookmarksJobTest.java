package com.beldalor.tubio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static org.robolectric.util.reflector.Reflector.reflector;

import android.app.AlertDialog;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.time.Duration;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowWebView;
import org.robolectric.util.reflector.Direct;
import org.robolectric.util.reflector.ForType;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/**
 * Bookmarks in the drawer as a user keeps them: the save button files the open page into a section, the drawer
 * lists the sections from bookmarks.json, a tap opens a bookmark and a long press deletes it with its images.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi", shadows = {ShadowServiceWorkerController.class,
        BookmarksJobTest.ShadowSizedWebView.class})
public class BookmarksJobTest {

    /** The engine's part that Robolectric's WebView leaves out: the view takes the frame its parent lays out. */
    @Implements(WebView.class)
    public static class ShadowSizedWebView extends ShadowWebView {
        @RealObject
        private WebView real;

        @Implementation
        protected boolean setFrame(int left, int top, int right, int bottom) {
            return reflector(ViewFrame.class, real).setFrame(left, top, right, bottom);
        }
    }

    @ForType(View.class)
    interface ViewFrame {
        @Direct
        boolean setFrame(int left, int top, int right, int bottom);
    }

    private HttpServer server;
    private String base;
    private ActivityController<BrowserActivity> browser;

    @Before
    public void serve() throws Exception {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            byte[] page = ("<html><head><title>" + exchange.getRequestURI().getPath()
                    + "</title></head><body>page</body></html>").getBytes(StandardCharsets.UTF_8);
            exchange.getResponseHeaders().add("Content-Type", "text/html");
            exchange.sendResponseHeaders(200, page.length);
            exchange.getResponseBody().write(page);
            exchange.close();
        });
        server.start();
        base = "http://127.0.0.1:" + server.getAddress().getPort();
        browser = Host.launch(null);
        idle(1500); // billing answers (unpaid) a second after the start
    }

    @After
    public void stop() {
        server.stop(0);
    }

    private static void idle(long ms) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    /** Types the address and goes; the engine's part: the history update and the page's favicon. */
    private void open(String path, boolean withIcon) {
        BrowserActivity activity = browser.get();
        TextView input = activity.findViewById(R.id.input_url);
        input.setText(base + path);
        input.onEditorAction(EditorInfo.IME_ACTION_GO);
        WebView web = Host.find(activity.getWindow().getDecorView(), WebView.class);
        web.setMinimumWidth(720); // the engine's part: the loaded page has a size
        web.setMinimumHeight(1000);
        shadowOf(web).getWebViewClient().doUpdateVisitedHistory(web, base + path, false);
        if (withIcon) {
            Bitmap icon = Bitmap.createBitmap(16, 16, Bitmap.Config.ARGB_8888);
            icon.eraseColor(Color.RED);
            shadowOf(web).getWebChromeClient().onReceivedIcon(web, icon);
        }
        idle(100);
    }

    /** The save button, then the chooser: an existing section by its index, or a new one by name. */
    private void save(int section, String newSection) {
        View cast = browser.get().findViewById(R.id.btn_cast);
        cast.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 0, 0, 0));
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(section);
        idle(10);
        if (newSection != null) {
            AlertDialog ask = ShadowAlertDialog.getLatestAlertDialog();
            ((EditText) shadowOf(ask).getView()).setText(newSection);
            ask.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        }
        idle(600);
    }

    private ListView drawer() {
        return browser.get().findViewById(R.id.left_drawer);
    }

    private View row(int pos) {
        return drawer().getAdapter().getView(pos, null, drawer());
    }

    private static String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    private static String image(View row, int id) {
        return ((ImageView) row.findViewById(id)).getDrawable() instanceof BitmapDrawable ? "shown" : "none";
    }

    private void answer(View row, int button) {
        row.performLongClick();
        ShadowAlertDialog.getLatestAlertDialog().getButton(button).performClick();
        idle(10);
    }

    private File file(String name) {
        return new File(browser.get().getFilesDir(), name + ".png");
    }

    @Test
    public void savesPagesIntoSectionsListsThemAfterARestartOpensAndDeletesThem() throws Exception {
        assertEquals(0, drawer().getAdapter().getCount());
        open("/news", true);
        save(0, "News");
        open("/music", true);
        save(1, "Music");
        browser.recreate();
        idle(1500);

        assertEquals(2, drawer().getAdapter().getCount());
        View news = row(0);
        View music = row(1);
        assertEquals("News", text(news, R.id.txtModel));
        assertEquals("Music", text(music, R.id.txtModel));
        assertEquals(View.VISIBLE, music.findViewById(R.id.txtModel).getVisibility());
        assertEquals("shown shown", image(news, R.id.imageView) + " " + image(news, R.id.iconView));
        assertEquals("shown shown", image(music, R.id.imageView) + " " + image(music, R.id.iconView));
        ThumbnailEntry gone = (ThumbnailEntry) drawer().getAdapter().getItem(0);
        assertTrue(file(gone.getBitmapFileName()).exists() && file(gone.getIconFileName()).exists());

        music.performClick();
        WebView web = Host.find(browser.get().getWindow().getDecorView(), WebView.class);
        assertEquals(base + "/music", shadowOf(web).getLastLoadedUrl());

        answer(row(0), AlertDialog.BUTTON_POSITIVE);
        assertEquals(1, drawer().getAdapter().getCount());
        assertEquals("Music", text(row(0), R.id.txtModel));
        assertFalse(file(gone.getBitmapFileName()).exists() || file(gone.getIconFileName()).exists());

        // The page already kept is refused before the chooser opens.
        shadowOf(web).getWebViewClient().doUpdateVisitedHistory(web, base + "/music", false);
        AlertDialog before = ShadowAlertDialog.getLatestAlertDialog();
        browser.get().findViewById(R.id.btn_cast)
                .dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 0, 0, 0));
        assertEquals(browser.get().getString(R.string.bookmark_exists), ShadowToast.getTextOfLatestToast());
        assertEquals(before, ShadowAlertDialog.getLatestAlertDialog());
        assertEquals(1, drawer().getAdapter().getCount());
    }

    @Test
    public void keepsABookmarkWithoutFaviconInTheFileAndDeletesByItsPlaceAcrossSections() throws Exception {
        BrowserActivity activity = browser.get();
        BookmarkAdapter kept = activity.bookmarkAdapter;
        Bitmap shot = Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888);
        // A portrait page shot is scaled to 100dp wide and loses 17dp of its height: at density 2, 400x600 gives 200x266.
        Bitmap portrait = activity.scaleAndCropBitmap(Bitmap.createBitmap(400, 600, Bitmap.Config.ARGB_8888), 100f);
        assertEquals("200x266", portrait.getWidth() + "x" + portrait.getHeight());
        kept.addSection("A");
        kept.addSection("B");
        kept.addBookmark(0, "a", base + "/a", shot, null);
        kept.addBookmark(0, "b", base + "/b", shot, null);
        kept.addBookmark(1, "c", base + "/c", shot, shot);

        BookmarkAdapter read = new BookmarkAdapter(activity, activity.getLayoutInflater(),
                R.layout.drawer_list_item, R.id.txtHost, R.id.txtModel, 0);
        assertEquals(3, read.getCount());
        for (int i = 0; i < 3; i++) {
            ThumbnailEntry was = (ThumbnailEntry) kept.getItem(i);
            ThumbnailEntry is = (ThumbnailEntry) read.getItem(i);
            assertEquals(kept.getSectionName(kept.getSectionIndexOf(i)), read.getSectionName(read.getSectionIndexOf(i)));
            assertEquals(was.getTitle() + was.getUrl() + was.getBitmapFileName() + was.getIconFileName(),
                    is.getTitle() + is.getUrl() + is.getBitmapFileName() + is.getIconFileName());
        }
        assertNull(((ThumbnailEntry) read.getItem(1)).getIconFileName());
        assertEquals(View.GONE, row(1).findViewById(R.id.iconView).getVisibility());

        ThumbnailEntry c = (ThumbnailEntry) kept.getItem(2);
        answer(row(1), AlertDialog.BUTTON_NEGATIVE);
        answer(row(2), AlertDialog.BUTTON_POSITIVE);
        assertEquals(2, kept.getCount());
        assertEquals(1, kept.getSectionCount());
        assertFalse(file(c.getBitmapFileName()).exists() || file(c.getIconFileName()).exists());
        read = new BookmarkAdapter(activity, activity.getLayoutInflater(), R.layout.drawer_list_item, R.id.txtHost,
                R.id.txtModel, 0);
        assertEquals("a b", ((ThumbnailEntry) read.getItem(0)).getTitle() + " " + ((ThumbnailEntry) read.getItem(1)).getTitle());
        assertEquals(1, read.getSectionCount());
        assertNotNull(((ThumbnailEntry) read.getItem(0)).loadBitmap(((ThumbnailEntry) read.getItem(0)).getBitmapFileName(), false));
    }
}
