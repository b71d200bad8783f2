package com.sysalix.skunkworks.ui;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.net.ConnectivityManager;
import android.util.AttributeSet;
import android.view.View;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.sysalix.skunkworks.utils.Logger;
import com.sysalix.skunkworks.utils.NetworkStatus;

public class SwWebView extends DelayedLoadWebView {
	private static final boolean SHOW_LOADED_URLS = false;

	//////
	// Building up from basic TransparentWebView
	//////
	
	private static final int LAYOUT_MIN_HEIGHT = 96; // in dp units
	
	//////
	// Instance
	//////

	private boolean mHasNetwork;
	private boolean mIsLoading;
	private boolean mDoneLoading;
	private boolean mReceivedError;
	
	
	private View mLoadingView = null;
	private View mMissingNetworkView = null;
	private String mNoNetDeferredLoadUrl = null;
	
	private final BroadcastReceiver mNetworkReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			setHasNetwork(NetworkStatus.getIsConnected(context));
		}
	};
	
	
	public SwWebView(Context context, AttributeSet attrs) {
		super(context, attrs);
		// Loading starts right after the first layout instead of waiting for a draw, so the view
		// can be hidden (GONE) without stalling the load.
		setLoadRightAfterLayoutInstead();
		// This replaces the parent's client, so PageListener callbacks from DelayedLoadWebView no
		// longer fire for this view.
		setWebViewClient(mWebViewClient);
		mHasNetwork = true;
		mIsLoading = true;
		mDoneLoading = false;
		mReceivedError = false;
		if (!isInEditMode()) { // not in the layout editor
			eraseAnySortOfCacheAndStopUsingIt();
		}
		// This runs after mHasNetwork is set to true, so an offline start counts as a change and
		// the alternate views get updated.
		setHasNetwork(NetworkStatus.getIsConnected(context));
	}
	
	/**
	 * Views that change as the SwWebView changes status
	 * 
	 * @param loadingView something shown when this webview is loading, to fill up its area
	 * @param missingNetworkView something shown if there is no network before loading is done,
	 * 		or if loading failed
	 */
	public void setExternalViews(View loadingView, View missingNetworkView) {
		mLoadingView = loadingView;
		mMissingNetworkView = missingNetworkView;
		updateAlternateViews();
	}

	////////
	// Web view customization
	////////
	
	@Override
	public void setVisibility(int visibility) {
		super.setVisibility(visibility);
	}
	
	@Override
	protected void onAttachedToWindow() {
		super.onAttachedToWindow();
		if (!isInEditMode()) {
			getContext().registerReceiver(mNetworkReceiver, new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
		}
	}
	
	@Override
	protected void onDetachedFromWindow() {
		if (!isInEditMode()) {
			getContext().unregisterReceiver(mNetworkReceiver);
		}
		super.onDetachedFromWindow();
	}
	
	@Override
	public void loadUrl(String url) {
		if (!mHasNetwork) {
			if (SHOW_LOADED_URLS) { Logger.warn("SwWebView: no network, not loading '"+url+"'"); }
			// Only the latest URL is kept. It is loaded only when setHasNetwork later sees the
			// change from offline to online.
			mNoNetDeferredLoadUrl = url;
		} else {
			super.loadUrl(url);
		}
	}
	
	////////
	// WebViewClient
	////////
	
		
		private final WebViewClient mWebViewClient = new WebViewClient() {
			
			@Override
			public void onPageStarted(WebView view, String url, Bitmap favicon) {
				// After an error, later page events leave the state alone, so the missing-network
				// view stays up because mReceivedError is never cleared.
				if (!mReceivedError) { // show it again
					mIsLoading = true;
					updateAlternateViews();
				}
			}
			
			@Override
			public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
				mReceivedError = true;
				mIsLoading = false;
				mDoneLoading = false;
				updateAlternateViews();
			}
			
			@Override
			public void onPageFinished(WebView view, String url) {
				if (!mReceivedError) {
					mIsLoading = false;
					mDoneLoading = true;
					updateAlternateViews();
				}
			}
		};
		
	//////
	// Helpers
	//////
	
	
	@Override
	protected void onMeasure(int measureSpecHor, int measureSpecVer) {
		super.onMeasure(measureSpecHor, measureSpecVer);
		// Enforce a minimum height
		setMeasuredDimension(getMeasuredWidth(), Math.max((int)(LAYOUT_MIN_HEIGHT*AniUtils.DP_TO_PIXEL), getMeasuredHeight()));
	}
	
	private void setHasNetwork(boolean hasNetwork) {
		// Called from the constructor and whenever connectivity changes while attached.
		boolean hadNetwork = mHasNetwork;
		mHasNetwork = hasNetwork;
		if (hadNetwork != hasNetwork) { updateAlternateViews(); }
		if (!hadNetwork && hasNetwork && mNoNetDeferredLoadUrl != null) {
			// This calls super.loadUrl directly so that the network check in this class's loadUrl
			// is skipped.
			super.loadUrl(mNoNetDeferredLoadUrl);
		}
	}

	
	private void updateAlternateViews() {
		// The missing-network view shows on any load error, or when offline before a page has
		// finished. It needs a view to be set.
		boolean showMissingNetworkView = ((!mHasNetwork && !mDoneLoading) || mReceivedError) && mMissingNetworkView != null;
		
		// Loading view hides on completion. could hack and show only on first loading if needed
		if (mLoadingView != null) {
			mLoadingView.setVisibility(mIsLoading ? VISIBLE : GONE);
			if (!mIsLoading) {
				// The loading view is dropped the first time loading stops. After that, later
				// loads show no loading view.
				UiUtils.removeViewFromParent(mLoadingView);
				mLoadingView = null;
			}
		}
		
		if (mMissingNetworkView != null) { mMissingNetworkView.setVisibility(showMissingNetworkView ? VISIBLE : GONE); }
		
		// Our main webview hides while the missing network view shows
		setVisibility(showMissingNetworkView ? View.GONE : View.VISIBLE);
	}
	
	private void eraseAnySortOfCacheAndStopUsingIt() {
		WebSettings settings = getSettings();
		if (settings != null) {
			settings.setCacheMode(WebSettings.LOAD_NO_CACHE);
		} else {
			Logger.apierror("DelayedLoadWebView: no web settings for clearing the cache.");
		}
		
		clearCache(true);
	}
	
}
