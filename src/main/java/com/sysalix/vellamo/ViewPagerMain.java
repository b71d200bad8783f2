/*
 * Extends ViewPager to report paging to two optional listeners: a header that receives page
 * titles, the selected page and every scroll step, and a background that receives one scroll focus
 * value from 0 to 1. The latest selection and scroll position are cached, so a listener attached
 * later is brought up to date at once. Setting an adapter updates the page count and
 * re-initializes an attached header with the new titles.
 */
package com.sysalix.vellamo;

import android.content.Context;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;

import java.util.ArrayList;
import java.util.List;

public class ViewPagerMain extends ViewPager {
    
    private HeaderListener mHeaderListener;
    private BackgroundListener mBackgroundListener;
    
    private int mPageCount;
    private int mSelPage;
    private int mTransState = SCROLL_STATE_IDLE;
    private int mTransPage = 0;
    private float mTransNx = 0;
    private int mTransPx = 0;

    public ViewPagerMain(Context context, AttributeSet atts) {
        super(context, atts);
        
        setOnPageChangeListener(mPageChangeListener);
    }
    
    public void setHeaderListener(HeaderListener headerListener) {
        // The old header is cleared before a new one is attached.
        if (mHeaderListener != null) {
            mHeaderListener.headerClear();
        }
        mHeaderListener = headerListener;
        if (mHeaderListener != null) {
            // Titles are sent first, then the selection, then the cached scroll position, so the
            // header has its names before positioning labels.
            mHeaderListener.headerInit(getPageNames());
            mHeaderListener.headerOnSelection(mSelPage);
            mHeaderListener.headerOnTransition(mTransPage, mTransNx, mTransPx);
        }
    }
    
    public void setBackgroundListenter(BackgroundListener backgroundListener) {
        mBackgroundListener = backgroundListener;
        // Focus is (page + offset) / (pages - 1), e.g. three pages at page 1 with offset 0.5 gives
        // 0.75; single-page and empty pagers are skipped to avoid dividing by zero.
        if (mBackgroundListener != null && mPageCount > 1) {
            mBackgroundListener.onScrollFocusChanged((mTransPage + mTransNx) / (mPageCount - 1));
        }
    }
    
    @Override
    public void setAdapter(PagerAdapter adapter) {
        super.setAdapter(adapter);
        mPageCount = adapter != null ? adapter.getCount() : 0;
        if (mHeaderListener != null) {
            // Re-attaching the same header clears it and re-sends the new adapter's titles.
            setHeaderListener(mHeaderListener);
        }
    }
    
    private final OnPageChangeListener mPageChangeListener = new OnPageChangeListener() {

        @Override
        public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
            mTransPage = position;
            mTransNx = positionOffset;
            mTransPx = positionOffsetPixels;
            if (mHeaderListener != null) {
                mHeaderListener.headerOnTransition(mTransPage, mTransNx, mTransPx);
            }
            if (mBackgroundListener != null && mPageCount > 1) {
                mBackgroundListener.onScrollFocusChanged((mTransPage + mTransNx) / (mPageCount - 1));
            }
        }

        @Override
        public void onPageSelected(int page) {
            mSelPage = page;
            if (mHeaderListener != null) {
                mHeaderListener.headerOnSelection(mSelPage);
            }
            // When no scroll is in progress, report the settled position here
            if (mTransState == SCROLL_STATE_IDLE) {
                // With no scroll running, selection alone would leave listeners at the old
                // position, so a settled scroll to the new page is synthesized.
                onPageScrolled(page, 0, 0);
            }
            if (page == 1) {
                // Keep up to three pages cached on each side
                setOffscreenPageLimit(3);
            }
        }
        
        @Override
        public void onPageScrollStateChanged(int state) {
            mTransState = state;
        }
    };
    
    private List<String> getPageNames() {
        final List<String> tabNames = new ArrayList<String>();
        final PagerAdapter adapter = getAdapter();
        if (adapter != null) {
            // mPageCount is updated here and when the adapter is set.
            mPageCount = adapter.getCount();
            for (int i = 0; i < mPageCount; i++) {
                final CharSequence ncseq = adapter.getPageTitle(i);
                // Titles are cast to String, so the adapter's getPageTitle must return String
                // instances or null.
                tabNames.add((String)ncseq);
            }
        }
        return tabNames;
    }
    
    // ---
    
    public interface HeaderListener {
        /**
         * ViewPagerMain calls headerClear on the old header, then headerInit, headerOnSelection
         * and headerOnTransition in that order on attach; headerOnTransition then follows each
         * scroll step.
         */
        public abstract void headerInit(List<String> tabNames);
        public abstract void headerClear();
        public abstract void headerOnTransition(int page, float positionOffset, int positionOffsetPixels);
        public abstract void headerOnSelection(int selectedPage);
    }
    
    public interface BackgroundListener {
        /**
         * @param scrollFocus The location of the scroller focus between all pages
         * in range 0 to 1
         */
        public abstract void onScrollFocusChanged(float scrollFocus);
    }
    
}
