/*
 * Exercises the camera screen and the settings screen on top of HostTest's running service and
 * stored login. camera() encodes a solid 80×60 JPEG into CameraShadow.jpeg, so every shutter press
 * in these tests returns that picture, and then builds CameraActivity with the given ImageType.
 * The camera tests press buttons and read back the last opened camera, the preference store and
 * the service's photo list. The settings tests read the screen's text fields and the URL its
 * WebView was last given, and fetch those URLs themselves to follow links, because Robolectric
 * renders no page.
 */
package com.telnofen.app.podosee;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.hardware.Camera;
import android.os.Environment;
import android.view.View;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowToast;

/** The camera and settings. */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class CameraSettingTest extends HostTest {
    /**
     * Kept so a test can pause and resume the same screen after camera() has returned it.
     */
    ActivityController<CameraActivity> cameraScreen;

    CameraActivity camera(int imageType) {
        login(DEMO, "1234");
        Bitmap picture = Bitmap.createBitmap(80, 60, Bitmap.Config.ARGB_8888);
        // One opaque colour; only the size matters, because the preview check below compares width
        // and height.
        picture.eraseColor(0xff3366cc);
        ByteArrayOutputStream jpeg = new ByteArrayOutputStream();
        picture.compress(Bitmap.CompressFormat.JPEG, 90, jpeg);
        // Static, so it must be set before the screen takes a picture; CameraShadow.takePicture
        // hands exactly these bytes to the app's callback.
        CameraShadow.jpeg = jpeg.toByteArray();
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), CameraActivity.class).putExtra("ImageType", imageType);
        // setup runs create, start and resume, so the camera is already open when this returns.
        cameraScreen = Robolectric.buildActivity(CameraActivity.class, intent).setup();
        return cameraScreen.get();
    }

    static Bitmap preview(Activity camera) {
        return ((BitmapDrawable) ((ImageView) camera.findViewById(R.id.preview_image)).getDrawable()).getBitmap();
    }

    @Test
    public void shutterSaveAndSendToMyPage() throws Exception {
        CameraActivity camera = camera(2);
        File folder = new File(Environment.getExternalStorageDirectory(), "PhoDoSee");
        folder.getParentFile().mkdirs();
        // A plain file now sits where the picture folder belongs, so the first save cannot create
        // the folder and fails; the assert makes sure the file was created by this test.
        assertTrue(folder.createNewFile());
        camera.findViewById(R.id.camera_menu_takephoto).performClick();
        camera.findViewById(R.id.preview_save).performClick();
        // The save's outcome is read only after the main looper has run the work the click posted.
        idle(10);
        assertEquals("이미지 저장을 실패하였습니다.", popup());
        // A failed save broadcasts no media scan, sends nothing to the service and leaves the
        // screen open.
        assertTrue(shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents().isEmpty());
        assertTrue(service.photos.isEmpty());
        assertFalse(camera.isFinishing());
        // Removing the blocking file lets the next save create the folder.
        assertTrue(folder.delete());

        camera.findViewById(R.id.camera_menu_takephoto).performClick();
        assertEquals(View.VISIBLE, camera.findViewById(R.id.previewcase).getVisibility());
        // The 80-wide, 60-high shot is previewed 60 wide and 80 high, a quarter turn.
        assertEquals(60, preview(camera).getWidth());
        assertEquals(80, preview(camera).getHeight());
        camera.findViewById(R.id.preview_close).performClick();
        assertEquals(View.GONE, camera.findViewById(R.id.previewcase).getVisibility());

        camera.findViewById(R.id.camera_menu_takephoto).performClick();
        camera.findViewById(R.id.preview_save).performClick();
        idle(10);
        File[] saved = new File(Environment.getExternalStorageDirectory(), "PhoDoSee").listFiles();
        // Exactly one file must be there, named by digits with .jpg; the failed attempt left none.
        assertEquals(1, saved.length);
        assertTrue(saved[0].getName().matches("\\d+\\.jpg"));
        Intent scan = shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents().get(0);
        assertEquals(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, scan.getAction());
        // The scan broadcast names the saved file by its file URI built from the same path.
        assertEquals("file://" + saved[0].getPath(), scan.getDataString());
        assertEquals("이미지 전송을 성공하였습니다.", popup());
        assertEquals(1, service.photos.size());
        // Confirming the success popup is what ends the screen with RESULT_OK; with ImageType 2
        // the shot also reaches the service, one photo.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle(10);
        assertEquals(Activity.RESULT_OK, shadowOf(camera).getResultCode());
    }

    @Test
    public void timerFlashSwitchAndZoom() {
        CameraActivity camera = camera(1);
        // The delayed shutter shows a countdown toast starting at 5 and keeps the preview hidden;
        // idling 5100 ms more lets the delayed shot happen.
        camera.findViewById(R.id.camera_menu_delaytakephoto).performClick();
        idle(10);
        assertEquals("5", ShadowToast.getTextOfLatestToast());
        assertEquals(View.GONE, camera.findViewById(R.id.previewcase).getVisibility());
        idle(5100);
        assertEquals(View.VISIBLE, camera.findViewById(R.id.previewcase).getVisibility());

        // Each flash click moves to the next mode in this order, and the preference keeps the
        // index after the move: on stores 1, off 2, auto 0, so three clicks come back to 0.
        String[] modes = {Camera.Parameters.FLASH_MODE_ON, Camera.Parameters.FLASH_MODE_OFF, Camera.Parameters.FLASH_MODE_AUTO};
        for (int i = 0; i < modes.length; i++) {
            camera.findViewById(R.id.camera_control_flash).performClick();
            // getParameters returns a fresh copy, so this reads what the app last applied with
            // setParameters.
            assertEquals(modes[i], CameraShadow.last.getParameters().getFlashMode());
            assertEquals((i + 1) % 3, pref.getFlashMode());
        }

        Camera back = CameraShadow.last;
        Camera.Parameters parameters = back.getParameters();
        parameters.set("zoom-supported", "true");
        parameters.set("max-zoom", "3");
        parameters.set("zoom-ratios", "100,150,200,300");
        // Applying the edited set through setParameters makes every later copy, the app's
        // included, report zoom support with ratios 100, 150, 200 and 300.
        back.setParameters(parameters);
        TextView zoom = camera.findViewById(R.id.camera_control_zoom);
        zoom.performClick();
        // One click goes to zoom index 2, ratio 200, shown as x2.0; the next click returns to
        // index 0, ratio 100, shown as x1.0.
        assertEquals("x2.0", zoom.getText().toString());
        assertEquals(2, back.getParameters().getZoom());
        zoom.performClick();
        assertEquals("x1.0", zoom.getText().toString());
        assertEquals(0, back.getParameters().getZoom());

        // Switching to the front camera releases the back one and makes zoom unclickable;
        // switching back makes it clickable again, and a click from there again reaches x2.0.
        camera.findViewById(R.id.camera_change).performClick();
        assertEquals(Camera.CameraInfo.CAMERA_FACING_FRONT, ShadowCamera.getLastOpenedCameraId());
        assertTrue(shadowOf(back).isReleased());
        assertFalse(zoom.isClickable());
        camera.findViewById(R.id.camera_change).performClick();
        assertEquals(Camera.CameraInfo.CAMERA_FACING_BACK, ShadowCamera.getLastOpenedCameraId());
        assertTrue(zoom.isClickable());
        zoom.performClick();
        assertEquals("x2.0", zoom.getText().toString());
        // Closing from the menu ends with RESULT_OK, not a cancel.
        camera.findViewById(R.id.camera_menu_close).performClick();
        assertEquals(Activity.RESULT_OK, shadowOf(camera).getResultCode());
        assertTrue(camera.isFinishing());
    }

    @Test
    public void pauseStopsTheTimerAndKeepsTheFrontCameraWithoutFlash() {
        // The front camera's settings are changed through a real open and release before the
        // screen exists; CameraShadow.open binds each camera to ShadowCamera's per-id parameters,
        // so the edit stays with the front camera.
        Camera front = Camera.open(Camera.CameraInfo.CAMERA_FACING_FRONT);
        Camera.Parameters parameters = front.getParameters();
        // With no supported flash list, CameraShadow.setParameters refuses any non-null flash
        // mode, so the app has to leave flash unset on this camera.
        parameters.remove("flash-mode-values");
        parameters.remove("flash-mode");
        front.setParameters(parameters);
        front.release();

        CameraActivity camera = camera(1);
        camera.findViewById(R.id.camera_menu_delaytakephoto).performClick();
        idle(10);
        // Pausing during the countdown must stop it: after 6000 ms, longer than the delay, the
        // preview is still hidden.
        cameraScreen.pause();
        idle(6000);
        assertEquals(View.GONE, camera.findViewById(R.id.previewcase).getVisibility());
        cameraScreen.resume();
        camera.findViewById(R.id.camera_change).performClick();
        // The front camera reports no flash mode, so the app set none on it.
        assertNull(CameraShadow.last.getParameters().getFlashMode());
        // After another pause and resume the front camera is the one opened again, so the facing
        // choice survives the lifecycle.
        cameraScreen.pause().resume();
        assertEquals(Camera.CameraInfo.CAMERA_FACING_FRONT, ShadowCamera.getLastOpenedCameraId());
    }

    SettingActivity settings() {
        return loggedIn(SettingActivity.class);
    }

    static String shown(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    static String page(Activity settings) {
        // The URL the settings web panel was last told to load; nothing renders it, so tests fetch
        // it themselves.
        return shadowOf((WebView) settings.findViewById(R.id.webviews)).getLastLoadedUrl();
    }

    /** The first link on the page that the settings' web panel shows. */
    String firstLink(Activity settings) throws Exception {
        // The page is fetched with HostTest.fetch, which also keeps its cookies; the pattern takes
        // the first double-quoted href, with HTML entities left as they are.
        Matcher link = Pattern.compile("href=\"([^\"]+)\"").matcher(fetch(page(settings)));
        assertTrue(link.find());
        return link.group(1);
    }

    @Test
    public void settingsShowAccountPointsPanelsAndPages() {
        SettingActivity settings = settings();
        assertEquals(DEMO, shown(settings, R.id.setting_login_setting_id));
        // The demo user starts with the unlimited-points text; once the service holds 5 points, a
        // click on the field asks again and shows 5.
        assertEquals(settings.getString(R.string.string_podosee_point_unlimited), shown(settings, R.id.setting_user_point));
        service.users.get(DEMO).points = 5;
        settings.findViewById(R.id.setting_user_point).performClick();
        idle(100);
        assertEquals("5", shown(settings, R.id.setting_user_point));

        // The first row of the settings list holds three icons, which the assertions below use as
        // account, program information and how-to-use, in that order.
        LinearLayout icons = (LinearLayout) ((LinearLayout) settings.findViewById(R.id.settingList)).getChildAt(0);
        assertEquals(3, icons.getChildCount());
        icons.getChildAt(0).performClick();
        assertEquals(View.VISIBLE, settings.findViewById(R.id.settingAccountlayout).getVisibility());
        assertEquals(View.GONE, settings.findViewById(R.id.settingListCase).getVisibility());
        settings.findViewById(R.id.setting_close_btn).performClick();
        assertEquals(View.VISIBLE, settings.findViewById(R.id.settingListCase).getVisibility());
        icons.getChildAt(1).performClick();
        assertEquals(View.VISIBLE, settings.findViewById(R.id.settingProgramlayout).getVisibility());
        int[] buttons = {R.id.setting_user_agreement, R.id.setting_privacy_policy, R.id.setting_opensourse};
        String[] pages = {"/info/termsofuse.php", "/info/privacypolicy.php", "/info/opensourcelicense.htm"};
        for (int i = 0; i < buttons.length; i++) {
            settings.findViewById(buttons[i]).performClick();
            assertEquals(View.VISIBLE, settings.findViewById(R.id.webviewCase).getVisibility());
            // Each of the three buttons opens the web panel on its own page of the fixed ad host,
            // and the close button hides the panel again.
            assertEquals("http://ad.photoservice.example" + pages[i], page(settings));
            settings.findViewById(R.id.webviewClose).performClick();
            assertEquals(View.GONE, settings.findViewById(R.id.webviewCase).getVisibility());
        }
        settings.findViewById(R.id.setting_close_btn2).performClick();
        assertEquals(View.GONE, settings.findViewById(R.id.settingProgramlayout).getVisibility());
        icons.getChildAt(2).performClick();
        // The third icon loads the service's notice page into the panel and titles it with the
        // how-to-use string.
        assertEquals(service.appUrl() + "/notice/all.html", page(settings));
        assertEquals(settings.getString(R.string.string_how_to_use), shown(settings, R.id.webviewTitle));
    }

    @Test
    public void logoutClearsTheLogin() {
        SettingActivity settings = settings();
        settings.findViewById(R.id.setting_login_logout_btn).performClick();
        // Logout waits for the dialog's positive button; afterwards the stored ID and password are
        // empty strings, the user guide flag is true again and the login screen starts next.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle(10);
        assertEquals("", pref.getLoginIDData());
        assertEquals("", pref.getLoginPWData());
        assertTrue(pref.getUserGuide());
        assertTrue(settings.isFinishing());
        next(settings, LoginActivity.class);
    }

    @Test
    public void withdrawalAndPasswordChangeOnTheWeb() throws Exception {
        SettingActivity settings = settings();
        WebView web = settings.findViewById(R.id.webviews);
        settings.findViewById(R.id.setting_findpassword_btn).performClick();
        // The find-password page carries the stored login address URL-encoded, with the @ written
        // as %40.
        assertTrue(page(settings).endsWith("/pdscontents_na/mail/pwd_find.php?MailAddress=demo%40podosee.example"));
        // The mail's first link is fetched, and the form on that page gives the action URL and the
        // user_id to send back; the pattern expects the action attribute before the user_id input.
        Matcher form = Pattern.compile("action=\"([^\"]+)\".*name=\"user_id\" value=\"([^\"]+)\"").matcher(fetch(firstLink(settings)));
        assertTrue(form.find());
        // The new password 99&99 goes out with the & encoded as %26, so it arrives as one value;
        // the client is handed the URL through onLoadResource by hand, because nothing loads for
        // real.
        String changed = form.group(1) + "?user_id=" + form.group(2) + "&pwd=99%2699";
        fetch(changed);
        web.getWebViewClient().onLoadResource(web, changed);
        assertEquals("99&99", pref.getLoginPWData());
        assertEquals("99&99", service.users.get(DEMO).password);

        settings.findViewById(R.id.setting_unjoin_btn).performClick();
        assertEquals(View.VISIBLE, settings.findViewById(R.id.webviewCase).getVisibility());
        // The link's & characters are still written as &amp; in the HTML, so they are turned back
        // before the URL is fetched.
        String confirm = firstLink(settings).replace("&amp;", "&");
        fetch(confirm);
        web.getWebViewClient().onLoadResource(web, confirm);
        assertNull(service.users.get(DEMO));
        // Withdrawal alone leaves the screen open; the login is cleared and the screen finishes
        // only when the web panel is closed.
        assertFalse(settings.isFinishing());
        settings.findViewById(R.id.webviewClose).performClick();
        assertEquals("", pref.getLoginIDData());
        assertTrue(settings.isFinishing());
        next(settings, LoginActivity.class);
    }
}
