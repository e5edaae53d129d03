/*
 * Downloads an XML version document, stores the messageurl text in a field for getNoticePage, and
 * returns the text of androidmobileversion. The noticePage field keeps its value across calls, so
 * getNoticePage reports the most recent parse that reached a messageurl element, or null if none
 * has.
 */
package com.telnofen.app.podosee.data;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserFactory;

public class VersionParser {
	
	private XmlPullParserFactory xmlFactoryObject;
	String noticePage;
	public String parseData(String url) {
		String versionText = ""; 
        String versionAndroidText = ""; 
        int event; 
        String name = "";

        InputStream is = null;
		try {
			URL urls = new URL(url);
			URLConnection con = urls.openConnection();
			con.setDoInput(true);
			con.connect();
			is = con.getInputStream();

			xmlFactoryObject = XmlPullParserFactory.newInstance();
			XmlPullParser myParser = xmlFactoryObject.newPullParser();
			myParser.setInput(is, "utf-8");
			
			event = myParser.getEventType();
	        while (event != XmlPullParser.END_DOCUMENT) {
	        	name = myParser.getName();
	            switch (event){
	                case XmlPullParser.START_TAG:
	                	// podosee and usermessage are matched only so that they fall through
	                	// without action.
	                	if (name.equalsIgnoreCase("podosee") || name.equalsIgnoreCase("usermessage")){
	                	} else if (name.equalsIgnoreCase("messageurl")){
	        				// nextText leaves the parser on the end tag, so the next call moves
	        				// past this element.
	        				noticePage = (myParser.nextText()).trim();
	                	} else if (name.equalsIgnoreCase("androidmobileversion")){
	        				versionAndroidText = (myParser.nextText()).trim(); 
	                	} else if (name.equalsIgnoreCase("mobileversion")){
	        				versionText = (myParser.nextText()).trim(); 
	        			}
	        			break;
	            }
	            event = myParser.next();
	        }
		} catch (Exception e) {
			e.printStackTrace();
			versionText = null;
			versionAndroidText = null;
		}
		if (is != null) {
			try {
				is.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		// versionAndroidText starts as "" and becomes null only in the catch, so the method
		// returns the Android version text, "" when that element is absent, and null after any
		// failure.
		if (versionAndroidText != null) return versionAndroidText;
		else return versionText;
	}
	public String getNoticePage(){
		return noticePage;
	}
}
