/*
 * Shows a local HTML file inside a card: on each expansion, a new FileWebView is created and
 * pointed at the stored absolute path. FileWebView turns on JavaScript and file access in its
 * constructor, so both are set before the page is loaded.
 */
package com.sysalix.vellamo.main.ui.cards;

import android.annotation.SuppressLint;
import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.FrameLayout;

import com.sysalix.skunkworks.ui.cards.CardsViewBaseCard;
import com.sysalix.skunkworks.ui.cards.CardsViewDefaultCard;

@SuppressLint("ViewConstructor")
public class ViewHtmlCard extends CardsViewDefaultCard {
    private static final String
            DEBUG_PUBLISH_FILENAME = "vellamo-last-details.html";

    private static final boolean
            DEBUG_PUBLISH_HTML = false;

    private final String mAbsFileName;

    public ViewHtmlCard(Context context, String absFileName, String title, CardsViewBaseCard.Elevation elevation) {
        super(context, elevation);
        mAbsFileName = absFileName;

        setCardTopbarTitle(title);
        setCardContextButtonMode(ContextButtonMode.ExpanderOneLevel, true);
    }

    @Override
    protected void onCardInjectExpandedView(FrameLayout basecontentview, LayoutInflater layoutInflater) {
        // The attribute set is null because the view is built in code rather than from XML.
        FileWebView detailsView = new FileWebView(basecontentview.getContext(), null);
        detailsView.loadDetailsFile(mAbsFileName);
        FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT);
        basecontentview.addView(detailsView, layoutParams);
    }

    //////////////////////////
    // Local Classes
    //////////////////////////

    public static class FileWebView extends WebView {
        /**
         * Guards enableJsAndFileAccess so the settings are applied at most once per view.
         */
        private boolean mAlreadyActivatedJs = false;

        public FileWebView(Context context, AttributeSet attrs) {
            super(context, attrs);

            setScrollbarFadingEnabled(true);
            setScrollBarStyle(WebView.SCROLLBARS_INSIDE_OVERLAY);
            setLongClickable(false);
            // The view's state is not saved or restored with the view hierarchy.
            setSaveEnabled(false);
            enableJsAndFileAccess();
        }


        /**
         * Expects a path starting with '/', which supplies the third slash of the URL.
         */
        public void loadDetailsFile(String detailsHtmlFilePath) {
            loadUrl("file://" + detailsHtmlFilePath);
        }

        @SuppressLint("SetJavaScriptEnabled")
        private void enableJsAndFileAccess() {
            WebSettings webSettings = getSettings();
            // If getSettings returns null, nothing is set and the flag stays false.
            if (!mAlreadyActivatedJs && webSettings != null) {
                webSettings.setAllowFileAccess(true);
                webSettings.setJavaScriptEnabled(true);
                mAlreadyActivatedJs = true;
            }
        }

    } // class FileWebView
}
