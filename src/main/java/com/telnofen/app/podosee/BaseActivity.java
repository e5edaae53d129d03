/*
 * Base screen that its subclasses extend: onCreate makes the window full screen with no title bar
 * and creates the PreferenceData and GlobalFunc helpers that every other method here relies on. It
 * also provides toast, dialog and progress helpers, plus tab navigation that chooses its action
 * from the page number stored in preferences. Subclasses must call super.onCreate before using
 * pref or gf.
 */
package com.telnofen.app.podosee;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.StrictMode;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.CookieManager;
import android.widget.Toast;

import com.telnofen.app.podosee.data.GlobalFunc;
import com.telnofen.app.podosee.data.PreferenceData;

public class BaseActivity extends Activity implements View.OnClickListener {
    /**
     * Tab numbers compared against pref.getCurrentPage() by the goto methods below.
     */
    public static final int TAB_HOME_POSITION = 1;
    public static final int TAB_MYPAGE_POSITION = 2;
    public static final int TAB_SETTING_POSITION = 3;
    
    public static final int MYPAGE_POSITION_FOLDER = -1;
    public static final int SETTING_POSITION_HOME = 1;
    
    ProgressDialog progress;
    PreferenceData pref;
    GlobalFunc gf;
    String warningMessage;
    
    /**
     * Both handlers are created while the activity is being constructed, so their runnables run on
     * that thread's looper, the UI thread, even when posting comes from elsewhere.
     */
    Handler hNetWarning = new Handler();
    /**
     * Reads warningMessage when it runs, not when it was posted, so two calls before it runs both
     * show the later message.
     */
    Runnable rNetWarning = new Runnable() {
        @Override
        public void run() {
            Toast.makeText(getApplicationContext(), warningMessage, Toast.LENGTH_LONG).show();
        }
    };
    Handler hCloseProgress = new Handler();
    Runnable rCloseProgress = new Runnable() {
        @Override
        public void run() {
            if(progress != null) {
                progress.cancel();
                progress = null;
            }
        }
    };
    
    @SuppressLint("NewApi")
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        StrictMode.enableDefaults();
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        pref = new PreferenceData(this);
        gf = new GlobalFunc();
    }
    
    @Override
    public void onClick(View v) {
    }
    
    
    //Message showing modules
    public void showNetWarning() {
        // Posted rather than shown directly so callers on any thread can use it.
        warningMessage = getString(R.string.string_disconnect_service);
        hNetWarning.post(rNetWarning);
    }
    
    public void showWarning(String s) {
        warningMessage = s;
        hNetWarning.post(rNetWarning);
    }
    /**
     * Shows a short toast and cancels it after duration milliseconds, which lets callers show it
     * for less than the stock toast length, for example 1000 ms.
     */
    public void showWarning(final String message, int duration) {
        final Toast toast = Toast.makeText(this, message, Toast.LENGTH_SHORT);
        toast.show();
        Handler handler = new Handler();
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                toast.cancel();
            }
        }, duration);
    }
    public void showPopWindow(String message) {
        showPopWindow(message, null);
    }
    public void showPopWindow(String message, DialogInterface.OnClickListener okListener) {
        AlertDialog.Builder dialog = new AlertDialog.Builder(this);
        dialog.setMessage(message)
              .setPositiveButton(R.string.button_ok, okListener)
              .show();
    }
    public void showProgressWindow() {
        showProgressWindow(null, null);
    }
    public void showProgressWindow(String title, String message) {
        //같이 보여지는 프로그레스창, 프로그레스 팝업창을 모두 종료한다.
        hCloseProgress.removeCallbacks(rCloseProgress);
        if(progress != null) {
            progress.cancel();
            progress = null;
        }
        // Indeterminate dialog; title and message may both be null, as in the no-argument
        // overload.
        progress = ProgressDialog.show(this, title, message, true);
    }
    public void closeProgressWindow() {
        // The close is delayed by 100 ms, and a showProgressWindow call within that window cancels
        // it.
        hCloseProgress.postDelayed(rCloseProgress, 100);
    }
    
    //쿠키 제거
    public void removeCookies(){
        CookieManager cookieManager = CookieManager.getInstance();
        cookieManager.removeAllCookie();
    }
    
    public void gotoHome() {
        // From My Page or Settings, finishing returns to the activity underneath. On the home tab
        // or any other value nothing happens.
        switch(pref.getCurrentPage()) {
        case BaseActivity.TAB_MYPAGE_POSITION:
            this.finish();
            break;
        case BaseActivity.TAB_SETTING_POSITION:
            this.finish();
            break;
        }
    }
    public void gotoMypage() {
        Intent imageListIntent;
        switch(pref.getCurrentPage()) {
        case BaseActivity.TAB_HOME_POSITION:
            imageListIntent = new Intent(this, ImageListActivity.class);
            // The target screen reads "Layout" to open on the My Page tab and "ViewType" to
            // restore the last My Page position.
            imageListIntent.putExtra("Layout", BaseActivity.TAB_MYPAGE_POSITION);
            imageListIntent.putExtra("ViewType", pref.getCurrentMyPagePosition());
            startActivity(imageListIntent);
            break;
        case BaseActivity.TAB_MYPAGE_POSITION:
            break;
        case BaseActivity.TAB_SETTING_POSITION:
            this.finish();
            break;
        }
    }
    public void gotoSetting() {
        Intent settingActivityIntent;
        switch(pref.getCurrentPage()) {
        case BaseActivity.TAB_HOME_POSITION:
            settingActivityIntent = new Intent(this, SettingActivity.class);
            startActivity(settingActivityIntent);
            break;
        case BaseActivity.TAB_MYPAGE_POSITION:
            // Finishes this screen and also starts Settings, so Settings replaces My Page rather
            // than stacking on it.
            this.finish();
            settingActivityIntent = new Intent(this, SettingActivity.class);
            startActivity(settingActivityIntent);
            break;
        case BaseActivity.TAB_SETTING_POSITION:
            break;
        }
    }
    
    @Override
    public void onLowMemory() {
        super.onLowMemory();
        // Sends the task to the background, finishes, then kills this process outright, so no
        // onStop/onDestroy cleanup can be relied on after low memory.
        moveTaskToBack(true);
        finish();
        android.os.Process.killProcess(android.os.Process.myPid());
    }
}
