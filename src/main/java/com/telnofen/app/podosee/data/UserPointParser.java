/*
 * Fetches an XML document from a URL and returns the trimmed text of its podoseepoint element as a
 * string, or "-1" when no such element is read.
 */
package com.telnofen.app.podosee.data;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserFactory;

public class UserPointParser {
	private XmlPullParserFactory xmlFactoryObject;

	public String parseUserPointData(String url) {
        int event;
        String name = "";

        // Stays "-1" if the element is absent or the request or parse fails before reaching it; an
        // exception after the element has been read keeps the value already read.
        String userPointdata = "-1";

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
	        while (event != XmlPullParser.END_DOCUMENT) {
	        	name = myParser.getName();
	            switch (event){
	                case XmlPullParser.START_TAG:
	                	if (name.equalsIgnoreCase("podoseepoint")){
	        				// nextText moves the parser to the element's end tag, so the following
	        				// next call goes past it; if several podoseepoint elements occur, the
	        				// last one wins.
	        				userPointdata = (myParser.nextText()).trim();
	                	}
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
		return userPointdata;
	}
}
