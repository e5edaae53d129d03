/*
 * Covers the menu screen, the service's print page, the QR scanner and the dated thumbnail block.
 * Menu entries come from the service's app menu for the demo user. The print flow is played by
 * hand: the phone-photo button starts a picker, the test answers it with a Gallery row, scan plays
 * the QR screen and returns its result, and the screen reports through a popup. The block test
 * builds ImageScrollview directly and checks its flips by swipe and the index reported for a
 * tapped thumbnail.
 */
package com.telnofen.app.podosee;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.provider.MediaStore;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.WebView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.ViewFlipper;

import com.google.zxing.BarcodeFormat;
import com.telnofen.app.podosee.data.GlobalData;
import com.telnofen.app.podosee.data.ImageData;
import com.telnofen.app.podosee.data.MenuData;
import com.telnofen.app.podosee.listener.IRealImageChangeListener;
import com.telnofen.app.podosee.views.ImageScrollview;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

/** The menu, service page print, QR scan, date block view. */
public class MenuWebScanTest extends HostTest {
    /**
     * %s receives the station's robot_id; ST100 prints, while ST200 draws the wrong-partner
     * message.
     */
    static final String STATION_QR = "http://station.photoservice.example/print?robot_id=%s&lang=ko";

    View icon(MenuActivity menu, int row, int column) {
        // Row is the index of a line of icons in the menu list, and column is the icon within that
        // line.
        return ((LinearLayout) ((LinearLayout) menu.findViewById(R.id.menulist)).getChildAt(row)).getChildAt(column);
    }

    @Test
    public void menuShowsEntriesFourARowAndOpensThem() {
        MenuActivity menu = menu();
        LinearLayout rows = menu.findViewById(R.id.menulist);
        // Five entries at four a row give two rows: four, then one.
        assertEquals(2, rows.getChildCount());
        assertEquals(4, ((LinearLayout) rows.getChildAt(0)).getChildCount());
        assertEquals(1, ((LinearLayout) rows.getChildAt(1)).getChildCount());
        assertEquals("이벤트", ((TextView) ((LinearLayout) icon(menu, 0, 2)).getChildAt(1)).getText().toString());
        icon(menu, 0, 1).performClick();
        // The second icon's intent carries the entry as the parcelable data extra, menu ID 2.
        MenuData data = shadowOf(menu).getNextStartedActivity().getParcelableExtra("data");
        assertEquals(2, data.menuID);
        assertEquals("행사 사진", data.menuName);

        menu.findViewById(R.id.photo_bottom_mypage).performClick();
        Intent myPage = shadowOf(menu).getNextStartedActivity();
        assertEquals(ImageListActivity.class.getName(), myPage.getComponent().getClassName());
        // My page opens ImageListActivity with the Layout extra set to 2.
        assertEquals(2, myPage.getIntExtra("Layout", 0));
        menu.findViewById(R.id.photo_bottom_setting).performClick();
        assertEquals(SettingActivity.class.getName(), shadowOf(menu).getNextStartedActivity().getComponent().getClassName());

        // Back on the menu does not leave at once; it asks first with the close-program popup.
        menu.onKeyUp(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        idle(10);
        assertEquals(menu.getString(R.string.string_close_program_podosee), popup());
    }

    @Test
    public void serverListLoadsTheSelectedServersMenu() throws Exception {
        MenuActivity menu = menu();
        File one = File.createTempFile("menu", ".xml");
        // A one-entry menu file; the list names it first and unselected, and the service's menu
        // second and selected.
        Files.writeString(one.toPath(), "<Appmenu><App id=\"9\" name=\"one\" url=\"u\" title=\"t\" icon=\"i\"/></Appmenu>");
        File list = File.createTempFile("servers", ".xml");
        Files.writeString(list.toPath(), "<serverlist><server code=\"a\" name=\"A\" url=\"" + one.toURI() + "\" select=\"0\"/>"
                + "<server code=\"b\" name=\"B\" url=\"" + service.appUrl() + "/mobile/appmenu.php?user_id=x\" select=\"1\"/></serverlist>");
        // The list is read from a file URI; the selected service menu gives two rows, and choosing
        // position 0 reloads from the one-entry file, giving one row.
        menu.loadServerList(list.toURI().toString());
        idle(10);
        Spinner spinner = menu.findViewById(R.id.serverList);
        assertEquals(2, spinner.getAdapter().getCount());
        assertEquals(1, spinner.getSelectedItemPosition());
        assertEquals(2, ((LinearLayout) menu.findViewById(R.id.menulist)).getChildCount());
        menu.onItemSelected(spinner, null, 0, 0);
        assertEquals(1, ((LinearLayout) menu.findViewById(R.id.menulist)).getChildCount());
    }

    WebActivity servicePage(MenuActivity menu) {
        icon(menu, 0, 0).performClick();
        WebActivity web = next(menu, WebActivity.class);
        assertEquals("포도씨 인화", ((TextView) web.findViewById(R.id.toptitle)).getText().toString());
        // The page URL is built from the service's app URL and the entry's id 1.
        assertEquals(service.appUrl() + "/menu/page.php?id=1", shadowOf((WebView) web.findViewById(R.id.webview_web)).getLastLoadedUrl());
        return web;
    }

    /** The phone-photo button, the picked photo, the station's QR code; returns the popup. */
    String printFromPhone(WebActivity web, String qr) throws Exception {
        Gallery.install();
        // Id 7 and the added time are what Gallery answers for the returned content URI.
        android.net.Uri picked = Gallery.add(7, photoFile("DCIM/Camera/a.png", 0x3366cc).getPath(), 1700000000L);
        web.findViewById(R.id.phonephoto).performClick();
        Intent pick = shadowOf(web).getNextStartedActivity();
        assertEquals(Intent.ACTION_PICK, pick.getAction());
        assertEquals(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, pick.getData());
        // The picked photo is delivered by hand; in reply the screen must start the QR scanner,
        // which scan asserts.
        shadowOf(web).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(picked));
        scan(web, qr);
        // 500 ms of looper time lets the upload and print requests finish before the popup is
        // read.
        idle(500);
        return popup();
    }

    @Test
    public void servicePagePrintsAPhonePhoto() throws Exception {
        WebActivity web = servicePage(menu());
        assertEquals(web.getString(R.string.string_success_print), printFromPhone(web, String.format(STATION_QR, "ST100")));
        assertEquals(1, service.prints.size());
        // The service records each print starting with the station ID and a space.
        assertTrue(service.prints.get(0).startsWith("ST100 "));
        assertEquals(1, service.photos.size());
        // A QR URL with no path before its query prints as well, making a second print.
        assertEquals(web.getString(R.string.string_success_print), printFromPhone(web, "http://station.photoservice.example?robot_id=ST100&lang=ko"));
        assertEquals(2, service.prints.size());
    }

    @Test
    public void servicePagePrintErrors() throws Exception {
        MenuActivity menu = menu();
        WebActivity web = servicePage(menu);
        // Each error shows its own popup and prints nothing: ST200 gives the wrong-partner text,
        // and zero points give the need-points text.
        assertEquals(web.getString(R.string.string_wrong_partner), printFromPhone(web, String.format(STATION_QR, "ST200")));
        service.users.get(DEMO).points = 0;
        assertEquals(web.getString(R.string.string_need_podosee_point), printFromPhone(web, String.format(STATION_QR, "ST100")));
        assertTrue(service.prints.isEmpty());

        WebView view = web.findViewById(R.id.webview_web);
        // The print page URL is taken over by the client (true) and opens the photo picker instead
        // of loading.
        assertTrue(view.getWebViewClient().shouldOverrideUrlLoading(view, service.appUrl() + "/menu/print.php?id=1"));
        assertEquals(Intent.ACTION_PICK, shadowOf(web).getNextStartedActivity().getAction());
        ((LinearLayout) menu.findViewById(R.id.menulist)).removeAllViews();
        // A page URL with change=ok finishes the web screen and makes the menu rebuild; its rows
        // were just emptied, so the two rows seen after 100 ms must be rebuilt ones.
        view.getWebViewClient().shouldOverrideUrlLoading(view, service.appUrl() + "/menu/page.php?id=1&change=ok");
        assertTrue(web.isFinishing());
        idle(100);
        assertEquals(2, ((LinearLayout) menu.findViewById(R.id.menulist)).getChildCount());
    }

    @Test
    public void qrScanReturnsOnlyQrCodes() throws Exception {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), QRCameraActivity.class);
        QRCameraActivity scanner = Robolectric.buildActivity(QRCameraActivity.class, intent).setup().get();
        // A CODE_128 frame is ignored and the scanner stays open; only a QR frame ends it,
        // returning its text under the QRCode extra.
        showFrame("12345678", BarcodeFormat.CODE_128);
        assertFalse(scanner.isFinishing());
        showFrame("robot_id=ST100", BarcodeFormat.QR_CODE);
        assertTrue(scanner.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(scanner).getResultCode());
        assertEquals("robot_id=ST100", shadowOf(scanner).getResultIntent().getStringExtra("QRCode"));

        scanner = Robolectric.buildActivity(QRCameraActivity.class, intent).setup().get();
        // Closing without a scan ends with RESULT_CANCELED.
        scanner.findViewById(R.id.scan_close).performClick();
        assertEquals(Activity.RESULT_CANCELED, shadowOf(scanner).getResultCode());
    }

    static void touch(View v, int action, float x) {
        // Every event has time 0 and y 10; only x changes, which is all the swipe and tap checks
        // use.
        v.dispatchTouchEvent(MotionEvent.obtain(0, 0, action, x, 10, 0));
    }

    @Test
    public void dateBlockFlipsRowsAndReportsTaps() throws Exception {
        pref.setDisplayWidth(480);
        ArrayList<ImageData> images = new ArrayList<>();
        for (int i = 0; i < 7; i++) {
            ImageData d = new ImageData();
            d.positionType = ImageData.POSITION_MYPAGE;
            d.fileThumbPath = service.appUrl() + "/menu/icon_" + i + ".png";
            images.add(d);
        }
        final Object[] tapped = new Object[2];
        // The block is built from a date string and the seven images; its header text is then
        // searched among its children.
        ImageScrollview block = new ImageScrollview(RuntimeEnvironment.getApplication(), 1, "2026.12.01", images);
        block.setParentScrollView(new ListView(RuntimeEnvironment.getApplication()));
        block.setRealImageListener(new IRealImageChangeListener() {
            public void OnChangeRealImage(ImageData data) { }
            public void OnChangeRealImage(ArrayList<ImageData> list, int position) { tapped[0] = list; tapped[1] = position; }
        });
        boolean found = false;
        for (int i = 0; i < block.getChildCount(); i++) {
            View child = block.getChildAt(i);
            if (child instanceof TextView && ((TextView) child).getText().toString().equals("2026년 12월  01일  [ 7 장 ]")) found = true;
        }
        assertTrue(found);
        // The flipper is the block's last child and starts with two rows.
        ViewFlipper flipper = (ViewFlipper) block.getChildAt(block.getChildCount() - 1);
        assertEquals(2, flipper.getChildCount());
        View row = flipper.getChildAt(0);
        touch(row, MotionEvent.ACTION_DOWN, 300);
        // A move from x 300 to x 100, 200 to the left, flips to the next row, and the flipper adds
        // one more row ahead, three in all.
        touch(row, MotionEvent.ACTION_UP, 100);
        assertEquals(1, flipper.getDisplayedChild());
        assertEquals(3, flipper.getChildCount());
        View thumb = ((LinearLayout) flipper.getChildAt(1)).getChildAt(1);
        touch(thumb, MotionEvent.ACTION_DOWN, 50);
        // A 10-pixel move counts as a tap; the listener gets the whole list of seven and index 4,
        // which fits three thumbnails a row: row 1 × 3 + child 1.
        touch(thumb, MotionEvent.ACTION_UP, 60);
        assertEquals(4, tapped[1]);
        assertEquals(7, ((ArrayList<?>) tapped[0]).size());
    }
}
