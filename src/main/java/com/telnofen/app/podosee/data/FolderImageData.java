/*
 * Holds the ImageData entries of one album folder, identified by an exact folder path string that
 * isSameFolder compares. After clearData both the list and the path are null, so the object must
 * not be used again.
 */
package com.telnofen.app.podosee.data;

import java.util.ArrayList;

//앨범폴더 정보
public class FolderImageData {
	String folderPath = null;
	ArrayList<ImageData> foldersImage = new ArrayList<ImageData>();
	
	public int id;
	public String ImagePath;
	public String thumbPath;
	public long imageID;
	public int nCount;
	
	public void clearData() {
		foldersImage.clear();
		foldersImage = null;
		folderPath = null;
	}
	
	public FolderImageData(String sfolder) {
		folderPath = sfolder;
	}
	
	public boolean isSameFolder(String newFolderPath) {
		if(folderPath.compareTo(newFolderPath) == 0) return true;
		else return false;
	}
	
	public void addImageData(ImageData _item) {
		foldersImage.add(_item);
	}
	
	public ArrayList<ImageData> getImageList() {
		return foldersImage;
	}
	
	public String getFolderName() {
		return folderPath;
	}
	
	//imagelist 삭제
	public void deleteImage(ImageData _img) {
		// Only the first entry with a matching fileID is removed. The loop stops right after
		// remove, which keeps the for-each iterator from throwing on its next step.
		for(ImageData data : foldersImage)
		{
			if(data.fileID == _img.fileID)
			{
				foldersImage.remove(data);
				break;
			}
		}
	}
}
