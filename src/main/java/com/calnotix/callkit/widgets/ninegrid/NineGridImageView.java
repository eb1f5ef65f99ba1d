/*
 * Lays out a moment's images as one sized picture or as a grid of equal square cells.
 * setImagesData reuses existing children, trims extra ones, creates missing ones through the
 * adapter and has the adapter fill each one. onMeasure then sizes the children from the child
 * count, and onLayout places them by column. setAdapter must come before setImagesData, because
 * creation, filling and taps all go through the adapter. The images list is shared by onMeasure
 * and the tap listener.
 */
package com.calnotix.callkit.widgets.ninegrid;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.calnotix.callkit.bean.ImageInfo;
import com.calnotix.callkit.bean.user.MomentInfo;

import java.util.Collections;
import java.util.List;

/**
 * Shows up to maxSize images of a moment: one image alone, otherwise a grid of three columns
 * (four images as 2x2 in show style 0).
 */
public class NineGridImageView extends ViewGroup {
    private int maxSize = 9;
    private int showStyle;
    private boolean squareSingleImg;
    private int singleImgWidth;
    private int singleImgHeight;
    /**
     * The gap is 4dp, fixed at construction. It is used both when measuring cell sizes and for the
     * offsets in onLayout, so the two stay consistent.
     */
    private final int gap;

    private NineGridAdapter<ImageInfo> adapter;
    private int position;
    private List<ImageInfo> images = Collections.emptyList();

    private final OnClickListener imageClickListener = new OnClickListener() {
        @Override
        public void onClick(View v) {
            // indexOfChild works as the image index because setImagesData keeps child i showing
            // images.get(i).
            adapter.onItemImageClick(getContext(), (ImageView) v, position, indexOfChild(v), images);
        }
    };

    public NineGridImageView(Context context) {
        this(context, null);
    }

    public NineGridImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        gap = (int) (4 * context.getResources().getDisplayMetrics().density);
    }

    public void setSquareSingleImg(boolean square) {
        squareSingleImg = square;
    }

    public void setMaxSize(int maxSize) {
        this.maxSize = maxSize;
    }

    public void setShowStyle(int showStyle) {
        this.showStyle = showStyle;
    }

    public void setSingleImgWidth(int width) {
        singleImgWidth = width;
    }

    public void setSingleImgHeight(int height) {
        singleImgHeight = height;
    }

    public void setAdapter(NineGridAdapter<ImageInfo> adapter, int position) {
        this.adapter = adapter;
        this.position = position;
    }

    public void setImagesData(MomentInfo moment) {
        images = moment.images != null ? moment.images : Collections.<ImageInfo>emptyList();
        // Images past maxSize are never shown; for example, 12 images with maxSize 9 give 9
        // children.
        int count = Math.min(images.size(), maxSize);
        // Removing from the end keeps the remaining children at the same indices as their images.
        while (getChildCount() > count) {
            removeViewAt(getChildCount() - 1);
        }
        for (int i = 0; i < count; i++) {
            ImageView imageView;
            if (i < getChildCount()) {
                imageView = (ImageView) getChildAt(i);
            } else {
                imageView = adapter.generateImageView(getContext());
                // Only new views get the listener; reused children keep the one they were given
                // when created.
                imageView.setOnClickListener(imageClickListener);
                addView(imageView);
            }
            adapter.onDisplayImage(getContext(), imageView, images.get(i));
        }
        // Needed because the child count, and so the measured height, may have changed even when
        // the view's size did not.
        requestLayout();
    }

    private int columns(int count) {
        // Examples: 1 image gives 1 column; 4 images in show style 0 give 2 columns (a 2x2 grid);
        // every other count gives 3 columns.
        return count == 1 ? 1 : (showStyle == 0 && count == 4 ? 2 : 3);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int width = MeasureSpec.getSize(widthMeasureSpec);
        int available = width - getPaddingLeft() - getPaddingRight();
        int count = getChildCount();
        int height = 0;
        if (count == 1) {
            // Without a set size, the single image's box is two thirds of the content width, and
            // the height defaults to the same value, making a square box.
            int w = singleImgWidth > 0 ? singleImgWidth : available * 2 / 3;
            int h = singleImgHeight > 0 ? singleImgHeight : w;
            // Safe to index 0 because one child means setImagesData saw at least one image, and
            // child 0 shows images.get(0).
            ImageInfo info = images.get(0);
            if (!squareSingleImg && info.width > 0 && info.height > 0) {
                // Keeps the image's aspect ratio inside the w x h box.
                float scale = Math.min((float) w / info.width, (float) h / info.height);
                // Example: a 600x600 box and a 1200x800 image give scale min(0.5, 0.75) = 0.5, so
                // the image is drawn at 600x400.
                w = Math.round(info.width * scale);
                h = Math.round(info.height * scale);
            }
            // Only the width is capped to the content width; the height keeps its computed value.
            w = Math.min(w, available);
            getChildAt(0).measure(MeasureSpec.makeMeasureSpec(w, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(h, MeasureSpec.EXACTLY));
            height = h;
        } else if (count > 1) {
            // Cells are always a third of the width less two gaps, even in the 2x2 style, so four
            // images leave the third column empty. Example: 320 px available with a gap of 8 gives
            // (320 - 16) / 3 = 101.
            int cell = (available - gap * 2) / 3;
            // Ceiling division: 5 images in 3 columns give (5 + 2) / 3 = 2 rows.
            int rows = (count + columns(count) - 1) / columns(count);
            int spec = MeasureSpec.makeMeasureSpec(cell, MeasureSpec.EXACTLY);
            for (int i = 0; i < count; i++) {
                getChildAt(i).measure(spec, spec);
            }
            // Example: 2 rows of 101 px with an 8 px gap give 2 * 101 + 8 = 210 px of content
            // height.
            height = rows * cell + (rows - 1) * gap;
        }
        setMeasuredDimension(width, height + getPaddingTop() + getPaddingBottom());
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        int count = getChildCount();
        int columns = columns(count);
        for (int i = 0; i < count; i++) {
            View child = getChildAt(i);
            int w = child.getMeasuredWidth();
            int h = child.getMeasuredHeight();
            // The column is i % columns and the row is i / columns; a single image lands at the
            // top-left corner inside the padding.
            int left = getPaddingLeft() + (i % columns) * (w + gap);
            int top = getPaddingTop() + (i / columns) * (h + gap);
            child.layout(left, top, left + w, top + h);
        }
    }
}
