package com.denzcoskun.imageslider.models;

import com.denzcoskun.imageslider.constants.ScaleTypes;

/** Stand-in for the ImageSlideshow library's slide (not served by Maven): an image address and its title. */
public class SlideModel {
    public final String imageUrl;
    public final String title;

    /**
     * Unlike the library, the scale type is dropped.
     */
    public SlideModel(String imageUrl, String title, ScaleTypes scaleType) {
        this.imageUrl = imageUrl;
        this.title = title;
    }
}
