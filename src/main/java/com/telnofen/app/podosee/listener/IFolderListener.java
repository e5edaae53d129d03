/*
 * Defines the callback for folder selection, which reports either a position alone or the folder
 * list together with the chosen position.
 */
package com.telnofen.app.podosee.listener;

import com.telnofen.app.podosee.data.FolderImageData;

import java.util.ArrayList;

/**
 * 폴더가 선택되었을대 처리해주기 위한 리스너
 * 
 *
 */
public interface IFolderListener {

	public void OnSelectFolderEvent(int position);
	public void OnSelectFolderEvent(ArrayList<FolderImageData> dataList, int position);
}
