/*
 * Fetches an XML document from a URL and returns the text of its appurl element, matched without
 * regard to case. If several appurl elements appear, the last one wins. A missing element or any
 * failure returns an empty string, and the stream is closed on both paths.
 */
package com.telnofen.app.podosee.data;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserFactory;

//통신 파서
public class DataParser {
	private XmlPullParserFactory 	xmlFactoryObject;
	
	public String parseCppshopURLData(String sTarget) {
		InputStream is = null;
		String sRet = "";
		
		try {
			URL url = new URL(sTarget);
			URLConnection con = url.openConnection();
			con.setDoInput(true);
			con.connect();
			is = con.getInputStream();
			
			xmlFactoryObject = XmlPullParserFactory.newInstance();
			XmlPullParser myParser = xmlFactoryObject.newPullParser();
			myParser.setInput(is, "utf-8");
			int event = myParser.getEventType();
			while (event != XmlPullParser.END_DOCUMENT) {
				// getName is null for events that are not tags, so the name is used only after the
				// START_TAG check.
				String name = myParser.getName();
				if (event == XmlPullParser.START_TAG) {
					if (name.equalsIgnoreCase("appurl")) {
						sRet = myParser.nextText();
					}
				}
				event = myParser.next();
			}
			is.close();
		}
		catch(Exception e) {
			e.printStackTrace();
			
			if (is != null)
				try {
					is.close();
				} catch (IOException e1) {
					e1.printStackTrace();
				}
		}
		
		return sRet;
	}
}
