/*
 * Robolectric tests for start-up and sign-in. NoticeActivity is launched through the package's
 * launcher intent, and its page, the update prompt and the don't-show setting depend on the stored
 * preferences. LoginActivity logs in by loading a service URL in its web view, which loadPage
 * completes. It can also join through a web page or through JoinActivity's form, and
 * doLoginNewServer logs in through the API server. Outcomes are judged by the next activity
 * started, the popups and what ends up in pref.
 */
package com.telnofen.app.podosee;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.DatePickerDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.WebView;
import android.widget.EditText;

import com.telnofen.app.podosee.data.GlobalData;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowToast;

/** The notice, login, join on the web, join form, login through the API server. */
public class StartLoginJoinTest extends HostTest {

    /**
     * Uses the package's launcher intent so NoticeActivity starts with the same intent as a real
     * launch.
     */
    NoticeActivity launch() {
        Context app = RuntimeEnvironment.getApplication();
        Intent launcher = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        return Robolectric.buildActivity(NoticeActivity.class, launcher).setup().get();
    }

    @Test
    public void firstStartShowsNoticeThenLogin() {
        NoticeActivity notice = launch();
        // With no saved user, the general notice loads, and a display width is stored during
        // start-up.
        assertEquals(service.appUrl() + "/notice/all.html",
                shadowOf((WebView) notice.findViewById(R.id.notice_webview)).getLastLoadedUrl());
        assertTrue(pref.getDisplayWidth() > 0);
        tap(notice, R.id.noticeClose);
        next(notice, LoginActivity.class);
        assertTrue(notice.isFinishing());
    }

    @Test
    public void savedUserSeesOwnNoticeThenMenu() {
        // With a saved login, closing the first notice opens a second NoticeActivity with the
        // user's notice, and closing that one opens the menu.
        login(DEMO, "1234");
        NoticeActivity first = launch();
        first.findViewById(R.id.noticeClose).performClick();
        NoticeActivity second = next(first, NoticeActivity.class);
        assertEquals(service.appUrl() + "/notice/user.html",
                shadowOf((WebView) second.findViewById(R.id.notice_webview)).getLastLoadedUrl());
        second.findViewById(R.id.noticeClose).performClick();
        assertEquals(MenuActivity.class.getName(), shadowOf(second).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void otherVersionAsksForUpdate() {
        // The service reports a version other than the app's. The update popup's positive button
        // opens the store page for this package.
        service.version = "2.0";
        NoticeActivity notice = launch();
        assertEquals(notice.getString(R.string.string_alarm_update), popup());
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle(10);
        Intent market = shadowOf(notice).getNextStartedActivity();
        assertEquals("market://details?id=com.telnofen.app.podosee", market.getDataString());
    }

    @Test
    public void dontShowSkipsTheNoticeNextTime() {
        NoticeActivity notice = launch();
        // Don't-show clears the user-guide flag, so the next launch loads no page and goes
        // straight to login.
        notice.findViewById(R.id.dontshow).performClick();
        assertFalse(pref.getUserGuide());
        next(notice, LoginActivity.class);
        NoticeActivity again = launch();
        assertNull(shadowOf((WebView) again.findViewById(R.id.notice_webview)).getLastLoadedUrl());
        next(again, LoginActivity.class);

        login(DEMO, "1234");
        // The "first" extra set to false marks the second, user-level notice, which is the one a
        // login starts.
        Intent second = new Intent(RuntimeEnvironment.getApplication(), NoticeActivity.class).putExtra("first", false);
        NoticeActivity user = Robolectric.buildActivity(NoticeActivity.class, second).setup().get();
        user.findViewById(R.id.dontshow).performClick();
        // For the user notice, don't-show stores that page's URL. A later start with the same
        // intent then skips the page and goes to the menu.
        assertEquals(service.appUrl() + "/notice/user.html", pref.getUserMessage());
        NoticeActivity skipped = Robolectric.buildActivity(NoticeActivity.class, second).setup().get();
        assertNull(shadowOf((WebView) skipped.findViewById(R.id.notice_webview)).getLastLoadedUrl());
        next(skipped, MenuActivity.class);
    }

    LoginActivity loginScreen(String id, String password) {
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        ((EditText) login.findViewById(R.id.login_id_input)).setText(id);
        ((EditText) login.findViewById(R.id.login_pw_input)).setText(password);
        return login;
    }

    @Test
    public void loginOpensUserNotice() throws Exception {
        LoginActivity login = loginScreen(DEMO, "1234");
        login.findViewById(R.id.login_login_btn).performClick();
        // Login is a request through login_webview with mode=log. On success it starts
        // NoticeActivity with first false and saves the id and password.
        String url = loadPage((WebView) login.findViewById(R.id.login_webview));
        assertTrue(url, url.startsWith(service.appUrl() + "/app/app_user_proc.php?mode=log&u_id="));
        Intent notice = shadowOf(login).getNextStartedActivity();
        assertEquals(NoticeActivity.class.getName(), notice.getComponent().getClassName());
        assertFalse(notice.getBooleanExtra("first", true));
        assertEquals(DEMO, pref.getLoginIDData());
        assertEquals("1234", pref.getLoginPWData());
    }

    @Test
    public void loginErrors() throws Exception {
        // A wrong password and an unknown email give different popups. Neither starts anything or
        // saves the id.
        LoginActivity login = loginScreen(DEMO, "wrong");
        login.findViewById(R.id.login_login_btn).performClick();
        loadPage((WebView) login.findViewById(R.id.login_webview));
        assertEquals(login.getString(R.string.string_wrong_password), popup());

        login = loginScreen("nobody@podosee.example", "1234");
        login.findViewById(R.id.login_login_btn).performClick();
        loadPage((WebView) login.findViewById(R.id.login_webview));
        assertEquals(login.getString(R.string.string_wrong_email), popup());
        assertNull(shadowOf(login).getNextStartedActivity());
        assertEquals("", pref.getLoginIDData());

        login = loginScreen(DEMO, "1234");
        login.findViewById(R.id.login_login_btn).performClick();
        WebView failed = login.findViewById(R.id.login_webview);
        // Finishing the page without the service's answer must still clear the screen's progress
        // field.
        failed.getWebViewClient().onPageFinished(failed, shadowOf(failed).getLastLoadedUrl());
        idle(200);
        assertNull(login.progress);

        ConnectivityManager cm = (ConnectivityManager) login.getSystemService(Context.CONNECTIVITY_SERVICE);
        // With both network types disconnected, pressing login only shows a toast.
        for (int type : new int[] {ConnectivityManager.TYPE_MOBILE, ConnectivityManager.TYPE_WIFI}) {
            shadowOf(cm).setNetworkInfo(type, ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.DISCONNECTED, type, 0, true, NetworkInfo.State.DISCONNECTED));
        }
        login.findViewById(R.id.login_login_btn).performClick();
        idle(10);
        assertEquals(login.getString(R.string.string_disconnect_service), ShadowToast.getTextOfLatestToast());

        // Back on the login screen asks before closing the program.
        login.onKeyUp(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        idle(10);
        assertEquals(login.getString(R.string.string_close_program_podosee), popup());
    }

    @Test
    public void savedLoginLogsInAfterHalfASecond() throws Exception {
        // With a saved login, nothing loads at once. The login request starts after the delay and
        // leads to the notice.
        login(DEMO, "1234");
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        WebView web = login.findViewById(R.id.login_webview);
        assertNull(shadowOf(web).getLastLoadedUrl());
        idle(500);
        loadPage(web);
        next(login, NoticeActivity.class);
    }

    @Test
    public void joinOnTheWebThenLogin() throws Exception {
        LoginActivity login = loginScreen("", "");
        login.findViewById(R.id.login_join_btn).performClick();
        assertEquals(View.VISIBLE, login.findViewById(R.id.join_layout).getVisibility());
        WebView join = login.findViewById(R.id.join_webview);
        assertEquals(service.appUrl() + "/register/form2.php", shadowOf(join).getLastLoadedUrl());
        // fetch sets the inherited location to where the join page sends the browser. The client
        // intercepts it and returns true, copying the decoded id into the login field. The
        // password's %26 becomes "&", as the saved "ab&cd" shows.
        fetch(service.appUrl() + "/register/form2.php?u_id=new%40podosee.example&pwd=ab%26cd");
        assertTrue(join.getWebViewClient().shouldOverrideUrlLoading(join, location));
        assertEquals("new@podosee.example", ((EditText) login.findViewById(R.id.login_id_input)).getText().toString());
        login.findViewById(R.id.gotohome2).performClick();
        assertEquals(View.GONE, login.findViewById(R.id.join_layout).getVisibility());
        loadPage((WebView) login.findViewById(R.id.login_webview));
        next(login, NoticeActivity.class);
        assertEquals("ab&cd", pref.getLoginPWData());
    }

    JoinActivity joinForm(LoginActivity login) {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_PHONE_STATE);
        login.findViewById(R.id.login_appjoin_btn).performClick();
        // The form is started for a result with request code ACTIVITY_JOIN.
        assertEquals(GlobalData.ACTIVITY_JOIN, shadowOf(login).peekNextStartedActivityForResult().requestCode);
        // Peeking leaves the intent queued, so receiveResult later can take it with
        // getNextStartedActivity.
        return Robolectric.buildActivity(JoinActivity.class, shadowOf(login).peekNextStartedActivity()).setup().get();
    }

    void fill(Activity join, String id, String pw, String pw2) {
        ((EditText) join.findViewById(R.id.join_edit_id)).setText(id);
        ((EditText) join.findViewById(R.id.join_edit_pw)).setText(pw);
        ((EditText) join.findViewById(R.id.join_edit_pw2)).setText(pw2);
    }

    @Test
    public void joinFormCreatesUserAndStartLogsIn() throws Exception {
        LoginActivity login = loginScreen("", "");
        JoinActivity join = joinForm(login);
        fill(join, "form@podosee.example", "abcd", "abcd");
        join.findViewById(R.id.join_radio_female).performClick();
        join.findViewById(R.id.join_edit_birthday).performClick();
        DatePickerDialog picker = (DatePickerDialog) ShadowDialog.getLatestDialog();
        // DatePicker months count from 0, so 4 is May, shown as 1990.05.07. It is sent as
        // age=19900507, and the female choice as sex=1.
        picker.updateDate(1990, 4, 7);
        picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle(10);
        assertEquals("1990.05.07", ((EditText) join.findViewById(R.id.join_edit_birthday)).getText().toString());
        join.findViewById(R.id.join_btn_join).performClick();
        String url = loadPage((WebView) join.findViewById(R.id.join_webview));
        assertTrue(url, url.contains("mode=w") && url.contains("&sex=1&age=19900507"));
        assertEquals(View.VISIBLE, join.findViewById(R.id.join_page_complete).getVisibility());
        assertEquals("abcd", service.users.get("form@podosee.example").password);

        // The start button returns Return 1. Handing that result back to LoginActivity logs in
        // with the new account.
        join.findViewById(R.id.join_btn_start).performClick();
        assertEquals(1, shadowOf(join).getResultIntent().getIntExtra("Return", 0));
        shadowOf(login).receiveResult(shadowOf(login).getNextStartedActivity(), Activity.RESULT_OK, shadowOf(join).getResultIntent());
        loadPage((WebView) login.findViewById(R.id.login_webview));
        next(login, NoticeActivity.class);
    }

    @Test
    public void joinFormChecks() throws Exception {
        JoinActivity join = joinForm(loginScreen("", ""));
        // Messages pair with forms by index: id without @, three-letter password, passwords that
        // differ, no gender, and no birthday (male is chosen only at index 4).
        int[] messages = {R.string.string_invalid_id, R.string.string_invalid_password, R.string.string_diffent_password,
                R.string.string_select_gender, R.string.string_input_birthday};
        String[][] forms = {{"no-at", "abcd", "abcd"}, {"a@b.c", "abc", "abc"}, {"a@b.c", "abcd", "abce"},
                {"a@b.c", "abcd", "abcd"}, {"a@b.c", "abcd", "abcd"}};
        for (int i = 0; i < forms.length; i++) {
            fill(join, forms[i][0], forms[i][1], forms[i][2]);
            if (i == 4) join.findViewById(R.id.join_radio_male).performClick();
            join.findViewById(R.id.join_btn_join).performClick();
            assertEquals(join.getString(messages[i]), popup());
        }
        // None of the rejected forms reached the web view.
        assertNull(shadowOf((WebView) join.findViewById(R.id.join_webview)).getLastLoadedUrl());

        ((EditText) join.findViewById(R.id.join_edit_birthday)).setText("1990.05.07");
        fill(join, DEMO, "abcd", "abcd");
        join.findViewById(R.id.join_btn_join).performClick();
        loadPage((WebView) join.findViewById(R.id.join_webview));
        assertEquals(join.getString(R.string.string_already_email), popup());

        join.findViewById(R.id.join_termuse).performClick();
        assertEquals(View.VISIBLE, join.findViewById(R.id.webviewcase).getVisibility());
        // Terms of use open in the form's own web view case from SERVER_URL.
        assertEquals(GlobalData.SERVER_URL + "/info/termsofuse.php", shadowOf((WebView) join.findViewById(R.id.join_webview)).getLastLoadedUrl());
        join.findViewById(R.id.close_webview).performClick();
        assertEquals(View.GONE, join.findViewById(R.id.webviewcase).getVisibility());
        join.findViewById(R.id.join_btn_close).performClick();
        // Closing the form returns Return 0.
        assertEquals(0, shadowOf(join).getResultIntent().getIntExtra("Return", -1));
    }

    @Test
    public void loginThroughApiServer() {
        LoginActivity login = loginScreen(DEMO, "bad");
        // doLoginNewServer returns false on a wrong password and saves nothing. On success it
        // saves the id, password, token and API address, then starts NoticeActivity with first
        // false.
        assertFalse(login.doLoginNewServer());
        assertEquals("", pref.getLoginIDData());
        assertNull(shadowOf(login).getNextStartedActivity());

        ((EditText) login.findViewById(R.id.login_pw_input)).setText("1234");
        assertTrue(login.doLoginNewServer());
        assertEquals(DEMO, pref.getLoginIDData());
        assertEquals("1234", pref.getLoginPWData());
        assertFalse(pref.getLoginIDTokenData().isEmpty());
        assertEquals("http://api.photoservice.example/api", pref.getServerAPI());
        assertFalse(shadowOf(login).getNextStartedActivity().getBooleanExtra("first", true));
    }
}
