/*
 * Signs the user in by sending the ID and password fields to the server through a hidden WebView
 * and reading a result code from the cookies set on the finished page. On success it saves both
 * values through pref and switches to NoticeActivity. Saved values, a finished in-app signup page
 * or a finished JoinActivity can also fill the fields and start the same login. The back key asks
 * before ending the process. A second path posts the fields as multipart form data and hands the
 * reply to GeneralParser.
 */
package com.telnofen.app.podosee;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Point;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Display;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;

import com.telnofen.app.podosee.data.GeneralParser;
import com.telnofen.app.podosee.data.GlobalData;

import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.InputStreamReader;
import java.net.URL;
import java.net.URLConnection;

/**
 * Views are bound in onCreate through setWebView and setLayout, so every other method relies on
 * webview, idEdit, pwEdit, joinWebView and joinLayout being set.
 */
public class LoginActivity extends BaseActivity {
    LinearLayout backBtn;
    WebView webview;
    WebView joinWebView;
    LinearLayout joinLayout;
    EditText idEdit;
    EditText pwEdit;
    GeneralParser parser;

    /**
     * Runs doLogin once, after a delay, when saved values exist at startup.
     */
    Handler hAutoLogin = new Handler();
    Runnable rAutoRunnable = new Runnable() {
        @Override
        public void run() {
            doLogin();
        }
    };

    /**
     * Back-key confirmation dialog: OK finishes this activity and ends the whole process, Cancel
     * only closes the dialog.
     */
    Handler hClosePopupWindow = new Handler();
    Runnable rClosePopWindow = new Runnable() {
        @Override
        public void run() {
            AlertDialog closeDlg = new AlertDialog.Builder(LoginActivity.this)
            .setTitle(getString(R.string.string_close_program))
            .setMessage(getString(R.string.string_close_program_podosee))
            .setPositiveButton(R.string.string_ok, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    LoginActivity.this.finish();
                    System.exit(0);
                }
            })
            .setNegativeButton(R.string.string_cancel, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    dialog.cancel();
                    dialog.dismiss();
                }
            }).create();
            closeDlg.show();
        }
    }    ;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_login);
        parser = new GeneralParser();
        setWebView();
        setLayout();
        // The login is posted 500 ms later rather than called here, so it runs after onCreate has
        // returned and the fields hold the saved values.
        if (pref.getLoginIDData() != null && pref.getLoginIDData().length() > 0) {
            idEdit.setText(pref.getLoginIDData());
            pwEdit.setText(pref.getLoginPWData());
            hAutoLogin.postDelayed(rAutoRunnable, 500);
        }
        // This call finishes before the posted login can run, since the login only runs once the
        // main thread is free again.
        removeCookies();
    }

    @SuppressLint("NewApi")
    public void setDisplayWidth() {
        Display display = getWindowManager().getDefaultDisplay();
        int displayWidth = 0;
        Point size = new Point();
        try {
            // getRealSize is missing on older platforms, and there the call throws
            // NoSuchMethodError, so the width falls back to display.getWidth().
            display.getRealSize(size);
            displayWidth = size.x;
        } catch (NoSuchMethodError e) {
            displayWidth = display.getWidth();
        }
        pref.setDisplayWidth(displayWidth);
        DisplayMetrics dm =new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(dm);
        pref.setDisplayDPI((int) dm.ydpi);
    }
    @SuppressWarnings("deprecation")
    public void setDisplayWidth2() {
        Display display = getWindowManager().getDefaultDisplay();
        int displayWidth = 0;
        displayWidth = display.getWidth();
        pref.setDisplayWidth(displayWidth);
        DisplayMetrics dm =new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(dm);
        pref.setDisplayDPI((int) dm.ydpi);
    }

    public void setLayout() {
        Button loginBtn = (Button)findViewById(R.id.login_login_btn);
        Button joinBtn = (Button)findViewById(R.id.login_join_btn);
        Button appJoinBtn = (Button)findViewById(R.id.login_appjoin_btn);
        idEdit = (EditText) findViewById(R.id.login_id_input);
        idEdit.setOnKeyListener(new EditText.OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                boolean result = false;
                // Enter only hides the soft keyboard and does not submit. The listener checks only
                // the key code, so both the down and up events are consumed.
                if(event != null && event.getKeyCode() == KeyEvent.KEYCODE_ENTER) {
                    InputMethodManager in = (InputMethodManager)getSystemService(Activity.INPUT_METHOD_SERVICE);
                    in.hideSoftInputFromWindow(v.getApplicationWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
                    result = true;
                }
                return result;
            }
        });
        pwEdit = (EditText) findViewById(R.id.login_pw_input);
        pwEdit.setOnKeyListener(new EditText.OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                boolean result = false;
                if(event != null && event.getKeyCode() == KeyEvent.KEYCODE_ENTER) {
                    InputMethodManager in = (InputMethodManager)getSystemService(Activity.INPUT_METHOD_SERVICE);
                    in.hideSoftInputFromWindow(v.getApplicationWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
                    result = true;
                }
                return result;
            }
        });
        // The signup page loads in this WebView. When it reaches the page whose path contains
        // register_ok.html, the new ID and password are copied from that URL's query into the
        // login fields.
        joinWebView = (WebView) findViewById(R.id.join_webview);
        joinWebView.getSettings().setJavaScriptEnabled(true);
        joinWebView.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                if (url.indexOf("/register/register_ok.html") > 0) {
                    // Splitting on ?, = and & puts each query value right after its key. For
                    // example, "register_ok.html?u_id=a%40b&pwd=x" yields [..., "u_id", "a%40b",
                    // "pwd", "x"], so id becomes "a@b" after decoding.
                    String[] split = url.split("[?=&]");
                    String id = "";
                    String pw = "";
                    for (int i=0; i<split.length; i++) {
                        if (split[i].equals("u_id")) id = Uri.decode(split[++i]);
                        else if (split[i].equals("pwd")) pw = Uri.decode(split[++i]);
                    }
                    idEdit.setText(id);
                    pwEdit.setText(pw);
                    // Returning true keeps the WebView from loading the confirmation page once the
                    // fields are filled.
                    return true;
                }
                return super.shouldOverrideUrlLoading(view, url);
            }

            // Repeats the URL check for resource loads, which covers requests that never go
            // through shouldOverrideUrlLoading. The fields are filled, but loading is not stopped.
            @Override
            public void onLoadResource(WebView view, String url) {
                super.onLoadResource(view, url);
                if (url.indexOf("/register/register_ok.html") > 0) {
                    String[] split = url.split("[?=&]");
                    String id = "";
                    String pw = "";
                    for (int i=0; i<split.length; i++) {
                        if (split[i].equals("u_id")) id = Uri.decode(split[++i]);
                        else if (split[i].equals("pwd")) pw = Uri.decode(split[++i]);
                    }
                    idEdit.setText(id);
                    pwEdit.setText(pw);
                }
            }
        });
        joinLayout = (LinearLayout)findViewById(R.id.join_layout);


        backBtn = (LinearLayout) findViewById(R.id.gotohome2);
        loginBtn.setOnClickListener(this);
        joinBtn.setOnClickListener(this);
        appJoinBtn.setOnClickListener(this);
        backBtn.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        // gotohome2 is the back control inside the signup layout.
        switch (v.getId()) {
            case R.id.login_join_btn:
                doJoin();
                break;
            case R.id.login_appjoin_btn:
                startActivityForResult(new Intent(this, JoinActivity.class), GlobalData.ACTIVITY_JOIN);
                break;
            case R.id.login_login_btn:
                doLogin();
                break;
            case R.id.gotohome2:
                closeJoinLayout();
                break;
        }
    }

    /**
     * Starts the login request and returns at once. The result only arrives later in the
     * onPageFinished handler set up in setWebView, which also closes the progress window shown
     * here.
     */
    public void doLogin() {
        if (gf.isConnect(getApplicationContext()) == false) {
            showNetWarning();
            return;
        }
        showProgressWindow(null, getString(R.string.string_wait_login));
        String url = gf.getAppUrl(this);
        // Uses a fixed base address when no app URL is available, so a request is always built.
        if (url == null) url = "http://ad.service.example";
        url += "/app/app_user_proc.php?mode=log";
        url += "&u_id=";
        // Both values are percent-encoded so that &, = and spaces in them cannot break up the
        // query string.
        url += Uri.encode(idEdit.getText().toString());
        url += "&pwd=";
        url += Uri.encode(pwEdit.getText().toString());
        webview.loadUrl(url);
    }

    public void closeJoinLayout() {
        joinLayout.setVisibility(View.GONE);
        // Clears the signup page so that a later doJoin starts on a fresh form.
        joinWebView.loadUrl(null);

        // After a signup has filled both fields, closing the layout logs in with them right away.
        // If either field is empty, nothing more happens.
        if (idEdit.getText().toString().length() > 0 && pwEdit.getText().toString().length() > 0) {
            doLogin();
        }
    }

    /**
     * Shows the signup layout over the login screen and loads the registration form. It does not
     * log in.
     */
    public void doJoin() {
        String url = gf.getAppUrl(this);
        if (url == null) url = "http://ad.service.example";
        url += "/register/form2.php";
        joinLayout.setVisibility(View.VISIBLE);
        joinWebView.loadUrl(url);
    }

    public void setWebView() {
        webview = (WebView) findViewById(R.id.login_webview);
        WebSettings webSettings = webview.getSettings();
        webSettings.setJavaScriptEnabled(true);
        webSettings.setDomStorageEnabled(true);
        webview.setWebViewClient(new WebViewClient() {
            @Override
            public void onPageFinished(WebView view, String url) {
                // Reads all cookies for the finished URL as one "a=1; b=2" string. With none, the
                // progress window is closed and no result is handled.
                String strCookies = CookieManager.getInstance().getCookie(url);
                if ( strCookies == null ) {
                    closeProgressWindow();
                    return;
                }

                // nResult stays -1 when there is no rtn cookie or when its value is not an
                // integer, and -1 matches no case below.
                String[] aCookies = strCookies.split(";");
                int nResult = -1;

                for( String cookie : aCookies ) {
                    // Splits each entry at the first '=' only, so a value that itself contains '='
                    // stays whole.
                    String[] item = cookie.trim().split("=", 2);

                    if( item.length == 2 && item[0].equalsIgnoreCase("rtn") ) {
                        try {
                            nResult = Integer.parseInt(item[1]);
                        } catch ( Exception e ) {}
                        break;
                    }
                }

                // Only the login request carries mode=log. Example: with cookies "a=1; rtn=2" the
                // code is 2, so the wrong-email message is shown.
                if ( url.indexOf("mode=log") > 0 ) {
                    String msg = "";
                    switch( nResult ) {
                        // Code 0 means success. The entered values are saved only at this point,
                        // so the fields that produced the success are the ones kept for
                        // auto-login.
                        case 0:
                            msg = "";
                            Intent intent = new Intent(LoginActivity.this, NoticeActivity.class);
                            intent.putExtra("first", false);
                            pref.setLoginIDData(idEdit.getText().toString());
                            pref.setLoginPWData(pwEdit.getText().toString());
                            finish();
                            startActivity(intent);
                            closeProgressWindow();
                            break;
                        case 1:
                            msg = getString(R.string.string_wrong_password);
                            break;
                        case 2:
                            msg = getString(R.string.string_wrong_email);
                            break;
                    }
                    // Runs for every login result. An empty msg, from success or an unknown code,
                    // shows no popup.
                    closeProgressWindow();
                    if ( msg.length() > 0 ) showPopWindow(msg);
                }
            }
        });
        // The sync manager instance is created here, before any page loads, so that it exists by
        // the time cookies are read.
        CookieSyncManager.createInstance(this);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only a RESULT_OK return from JoinActivity with a positive "Return" extra triggers a
        // login, and it uses the values stored in pref rather than the current field text.
        if (resultCode == RESULT_OK) {
            switch(requestCode) {
                case GlobalData.ACTIVITY_JOIN:
                    if (data.getIntExtra("Return", 0) > 0) {
                        idEdit.setText(pref.getLoginIDData());
                        pwEdit.setText(pref.getLoginPWData());
                        doLogin();
                    }
                    break;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        // The back key opens the close dialog, and result stays false for it, while every other
        // key goes to the superclass.
        boolean result = false;
        switch (keyCode) {
            case KeyEvent.KEYCODE_BACK:
                hClosePopupWindow.post(rClosePopWindow);
                break;
            default :
                result = super.onKeyUp(keyCode, event);
        }
        return result;
    }

    /**
     * Synchronous login to a fixed endpoint. It returns true only when GeneralParser accepts the
     * reply. Any exception is logged and the method returns false.
     */
    public boolean doLoginNewServer() {
        boolean result = false;
        try {
            String server = "http://api.service.example/appuser/login.do";
            String uid = idEdit.getText().toString();
            String upw = pwEdit.getText().toString();

            String CRLF = "\r\n"; // Line separator required by multipart/form-data.

            URL url = new URL(server);
            long time = System.currentTimeMillis();
            // The current time in milliseconds serves as the multipart boundary and is declared in
            // the Content-Type header.
            String boundary = "" + time;

            URLConnection con = url.openConnection();
            con.setRequestProperty("Content-Type", "multipart/form-data; boundary="+boundary);
            con.setDoOutput(true);

            DataOutputStream wr = new DataOutputStream(con.getOutputStream());
            // Each part is "--boundary", a Content-Disposition line, a blank line, then the value.
            // The closing "--boundary--" written below ends the body.
            wr.writeBytes(CRLF + "--" + boundary + CRLF);
            wr.writeBytes("Content-Disposition: form-data; name=\"" + "uid" + "\"" + CRLF);
            wr.writeBytes(CRLF + uid);
            wr.writeBytes(CRLF + "--" + boundary + CRLF);
            wr.writeBytes("Content-Disposition: form-data; name=\"" + "pw" + "\"" + CRLF);
            wr.writeBytes(CRLF + upw);

            wr.writeBytes(CRLF + "--" + boundary + "--" + CRLF);
            wr.flush();
            wr.close();

            BufferedReader rd = new BufferedReader(new InputStreamReader(con.getInputStream(), "UTF-8"));
            String line = null;
            String data = "";
            // Rebuilds the response with CRLF after every line before it is parsed.
            while( (line = rd.readLine()) != null) {
                data += line + "\r\n";
            }
            rd.close();
            // On success the credentials, the token and the server address from the parser are all
            // saved before NoticeActivity starts.
            if (parser.parseData(data)) {
                pref.setLoginIDData(uid);
                pref.setLoginPWData(upw);
                pref.setLoginIDTokenData(parser.userToken);
                String urlData = parser.serverURL;
                if (urlData.indexOf("http://") < 0) {
                    urlData = "http://" + urlData;
                }
                pref.setServerAPI(urlData);
                Intent intent = new Intent(this, NoticeActivity.class);
                intent.putExtra("first", false);
                finish();
                startActivity(intent);
                closeProgressWindow();
                result = true;
            }
        } catch (Exception e) {
            Log.e("data", e.toString());
        }
        return result;
    }
}
