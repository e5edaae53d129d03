/*
 * Holds one image entry and passes it through a Parcel as a fixed array of eight strings, with
 * numbers written as text. writeToParcel and the Parcel constructor must keep the same slot order.
 */
package com.telnofen.app.podosee.data;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * 이미지정보 클래스
 *
 */
public class ImageData implements Parcelable {
	public static final int POSITION_DATE_DIVISION = -1;
	public static final int POSITION_PHONE = 1;
	public static final int POSITION_MYPAGE = 2;
	public static final int POSITION_SHARE_PAGE = 3;
	
	public long fileID;
	public String fileName;
	public long imageSize;
	public long imageTime;
	public String filePath;
	public String fileThumbPath;
	public String imageDate;
	/**
	 * New entries count as phone images unless a parser sets another position, as parsePhotoList
	 * does.
	 */
	public int positionType = POSITION_PHONE;

	public ImageData() {
	}
	
	public ImageData(Parcel source) {
		// The array length must equal the eight strings writeToParcel writes, and each index must
		// match the same slot there.
		String[] data = new String[8];
		source.readStringArray(data);

		// Each numeric slot that fails to parse falls back to 0, so a missing value becomes 0, not
		// an exception.
		long result = 0;

		try {
			result = Long.parseLong(data[0]);
		}
		catch(Exception e){
			result = 0;
		}

		fileID = result;
		fileName = data[1];
		
		try{
			result = Long.parseLong(data[2]);
		}
		catch(Exception e){
			result = 0;
		}

		imageSize = result;

		try{
			result = Long.parseLong(data[3]);
		}
		catch(Exception e){
			result = 0;
		}

		imageTime = result;
		filePath = data[4];
		fileThumbPath = data[5];
		imageDate = data[6];
				
		try {
			result = Integer.parseInt(data[7]);
		} catch (Exception e) {
			result = 0;
		}

		// A bad position string gives 0, which matches none of the POSITION constants.
		positionType = (int)result;

	}

	public static final Parcelable.Creator<ImageData> CREATOR = new Creator<ImageData>() {

		public ImageData[] newArray(int size) {
			return new ImageData[size];
		}

		public ImageData createFromParcel(Parcel source) {
			return new ImageData(source);
		}

	};

	public int describeContents() {
		return 0;
	}

	public void writeToParcel(Parcel dest, int flags) {
		// Slot order here is the read order in the Parcel constructor; adding a field means
		// changing both places and the array size.
		dest.writeStringArray(new String[] {
				Long.toString(fileID), 
				fileName,
				Long.toString(imageSize), //2
				Long.toString(imageTime), //3
				filePath, //4
				fileThumbPath, //5 
				imageDate,
				Integer.toString(positionType)
				});
	}

}
