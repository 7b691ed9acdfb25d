package com.denzcoskun.imageslider;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.bumptech.glide.Glide;
import com.denzcoskun.imageslider.constants.ScaleTypes;
import com.denzcoskun.imageslider.models.SlideModel;

import java.util.List;

/**
 * Stand-in for the ImageSlideshow library's slider (not served by Maven): shows every slide side by
 * side, each image loaded with Glide, instead of sliding through them.
 */
public class ImageSlider extends LinearLayout {

    public ImageSlider(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setImageList(List<SlideModel> slides, ScaleTypes scaleType) {
        removeAllViews();
        for (SlideModel slide : slides) {
            ImageView image = new ImageView(getContext());
            // Always fit-centres; the library applies the scale type passed in.
            image.setScaleType(ImageView.ScaleType.FIT_CENTER);
            image.setContentDescription(slide.imageUrl);
            addView(image, new LayoutParams(0, LayoutParams.MATCH_PARENT, 1));
            Glide.with(this).load(slide.imageUrl).into(image);
        }
    }
}
