/*
 * Supplies the image views of a NineGridImageView. The grid asks it to create a view only when it
 * has no child for an image index, and asks it to fill every shown view on each data change.
 */
package com.calnotix.callkit.widgets.ninegrid;

import android.content.Context;
import android.widget.ImageView;

import com.facebook.drawee.view.SimpleDraweeView;

import java.util.List;

/**
 * Creates, fills and handles taps on the image views of a NineGridImageView.
 */
public abstract class NineGridAdapter<T> {

    /**
     * Called for every shown image on each setImagesData, reused views included, so it must
     * overwrite whatever an earlier item left in the view.
     */
    protected abstract void onDisplayImage(Context context, ImageView imageView, T t);

    protected ImageView generateImageView(Context context) {
        return new SimpleDraweeView(context);
    }

    /**
     * position is the one given to NineGridImageView.setAdapter, index the tapped image in list.
     */
    protected void onItemImageClick(Context context, ImageView imageView, int position, int index, List<T> list) {
    }
}
