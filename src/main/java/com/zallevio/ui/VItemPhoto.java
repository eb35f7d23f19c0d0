/*
 * Tracks the photos attached to one item and limits how many can be taken. The list of photos is
 * loaded only when M4Flag.requirePhotoItem() is on; otherwise the count stays 0. When update sees
 * that the item's status has changed, it deletes the existing photos so they do not carry over to
 * the new status.
 */
package com.zallevio.ui;

import com.zallevio.model.M4Flag;
import com.zallevio.model.M4Item;
import com.zallevio.model.M4Media;
import com.zallevio.model.M4RetCode;

import java.util.List;

public class VItemPhoto {
    public static final int MAX_PHOTO = 2;

    private M4Item item;
    private int curItemStatus;
    private List<M4Media> photos;

    public VItemPhoto(M4Item item){
        this.item = item;
        this.curItemStatus = item.getStatus();
        getPhotos();
    }

    // Any photo exception, max photo is 2;
    public boolean canTakePhoto(){
        boolean status = true;
        if(M4Flag.requirePhotoItem() &&
                M4RetCode.isPhotoItemException(item.getStatus()) &&
                getPhotoCount() >= MAX_PHOTO){
            // All three conditions must hold to block a photo, so items whose status is not a
            // photo exception have no limit.
            status = false;
        }
        return status;
    }

    public void update(M4Item iItem){
        // The list is reloaded before the status check, so a status change deletes the photos that
        // are stored now.
        getPhotos();
        if(curItemStatus != iItem.getStatus()){
            clearPhoto();
            curItemStatus = iItem.getStatus();
        }
    }

    public int getPhotoCount(){
        return photos != null? photos.size():0;
    }

    private void getPhotos(){
        if(M4Flag.requirePhotoItem()) {
            photos = M4Media.listItemPhoto(item.serialno, item.lineno);
        }
    }

    private void clearPhoto(){
        if(photos != null){
            for(M4Media photo: photos){
                // Each stored media file is deleted through VMedia before the item's own photo
                // data is cleared.
                VMedia.deleteMedia(photo);
            }
        }
        item.clearPhoto();
        photos = null;
    }
}
