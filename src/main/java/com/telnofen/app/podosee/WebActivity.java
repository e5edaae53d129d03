/*
 * Shows a menu's web page in a WebView and runs a photo-print flow from it. A print.php link or
 * the photo button opens an image picker, and the chosen file's path is kept in imagePath. A QR
 * scan then supplies a robot id and a language. After a 500 ms delay, checkStation checks the
 * user's points and the partner before sendMypage posts the image as multipart form data. The
 * MenuData passed as the "data" extra supplies the title, the start URL and the menu id used along
 * the way.
 */
package com.telnofen.app.podosee;

import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.provider.MediaStore;
import android.util.Log;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.telnofen.app.podosee.data.GlobalData;
import com.telnofen.app.podosee.data.MenuData;

import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;

public class WebActivity extends BaseActivity {
	MenuData data;
	WebView wview;
	LinearLayout backLay;
	ImageView printPhoto;
	public String imagePath = "";
	public boolean sendServer = false;

	//홈버튼
	LinearLayout homeButton;
	//마이페이지
	LinearLayout myPageButton;
	//세팅
	LinearLayout settingButton;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The field must be set before setLayout, which reads menuName, menuURL and menuID from
		// it.
		data = getIntent().getParcelableExtra("data");
		
		setContentView(R.layout.activity_web);
		
		setLayout();
	}
	
	public void setLayout() {
		TextView tvTitle = (TextView)findViewById(R.id.toptitle);
		tvTitle.setOnClickListener(this);
		if(tvTitle != null) tvTitle.setText(data.menuName);
		wview = (WebView)findViewById(R.id.webview_web);
		if(wview != null) {
			wview.getSettings().setJavaScriptEnabled(true);
			wview.setWebViewClient(new WebViewClient(){
				@Override
				public boolean shouldOverrideUrlLoading(WebView view, String url) {
					// The indexOf tests need a result greater than 0, so a marker at the very
					// start of the URL is not matched. A print.php link is consumed by returning
					// true, so the page never loads it. A change=ok link still goes to the default
					// handling after the menu list is reloaded and this screen is finished.
					boolean bPrint = false;
					
					if(url.indexOf("print.php") > 0) {
						bPrint = true;
						
						phonePhotoList();
					} else if(url.indexOf("change=ok") > 0) {
						if(MenuActivity.instance != null) {
							MenuActivity.instance.reRoadList();
							finish();
						}
					}
					
					if(bPrint) return true;
					else return super.shouldOverrideUrlLoading(view, url);
				}
			});
			wview.loadUrl(data.menuURL);
		}
		backLay = (LinearLayout)findViewById(R.id.gotohome2);
		backLay.setOnClickListener(this);
		printPhoto = (ImageView)findViewById(R.id.phonephoto);
		printPhoto.setOnClickListener(this);
		// Menu id 0 hides the photo button, but a print.php link can still start the same flow.
		if(data.menuID == 0) { 
			printPhoto.setVisibility(View.GONE);
		}

		//홈버튼
		homeButton = (LinearLayout)findViewById(R.id.photo_bottom_home);
		homeButton.setOnClickListener(this);
		//마이페이지
		myPageButton = (LinearLayout)findViewById(R.id.photo_bottom_mypage);
		myPageButton.setOnClickListener(this);
		//세팅
		settingButton = (LinearLayout)findViewById(R.id.photo_bottom_setting);
		settingButton.setOnClickListener(this);
		
	}
	
	@Override
	public void onClick(View v) {
		switch(v.getId()) {
		// Tapping the title reloads the menu's start URL, which returns the WebView to its first
		// page.
		case R.id.toptitle:
			wview.loadUrl(data.menuURL);
			break;
		case R.id.gotohome2:
			finish();
			break;
		case R.id.phonephoto: {
			phonePhotoList();
		}
			break;
			//홈버튼
		case R.id.photo_bottom_home:
			finish();
			break;
			//마이페이지
		case R.id.photo_bottom_mypage:
			gotoMypage();
			break;
			//세팅
		case R.id.photo_bottom_setting:
			gotoSetting();
			break;
		}
	}
	public void phonePhotoList() {
		// Above KitKat, the system picker returns a content Uri through onActivityResult with
		// PICK_FROM_FILE. Otherwise ImageListActivity is started without a request code, so no
		// result comes back here.
		if (Build.VERSION.SDK_INT > Build.VERSION_CODES.KITKAT) {
			Intent intent = new Intent(Intent.ACTION_PICK,
					android.provider.MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
			startActivityForResult(intent, GlobalData.PICK_FROM_FILE);
			} else {
				Intent in = new Intent(this, ImageListActivity.class);
				in.putExtra("Layout", ImageListActivity.PHONE_LAYOUT);
				in.putExtra("Name", data.menuName);
				in.putExtra("ID", (int)data.menuID);
				startActivity(in);
		}
	}
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Inside this method, data is the result Intent and hides the MenuData field of the same
		// name.
		super.onActivityResult(requestCode, resultCode, data);
		
		if(resultCode == RESULT_OK) {
			switch(requestCode) {
				case GlobalData.PICK_FROM_FILE: {
					
					// 전달된 데이터 중에서 이미지의 Uri 를 얻어온다
					Uri selectedImage = data.getData();
					// The MediaStore DATA column holds a file system path, which sendMypage later
					// opens with FileInputStream.
					String[] filePathColumn = { MediaStore.Images.Media.DATA };
					// URI 에 대해 컨텐트 리졸버에 이미지 파일 정보를 요청한다
					Cursor cursor = getContentResolver().query(selectedImage, filePathColumn,
							null, null, null);
					cursor.moveToFirst();
					
					// 이미지 파일 정보 중 실제 파일 경로 Index 얻어온다
					int columnIndex = cursor.getColumnIndex(filePathColumn[0]);
					imagePath = cursor.getString(columnIndex);
					cursor.close();
					Intent in = new Intent(getApplicationContext(), QRCameraActivity.class);
					// The QR scan starts only after a file is picked, so imagePath is already set
					// when the scan result arrives.
					startActivityForResult(in, GlobalData.ACTIVITY_QRCAMERA);
				} break;
				case GlobalData.ACTIVITY_QRCAMERA: {
					String sQRID = "";
					String sLang = "";
					String sDec = data.getStringExtra("QRCode");
					int nPos = sDec.indexOf("robot_id=");
					if(nPos > 0) {
						int nEndPos = sDec.indexOf("&", nPos);
						// the value may be the last parameter
						if(nEndPos < 0) nEndPos = sDec.length();
						sQRID = sDec.substring(nPos+9, nEndPos);
					}
					nPos = sDec.indexOf("lang=");
					if(nPos > 0) {
						int nEndPos = sDec.indexOf("&", nPos);
						if(nEndPos < 0) nEndPos = sDec.length();
						sLang = sDec.substring(nPos+5, nEndPos);
					}
					checkStationLang = sLang;
					checkStationQrcode = sQRID;
					
					// The server is the text between "://" and the next "/", which is "host" in
					// the example above. With no "://", indexOf gives -1, so the copy starts at
					// index 2.
					nPos = sDec.indexOf("://") + 3;
					int nEndPos = sDec.indexOf("/", nPos);
					if(nEndPos < 0) nEndPos = sDec.length();
					checkStationServer = sDec.substring(nPos, nEndPos);
					
					// The delay is posted to the Handler created with the activity, so
					// checkStation runs later on the main thread rather than inside
					// onActivityResult.
					hCheckStation.postDelayed(rCheckStation, 500);
				} break;
			}
		}
	}
	
	String checkStationLang = "";
	String checkStationQrcode = "";
	String checkStationServer = "";
	Handler hCheckStation = new Handler();
	Runnable rCheckStation = new Runnable() {
		@Override
		public void run() {
			checkStation(checkStationQrcode, checkStationLang);
		}
	};
	
	public void checkStation(String strQRID, String strLang) {
		// Only a point value that parses to exactly 0 stops the flow. Text that fails to parse
		// leaves -1, and the check goes on.
		String userpoint = gf.getUserPoint(this);
		int nPoint = -1;
		try {
			nPoint = Integer.parseInt(userpoint);
		} catch (Exception e) {}
		if(nPoint == 0) {
			closeProgressWindow();
			showPopWindow(getString(R.string.string_need_podosee_point));
			return;
		}
		
		// The menu id is cast to int for the command. Any result other than GlobalData.SUCCESS (0)
		// is reported as a wrong partner.
		int nRet = gf.sendCheckStationCommand(this, strQRID, (int)data.menuID);
		if(nRet != GlobalData.SUCCESS) {
			closeProgressWindow();
			showPopWindow(getString(R.string.string_wrong_partner));
			return;
		}
		sendMypage(strQRID, strLang);
	}

	DialogInterface.OnClickListener okListener;
	
	
	// 이미지 업로드 시작
	public void sendMypage(final String robotID, final String sLang) {
		if(!gf.isConnect(getApplicationContext())) {
			showNetWarning();
			return;
		}
		// When an app URL is present, it replaces the default server as the base of the upload
		// address.
		String idData = pref.getLoginIDData();
		String imageUploadURL = GlobalData.SERVER_URL;
		String appurl = gf.getAppUrl(this);
		if(appurl != null) imageUploadURL = appurl;
		
		imageUploadURL += "/app/app_img_upproc.php?user_id=" + Uri.encode(idData);

		if(robotID != null) imageUploadURL += "&robot_id=" + Uri.encode(robotID);
		if(sLang != null) {
			if(sLang.length() > 0) imageUploadURL += "&lang=" + Uri.encode(sLang);
		}
		imageUploadURL = imageUploadURL.replaceAll("//", "/");
		imageUploadURL = imageUploadURL.replaceFirst("^(https?):/", "$1://");
		
		try { 
		    URL url = new URL(imageUploadURL); 
		    // The millisecond timestamp is the multipart boundary. The closing line reuses the
		    // same value with a trailing "--".
		    String boundary = Long.toString(System.currentTimeMillis()); //boundary from the current time
		     
		    //open a URL connection  
		    HttpURLConnection con= (HttpURLConnection)url.openConnection(); 
		    con.setRequestMethod( "POST" );
		    con.setRequestProperty("Connection", "Keep-Alive"); 
		    con.setRequestProperty("Content-Type", "multipart/form-data; boundary=" + boundary);
		    con.setDoOutput( true );  
			
			DataOutputStream wr = new DataOutputStream( con.getOutputStream() );          // output stream to write
			
			wr.flush();
			// The body is laid out as: CRLF, "--boundary", part headers naming the field
			// upload_file, a blank line, the raw file bytes, then CRLF and "--boundary--".
			wr.writeBytes( "\r\n--" + boundary + "\r\n" );
			wr.writeBytes( "Content-Disposition: form-data; name=\"upload_file\"; filename=\"" + "uploadFile.jpg" + "\"\r\n" );
			wr.writeBytes( "Content-Type: application/octet-stream\r\n\r\n" );

			FileInputStream fileInputStream = new FileInputStream(imagePath);
			int bytesAvailable = fileInputStream.available(); // create a buffer of maximum size 
			int maxBufferSize = 1024; 
			// The file is copied in chunks of at most 1024 bytes, each sized by what available()
			// reports. The loop ends when read returns 0 or -1.
			int bufferSize = Math.min(bytesAvailable, maxBufferSize); 
			byte abuffer[] = new byte[bufferSize]; // read file and write it into form... 
			int bytesRead = fileInputStream.read(abuffer, 0, bufferSize); 
			
			while (bytesRead > 0) { 
				wr.write(abuffer, 0, bytesRead); 
			    bytesAvailable = fileInputStream.available();
			    bufferSize = Math.min(bytesAvailable, maxBufferSize); 
			     
			    bytesRead = fileInputStream.read(abuffer, 0, bufferSize); 
			}
			
			wr.writeBytes("\r\n--" + boundary + "--\r\n"); 
			wr.flush();
			wr.close();
			fileInputStream.close(); 
			
			// getResponseCode completes the request and waits for the reply. Only HTTP 200 is
			// examined; any other code ends the method with no message.
			int responseCode = con.getResponseCode();
			
			switch(responseCode) {
				case HttpURLConnection.HTTP_OK: {
					InputStream is = con.getInputStream(); 
					BufferedReader br = new BufferedReader(new InputStreamReader(is)); 
					char[] buff = new char[512];
					// The reply is taken from a single read of up to 512 characters. An empty
					// reply returns without a popup.
					int len = br.read(buff);
					br.close();
					if(len <= 0) return;
					String st = new String(buff, 0, len);
					//result check
					String[] sts = st.split("<br>");
					
					try
					{
						String sRet;
						// The status is the first "<br>"-separated segment, cut at its first "<".
						// For example, "0<br>done" gives "0" and "1<p>" gives "1". Status 0 is
						// success, 1 shows the failure popup, and other numbers only clear
						// sendServer.
						int pos = sts[0].indexOf("<");
						if(pos > 0) sRet = sts[0].substring(0, pos);
						else sRet = sts[0];
						int nRet = Integer.parseInt(sRet);
						switch(nRet)
						{
						case 0:
							sendServer = true;
							if( robotID == null )
								showPopWindow(getString(R.string.string_success_send_image), okListener);
							else
								showPopWindow(getString(R.string.string_success_print), okListener);
							break;
						case 1:
							showPopWindow(getString(R.string.string_fail_send_image));
							sendServer = false;
							break;
						default:
							sendServer = false;
							break;
						}
					}
					catch(Exception e) {
						// A status that does not parse is only logged, and no popup is shown.
						Log.e("", e.getMessage());
					}
				} break;
				default:
					break;
			}
		}
		catch( Exception e ) { 
			e.printStackTrace(); 
			// URL, connection or file errors anywhere above end here with the send-failure popup.
			showPopWindow(getString(R.string.string_fail_send_image));
		} 
	}
}
