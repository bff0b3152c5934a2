package com.gardevik.cloudtplus.photopicker.event;

import com.gardevik.cloudtplus.photopicker.entity.Photo;

/**
 * Returning false leaves the selection as it was; the pager then resets its check box from the
 * selection.
 */
public interface OnItemCheckListener {

    /**
     * Asked before a photo's check is toggled.
     *
     * @param isCheck           whether the photo is checked before the tap
     * @param selectedItemCount how many photos are checked before the tap
     * @return true to let the toggle happen
     */
    boolean OnItemCheck(int position, Photo photo, boolean isCheck, int selectedItemCount);
}
