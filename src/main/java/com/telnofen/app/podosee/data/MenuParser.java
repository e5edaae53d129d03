/*
 * Fetches XML from a URL and turns it into menu entries or server entries by streaming it with an
 * XmlPullParser and acting only on start tags. The parser is namespace-aware, so element names are
 * compared without any prefix. The three methods differ in how they treat failures. parseMenuData
 * and parseMenuServerData always return a list, which may be partial if reading fails midway.
 * parseMenuData2 returns null for a non-200 reply or a document without an Appmenu element.
 */
package com.telnofen.app.podosee.data;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserFactory;

/**
 *  메뉴 정보 파서 클래스
 *
 */
public class MenuParser {
	/**
	 * This factory is replaced on every call and holds no state between parses.
	 */
	private XmlPullParserFactory xmlFactoryObject;

	public ArrayList<MenuData> parseMenuData(String url)
	{
		InputStream is = null;
		
		ArrayList<MenuData> datas = new ArrayList<MenuData>();
		
        try
        {
			URL urls = new URL(url);
			URLConnection con = urls.openConnection();
			con.setDoInput(true);
			con.connect();
			
			is = con.getInputStream();
			
        	xmlFactoryObject = XmlPullParserFactory.newInstance();
        	xmlFactoryObject.setNamespaceAware(true);
        	XmlPullParser myParser = xmlFactoryObject.newPullParser();
        	
        	myParser.setInput(is, "UTF-8");
        	    	    	
        	int event = myParser.getEventType();
            
        	while (event != XmlPullParser.END_DOCUMENT)
            {
             String name=myParser.getName();
            
             switch (event)
             {
                case XmlPullParser.START_TAG :
                	// The Appmenu element is matched but needs no action here, because the list
                	// already exists before parsing starts.
                	if(name.equalsIgnoreCase("Appmenu"))
                	{
                		
                	}
                	else if(name.equalsIgnoreCase("App") && datas != null)
                	{
                		MenuData data = new MenuData();
                		
                	
                		// If id is missing or not a number, Long.parseLong throws before the other
                		// attributes are read, yet the entry is still added with id 0 and null
                		// text fields.
                		try
                		{
	                		data.menuID = Long.parseLong(myParser.getAttributeValue(null, "id"));
	                		data.menuName = myParser.getAttributeValue(null, "name");
	                		data.menuURL = myParser.getAttributeValue(null, "url");
	                		data.menuTitle = myParser.getAttributeValue(null, "title");
	                		data.menuIcon = myParser.getAttributeValue(null, "icon");
	                		// Parsed menus always get region and category type 0.
	                		data.regionType = 0;
	                		data.cateType = 0;
                		}
                		catch(Exception e){}
                		
                		datas.add(data);
                	}
                	break;
             }
                
        	 event = myParser.next(); 
            }   

            if(is != null)
            {
            	is.close();
            }
        }
        catch(Exception e)
        {
        	// Entries parsed before a failure stay in the returned list.
        	e.printStackTrace();
        	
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
        
		return datas;
	}

	public ArrayList<MenuData> parseMenuData2(String url)
	{
		InputStream is = null;
		
		// The list stays null until an Appmenu start tag is seen, so App elements before it are
		// skipped and a document without Appmenu returns null.
		ArrayList<MenuData> datas = null;
		
        try
        {
			URL urls = new URL(url);
			URLConnection con = urls.openConnection();
		
			con.setRequestProperty("Accept-Charset", "UTF-8");
			
			// A URL that is not HTTP fails this cast, and the catch then returns the still-null
			// list.
			HttpURLConnection hCon = (HttpURLConnection)con;
			
			// A non-200 reply returns null before any stream is opened.
			if(hCon.getResponseCode() != HttpURLConnection.HTTP_OK)
			{
				return null;
			}
			
			is = hCon.getInputStream();
			
        	xmlFactoryObject = XmlPullParserFactory.newInstance();
        	xmlFactoryObject.setNamespaceAware(true);
        	XmlPullParser myParser = xmlFactoryObject.newPullParser();
        	
        	myParser.setInput(is, "UTF-8");
        	    	    	
        	int event = myParser.getEventType();
            
        	while (event != XmlPullParser.END_DOCUMENT)
            {
             String name=myParser.getName();
            
             switch (event)
             {
                case XmlPullParser.START_TAG :
                	if(name.equalsIgnoreCase("Appmenu"))
                	{	
                		// A second Appmenu element replaces the list and drops the entries
                		// gathered so far.
                		datas = new ArrayList<MenuData>();
                	}
                	else if(name.equalsIgnoreCase("App") && datas != null)
                	{
                		MenuData data = new MenuData();
                		
                	
                		try
                		{
	                		data.menuID = Long.parseLong(myParser.getAttributeValue(null, "id"));
	                		data.menuName = myParser.getAttributeValue(null, "name");
	                		data.menuURL = myParser.getAttributeValue(null, "url");
	                		data.menuTitle = myParser.getAttributeValue(null, "title");
	                		data.menuIcon = myParser.getAttributeValue(null, "icon");
	                		data.regionType = 0;
	                		data.cateType = 0;
                		}
                		catch(Exception e){}
                		
                		datas.add(data);
                	}
                	break;
             }
                
        	 event = myParser.next(); 
            }   

            if(is != null)
            {
            	is.close();
            }
        }
        catch(Exception e)
        {
        	// After a failure the method returns whatever list was built so far, which may be null
        	// or partial.
        	e.printStackTrace();
        	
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
        
		return datas;
	}

	public ArrayList<MenuServerData> parseMenuServerData(String url)
	{
		InputStream is = null;
		ArrayList<MenuServerData> datas = new ArrayList<MenuServerData>();
		
        try
        {
			URL urls = new URL(url);
			URLConnection con = urls.openConnection();
			con.setDoInput(true);
			con.connect();
			
			is = con.getInputStream();
			
        	xmlFactoryObject = XmlPullParserFactory.newInstance();
        	xmlFactoryObject.setNamespaceAware(true);
        	XmlPullParser myParser = xmlFactoryObject.newPullParser();
        	
        	myParser.setInput(is, "UTF-8");
        	    	    	
        	int event = myParser.getEventType();
            
        	while (event != XmlPullParser.END_DOCUMENT)
            {
             String name=myParser.getName();
            
             switch (event)
             {
                case XmlPullParser.START_TAG :
                	// The serverlist element is matched but needs no action, because the list is
                	// created before parsing.
                	if(name.equalsIgnoreCase("serverlist"))
                	{
                		
                	}
                	else if(name.equalsIgnoreCase("server") && datas != null)
                	{
                		MenuServerData data = new MenuServerData();
                		
                	
                		try
                		{
                			data.serverCode = myParser.getAttributeValue(null, "code");
                			data.serverName = myParser.getAttributeValue(null, "name");
                			data.serverURL = myParser.getAttributeValue(null, "url");
                			
                			// Only the exact text "1" marks a server as selected; a missing
                			// attribute or any other value gives 0.
                			String select = myParser.getAttributeValue(null, "select");
                			
                			if(select != null && select.equals("1"))
                			{
                				data.serverSelect = 1;
                			}
                			else
                			{
                				data.serverSelect = 0;
                			}
                		}
                		catch(Exception e){}
                		
                		datas.add(data);
                	}
                	break;
             }
                
        	 event = myParser.next(); 
            }   

            if(is != null)
            {
            	is.close();
            }
        }
        catch(Exception e)
        {
        	// Servers parsed before a failure are still returned.
        	e.printStackTrace();
        	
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
        
		return datas;
	}
}
