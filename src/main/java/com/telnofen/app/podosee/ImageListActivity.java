/*
 * Shows a user's images as a list of groups and then as a date-ordered grid, and uploads one
 * picked image for printing. Two sources feed the same screens. The phone layout reads the device
 * media store, and the my-page layout parses group and photo lists from the server. onCreate posts
 * rSetPage, which calls setChangeLayout to load data. The load posts a `what` code to mHandler,
 * which builds the hand-made folder rows, the date grid through AppsAdapter, or the enlarged
 * image. Thumbnails come from AsyncTasks and a polling task, which hand work back to the UI thread
 * through Handlers and share the flag fields and queue lists declared below. Picking a gallery
 * image leads to a QR scan, then checkStation, then a multipart POST in sendMypage, whose reply
 * page is loaded into the WebView.
 */
package com.telnofen.app.podosee;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Matrix;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;
import android.webkit.CookieSyncManager;
import android.webkit.WebView;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ImageView.ScaleType;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.telnofen.app.podosee.data.FolderImageData;
import com.telnofen.app.podosee.data.GlobalData;
import com.telnofen.app.podosee.data.GlobalFunc;
import com.telnofen.app.podosee.data.ImageData;
import com.telnofen.app.podosee.data.ImageListParser;
import com.telnofen.app.podosee.listener.IRealImageChangeListener;
import com.telnofen.app.podosee.views.ImageByDate;
import com.telnofen.app.podosee.views.ImagebyFolder;

import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.lang.ref.SoftReference;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

public class ImageListActivity extends BaseActivity implements AbsListView.OnScrollListener {
	/**
	 * Base for the ids of date-grid image views: loadView gives image i the id DATE_ID + i, and
	 * its click listener gets i back with id % DATE_ID, so id 65543 gives index 7.
	 */
	public static final int DATE_ID = 65536;
	public static final int FOLDER_ID = 16777216;
	final int viewItemCnt = 3;
	ImageView folderList;
	ScrollView dateImageCase;
	public ImageThumbDrawTask thumbnailTask;
	public DateImageDrawTask imageDrawTask;
	TextView topCenterText;
	TextView topleftText;
	public int listSize;
	/**
	 * Taken from the "Layout" extra in onCreate. Only PHONE_LAYOUT and MYPAGE_LAYOUT change
	 * headers and data sources; the default 0 leaves rSetPage doing nothing.
	 */
	int layoutNum;
	public static final int PHONE_LAYOUT = 1;
	public static final int MYPAGE_LAYOUT = 2;
	public static final int REALIMAGE_LAYOUT = 3;
	public static final int DATEIMAGE_LAYOUT = 4;
	public static final int SETTING_LAYOUT = 4096;
	GridView mGrid;
	
	ImageView takePhoto;
	ImageView doPhotobutton;
	ImageView doSendbutton;
	
	LinearLayout homeButton;
	LinearLayout mypageButton;
	LinearLayout settingbutton;
	LinearLayout backButton;
	LinearLayout phoneButton;
	
	/**
	 * View id of the data source now shown, or -1 before the first one. setChangeLayout returns
	 * early when asked for the same id, so a source is loaded only once until something else is
	 * chosen.
	 */
	int curSelList = -1;
	int middleHeight;
		
	LinearLayout imageListView;
	LinearLayout realImageLayout;
	LinearLayout dateImageLayout;
	/**
	 * Static and shared by AppsAdapter and LoadThumbnailTask, which both index it by grid
	 * position. drawDateList replaces it whenever a folder is opened.
	 */
	public static ArrayList<ImageData> drawImageDataList = new ArrayList<ImageData>();
	LinearLayout settingLayout;
	public static ImageListActivity instance = null;
	String url = "";
	ImageView sendMypage;
	ImageView printImage;
	String groupListURL = "";
	ImageByDate dates;
	public String dateName;
	
	String parentName = "";	
	int parentID;
	/**
	 * Passed to the folder adapter and checked for null by the grid click handlers before they
	 * open the full-image activity with result code 3.
	 */
	RealImageChangeListener realImageChangerListener = new RealImageChangeListener();

	ImageListViewAdapter listAdapter;
	ImagebyFolder folderImageData;
	
	/**
	 * Soft cache of scaled thumbnails keyed by grid position. LoadThumbnailTask writes it from a
	 * background thread while getView reads it on the UI thread, which is why drawDateList wraps
	 * it in a synchronized map.
	 */
	private Map<Integer, SoftReference<Bitmap>> mThumbnailImages;
	/**
	 * Image views waiting for a thumbnail, keyed by the same grid position that LoadThumbnailTask
	 * receives, so onThumbnailLoaded can find the view again.
	 */
	private Map<Integer, SoftReference<ImageView>> mThumbnails;
	
	ArrayList<ImageData> listAdapterData = new ArrayList<ImageData>();
	ImageView cameraButton;
	GlobalFunc gf = new GlobalFunc();
	WebView webView;
	
	/**
	 * Position of the open folder, set by message 4 in SendMessageHandler. Stays -1 until a folder
	 * is opened; clearDateList and the result-code-3 delete branch use it.
	 */
	int nCurFolderPos = -1;
	/**
	 * Running pixel height of the date layout, grown by makeDateTitle and by each new row in
	 * loadView; checkScroll compares the scroll position against it.
	 */
	int curDateDrawHeight = 0;
	
	ArrayList<GridView> gridList = new ArrayList<GridView>();
	
	/**
	 * Builds both request prefixes from one base URL. It then reads the layout, group name and ID
	 * extras, and defers the first load so the progress window can appear first.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		instance = this;
		url = "http://server.photoprint.example";		
		// A non-null value from gf.getAppUrl replaces the built-in base, so both the list URLs and
		// nothing else follow it.
		String appurl = gf.getAppUrl(this);
		if(appurl != null)
			url = appurl;
		
		// The base is copied before url gets its path appended, so groupListURL and url share the
		// same host but end in different scripts. Both end in "u_id=" so an encoded login id can
		// be appended directly.
		groupListURL = url;
				
		url = url + "/app/app_img_list.php?u_id=";
		groupListURL = groupListURL + "/app/app_img_group.php?u_id=";
		setContentView(R.layout.activity_list);
		
		setLayout();
		
		Intent intent = getIntent();
				
		// A missing "ID" extra gives 0. The value -1 is set by the phonelist button, and takePhoto
		// and the camera result treat it as "opened from my page".
		layoutNum = intent.getIntExtra("Layout", 0);
		parentName = intent.getStringExtra("Name");
		parentID = intent.getIntExtra("ID", 0);

		showProgressWindow("", getString(R.string.string_waitting));
		// Posting the work 100 ms later lets the layout and the progress window draw first.
		// setChangeLayout then loads data on the UI thread and would otherwise block the first
		// frame.
		hSetPage.postDelayed(rSetPage, 100);
	}
	
	Handler hSetPage = new Handler();
	Runnable rSetPage = new Runnable() {
		
		@Override
		public void run() {
			LinearLayout bottomLay = (LinearLayout)findViewById(R.id.bottomMenu);
			// Picks the data source and the header texts. The phone layout hides the bottom menu,
			// while the my-page layout keeps it, hides the back button and shows the send button
			// instead of the photo button.
			switch(layoutNum){			
			case PHONE_LAYOUT:
				setChangeLayout(R.id.photo_top_list_phone);
				topCenterText.setText(R.string.string_groups);
				topleftText.setText(parentName);
				bottomLay.setVisibility(LinearLayout.GONE);
				// Opaque grey background that marks the active bottom tab; setChangeLayout clears
				// the previous selection back to transparent.
				homeButton.setBackgroundColor(0xff808080);
				break;
			case MYPAGE_LAYOUT:
				setChangeLayout(R.id.photo_top_list_mypage);
				topCenterText.setText(R.string.string_groups);
				topleftText.setText("My Page");
				mypageButton.setBackgroundColor(0xff808080);
				backButton.setVisibility(LinearLayout.GONE);
				doSendbutton.setVisibility(LinearLayout.VISIBLE);
				doPhotobutton.setVisibility(LinearLayout.GONE);
				bottomLay.setVisibility(LinearLayout.VISIBLE);
				break;				
			}			
		}
	};
	
	Handler hClosePopupWindow = new Handler();
	Runnable rClosePopWindow = new Runnable() {
		
		@Override
		public void run() {
			// Confirms closing. OK finishes the activity and then ends the whole process with
			// System.exit(0), and cancel only dismisses the dialog.
			AlertDialog closeDlg = new AlertDialog.Builder(ImageListActivity.this)
					.setTitle(getString(R.string.string_close_program))
					.setMessage(getString(R.string.string_close_program_podosee))
					.setPositiveButton(R.string.string_ok, new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							finish();
							System.exit(0);
						}
					}).setNegativeButton(R.string.string_cancel, new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							dialog.cancel();
							dialog.dismiss();
						}
					}).create();
			closeDlg.show();
		}
	};
	
	/**
	 * Must run after setContentView, since every lookup here goes through findViewById. Bottom
	 * tabs, header buttons and the send button all route to this activity's onClick.
	 */
	public void setLayout() {
		homeButton = (LinearLayout) findViewById(R.id.photo_bottom_home);
		mypageButton = (LinearLayout) findViewById(R.id.photo_bottom_mypage);
		settingbutton = (LinearLayout) findViewById(R.id.photo_bottom_setting);
		homeButton.setOnClickListener(this);
		mypageButton.setOnClickListener(this);
		settingbutton.setOnClickListener(this);
		
		settingLayout = (LinearLayout)findViewById(R.id.settinglayout);
		
		imageListView = (LinearLayout) findViewById(R.id.imageListView);				
		dateImageLayout = (LinearLayout) findViewById(R.id.imageDateList);	
		
		topCenterText = (TextView)findViewById(R.id.toptitle);
		topleftText = (TextView)findViewById(R.id.backTitle);
		doPhotobutton = (ImageView)findViewById(R.id.phonephoto);
		backButton = (LinearLayout)findViewById(R.id.backtop);
		doSendbutton = (ImageView)findViewById(R.id.phonelist);
		doSendbutton.setOnClickListener(this);
		doPhotobutton.setOnClickListener(this);
		backButton.setOnClickListener(this);
		
		mGrid = (GridView)findViewById(R.id.gridView);
		mGrid.setOnScrollListener(this);
		webView = (WebView) findViewById(R.id.sendWebview);
				
		// Used by the success popups in sendMypage. When the last upload succeeded it sets the
		// change-my-page flag, which the ACTIVITY_MYPAGE_TO_LOCAL branch of onActivityResult reads
		// back to reload the my-page groups.
		okListener = new DialogInterface.OnClickListener()
		{
			@Override
			public void onClick(DialogInterface dialog, int which) {
			    if(sendServer)
			    	pref.setChangeMyPage(true);
			}
		};
	}
	
	public void checkScroll() {
		// scrollHeight is the ScrollView's bottom edge, used as the visible height when deciding
		// whether the end of the drawn dates is near.
		int scrollPos = dateImageCase.getScrollY();
		int scrollHeight = dateImageCase.getBottom();
		
		// wait until the scroll position stops changing
		while(true) {
			int curScrollpos = dateImageCase.getScrollY();
			if(curScrollpos == scrollPos)
				break;
			scrollPos = curScrollpos;
		}		
				
		// The end counts as reached within 20 px. For example, with 3000 px drawn and a bottom of
		// 800, any scroll position of 2180 or more qualifies.
		if(scrollPos >= curDateDrawHeight - scrollHeight - 20) {
			dates.getDateList().size();
		}
	}
	
	@Override
	protected void onPause()
	{
		super.onPause();
		
		// WebView cookie syncing runs only while the activity is in the foreground; onResume
		// starts it again.
		CookieSyncManager.getInstance().stopSync();
	}
	
	@Override
	protected void onResume()
	{
		super.onResume();
		CookieSyncManager.getInstance().startSync();
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		switch (keyCode) {
		// Back in the date grid is consumed by returning true, so the activity stays open; every
		// other key, and back from the folder list, takes the default path.
		case KeyEvent.KEYCODE_BACK:
			//날짜별 목록에서는 폴더 목록으로만 돌아간다.
			if(dateImageLayout.getVisibility() == LinearLayout.VISIBLE) {
				closeButton();
				return true;
			}
			break;
		}
		return super.onKeyDown(keyCode, event);
	}

	@Override
	public void onLowMemory() {

		super.onLowMemory();
	}

	/**
	 * Switches the data source by view id. Phone and my-page ids load data and record the
	 * selection, while the settings id only opens SettingActivity and leaves curSelList unchanged.
	 */
	public void setChangeLayout(int id) {
		if (id == curSelList)
			return;
		// The progress window is skipped for settings, because that branch opens another screen
		// instead of loading data here.
		if(id != R.id.photo_bottom_setting)
			showProgressWindow("", getString(R.string.string_waitting));		
		
		// Before any selection curSelList is -1, which matches no view, so the null check stops
		// the old tab's background from being reset.
		LinearLayout back = (LinearLayout) findViewById(curSelList);
		if (back != null && id != R.id.photo_bottom_setting)
			back.setBackgroundColor(Color.TRANSPARENT);
		if (id == R.id.photo_top_list_phone) {
			loadImageData();
			curSelList = id;
		}
		else if (id == R.id.photo_top_list_mypage) {
			convertMyImage(url);
			curSelList = id;
		} else if(id == R.id.photo_bottom_setting) {
			Intent intent = new Intent(this, SettingActivity.class);
			startActivity(intent);
		}
		
		// Runs in every branch, so 100 ms later the screen returns to the folder list and the
		// progress window closes, even after starting settings.
		hShowFolderList.postDelayed(rShowFolderList, 100);
	}

	@Override
	public void onClick(View v) {
		int id = v.getId();
		switch (id) {
		case R.id.photo_bottom_mypage:
			// Tapping the tab of the layout already shown does nothing; otherwise the my-page
			// source is loaded and gotoMypage is called.
			if(layoutNum == MYPAGE_LAYOUT)
				break;
			setChangeLayout(R.id.photo_top_list_mypage);
			gotoMypage();
			break;
		case R.id.photo_top_list_mypage:
			setChangeLayout(id);
			break;
		case R.id.photo_top_list_phone:
			setChangeLayout(id);
			break;
		case R.id.photo_bottom_home:
			if(layoutNum == PHONE_LAYOUT)
				break;
			// Before going home, the date views and loaded image data are dropped and this screen
			// is finished.
			clearDateList(nCurFolderPos);
			listAdapterData.clear();
			gotoHome();
			finish();
			break;
		case R.id.photo_bottom_setting:
			if (curSelList != R.id.photo_bottom_setting) {
				gotoSetting();
				finish();
			}
			break;
		case R.id.photo_main_close:
			closeButton();
			break;
		case R.id.phonephoto:
			takePhoto();
			break;
		case R.id.backtop:
			// Back from the date grid only returns to the folder list, and in my-page mode it also
			// restores the bottom menu and records the folder position marker. Back from the
			// folder list finishes the activity.
			if(dateImageLayout.getVisibility() == LinearLayout.VISIBLE) {
				viewFolderList();
				if(layoutNum == MYPAGE_LAYOUT) {
					pref.setCurrentMyPagePosition(MYPAGE_POSITION_FOLDER);
					LinearLayout bottomLay = (LinearLayout)findViewById(R.id.bottomMenu);
					bottomLay.setVisibility(LinearLayout.VISIBLE);
					backButton.setVisibility(LinearLayout.GONE);
				}
			}
			else {
				clearDateList(nCurFolderPos);
				listAdapterData.clear();
				finish();
			}
			break;
		case R.id.phonelist:
			// Opens a second instance of this activity on the phone gallery with ID -1. Its result
			// arrives as ACTIVITY_MYPAGE_TO_LOCAL, where the my-page list is reloaded only if the
			// change flag was set meanwhile.
			Intent intent = new Intent(this, ImageListActivity.class);
			intent.putExtra("Layout", PHONE_LAYOUT);
			intent.putExtra("Name", "My Page");
			intent.putExtra("ID", -1);
			startActivityForResult(intent, GlobalData.ACTIVITY_MYPAGE_TO_LOCAL);
			break;
		}

	}
	
	/**
	 * Chooses the CameraActivity image type from the current source: 1 for the phone source and 2
	 * for the my-page source. Type 1 is also the fallback when no source is selected.
	 */
	public void takePhoto() {
		Intent intent = new Intent(getApplicationContext(), CameraActivity.class);
		int type = 1;
		
		if(this.curSelList == R.id.photo_top_list_phone) {
			type = 1;
		} else if(this.curSelList == R.id.photo_top_list_mypage) {
			type = 2;
		}
		
		// An instance opened with ID -1 came from my page, so its photos are tagged as type 2 even
		// though it shows phone images.
		if(parentID == -1)
			type = 2;
		
		intent.putExtra("ImageType", type);
		startActivityForResult(intent, GlobalData.ACTIVITY_CAMERA);
	}
	
	public void loadImageData() {
		// Above KITKAT this also starts the system image picker. Its result, handled under
		// PICK_FROM_FILE, leads on to the QR scan and the upload, while the media-store query
		// below still runs.
		if (android.os.Build.VERSION.SDK_INT > android.os.Build.VERSION_CODES.KITKAT) {
		    Intent intent = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
		    startActivityForResult(intent, GlobalData.PICK_FROM_FILE);
		}
		
	    // The column order matters: convertImage reads _ID, DISPLAY_NAME, SIZE, DATE_ADDED and
	    // DATA by position, and ignores MIME_TYPE.
	    String proj[] = 
	    {                   
	        MediaStore.Images.Media._ID,
	        MediaStore.Images.Media.DISPLAY_NAME,
	        MediaStore.Images.Media.SIZE,
	        MediaStore.Images.Media.DATE_ADDED,
	        MediaStore.Images.Media.DATA,
	        MediaStore.Images.Media.MIME_TYPE
	    };
	    
	    // Newest images come first, so each folder and each date group keeps that order.
	    Cursor imageCursor = 
	    MediaStore.Images.Media.query(
	    getContentResolver(),
	    MediaStore.Images.Media.EXTERNAL_CONTENT_URI, 
	    proj,
	    null,
	    MediaStore.Images.ImageColumns.DATE_ADDED + " DESC"
	    );
	    
	    // A null cursor means no query result; then no draw message is posted, and only the later
	    // rShowFolderList closes the progress window.
	    if(imageCursor != null)
	    {
	        convertImage(imageCursor);
	        
	        imageCursor.close();
	    }
	    else
	    {
	    	Log.i("LocalView", "System media store is empty.");
	    }		
	}
	
	/**
	 * The url argument is always replaced by the group-list URL plus the encoded login id. Parsing
	 * runs on the calling thread, and message 2 then draws the groups. Without a connection only a
	 * warning is shown and the old data stays.
	 */
	public void convertMyImage(String url) {
		if(!gf.isConnect(getApplicationContext())) {
			showNetWarning();
		}
		else {
			listAdapterData.clear();
			ImageListParser parser = new ImageListParser();
			url = groupListURL + Uri.encode(pref.getLoginIDData());
			listAdapterData = parser.parseGroupList(url);
			
			Message msg = mHandler.obtainMessage();
			msg.what = 2;
			mHandler.sendMessage(msg);
		}
	}

	public void convertImage(Cursor imageCursor) {
		// The list is cleared first so a reload never appends to stale entries.
		listAdapterData.clear();
		// An empty cursor leaves the list empty and posts no message, so the folder rows are not
		// rebuilt.
		if(imageCursor.moveToFirst())
        {
            do
            {
            	ImageData iData = new ImageData();
                
                int index = 0;
                
                // index advances once per read, so each field takes the next projected column in
                // order.
                iData.fileID = imageCursor.getLong(index++);
                                
                iData.fileName = imageCursor.getString(index++);
                
                iData.imageSize = imageCursor.getLong(index++);

                iData.imageTime = imageCursor.getLong(index++);               
                
                iData.filePath = imageCursor.getString(index++);
               
                listAdapterData.add(iData);
                
            }while(imageCursor.moveToNext());
            
            SystemClock.sleep(100);

            // Message 1 makes SendMessageHandler call drawPhoneGallery, which groups the collected
            // images into folders.
            Message msg = mHandler.obtainMessage();
            msg.what = 1;
            mHandler.sendMessage(msg);
        }
	}

	/**
	 * Takes seconds and multiplies by 1000 for Date. For example, 86400 is one day after the epoch
	 * and formats as 1970.01.02 in UTC, shifted by the device time zone. A formatting failure
	 * returns "".
	 */
	public String parseDate(long time){
		SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy.MM.dd");
		Date date = new Date(time*1000);
		String sdate="";
		try{
			sdate = dateFormat.format(date);
		}
		catch(Exception e){}
		return sdate;
	} 
	
	
	Handler hShowFolderList = new Handler();
	Runnable rShowFolderList = new Runnable() {
		
		@Override
		public void run() {
			// Returns from the date grid, if it is showing, and closes the progress window opened
			// by setChangeLayout.
			viewFolderList();	
			closeProgressWindow();
		}
	};	
	
	/**
	 * Shows an enlarged image in place for non-null data, or hides the overlay and shows the date
	 * layout again for null. It is reached through message 3 of SendMessageHandler.
	 */
	public void drawRealImage(ImageData data) {
		LinearLayout realLay = (LinearLayout)findViewById(R.id.realImagelayout);
		ImageView realImage = (ImageView)findViewById(R.id.realImage);
		
		if(data != null) {
			realLay.setVisibility(ListView.VISIBLE);

			Bitmap bm = null;
			BitmapFactory.Options op = new BitmapFactory.Options();
			// A sample size of 4 decodes at a quarter of the width and height, so a 4000x3000
			// photo becomes 1000x750.
			op.inSampleSize = 4;
			
			// Phone images decode from their file path, and my-page images are streamed from their
			// URL on the calling thread. A failure in either only logs and leaves the bitmap null.
			switch(data.positionType) {
			case ImageData.POSITION_PHONE:
				sendMypage.setVisibility(ImageView.VISIBLE);
				try {
					bm = BitmapFactory.decodeFile(data.filePath, op);
				} catch (Exception e) {
					e.printStackTrace();
				}
				break;
			case ImageData.POSITION_MYPAGE:
				printImage.setVisibility(ImageView.VISIBLE);
				try{				
					URL url = new URL(data.filePath);
					URLConnection connection = url.openConnection();
					InputStream is = connection.getInputStream();
				    
				    bm = BitmapFactory.decodeStream(is, null, op);
				    is.close();
				    
				}catch (Exception e) {
					e.printStackTrace();
				}	    
				break;
			}
			realImage.setImageBitmap(bm);
			realImage.setTag(data);
		}
		else {
			sendMypage.setVisibility(ImageView.GONE);
			printImage.setVisibility(ImageView.GONE);
			dateImageLayout.setVisibility(LinearLayout.VISIBLE);
			realLay.setVisibility(ListView.GONE);
			realImage.setImageBitmap(null);
			realImage.setTag(null);
		}
		System.gc();
	}
	
	public void viewFolderList() {
		// Acts only while the date layout is visible: it restores the header texts for the current
		// layout and swaps back to the folder list.
		if(dateImageLayout != null && dateImageLayout.getVisibility() == LinearLayout.VISIBLE) {
			switch(layoutNum){
			case PHONE_LAYOUT:
				topleftText.setText(parentName);
				topCenterText.setText(R.string.string_groups);
				doSendbutton.setVisibility(LinearLayout.GONE);
				doPhotobutton.setVisibility(LinearLayout.VISIBLE);
				break;
			case MYPAGE_LAYOUT:
				topCenterText.setText(R.string.string_groups);
				doSendbutton.setVisibility(LinearLayout.VISIBLE);
				doPhotobutton.setVisibility(LinearLayout.GONE);
				backButton.setVisibility(LinearLayout.GONE);
				break;
			}
			imageListView.setVisibility(ListView.VISIBLE);
			dateImageLayout.setVisibility(LinearLayout.GONE);
		}
	}
	
	/**
	 * Builds the date grid for folder position index. Phone mode groups that folder's images by
	 * date. My-page mode stores the index through pref and fetches the user's full photo list
	 * again from the server on the calling thread.
	 */
	public void drawDateList(int index) {
		imageListView.setVisibility(ListView.GONE);
		
		LinearLayout bottomLay = (LinearLayout)findViewById(R.id.bottomMenu);
		
		switch(layoutNum){
		case PHONE_LAYOUT:
			topleftText.setText(R.string.string_group);
			topCenterText.setText(R.string.string_photo_list);
			doPhotobutton.setVisibility(LinearLayout.GONE);
			dates = new ImageByDate(folderImageData.getFolderInfo(index).getImageList());
			break;
		case MYPAGE_LAYOUT:
			topCenterText.setText(R.string.string_photo_list);
			doPhotobutton.setVisibility(LinearLayout.GONE);
			pref.setCurrentMyPagePosition(index);
			bottomLay.setVisibility(LinearLayout.GONE);
			backButton.setVisibility(LinearLayout.VISIBLE);
			
			ImageListParser parser = new ImageListParser();
			
			String url = this.url + Uri.encode(pref.getLoginIDData());
			ArrayList<ImageData> folderData = parser.parsePhotoList(url);
			
			dates = new ImageByDate(folderData);			
			break;
		}
		
		// A date-drawing task still running for the previous folder is cancelled before the shared
		// lists are replaced.
		if(imageDrawTask != null)
			imageDrawTask.cancel(true);

		// AppsAdapter and LoadThumbnailTask both read drawImageDataList, so it must be set before
		// the new adapter is attached.
		drawImageDataList = dates.getImageDateList();
		drawImageDateInfoList = dates.getImageDateList();
		
		mAdapter = new AppsAdapter();
		mGrid.setAdapter(mAdapter);
		
		// Both caches are rebuilt because they are keyed by grid position. Keeping them would show
		// the previous folder's thumbnails at the same positions.
		if(mThumbnails != null)
			mThumbnails.clear();
		mThumbnails = new HashMap<Integer, SoftReference<ImageView>>();
		
		if(mThumbnailImages != null)
			mThumbnailImages.clear();
		mThumbnailImages = Collections.synchronizedMap(new HashMap<Integer, SoftReference<Bitmap>>());
		
		SystemClock.sleep(100);		
		dateImageLayout.setVisibility(LinearLayout.VISIBLE);
		
		closeProgressWindow();
	}

	
	public void clearDateList(int index) {
		
		// All date views are removed first; the id lookups that follow then only reach views still
		// attached under this layout.
		dateImageLayout.removeAllViews();
		
		// An index of -1 means no folder was opened, so only the view removal and the collections
		// run.
		if(index != -1) {
			// The lookup id DATE_ID * i + n combines the date group i and the image n within it.
			ImageByDate dates = new ImageByDate(folderImageData.getFolderInfo(index).getImageList());
			for(int i = 0; i < dates.getDateList().size(); i++){
				for(int n = 0; n < dates.getDateList().get(i).getImageList().size(); n++) {
					ImageView iv = (ImageView)dateImageLayout.findViewById((DATE_ID * i) + n);				
					if(iv != null) {
						iv.setImageBitmap(null);
					}
				}
			}
		}
		
		System.gc();
		System.gc();
		System.gc();
	}
	
	/**
	 * Turns the flat media-store list into folders through ImagebyFolder and rebuilds the folder
	 * rows, then closes the progress window.
	 */
	public void drawPhoneGallery() {
		if(listAdapter != null){
			listAdapter = null;
			System.gc();
		}
		
		folderImageData = new ImagebyFolder(listAdapterData);
		drawFolderlist();
				
		closeProgressWindow();
	}
	
	/**
	 * Each server group row becomes one folder. The row's name is the folder name, its thumb path
	 * the thumbnail, and its imageSize the image count.
	 */
	public void drawMyPageGallery() {
		if(listAdapter != null){
			listAdapter = null;
			System.gc();
		}
		
		folderImageData = new ImagebyFolder();
		
		for(int i = 0; i < listAdapterData.size(); i++){
			ImageData d = listAdapterData.get(i);
			// An empty name falls back to the printed-photo label with a leading "/", so
			// drawFolderlist's text after the last slash still shows the label.
			String name = d.fileName;
			
			if(name == null || name.length() == 0)
				name = "/" + getString(R.string.string_printed_photo);
			
			FolderImageData data = new FolderImageData(name);
			data.thumbPath = d.fileThumbPath;
			data.nCount = (int)d.imageSize;
			folderImageData.addFolderdata(data);
		}
		
		// With no groups at all, a single placeholder folder under the printed-photo label is used
		// instead.
		if(listAdapterData == null || listAdapterData.size() == 0) {
			folderImageData = new ImagebyFolder("/" + getString(R.string.string_printed_photo), null);
			listAdapter = new ImageListViewAdapter(this, folderImageData.getFolderList(), realImageChangerListener);			
		}

		drawFolderlist();		
		closeProgressWindow();
	}
	
	/**
	 * Rebuilds the folder list by hand, one RelativeLayout row per folder. A thumbnail sits on the
	 * left, the name and count in the middle and an arrow on the right, with a 1 dip line between
	 * rows.
	 */
	public void drawFolderlist() {
		imageListView.removeAllViews();

		int size100 = GlobalData.convertDipToPixels(this, 100);
		int size90 = GlobalData.convertDipToPixels(this, 90);
		int size80 = GlobalData.convertDipToPixels(this, 80);
		int size30 = GlobalData.convertDipToPixels(this, 30);
		int size20 = GlobalData.convertDipToPixels(this, 20);
		int size10 = GlobalData.convertDipToPixels(this, 10);
		int size5 = GlobalData.convertDipToPixels(this, 5);
		int size1 = GlobalData.convertDipToPixels(this, 1);
		
		
		RelativeLayout.LayoutParams par = new RelativeLayout.LayoutParams(
				LayoutParams.MATCH_PARENT, size90);
		
		RelativeLayout.LayoutParams linepar = new RelativeLayout.LayoutParams(
				LayoutParams.MATCH_PARENT, size1);
		
		RelativeLayout.LayoutParams leftImage = new RelativeLayout.LayoutParams(
				size100, size80);

		RelativeLayout.LayoutParams rightImage = new RelativeLayout.LayoutParams(
				size20, size20);
		
		RelativeLayout.LayoutParams rightImageCase = new RelativeLayout.LayoutParams(
				LayoutParams.WRAP_CONTENT, LayoutParams.MATCH_PARENT);
		rightImageCase.addRule(RelativeLayout.ALIGN_PARENT_RIGHT, RelativeLayout.TRUE);
		
		RelativeLayout.LayoutParams centerCase = new RelativeLayout.LayoutParams(
				LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
		
		RelativeLayout.LayoutParams centerGap = new RelativeLayout.LayoutParams(
				LayoutParams.MATCH_PARENT, size20 + size5);

		Bitmap bm = null;
		// Each row's view id is its folder index, so the click handler sends that index to message
		// 4 unchanged.
		for (int i = 0; i < folderImageData.getFolderList().size(); i++) {
			RelativeLayout folder = new RelativeLayout(this);
			folder.setId(i);
			folder.setPadding(size5 + size20, size5, size5 + size10, size5);
			folder.setLayoutParams(par);
			folder.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					// The message is delayed 50 ms so the progress window can appear before
					// drawDateList blocks the UI thread.
					int id = v.getId();
					
					// folders without any image carry the id -1
					if(id == -1)
					{
						showPopWindow(getString(R.string.string_no_image));
						return;
					}
					showProgressWindow(null, getString(R.string.string_waitting));
					

					Message msg = mHandler.obtainMessage();
					msg.what = 4;
					msg.arg1 = id;
					mHandler.sendMessageDelayed(msg, 50);
				}
			});
			
			
			ImageView image = new ImageView(this);
			image.setLayoutParams(leftImage);
			image.setScaleType(ScaleType.CENTER_CROP);
			
			folder.addView(image);
			
			LinearLayout nextImageCase = new LinearLayout(this);
			nextImageCase.setLayoutParams(rightImageCase);
			nextImageCase.setPadding(0, size30, 0, 0);
			folder.addView(nextImageCase);
				
			
			LinearLayout textCase = new LinearLayout(this);
			textCase.setLayoutParams(centerCase);
			// The text column is padded 130 dip on the left so it starts after the 100 dip
			// thumbnail, and half the thumbnail width on the right to leave room for the arrow.
			textCase.setPadding(size100 + size30, 0 , size100 / 2, 0);
			textCase.setGravity(Gravity.CENTER_VERTICAL);
			textCase.setOrientation(LinearLayout.VERTICAL);
			folder.addView(textCase);
			
			String sName = "";
			// Only the part after the last slash is shown: a folder "/a/Camera" shows "Camera",
			// and a name with no slash shows nothing.
			int pos = folderImageData.getFolderInfo(i).getFolderName().lastIndexOf("/");
			if(pos >= 0)
				sName = folderImageData.getFolderInfo(i).getFolderName().substring(pos + 1);
			
			TextView folderName = new TextView(this);
			folderName.setText(sName);
			folderName.setTextColor(Color.BLACK);
			folderName.setTextSize(17);
			folderName.setEllipsize(TextUtils.TruncateAt.END);
			folderName.setMaxLines(1);
			textCase.addView(folderName);
			
			LinearLayout gap = new LinearLayout(this);
			gap.setLayoutParams(centerGap);
			textCase.addView(gap);
			
			TextView folderInfo = new TextView(this);
			folderInfo.setText(getString(R.string.string_totals) + folderImageData.getFolderInfo(i).nCount + getString(R.string.string_papers));
			folderInfo.setTextColor(Color.BLACK);
			folderInfo.setTextSize(17);
			folderInfo.setEllipsize(TextUtils.TruncateAt.END);
			folderInfo.setMaxLines(1);
			textCase.addView(folderInfo);
			
			ImageView nextImage = new ImageView(this);
			nextImage.setLayoutParams(rightImage);
			nextImage.setScaleType(ScaleType.FIT_CENTER);
			nextImage.setImageResource(R.drawable.next02);
			nextImageCase.addView(nextImage);
			
			// The thumbnail source is tried in order: a media-store micro thumbnail when imageID
			// is non-zero, then a cached download of thumbPath, then a decode of ImagePath. If
			// none is available the app icon is shown and the row id is set to -1.
			if(folderImageData.getFolderInfo(i).imageID != 0) {
				if(image != null)
					bm = MediaStore.Images.Thumbnails.getThumbnail(getContentResolver(), folderImageData.getFolderInfo(i).imageID, MediaStore.Images.Thumbnails.MICRO_KIND, null);
			} else {
				if(folderImageData.getFolderInfo(i).thumbPath != null && folderImageData.getFolderInfo(i).thumbPath.length() != 0) {
					try {
						// getBitmap4URL first looks for a copy under the hidden userimage folder
						// and downloads into it only when none exists.
						bm = getBitmap4URL(folderImageData.getFolderInfo(i).thumbPath);
					} catch(Exception e) {
						Log.e("aa", e.getMessage());
					}
				} else {
					if(folderImageData.getFolderInfo(i).ImagePath != null && folderImageData.getFolderInfo(i).ImagePath.length() > 0) {
						BitmapFactory.Options opt = new BitmapFactory.Options();
						opt.inDensity = 8;
						bm = BitmapFactory.decodeFile(folderImageData.getFolderInfo(i).ImagePath, opt);
					} else {
						bm = BitmapFactory.decodeResource(this.getResources(), R.drawable.podoseeicon76);
						// The id -1 makes the row's click handler show the no-image popup instead
						// of opening a date grid.
						folder.setId(-1);
						Log.i("aa", "Data : " + folderImageData.getFolderInfo(i).imageID);
					}
				}
			}
			
			image.setImageBitmap(bm);
			imageListView.addView(folder);
			
			// Separators go between rows only, so n folders get n - 1 lines.
			if(i != folderImageData.getFolderList().size() - 1) {
				LinearLayout liner = new LinearLayout(this);
				liner.setLayoutParams(linepar);
				liner.setBackgroundColor(Color.BLACK);
				imageListView.addView(liner);
			}
		}
		imageListView.invalidate();
	}

	/**
	 * Hides the date grid and shows the folder list again, but only when the date grid is visible;
	 * otherwise nothing changes.
	 */
	public void closeButton() {
		if(dateImageLayout.getVisibility() == LinearLayout.VISIBLE) {
			imageListView.setVisibility(ListView.VISIBLE);
			dateImageLayout.setVisibility(LinearLayout.GONE);
		} 		
	}

	/**
	 * Opens the QR camera under the ACTIVITY_CAMERA request code, so its result goes through the
	 * camera branch of onActivityResult.
	 */
	public void cameraImage() {
		Intent intent = new Intent(getApplicationContext(),
				QRCameraActivity.class);
		startActivityForResult(intent, GlobalData.ACTIVITY_CAMERA);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		
		if(requestCode == GlobalData.ACTIVITY_QRCAMERA) {
			if(resultCode == RESULT_OK) {
				int nPos;
				int nEndPos;
				String qrCode = "";
				String lang = "";
				String urlData = data.getStringExtra("QRCode");
				
				// For a scan whose query holds robot_id=R7&lang=en, the slice starts 9 characters
				// after the match, the length of "robot_id=", and ends at the next "&", giving R7.
				// A key found at index 0, or not at all, leaves the value empty.
				nPos = urlData.indexOf("robot_id=");
				if(nPos > 0) {
					nEndPos = urlData.indexOf("&", nPos);
					if(nEndPos < 0) nEndPos = urlData.length();
					qrCode = urlData.substring(nPos + 9, nEndPos);
				}				
					
				// Same slicing with the 5-character "lang=" prefix, so the example gives en; with
				// no "&" after it the value runs to the end.
				nPos = urlData.indexOf("lang=");
				if(nPos > 0) {
					nEndPos = urlData.indexOf("&", nPos);
					if(nEndPos < 0) nEndPos = urlData.length();
					lang = urlData.substring(nPos + 5, nEndPos);
				}
				checkStationLang = lang;
				checkStationQrcode = qrCode;
				
				// The server part is the text between "://" and the next "/". Without "://"
				// indexOf gives -1, so slicing starts at index 2.
				nPos = urlData.indexOf("://") + 3;
				nEndPos	= urlData.indexOf("/", nPos);
				if(nEndPos < 0) nEndPos = urlData.length();
				checkStationServer = urlData.substring(nPos, nEndPos);
				showProgressWindow(null, getString(R.string.string_waitting));
				// checkStation runs 500 ms later on this thread, after the progress window has
				// been shown.
				hCheckStation.postDelayed(rCheckStation, 500);
			}
		} else if(requestCode == GlobalData.ACTIVITY_CAMERA) {
			if(resultCode == RESULT_OK) {
				// In an instance opened from my page (ID -1) a new photo only marks my page as
				// changed. Otherwise the folder list is reloaded from the current source.
				if(this.curSelList == R.id.photo_top_list_phone) {
					if(parentID == -1)
						pref.setChangeMyPage(true);
					else {
						viewFolderList();
						loadImageData();
					}
				} else if(this.curSelList == R.id.photo_top_list_mypage) {
					viewFolderList();
					convertMyImage(url);
				}
			}
		} else if(requestCode == GlobalData.ACTIVITY_MYPAGE_TO_LOCAL) {
			// The flag is cleared before reloading, so the my-page list reloads once per change.
			if(pref.getChangeMyPage()) {
				pref.setChangeMyPage(false);
				viewFolderList();
				convertMyImage(url);
			}
		} else if(requestCode == 3) {
			if(resultCode == RESULT_OK) {			
				// A RESULT_OK from RealImageActivity carries the deleted image, which is removed
				// from the open folder before that folder's date grid is rebuilt.
				ImageData imageData = data.getParcelableExtra("RealImageInfo");
				folderImageData.getFolderInfo(nCurFolderPos).deleteImage(imageData);
				drawDateList(nCurFolderPos);	
			}
		} else if(requestCode == GlobalData.PICK_FROM_FILE) {
			if(resultCode == RESULT_OK) {
				// The picked image's file path is resolved through the DATA column and kept in
				// imagePath. sendMypage uploads that file after the QR scan started next.
				Uri selectedImage = data.getData();
				String[] filePathColumn = { MediaStore.Images.Media.DATA };
				Cursor cursor = getContentResolver().query(selectedImage, filePathColumn, null, null, null);
				cursor.moveToFirst();
				 int columnIndex = cursor.getColumnIndex(filePathColumn[0]);
	             imagePath = cursor.getString(columnIndex);
	             cursor.close();
	             
	             Intent intent = new Intent(getApplicationContext(), QRCameraActivity.class);
	             startActivityForResult(intent, GlobalData.ACTIVITY_QRCAMERA);
			}
		}
	}
	//loading more page
	public int loadDateDataPos = 0;
	/**
	 * Number of date groups DateImageDrawTask draws per run, starting at loadDateDataPos.
	 */
	public int gapDateCount = 7;
	
	Handler hNextButton = new Handler();
	Runnable rRemoveNextButton = new Runnable() {
		
		@Override
		public void run() {
			// Posted through hNextButton because the remove and insert calls come from
			// DateImageDrawTask's background thread, and views may only change on the UI thread.
			dateImageLayout.removeView(nextDayDraw);
		}
	};
	Runnable rInsertNextButton = new Runnable() {
		
		@Override
		public void run() {
			// The more-dates button is added back only while undrawn date groups remain.
			if(loadDateDataPos < curImageDate.getDateList().size())
				dateImageLayout.addView(nextDayDraw);
		}
	};
	public void removeNextButton() {
		hNextButton.post(rRemoveNextButton);
	}
	
	public void insertNextButton() {
		hNextButton.post(rInsertNextButton);
	}
	
	Button nextDayDraw;
	
	public ImageByDate curImageDate = null;
	public int curImageDateDrawPos = -1;
	public boolean isDrawing = false;
	/**
	 * Runs on a background thread. It waits until the previous date group has finished, then
	 * claims isDrawing and builds group i from its first image.
	 */
	public void addDrawDateImage(ImageByDate dates, int i) {
		while(this.isDrawing) {
			SystemClock.sleep(100);
		}
		
		this.isDrawing = true;
		curImageDate = dates;
		curImageDateDrawPos = i;
		curDrawImagePos = 0;
		
		makeImageCase(curImageDate.getDateList().get(curImageDateDrawPos));
	}
	
	Handler hRefreshDate = new Handler();
	Runnable rRefreshDate = new Runnable() {
		
		@Override
		public void run() {
			dateImageLayout.invalidate();
		}
	};
	
	public boolean dateNameDrawing = false;
	public boolean cutDrawing = false;
	public int curDrawImagePos = 0;
	public ArrayList<ImageData> drawImageList;
	public int intervalImageCount = 15;
	/**
	 * Posts the date title to the UI thread and spins until it is drawn. It then posts the images
	 * in chunks of intervalImageCount and waits for the last chunk before clearing isDrawing.
	 */
	public void makeImageCase(ImageByDate.DateImageData dateData) {
		this.listSize = dateData.getImageList().size();
		this.dateName = dateData.getDateName();
		this.dateNameDrawing = true;
		
		hCutDraw.post(rTitleDraw);
		
		while(this.dateNameDrawing) {
			SystemClock.sleep(50);
		}
		this.drawImageList = dateData.getImageList();
				
		// For 40 images j takes 0, 15 and 30, giving chunks 0–14, 15–29 and 30–39, because
		// loadView stops at the list size.
		for(int j = 0; j < this.listSize; j += intervalImageCount) {
			cutDrawing();
		}
		
		// This extra call posts one more chunk after the loop. For 40 images it starts at 45 and
		// draws nothing; when the size is a multiple of 15, such as 30, the loop has already
		// covered every image.
		cutDrawing();
		
		// Waiting here keeps isDrawing set until the final chunk is on screen, so the next date
		// group cannot start early.
		while(cutDrawing) {
			SystemClock.sleep(50);
		}
		
		this.isDrawing = false;
	}
	Handler hCutDraw = new Handler();
	Runnable rTitleDraw = new Runnable() {
		
		@Override
		public void run() {
			makeDateTitle(dateName, listSize);
			// Clearing the flag releases the background thread spinning in makeImageCase.
			dateNameDrawing = false;
		}
	};
	
	Runnable rCutDraw = new Runnable() {
		
		@Override
		public void run() {
			// Draws the next chunk, then advances the shared start so the next posted chunk
			// continues from there.
			loadView(drawImageList, curDrawImagePos, curDrawImagePos + intervalImageCount);				
			curDrawImagePos += intervalImageCount;
			dateImageLayout.invalidate();
			cutDrawing = false;
		}
	};
	
	/**
	 * Handshake with rCutDraw: the background thread waits for the previous chunk, sets the flag
	 * and posts, and the UI runnable clears the flag when done. So at most one chunk is pending at
	 * a time.
	 */
	public void cutDrawing() {
		while(cutDrawing)
			SystemClock.sleep(100);
		
		cutDrawing = true;
		hCutDraw.post(rCutDraw);
	}
	
	public void makeDateTitle(String strDate, int size) {
		LinearLayout linearTime = new LinearLayout(this);
		LinearLayout.LayoutParams par = new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.MATCH_PARENT,
				LinearLayout.LayoutParams.WRAP_CONTENT);
		linearTime.setLayoutParams(par);
		linearTime.setBackgroundColor(0xffdddddd);
		
		TextView gapTemp = new TextView(this);
		gapTemp.setText(" ");
		gapTemp.setTextSize(5);
		gapTemp.setBackgroundColor(0xffdddddd);
		linearTime.addView(gapTemp);
		
		TextView title = new TextView(this);
		title.setPadding(30, 0, 20, 0);
		// The date must split on dots into at least three parts, as in the "yyyy.MM.dd" form that
		// parseDate produces; fewer parts throw at the index reads.
		String[] datesinfo = strDate.split("[.]");
		title.setText(datesinfo[0] + "." + datesinfo[1] + "." + datesinfo[2] + " -  [ " + size + " " + getString(R.string.string_papers) + " ]");
		title.setBackgroundColor(0xffdddddd);
		linearTime.addView(title);
		
		TextView gapTemp2 = new TextView(this);
		gapTemp2.setText(" ");
		gapTemp2.setTextSize(5);
		gapTemp2.setBackgroundColor(0xffdddddd);
		linearTime.addView(gapTemp2);
		
		dateImageLayout.addView(linearTime);
		float dp = gapTemp2.getBottom();
		curDateDrawHeight += dp;
	}
	
	/**
	 * Adds image views for positions start up to end, with end -1 meaning the whole list, to the
	 * date layout in rows of three. Thumbnails load on the calling thread.
	 */
	public void loadView(ArrayList<ImageData> imageList, int start, int end) {
		ImageView iv;
		LinearLayout rowLay = null;

		int nWidth = pref.getDisplayWidth();

		// Cell size comes from the display width less 20 px, divided by 3, with a 4:3 height. A
		// 1080 px display gives 353x264 cells.
		nWidth = (nWidth - 20) / 3;
		int nHeight = (nWidth * 3) / 4;

		LinearLayout.LayoutParams par = new LinearLayout.LayoutParams(
				nWidth, nHeight);
		int nSpace = 5;
		ImageData imageData;
		
		if(end == -1)
			end = imageList.size();
		
		for (int i = start; i < end && i < imageList.size(); i++) {
			imageData = imageList.get(i);

			// Rows open on absolute indexes divisible by 3. Because chunks are 15 long, every
			// chunk starts a fresh row, and each row adds 264 + 10 + 10 = 284 px to
			// curDateDrawHeight in the example above.
			if (i % 3 == 0) {
				rowLay = new LinearLayout(this);
				rowLay.setPadding(nSpace, 10, nSpace, 10);
				dateImageLayout.addView(rowLay);
				curDateDrawHeight += nHeight + (nSpace * 2) + 10;
			}

			iv = new ImageView(this);
			iv.setLayoutParams(par);

			// find the thumb image
			Bitmap bm = null;
			// The tag holds the whole list, so the click handler can pass it on together with the
			// index decoded from the id.
			iv.setTag(imageList);
			iv.setId((DATE_ID + i));
			iv.setPadding(nSpace, 0, nSpace, 0);
			iv.setScaleType(ScaleType.FIT_XY);

			iv.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					if (realImageChangerListener != null) {
						int index = v.getId() % DATE_ID;
						realImageChangerListener.OnChangeRealImage(
								(ArrayList<ImageData>) v.getTag(), index);
					}
				}
			});	
			
			if (imageData != null) {
			switch (imageData.positionType) {
			case ImageData.POSITION_PHONE:				

				// Phone images use the media store's micro thumbnail. My-page images are fetched
				// from fileThumbPath, and a failed fetch leaves the cell empty.
				bm = MediaStore.Images.Thumbnails.getThumbnail(getContentResolver(), imageData.fileID, MediaStore.Images.Thumbnails.MICRO_KIND, null);

				break;
			case ImageData.POSITION_MYPAGE:
				try {
					URL url = new URL(imageData.fileThumbPath);
					URLConnection connection = url.openConnection();
					InputStream is = connection.getInputStream();
					bm = BitmapFactory.decodeStream(is);
					is.close();
				} catch (Exception e) {

				}
				break;
			}
			iv.setImageBitmap(bm);	
			}
			
			if (rowLay != null) {
				rowLay.addView(iv);
			}
		}
	}	

	/**
	 * Registers the view before starting the task, because onThumbnailLoaded finds the view by the
	 * same position. An exception from starting the task is ignored and leaves the cell grey.
	 */
	private void loadThumbnail(ImageView iv, int position) {
		mThumbnails.put(position, new SoftReference<ImageView>(iv));

		try {
			new LoadThumbnailTask().execute(position);
		} catch (Exception e) {

		}
		
	}

	/**
	 * The bitmap is applied only while the soft reference still holds the view and decoding
	 * produced something.
	 */
	public void onThumbnailLoaded(int position, Bitmap bm, LoadThumbnailTask t) {
		if (mThumbnails.get(position).get() != null && bm != null) {
			mThumbnails.get(position).get().setImageBitmap(bm);
		}
		t.cancel(true);
	}
	
	
	/**
	 * Each run draws the next batch of dates from the field dates, not from the parameter, which
	 * only needs to be non-empty. With 10 dates, the first run draws 0–6 and the second draws 7–9,
	 * after which no more-dates button is added.
	 */
	public class DateImageDrawTask extends AsyncTask<ImageByDate, Integer, String> {
		@Override
		protected void onPreExecute() {
			super.onPreExecute();
		}

		@Override
		protected String doInBackground(ImageByDate... params) {			
			// runningTask is true only while a batch is being drawn.
			runningTask = true;
			if(params.length > 0) {
				removeNextButton();
				
				for(int i = loadDateDataPos; i < loadDateDataPos + gapDateCount && i < dates.getDateList().size(); i++) {
					addDrawDateImage(dates, i);
				}
				// The position advances by the full batch size even when fewer dates remained, so
				// 10 dates end with loadDateDataPos at 14.
				loadDateDataPos += gapDateCount;
				insertNextButton();
			}
						
			runningTask = false;
			return null;
		}

		@Override
		protected void onPostExecute(String result) {
			super.onPostExecute(result);
		}

		@Override
		protected void onCancelled() {
			super.onCancelled();
		}
	}
	
	boolean runningTask = false;
	boolean isPause = false;
	public class LoadThumbnailTask extends AsyncTask<Integer, Void, Bitmap> {
		/**
		 * Kept so onPostExecute knows which grid position the result belongs to.
		 */
		private int position;
		@Override
		protected Bitmap doInBackground(Integer... params) {
			Bitmap bitmap = null;
			Bitmap bitmapOrg = null;
			try {
				position = params[0];

				ImageData imageData = drawImageDataList.get(position);
				if (imageData != null) {
					switch (imageData.positionType) {
					case ImageData.POSITION_PHONE:
						// A media-store id gives the micro thumbnail; otherwise the full file is
						// decoded from filePath.
						if (imageData.fileID != 0) {
							bitmapOrg = MediaStore.Images.Thumbnails
									.getThumbnail(getContentResolver(),
											imageData.fileID,
											MediaStore.Images.Thumbnails.MICRO_KIND,
											null);
						} else {
							
							BitmapFactory.Options opt = new BitmapFactory.Options();
							opt.inDensity = 8;
							bitmapOrg = BitmapFactory.decodeFile(imageData.filePath, opt);
							
						}
						

						break;
					case ImageData.POSITION_MYPAGE:
						try {
						bitmapOrg = getBitmap4URL(imageData.fileThumbPath);
						} catch (Exception e) {

						}
						break;
					}
					
					// A null source bitmap throws here, and the catch below then turns the result
					// into null.
					int width = bitmapOrg.getWidth();
					int height = bitmapOrg.getHeight();
					int newWidth = 0;
					int newHeight = 0;
					newWidth = pref.getDisplayWidth();
					newWidth = (newWidth - 20) / 3;
					newHeight = (newWidth * 3) / 4;
					float scaleWidth = ((float) newWidth) / width;
					// The two postScale calls multiply to newHeight / height, so the image is
					// scaled evenly until its height matches the cell. A 96x96 thumbnail on a 1080
					// px display scales by 3.677 × 0.748 ≈ 2.75, giving 264x264.
					float scaleHeight = ((float) newHeight) / ( scaleWidth * height) ;

					// CREATE A MATRIX FOR THE MANIPULATION
					Matrix matrix = new Matrix();
					// RESIZE THE BIT MAP
					matrix.postScale(scaleWidth, scaleWidth);
					matrix.postScale(scaleHeight, scaleHeight);
					// "RECREATE" THE NEW BITMAP
					bitmap = Bitmap.createBitmap(
							bitmapOrg, 0, 0, width, height, matrix, true);
					
					// Cached before returning so getView can reuse the bitmap when the cell is
					// rebuilt after scrolling.
					mThumbnailImages.put(position,
							new SoftReference<Bitmap>(bitmap));		
					System.gc();
				}
			} catch (Exception e) {
				bitmap = null;
			}

			return bitmap;
		}

		@Override
		protected void onPostExecute(Bitmap bm) {
			onThumbnailLoaded(position, bm, this);
		}
	}
	
	/**
	 * Maps a URL to a cache file named after its last path segment, so ".../b/pic.jpg" becomes the
	 * userimage folder plus "pic.jpg". Two URLs ending in the same name share one file.
	 */
	public String getLocalFilePath(String url) {                               
        String[] split = url.split("[/]");
        String path = Environment.getExternalStorageDirectory().getAbsolutePath();
        path += "/.podosee/userimage/";
        path += split[split.length - 1];          
         
        return path;
    }
     
    public Bitmap checkLocalFile(String url){
    	Bitmap bitmap = null;
        String localPath = getLocalFilePath(url);
        File file = new File(localPath);                       
        // Decodes the cached copy when it exists; otherwise returns null so getBitmap4URL
        // downloads it.
        if(file.exists()) bitmap = BitmapFactory.decodeFile(localPath);     
        return bitmap;
    }
     
    public Bitmap getBitmap4URL(String url){                   
        // Returns the cached copy when present. Otherwise it streams the URL into the cache file
        // in 1 KB blocks on the calling thread, then decodes that file.
        Bitmap bitmap = checkLocalFile(url);
        
        try {                   
            if(bitmap==null){      
                URL urls = new URL(url);            
                String localfile = getLocalFilePath(url);           
                File file = new File(Environment.getExternalStorageDirectory().getAbsolutePath() + "/.podosee/userimage/");                   
                // Creates the cache folder, with any missing parents, before the file is opened
                // for writing.
                file.mkdirs();
                 
                InputStream is = urls.openConnection().getInputStream();
                OutputStream os = new FileOutputStream(new File(localfile));
                         
                byte[] buffer = new byte[1024];    
                int length ;
                while((length = is.read(buffer)) > 0){   
                    os.write(buffer, 0, length);          
                }            
                 
                is.close();
                os.close();
             
                bitmap = BitmapFactory.decodeFile(localfile);
            }
            
        } catch (Exception e) {
            Log.e("", e.toString());
            //받다가 실패한 캐시 파일은 남기지 않는다.
            new File(getLocalFilePath(url)).delete();
        }
         
        return bitmap;
    }
    
	public void OnChangeRealImage(ArrayList<ImageData> datas, int index) {
		Intent intent = new Intent(getApplicationContext(), RealImageActivity.class);
		// Unlike the listener version, this one sends only the position and the partner ID, not
		// the list itself. Its result comes back as code 3.
		intent.putExtra("RealImagePosition", index);
		intent.putExtra("PartnerID", parentID);
		startActivityForResult(intent, 3);
	}
	
	public class RealImageChangeListener implements IRealImageChangeListener {

		/**
		 * Opens a single image; a RESULT_OK under code 3 returns the deleted image to
		 * onActivityResult.
		 */
		@Override
		public void OnChangeRealImage(ImageData data) {
			Intent intent = new Intent(getApplicationContext(), RealImageActivity.class);
			intent.putExtra("RealImageInfo",data);
			startActivityForResult(intent, 3);
		}

		/**
		 * Opens an image inside a list with its position and partner ID, under the same result
		 * code 3.
		 */
		@Override
		public void OnChangeRealImage(ArrayList<ImageData> datas, int index) {
			Intent intent = new Intent(getApplicationContext(), RealImageActivity.class);
			intent.putExtra("RealImageInfos", datas);
			intent.putExtra("RealImagePosition", index);
			intent.putExtra("PartnerID", parentID);
			startActivityForResult(intent, 3);
		}

	}
	
	/**
	 * Created as a field on the UI thread, so every message runs there. what 1 and 2 draw the
	 * phone and my-page folders, 3 the enlarged image, and 4 the date grid of folder arg1.
	 */
	class SendMessageHandler extends Handler {
		public SendMessageHandler () {

		}

		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			switch (msg.what) {
			case 1:
				drawPhoneGallery();				
				break;
			case 2:
				drawMyPageGallery();				
				break;
			case 3:
				ImageData data = (ImageData)msg.obj;
				drawRealImage(data);
				break;
			case 4:
				int index = msg.arg1;
				nCurFolderPos = index;
				drawDateList(index);
				break;
			}
		}

	
	}

	SendMessageHandler mHandler = new SendMessageHandler();
	/**
	 * True while the grid is being scrolled, so getView skips thumbnail loading until scrolling
	 * stops.
	 */
	public boolean mBusy = false;
	public ArrayList<ImageData> drawImageDateInfoList = new ArrayList<ImageData>();
	/**
	 * Filled by the PICK_FROM_FILE result and read by sendMypage as the file to upload.
	 */
	public String imagePath = "";
	/**
	 * Records whether the last upload returned code 0; okListener uses it to decide whether to
	 * flag my page as changed.
	 */
	public boolean sendServer = false;
	public AppsAdapter mAdapter;
	@Override
	public void onScrollStateChanged(AbsListView view, int scrollState) {
		switch (scrollState) {
        case AbsListView.OnScrollListener.SCROLL_STATE_IDLE:
                mBusy = false;
                // When scrolling stops, redrawing the grid lets getView start loads for the cells
                // now visible.
                mAdapter.notifyDataSetChanged();
                break;

        case AbsListView.OnScrollListener.SCROLL_STATE_TOUCH_SCROLL:
                mBusy = true;
                break;

        case AbsListView.OnScrollListener.SCROLL_STATE_FLING:
                mBusy = true;
                break;

        default:
                break;
		}
	}

	@Override
	public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
		
	}
	
	public class AppsAdapter extends BaseAdapter {
		ArrayList<ImageData> imageDatas;
		public int nWidth = 0;
		public int nHeight = 0;
		public AbsListView.LayoutParams par = null;
		
		public int curDateInfo = 0;
		public int curDateDrawImageCount = 0;
		
		/**
		 * Uses the same cell size as loadView: (display width − 20) / 3 wide with a 4:3 height.
		 */
		public AppsAdapter() {
			nWidth = pref.getDisplayWidth();
			nWidth -= 20;
			nWidth /= 3;
			nHeight = (nWidth * 3) / 4;
			par = new AbsListView.LayoutParams(nWidth, nHeight);
			curDateInfo = 0;
		}

		@Override
		public final int getCount() {
			return drawImageDataList.size();
		}

		@Override
		public final Object getItem(int position) {
			return drawImageDataList.get(position);
		}

		@Override
		public final long getItemId(int position) {
			return position;
		}

		/**
		 * isTitle and nSpace carry state between getView calls, so spacer sizing follows the order
		 * in which the grid requests positions.
		 */
		int folderID = 0;
		boolean isTitle = false;
		int nSpace = 0;
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			View view = null;
			ImageData iData = drawImageDataList.get(position);
			
			
			// positionType -1 marks a date title row
			if(iData.positionType == ImageData.POSITION_DATE_DIVISION) {
				// A title row spans the display width at 25 dip. It shows the date and, through
				// imageSize, the number of images in that date.
				LinearLayout titleLay = new LinearLayout(ImageListActivity.this);
				
				TextView gapTemp = new TextView(ImageListActivity.this);
				gapTemp.setText(" ");
				gapTemp.setTextSize(5);
				gapTemp.setBackgroundColor(0xffdddddd);
				titleLay.addView(gapTemp);
				
				TextView title = new TextView(ImageListActivity.this);
				title.setPadding(30, 0, 20, 0);
				String[] datesinfo = iData.imageDate.split("[.]");
				title.setText(datesinfo[0] + "." + datesinfo[1] + "." + datesinfo[2] + " -  [ " + iData.imageSize + " " + getString(R.string.string_papers) + " ]");
				title.setBackgroundColor(0xffdddddd);
				title.setTextSize(15);
				titleLay.addView(title);
				
				TextView gapTemp2 = new TextView(ImageListActivity.this);
				gapTemp2.setText(" ");
				gapTemp2.setTextSize(5);
				gapTemp2.setBackgroundColor(0xffdddddd);
				
				AbsListView.LayoutParams pars = new AbsListView.LayoutParams(pref.getDisplayWidth(), GlobalData.convertDipToPixels(ImageListActivity.this, 25));
				titleLay.setLayoutParams(pars);
				titleLay.setBackgroundColor(0xffdddddd);
				titleLay.addView(gapTemp2);
				isTitle = true;
				nSpace = 0;
				view = titleLay;		
				
			} else {
				ImageView iv;
				// A positive fileID is a real image cell at the shared cell size. Its view id is
				// its position, which the click handler later sends to OnChangeRealImage.
				if(iData.fileID > 0) {
					iv = new ImageView(ImageListActivity.this);
					view = iv;
					iv.setScaleType(ScaleType.FIT_CENTER);
					iv.setId(position);
					iv.setPadding(5, 5,	5, 5);
					iv.setLayoutParams(par);
					iv.setBackgroundColor(0xffdddddd);
				} else {
					// A negative fileID is a spacer cell, returned early without a thumbnail. The
					// first two spacers after a title get a 25 dip height so they line up with the
					// title row.
					if(iData.fileID != 0) {
						iv = new ImageView(ImageListActivity.this);
						view = iv;
						
						if(isTitle) {
							switch(nSpace){
							case 0:
								iv.setLayoutParams(new AbsListView.LayoutParams(LayoutParams.WRAP_CONTENT, GlobalData.convertDipToPixels(ImageListActivity.this, 25)));
								break;
								
							case 1:
								iv.setLayoutParams(new AbsListView.LayoutParams(LayoutParams.WRAP_CONTENT, GlobalData.convertDipToPixels(ImageListActivity.this, 25)));
								isTitle = false;
								break;
							}
							nSpace++;
						}
						
						
						iv.setPadding(5, 5,	5, 5);
						return view;
					}
					
					// A fileID of 0 gives a transparent cell at the normal size, which still goes
					// through thumbnail loading below.
					iv = new ImageView(ImageListActivity.this);
					view = iv;
					iv.setLayoutParams(par);
					iv.setBackgroundColor(Color.TRANSPARENT);		
				}
	
				// An uncached or collected thumbnail leaves the cell grey, and a load starts only
				// when the grid is not scrolling; cached bitmaps are shown directly.
				if (mBusy || mThumbnailImages.containsKey(position) == false || mThumbnailImages
						.get(position).get() == null) {				
					iv.setBackgroundColor(0xffdddddd);
					if (!mBusy) {
						loadThumbnail(iv,
								position);
					}
				} else {
					iv.setImageBitmap(mThumbnailImages
							.get(position).get());
				}	
				
				iv.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						if (realImageChangerListener != null) {
							int index = v.getId();
							OnChangeRealImage(drawImageDataList, index);
						}
					}
				});
			}

			return view;
		}
	}
	
	/**
	 * Inflates the folderlist layout for each group. Each row's first image goes into the shared
	 * thumbnail queues, and a click opens that folder's date grid through message 4.
	 */
	private class ImageListViewAdapter extends BaseAdapter {
		private ArrayList<FolderImageData> listData = new ArrayList<FolderImageData>();
		private Context context;
		RealImageChangeListener listener;
		
		public ImageListViewAdapter(Context con, ArrayList<FolderImageData> listData, RealImageChangeListener listener) {
			context = con;
			// The rows are copied into the adapter's own list, so later changes to the caller's
			// list are not shown until a new adapter is made.
			this.listData.addAll(listData);
			this.listener = listener;
		}
		
		public void clear() {
			listData.clear();
			notifyDataSetChanged();
		}

		@Override
		public int getCount() {
			return listData.size();
		}

		@Override
		public Object getItem(int position) {
			return listData.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			if(convertView == null) {
				LayoutInflater inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				convertView = inflater.inflate(R.layout.folderlist, null);
			}
			
			FolderImageData data = listData.get(position);
			ImageView firstPic = (ImageView)convertView.findViewById(R.id.firstPic);
			TextView folderName = (TextView)convertView.findViewById(R.id.foldername);
			TextView folderImageCount = (TextView)convertView.findViewById(R.id.folderimagecount);
			
			String sName = "";
			// Shows only the text after the last slash, as drawFolderlist does.
			int pos = data.getFolderName().lastIndexOf("/");
			if(pos >= 0)
				sName = data.getFolderName().substring(pos + 1);
			
			folderName.setText(sName);
			folderImageCount.setText(getString(R.string.string_totals) + data.getImageList().size() + getString(R.string.string_papers));
			
			ImageData imageData = null;
			if(data.getImageList() != null && data.getImageList().size() > 0)
				imageData = data.getImageList().get(0);
			
			// thumbnails are queued and drawn one by one by the thumbnail task
			if(imageData != null) {
				// The polling task starts once, on the first row with an image, and serves every
				// later row.
				if(thumbnailTask == null) {
					thumbnailTask = new ImageThumbDrawTask();
					thumbnailTask.execute(new ImageData[1]);
				}
				firstPic.setImageBitmap(null);
				// The two queues are parallel: entry k of each holds an image and the view to draw
				// it into, so they must always be added and removed together.
				drawThumbImageData.add(imageData);
				drawThumbImageDataPosition.add(firstPic);
			}
			
			// The view id carries the row position for the click handler below.
			convertView.setId(position);
			convertView.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					Message msg = mHandler.obtainMessage();
					msg.what = 4;
					msg.arg1 = v.getId();
					mHandler.sendMessageDelayed(msg, 50);
				}
			});
			
			return convertView;
		}
	}

	public class ImageThumbDrawTask extends AsyncTask<ImageData, Integer, String> {
		@Override
		protected String doInBackground(ImageData... params) {
			// Never returns: while the queue has entries it posts rDrawThumb, and otherwise it
			// sleeps 500 ms and checks again.
			while(true) {				
				if(!drawThumbImageData.isEmpty()) {
					// A drawing still in progress delays the next post by only 100 ms before the
					// flag is set again.
					if(doDrawing)
						SystemClock.sleep(100);
					
					doDrawing = true;
					hDrawThumb.post(rDrawThumb);
				} else
					SystemClock.sleep(500);
			}
			
		}
	}
	
	ArrayList<ImageData> drawThumbImageData = new ArrayList<ImageData>();
	ArrayList<ImageView> drawThumbImageDataPosition = new ArrayList<ImageView>();
	boolean doDrawing = false;
	Handler hDrawThumb = new Handler();
	Runnable rDrawThumb = new Runnable() {
		@Override
		public void run() {
			// Takes the head of both queues on the UI thread, loads a media-store thumbnail or
			// fetches the URL, then drops both heads and clears doDrawing.
			if(!drawThumbImageData.isEmpty()) {				
				ImageData imageData = drawThumbImageData.get(0);
				ImageView iv = drawThumbImageDataPosition.get(0);
				
				Bitmap bm = null;
				if (imageData != null) {
					switch (imageData.positionType) {
					case ImageData.POSITION_PHONE:
						if(iv != null)
							bm = MediaStore.Images.Thumbnails.getThumbnail(getContentResolver(),
								imageData.fileID, MediaStore.Images.Thumbnails.MICRO_KIND, null);
						break;
					case ImageData.POSITION_MYPAGE:
						try {
							URL url = new URL(imageData.fileThumbPath);
							URLConnection connection = url.openConnection();
							InputStream is = connection.getInputStream();
							bm = BitmapFactory.decodeStream(is);
							is.close();
						} catch (Exception e) {

						}
						break;
					}
				
				iv.setImageBitmap(bm);
				}
				iv.invalidate();
				
				drawThumbImageData.remove(0);
				drawThumbImageDataPosition.remove(0);
			}
			doDrawing = false;
			
		}
	};
	
	
	Handler hCheckStation = new Handler();
	String checkStationLang = "";
	String checkStationQrcode = "";
	String checkStationServer = "";
	Runnable rCheckStation = new Runnable() {

		@Override
		public void run() {
			checkStation(checkStationQrcode, checkStationLang);
		}

	};
	
	public void checkStation(String qrCode, String lang) {
		// An unparsable point value leaves -1, so only an exact 0 stops the process with the
		// need-points popup.
		String userPointData = gf.getUserPoint(this);
		int userPoint = -1;
		
		try {
			userPoint = Integer.parseInt(userPointData);			
		} catch (Exception e) {
		}
		
		if(userPoint == 0) {
			closeProgressWindow();
			showPopWindow(getString(R.string.string_need_podosee_point));
		} else {
			// Anything other than GlobalData.SUCCESS shows the wrong-partner popup; success goes
			// on to upload the picked image to the scanned station.
			int result = gf.sendCheckStationCommand(this, qrCode, this.parentID);
			if(result != GlobalData.SUCCESS) {
				closeProgressWindow();
				showPopWindow(getString(R.string.string_wrong_partner));
			} else {
				sendMypage(qrCode, lang);						
			}
		}
	}
	
	/**
	 * Uploads the file at imagePath as one multipart part to the upload script, with the user id
	 * and, when given, the station id and language in the query. It then reads the reply to load
	 * the print page and report the result.
	 */
	public void sendMypage(String stationID, String lang) {
		
		if(!gf.isConnect(getApplicationContext())) {
			showNetWarning();
		}
		else {
			
			String idData = pref.getLoginIDData();
			
			String imageUploadURL = "http://server.photoprint.example";
			String appurl = gf.getAppUrl(this);
			if(appurl != null)
				imageUploadURL = appurl;
			
			imageUploadURL = imageUploadURL + "/app/app_img_upproc.php?user_id=" + Uri.encode(idData);
			if(stationID != null)
				imageUploadURL += "&robot_id=" + Uri.encode(stationID);
			
			if(lang != null && lang.length() > 0)
				imageUploadURL += "&lang=" + Uri.encode(lang);
			
			// Collapsing every "//" also turns the scheme's "//" into "/"; the next line restores
			// "://" after http or https.
			imageUploadURL = imageUploadURL.replaceAll("//", "/");
			imageUploadURL = imageUploadURL.replaceFirst("^(https?):/", "$1://");
			
			try {	 
			    URL url = new URL(imageUploadURL);
			    // The current time in milliseconds serves as the multipart boundary, written in
			    // the header and around the file part.
			    String boundary = Long.toString(System.currentTimeMillis());
			    HttpURLConnection con = (HttpURLConnection) url.openConnection();
			    con.setRequestMethod("POST");
			    
			    con.setRequestProperty("Connection", "Keep-Alive");
			    con.setRequestProperty("Content-Type", "multipart/form-data; boundary=" + boundary);
			    con.setDoOutput(true);
	
			    DataOutputStream wr = new DataOutputStream(con.getOutputStream());
			    wr.flush();
	
			    // The body is a leading CRLF and boundary, the part headers, the file bytes, then
			    // a closing boundary ending in "--".
			    wr.writeBytes("\r\n--" + boundary + "\r\n");
			    wr.writeBytes("Content-Disposition: form-data; name=\"upload_file\"; filename=\"uploadFile.jpg\"\r\n");
			    wr.writeBytes("Content-Type: application/octet-stream" + "\r\n\r\n");
			    			    
			    FileInputStream fileInputStream = new FileInputStream(imagePath);
	            int bytesAvailable = fileInputStream.available();
	            int maxBufferSize = 1024;
	            int bufferSize = Math.min(bytesAvailable, maxBufferSize);
	            byte[] buffer = new byte[bufferSize];
	            int bytesRead = fileInputStream.read(buffer, 0, bufferSize);
	            
	            // Each read is capped by available() and 1024 bytes. When available() reports 0,
	            // the read asks for 0 bytes, returns 0 and ends the loop.
	            while( bytesRead > 0 ) {
	            	wr.write(buffer, 0, bytesRead);
	                bytesAvailable = fileInputStream.available();	                
	                bufferSize = Math.min(bytesAvailable, maxBufferSize);	                
	                bytesRead = fileInputStream.read(buffer, 0, bufferSize);
	            }
	
			    wr.writeBytes("\r\n--" + boundary + "--\r\n");
			    wr.flush();
			    wr.close();
			    fileInputStream.close();
				
			    
			    // Only HTTP 200 is read; any other status ends the upload with no popup.
			    switch(con.getResponseCode()){
			    case HttpURLConnection.HTTP_OK:
				    wr = null;
				    InputStream is = con.getInputStream();
				    BufferedReader br = new BufferedReader(new InputStreamReader(is));
				    char[] buff = new char[512];
				    //응답이 나뉘어 와도 버퍼가 차거나 끝날 때까지 읽고, 읽은 만큼만 쓴다.
				    int len = 0, n;
				    while(len < buff.length && (n = br.read(buff, len, buff.length - len)) > 0) len += n;
				    br.close();
				    if(len > 0) {			    
				    	String st = new String(buff, 0, len);
				    
					    // response: result code, then the print page URL, separated by <br>
					    String[] sts = st.split("<br>");
					    
					    int nResult;
					    try {
					    	String sRet = "";
					    	// A tag directly after the code is cut off, so "0<b>" parses as 0. A
					    	// tag at position 0 is kept and makes the parse fail into the catch
					    	// below.
					    	int pos = sts[0].indexOf("<");
					    	if(pos > 0) {
					    		sRet = sts[0].substring(0, pos);
					    	}
					    	else {
					    		sRet = sts[0];
					    	}
					    	nResult = Integer.parseInt(sRet);				    	
						    // The page URL after the first "<br>" is required; without it the
						    // index read throws, is logged, and no result popup appears.
						    String printURL = sts[1];
						    
						    webView.loadUrl(printURL);
						  
						    // Code 0 marks success and chooses the print or send message by
						    // whether a station id was given. Code 1 shows the failure popup, and
						    // any other code only clears sendServer.
						    switch(nResult) {
						    case 0:
						    	sendServer = true;
						    	if(stationID != null)
						    		showPopWindow(getString(R.string.string_success_print), okListener);
						    	else
						    		showPopWindow(getString(R.string.string_success_send_image), okListener);
						    	break;
						    case 1:
						    	showPopWindow(getString(R.string.string_fail_send_image));
						    	sendServer = false;
						    	break;
						    default:
						    	sendServer = false;
						    }
					    } catch (Exception e) {
					    	Log.e("", e.getMessage());
					    }
				    }
				    break;
			    }
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}
	/**
	 * Assigned in setLayout; a value is only present after that has run.
	 */
	DialogInterface.OnClickListener okListener;
	
	
}
