/*
 * Holds app-wide constants: result codes, server base URLs and flags, intent extra keys, activity
 * request codes and camera flash modes, plus two static helpers.
 */
package com.telnofen.app.podosee.data;

import android.content.Context;

public class GlobalData {
	public final static int appType = 1;
	public final static int SUCCESS = 0;
	public final static int ERROR_CODE = 1;
	public final static String SERVER_URL = "http://ad.photoservice.example";
	public final static String SERVER_TEST_URL = "http://api.test.photoservice.example";
	public final static String SERVER_DEV_URL = "http://dev.photoservice.example/shop";
	public static final int APP_USE_SERVER = 1;
	public static final int APP_USE_SERVER_DO = 0;
	public static final int APP_USE_TEST_SERVER = 2;
	public static final int APP_USE_DEV_SERVER = 3;
	
	/**
	 * Maps a server flag to its base URL. Any other value, including APP_USE_SERVER_DO (0), falls
	 * back to SERVER_URL.
	 */
	public static String getServerURL(int flag) {
		switch(flag) {
		case APP_USE_SERVER:
			return GlobalData.SERVER_URL;
		case APP_USE_TEST_SERVER:
			return GlobalData.SERVER_TEST_URL;
		case APP_USE_DEV_SERVER:
			return GlobalData.SERVER_DEV_URL;
		}
		return GlobalData.SERVER_URL;
	}
	public static String getServerURL() {
		return getServerURL(APP_USE_SERVER);
	}
	
	public final static String REAL_IMAGE_PATH = "RealImagePath";
	public final static String REAL_IMAGE_INFOS = "RealImageInfos";
	public final static String REAL_IMAGE_INFO = "RealImageInfo";
	public final static String REAL_IMAGE_POSITION = "RealImagePosition";
	/**
	 * The request codes are all distinct, so onActivityResult can tell the results apart;
	 * WebActivity uses ACTIVITY_QRCAMERA and PICK_FROM_FILE.
	 */
	public static final int ACTIVITY_QRCAMERA = 1001;
	public static final int ACTIVITY_JOIN = 1000;
	public static final int ACTIVITY_CAMERA = 1002;
	public static final int ACTIVITY_MYPAGE_TO_LOCAL = 1003;
	public static final int CAMERA_FLASH_AUTO = 0;
	public static final int CAMERA_FLASH_ON = 1;
	public static final int CAMERA_FLASH_OFF = 2;
	public final static int PICK_FROM_FILE = 2001;
	
	
	//convert dip to Pixels
	public static int convertDipToPixels(Context appContext, float dips)
	{
		// Adding 0.5 before the int cast rounds positive values to the nearest pixel. For example,
		// 10.3 dips at density 2.0 gives 20.6 + 0.5 = 21.1, so 21 pixels.
		return (int) (dips * appContext.getResources().getDisplayMetrics().density + 0.5f);
	}
}
