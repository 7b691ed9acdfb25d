package com.denzcoskun.imageslider.constants;

/** Stand-in for the ImageSlideshow library's scale types (not served by Maven). */
public enum ScaleTypes {
    /**
     * The library also offers other scale types.
     */
    FIT
}
