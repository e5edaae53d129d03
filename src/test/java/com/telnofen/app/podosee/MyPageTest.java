/*
 * Robolectric tests drive the saved-photo list opened from the menu, its phone-gallery variant and
 * the single-photo screen against the service object inherited from HostTest. seedPhotos stores
 * photos under two day stamps. myPage opens the list. folders and openFolder read and open its
 * rows. photoView and swipe work the photo screen. Each test then checks the popups and what the
 * service recorded in prints and photos. Results between screens are handed over by calling
 * receiveResult directly with the intent the child activity was started with.
 */
package com.telnofen.app.podosee;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import com.telnofen.app.podosee.data.GlobalData;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;

/** My Page, phone photos, photo view; drawn as the start draws. */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class MyPageTest extends HostTest {
    /**
     * The robot_id and lang values come back in each recorded print entry, as in "ST100 2 ko".
     * Swapping ST100 for ST999 therefore aims a print at a station that ends in the fail-print
     * popup.
     */
    static final String QR = "http://station.photoservice.example/print?robot_id=ST100&lang=ko";

    /**
     * Starts from the menu and taps the bottom-bar My Page button. It then idles so the list has
     * been built before callers read its rows.
     */
    ImageListActivity myPage() {
        MenuActivity menu = menu();
        menu.findViewById(R.id.photo_bottom_mypage).performClick();
        ImageListActivity page = next(menu, ImageListActivity.class);
        idle(300);
        return page;
    }

    /** Each folder row as "name|count text". */
    static List<String> folders(ImageListActivity page) {
        List<String> rows = new ArrayList<>();
        LinearLayout list = page.findViewById(R.id.imageListView);
        // The list's children alternate, and folder rows sit only at even indices. openFolder uses
        // the same rule, index * 2.
        for (int i = 0; i < list.getChildCount(); i += 2) {
            // The third child of a row holds the texts: its first TextView is the folder name and
            // its third is the count text. Together they give entries such as "Camera|총 2장".
            ViewGroup text = (ViewGroup) ((ViewGroup) list.getChildAt(i)).getChildAt(2);
            rows.add(((TextView) text.getChildAt(0)).getText() + "|" + ((TextView) text.getChildAt(2)).getText());
        }
        return rows;
    }

    /** The picture an ImageView shows. */
    static Bitmap shown(View image) {
        // Assumes the drawable is a BitmapDrawable; any other drawable throws ClassCastException
        // and fails the test.
        return ((BitmapDrawable) ((ImageView) image).getDrawable()).getBitmap();
    }

    /** The colour in the middle of the picture an ImageView shows. */
    static int shownColour(View image) {
        Bitmap bitmap = shown(image);
        // Masking with 0xffffff drops the alpha byte, so the value compares directly with the
        // 0xRRGGBB literals passed to png and photoFile.
        return bitmap.getPixel(bitmap.getWidth() / 2, bitmap.getHeight() / 2) & 0xffffff;
    }

    /**
     * Window y coordinate, so two views can be checked for sitting edge to edge whatever their
     * parents.
     */
    static int top(View view) {
        int[] at = new int[2];
        view.getLocationInWindow(at);
        return at[1];
    }

    /**
     * Clicking a folder row swaps the folder list for the date list inside the same activity, so
     * the grid is read from the page itself.
     */
    static GridView openFolder(ImageListActivity page, int index) {
        ((LinearLayout) page.findViewById(R.id.imageListView)).getChildAt(index * 2).performClick();
        idle(300);
        assertEquals(View.VISIBLE, page.findViewById(R.id.imageDateList).getVisibility());
        return page.findViewById(R.id.gridView);
    }

    /**
     * The service stamps each stored photo with its current today value, giving one red photo on
     * the first day and green then blue on the second. Later assertions (fileID 3, print "ST100 2
     * ko", remaining ids 1 and 3) show the ids run 1, 2, 3 in store order.
     */
    void seedPhotos() {
        service.today = "20261201";
        service.store(DEMO, photoservice.PhotoService.png(0xff0000, 40, 30));
        service.today = "20261202";
        service.store(DEMO, photoservice.PhotoService.png(0x00ff00, 40, 30));
        service.store(DEMO, photoservice.PhotoService.png(0x0000ff, 40, 30));
    }

    @Test
    public void myPageShowsDayFoldersAndTheirPhotos() throws Exception {
        seedPhotos();
        ImageListActivity page = myPage();
        // Day folders come out in ascending order, each with its photo count.
        assertEquals(List.of("2026.12.01|총 1장", "2026.12.02|총 2장"), folders(page));
        // The list writes a thumbnail file named by photo id; id 3 is the blue photo.
        assertTrue(new File(Environment.getExternalStorageDirectory(), ".podosee/userimage/thumb_3.jpg").exists());
        // Child 2 is the second folder row, since rows sit at even indices; that row's first child
        // is its thumbnail.
        int thumb = shownColour(((ViewGroup) ((LinearLayout) page.findViewById(R.id.imageListView)).getChildAt(2)).getChildAt(0));
        // Blue above 0xc0, with the red and green bits (thumb >> 8) under 0x4040, means "clearly
        // blue" while allowing for JPEG rounding. The second day's thumbnail is therefore its last
        // photo. The hex string is the failure message.
        assertTrue(Integer.toHexString(thumb), (thumb & 0xff) > 0xc0 && thumb >> 8 < 0x4040);
        GridView grid = openFolder(page, 1);
        View bar = page.findViewById(R.id.backtop), content = page.findViewById(android.R.id.content);
        // The grid must start exactly where the back bar ends.
        assertEquals(top(bar) + bar.getHeight(), top(grid));
        // The grid must stop one dip short of the bottom of the content area.
        int webViewHeight = GlobalData.convertDipToPixels(page, 1);
        assertEquals(top(content) + content.getHeight() - webViewHeight, top(grid) + grid.getHeight());
        // The adapter counts cells, not photos: the day's two photos give three.
        assertEquals(3, grid.getAdapter().getCount());
        assertEquals(View.GONE, page.findViewById(R.id.imageListView).getVisibility());
        // The cell is built straight from the adapter so it can be clicked without laying out the
        // grid; the idle lets its picture load first.
        View photo = grid.getAdapter().getView(1, null, grid);
        idle(100);
        photo.performClick();
        Intent view = shadowOf(page).getNextStartedActivity();
        assertEquals(RealImageActivity.class.getName(), view.getComponent().getClassName());
        // The clicked adapter position goes over unchanged as RealImagePosition.
        assertEquals(1, view.getIntExtra("RealImagePosition", -1));
        // The back bar undoes openFolder within the same activity rather than finishing it.
        page.findViewById(R.id.backtop).performClick();
        assertEquals(View.GONE, page.findViewById(R.id.imageDateList).getVisibility());
        assertEquals(View.VISIBLE, page.findViewById(R.id.imageListView).getVisibility());
    }

    @Test
    public void myPageWithoutPhotosHasThePrintedPhotoFolder() {
        // With nothing stored, the list still shows one folder, the printed-photo one, with a zero
        // count. Tapping it gives the no-image popup instead of a grid.
        ImageListActivity page = myPage();
        assertEquals(List.of(page.getString(R.string.string_printed_photo) + "|총 0장"), folders(page));
        ((LinearLayout) page.findViewById(R.id.imageListView)).getChildAt(0).performClick();
        assertEquals(page.getString(R.string.string_no_image), popup());
    }

    /** My Page's phone-list button: the phone's photos, the picker asked at the same time. */
    ImageListActivity phonePhotos(ImageListActivity page) throws Exception {
        // Each Gallery entry pairs a media id with a file path and a time in seconds. a.png is
        // 86400 seconds older than b.png and c.png, so a and b in Camera fall on different days,
        // while b and c share one.
        Gallery.install();
        Gallery.add(11, photoFile("DCIM/Camera/a.png", 0x3366cc).getPath(), 1764547200L);
        Gallery.add(12, photoFile("DCIM/Camera/b.png", 0x33cc66).getPath(), 1764633600L);
        Gallery.add(13, photoFile("Pictures/c.png", 0xcc6633).getPath(), 1764633600L);
        // The phone-list button restarts ImageListActivity with ID -1, which switches it to phone
        // photos. The test builds that activity itself from the captured intent.
        page.findViewById(R.id.phonelist).performClick();
        Intent intent = shadowOf(page).getNextStartedActivity();
        // The default 0 tells an absent extra apart from the expected -1.
        assertEquals(-1, intent.getIntExtra("ID", 0));
        ImageListActivity phone = Robolectric.buildActivity(ImageListActivity.class, intent).setup().get();
        idle(300);
        return phone;
    }

    @Test
    public void phonePhotosByFolderAndDateThenPrintAPickedOne() throws Exception {
        ImageListActivity page = myPage();
        ImageListActivity phone = phonePhotos(page);
        // Phone folders are named after the last directory of each path.
        assertEquals(List.of("Camera|총 2장", "Pictures|총 1장"), folders(phone));
        GridView grid = openFolder(phone, 0);
        // Camera's two photos lie on two days, and each day gives six cells, the same layout
        // RulesTest.groupingByDate checks.
        assertEquals(12, grid.getAdapter().getCount());
        LinearLayout header = (LinearLayout) grid.getAdapter().getView(0, null, grid);
        // A day's header cell ends its second text with that day's photo count, one here.
        assertTrue(((TextView) header.getChildAt(1)).getText().toString().endsWith(" -  [ 1 장 ]"));

        // On start the phone screen also launched the system picker on external images and stays
        // open while waiting for it.
        Intent pick = shadowOf(phone).getNextStartedActivity();
        assertEquals(Intent.ACTION_PICK, pick.getAction());
        assertEquals(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, pick.getData());
        assertFalse(phone.isFinishing());
        // Returning media id 12 (b.png) from the picker leads to the QR scan and print. The print
        // names photo 1, so the picked file is uploaded first and gets the service's first id.
        shadowOf(phone).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.parse("content://media/external/images/media/12")));
        scan(phone, QR);
        idle(500);
        assertEquals(phone.getString(R.string.string_success_print), popup());
        assertEquals(List.of("ST100 1 ko"), service.prints);
        // After a print, the hidden send web view loads that photo's preview from the service.
        assertEquals(service.appUrl() + "/photo/preview_1.jpg", shadowOf((WebView) phone.findViewById(R.id.sendWebview)).getLastLoadedUrl());

        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle(10);
        // Replaying the phone screen's start intent as an OK result makes My Page rebuild its
        // list, which now holds the one uploaded photo.
        shadowOf(page).receiveResult(phone.getIntent(), Activity.RESULT_OK, null);
        idle(300);
        assertEquals(1, folders(page).size());
        assertTrue(folders(page).get(0).endsWith("|총 1장"));

        // The phone-photo button opens the camera with ImageType 2.
        phone.findViewById(R.id.phonephoto).performClick();
        Intent camera = shadowOf(phone).getNextStartedActivity();
        assertEquals(CameraActivity.class.getName(), camera.getComponent().getClassName());
        assertEquals(2, camera.getIntExtra("ImageType", 0));
    }

    /**
     * Builds the cell at the given adapter position, clicks it and moves to the RealImageActivity
     * that the click starts.
     */
    RealImageActivity photoView(ImageListActivity page, GridView grid, int position) {
        View photo = grid.getAdapter().getView(position, null, grid);
        photo.performClick();
        RealImageActivity view = next(page, RealImageActivity.class);
        idle(10);
        return view;
    }

    /**
     * A press at x = from and a release at x = to on the middle area, both at y 10. Going from 400
     * to 100 moves to the next photo, and going from 100 to 400 moves back.
     */
    static void swipe(Activity view, float from, float to) {
        View area = view.findViewById(R.id.middleMenu);
        area.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, from, 10, 0));
        area.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, to, 10, 0));
    }

    @Test
    public void serverPhotoViewSwipesPrintsAndDeletes() throws Exception {
        seedPhotos();
        ImageListActivity page = myPage();
        GridView grid = openFolder(page, 1);
        RealImageActivity view = photoView(page, grid, 1);
        assertNotNull(((ImageView) view.findViewById(R.id.realImage)).getDrawable());
        assertEquals(View.VISIBLE, view.findViewById(R.id.photo_main_menu).getVisibility());
        // Starting at id 2, one leftward swipe shows id 3. Two rightward swipes step back without
        // closing, and the third, past the first photo, finishes the screen.
        swipe(view, 400, 100);
        assertEquals(3, view.imageData.fileID);
        swipe(view, 100, 400);
        swipe(view, 100, 400);
        assertFalse(view.isFinishing());
        swipe(view, 100, 400);
        assertTrue(view.isFinishing());

        view = photoView(page, grid, 1);
        // Printing from position 1 records photo 2 at station ST100.
        tap(view, R.id.photo_main_printImage);
        scan(view, QR);
        idle(500);
        assertEquals(view.getString(R.string.string_success_print), popup());
        assertEquals(List.of("ST100 2 ko"), service.prints);

        // The menu button reveals the function menu that holds delete.
        view.findViewById(R.id.photo_main_menu).performClick();
        assertEquals(View.VISIBLE, view.findViewById(R.id.functionmenu).getVisibility());
        view.findViewById(R.id.deleteimage).performClick();
        // Delete is sent through the send web view; loadPage completes that load so the result
        // popup appears.
        loadPage((WebView) view.findViewById(R.id.sendWebview));
        assertEquals(view.getString(R.string.string_success_delete), popup());
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle(10);
        // The photo screen's own result code and intent go back to the list, which reloads
        // drawImageDataList. Cells with fileID 0 or below are fillers, so the loop keeps only real
        // photos: 1 and 3 after deleting 2.
        shadowOf(page).receiveResult(view.getIntent(), shadowOf(view).getResultCode(), shadowOf(view).getResultIntent());
        List<Long> shown = new ArrayList<>();
        for (com.telnofen.app.podosee.data.ImageData d : ImageListActivity.drawImageDataList) if (d.fileID > 0) shown.add(d.fileID);
        assertEquals(List.of(1L, 3L), shown);
        assertEquals(2, service.photos.size());
    }

    @Test
    public void serverPhotoViewErrors() throws Exception {
        seedPhotos();
        ImageListActivity page = myPage();
        GridView grid = openFolder(page, 0);
        // With zero points, the print request ends in the need-point popup.
        service.users.get(DEMO).points = 0;
        // A display width of 10 makes the 40-pixel-wide photo show at 10 pixels, so the view
        // scales to the stored display width.
        pref.setDisplayWidth(10);
        RealImageActivity view = photoView(page, grid, 0);
        assertEquals(10, shown(view.findViewById(R.id.realImage)).getWidth());
        view.findViewById(R.id.photo_main_printImage).performClick();
        scan(view, QR);
        idle(500);
        assertEquals(view.getString(R.string.string_need_podosee_point), popup());

        // Points are restored so the next failure comes only from the unknown station ST999.
        service.users.get(DEMO).points = 3;
        view.findViewById(R.id.photo_main_printImage).performClick();
        scan(view, QR.replace("ST100", "ST999"));
        idle(500);
        assertEquals(view.getString(R.string.string_fail_print), popup());

        // With the service's photo store emptied, deleting the shown photo ends in the fail-delete
        // popup.
        service.photos.clear();
        view.findViewById(R.id.deleteimage).performClick();
        loadPage((WebView) view.findViewById(R.id.sendWebview));
        assertEquals(view.getString(R.string.string_fail_delete), popup());
        // None of the failed attempts left a print entry.
        assertTrue(service.prints.isEmpty());
    }

    @Test
    public void localPhotoGoesToMyPageOrPrints() throws Exception {
        ImageListActivity phone = phonePhotos(myPage());
        // Folder 1 is Pictures with c.png alone. Its day's header takes cell 0 and fillers take 1
        // and 2, so the photo is at position 3.
        GridView grid = openFolder(phone, 1);
        RealImageActivity view = photoView(phone, grid, 3);
        assertFalse(view.isFinishing());
        // The exact colour survives because the local file is a PNG read straight from disk.
        assertEquals(0xcc6633, shownColour(view.findViewById(R.id.realImage)));
        // Only local photos show the send-to-My-Page button.
        assertEquals(View.VISIBLE, view.findViewById(R.id.photo_main_sendmypage).getVisibility());
        view.findViewById(R.id.photo_main_printImage).performClick();
        scan(view, QR);
        idle(500);
        assertEquals(view.getString(R.string.string_success_print), popup());
        // Printing a local photo uploads it first, so it is printed as photo 1.
        assertEquals(List.of("ST100 1 ko"), service.prints);

        // Sending uploads the photo again, so the service holds two photos. Confirming the popup
        // finishes the screen and sets the changeMyPage preference.
        view.findViewById(R.id.photo_main_sendmypage).performClick();
        idle(500);
        assertEquals(view.getString(R.string.string_success_send_image), popup());
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle(10);
        assertTrue(view.isFinishing());
        assertTrue(pref.getChangeMyPage());
        assertEquals(2, service.photos.size());
    }
}
