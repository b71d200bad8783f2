/*
 * Draws a panning backdrop behind the pager: the container holds a single BackdropView that is
 * scaled to cover the whole container while keeping the design image's aspect ratio. ViewPagerMain
 * reports a scroll focus from 0 to 1 through onScrollFocusChanged, and the backdrop slides left in
 * proportion to it. onLayout passes the container size down. The image is rescaled and decoded
 * again only when that size changes, and each new focus value moves the child with layout().
 */
package com.sysalix.vellamo;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.os.Build;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;

import com.sysalix.skunkworks.ui.UiUtils;
import com.sysalix.skunkworks.utils.Logger;

public class ViewPagerBackground extends ViewGroup implements ViewPagerMain.BackgroundListener {
    
    private BackdropView mBackdropView;
    
    public ViewPagerBackground(Context context, AttributeSet attrs) {
        super(context, attrs);
        mBackdropView = new BackdropView(context);
        addView(mBackdropView);
    }
    
    @Override
    public void onScrollFocusChanged(float scrollFocus) {
        mBackdropView.setScrolling(scrollFocus);
    }
    
    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        // The child is placed by BackdropView.layout() inside repositionFromScrollFocus, not here;
        // this only pushes the current size down.
        mBackdropView.resizeToContainer(getWidth(), getHeight());
    }

    private class BackdropView extends View {
        
        private int mContainerWidth;
        private int mContainerHeight;
        private float mScrolling;
        
        /**
         * Design size is used until the first resizeToContainer call replaces it with the scaled
         * size.
         */
        private int mWidth = Design.BACKDROP_IMAGE_WIDTH;
        private int mHeight = Design.BACKDROP_IMAGE_HEIGHT;

        public BackdropView(Context context) {
            super(context);
        }
        
        public void resizeToContainer(int containerWidth, int containerHeight) {
            // The guard keeps repeated layout passes with an unchanged size from decoding and
            // scaling the bitmap again.
            if (containerWidth != mContainerWidth || containerHeight != mContainerHeight) {
                mContainerWidth = containerWidth;
                mContainerHeight = containerHeight;
                
                final float defWidth = Design.BACKDROP_IMAGE_WIDTH;
                final float defHeight = Design.BACKDROP_IMAGE_HEIGHT;
                final float sx = mContainerWidth / defWidth;
                final float sy = mContainerHeight / defHeight;
                // Scale to cover the whole container while keeping the aspect ratio
                final float s = Math.max(sx, sy);
                mWidth = (int)(defWidth * s);
                mHeight = (int)(defHeight * s);
                repositionFromScrollFocus();
                
                // Honeycomb and later get the scaled bitmap; older versions only get the flat
                // backdrop color.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
                    try {
                        final Bitmap bitmap = BitmapFactory.decodeResource(getResources(),
                                R.drawable.view_pager_back);
                        final Bitmap scaledBitmap = Bitmap.createScaledBitmap(
                                bitmap, mWidth, mHeight, false);
                        // The full-size decode is released as soon as the scaled copy exists, so
                        // only one large bitmap stays in memory.
                        bitmap.recycle();
                        UiUtils.setBackground(this, new BitmapDrawable(getResources(), scaledBitmap));
                    } catch (Error e) {
                        // In case of emergencies, fall back to a plain color
                        Logger.warn("ViewPagerBackground: running very low on memory! " +
                                "skipping background.");
                        UiUtils.setBackground(this, new ColorDrawable(
                                getResources().getColor(R.color.DesignColorBackdrop)));
                    }
                } else {
                    UiUtils.setBackground(this, new ColorDrawable(
                            getResources().getColor(R.color.DesignColorBackdrop)));
                }
            }
        }
        
        public void setScrolling(float scrollFocus) {
            mScrolling = scrollFocus;
            // Until a container size is known, the focus is only stored; resizeToContainer applies
            // it later through repositionFromScrollFocus.
            if (mContainerHeight > 0) {
                repositionFromScrollFocus();
            }
        }
        
        private void repositionFromScrollFocus() {
            // Focus 0 puts the image's left edge at x 0, and focus 1 shifts it by (mWidth -
            // mContainerWidth) so its right edge meets the container's right edge; with the
            // 1920-wide example, focus 0.5 gives offset -600.
            final int offset = (int)(- mScrolling * (mWidth - mContainerWidth));
            layout(offset, 0, mWidth + offset, mHeight);
        }
        
    }

}
