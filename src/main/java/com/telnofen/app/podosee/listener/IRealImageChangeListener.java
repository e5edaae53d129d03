package com.telnofen.app.podosee.listener;

import com.telnofen.app.podosee.data.ImageData;

import java.util.ArrayList;

/**
 * 표시할 실제 Image가 바뀌었을때 처리해주기 위한 리스너
 * 
 *
 */
public interface IRealImageChangeListener {

	/**
	 * Passes the single image that is now to be shown.
	 */
	public void OnChangeRealImage(ImageData data);
	/**
	 * ImageScrollview calls this form with its whole image list and the tapped index.
	 */
	public void OnChangeRealImage(ArrayList<ImageData> dataList, int position);
}
