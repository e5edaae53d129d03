/*
 * Shows one entry of the image list shared by ImageListActivity at full screen and lets the user
 * swipe to neighbouring entries, upload a phone image, print through a station picked by QR scan,
 * or delete an image held on the server. onCreate reads the list and start position, then
 * setLayout wires the buttons and loads the first image through setImage, and setWebView prepares
 * the hidden WebView. Server results come back two ways: sendMypage parses the HTTP response body
 * directly, while delete and the page loaded after an upload report through cookies read in
 * onPageFinished. A QR result is stored in the checkStation fields by onActivityResult and read
 * later by a delayed runnable. imageData and curImageDataPos are the shared current-image state
 * every action reads.
 */
package com.telnofen.app.podosee;

import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Rect;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.telnofen.app.podosee.data.GlobalData;
import com.telnofen.app.podosee.data.ImageData;

import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;

/**
 * Screen for a single image; clicks for all buttons arrive in onClick, since each view registers
 * the activity itself as its listener.
 */
public class RealImageActivity extends BaseActivity {
	/** 액티비티 종료용 아이템**/
	ImageView closeBtn;
	ImageView sendImage;
	ImageView showMenu;
	ImageView printImage;
	
	/** 리얼 이미지를 표시하기 위한 VEIW **/
	ImageView imageView;
	
	/** showing image information **/
	ArrayList<ImageData> imageDatas;
	ImageData imageData;
	/**
	 * Index into imageDatas of the shown entry; the intent gives -1 when no position was passed.
	 */
	int curImageDataPos;
	
	/** 파트너 ID **/
	int partnerID = 0;
	
	/** 서버 요청 결과 확인용 웹뷰 **/
	WebView webView;
	/**
	 * Set true after a successful upload or print; okListener reads it when the success popup is
	 * dismissed.
	 */
	boolean sendServer = false;

	//팝업창단추 사건
	Button deleteImage;
	Button closeMenu;
	
	RelativeLayout menuLayout;
	RelativeLayout imageScrollCase;
	
	DialogInterface.OnClickListener okListener;
	DialogInterface.OnClickListener deleteOkListener;
	
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);		
        setContentView(R.layout.activity_realimage);
        
        Intent intent = getIntent();
        
        // Holds the same list object as ImageListActivity's static field, so both screens see the
        // same entries.
        imageDatas = ImageListActivity.drawImageDataList;
        curImageDataPos = intent.getIntExtra("RealImagePosition", -1);

        // Without a valid position or a non-empty list, no listeners, layout or WebView are set up
        // and the screen stays inert.
        if (curImageDataPos >= 0 && imageDatas != null &&  imageDatas.size() > 0) {
        	partnerID = intent.getIntExtra("PartnerID", 0);
        	
        	imageData = imageDatas.get(curImageDataPos);

		    // Used for success popups: it marks my page as changed in preferences only when
		    // something was sent, then closes the screen.
		    okListener = new DialogInterface.OnClickListener(){
		    	public void onClick(DialogInterface dialog, int which)
		    	{
		    		if (sendServer)
		    			pref.setChangeMyPage(true);
		    		
		    		closeActivity();
		    	}
		    };

		    // Used only after a confirmed delete, so the caller receives the removed entry.
		    deleteOkListener = new DialogInterface.OnClickListener(){
		    	public void onClick(DialogInterface dialog, int which)
		    	{
		    		closeActivityforDelete();
		    	}
		    };		    
        	
			// setLayout must run first because setImage needs the views it finds; the WebView is
			// created afterwards and is only used by later user actions.
			setLayout();
			setWebView();
			removeCookies();
        }
    }
    
    public void setLayout()
    {		
		closeBtn = (ImageView)findViewById(R.id.photo_main_close);
		sendImage = (ImageView)findViewById(R.id.photo_main_sendmypage);
		printImage = (ImageView)findViewById(R.id.photo_main_printImage);
		showMenu  = (ImageView)findViewById(R.id.photo_main_menu);
		
		closeBtn.setOnClickListener(this);
		sendImage.setOnClickListener(this);
		printImage.setOnClickListener(this);
		showMenu.setOnClickListener(this);
		
		
		menuLayout = (RelativeLayout)findViewById(R.id.functionmenu);
		deleteImage = (Button)findViewById(R.id.deleteimage);
		closeMenu = (Button)findViewById(R.id.closemenus);
		deleteImage.setOnClickListener(this);
		closeMenu.setOnClickListener(this);
		
		imageView = (ImageView)findViewById(R.id.realImage);
		// A partnerID of -1 clears the print icon's bitmap; when the extra is absent it stays 0
		// and the icon keeps its image.
		if (partnerID == -1) {
			printImage.setImageBitmap(null);			
		}
		setImage();
		
		imageScrollCase = (RelativeLayout)findViewById(R.id.middleMenu);
		if (imageScrollCase != null)
			imageScrollCase.setOnTouchListener(new View.OnTouchListener() {
				public boolean onTouch(View v, MotionEvent event) {
					switch (event.getAction()) {
					case MotionEvent.ACTION_DOWN:
						downX = event.getX();
						downY = event.getY();
						break;
					case MotionEvent.ACTION_UP:
						float upX = event.getX();
						if (upX - downX > 200) {
							showPreviousRealImage();
						} else if (upX - downX < -200) {
							showNextRealImage();
						}

						break;

					default:
						break;
					}
					return true;
				}
			});
    }

    /**
     * Touch-down coordinates kept between ACTION_DOWN and ACTION_UP of the swipe listener.
     */
    float downX, downY;
    
    public void setImage()
    {
    	imageData = imageDatas.get(curImageDataPos);
    	
    	// Date-division entries are list headers, not images, so the position moves one entry
    	// forward and later swipes count from the image actually shown.
    	if (imageData.positionType == ImageData.POSITION_DATE_DIVISION) {
    		curImageDataPos++;
        	imageData = imageDatas.get(curImageDataPos);
    	}
    	
    	switch (imageData.positionType) {
    		case ImageData.POSITION_PHONE:
    		
    			try {
					File f = new File(imageData.filePath);
					if (f.exists() && f.canRead()) {
						BitmapFactory.Options opt = new BitmapFactory.Options();
						// Bounds-only decode reads the dimensions without allocating pixels.
						opt.inJustDecodeBounds = true;
				   
						BitmapFactory.decodeFile(imageData.filePath,opt); 
				      
						if (opt.outWidth > pref.getDisplayWidth() || opt.outHeight > pref.getDisplayWidth()) {
							// Picks a power-of-two sample size nearest to the ratio of the longer
							// side to the display width: width 720 and a 4000x3000 file give
							// log(0.18)/log(0.5) ≈ 2.47, rounded to 2, so inSampleSize 4 and a
							// 1000x750 bitmap.
							opt.inSampleSize = (int) Math.pow( 2, (int)Math.round(Math.log((float)pref.getDisplayWidth() / (double) Math.max(opt.outHeight, opt.outWidth)) / Math.log(0.5)));                  
						}
				   
						opt.inJustDecodeBounds = false; 
						Bitmap bm =  BitmapFactory.decodeFile(imageData.filePath,opt); 

						//现在屏幕尺寸
						DisplayMetrics metrics = new DisplayMetrics();  
						getWindowManager().getDefaultDisplay().getMetrics(metrics);

						int height = metrics.heightPixels;
						int width = metrics.widthPixels;

						int imageWidth = bm.getWidth();
						int imageHeight = bm.getHeight(); 

						float rate;

						// A second, aspect-preserving scale matches the longer side to the screen:
						// a 1000x750 bitmap on a 720x1280 screen takes the width branch, rate
						// 0.72, giving 720x540.
						if(imageWidth>width || imageHeight > height) {
							if(imageHeight > imageWidth) { 
								rate = height/(float)imageHeight;
								imageHeight = (int)(imageHeight * rate);
								imageWidth  = (int)(imageWidth * rate);
							}else{
								rate = width/(float)imageWidth;
								imageHeight = (int)(imageHeight * rate);
								imageWidth  = (int)(imageWidth * rate);
							}
							bm = Bitmap.createScaledBitmap(bm,imageWidth,imageHeight , true);
						}
						imageView.setImageBitmap(bm);
					}
					else
					{
						// A missing or unreadable file ends the screen instead of showing an empty
						// view.
						closeActivity();
					}
				} catch (Exception e) {
					closeActivity();
				}
				
				// Phone images can be uploaded, so the send button shows and the delete menu is
				// hidden.
				sendImage.setVisibility(View.VISIBLE);
				showMenu.setVisibility(View.GONE);
				
    			break;
    		case ImageData.POSITION_MYPAGE:
    			try {
    				// For server images filePath is a URL; the stream is opened twice because the
    				// bounds-only decode consumes it.
    				URL url = new URL(imageData.filePath);
    				BitmapFactory.Options opt = new BitmapFactory.Options();
    				opt.inJustDecodeBounds = true;

    				InputStream is = url.openConnection().getInputStream();
    				BitmapFactory.decodeStream(is, new Rect(0, 0, 0, 0), opt);
    				is.close();

    				if (opt.outWidth > pref.getDisplayWidth() || opt.outHeight > pref.getDisplayWidth()) {
    					opt.inSampleSize = (int) Math.pow( 2, (int)Math.round(Math.log((float)pref.getDisplayWidth() / (double) Math.max(opt.outHeight, opt.outWidth)) / Math.log(0.5)));                  
    				}

    				opt.inJustDecodeBounds = false;
    				is = url.openConnection().getInputStream();
    				Bitmap bm =  BitmapFactory.decodeStream(is, null, opt);
    				is.close();

    				//现在屏幕尺寸
    				DisplayMetrics metrics = new DisplayMetrics();  
    				getWindowManager().getDefaultDisplay().getMetrics(metrics);

    				int height = metrics.heightPixels;
    				int width = metrics.widthPixels;

    				int imageWidth = bm.getWidth();
    				int imageHeight = bm.getHeight(); 

    				float rate;

    				if(imageWidth>width || imageHeight > height) {
    					if(imageHeight > imageWidth) { 
    						rate = height/(float)imageHeight;
    						imageHeight = (int)(imageHeight * rate);
    						imageWidth  = (int)(imageWidth * rate);
    					}else{
    						rate = width/(float)imageWidth;
    						imageHeight = (int)(imageHeight * rate);
    						imageWidth  = (int)(imageWidth * rate);
    					}
    					bm = Bitmap.createScaledBitmap(bm,imageWidth,imageHeight , true);
    				}
    				imageView.setImageBitmap(bm);				
    			} catch (Exception e) {			
    				// Any download or decode failure is only logged, so the view keeps whatever
    				// bitmap it showed before.
    				Log.i("RealImage", e.toString());
    			}
    			// Server images cannot be sent again, so only the menu holding delete is offered.
    			sendImage.setVisibility(View.GONE);
				showMenu.setVisibility(View.VISIBLE);
    			break;
    		default:
    			break;  		
    	}
    }
    
    public void showNextRealImage()
    {
    	// Moving past the last entry closes the screen rather than wrapping around.
    	if (curImageDataPos < imageDatas.size() - 1) {
    		curImageDataPos++;
    		setImage();
    	} else {
			closeActivity();
    	}
    }

    public void showPreviousRealImage()
    {
    	// Swiping back from the first entry closes the screen.
    	if (curImageDataPos == 0) {
    		closeActivity();
    	} else {
    		curImageDataPos--;
    		setImage();
    	}
    }

    public void setWebView()
    {
    	webView = (WebView)findViewById(R.id.sendWebview);
        WebSettings webSettings = webView.getSettings();
	    // Result pages are loaded in this view, and their outcome is read from cookies once each
	    // page finishes.
	    webSettings.setJavaScriptEnabled(true);
	    webSettings.setDomStorageEnabled(true);
	    
	    webView.setWebViewClient(new WebViewClient() {
	    	@Override
	    	public void onPageFinished(WebView view, String url) {
	    		String name_val;
	    		String[] cookies;
	    		String[] para;
	    		int i;
	    		int nResult = -1;
	    		
	    		CookieManager cManager = CookieManager.getInstance();
	    		name_val = cManager.getCookie(url);
	    		
	    		if(name_val != null) {
	    			// Cookie string such as "a=1; rtn=0" is split on ";" and then on the first "="
	    			// only, so values containing "=" stay whole; the first rtn or img_rtn wins and
	    			// a non-numeric value becomes -1.
	    			cookies = name_val.split(";");
	    			for (i=0;i<cookies.length;i++) {
	    				para = cookies[i].trim().split("=",2);
		    			if (para.length != 2) continue;
		    			
		    			if (para[0].equalsIgnoreCase("rtn") || para[0].equalsIgnoreCase("img_rtn")) {
		    				try {
								nResult = Integer.parseInt(para[1]);
							} catch (Exception e) {
								nResult = -1;
							}
		    				break;
		    			}
	    			}
	    			
	    			// The finished page's URL decides which action it reports; indexOf > 0
	    			// requires the name to appear after the start of the URL.
	    			if (url.indexOf("app_img_upproc.php") > 0) {
	    				String message;
	    				
	    				// Upload: 0 is success and sets sendServer, 1 is failure, any other code
	    				// shows nothing.
	    				switch (nResult) {
			    			case 0:
			    				message = getString(R.string.string_success_send_image);	    				
								sendServer = true;
			    				showPopWindow(message, okListener);
			    				break;
			    			case 1:
			    				message = getString(R.string.string_fail_send_image);
			    				showPopWindow(message);
			    				break;
			    			default:
			    				break;
			    		}
	    			} else if (url.indexOf("app_img_print") > 0) {
	    				String message;
	    				
	    				// Print: every code other than 0 is reported as a failure.
	    				switch (nResult) {
	    					case 0:
	    						message = getString(R.string.string_success_print);
	    						showPopWindow(message, okListener);
	    						break;
	    					default:
	    						message = getString(R.string.string_fail_print);
	    						showPopWindow(message);
	    						break;
	    				}
	    			} else if (url.indexOf("app_img_delete") > 0) {
	    				String message;
	    				
	    				// Delete: on 0 the popup uses deleteOkListener, which hands the deleted
	    				// entry back to the caller.
	    				switch (nResult) {
	    					case 0:
	    						message = getString(R.string.string_success_delete);	    						
	    						showPopWindow(message, deleteOkListener);
	    						break;
	    					default:
	    						message = getString(R.string.string_fail_delete);
	    						showPopWindow(message);
	    						break;
	    				}
	    			}
	    		}	    		
	    	}        
	    });
	    
	    CookieSyncManager.createInstance(this);
    }
       
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
    	super.onActivityResult(requestCode, resultCode, data);
    	
    	// The QR text is read as a URL: from "...?robot_id=AB12&lang=ko" the code is AB12 (offset
    	// 9 skips "robot_id=") and the language is ko (offset 5 skips "lang="), each ending at the
    	// next "&" or the string end.
    	if(requestCode == GlobalData.ACTIVITY_QRCAMERA && resultCode == RESULT_OK){
    		String urlData = data.getStringExtra("QRCode");
    		
    		String qrCode = "";
    		String lang = "";
    		
        	int nPos = urlData.indexOf("robot_id=");
        	int nEndPos;

        	if (nPos > 0) {
        		nEndPos = urlData.indexOf("&", nPos);
        		if (nEndPos < 0) nEndPos = urlData.length();
        		qrCode = urlData.substring(nPos+9, nEndPos);
        	}
        	
        	nPos = urlData.indexOf("lang=");
        	if (nPos > 0) {
        		nEndPos = urlData.indexOf("&", nPos);
        		if (nEndPos < 0) nEndPos = urlData.length();
        		lang = urlData.substring(nPos+5, nEndPos);
        	}

    		checkStationLang = lang;
        	checkStationQrcode = qrCode;

        	// Takes the host between "://" and the next "/"; without "://" indexOf gives -1, so
        	// the cut starts at index 2.
        	nPos = urlData.indexOf("://") + 3;
        	nEndPos = urlData.indexOf("/",  nPos);
        	if (nEndPos < 0) nEndPos = urlData.length();
        	
        	checkStationServer = urlData.substring(nPos, nEndPos);
        	
        	showProgressWindow(null, getString(R.string.string_waitting));
        	// The check is posted rather than called, so this method returns and the progress
        	// window can appear before checkStation runs.
        	hCheckStation.postDelayed(rCheckStation, 500);
        }
    }    
    
    /**
     * Carry the scanned values from onActivityResult to rCheckStation; checkStationServer also
     * adds a target parameter to uploads.
     */
    String checkStationLang = "";
    String checkStationQrcode = "";
    String checkStationServer = "";
    
    Handler hCheckStation = new Handler();
    
    Runnable rCheckStation = new Runnable() {
    	public void run() {
    		checkStation(checkStationQrcode, checkStationLang);
    	}
    };
    
    /**
     * Blocks printing when the user has zero points; an unparsable point value leaves -1 and the
     * flow continues. Phone images are checked against partnerID and then uploaded with the
     * station code, while server images get a print command by fileID.
     */
    public void checkStation(String qrCode, String lang)
    {
    	String userPointData = gf.getUserPoint(this);    		
		int userPoint = -1;
		
		try {		
			userPoint = Integer.parseInt(userPointData);
		} catch (Exception e) {
			
		}
		
		if (userPoint == 0) {
			closeProgressWindow();
			showPopWindow(getString(R.string.string_need_podosee_point));
			return;
		}
		
    	switch (imageData.positionType) {
    		case ImageData.POSITION_PHONE:
    			int result = gf.sendCheckStationCommand(this, qrCode, partnerID);
    		
    			if (result != GlobalData.SUCCESS) {
    				closeProgressWindow();
    				showPopWindow(getString(R.string.string_wrong_partner));
    				return;
    			} else {
    				printPhone(qrCode, lang);
    			}
    			break;
    		case ImageData.POSITION_MYPAGE:
    			printMypage(qrCode, lang);
    			break;
    		default:
    			break;
    	}
    	
    	closeProgressWindow();
    }
    
    @Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		switch (keyCode) {		
			// closeActivity runs first, and the key is still passed on to the superclass.
			case KeyEvent.KEYCODE_BACK:
				closeActivity();
				break;
		}
		return super.onKeyDown(keyCode, event);
	}

    @Override
    public void onClick(View v) {
    	int id = v.getId();
    	
    	if (id == R.id.photo_main_close) {
    		closeActivity();
    	} else if (id == R.id.photo_main_printImage) { 
    		print();
    	} else if (id == R.id.photo_main_sendmypage) {
    		showProgressWindow(null, getString(R.string.string_waitting));
    		// Sending is delayed 500 ms through the handler, so the progress window shows before
    		// sendMypage runs.
    		hCheckStation.postDelayed(rSendMypage, 500);
    	} else if (id == R.id.photo_main_menu) {
			showMenu();
		} else if (id == R.id.closemenus) {
			closeMenu();
		} else if (id == R.id.deleteimage) {
			deleteMyImage();
		}
    }
    
    /** 現在のアクティビティ 종료 **/
	public void closeActivity()
	{		
		if (imageView != null)
			imageView.setImageBitmap(null);

		finish();
	}
	
	/** 現在のアクティビティ 종료(画像データを削除した場合) **/
	public void closeActivityforDelete()
	{
		// Reuses the launching intent to return the deleted entry under "RealImageInfo" with
		// RESULT_OK.
		Intent intent = getIntent();
		intent.putExtra("RealImageInfo", imageData);
		setResult(RESULT_OK, intent);
		
		finish();
	}	
    
    public void print()
    {
    	// The scanned code comes back in onActivityResult under request code ACTIVITY_QRCAMERA.
    	Intent intent = new Intent(getApplicationContext(), QRCameraActivity.class);
        startActivityForResult(intent, GlobalData.ACTIVITY_QRCAMERA);
    }
    
    public void printMypage(String qrCode, String lang)
    {
    	if (!gf.isConnect(getApplicationContext())) {
    		showNetWarning();
    		return;
    	}
    	
    	if (imageData == null || imageData.positionType != ImageData.POSITION_MYPAGE) {
    		return;
    	}
    	
    	// Result 0 is success and sets sendServer; every other value is shown as a print failure.
    	int nResult = gf.sendPrintCommand(this, pref.getLoginIDData(), qrCode, lang, imageData.fileID, checkStationServer);
    	
    	String message;
    	
    	switch (nResult) {
    		case 0:
    			sendServer = true;
    			message = getString(R.string.string_success_print);
    			showPopWindow(message, okListener);
    			break;
    		default:
    			message = getString(R.string.string_fail_print);
    			showPopWindow(message);
    			break;
    	}
    }
    
    public void printPhone(String qrcode, String lang)
    {
    	// Printing a phone image is an upload that carries the station code and language.
    	sendMypage(qrcode, lang);
    }

    Runnable rSendMypage = new Runnable() {
    	public void run() {
    		sendMypage();
    	}
    };
    
    public void sendMypage()
    {
    	// A plain send clears any station server kept from an earlier scan, so no target parameter
    	// is added.
    	checkStationServer = "";
    	sendMypage(null, null);
    	
    	closeProgressWindow();
    }
    
    public void sendMypage(String stationID, String lang)
    {    	
    	// Only phone images are uploaded; any other type returns without a request.
    	if (!gf.isConnect(getApplicationContext())) {
    		showNetWarning();
    		return;
    	}
    	
    	if (imageData == null || imageData.positionType != ImageData.POSITION_PHONE) {
    		return;
    	}
    	
    	String idData = pref.getLoginIDData();
		String imageUploadURL = "http://ad.sample-host.example";
			
		String appurl = gf.getAppUrl(this);
			
		if (appurl != null) {
			imageUploadURL = appurl;			
		}
			
		imageUploadURL += "/app/app_img_upproc.php?user_id=" + Uri.encode(idData);

		// stationID is non-null only in the print flow, and it decides the success message below.
		if (stationID != null) {
			imageUploadURL += "&robot_id=" + stationID;
		}
		
		if (lang != null && lang.length() > 0) {
			imageUploadURL += "&lang=" + lang;
		}

		if (checkStationServer != null && checkStationServer.length() > 0) {
			imageUploadURL += "&target=" + "ad.sample-host.example";
		}

		imageUploadURL = imageUploadURL.replaceAll("//", "/");
		imageUploadURL = imageUploadURL.replaceFirst("^(https?):/", "$1://");
    	
        try      
        {      
			URL url = new URL(imageUploadURL);
            // The current time in milliseconds serves as the multipart boundary string.
            String boundary = Long.toString( System.currentTimeMillis() ) ;  

            HttpURLConnection con = (HttpURLConnection)url.openConnection();      
            con.setRequestMethod("POST");      
                
            con.setRequestProperty("Connection", "Keep-Alive");          
            con.setRequestProperty("Content-Type","multipart/form-data; boundary="+boundary);
                
            con.setDoOutput(true);      
                
            DataOutputStream wr = new DataOutputStream(con.getOutputStream());      
            wr.flush();
                
            String uploadName = new String(imageData.fileName.getBytes(),"utf-8");
            // One form part named upload_file carries the raw file bytes, closed by the
            // terminating boundary after the copy loop.
            wr.writeBytes("\r\n--" + boundary + "\r\n");      
            wr.writeBytes("Content-Disposition: form-data; name=\"upload_file\"; filename=\"" + uploadName + "\"\r\n");      
            wr.writeBytes("Content-Type: application/octet-stream\r\n\r\n");
              
            FileInputStream fileInputStream = new FileInputStream(imageData.filePath);
            
            int bytesAvailable = fileInputStream.available();
            
            int maxBufferSize = 1024 ;      
            int bufferSize = Math.min(bytesAvailable, maxBufferSize);
            byte[] buffer = new byte[bufferSize];
              
            // Copies the file in chunks of at most 1024 bytes, each sized by available(); the loop
            // stops when a read returns no bytes.
            int bytesRead = fileInputStream.read(buffer, 0, bufferSize);  
            
            while (bytesRead > 0)  
            {  
                wr.write(buffer, 0, bytesRead);      
                bytesAvailable = fileInputStream.available();      
                bufferSize = Math.min(bytesAvailable, maxBufferSize);      
                bytesRead = fileInputStream.read(buffer, 0, bufferSize);      
            }      
            
            wr.writeBytes("\r\n--" + boundary + "--\r\n");
                
            wr.flush();      
            wr.close();      
            fileInputStream.close();

            // Only an HTTP 200 response is read; any other status ends silently.
            int responseCode = con.getResponseCode(); 
                
            switch(responseCode){  
                case HttpURLConnection.HTTP_OK:      
                     InputStream is = con.getInputStream(); 
                     BufferedReader br = new BufferedReader(new InputStreamReader(is)); 
                     char[] buff = new char[512]; 
                     //응답이 나뉘어 와도 버퍼가 차거나 끝날 때까지 읽고, 읽은 만큼만 쓴다.
                     int len = 0, n;
                     while (len < buff.length && (n = br.read(buff, len, buff.length - len)) > 0) len += n;
                     br.close();
                     if (len > 0) { 
                    	 String st = new String(buff, 0, len); 
                    	 // The reply is expected as "code<br>url": text before the first "<" in
                    	 // the first segment is the code, so "0<b>ok</b><br>u" gives 0. A missing
                    	 // second segment or non-numeric code throws and is only logged, with no
                    	 // popup.
                    	 String[] sts = st.split("<br>"); 
                    	 try { 
                    		 int pos = sts[0].indexOf("<");
                    		 String sRet;
                    		 
                    		 if (pos > 0) {
                    			 sRet = sts[0].substring(0, pos);
                    		 } else {
                    			 sRet = sts[0];
                    		 }
                    		 
                    		 int nResult = Integer.parseInt(sRet); 
                    		 String printURL = sts[1];
                    		 
                    		 // Loading the returned URL lets onPageFinished report again from its
                    		 // cookies, independent of the popup below.
                    		 webView.loadUrl(printURL);

                    		 switch (nResult) {
                    		 	case 0:
                    		 		sendServer = true;
                    		 		if (stationID != null) {
                    		 			showPopWindow(getString(R.string.string_success_print), okListener);
                    		 		} else {
                    		 			showPopWindow(getString(R.string.string_success_send_image), okListener);
                    		 		}
                    		 		break;
                    		 	case 1:
                    		 		showPopWindow(getString(R.string.string_fail_send_image));
                    		 		break;
                    		 	default:
                    		 		break;
                    		 }
                    	} catch (Exception e) { 
                    		Log.e("", e.getMessage()); 
                    	} 
                    }
                      
                    break;      
               default:  
                    break;      
            }      

        }   
        catch (Exception e)      
        {
               e.printStackTrace();      
        }      
    }

    public void showMenu()
    {
    	// Shows the overlay holding the delete and close buttons; closeMenu hides it again.
    	menuLayout.setVisibility(View.VISIBLE);
    }
    
    public void closeMenu()
    {
    	menuLayout.setVisibility(View.GONE);
    }

    /**
     * Only server-held images can be deleted; the result arrives through the WebView's
     * onPageFinished cookie handler for the delete page.
     */
    public void deleteMyImage()
    {
    	if (!gf.isConnect(getApplicationContext())) {
    		showNetWarning();
    		return;
    	}
    	
    	if (imageData == null || imageData.positionType != ImageData.POSITION_MYPAGE) {
    		return;
    	}
    	
    	String url = "http://ad.sample-host.example";
    	
    	String appurl = gf.getAppUrl(this);
		
		if (appurl != null) {
			url = appurl;			
		}
    	
    	// The photo id is appended as is, while the user id is URL-encoded.
    	url += "/app/app_img_delete.php?photoid=";
    	url += imageData.fileID;
    	url += "&userid=";
    	url += Uri.encode(pref.getLoginIDData());
    	
    	webView.loadUrl(url);
    }
}
