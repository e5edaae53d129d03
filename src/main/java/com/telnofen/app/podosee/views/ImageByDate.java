/*
 * Groups images by the day they were taken and builds a flat list for a three-column grid. The
 * constructor runs sortImageData once. For each image, that method works out a date string and
 * adds the image to the matching DateImageData group, or opens a new group. At the same time it
 * writes allDatas, where each new day starts on a fresh row with a header entry and two blanks,
 * and every row is padded to three entries. The getters return the live lists held in the fields.
 */
package com.telnofen.app.podosee.views;

import android.annotation.SuppressLint;

import com.telnofen.app.podosee.data.ImageData;

import java.text.SimpleDateFormat;
import java.util.ArrayList;

/**
 * 날짜별로 Image를 담아 놔야할때 쓰이는 class
 * 
 *
 */
public class ImageByDate {

	String preDate = "";
	public int nDateCount = 0;
	
	ArrayList<DateImageData> dates = new ArrayList<DateImageData>();
	ArrayList<ImageData> allDatas = new ArrayList<ImageData>();
	ArrayList<ImageData> datesInfo = new ArrayList<ImageData>();
	
	public ImageByDate(ArrayList<ImageData> data) {
		
		nDateCount = 0;
		sortImageData(data);
	}
	
	
	/**
	 * Example: day A with two images followed by day B with one gives rows [A header, blank,
	 * blank], [a1, a2, blank], [B header, blank, blank], [b1, blank, blank], so allDatas ends up
	 * with twelve entries.
	 */
	public void sortImageData(ArrayList<ImageData> list) {
		dates.clear();
		
		ImageData dateText = null;
		// Counts the entries in the current grid row; a value not divisible by 3 means the row is
		// only partly filled.
		int curColPos = 0;
		
		for(int n = 0 ; n < list.size() ; n++) {
			ImageData data = list.get(n);
			//file의 날자를 시작 시간으로 했을때부터 시작하도록 한다
			
			boolean hasFolder = false;
			
			String sDate;
			// Non-phone images take yyyyMMdd from imageDate, so imageDate must hold at least 8
			// characters. Phone images instead format imageTime, read as seconds, through
			// getDateString.
			if(data.positionType != ImageData.POSITION_PHONE) 	sDate = data.imageDate.substring(0,4) + "." + data.imageDate.substring(4,6)  + "." + data.imageDate.substring(6,8);
			else						sDate =  getDateString(data.imageTime * 1000L);
			
			for(int i = 0 ; i < dates.size() ; i++) {
				DateImageData dateInfo = dates.get(i);
			
				if(dateInfo.isSameDate(sDate)) {
					dateInfo.addImageData(data);
					hasFolder = true;
					
					// Refreshes the count on the most recently created header, which is the
					// matched group's header when the input arrives grouped by day.
					if(dateText != null && dateInfo != null) {
						dateText.imageSize = dateInfo.getImageList().size();
					}
					
					break;	//해당 날자를 찾앗을 경우만...
				}
			}
			
			// An image whose imageTime is 0 and whose date matches no group falls to the else
			// branch: it is placed in the grid but joins no DateImageData.
			if(!hasFolder && (data.imageTime != 0)) {			//Folder에 포함되지 않았을 경우 Folder를 만들고, 해당 Image를 넣는다.
				// Pads the previous day's last row with blanks so the new header starts at column
				// 0.
				for( ; curColPos % 3 != 0 ; curColPos++ ) {
					ImageData dateBlank = new ImageData();
					
					dateBlank.positionType = ImageData.POSITION_PHONE;
					
					allDatas.add(dateBlank);
				}
			
				
				DateImageData dateInfo = new DateImageData(sDate);
				dateInfo.addImageData(data);
				
				dates.add(dateInfo);
				
				
				
				
		
				dateText = new ImageData();
				dateText.positionType = ImageData.POSITION_DATE_DIVISION;
				dateText.imageDate = sDate;
				
				preDate = sDate;
				
				if(dateText != null && dateInfo != null) {									//새컬럼을 만들고, 정보를 넣어준다.
					dateText.imageSize = dateInfo.getImageList().size();
				}
				
				allDatas.add(dateText);
				
				// The header and these two blanks, marked with fileID -1, fill one whole row, so
				// the image below starts the next row and curColPos becomes 1.
				ImageData dateBlank = new ImageData();
				dateBlank.positionType = ImageData.POSITION_PHONE;
				dateBlank.fileID = -1;
				allDatas.add(dateBlank);
				
				ImageData dateBlank1 = new ImageData();
				dateBlank1.positionType = ImageData.POSITION_PHONE;
				dateBlank1.fileID = -1;
				allDatas.add(dateBlank1);
				
				allDatas.add(data);
				
				curColPos = 1;
				
			}
			else {
				allDatas.add(data);
				curColPos++;
			}
		}
		
		
		// Pads the final row to three entries; with empty input curColPos stays 0 and nothing is
		// added.
		for( ; curColPos % 3 != 0 ; curColPos++ ) {						//마지막 칸의 나머지를 채우고 모자라는 부분은 All Data에서 처리하자
			ImageData dateBlank = new ImageData();
			
			dateBlank.positionType = ImageData.POSITION_PHONE;
			
			allDatas.add(dateBlank);
		}
	}

	public ArrayList<ImageData> getImageDateList() {
		return allDatas;
	}
	
	
	
	public ArrayList<DateImageData> getDateList() {
		return dates;
	}
	
	public ArrayList<ImageData> getDateInfoList() {
		return datesInfo;
	}
	
	
	
	 @SuppressLint("SimpleDateFormat")
	public String getDateString(long datetime)
	 {
		 // The pattern formats in the device's default time zone and ends with a trailing dot,
		 // unlike the string built from imageDate.
		 SimpleDateFormat df = new SimpleDateFormat("yyyy.MM.dd.");
		 return df.format(datetime);
	 }
	
		/**
		 * Image중 같은 날자에 찍은 Image를 모아 놓는다.
		 * 
		 *
		 */
		public class DateImageData {
			ArrayList<ImageData> dateImage = new ArrayList<ImageData>();
			String sDate;
			
			public DateImageData(String sDate) {
				this.sDate = sDate;
			}
			
			
			/**
			 * Leaves dateImage and sDate null, so the object must not be used afterwards;
			 * addImageData or isSameDate would then throw.
			 */
			public void clearData() {
				dateImage.clear();
				dateImage = null;
				
				sDate = null;
			}
			
			/**
			 * Matches only identical strings, so both sides must be built with the same format.
			 */
			public boolean isSameDate(String sDate) {
				if(this.sDate.compareTo(sDate) == 0) {
					return true;
				}
				
				return false;
			}
			
			
			public void addImageData(ImageData data) {
				dateImage.add(data);
			}
			
			public ArrayList<ImageData> getImageList() {
				return dateImage;
			}
			
			public String getDateName() {
				return sDate;
			}
			
		}
	
	
	
	
}
