/*
 * Groups images into FolderImageData entries keyed by the directory part of each file path.
 * sortImageData clears the folders, then searches them in order for each image and creates a
 * folder when none matches. getFolderList, getFolderCnt and getFolderInfo read the result, and
 * addFolderdata appends to it directly.
 */
package com.telnofen.app.podosee.views;

import com.telnofen.app.podosee.data.FolderImageData;
import com.telnofen.app.podosee.data.ImageData;

import java.util.ArrayList;

/**
 * Folder별로 Image를 담아 놔야할때 쓰이는 class
 * 
 *
 */
public class ImagebyFolder {

	ArrayList<FolderImageData> folders = new ArrayList<FolderImageData>();
	
	public ImagebyFolder() {
		
	}
	
	public ImagebyFolder(ArrayList<ImageData> data) {
		
		if(data != null) {
			sortImageData(data);
		}
	}
	
	//cache Image == 하나 폴더..
	public ImagebyFolder(String folderName, ArrayList<ImageData> data) {
		// Puts every image in one named folder; unlike sortImageData, it sets no count, thumbnail,
		// id or path on that folder.
		FolderImageData folderInfo = new FolderImageData(folderName);
		
		if(data != null) {
			for(int n = 0 ; n < data.size() ; n++) {
				ImageData idata = data.get(n);
				
				folderInfo.addImageData(idata);
			}
		}
		
		folders.add(folderInfo);
	}
	
	
	public void addFolderdata(FolderImageData data) {
		folders.add(data);
	}
	
	
	public void sortImageData(ArrayList<ImageData> list) {
		folders.clear();
		
		for(int n = 0 ; n < list.size() ; n++) {
			ImageData data = list.get(n);
			
			//Folder정보를 구한다.. 전체정보에서 , Folder이름만 빼서 정리하며 된다.
			String path = getFolderPath(data.filePath);
			
			boolean hasFolder = false;
			for(int i = 0 ; i < folders.size() ; i++) {
				FolderImageData folderInfo = folders.get(i);
				
				
				if(folderInfo.isSameFolder(path)) {
					folderInfo.addImageData(data);
					// nCount is kept equal to the folder's list size after every add.
					folderInfo.nCount = folderInfo.getImageList().size();
					
					hasFolder = true;
				
					break;	//해당 폴더를 찾앗을 경우만...
				}
			}
			
			if(!hasFolder) {			//Folder에 포함되지 않았을 경우 Folder를 만들고, 해당 Image를 넣는다.
				FolderImageData folderInfo = new FolderImageData(path);
				folderInfo.addImageData(data);
				folderInfo.nCount = folderInfo.getImageList().size();
				// The first image found for a folder supplies the folder's thumbnail, id and path.
				folderInfo.thumbPath = data.fileThumbPath;
				folderInfo.imageID = data.fileID;
				folderInfo.ImagePath = data.filePath;
				
				folders.add(folderInfo);
			}
		}
	}
	
	
	public ArrayList<FolderImageData> getFolderList() {
		return folders;
	}
	
	
	public String getFolderPath(String filePath) {
		String folderPath = "";
		
		// Example: /sdcard/DCIM/a.jpg gives /sdcard/DCIM, while a path with no slash, or only a
		// leading one, gives an empty string; a null filePath throws.
		int pos = filePath.lastIndexOf("/");
		
		if(pos > 0) {
			folderPath = filePath.substring(0, pos);
		}
		
		return folderPath;
	}
	
	//Folder Count를 구한다.
	public int getFolderCnt() {
		return folders.size();
	}
	
	//Folder의 정보를 구한다.
	public FolderImageData getFolderInfo(int index) { 
		
		// An out-of-range index returns null instead of throwing.
		if(index < 0 || index > folders.size() - 1 ) return null;
		
		return folders.get(index);
	}
}
