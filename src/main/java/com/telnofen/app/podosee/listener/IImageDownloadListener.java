package com.telnofen.app.podosee.listener;

import com.telnofen.app.podosee.data.ImageData;

/**
 * Image 다운로드가 완료되었을때 처리해주기 위한 리스너
 * 
 *
 */
public interface IImageDownloadListener {

	/**
	 * Called with the ImageData whose download has completed.
	 */
	public void OnDownloadComplete(ImageData data);
	
}
