/*
 * Carries one server entry (code, name, URL and a selection number) across Parcel boundaries by
 * flattening all four fields into a single string array.
 */
package com.telnofen.app.podosee.data;

import android.os.Parcel;
import android.os.Parcelable;

public class MenuServerData implements Parcelable {
	public String serverCode;
	public String serverName;
	public String serverURL;
	
	public int serverSelect;

	public MenuServerData() {
	}
	/**
	 * Reads the array in the same order writeToParcel writes it; a fourth element that is not an
	 * integer leaves serverSelect at 0, so "2" gives 2 but "x" gives 0.
	 */
	public MenuServerData(Parcel source) {
		String data[] = new String[4];

		source.readStringArray(data);

		serverCode = data[0];
		serverName = data[1];
		serverURL = data[2];
		
		int sid = 0;
		try{sid = Integer.parseInt(data[3]);} catch(Exception e){}
		serverSelect = sid;
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeStringArray(new String[] { serverCode, serverName, serverURL,
				Integer.toString(serverSelect) });
	}

	public static final Creator CREATOR = new Creator() {
		@Override
		public MenuServerData createFromParcel(Parcel source) {
			return new MenuServerData(source);
		}

		@Override
		public MenuServerData[] newArray(int size) {
			return new MenuServerData[size];
		}
	};
}
