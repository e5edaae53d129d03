/*
 * Holds one menu entry and passes it through a Parcel as eight strings, with numbers written as
 * text. writeToParcel and the Parcel constructor must keep the same slot order.
 */
package com.telnofen.app.podosee.data;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * 메뉴 데이터를 위한 클래스
 *
 */
public class MenuData implements Parcelable {

	public long menuID; //메뉴 아이디
	public String menuName; //메뉴 이름
	public String menuIcon; //메뉴 아이콘
	public String menuURL; //메뉴가 연결되는 URL
	public String menuTitle; //메뉴 타이틀
	public int cateType; //메뉴가 속하는 category 타입 
	public int regionType; //메뉴가 속하는 지역 타입 
	
	public String region;
		
	public MenuData() {
	}

	public MenuData(Parcel source) {
		
		// The slot order is id, icon, name, title, URL, category, region type and region, which
		// differs from the field declaration order.
		String[] data = new String[8];
		source.readStringArray(data);

		long result = 0;

		try {
			result = Long.parseLong(data[0]);
		}
		catch(Exception e){
			result = 0;
		}

		menuID = result;
		
		menuIcon = data[1];
		menuName = data[2];
		menuTitle = data[3];
		menuURL = data[4];
		
		
		// The category and region type each fall back to 0 when their text does not parse as an
		// int.
		try {
			result = Integer.parseInt(data[5]);
		} catch (Exception e) {
			result = 0;
		}

		cateType = (int)result;

		try {
			result = Integer.parseInt(data[6]);
		} catch (Exception e) {
			result = 0;
		}

		regionType = (int)result;
		
		region = data[7];
	}

	public static final Parcelable.Creator<MenuData> CREATOR = new Creator<MenuData>() {

		public MenuData[] newArray(int size) {
			return new MenuData[size];
		}

		public MenuData createFromParcel(Parcel source) {
			return new MenuData(source);
		}

	};

	public int describeContents() {
		return 0;
	}

	public void writeToParcel(Parcel dest, int flags) {
		// This order must match the reads in the Parcel constructor slot for slot.
		dest.writeStringArray(new String[] {
				Long.toString(menuID), 
				menuIcon, 
				menuName,
				menuTitle,
				menuURL,
				Integer.toString(cateType),
				Integer.toString(regionType),
				region});
	}
}
