/*
 * Keeps one item's photo list in step with the item's status and caps how many photos it may take.
 * The constructor records the status and loads the list. update reloads the list and, when the
 * given item's status differs from the recorded one, deletes every stored photo before recording
 * the new status.
 */
package com.zallevio.managers;

import com.zallevio.model.M4Flag;
import com.zallevio.model.M4Item;
import com.zallevio.model.M4Media;
import com.zallevio.model.M4RetCode;

import java.util.List;

public class VItemPhotoManager {
	public static final int MAX_PHOTO = 2;
	private List<M4Media> photos;
	private int curItemStatus;
	private M4Item item;
	public VItemPhotoManager(M4Item item)
	{
		this.item = item;
		curItemStatus = item.getStatus();
		getPhotos();
	}
	public synchronized boolean canTakePhoto()
	{
		// The MAX_PHOTO cap applies only when photos are required and the status is a photo
		// exception; in every other case a photo is allowed.
		if(M4Flag.requirePhotoItem() && M4RetCode.isPhotoItemException(item.getStatus()))
		{
			if(getPhotoCount()>=MAX_PHOTO)
			{
				return false;
			}
		}
		return true;
	}
	public synchronized void update(M4Item item)
	{
		getPhotos();
		if(curItemStatus!=item.getStatus())
		{
			clearPhoto();
			curItemStatus = item.getStatus();
		}
	}
	public synchronized int getPhotoCount()
	{
		if(photos != null)
			return photos.size();
		return 0;
	}
	
	private synchronized void getPhotos()
	{
		// Without the photo flag the list keeps its last value, null at first or after clearPhoto,
		// so getPhotoCount gives 0.
		if(M4Flag.requirePhotoItem())
			photos = M4Media.listItemPhoto(item.serialno, item.lineno);
	}
	
	private synchronized void clearPhoto()
	{
		if(photos != null)
		{
			for(M4Media m : photos)
			{
				VMediaManger.deleteMedia(m);
			}
		}
		item.clearPhoto();
		photos = null;
	}
}
