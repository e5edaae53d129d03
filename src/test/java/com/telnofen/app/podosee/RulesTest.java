/*
 * Plain tests of the data layer with no screens. The XML parsers read either temp files from
 * file() or service URLs, and MISSING stands for a URL that yields nothing. ImagebyFolder and
 * ImageByDate turn ImageData lists into folder rows and date-grid cells. Parcelable classes are
 * checked both on a round trip and on text that does not parse. GlobalFunc calls reach the service
 * for the app URL, station check, points and printing, and read network state from the shadowed
 * ConnectivityManager.
 */
package com.telnofen.app.podosee;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Parcel;

import com.telnofen.app.podosee.data.DataParser;
import com.telnofen.app.podosee.data.GeneralParser;
import com.telnofen.app.podosee.data.GlobalFunc;
import com.telnofen.app.podosee.data.ImageData;
import com.telnofen.app.podosee.data.ImageListParser;
import com.telnofen.app.podosee.data.MenuData;
import com.telnofen.app.podosee.data.MenuParser;
import com.telnofen.app.podosee.data.MenuParser2;
import com.telnofen.app.podosee.data.MenuServerData;
import com.telnofen.app.podosee.data.UserPointParser;
import com.telnofen.app.podosee.data.VersionParser;
import com.telnofen.app.podosee.views.ImageByDate;
import com.telnofen.app.podosee.views.ImagebyFolder;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;

/** The parsers, grouping, parcels and GlobalFunc calls that the jobs rest on. */
public class RulesTest extends HostTest {
    /**
     * A service address with no page behind it. Each parser then returns its failure value, which
     * may be an empty list, null, "-1" or "".
     */
    static final String MISSING = "http://app.photoservice.example/nothing.php";

    /**
     * The parsers take a URL string, so the XML goes into a temp file and its file: URI is passed
     * the same way a server address would be.
     */
    static String file(String xml) throws Exception {
        File f = File.createTempFile("data", ".xml");
        Files.writeString(f.toPath(), xml);
        return f.toURI().toString();
    }

    /**
     * The thumbnail path is the file path plus ".thumb", so grouping tests can tell which image a
     * folder took its thumbnail from.
     */
    static ImageData image(String path, long id, int type, long time, String date) {
        ImageData d = new ImageData();
        d.filePath = path;
        d.fileThumbPath = path + ".thumb";
        d.fileID = id;
        d.positionType = type;
        d.imageTime = time;
        d.imageDate = date;
        return d;
    }

    @Test
    public void imageListParser() throws Exception {
        ImageListParser parser = new ImageListParser();
        // A declared totalcount of 2 with one Group read gives null.
        assertNull(parser.parseGroupList(file("<GroupList totalcount=\"2\"><Group name=\"/a\" id=\"1\" last=\"t\" count=\"3\"/></GroupList>")));
        // With no Group elements at all, the same totalcount instead yields that many blank
        // entries with imageSize 0.
        List<ImageData> blanks = parser.parseGroupList(file("<GroupList totalcount=\"2\"></GroupList>"));
        assertEquals(2, blanks.size());
        assertEquals(0, blanks.get(1).imageSize);
        // An empty id becomes fileID 0, and the count attribute becomes imageSize.
        List<ImageData> groups = parser.parseGroupList(file("<GroupList totalcount=\"1\"><Group name=\"/a\" id=\"\" last=\"t\" count=\"3\"/></GroupList>"));
        assertEquals(3, groups.get(0).imageSize);
        assertEquals(0, groups.get(0).fileID);
        // An unreachable URL gives an empty list, not null.
        assertTrue(parser.parseGroupList(MISSING).isEmpty());

        // Each Item takes its parent Date's value, is marked POSITION_MYPAGE, and uses its preview
        // as filePath.
        List<ImageData> photos = parser.parsePhotoList(file("<PhotoList totalcount=\"2\"><Date value=\"20261201\"><Item name=\"n\" id=\"4\" thumbnail=\"t\" preview=\"p\"/></Date>"
                + "<Date value=\"20261202\"><Item name=\"m\" id=\"5\" thumbnail=\"u\" preview=\"q\"/></Date></PhotoList>"));
        assertEquals("20261202", photos.get(1).imageDate);
        assertEquals(ImageData.POSITION_MYPAGE, photos.get(1).positionType);
        assertEquals("q", photos.get(1).filePath);
        // Unlike parseGroupList, a totalcount with no items gives null rather than blanks.
        assertNull(parser.parsePhotoList(file("<PhotoList totalcount=\"3\"></PhotoList>")));
        assertTrue(parser.parsePhotoList(MISSING).isEmpty());
    }

    @Test
    public void menuParsers() throws Exception {
        // The App element sits under a root other than Appmenu. parseMenuData still reads it,
        // while parseMenuData2 and MenuParser2.parseMenuData return null.
        String noMenu = file("<Other><App id=\"1\" name=\"a\" url=\"u\" title=\"t\" icon=\"i\"/></Other>");
        // A non-numeric id keeps its entry in the list but leaves that entry's menuName null.
        String badId = file("<Appmenu><App id=\"x\" name=\"a\"/><App id=\"2\" name=\"b\" url=\"u\" title=\"t\" icon=\"i\"/></Appmenu>");
        String http = service.appUrl() + "/mobile/appmenu.php?user_id=x";
        MenuParser parser = new MenuParser();
        assertEquals(1, parser.parseMenuData(noMenu).size());
        List<MenuData> menus = parser.parseMenuData(badId);
        assertEquals(2, menus.size());
        assertNull(menus.get(0).menuName);
        assertEquals("b", menus.get(1).menuName);
        assertNull(parser.parseMenuData2(noMenu));
        assertNull(parser.parseMenuData2(MISSING));
        // The service's appmenu page gives five entries to both parsers.
        assertEquals(5, parser.parseMenuData2(http).size());

        MenuParser2 parser2 = new MenuParser2();
        assertNull(parser2.parseMenuData(noMenu));
        assertEquals(2, parser2.parseMenuData(badId).size());
        assertNull(parser2.parseMenuData2(MISSING));
        // MenuParser2.parseMenuData2 returns null for the local badId file that its parseMenuData
        // reads as two entries.
        assertNull(parser2.parseMenuData2(badId));
        assertEquals(5, parser2.parseMenuData2(http).size());

        List<MenuServerData> servers = parser.parseMenuServerData(file(
                "<serverlist><server code=\"a\" name=\"A\" url=\"u\" select=\"1\"/><server code=\"b\" name=\"B\" url=\"v\"/></serverlist>"));
        // A server without a select attribute gets serverSelect 0.
        assertEquals(1, servers.get(0).serverSelect);
        assertEquals(0, servers.get(1).serverSelect);
        assertTrue(parser.parseMenuServerData(MISSING).isEmpty());
    }

    @Test
    public void versionPointAndUrlParsers() throws Exception {
        VersionParser version = new VersionParser();
        // parseData returns the version and keeps the notice page for getNoticePage.
        assertEquals("1.0", version.parseData(service.appUrl() + "/mobile/user_message.php?userid=all"));
        assertEquals(service.appUrl() + "/notice/all.html", version.getNoticePage());
        VersionParser iosOnly = new VersionParser();
        // A file with only mobileversion gives "" and no notice page, while an unreachable URL
        // gives null.
        assertEquals("", iosOnly.parseData(file("<podosee><mobileversion>3.0</mobileversion></podosee>")));
        assertNull(iosOnly.getNoticePage());
        assertNull(new VersionParser().parseData(MISSING));

        UserPointParser points = new UserPointParser();
        // With several podoseepoint elements, the last one wins and is trimmed: "3", then " 7 ",
        // yields "7". No element at all, or no page, both give "-1".
        assertEquals("7", points.parseUserPointData(file("<r><podoseepoint>3</podoseepoint><podoseepoint> 7 </podoseepoint></r>")));
        assertEquals("-1", points.parseUserPointData(file("<r></r>")));
        assertEquals("-1", points.parseUserPointData(MISSING));

        // The URL list page yields the app URL, and a missing page yields "".
        assertEquals(service.appUrl(), new DataParser().parseCppshopURLData("http://ad.photoservice.example/geturls.xml"));
        assertEquals("", new DataParser().parseCppshopURLData(MISSING));
    }

    @Test
    public void generalParser() {
        GeneralParser ok = new GeneralParser();
        // ResultCode 99000 makes parseData return true, and the token is trimmed. 99001 returns
        // false.
        assertTrue(ok.parseData("<Report><ResultCode>99000</ResultCode><UserToken> T </UserToken><serverURL>h</serverURL></Report>"));
        assertEquals("T", ok.userToken);
        assertFalse(new GeneralParser().parseData("<Report><ResultCode>99001</ResultCode></Report>"));
        GeneralParser lists = new GeneralParser();
        // One document can fill groupList, imageList and totalCount together, with ids and dates
        // read as in ImageListParser.
        lists.parseData("<r><GroupList totalcount=\"1\"><Group name=\"/d\" id=\"3\" last=\"t\" count=\"2\"/></GroupList>"
                + "<PhotoList totalcount=\"1\"><Date value=\"20261201\"><Item name=\"n\" id=\"4\" thumbnail=\"t\" preview=\"p\"/></Date></PhotoList></r>");
        assertEquals(3, lists.groupList.get(0).fileID);
        assertEquals("20261201", lists.imageList.get(0).imageDate);
        assertEquals(1, lists.totalCount);
    }

    @Test
    public void groupingByFolder() {
        // Folders come in first-seen order: /b, /a, then "" for the path with no directory. /b
        // counts 2 and takes its thumbnail and imageID from its first image, id 1.
        ImagebyFolder folders = new ImagebyFolder(new ArrayList<>(Arrays.asList(image("/b/1.jpg", 1, 1, 1, null),
                image("/a/2.jpg", 2, 1, 1, null), image("/b/3.jpg", 3, 1, 1, null), image("4.jpg", 4, 1, 1, null))));
        assertEquals(3, folders.getFolderCnt());
        assertEquals("/b", folders.getFolderInfo(0).getFolderName());
        assertEquals(2, folders.getFolderInfo(0).nCount);
        assertEquals("/b/1.jpg.thumb", folders.getFolderInfo(0).thumbPath);
        assertEquals(1, folders.getFolderInfo(0).imageID);
        assertEquals("", folders.getFolderInfo(2).getFolderName());
        // Both an index past the end and a negative index give null rather than throwing.
        assertNull(folders.getFolderInfo(3));
        assertNull(folders.getFolderInfo(-1));
        assertEquals("", folders.getFolderPath("/x.jpg"));
        assertEquals(0, new ImagebyFolder(null).getFolderCnt());
        // The named constructor always makes its one folder, even from a null list.
        assertEquals(0, new ImagebyFolder("/printed", null).getFolderInfo(0).getImageList().size());
    }

    @Test
    public void groupingByDate() {
        // A base time in seconds; d is two days (2 * 86400) later. e has type 2, time 0 and its
        // own date string.
        long day = 1764547200L;
        ArrayList<ImageData> list = new ArrayList<>(Arrays.asList(image("a", 1, 1, day, null), image("b", 2, 1, day, null),
                image("d", 4, 1, day + 86400 * 2, null), image("e", 5, 2, 0, "20251201")));
        ImageByDate dates = new ImageByDate(list);
        List<ImageData> cells = dates.getImageDateList();
        // Two date groups result: the first holds a and b, and the second ends up holding d and e.
        assertEquals(2, dates.getDateList().size());
        assertEquals(2, dates.getDateList().get(0).getImageList().size());
        assertTrue(dates.getDateList().get(0).getDateName().endsWith("."));
        // Each group is six cells. First comes a division cell whose imageSize is the group's
        // photo count, then two cells with fileID -1, the photos, and fileID 0 cells up to six.
        // Two groups give 12.
        assertEquals(ImageData.POSITION_DATE_DIVISION, cells.get(0).positionType);
        assertEquals(2, cells.get(0).imageSize);
        assertEquals(Arrays.asList(-1L, -1L, 1L, 2L, 0L), Arrays.asList(cells.get(1).fileID, cells.get(2).fileID,
                cells.get(3).fileID, cells.get(4).fileID, cells.get(5).fileID));
        assertEquals(ImageData.POSITION_DATE_DIVISION, cells.get(6).positionType);
        assertEquals(Arrays.asList(4L, 5L, 0L), Arrays.asList(cells.get(9).fileID, cells.get(10).fileID, cells.get(11).fileID));
        assertEquals(12, cells.size());
    }

    /**
     * Builds the string-array layout the CREATORs read, with the position rewound so reading
     * starts at the front. Entries that are not numbers decode to 0.
     */
    static Parcel parcel(String... values) {
        Parcel p = Parcel.obtain();
        p.writeStringArray(values);
        p.setDataPosition(0);
        return p;
    }

    /**
     * Rewinding to position 0 is needed; without it createFromParcel would read from the end of
     * what was just written.
     */
    static Parcel roundTrip(android.os.Parcelable item) {
        Parcel p = Parcel.obtain();
        item.writeToParcel(p, 0);
        p.setDataPosition(0);
        return p;
    }

    @Test
    public void parcels() {
        ImageData image = image("/p.jpg", 9, 2, 77, "20261201");
        image.fileName = "p";
        image.imageSize = 5;
        ImageData copy = ImageData.CREATOR.createFromParcel(roundTrip(image));
        // All eight fields, both numbers and strings, come back unchanged.
        assertEquals(Arrays.asList(9L, "p", 5L, 77L, "/p.jpg", "/p.jpg.thumb", "20261201", 2), Arrays.asList(copy.fileID,
                copy.fileName, copy.imageSize, copy.imageTime, copy.filePath, copy.fileThumbPath, copy.imageDate, copy.positionType));
        ImageData bad = ImageData.CREATOR.createFromParcel(parcel("x", "n", "y", "z", "f", "t", "d", "w"));
        // Every numeric field given text that is not a number falls back to 0 instead of throwing.
        assertEquals(Arrays.asList(0L, 0L, 0L, 0), Arrays.asList(bad.fileID, bad.imageSize, bad.imageTime, bad.positionType));

        MenuData menu = new MenuData();
        menu.menuID = 3;
        menu.menuIcon = "i";
        menu.menuName = "n";
        menu.menuTitle = "t";
        menu.menuURL = "u";
        menu.cateType = 4;
        menu.regionType = 5;
        menu.region = "r";
        MenuData m = MenuData.CREATOR.createFromParcel(roundTrip(menu));
        assertEquals(Arrays.asList(3L, "i", "n", "t", "u", 4, 5, "r"),
                Arrays.asList(m.menuID, m.menuIcon, m.menuName, m.menuTitle, m.menuURL, m.cateType, m.regionType, m.region));
        MenuData badMenu = MenuData.CREATOR.createFromParcel(parcel("x", "i", "n", "t", "u", "y", "z", "r"));
        assertEquals(Arrays.asList(0L, 0, 0), Arrays.asList(badMenu.menuID, badMenu.cateType, badMenu.regionType));

        MenuServerData server = new MenuServerData();
        server.serverCode = "c";
        server.serverName = "n";
        server.serverURL = "u";
        server.serverSelect = 1;
        MenuServerData s = (MenuServerData) MenuServerData.CREATOR.createFromParcel(roundTrip(server));
        assertEquals(Arrays.asList("c", "n", "u", 1), Arrays.asList(s.serverCode, s.serverName, s.serverURL, s.serverSelect));
        // A non-numeric select value decodes to 0.
        assertEquals(0, ((MenuServerData) MenuServerData.CREATOR.createFromParcel(parcel("c", "n", "u", "x"))).serverSelect);
    }

    @Test
    public void globalFuncCallsTheService() {
        Context app = RuntimeEnvironment.getApplication();
        GlobalFunc gf = new GlobalFunc();
        // getAppUrl asks the service and stores the answer as the main URL. With versionChange
        // false, it returns the stored URL without asking, so the flag is set back to true
        // afterwards.
        assertEquals(service.appUrl(), gf.getAppUrl(app));
        assertEquals(service.appUrl(), pref.getMainURL());
        pref.setVersionChange(false);
        pref.setMainURL("http://cached.photoservice.example");
        assertEquals("http://cached.photoservice.example", gf.getAppUrl(app));
        pref.setVersionChange(true);

        // The result depends on both the station and the last argument: ST200 gives 0 with -1 but
        // 1 with 1, and ST999 gives 1.
        assertEquals(0, gf.sendCheckStationCommand(app, "ST100", 1));
        assertEquals(0, gf.sendCheckStationCommand(app, "ST200", -1));
        assertEquals(1, gf.sendCheckStationCommand(app, "ST200", 1));
        assertEquals(1, gf.sendCheckStationCommand(app, "ST999", 0));

        // The new user shares DEMO's record, so setting DEMO's points to 1 gives the new user 1
        // point too. The stored photo belongs to the new user.
        login("new@podosee.example", "abcd");
        service.users.put("new@podosee.example", service.users.get(DEMO));
        service.users.get(DEMO).points = 1;
        long photo = service.store("new@podosee.example", new byte[] {1}).id;
        assertEquals("1", gf.getUserPoint(app));
        // An unknown station gives 2, and an id one past the stored photo gives 1. With the ad
        // host the print goes through and returns 0, and the next plain attempt gives 3.
        assertEquals(2, gf.sendPrintCommand(app, "new@podosee.example", "ST999", "ko", photo, null));
        assertEquals(1, gf.sendPrintCommand(app, "new@podosee.example", "ST100", "ko", photo + 1, null));
        assertEquals(0, gf.sendPrintCommand(app, "new@podosee.example", "ST100", "ko", photo, "ad.photoservice.example"));
        assertEquals(3, gf.sendPrintCommand(app, "new@podosee.example", "ST100", "ko", photo, null));
        // Only one print was recorded across the four calls.
        assertEquals(List.of("ST100 1 ko"), service.prints);

        ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        // Mobile is removed and WiFi is connected, so both checks pass. Removing WiFi as well
        // makes both fail.
        shadowOf(cm).setNetworkInfo(ConnectivityManager.TYPE_MOBILE, null);
        shadowOf(cm).setNetworkInfo(ConnectivityManager.TYPE_WIFI, ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
        assertTrue(gf.isConnect(app));
        assertTrue(gf.isWifi(app));
        shadowOf(cm).setNetworkInfo(ConnectivityManager.TYPE_WIFI, null);
        assertFalse(gf.isConnect(app));
        assertFalse(gf.isWifi(app));
    }
}
