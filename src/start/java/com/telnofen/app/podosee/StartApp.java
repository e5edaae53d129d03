/*
 * Builds the first screen from NoticeActivity, with the launcher intent only as its intent, so the
 * manifest's launcher must be that class. The second screen's class is read by name from the
 * intent the close click recorded. show first idles the main looper, so layout and posted work are
 * done before the decor view is drawn into an ARGB bitmap. It then looks up the WebView by the id
 * it is given, so each call must name a WebView that exists on that screen.
 */
package com.telnofen.app.podosee;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.webkit.WebView;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLooper;

import photoservice.PhotoService;

/**
 * The start: runs the app as a phone would, against the stand-in photo service. Robolectric plays
 * the phone: it launches the manifest's launcher activity, writes a PNG of each screen under
 * target/screens/, prints the screen's name, the PNG's path and the URL its WebView was given
 * (Robolectric draws no web page), presses the notice's close button and shows the screen that opens.
 * Run: mvn -B -q test -Dtest=StartApp -Dsurefire.failIfNoSpecifiedTests=false
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {
    @Test
    public void start() throws Exception {
        // Started before any screen is built, so whatever a screen asks of the service during
        // setup finds it running.
        PhotoService.start();
        Intent launch = RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage(RuntimeEnvironment.getApplication().getPackageName());
        Activity notice = Robolectric.buildActivity(NoticeActivity.class, launch).setup().get();
        show(notice, R.id.notice_webview);
        notice.findViewById(R.id.noticeClose).performClick();
        // The click does not start anything under Robolectric; it only records the intent, so the
        // next screen is built by hand from the class the intent names.
        Intent next = shadowOf(notice).getNextStartedActivity();
        Activity second = Robolectric.buildActivity(Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class), next).setup().get();
        show(second, R.id.login_webview);
    }

    static void show(Activity activity, int webViewId) throws Exception {
        ShadowLooper.idleMainLooper();
        View root = activity.getWindow().getDecorView();
        // The size comes from the laid-out decor view; a zero width or height would make
        // createBitmap throw.
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        // The file is named after the screen's simple class name, so each run overwrites the same
        // PNGs.
        File png = new File("target/screens/" + activity.getClass().getSimpleName() + ".png");
        png.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(png)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("screen: " + activity.getClass().getSimpleName() + "  picture: " + png.getAbsolutePath());
        String url = shadowOf((WebView) activity.findViewById(webViewId)).getLastLoadedUrl();
        // Null when nothing was ever loaded into that WebView; then only the picture line is
        // printed.
        if (url != null) System.out.println("  web view shows: " + url);
    }
}
