/*
 * Parses one XML reply string into its public fields in a single pass over start tags. Each
 * recognised tag writes its text or attributes into a field or a list, and other tags are skipped.
 * parseData returns true only when a ResultCode element reads 99000. Any exception is printed, and
 * the method then returns what it found before the exception, with fields already filled kept.
 * Callers read the fields after the call, and values from earlier calls remain because nothing is
 * reset.
 */
package com.telnofen.app.podosee.data;

import java.io.StringReader;
import java.util.ArrayList;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserFactory;

//주어진 파라미터가 xml 데이터 일 때 파싱해주는 파서.
public class GeneralParser {
	private XmlPullParserFactory xmlFactoryObject;

	public String userID = "";
	public String userToken = "";
	public String countryCode = "";
	public String resultCode = "";
	public String resultMessage = "";
	
	public String androidVer = "";
	public String appVer = "";
	public String userMessage = "";
	public int totalCount = 0;
	public ArrayList<ImageData> groupList = null;
	public ArrayList<ImageData> imageList = null;
	
	public ArrayList<MenuData> menuList = null;
	public String userPointdata = "";
	public String serverURL = "";
	
	public boolean parseData(String pData) {
		boolean bRet = false;
		try {
			xmlFactoryObject = XmlPullParserFactory.newInstance();
			xmlFactoryObject.setNamespaceAware(true);
			XmlPullParser myParser = xmlFactoryObject.newPullParser();
			myParser.setInput(new StringReader(pData));
			
			String datetime = "";
			int event = myParser.getEventType();
			while(event != XmlPullParser.END_DOCUMENT)
			{
				String name = myParser.getName();
				switch(event) {
				case XmlPullParser.START_TAG: {
					if(name.equalsIgnoreCase("Report")) {
						
					} else if(name.equalsIgnoreCase("UserID")) {
						// nextText reads the element's text and leaves the parser on its end tag,
						// so the following next() continues after that element.
						userID = myParser.nextText().trim();
					} else if(name.equalsIgnoreCase("UserToken")) {
						userToken = myParser.nextText().trim();
					} else if(name.equalsIgnoreCase("StationID") || name.equalsIgnoreCase("StationToken")) {
						
					} else if(name.equalsIgnoreCase("CountryCode")) {
						countryCode = myParser.nextText().trim();
					} else if(name.equalsIgnoreCase("ResultCode")) {
						resultCode = myParser.nextText().trim();
						// Only the trimmed text 99000 sets a true result; any other code leaves it
						// false.
						if(resultCode.equalsIgnoreCase("99000")) {
							bRet = true;
						}
					} else if(name.equalsIgnoreCase("ResultMessage")) {
						resultMessage = myParser.nextText().trim();
					} else if(name.equalsIgnoreCase("GroupList")) {
						groupList = new ArrayList<ImageData>();
						// totalCount is shared by GroupList and PhotoList, so whichever appears
						// last in the reply sets it. A missing attribute makes parseInt throw,
						// which ends the parse.
						totalCount = Integer.parseInt(myParser.getAttributeValue(null, "totalcount"));
					} else if(name.equalsIgnoreCase("Group")) {
						ImageData data = new ImageData();
						data.fileName = myParser.getAttributeValue(null, "name");
						String t = myParser.getAttributeValue(null, "id");
						// An empty id leaves fileID at its default instead of failing parseInt.
						// The count attribute has no such guard.
						if(t.length() > 0) {
							data.fileID = Integer.parseInt(t);
						}
						data.fileThumbPath = myParser.getAttributeValue(null, "last");
						data.imageSize = Integer.parseInt(myParser.getAttributeValue(null, "count"));
						// Group and Item append to the lists created by an earlier GroupList or
						// PhotoList tag, so those tags must come first in the reply.
						groupList.add(data);
					} else if(name.equalsIgnoreCase("PhotoList")) {
						imageList = new ArrayList<ImageData>();
						totalCount = Integer.parseInt(myParser.getAttributeValue(null, "totalcount"));
					} else if(name.equalsIgnoreCase("Date")) {
						datetime = myParser.getAttributeValue(null, "value");
					} else if(name.equalsIgnoreCase("Item")) {
						ImageData data = new ImageData();
						data.fileName = myParser.getAttributeValue(null, "name");
						data.fileID = Integer.parseInt(myParser.getAttributeValue(null, "id"));
						data.fileThumbPath = myParser.getAttributeValue(null, "thumbnail");
						data.filePath = myParser.getAttributeValue(null, "preview");
						data.positionType = ImageData.POSITION_MYPAGE;
						// Each Item takes the value of the latest Date tag before it. For example,
						// Date value X followed by two Items gives both items the date X; an Item
						// before any Date gets "".
						data.imageDate = datetime;
						
						imageList.add(data);
					} else if(name.equalsIgnoreCase("usermessage")) {
						
					} else if(name.equalsIgnoreCase("mobileverison")) {
						appVer = myParser.nextText().trim();
					} else if(name.equalsIgnoreCase("androidmobileversion")) {
						androidVer = myParser.nextText().trim();
					} else if(name.equalsIgnoreCase("usermessageurl")) {
						userMessage = myParser.nextText().trim();
					
					} else if(name.equalsIgnoreCase("Appmenu")) {
						menuList = new ArrayList<MenuData>();
					} else if(name.equalsIgnoreCase("App")) {
						MenuData data = new MenuData();
						// Menu ids are parsed as long, and region and category types start at 0.
						data.menuID = Long.parseLong(myParser.getAttributeValue(null, "id"));
						data.menuName = myParser.getAttributeValue(null, "name");
						data.menuURL = myParser.getAttributeValue(null, "url");
						data.menuTitle = myParser.getAttributeValue(null, "title");
						data.menuIcon = myParser.getAttributeValue(null, "icon");
						data.regionType = 0;
						data.cateType = 0;
						menuList.add(data);
					} else if(name.equalsIgnoreCase("parterinfo")) {
					} else if(name.equalsIgnoreCase("podoseepoint")) {
						userPointdata = myParser.nextText().trim();
					} else if(name.equalsIgnoreCase("serverURL")) {
						serverURL = myParser.nextText().trim();
					}
				} break;
				}
				event = myParser.next();
			}
		} catch(Exception e) {
			e.printStackTrace();
		}
		
		return bRet;
	}
}
