/*
 * Checks whether the device has a connection, sends print and station-check requests to the photo
 * server, and looks up the user's points. Every request builds its address on the base URL that
 * getAppUrl returns. getAppUrl caches that base in PreferenceData and fetches it again only when
 * nothing is stored or the version-change flag is set. The two send methods do blocking HTTP calls
 * and return -1 when the request fails or the reply cannot be parsed, so callers must treat -1 as
 * "no answer" rather than as a server value.
 */
package com.telnofen.app.podosee.data;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.util.Log;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.util.List;

public class GlobalFunc {
	
	
	///////////////////////////////////////////////////////////////////////////////////////////////
	// 인터넷 연결이 가능한지 채크하는 함수
	//
	//////////////////////////////////////////////////////////////////////////////////////////////
	
	public boolean isConnect(Context con)
	{
		boolean isConnect = false;

		
		ConnectivityManager manager = (ConnectivityManager) con.getSystemService(Context.CONNECTIVITY_SERVICE);
		
		// Each transport is looked up on its own, and getNetworkInfo can return null for a type
		// the device does not have, which is why both results are null-checked.
		NetworkInfo mobile = manager.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
		NetworkInfo wifi = manager.getNetworkInfo(ConnectivityManager.TYPE_WIFI);

		// Only mobile data and Wi-Fi count, so a device connected only through another transport
		// reports false here.
		if((mobile != null && mobile.isConnected()) || (wifi != null && wifi.isConnected()))
		{
			isConnect = true;
		}
		
		return isConnect;
	}
	
	///////////////////////////////////////////////////////////////////////////////////////////////
	// 와이파이에 연결되어 있는지 채크하는 함수
	//
	//////////////////////////////////////////////////////////////////////////////////////////////

	public boolean isWifi(Context con)		
	{
		boolean isWifi = false;
		
		ConnectivityManager manager = (ConnectivityManager) con.getSystemService(Context.CONNECTIVITY_SERVICE);
		
		NetworkInfo wifi = manager.getNetworkInfo(ConnectivityManager.TYPE_WIFI);

		if(wifi != null && wifi.isConnected())
		{
			isWifi = true;
		}
		
		return isWifi;
	}
	
	///////////////////////////////////////////////////////////////////////////////////////////////
	// 인화 지시를 보내기 하기 위한 정보를 얻는 함수
	//
	//////////////////////////////////////////////////////////////////////////////////////////////
	
	public int sendPrintCommand(Context context, String userID, String stationID, String lang, long imageID, String target)
	{
		int retValue = -1;

		
		// This built-in host is used only when getAppUrl yields null; otherwise the cached or
		// freshly fetched base replaces it.
		String command = "http://ad.photo-service.example";
		
		String appurl = getAppUrl(context);
		
		if(appurl != null)
		{
			command = appurl;
		}
		
		command += "/app/app_img_print.php?u_id=";
		command += Uri.encode(userID);
		
		command += "&robot_id=";
		command += Uri.encode(stationID);

		command += "&photo_id=";
		command += imageID;

		// The language and target parameters are optional and are left out of the query when they
		// are null or empty.
		if(lang != null && lang.length() > 0)
		{
			command += "&lang=";
			command += lang;
		}

		if(target != null && target.length() > 0)
		{
			command += "&target=";
			command += Uri.encode(target);
		}		
		
		try
		{
			URL url = new URL(command);
			HttpURLConnection con = (HttpURLConnection)url.openConnection();
			
			// Asking for the response code sends the request; any status other than 200 falls
			// through to the default case and keeps -1.
			int status = con.getResponseCode();
			
			switch(status)
			{
				case HttpURLConnection.HTTP_OK:
				{
			        InputStream is = con.getInputStream();

			        BufferedReader br = new BufferedReader(new InputStreamReader(is)); 
			        char[] buff = new char[512];
			        // A single read of at most 512 chars is taken, so only the start of a longer
			        // body is ever examined.
			        int len = br.read(buff);
			        
			        if(len > 0)
			        {
			        	String st = new String(buff, 0, len);
			        	
			        	// The number is the text before the first "<br>", cut again at any earlier
			        	// tag: "7<br>done" gives 7 and "12<b>x" gives 12. A segment that starts
			        	// with "<" is kept whole and fails to parse, leaving -1.
			        	String[] sts = st.split("<br>");

			        	try
			        	{
			        		String sRet;
			        		
				        	int pos = sts[0].indexOf("<");
				        	if(pos > 0)
				        	{
				        		sRet = sts[0].substring(0, pos);
				        	}
				        	else
				        	{
				        		sRet = sts[0];
				        	}
				        	
				        	retValue = Integer.parseInt(sRet);
			        	}
			        	catch(Exception e)
			        	{
			        		Log.e("", e.getMessage());
			        	}
			        }
			        br.close();
					break;
				}
				
				default:
					break;
			}
			
		}
		catch(Exception e)
		{
			e.printStackTrace();
		}

		return retValue;
	}

	///////////////////////////////////////////////////////////////////////////////////////////////
	// 스테이션 사용 가능 여부를 확인하기
	//
	//////////////////////////////////////////////////////////////////////////////////////////////
	
	public int sendCheckStationCommand(Context context, String stationID, int partnerID)
	{
		int retValue = -1;

		
		String command = "http://ad.photo-service.example";
		
		String appurl = getAppUrl(context);
		
		if(appurl != null)
		{
			command = appurl;
		}
		
		command += "/mobile/app_check_station.php?stationid=";
		command += Uri.encode(stationID);
		command += "&partnerid=";
		command += partnerID;
		
		try
		{
			URL url = new URL(command);
			
			URLConnection con = url.openConnection();
			
			// The result comes from the Set-Cookie headers, not the body; reading the header
			// fields is what sends the request.
			List<String> cookies = con.getHeaderFields().get("set-cookie");
			
			if(cookies != null)
			{
				for(String s : cookies)
				{
					// Each cookie is split into name=value pairs, so "rtn=3; Path=/" yields 3.
					String[] pairs = s.split(";");
					
					for(int i = 0; i < pairs.length; i++)
					{
						String[] parts = pairs[i].trim().split("=", 2);
						
						if(parts.length == 2)
						{
							if(parts[0].equalsIgnoreCase("rtn") || 
									parts[0].equalsIgnoreCase("img_rtn"))
							{
								try
								{
									// A value that is not a number is ignored and leaves the
									// previous result, which starts as -1.
									retValue = Integer.parseInt(parts[1]);
								}
								catch(Exception e)
								{
									
								}
								
								// This break leaves only the loop over pairs, so an rtn or img_rtn
								// in a later cookie overwrites the earlier one.
								break;
							}
						}
					}
				}
			}
			
		}
		catch(Exception e)
		{
			e.printStackTrace();
		}

		return retValue;
	}

	
	///////////////////////////////////////////////////////////////////////////////////////////////
	// 앱을 사용하기 위한 URL 받아오는 부분
	//
	//////////////////////////////////////////////////////////////////////////////////////////////
	
	public String getAppUrl(Context context)
	{
		PreferenceData pref = new PreferenceData(context);
		
		String appurl = pref.getMainURL();
		
		// The stored URL is reused until it is missing or PreferenceData reports a version change,
		// which forces a new fetch.
		if(appurl == null || pref.getVersionChange() == true)
		{
			DataParser parser = new DataParser();
			
			// The server list comes from geturls.xml on the GlobalData server, parsed by
			// DataParser.
			appurl = parser.parseCppshopURLData(GlobalData.getServerURL()+"/geturls.xml");
			
			if(appurl != null && appurl.length() > 0)
			{
				pref.setMainURL(appurl);
			}
			else
			{
				pref.setMainURL(null);
			}
			
			// The value is read back from preferences, so the caller gets whatever was actually
			// stored, including the cleared value after a failed fetch.
			appurl = pref.getMainURL();
		}
		
		return appurl;
	}
	
	///////////////////////////////////////////////////////////////////////////////////////////////
	// 사용자의 포인트를 받아오기 위한 함수부분
	//
	//////////////////////////////////////////////////////////////////////////////////////////////
	
	public String getUserPoint(Context context)
	{
		PreferenceData pref = new PreferenceData(context);
		// The points are returned as text, and "-1" stays only when building the URL or parsing
		// throws.
		String data = "-1";
		
		try
		{
			// The login ID is URL-encoded before being added to the point query.
			String pointURL = getAppUrl(context)+"/mobile/user_point.php?userid="+Uri.encode(pref.getLoginIDData());
	    	
			UserPointParser parser = new UserPointParser();
			
			data = parser.parseUserPointData(pointURL);
		}
		catch(Exception ex)
		{
			Log.i("UserPoint", "Error : "+ex.getMessage());
		}

		return data;
	}
	
}
