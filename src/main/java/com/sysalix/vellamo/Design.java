package com.sysalix.vellamo;

/**
 * Handy constants related to the design (mainly for quickly prototyping new layouts)
 */
public class Design {
    /** Height of top accent stripe */
    static final int TITLE_BAR_STRIPE_HEIGHT_PX = 0;

    /** Pager header dimensions and colors. */
    static final int PAGER_HEADER_HEIGHT_DP = 36;
    /**
     * Colors are ARGB; the leading 0xFF makes them fully opaque.
     */
    static final int PAGER_HEADER_COLOR_TEXT = 0xFFF0F0F0;
    /**
     * Same as the normal text color, so the active header shows no color change.
     */
    static final int PAGER_HEADER_COLOR_TEXT_ACTIVE = PAGER_HEADER_COLOR_TEXT;
    static final int PAGER_HEADER_COLOR_WINDOW = 0xFF323232;
    static final int PAGER_HEADER_COLOR_PROGRESS = 0xFF33B5E5;
    static final int PAGER_HEADER_COLOR_PROGRESS_BG = 0xFF4B4B4B;
    static final int PAGER_HEADER_PROGRESS_HEIGHT = 4;
    /**
     * Lowest alpha for the progress bar on the 0 to 255 scale.
     */
    static final int PAGER_HEADER_PROGRESS_ALPHAMIN = 80;
    
    /** Backdrop image size and resource */
    static final int BACKDROP_IMAGE_WIDTH  = 1600;
    /**
     * Together with the width, gives a 1600:1000 = 1.6 aspect ratio for the backdrop.
     */
    static final int BACKDROP_IMAGE_HEIGHT = 1000;
    static final int BACKDROP_IMAGE_R = R.drawable.artwork_aurorawide;
    
    /** Animation timings */
    static final int TIMING_SPLASHSCREEN_REMOVE_MS = 200;
    /**
     * Durations in milliseconds.
     */
    static final int TIMING_TITLE_ENTER_MS = 300;
    static final int TIMING_PAGERHEADER_ENTER_MS = 400;
    static final int TIMING_THREEDOTSMENU_ENTER_MS = 200;
    
    /** Give layout a little while to happen before adding animations */
    static final int TIMING_LET_LAYOUT_HAPPEN_MS = 10;

}
