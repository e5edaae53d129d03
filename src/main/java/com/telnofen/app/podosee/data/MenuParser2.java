/*
 * Downloads an XML menu from a URL and turns each App element that appears after an Appmenu start
 * tag into a MenuData entry, filling id, name, url, title and icon from attributes and setting
 * regionType and cateType to 0. Both methods run the same pull-parser loop and differ only in how
 * they open the connection: the second sets a UTF-8 Accept-Charset header and requires HTTP status
 * 200 before parsing. Each call stores a fresh parser factory in the shared field. The result is
 * null when no Appmenu tag is reached.
 */
package com.telnofen.app.podosee.data;

import android.util.Log;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserFactory;

public class MenuParser2 {
	private XmlPullParserFactory xmlFactoryObject;

	/**
	 * Returns whatever list exists when an exception stops parsing, so a caller can receive a
	 * partial list, or null if the failure came before any Appmenu tag.
	 */
	public ArrayList<MenuData> parseMenuData(String url) {
		MenuData menu;
        int event;

        ArrayList<MenuData> menuData = null;

        InputStream is = null;
		try {
			URL urls = new URL(url);
			URLConnection con = urls.openConnection();
			con.setDoInput(true);
			con.connect();
			is = con.getInputStream();

			xmlFactoryObject = XmlPullParserFactory.newInstance();
			xmlFactoryObject.setNamespaceAware(true);
			XmlPullParser myParser = xmlFactoryObject.newPullParser();
			myParser.setInput(is, "UTF-8");

			event = myParser.getEventType();
	        String name = "";
	        while (event != XmlPullParser.END_DOCUMENT) {
	        	// getName is null for TEXT events, but name is only dereferenced under START_TAG,
	        	// where it is set.
	        	name = myParser.getName();
	            switch (event){
	                case XmlPullParser.START_TAG:
	                	Log.e("Parser", "Start Tag : " + name);
	                	if (name.equalsIgnoreCase("Appmenu")){
	                		// A later Appmenu start tag replaces the list, so only entries after
	                		// the last Appmenu tag are returned.
	                		menuData = new ArrayList<MenuData>();
	                	}
	                	else if (name.equalsIgnoreCase("App") ){
	                		// "App" entries are only collected inside an "Appmenu" element
	                		if (menuData != null) {
	                			menu = new MenuData();
	                			try {
									// If id is missing or not a number, parseLong throws and the
									// remaining attributes stay unset; the catch logs it and the
									// entry is still added.
									menu.menuID = Long.parseLong(myParser.getAttributeValue(null, "id"));
									menu.menuName = myParser.getAttributeValue(null, "name");
	        				        menu.menuURL = myParser.getAttributeValue(null, "url");
	        				        menu.menuTitle = myParser.getAttributeValue(null, "title");
	        				        menu.menuIcon = myParser.getAttributeValue(null, "icon");
	        				        menu.regionType = 0;
	        				        menu.cateType = 0;
								} catch (Exception e1) {
									Log.i("", e1.getMessage());
								}
	                			menuData.add(menu);
	                		}
	        			}
	                	break;
	                case XmlPullParser.TEXT:
	                	Log.e("Parser", "TEXT : " + myParser.getText());
	                    break;
	                case XmlPullParser.END_TAG:
	                	Log.e("Parser", "End Tag : " + name);
	                    break;
	            }
	            event = myParser.next();
	        }
			// Closes the stream on the normal path; the catch repeats the close because an
			// exception skips this line.
			if (is != null) is.close();
		} catch (Exception e) {
			e.printStackTrace();
			if (is != null) {
				try {
					is.close();
				} catch (IOException e1) {
					e1.printStackTrace();
				}
			}
		}
		return menuData;
	}
	/**
	 * Returns null for any status other than 200 without parsing; a non-HTTP URL makes the cast to
	 * HttpURLConnection throw, which the catch turns into a null result because no list exists
	 * yet.
	 */
	public ArrayList<MenuData> parseMenuData2(String url) {
		MenuData menu;
        int event;
        String name = "";

        ArrayList<MenuData> menuData = null;

        InputStream is = null;
		URL urls = null;
		URLConnection con;
		HttpURLConnection hCon;

		try {
			urls = new URL(url);
			con = urls.openConnection();
			// Asks the server for UTF-8, the same encoding given to setInput below.
			con.setRequestProperty("Accept-Charset", "UTF-8");
			hCon = (HttpURLConnection)con;

			// A status other than 200 releases the connection and returns null.
			if (hCon.getResponseCode() != HttpURLConnection.HTTP_OK) {
				hCon.disconnect();
				return null;
			}
			is = hCon.getInputStream();

			xmlFactoryObject = XmlPullParserFactory.newInstance();
			xmlFactoryObject.setNamespaceAware(true);
			XmlPullParser myParser = xmlFactoryObject.newPullParser();
			myParser.setInput(is, "UTF-8");

			event = myParser.getEventType();
			while (event != XmlPullParser.END_DOCUMENT) {
	        	name = myParser.getName();
	            switch (event){
	                case XmlPullParser.START_TAG:
	                	Log.e("Parser", "Start Tag : " + name);
	                	if (name.equalsIgnoreCase("Appmenu")){
	                		menuData = new ArrayList<MenuData>();
	                	}
	                	else if (name.equalsIgnoreCase("App") ){
	                		// "App" entries are only collected inside an "Appmenu" element
	                		if (menuData != null) {
	                			menu = new MenuData();
	                			try {
									menu.menuID = Long.parseLong(myParser.getAttributeValue(null, "id"));
									menu.menuName = myParser.getAttributeValue(null, "name");
	        				        menu.menuURL = myParser.getAttributeValue(null, "url");
	        				        menu.menuTitle = myParser.getAttributeValue(null, "title");
	        				        menu.menuIcon = myParser.getAttributeValue(null, "icon");
	        				        menu.regionType = 0;
	        				        menu.cateType = 0;
								} catch (Exception e1) {
									Log.i("", e1.getMessage());
								}
	                			menuData.add(menu);
	                		}
	        			}
	                	break;
	                case XmlPullParser.TEXT:
	                	Log.e("Parser", "TEXT : " + myParser.getText());
	                    break;
	                case XmlPullParser.END_TAG:
	                	Log.e("Parser", "End Tag : " + name);
	                    break;
	            }
	            event = myParser.next();
	        }

			if (is != null) is.close();
		} catch (Exception e) {
			e.printStackTrace();
			if (is != null) {
				try {
					is.close();
				} catch (IOException e1) {
					e1.printStackTrace();
				}
			}
		}
		return menuData;
	}
}
