/*
 * Shows chapter result pages. renderChapter loads a local file by absolute path, or shows a
 * centred white-on-black notice when there is no path, and clearResults blanks the view to black.
 * The constructor sets scrolling, zoom and script options once. View state saving is turned off,
 * so content must be loaded again after the view is recreated.
 */
package com.sysalix.vellamo;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.content.Context;
import android.os.Build;
import android.util.AttributeSet;
import android.view.View;
import android.webkit.WebSettings;
import android.webkit.WebView;

@SuppressLint("SetJavaScriptEnabled")
public class ResultsDetailsWebView extends WebView  {

	@TargetApi(11)
	public ResultsDetailsWebView(Context context, AttributeSet atts) {
		super(context, atts);

		setScrollbarFadingEnabled(true);
        setScrollBarStyle(View.SCROLLBARS_INSIDE_OVERLAY);

        setLongClickable(false);

        setSaveEnabled(false);

        final WebSettings settings = getSettings();
        if (settings != null) {
            settings.setAllowFileAccess(true);
            settings.setJavaScriptEnabled(true);
            settings.setUseWideViewPort(false);
            settings.setSupportZoom(true);
            settings.setBuiltInZoomControls(true);
            // setDisplayZoomControls only exists from API 11, so older versions still show the
            // on-screen zoom buttons.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
            	settings.setDisplayZoomControls(false);
            settings.setDefaultZoom(WebSettings.ZoomDensity.FAR);
        }

        setInitialScale(100);
 	}

	public void clearResults() {
        // show a black screen
        loadHTML("<html><head></head><body bgcolor='black'></body></html>");
	}

	public void renderChapter(String chapter) {
	    if (chapter != null)
	    {
	    	loadUrl("file://" + chapter);
	    }
	    else
	    {
            showMessageScreen("<h2>Results not available.<br/>Please run a chapter.</h2>");
	    }
	}

    private void loadHTML(String html) {
        // With a null encoding, loadData treats the text as URL-encoded, so a literal percent sign
        // must be written as %25.
        loadData(html, "text/html; charset=UTF-8", null);
    }

    private void showMessageScreen(String htmlMsgText) {
        final String style = "background: black; color: white; text-align: center; margin: 0;";
        // After decoding, %25 becomes a single %, which places the message 30% of the way down the
        // page.
        final String divstyle = "position: relative; top: 30%25; font-size: 18pt; margin: 10pt;";
        final String msg;
        msg = "<html><head></head><body style='"
            + style
            + "'>"
            + "  <div style='" + divstyle
            + "'>"
            + htmlMsgText
            + "  </div>"
            + "</body></html>";
        loadHTML(msg);
    }
}
