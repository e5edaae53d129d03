/*
 * Runs a sign-up screen where the user enters an id containing @, a password typed twice, a gender
 * and a birth date. The join button checks these in checkData, then sends them as query parameters
 * of a request loaded in the embedded WebView. The server's answer arrives as the rtn cookie,
 * which the WebViewClient's onPageFinished reads to either switch to the success layout or show an
 * error popup. The same WebView also shows the terms-of-use and privacy pages in a container that
 * the close image hides again. The activity ends by returning an Intent whose Return extra tells
 * the caller whether the user closed or chose to start.
 */
package com.telnofen.app.podosee;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Bundle;
import android.telephony.TelephonyManager;
import android.view.View;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.telnofen.app.podosee.data.GlobalData;

import java.util.Calendar;

public class JoinActivity extends BaseActivity {

    /**
     * Codes passed to showWebView to pick which info page to load.
     */
    final static public int WEBVIEW_USER_AGREEMENT	= 1;
    final static public int WEBVIEW_PRIVACY_POLICY	= 2;

    EditText idEdit;
    EditText pwEdit;
    EditText pwEdit2;
    EditText birthEdit;

    TextView idText;
    TextView pwText;
    TextView genderText;
    TextView maleText;
    TextView femaleText;
    TextView birthText;
    TextView completeText;

    Button joinBtn;
    Button closeBtn;
    Button startBtn;
    RadioButton maleRadio;
    RadioButton femaleRadio;

    /**
     * Stays -1 until a radio button is clicked, then holds 0 for the male radio or 1 for the
     * female one. It is sent unchanged as the sex parameter, and checkData refuses to join while
     * it is still -1.
     */
    int  gender = -1;

    LinearLayout joinLayout;
    LinearLayout joinSuccessLayout;

    WebView webview;
    Button privacyBtn;
    Button termuseBtn;
    ImageView closewebviewBtn;
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_join);

        // setLayout must run before setFont, because setFont uses the views that setLayout looks
        // up and would hit null fields otherwise.
        setWebView();
        setLayout();
        setFont();
        removeCookies();
    }

    public void setLayout() {
        joinLayout = (LinearLayout) findViewById(R.id.join_page_join);
        joinSuccessLayout = (LinearLayout) findViewById(R.id.join_page_complete);

        idEdit = (EditText) findViewById(R.id.join_edit_id);
        pwEdit = (EditText) findViewById(R.id.join_edit_pw);
        pwEdit2 = (EditText) findViewById(R.id.join_edit_pw2);
        birthEdit = (EditText) findViewById(R.id.join_edit_birthday);

        idText = (TextView) findViewById(R.id.join_text_id);
        pwText = (TextView) findViewById(R.id.join_text_pw);
        genderText = (TextView) findViewById(R.id.join_text_gender);
        maleText = (TextView) findViewById(R.id.join_text_gender_male);
        femaleText = (TextView) findViewById(R.id.join_text_gender_female);
        birthText = (TextView) findViewById(R.id.join_text_birthday);
        completeText = (TextView) findViewById(R.id.join_text_complete);

        joinBtn = (Button) findViewById(R.id.join_btn_join);
        closeBtn = (Button) findViewById(R.id.join_btn_close);
        startBtn = (Button) findViewById(R.id.join_btn_start);

        maleRadio = (RadioButton) findViewById(R.id.join_radio_male);
        femaleRadio = (RadioButton) findViewById(R.id.join_radio_female);

        privacyBtn = (Button) findViewById(R.id.join_privacy);
        termuseBtn = (Button) findViewById(R.id.join_termuse);
        closewebviewBtn = (ImageView) findViewById(R.id.close_webview);
        
        // The activity itself listens to every clickable view, and onClick dispatches on the view
        // id.
        joinBtn.setOnClickListener(this);
        closeBtn.setOnClickListener(this);
        startBtn.setOnClickListener(this);
        birthEdit.setOnClickListener(this);

        maleRadio.setOnClickListener(this);
        femaleRadio.setOnClickListener(this);
        
        privacyBtn.setOnClickListener(this);
        termuseBtn.setOnClickListener(this);
        closewebviewBtn.setOnClickListener(this);
    }
    
    public void setWebView() {
    	webview = (WebView) findViewById(R.id.join_webview);
    	WebSettings webSettings = webview.getSettings();
    	webSettings.setJavaScriptEnabled(true);
    	webSettings.setDomStorageEnabled(true);
    	
    	// onPageFinished fires for every page this WebView loads, including the info pages, so the
    	// result handling below is limited to the join request.
    	webview.setWebViewClient(new WebViewClient(){
    		public void onPageFinished(WebView view, String url) {
    			String cookie = CookieManager.getInstance().getCookie(url);
    			if( cookie == null ) return;
    			String[] cookieParam = cookie.split(";");

                // the server reports the join result in the "rtn" cookie
                int nResult = -1;
                for( int i= 0; i<cookieParam.length; ++i ) {
                    // Each entry is trimmed because entries after the first follow a space. The
                    // split is limited to 2 so a value containing = stays whole; for example, "
                    // rtn=1" gives key rtn and value 1.
                    String[] keyValue = cookieParam[i].trim().split("=" , 2);

                    if( keyValue.length == 2 && keyValue[0].equalsIgnoreCase("rtn") == true ) {
                        try {
                            // A non-numeric value leaves nResult at -1, and the loop stops at the
                            // first rtn entry either way.
                            nResult = Integer.parseInt(keyValue[1]);
                        } catch( Exception ex ) {}
                        break;
                    }
                }

                // Only the URL built in doJoin carries mode=w, so other pages trigger nothing.
                // Results other than 0, 1 or 2, including the -1 left when no rtn cookie exists,
                // also show nothing.
                int indx = url.indexOf("mode=w");
                if( indx > 0 ) {
                    String error = "";
                    switch( nResult ) {
                        case 0:		showJoinSuccess();		
                                    break;
                        case 1:		error = getString(R.string.string_already_email);
                                    break;
                        case 2:		error = getString(R.string.string_invalid_email);
                                    break;
                    }
                    // Result 0 leaves error empty, so the success view appears without a popup.
                    if( error.length() > 0 )
                        showPopWindow(error);
                }
    		}
    	});
    	
    	// The cookie sync manager has to exist before the legacy CookieSyncManager API can be used
    	// in this process.
    	CookieSyncManager.createInstance(this);    	
    }

    public void setFont() {
        // One typeface loaded from the bundled asset is applied to the form's edits, labels and
        // buttons, while the info-page buttons keep their default font.
        Typeface tf = Typeface.createFromAsset(getAssets(), "fonts/nanum_gothic.ttf");

        idEdit.setTypeface(tf);
        pwEdit.setTypeface(tf);
        pwEdit2.setTypeface(tf);
        birthEdit.setTypeface(tf);

        idText.setTypeface(tf);
        pwText.setTypeface(tf);
        genderText.setTypeface(tf);
        maleText.setTypeface(tf);
        femaleText.setTypeface(tf);
        birthText.setTypeface(tf);

        completeText.setTypeface(tf);

        joinBtn.setTypeface(tf);
        closeBtn.setTypeface(tf);
        startBtn.setTypeface(tf);
    }

    public void onClick(View v) {
        int id= v.getId();
        // The close button returns 0 to the caller, while the start button, through doStart,
        // returns 1.
        if( id == R.id.join_btn_close ) {
            close(0);
        } else if( id == R.id.join_btn_join ) {
            doJoin();
        } else if( id == R.id.join_btn_start ) {
            doStart();
        } else if( id == R.id.join_edit_birthday ) {
            DialogDatePicker();
        } else if( id == R.id.join_radio_male ) {
            gender = 0;
        } else if( id == R.id.join_radio_female ) {
            gender = 1;
        } else if( id == R.id.join_privacy ) {
        	showWebView(WEBVIEW_PRIVACY_POLICY);
        } else if( id == R.id.join_termuse ) {
        	showWebView(WEBVIEW_USER_AGREEMENT);
        } else if( id == R.id.close_webview ) {
        	hideWebview();
        }
    }

    public void showJoinSuccess() {
        // The id and password are read from the edits when the server's success arrives, not from
        // what doJoin sent.
        pref.setLoginIDData(idEdit.getText().toString());
        pref.setLoginPWData(pwEdit.getText().toString());

        joinLayout.setVisibility(View.GONE);
        joinSuccessLayout.setVisibility(View.VISIBLE);
    }

    public boolean checkData() {
        // The checks run in a fixed order, and only the first failure shows a popup. ret becomes
        // true only when every check passes.
        boolean ret = false;

        int indx = idEdit.getText().toString().lastIndexOf("@");
        if( indx < 0 )
            showPopWindow(getString(R.string.string_invalid_id));
        else {
            String password = pwEdit.getText().toString();
            // Only the length is checked: "abc" is rejected and "abcd" passes.
            if( password.length() < 4 )
                showPopWindow(getString(R.string.string_invalid_password));
            else {
                if( password.contentEquals(pwEdit2.getText().toString()) == false )
                    showPopWindow(getString(R.string.string_diffent_password));
                else {
                    if( gender == -1 )
                        showPopWindow(getString(R.string.string_select_gender));
                    else {
                        String birth = birthEdit.getText().toString();
                        if( birth == null || birth.length() == 0 )
                            showPopWindow(getString(R.string.string_input_birthday));
                        else
                            ret = true;
                    }
                }
            }
        }

        return ret;
    }

    public void doJoin() {
        if( checkData() == false )
            return;

        // Validation comes first, so a user offline with bad input sees the input error rather
        // than the network warning.
        if( gf.isConnect(getApplicationContext()) == false ) {
            showNetWarning();
            return;
        }

        TelephonyManager myPhonMngr;
        myPhonMngr= (TelephonyManager)this.getSystemService(Context.TELEPHONY_SERVICE);

        // A fixed base is used when gf.getAppUrl returns null.
        String url= gf.getAppUrl(this);
        if( url == null )
            url= "http://ad.sample-service.example";

        url += "/app/app_user_proc.php?mode=w";
        // Free-text values are percent-encoded with Uri.encode, while the gender and the dot-free
        // birth date go in raw. For example, a birth field of 1990.03.05 becomes age=19900305.
        url += "&u_id=" + Uri.encode(idEdit.getText().toString());
        url += "&pwd=" + Uri.encode(pwEdit.getText().toString());
        url += "&d_id=" + myPhonMngr.getDeviceId();
        // The nm parameter is always this fixed string and never user input.
        url += "&nm=" + Uri.encode("이름");
        url += "&tel=" + Uri.encode(myPhonMngr.getLine1Number());
        url += "&sex=" + Integer.toString(gender);
        url += "&age=" + birthEdit.getText().toString().replace(".", "");

        // The response is handled asynchronously in setWebView's onPageFinished, not here.
        webview.loadUrl(url);
    }

    public void doStart() {
        close(1);
    }

    public void close(int returnValue) {
        Intent result = new Intent();
        result.putExtra("Return", returnValue);
        setResult(Activity.RESULT_OK, result);
        finish();
    }

    private void DialogDatePicker() {
        // The picker opens on today's date unless the field already holds a parsable yyyy.MM.dd
        // value.
        Calendar c = Calendar.getInstance(); 
        int cyear = c.get(Calendar.YEAR);
        int cmonth = c.get(Calendar.MONTH);
        int cday = c.get(Calendar.DAY_OF_MONTH);

        String birth = birthEdit.getText().toString();
        if( birth.length() > 0 ) {
            String[] sData = birth.split("\\.");
            if( sData.length == 3 ) {
                int year;
                int month;
                int day;
                // All three parts are parsed before any default is replaced, so a bad part such as
                // "1990.ab.05" keeps today's date entirely instead of mixing values.
                try {
                    year = Integer.parseInt(sData[0]);
                    month = Integer.parseInt(sData[1]);
                    day = Integer.parseInt(sData[2]);

                    cyear = year;
                    // For example, "1990.03.05" opens the picker with month index 2.
                    cmonth = month - 1;   // the picker expects months in the range of 0-11
                    cday = day;
                } catch( Exception ex ) {}
            }
        }

        DatePickerDialog.OnDateSetListener mDateSetListener = new DatePickerDialog.OnDateSetListener() {
        	public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
        		String month;
        		// Month and day are zero-padded to two digits, so year 1990, monthOfYear 2 and day
        		// 5 give "1990.03.05", which is the same format the parsing above reads back.
        		if(monthOfYear + 1 >= 10) {
        			month = String.valueOf(monthOfYear + 1);
        		} else {
        			month = "0" + String.valueOf(monthOfYear + 1);   //month is received in the range of 0-11
        		}
        		String day;
        		if (dayOfMonth < 10) {
        			day = "0" + String.valueOf(dayOfMonth);
        		} else {
        			day = String.valueOf(dayOfMonth);
        		}
        		String date_selected = String.valueOf(year) + "." + month + "." + day;
        		birthEdit.setText(date_selected);
        		}
         };

        DatePickerDialog alert = new DatePickerDialog(this, mDateSetListener, cyear, cmonth, cday);
        alert.show();
    }
    
    public void showWebView(int nType) {
    	RelativeLayout webcase = (RelativeLayout) findViewById(R.id.webviewcase);
    	
    	String url = "";
    	// An unknown type leaves url empty, so nothing loads and the container stays hidden.
    	switch(nType) {
    	case WEBVIEW_USER_AGREEMENT:
    		url = GlobalData.getServerURL() + "/info/termsofuse.php";
    		break;
    	case WEBVIEW_PRIVACY_POLICY:
    		url = GlobalData.getServerURL() + "/info/privacypolicy.php";
    		break;
    	}
        if( url != null && url.length() > 0 ) {
            webview.loadUrl(url);
            webcase.setVisibility(View.VISIBLE);
        }
    }
    
    /**
     * Reverses showWebView by hiding the same container that it made visible.
     */
    public void hideWebview() {
    	RelativeLayout webcase = (RelativeLayout) findViewById(R.id.webviewcase);
    	webview.loadUrl("");
    	webcase.setVisibility(View.GONE);
    }
}
