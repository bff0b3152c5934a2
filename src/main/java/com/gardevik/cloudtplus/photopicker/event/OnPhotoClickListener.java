package com.gardevik.cloudtplus.photopicker.event;

import android.view.View;

/**
 * The position is the grid adapter's; the pager opens at the photo's Index instead.
 */
public interface OnPhotoClickListener {

    /** A tapped photo cell and its adapter position, when not selecting. */
    void onClick(View v, int position);
}
