/*
 * Downloads an XML listing over a URL and turns it into ImageData entries, either one per group or
 * one per photo. Both methods stream the document with an XmlPullParser, act only on start tags,
 * and compare the entries they collect with the totalcount attribute of the root element. Each
 * returns a list when the counts agree, null when they differ, and an empty list when the download
 * or parsing throws.
 */
package com.telnofen.app.podosee.data;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserFactory;

public class ImageListParser {

	/**
	 * This factory is created again on every call, so it carries nothing from one parse to the
	 * next.
	 */
	private XmlPullParserFactory xmlFactoryObject;
	
	public ArrayList<ImageData> parseGroupList(String url)
	{
		ArrayList<ImageData> dataList = new ArrayList<ImageData>();
		
		InputStream is = null;
		
        try
        {
			URL urls = new URL(url);
			URLConnection con = urls.openConnection();
			con.setDoInput(true);
			con.connect();
			
			is = con.getInputStream();
			
        	xmlFactoryObject = XmlPullParserFactory.newInstance();
        	XmlPullParser myParser = xmlFactoryObject.newPullParser();
        	
        	myParser.setInput(is, "utf-8");
        	    	    	
        	int event = myParser.getEventType();
        	int totalCount = 0;
            while (event != XmlPullParser.END_DOCUMENT)
            {
             // The name is null for non-tag events, but it is read only inside the START_TAG case.
             String name=myParser.getName();
            
             switch (event)
             {
                case XmlPullParser.START_TAG :
                	if(name.equalsIgnoreCase("Group"))
                	{
                		ImageData data = new ImageData();
                		
                		// The ImageData fields are reused for a group: the "last" attribute
                		// becomes the thumbnail and the picture count is stored in imageSize.
                		data.fileName = myParser.getAttributeValue(null, "name");
                		
                		String str = myParser.getAttributeValue(null, "id");
                		
                		if(str.length() > 0)
                		{
                			data.fileID = Integer.parseInt(str);
                		}
                		
                		data.fileThumbPath = myParser.getAttributeValue(null, "last");
                		
                		data.imageSize = Integer.parseInt(myParser.getAttributeValue(null, "count"));
                		
                		dataList.add(data);
                	}
                	else if(name.equalsIgnoreCase("GroupList"))
                	{
                		// totalcount is what the finished list is checked against after the loop.
                		totalCount = Integer.parseInt(myParser.getAttributeValue(null, "totalcount"));
                	}
                	break;
             }
                
        	 event = myParser.next(); 
            }   
            is.close();

            // When the server lists no Group elements, totalcount blank entries with size 0 stand
            // in, so totalcount 4 with no groups yields four blanks.
            if(dataList.size() == 0)
            {
            	for(int i = 0; i < totalCount; i++)
            	{
            		ImageData data = new ImageData();
            		
            		data.imageSize = 0;
            		
            		dataList.add(data);
            	}
            }
            
            // A count mismatch, such as totalcount 3 with only two groups parsed, makes the result
            // null rather than a short list.
            if(dataList.size() != totalCount)
            {
            	dataList = null;
            }
        }
        catch(Exception e)
        {
        	e.printStackTrace();
        	
        	// A failure empties the list, so callers get an empty list here but null for a count
        	// mismatch.
        	dataList.clear();
        	
        	if(is != null)
        	{
        		try
        		{
        			is.close();
        		}
        		catch(IOException ie)
        		{
        			ie.printStackTrace();
        		}
        	}
        	
        }
        
		return dataList;
	}
	
	public ArrayList<ImageData> parsePhotoList(String url)
	{
		ArrayList<ImageData> dataList = new ArrayList<ImageData>();
		
		InputStream is = null;
		
        try
        {
			URL urls = new URL(url);
			URLConnection con = urls.openConnection();
			con.setDoInput(true);
			con.connect();
			
			is = con.getInputStream();
			
        	xmlFactoryObject = XmlPullParserFactory.newInstance();
        	XmlPullParser myParser = xmlFactoryObject.newPullParser();
        	
        	myParser.setInput(is, "utf-8");
        	    	    	
        	int event = myParser.getEventType();
            
        	// Date elements set the date for every Item that follows until the next Date, so two
        	// Items after one Date share its value; Items before any Date get "".
        	String datetime = "";
        	int totalCount = 0;
        	
            while (event != XmlPullParser.END_DOCUMENT)
            {
             String name=myParser.getName();
            
             switch (event)
             {
                case XmlPullParser.START_TAG :
                	if(name.equalsIgnoreCase("Item"))
                	{
                		ImageData data = new ImageData();
                		
                		data.fileName = myParser.getAttributeValue(null, "name");
                		// A missing or non-numeric id throws and sends the whole parse to the
                		// catch, so one bad Item makes the result empty.
                		data.fileID = Integer.parseInt(myParser.getAttributeValue(null, "id"));
                		data.fileThumbPath = myParser.getAttributeValue(null, "thumbnail");
                		data.filePath = myParser.getAttributeValue(null, "preview");
                		// Photos from this listing are marked as my-page images.
                		data.positionType = ImageData.POSITION_MYPAGE;
                		
                		data.imageDate = datetime;
                		
                		dataList.add(data);
                	}
                	else if(name.equalsIgnoreCase("Date"))
                	{
                		datetime = myParser.getAttributeValue(null, "value");
                	}
                	else if(name.equalsIgnoreCase("PhotoList"))
                	{
                		totalCount = Integer.parseInt(myParser.getAttributeValue(null, "totalcount"));
                	}
                	break;
             }
                
        	 event = myParser.next(); 
            }   
            is.close();

            // As with groups, the Item count must equal the PhotoList totalcount or the result is
            // null.
            if(dataList.size() != totalCount)
            {
            	dataList = null;
            }
        }
        catch(Exception e)
        {
        	e.printStackTrace();
        	
        	dataList.clear();
        	
        	if(is != null)
        	{
        		try
        		{
        			is.close();
        		}
        		catch(IOException ie)
        		{
        			ie.printStackTrace();
        		}
        	}
        	
        }
        
		return dataList;
	}
	
}
