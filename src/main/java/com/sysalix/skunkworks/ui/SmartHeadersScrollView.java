/*
 * Keeps chosen header views stuck to the top of the scroll view while their section scrolls,
 * moving them with translationY instead of re-laying them out. Headers are given top to bottom,
 * stored bottom to top, and held weakly. Each layout records every header's position in the
 * scrolled content, and each layout or scroll repositions them. A lower header pushes the one
 * above it up and out once it reaches it. Below API 11, where view translation is not available,
 * it does nothing.
 */
package com.sysalix.skunkworks.ui;

import android.annotation.TargetApi;
import android.content.Context;
import android.graphics.Point;
import android.os.Build;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewParent;
import android.widget.ScrollView;

import com.sysalix.skunkworks.utils.Logger;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;

public class SmartHeadersScrollView extends ScrollView {
    private static final boolean IS_SUPPORTED =
            Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB;
    /**
     * Gap in pixels kept between a pushed-up header and the header below it.
     */
    private static final int VERTICAL_SPACE = 20;

    private static class HeaderStruct {
        /**
         * Held weakly so a header dropped from the hierarchy is not kept alive; cleared entries
         * are pruned on the next layout.
         */
        public final WeakReference<View> viewRef;
        public Point initialPos;

        public HeaderStruct(View view) {
            viewRef = new WeakReference<View>(view);
            initialPos = null;
        }
    }

    private ArrayList<HeaderStruct> mHeaders = null;

    public SmartHeadersScrollView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public static boolean getIsSupported() {
        return IS_SUPPORTED;
    }

    public void setHeadersListTopToBottom(ArrayList<View> list) {
        // Only meaningful where supported:
        if (IS_SUPPORTED) {
            // Each call replaces any earlier list; null entries are logged and skipped.
            mHeaders = new ArrayList<HeaderStruct>();

            for (View hdr : list) {
                if (hdr != null)
                    mHeaders.add(new HeaderStruct(hdr));
                else
                    Logger.apierror("SmartHeadersScrollView: unexpected null header. skipping it.");
            }

            // Reverse the layout order for more straightforward behaviour.
            Collections.reverse(mHeaders);
        }
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        super.onLayout(changed, l, t, r, b);
        if (IS_SUPPORTED && mHeaders != null) {
            // getLeft and getTop exclude translation, so recording after earlier fixing still
            // gives the untranslated positions.
            recordInitialPositions(); // Relative to me.
            fixateHeaders();
        }
    }

    @Override
    protected void onScrollChanged(int l, int t, int oldl, int oldt) {
        super.onScrollChanged(l, t, oldl, oldt);
        if (IS_SUPPORTED && mHeaders != null)
            fixateHeaders();
    }

    private void recordInitialPositions() {
        int[] viewOffset = { 0, 0 };

        Iterator<HeaderStruct> i = mHeaders.iterator();
        while (i.hasNext()) {
            HeaderStruct header = i.next();
            View view = header.viewRef.get();
            if (view == null) {
                i.remove();
                continue;
            }

            if (findViewPositionInThis(view, viewOffset)) {
                if (header.initialPos == null)
                    header.initialPos = new Point();
                header.initialPos.set(viewOffset[0], viewOffset[1]);
            } else
                i.remove();
        }
    }

    private boolean findViewPositionInThis(View view, int[] location) {
        // only at or above this view:
        int x = view.getLeft();
        int y = view.getTop();
        boolean ok = false;

        // Walks up, adding each ancestor's offset until the nearest SmartHeadersScrollView, whose
        // own offset is left out, so the result is in content coordinates regardless of scrolling.
        // Without such an ancestor it returns false and the caller drops the header.
        for (ViewParent viewParent = view.getParent(); viewParent instanceof View; viewParent = ((View) viewParent)
                .getParent()) {
            if (viewParent instanceof SmartHeadersScrollView) {
                ok = true; // I found the container.
                break;
            }

            x += ((View) viewParent).getLeft();
            y += ((View) viewParent).getTop();
        }

        location[0] = x;
        location[1] = y;
        return ok;
    }

    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
    private void fixateHeaders() {
        // Fixate naively.
        int scrollY = getScrollY(), prevViewTop = Integer.MIN_VALUE;

        for (HeaderStruct header : mHeaders) {
            View view = header.viewRef.get();
            if (view == null || header.initialPos == null) // Skip dead Weak refs and unmeasured items
                continue;

            int viewY = header.initialPos.y;
            // tY is how far the header must move down to sit at the viewport's top; headers still
            // below the top stay put.
            int tY = scrollY - viewY;
            if (tY < 0)
                tY = 0;

            if (prevViewTop != Integer.MIN_VALUE) {
                // Example: scrollY 500, header B at 520 and header A at 100, both 40 tall. B comes
                // first with tY 0 and top 20. A wants tY 400, giving bottom 40, which passes 20 -
                // 20. So tY drops by 20 + 20 to 360, and A spans -40 to 0, 20 pixels above B.
                int viewBottom = (viewY + tY - scrollY) + view.getHeight();
                if (viewBottom > prevViewTop - VERTICAL_SPACE) // Oops, put a little between
                    tY -= (viewBottom - prevViewTop) + VERTICAL_SPACE;
            }

            view.setTranslationY(tY);
            prevViewTop = (viewY + tY - scrollY);
        }
    }
}
