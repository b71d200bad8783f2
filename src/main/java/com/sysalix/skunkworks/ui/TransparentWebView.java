/*
 * Configures a WebView once at construction: it removes the background, uses a transparent
 * background color, renders in software, turns off the drawing cache and state saving, overlays
 * the scrollbars, and enables JavaScript and file access. On the first onLayout it tries
 * JavaScript and file access again, fixes the zoom at 100% with zooming off, and then calls the
 * onFirstLayout hook for subclasses. Two flags make each of these steps run at most once per
 * instance.
 */
package com.sysalix.skunkworks.ui;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.content.Context;
import android.graphics.Color;
import android.graphics.Paint;
import android.os.Build;
import android.util.AttributeSet;
import android.view.View;
import android.webkit.WebSettings;
import android.webkit.WebView;

import com.sysalix.skunkworks.utils.AndroidTargetInfo;
import com.sysalix.skunkworks.utils.Logger;

/**
 * A WebView with a transparent background, software rendering, JavaScript and
 * file access enabled, and one-to-one zoom.
 */
public class TransparentWebView extends WebView {
	private static final boolean FIX_TRANSPARENT_WEBVIEW_BUG = true;
	
	/**
	 * Guards onLayout so that customization and onFirstLayout run only on the first layout pass.
	 */
	private boolean mAlreadyLayouted = false;
	/**
	 * Becomes true only when settings were non-null, so if the constructor found no settings, the
	 * first layout tries again.
	 */
	private boolean mAlreadyActivatedJs = false;
	
	@TargetApi(Build.VERSION_CODES.HONEYCOMB)
	public TransparentWebView(Context context, AttributeSet attrs) {
		super(context, attrs);
		
		// Remove background
		UiUtils.removeBackground(this);
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH && AndroidTargetInfo.isImplementorFiftyOne()) {
			Logger.apierror("Fixing transparent Webview on this device");
			setBackgroundColor(1); // almost transparent color, instead of a fully transparent one, on these devices
		} else {
			setBackgroundColor(Color.TRANSPARENT);
		}
		
		// Software layer
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
			setLayerType(View.LAYER_TYPE_SOFTWARE, new Paint()); // software renderer
		}
		// Drawing cache disabled
		setDrawingCacheBackgroundColor(Color.TRANSPARENT);
		setDrawingCacheEnabled(false);
		
		// Scrolling functionality on
		setScrollbarFadingEnabled(true);
		setScrollBarStyle(SCROLLBARS_INSIDE_OVERLAY);
		
		// Touch behavior tuning
		setLongClickable(false);
		
		setSaveEnabled(false);
		// Keeps onDraw being called, so subclasses that override it still get draw callbacks.
		setWillNotDraw(false);
		
		enableJsAndFileAccess();
	}
	
	//////
	// Customization
	//////
	
	/**
	 * Called only once, after the first layout.
	 */
	protected void onFirstLayout() {}
	
	@Override
	protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
		// The super call comes first, so the view has its final size (getWidth) before
		// onFirstLayout runs.
		super.onLayout(changed, left, top, right, bottom);
		if (!mAlreadyLayouted) {
			// The flag is set before the hook, so a layout that the hook triggers cannot run it
			// again.
			mAlreadyLayouted = true;
			customizeTransparentWebView();
			onFirstLayout();
		}
	}
	
	private void customizeTransparentWebView() {
		if (getSettings() == null) {
			Logger.apierror("TransparentWebView: missing settings, can't customize. check this.");
		} else {
			enableJsAndFileAccess();
			setOneToOneZoom();
		}
	}
	
	@SuppressLint("SetJavaScriptEnabled")
	private void enableJsAndFileAccess() {
		WebSettings s = getSettings();
		if (!mAlreadyActivatedJs && s != null) {
			s.setAllowFileAccess(true);
			s.setJavaScriptEnabled(true);
			mAlreadyActivatedJs = true;
		}
		
	}

	
	private void setOneToOneZoom() {
		// 100% initial scale, without zooming
		setInitialScale(100);
		
		WebSettings s = getSettings();
		if (s != null) {
			// With no wide viewport, zoom support or zoom controls, the page keeps the 100% scale
			// set above.
			s.setUseWideViewPort(false);
			s.setSupportZoom(false);
			s.setBuiltInZoomControls(false);
		} else {
			Logger.apierror("TransparentWebView: can't set one-to-one zoom");
		}
	}
}
