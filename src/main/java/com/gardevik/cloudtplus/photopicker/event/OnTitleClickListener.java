package com.gardevik.cloudtplus.photopicker.event;

/**
 * Called with a date group number, 1..n, not with an adapter position.
 */
public interface OnTitleClickListener {

    /**
     * A date group was checked or unchecked as a whole.
     *
     * @param position the group id (sordid)
     * @param isCheck  whether the group is checked now
     */
    void onClick(int position, boolean isCheck);
}
