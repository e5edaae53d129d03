package com.telnofen.app.podosee;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.os.Looper;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.webkit.WebView;

import com.telnofen.app.podosee.data.PreferenceData;

import java.io.ByteArrayOutputStream;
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
import org.robolectric.shadows.ShadowAlertDialog;

import photoservice.PhotoService;

/** Runs the app against the stand-in service; its helpers play only the host's parts. */
@RunWith(RobolectricTestRunner.class)
public abstract class HostTest {
    static final String DEMO = "demo@podosee.example";
    PhotoService service;
    PreferenceData pref;
    String location;

    @Before
    public void startService() throws Exception {
        service = PhotoService.start();
        service.reset();
        pref = new PreferenceData(RuntimeEnvironment.getApplication());
        CookieSyncManager.createInstance(RuntimeEnvironment.getApplication());
    }

    void login(String id, String password) {
        pref.setLoginIDData(id);
        pref.setLoginPWData(password);
    }

    /** What the WebView's page load does: fetch the URL and keep its cookies. */
    String fetch(String url) throws Exception {
        HttpURLConnection con = (HttpURLConnection) new URL(url).openConnection();
        con.setInstanceFollowRedirects(false);
        List<String> cookies = con.getHeaderFields().get("set-cookie");
        if (cookies != null) for (String c : cookies) CookieManager.getInstance().setCookie(url, c);
        location = con.getHeaderField("location");
        InputStream in = con.getResponseCode() < 400 ? con.getInputStream() : con.getErrorStream();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        in.transferTo(out);
        return out.toString("UTF-8");
    }

    /** Loads the page the WebView was last given and tells its client that it finished. */
    String loadPage(WebView view) throws Exception {
        String url = shadowOf(view).getLastLoadedUrl();
        fetch(url);
        view.getWebViewClient().onPageFinished(view, url);
        return url;
    }

    static void idle(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    /** Builds the activity that {@code from} started last, from the intent it sent. */
    static <T extends Activity> T next(Activity from, Class<T> type) {
        Intent intent = shadowOf(from).getNextStartedActivity();
        assertEquals(type.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(type, intent).setup().get();
    }

    static String popup() {
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        return dialog == null ? null : String.valueOf(shadowOf(dialog).getMessage());
    }

    static String text(Activity activity, int id) {
        return activity.getString(id);
    }
}
