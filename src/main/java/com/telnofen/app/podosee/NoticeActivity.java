/*
 * Shows a server-provided web notice in a chain of screens, after checking the app version. On the
 * first pass (the default when the flag extra is absent) it stores the screen width and vertical
 * DPI. It then asks the server for the general message. If the returned version string differs
 * from the bundled one, an update prompt replaces the notice. Otherwise setLayout loads the notice
 * URL read by the same parser, or skips straight on by clicking close. Closing the first pass
 * opens a second instance for the logged-in user or the login screen, and closing the second opens
 * the menu.
 */
package com.telnofen.app.podosee;

import android.annotation.SuppressLint;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Point;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.View;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.TextView;

import com.telnofen.app.podosee.data.VersionParser;

public class NoticeActivity extends BaseActivity {
	
	public static final String NOTICE_TYPE_KEY = "first"; 
	
	WebView webview;
	ImageView closeButton;
	
	boolean isUpdate = false;
	boolean isFirst = true;
	
	DialogInterface.OnClickListener okListener;
	
	VersionParser parser;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_notice);
		
		isFirst = getIntent().getBooleanExtra(NOTICE_TYPE_KEY, true);
		if(isFirst){
			if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
				setDisplayWidth();
			} else {
				setDisplayWidth2();
			}			
		}
		
		checkUpdate();
		
		if(!isUpdate){
			setLayout();
		}
	}
	
	@SuppressLint("NewApi")
	public void setDisplayWidth() {	
		final Display display = getWindowManager().getDefaultDisplay();
		Point size = new Point();
		int width;
		try {
			// getRealSize exists only from API 17, so older devices throw NoSuchMethodError here
			// and fall back to the deprecated getWidth.
			display.getRealSize(size);
			width = size.x;
		} catch(NoSuchMethodError e) {
			width = display.getWidth();
		}	
		pref.setDisplayWidth(width);

	    DisplayMetrics dm = new DisplayMetrics();
	    getWindowManager().getDefaultDisplay().getMetrics(dm);
	    // The cast truncates the density, so 320.9 is stored as 320.
	    pref.setDisplayDPI((int) dm.ydpi);
	}
	
	public void setDisplayWidth2() {
	    @SuppressWarnings("deprecation")
		Display display = getWindowManager().getDefaultDisplay();
	    int width = display.getWidth();
	    pref.setDisplayWidth(width);

	    DisplayMetrics dm = new DisplayMetrics();
	    getWindowManager().getDefaultDisplay().getMetrics(dm);
	    pref.setDisplayDPI((int) dm.ydpi);
	}
	
	public void setLayout()
	{
		webview = (WebView) findViewById(R.id.notice_webview);
		closeButton = (ImageView) findViewById(R.id.noticeClose);
		// The listener has to be attached before the early-return performClick calls below, which
		// rely on onClick to move to the next screen.
		closeButton.setOnClickListener(this);
		
		webview.getSettings().setJavaScriptEnabled(true);
		
		TextView textView = (TextView) findViewById(R.id.dontshow);
		if(textView != null){
			textView.setOnClickListener(this);
		}
		
		// A false user-guide flag is set by the dontshow link, so the general notice is skipped on
		// later launches.
		if(isFirst && !pref.getUserGuide()){
			closeButton.performClick();
			return;
		}
		
		// This reads from the parser that checkUpdate filled, so checkUpdate must run first.
		String url = parser.getNoticePage();
		
		if(url == null || url.length() == 0){
			closeButton.performClick();
			return;
		}
		
		// The user notice stays hidden only while its URL equals the one saved by dontshow, so a
		// new URL shows again.
		if(!isFirst && pref.getUserMessage().equals(url)){
			closeButton.performClick();
			return;
		}
		
		webview.loadUrl(url);
	}
	
	public void checkUpdate()
	{
		parser = new VersionParser();
		String url = gf.getAppUrl(this) + "/mobile/user_message.php";
		
		if(isFirst){
			url += "?userid=all";
		} else {
			url += "?userid=" + Uri.encode(pref.getLoginIDData());
		}
		
		String newver = parser.parseData(url);
		String currentVersion = getString(R.string.appversion);
		// Any non-empty difference counts, not just a newer version: server 1.2.0 against bundled
		// 1.1.9 prompts, while 1.2.0 against 1.2.0 does not.
		if (newver!=null && newver.length()>0 && newver.compareToIgnoreCase(currentVersion)!=0)
		{
			isUpdate = true;
			updateApp();
		}
	}
	
	public void updateApp()
	{
		okListener = new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int id) {
				
				Intent marketLaunch = new Intent(
						Intent.ACTION_VIEW,
						Uri.parse("market://details?id="+getPackageName()));
				startActivity(marketLaunch);
				// Finishing keeps the notice out of the back stack once the store opens.
				NoticeActivity.this.finish();
			}
		};
		showPopWindow(getString(R.string.string_alarm_update), okListener );
	}
	
	public void onClick(View v)
	{
		if(v.getId() == R.id.noticeClose){
			Intent intent = new Intent(this, MenuActivity.class);
			if(isFirst){
				// A stored login ID sends the user to the per-user notice pass, and otherwise to
				// login.
				if(pref.getLoginIDData() != null && pref.getLoginIDData().length() > 0){
					intent = new Intent(this, NoticeActivity.class);
					intent.putExtra(NOTICE_TYPE_KEY, false);
				} else {
					intent = new Intent(this, LoginActivity.class);
				}
			}
			startActivity(intent);
			this.finish();
		} else if(v.getId() == R.id.dontshow){
			if(isFirst){
				pref.setUserGuide(false);
			} else {
				pref.setUserMessage(parser.getNoticePage());
			}
			closeButton.performClick();
		}
	}
}
