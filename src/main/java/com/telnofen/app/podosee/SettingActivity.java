/*
 * Builds a settings screen where three icon tiles switch between a main list, an account panel and
 * a program panel, and text buttons open server pages in a WebView laid over them. The WebView
 * client watches the resources it loads. A withdrawal-confirmation page with result 1 sets a flag,
 * and a password-change page stores the new password in preferences. Hiding the WebView checks
 * that flag and, if it is set, clears stored credentials, finishes other screens and opens login.
 * The user's point balance is fetched on creation or when the label is tapped, then handed to an
 * inner Handler that writes it into the label.
 */
package com.telnofen.app.podosee;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.telnofen.app.podosee.data.GlobalData;
import com.telnofen.app.podosee.data.VersionParser;

/**
 * Uses pref (login data, display width, guide and message flags) and gf (point and app URL
 * lookups), which are not declared here and come from BaseActivity.
 */
public class SettingActivity extends BaseActivity {

    /**
     * These values double as the view ids of the tiles, so a tile's getId() can be passed straight
     * to showSubMenu; MENU_MAIN_PAGE has no case there and is served by the default branch.
     */
    public static final int MENU_MAIN_PAGE = 0;
    public static final int MENU_ACCOUNT_INFO = 1;
    public static final int MENU_PROGRAM_INFO = 2;
    public static final int MENU_USER_GUIDE = 3;
    
    public static final int USER_WITHDRAWAL = 4; 
    
    /**
     * These select the URL and title in showWebView; a value with no case leaves the URL empty, so
     * nothing loads and the viewer stays hidden.
     */
    public static final int WEBVIEW_USER_AGREEMENT = 1;
    public static final int WEBVIEW_PRIVACY_POLICY = 2;
    public static final int WEBVIEW_OPENSOURCE_LICENSE = 3;
    public static final int WEBVIEW_USER_GUIDE = 4;
    public static final int WEBVIEW_USER_WITHDRAWAL = 5;
    public static final int WEBVIEW_USER_FINDPASSWORD = 6; 
    public static final int WEBVIEW_USER_CHANGEPASSWORD = 7;

    /**
     * Container for the title, close icon and WebView; showing or hiding it is what opens or
     * closes the page viewer.
     */
    LinearLayout webcase;
    TextView titleText;
    WebView webview;
    
    LinearLayout homeButton, myPageButton, settingButton;    
    /**
     * showSubMenu keeps exactly one of settingMain, settingAccountInfo and settingProgramInfo
     * visible, except for the user guide, which leaves the panels as they are.
     */
    RelativeLayout settingMain;
    LinearLayout settingListCase;
    LinearLayout settingAccountInfo;
    LinearLayout settingProgramInfo;

    TextView pointText;
    
    /**
     * Divides the display width into tile slots, e.g. a 1080-pixel display gives 270-pixel tiles;
     * with three tiles the row fills three quarters of the width.
     */
    static int DRAW_COUNT = 4; //한 라인에 출력할 개수     
    
    /**
     * Set only by the WebView client when the withdrawal page reports success, and read by
     * hideWebview to log out and leave; it is never cleared because the activity finishes once it
     * acts on it.
     */
    boolean isUnJoin = false; 
    
    /**
     * Created with the no-argument Handler constructor while the activity is built, so its
     * messages run on that thread's Looper and may touch views.
     */
    SendMessageHandler mHandler = new SendMessageHandler();
    
    @Override 
    protected void onCreate(Bundle savedInstanceState) {        
        super.onCreate(savedInstanceState);
        
        setContentView(R.layout.activity_setting);
                
        // Order matters: setTextFont assigns settingListCase, which drawSettingList uses, and
        // pointText, which the delayed point message writes to.
        setTextFont();
        
        drawSettingList();   
        
        checkUserPoint(); 
    }

    /**
     * Despite its name, this also looks up every view field, wires all click listeners and
     * configures the WebView; the other methods assume it has run.
     */
    public void setTextFont() {
        Button btn_close = (Button) findViewById(R.id.setting_close_btn);
        Button btn_close2 = (Button) findViewById(R.id.setting_close_btn2);
        TextView loginTopText = (TextView) findViewById(R.id.setting_login_setting_top_text);
        TextView loginIDText = (TextView) findViewById(R.id.setting_login_setting_id);        
        loginIDText.setText(pref.getLoginIDData());
        Button logoutBtn = (Button) findViewById(R.id.setting_login_logout_btn);
                
        // The font is loaded from assets on each call and applied only to the login header, the ID
        // and the logout button.
        Typeface tf = Typeface.createFromAsset(getAssets(), "fonts/nanum_gothic.ttf");

        btn_close.setOnClickListener(this);
        btn_close2.setOnClickListener(this);

        loginTopText.setTypeface(tf);
        loginIDText.setTypeface(tf);        
        logoutBtn.setTypeface(tf);
        logoutBtn.setOnClickListener(this);
        
        Button userAgreement = (Button) findViewById(R.id.setting_user_agreement);
        Button privacyPolicy = (Button) findViewById(R.id.setting_privacy_policy);
        Button opensource = (Button) findViewById(R.id.setting_opensourse);
        ImageView webviewClose = (ImageView) findViewById(R.id.webviewClose);
        userAgreement.setOnClickListener(this);
        privacyPolicy.setOnClickListener(this);
        opensource.setOnClickListener(this);
        webviewClose.setOnClickListener(this); 
        
        webview = (WebView) findViewById(R.id.webviews);
        // JavaScript is enabled so the server pages shown here can run scripts.
        webview.getSettings().setJavaScriptEnabled(true);  
        webview.setVerticalScrollBarEnabled(true);
        webview.setWebViewClient(new WebViewClient()  {
          @Override
          public void onLoadResource(WebView view, String url) {            
            super.onLoadResource(view, url);
            // indexOf must be greater than 0, so the path only matches when something precedes it,
            // as the scheme and host do in a full URL.
            if (url.indexOf("/register/Withdrawal_ok.php") > 0) {
                // Splitting on ?, = and & flattens the query into alternating names and values,
                // e.g. ".../register/Withdrawal_ok.php?Withdrawal_ok=1" gives
                // [".../register/Withdrawal_ok.php", "Withdrawal_ok", "1"], so the value is the
                // token after the matching name.
                String[] param = url.split("[?=&]");
                for (int i = 0 ; i < param.length; i++) {
                    if (param[i].equals("Withdrawal_ok")) {
                        i++;
                        String value = param[i];
                        try {
                            // A non-numeric value throws NumberFormatException, which is caught
                            // and logged; only exactly 1 marks the account as withdrawn, and any
                            // other number leaves the flag unchanged.
                            int ret = Integer.parseInt(value); 
                            if (ret == 1 ) {
                                //회원탈퇴 한경우  
                                isUnJoin = true; 
                            }
                        } catch (Exception e) {
                            Log.e("", e.getMessage()); 
                        }                                     
                    }
                }
            }
            else if (url.indexOf("/register/Password_Modify_Ok.php") > 0) {
                //비밀번호 변경한 경우 
                String[] param = url.split("[?=&]");
                // Stays empty unless a "pwd" token appears; the stored password is only written
                // when that token is found.
                String pw = ""; 
                for (int i = 0 ; i < param.length; i++) {                    
                    if (param[i].equals("pwd")) {
                        i++;
                        // Uri.decode turns the percent-encoded value back into plain text, e.g.
                        // "a%40b" becomes "a@b", so preferences hold the password as the user
                        // typed it.
                        pw = Uri.decode(param[i]);
                        try {
                            // A failure here is swallowed, leaving the previously stored password
                            // in place.
                            pref.setLoginPWData(pw);
                        } catch (Exception e) {                        
                        }
                    }
                }
            }
          }            
        });
        
        // The bottom-bar buttons are null-checked, so layouts without them still work; the other
        // views are assumed to exist.
        homeButton = (LinearLayout) findViewById(R.id.photo_bottom_home);
        if (homeButton != null)
            homeButton.setOnClickListener(this);
        
        myPageButton = (LinearLayout)findViewById(R.id.photo_bottom_mypage);
        if (myPageButton != null)
            myPageButton.setOnClickListener(this);
        
        settingButton = (LinearLayout)findViewById(R.id.photo_bottom_setting); 
        if (settingButton != null)
            settingButton.setOnClickListener(this);
        
        // The field and id names are crossed: settingMain holds R.id.settingListCase, while
        // settingListCase below holds R.id.settingList, the row container that drawSettingList
        // fills.
        settingMain = (RelativeLayout)findViewById(R.id.settingListCase);
        settingProgramInfo = (LinearLayout)findViewById(R.id.settingProgramlayout);
        settingAccountInfo = (LinearLayout)findViewById(R.id.settingAccountlayout);
             
        settingListCase = (LinearLayout)findViewById(R.id.settingList);
        
        
        webcase = (LinearLayout) findViewById(R.id.webviewCase);          
        
        titleText = (TextView)findViewById(R.id.webviewTitle);
        
        pointText = (TextView)findViewById(R.id.setting_user_point);
        // Tapping the point label fetches the balance again through checkUserPoint.
        pointText.setOnClickListener(this);
        
        Button withdrawal = (Button)findViewById(R.id.setting_unjoin_btn);
        withdrawal.setOnClickListener(this);
        
        Button findPassword = (Button)findViewById(R.id.setting_findpassword_btn);
        findPassword.setOnClickListener(this);
    }     
        
    public void drawSettingList() {
        // Clearing first lets the list be rebuilt without duplicating tiles.
        settingListCase.removeAllViews();
        
        int iconw = pref.getDisplayWidth() / DRAW_COUNT; //전체 가로길이 / 한 라인에 출력할 개수
        // Worked example: with iconw 270, padh is 27, each icon is 270 - 54 = 216 pixels square,
        // and 27 pixels of padding on each side bring the tile back to 270.
        int padh = iconw / 10;
        
        // One LayoutParams object each for icons and labels is shared by all three tiles, so they
        // all get the same size.
        LinearLayout.LayoutParams iconLParam = new LinearLayout.LayoutParams(iconw-padh*2,iconw-padh*2); //LinearLayout의 layout_param 조정용 오브젝트 
        LinearLayout.LayoutParams textLParam = new LinearLayout.LayoutParams(iconw-padh*2,LinearLayout.LayoutParams.WRAP_CONTENT); //LinearLayout의 layout_param 조정용 오브젝트 
        
        // A LinearLayout is horizontal by default, so the tiles added to line sit side by side.
        LinearLayout line = new LinearLayout(this); //아래 icon 카테고리를 한줄로 만드는 LinearLayout 
                        
        //첫번째줄 
        //account info
        LinearLayout iconCase = new LinearLayout(this); //icon LinearLayout 기본설정(가로길이, 세로길이, padding)
        iconCase.setPadding(padh, padh, padh, padh);
        iconCase.setOrientation(LinearLayout.VERTICAL);
        // The menu constant is stored as the view id so the click listener can tell which tile was
        // pressed.
        iconCase.setId(MENU_ACCOUNT_INFO);
        
        ImageView icon = new ImageView(this); //icon LinearLayout 에 들어갈 icon
        icon.setLayoutParams(iconLParam);
        icon.setScaleType(ImageView.ScaleType.FIT_CENTER);
        icon.setImageResource(R.drawable.accountinfo_icon);
        iconCase.addView(icon);
        
        TextView text = new TextView(this); //icon LinearLayout 에 들어갈 icon 이름
        text.setLayoutParams(textLParam);
        // Labels wrap to at most two lines and end with an ellipsis when longer.
        text.setMaxLines(2);
        text.setEllipsize(TextUtils.TruncateAt.END);
        text.setGravity(Gravity.CENTER);
        text.setTextColor(Color.BLACK);
        text.setText(R.string.string_account_info);
        iconCase.addView(text);
        
        // Each tile uses its own anonymous listener, but all of them just forward the tile's id to
        // showSubMenu.
        iconCase.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {        
                int item = v.getId(); 
                showSubMenu(item);
            }
        });
        line.addView(iconCase);
                
        
        //program info
        iconCase = new LinearLayout(this); //icon LinearLayout 기본설정(가로길이, 세로길이, padding)
        iconCase.setPadding(padh, padh, padh, padh);
        iconCase.setOrientation(LinearLayout.VERTICAL);
        iconCase.setId(MENU_PROGRAM_INFO);
        
        icon = new ImageView(this); //icon LinearLayout 에 들어갈 icon
        icon.setLayoutParams(iconLParam);
        icon.setScaleType(ImageView.ScaleType.FIT_CENTER);
        icon.setImageResource(R.drawable.programinfo_icon); 
        iconCase.addView(icon);
        
        text = new TextView(this); //icon LinearLayout 에 들어갈 icon 이름
        text.setLayoutParams(textLParam);
        text.setMaxLines(2);
        text.setEllipsize(TextUtils.TruncateAt.END);
        text.setGravity(Gravity.CENTER);
        text.setTextColor(Color.BLACK);
        text.setText(R.string.string_program_info);
        iconCase.addView(text);
        
        iconCase.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {        
                int item = v.getId(); 
                showSubMenu(item);
            }
        });
        line.addView(iconCase);
        
        //how to use
        iconCase = new LinearLayout(this); //icon LinearLayout 기본설정(가로길이, 세로길이, padding)
        iconCase.setPadding(padh, padh, padh, padh);
        iconCase.setOrientation(LinearLayout.VERTICAL);
        iconCase.setId(MENU_USER_GUIDE);
        
        icon = new ImageView(this); //icon LinearLayout 에 들어갈 icon
        icon.setLayoutParams(iconLParam);
        icon.setScaleType(ImageView.ScaleType.FIT_CENTER);
        icon.setImageResource(R.drawable.howtouse);
        iconCase.addView(icon);
        
        text = new TextView(this); //icon LinearLayout 에 들어갈 icon 이름
        text.setLayoutParams(textLParam);
        text.setMaxLines(2);
        text.setEllipsize(TextUtils.TruncateAt.END);
        text.setGravity(Gravity.CENTER);
        text.setTextColor(Color.BLACK);
        text.setText(R.string.string_how_to_use);
        iconCase.addView(text);
        
        iconCase.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {        
                int item = v.getId(); 
                showSubMenu(item);
            }
        });
        line.addView(iconCase);
        
        
        //LinearLayout(첫번째줄)을 setting LinearLayout(전체를 감싸는 LinearLayout)에 올립니다.
        settingListCase.addView(line);
    }    
       
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        boolean ret;
        switch (keyCode) {
        case KeyEvent.KEYCODE_BACK:
            closeButton();
            ret = true;
            break;
        default:
            ret = super.onKeyDown(keyCode, event);
            break;
        }
        return ret;
    }

    @Override
    public void onClick(View v) {
        // A single dispatcher for every view that registered this activity as its listener,
        // matched by resource id.
        int id = v.getId();
        // Both close buttons go back to the main panel, and showSubMenu also hides the WebView.
        if (id == R.id.setting_close_btn || id == R.id.setting_close_btn2) {
            showSubMenu(MENU_MAIN_PAGE); //기본으로 
        } else if (id == R.id.setting_login_logout_btn) {
            doLogout();
        } else if (id == R.id.setting_service_notice_btn) {
            doNotice();
        } else if (id == R.id.setting_service_helpReview_btn) {
            doNotice();
        } else if (id == R.id.setting_program_update_btn) {
            doUpdateProgram();
        } else if (id == R.id.setting_privacy_policy) {
            showWebView(WEBVIEW_PRIVACY_POLICY);
        } else if (id == R.id.setting_user_agreement) {
            showWebView(WEBVIEW_USER_AGREEMENT);
        } else if (id == R.id.setting_opensourse) {
            showWebView(WEBVIEW_OPENSOURCE_LICENSE);
        } else if (id == R.id.webviewClose) {
            hideWebview();
        } else if (id == R.id.photo_bottom_home) {
            // Home and my-page navigate and then finish this screen; the setting tab navigates
            // without finishing.
            gotoHome();
            finish();
        } else if (id == R.id.photo_bottom_mypage) {
            gotoMypage();
            finish();
        } else if (id == R.id.photo_bottom_setting) {
            gotoSetting();
        } else if (id == R.id.setting_user_point) {
            checkUserPoint();
        } else if (id == R.id.setting_unjoin_btn) {
            showWebView(WEBVIEW_USER_WITHDRAWAL);
        } else if (id == R.id.setting_findpassword_btn) {
            showWebView(WEBVIEW_USER_FINDPASSWORD);
        }
    }
    
    /**
     * The WebView is always hidden first, which also runs the post-withdrawal logout if the flag
     * is set.
     */
    public void showSubMenu(int type) {
        hideWebview();
        
        switch(type) {
            default :
                settingAccountInfo.setVisibility(View.GONE);
                settingProgramInfo.setVisibility(View.GONE);
                settingMain.setVisibility(View.VISIBLE);
                break;
            case MENU_ACCOUNT_INFO:
                settingAccountInfo.setVisibility(View.VISIBLE);
                settingProgramInfo.setVisibility(View.GONE);
                settingMain.setVisibility(View.GONE); 
                break;            
            case MENU_PROGRAM_INFO:
                settingAccountInfo.setVisibility(View.GONE);
                settingProgramInfo.setVisibility(View.VISIBLE);
                settingMain.setVisibility(View.GONE); 
                break;
            // The user guide opens in the WebView over whatever panel is currently visible.
            case MENU_USER_GUIDE:
                showWebView(WEBVIEW_USER_GUIDE);
                break;
        }
    } 
    
    public void doNotice() {
    	
    }

    public void doHelperReview() {
    	
    }
    
    public void doUpdateProgram() {
    	
    }
    
    /**
     * Asks for confirmation; OK clears the stored ID and password, finishes other screens through
     * their static instance fields, resets the guide flag and stored message, and opens login
     * before finishing. Cancel only closes the dialog.
     */
    public void doLogout() {
        AlertDialog logoutDlg = new AlertDialog.Builder(this).setTitle(R.string.string_logout)
                .setMessage(R.string.string_message_logout).setPositiveButton(R.string.string_ok,
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                pref.setLoginIDData("");
                                pref.setLoginPWData("");
                                // Each instance is null-checked because those screens may not be
                                // open.
                                if (ImageListActivity.instance != null) {
                                    ImageListActivity.instance.finish();
                                }                                                                   
                                if (MenuActivity.instance != null) {
                                    MenuActivity.instance.finish();
                                }
                                pref.setUserGuide(true);
                                pref.setUserMessage("");
                                Intent intent = new Intent(SettingActivity.this, LoginActivity.class);
                                startActivity(intent);
                                finish();
                            }
                        }).setNegativeButton(R.string.string_cancel,
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.cancel();
                                dialog.dismiss();
                            }
                        }).create();
        logoutDlg.show();
    }

    public void closeButton() {
    	finish();
    }
    
    /**
     * Builds the URL and title for the requested page, then loads it and shows the viewer.
     */
    public void showWebView(int type) {
      String url = ""; 
      switch(type) {
        case WEBVIEW_USER_AGREEMENT :
            url = GlobalData.getServerURL() + "/info/termsofuse.php";
            titleText.setText(R.string.string_user_agreement); 
            break;
        case WEBVIEW_PRIVACY_POLICY :
            url = GlobalData.getServerURL() + "/info/privacypolicy.php";
            titleText.setText(R.string.string_privacy_policy);
            break;            
        case WEBVIEW_OPENSOURCE_LICENSE:
            url = GlobalData.getServerURL() + "/info/opensourcelicense.htm";
            titleText.setText(R.string.string_license);
            break;
        case WEBVIEW_USER_GUIDE:
            url = getNoticeURL();
            titleText.setText(R.string.string_how_to_use);
            break;
        case WEBVIEW_USER_WITHDRAWAL:
            // The login ID is percent-encoded, e.g. "a b@c" becomes "a%20b%40c", so it is passed
            // as a single query value.
            url = GlobalData.getServerURL() + "/register/withdrawal.php?user_id=" + Uri.encode(pref.getLoginIDData());
            titleText.setText(R.string.string_Unjoin);
            break;
        case WEBVIEW_USER_FINDPASSWORD:
            // Unlike the other pages, this one uses a fixed host rather than
            // GlobalData.getServerURL().
            url = "http://service.example:8088/pdscontents_na/mail/pwd_find.php?MailAddress=" + Uri.encode(pref.getLoginIDData());
            titleText.setText(R.string.string_find_password);
            break;
        // No title is set here, so the viewer keeps whatever title it showed last.
        case WEBVIEW_USER_CHANGEPASSWORD: 
            url = GlobalData.getServerURL() + "/register/password_modify.php?";
            break;
        }             
        // An empty URL (a type with no case) or a null or empty notice page from getNoticeURL
        // leaves the viewer hidden.
        if (url != null && url.length() > 0) {
            webview.loadUrl(url);        
            webcase.setVisibility(View.VISIBLE);
        }        
    }    

    /**
     * Requests the server's user-message data for "all" users synchronously, lets VersionParser
     * parse it, and returns the notice page it found; the raw response is only logged.
     */
    public String getNoticeURL() {
        String noticeurl = "";
        String url = gf.getAppUrl(this) + "/mobile/user_message.php?userid=" + "all"; 
        VersionParser parser = new VersionParser(); 
        String ret = parser.parseData(url);
        Log.i("Server",ret);
        
        noticeurl = parser.getNoticePage();
        return noticeurl; 
    }
    
    /**
     * Besides closing the viewer, this is where a completed withdrawal turns into a logout, using
     * the same steps as the logout dialog.
     */
    public void hideWebview() {
        webview.loadUrl("");
        webcase.setVisibility(View.GONE);
        
        //회원탈퇴였고 삭제된 경우 화면을 종료 
        if (isUnJoin) {          
            pref.setLoginIDData("");
            pref.setLoginPWData("");
            if (ImageListActivity.instance != null) {
                ImageListActivity.instance.finish();
            }
            if (MenuActivity.instance != null) {
                MenuActivity.instance.finish();
            }
            pref.setUserGuide(true);
            pref.setUserMessage("");
            
            Intent intent = new Intent(this, LoginActivity.class);
            startActivity(intent); 
            finish(); 
        }
    }

    /**
     * The point is fetched synchronously here; only the label update is deferred, posted to the
     * handler to run 50 ms later.
     */
    public void checkUserPoint() {
        String point = gf.getUserPoint(this); 
        
        //uihandler 강제 실행 : 50msec 후에 
        Message msg = mHandler.obtainMessage();
        // handleMessage does not check what, so every message it receives is treated as a point
        // string.
        msg.what = 1;
        msg.obj = point;
        mHandler.sendMessageDelayed(msg, 50);              
    }
    
    /**
     * 내부 handler 클래스 SendMessageHandler
     */
    class SendMessageHandler extends Handler {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            
            //pointText        
            String point = (String)msg.obj;
            // The server value "-1" is shown as the unlimited-points string instead of a number.
            if (point.equals("-1")) {
                point = (String) getText(R.string.string_podosee_point_unlimited);
            }
            // An empty result leaves the label's previous text in place.
            if (point != null && point.length() > 0) {
                pointText.setText(point);
            }
        }
    }
}
