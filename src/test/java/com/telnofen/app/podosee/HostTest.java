/*
 * Sets up every test: starts the service and resets its data, opens the app's preference store and
 * creates the CookieSyncManager. The helpers do what the platform or the user would, since the app
 * cannot reach them under Robolectric. They store a login, build a started activity from its
 * recorded intent, load a WebView's page over HTTP and idle the main looper. They also tap a view
 * through the window, write photo files and feed barcode frames to the last opened camera. Tests
 * build a screen first, then act and idle, then read the results back.
 */
package com.telnofen.app.podosee;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.webkit.WebView;

import com.telnofen.app.podosee.data.PreferenceData;

import android.hardware.Camera;
import android.os.Environment;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.MultiFormatWriter;
import com.google.zxing.common.BitMatrix;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.file.Files;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.time.Duration;
import java.util.List;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;

import photoservice.PhotoService;

/** Runs the app against the stand-in service; its helpers play only the host's parts. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = CameraShadow.class)
public abstract class HostTest {
    /**
     * The demo account's login ID; loggedIn pairs it with the password 1234.
     */
    static final String DEMO = "demo@podosee.example";
    PhotoService service;
    PreferenceData pref;
    /**
     * The Location header of the latest fetch, null when it had none; every fetch overwrites it,
     * so read it before fetching again.
     */
    String location;

    @Before
    public void startService() throws Exception {
        service = PhotoService.start();
        // reset runs after start, so each test begins from the service's initial data.
        service.reset();
        pref = new PreferenceData(RuntimeEnvironment.getApplication());
        // Created before any screen exists, because CookieSyncManager.getInstance throws unless
        // createInstance has run first.
        CookieSyncManager.createInstance(RuntimeEnvironment.getApplication());
    }

    void login(String id, String password) {
        pref.setLoginIDData(id);
        pref.setLoginPWData(password);
    }

    /** A screen of the logged-in demo user, with what it asks of the service loaded. */
    <T extends Activity> T loggedIn(Class<T> screen) {
        login(DEMO, "1234");
        // The width is stored before the screen is built, so every run lays out against the same
        // 480.
        pref.setDisplayWidth(480);
        T activity = Robolectric.buildActivity(screen).setup().get();
        // 100 ms of main-looper time lets the work the screen posted during setup run before the
        // test reads its views.
        idle(100);
        return activity;
    }

    /** The menu screen of the logged-in demo user, its entries loaded. */
    MenuActivity menu() {
        return loggedIn(MenuActivity.class);
    }

    /** What the WebView's page load does: fetch the URL and keep its cookies. */
    String fetch(String url) throws Exception {
        HttpURLConnection con = (HttpURLConnection) new URL(url).openConnection();
        // Redirects are not followed, so a 3xx answer keeps its Location readable in location, and
        // its cookies are stored for the URL asked for.
        con.setInstanceFollowRedirects(false);
        List<String> cookies = con.getHeaderFields().get("set-cookie");
        if (cookies != null) for (String c : cookies) CookieManager.getInstance().setCookie(url, c);
        location = con.getHeaderField("location");
        // For codes of 400 and up the body sits in the error stream; getInputStream would throw
        // there.
        InputStream in = con.getResponseCode() < 400 ? con.getInputStream() : con.getErrorStream();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        in.transferTo(out);
        // The body is decoded as UTF-8, whatever charset the response declares.
        return out.toString("UTF-8");
    }

    /** Loads the page the WebView was last given and tells its client that it finished. */
    String loadPage(WebView view) throws Exception {
        String url = shadowOf(view).getLastLoadedUrl();
        fetch(url);
        // The fetch stores the page's cookies before onPageFinished, so the client sees them when
        // it is told the page finished.
        view.getWebViewClient().onPageFinished(view, url);
        return url;
    }

    static void idle(long millis) {
        // Runs every main-looper task due within that span and moves the clock on; idle(5100)
        // fires a task posted for 5000 ms.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    /** Builds the activity that {@code from} started last, from the intent it sent. */
    static <T extends Activity> T next(Activity from, Class<T> type) {
        Intent intent = shadowOf(from).getNextStartedActivity();
        // Fails when the screen started another class; when it started nothing, the null intent
        // makes the next call throw.
        assertEquals(type.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(type, intent).setup().get();
    }

    /** A user's tap in the middle of a view, dispatched through the window as a finger reaches it. */
    static void tap(Activity activity, int id) {
        View view = activity.findViewById(id);
        int[] at = new int[2];
        view.getLocationInWindow(at);
        // The centre in window coordinates: a 100×40 view at (20, 300) is tapped at (70, 320).
        float x = at[0] + view.getWidth() / 2f, y = at[1] + view.getHeight() / 2f;
        View window = activity.getWindow().getDecorView();
        window.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, x, y, 0));
        // The up event comes 50 ms after the down, far short of a long press, so the view sees a
        // click.
        window.dispatchTouchEvent(MotionEvent.obtain(0, 50, MotionEvent.ACTION_UP, x, y, 0));
        idle(10);
    }

    static String popup() {
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        // Null when no alert dialog has been shown; getMessage yields a CharSequence, turned into
        // a String here.
        return dialog == null ? null : String.valueOf(shadowOf(dialog).getMessage());
    }

    /** Writes a picture file on the phone's storage. */
    static File photoFile(String path, int rgb) throws Exception {
        File file = new File(Environment.getExternalStorageDirectory(), path);
        file.getParentFile().mkdirs();
        // One colour, 64 by 48, as built by PhotoService.png.
        Files.write(file.toPath(), PhotoService.png(rgb, 64, 48));
        return file;
    }

    /** Shows the camera that was opened last a preview frame holding {@code text} as a barcode. */
    static void showFrame(String text, BarcodeFormat format) throws Exception {
        BitMatrix code = new MultiFormatWriter().encode(text, format, 240, 120);
        int w = code.getWidth(), h = code.getHeight();
        // NV21 size: w×h luma bytes, then half as many chroma bytes left at zero; a 240×120 code
        // needs 43200 bytes.
        byte[] frame = new byte[w * h * 3 / 2];
        // Dark modules become luma 0 and light ones 255.
        for (int y = 0; y < h; y++) for (int x = 0; x < w; x++) frame[y * w + x] = (byte) (code.get(x, y) ? 0 : 255);
        Camera camera = CameraShadow.last;
        Camera.Parameters parameters = camera.getParameters();
        // The preview size is set to the frame's, so the bytes are read with the right width and
        // height.
        parameters.setPreviewSize(w, h);
        camera.setParameters(parameters);
        shadowOf(camera).invokePreviewCallback(frame);
    }

    /** Runs the QR scan that {@code from} started on a station's code and hands its answer back. */
    static void scan(Activity from, String text) throws Exception {
        Intent intent = shadowOf(from).getNextStartedActivity();
        assertEquals(QRCameraActivity.class.getName(), intent.getComponent().getClassName());
        QRCameraActivity scanner = Robolectric.buildActivity(QRCameraActivity.class, intent).setup().get();
        showFrame(text, BarcodeFormat.QR_CODE);
        // The scanner's result code and intent are delivered to from by hand, as the platform
        // would on return.
        shadowOf(from).receiveResult(intent, shadowOf(scanner).getResultCode(), shadowOf(scanner).getResultIntent());
    }
}
