package com.sysalix.vellamo.benchmarks.html5;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.view.MotionEvent;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.webkit.ConsoleMessage;
import android.webkit.JsResult;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.sysalix.skunkworks.ui.UiUtils;
import com.sysalix.skunkworks.utils.FpsCounter;
import com.sysalix.skunkworks.utils.Logger;
import com.sysalix.vellamo.R;

/*
 * A WebView that uses a transparent background, forwards page, alert and console
 * events to a Listener, and can count frames per second while drawing.
 */
@SuppressLint("SetJavaScriptEnabled")
public class AutoWebView extends WebView {
    //---------------------------------------------------------------------------------------
    public enum ZoomMode {
        ZOOM_ONE_TO_ONE,
        ZOOM_NARROWVIEWPORT,
        ZOOM_NARROWVIEWPORT_FAR,
        ZOOM_EXTENDEDVIEWPORT_FAR
    }

    //---------------------------------------------------------------------------------------
    public interface Listener {
        public void onWebPageStarted(WebView view, String url);
        public void onWebPageFinished(WebView view, String url);
        public void onWebPageProgress(WebView view, int prog);
        public void onWebPageError(WebView view, int errorCode, String description, String failingUrl);
        void onWebPageAlert(WebView view, String url, String message);
        void onWebConsoleMessage(String message);
    }


    //---------------------------------------------------------------------------------------
    public interface FpsCounterCallback {
        public void onFpsIsStable(double fps);
    }


    //-----------------------------------------------------------------------------------------
    private Listener mListener = null;
    private FpsCounterCallback mFpsCounterCallback = null;
    private int mFpsDefaultSamples = 30;
    private boolean mTouchEnabled = true;
    private Drawable mTitleShadow = null;
    private FpsCounter mFpsCounter = null;
    private boolean mNoContentSet = true;
    private boolean mDisplayFrozen = false;
    private Bitmap mDisplayFrozenBitmap = null;


    //---------------------------------------------------------------------------------------
    public AutoWebView(Context context) {
        super(context);

        UiUtils.removeBackground(this);
        // A value of 0 makes the background fully transparent. Together with removeBackground,
        // whatever lies behind the view shows through until the page draws.
        setDefaultBackgroundTransparent(true);
        
        WebSettings settings = getSettings();
        settings.setAllowFileAccess(true);
        settings.setJavaScriptEnabled(true);

        // Note: We pick a user-agent here that is more suitable than the default
        // Android webkit-derived user agent
        settings.setUserAgentString("Mozilla/5.0 (X11; U; Linux x86_64; en-US) "+
                "AppleWebKit/534.16 (KHTML, like Gecko) Chrome/10.0.642.2 Safari/534.16" );

        setScrollbarFadingEnabled(true);
        setScrollBarStyle(WebView.SCROLLBARS_INSIDE_OVERLAY);
        // Touch starts disabled. setZoomMode also turns it off again, so any setTouchEnabled(true)
        // call must come after initDelayed.
        setTouchEnabled(false);
        setShadowEnabled(true);
        
        setWebChromeClient(new WebChromeClient() {
            @Override
            public void onProgressChanged(WebView view, int progress) {
                if (mListener != null)
                    mListener.onWebPageProgress(view, progress);
            }
            @Override
            public boolean onConsoleMessage(ConsoleMessage consoleMessage) {
                if (mListener != null)
                    mListener.onWebConsoleMessage(consoleMessage.message());
                else {
                    Logger.apierror("WebView message: "+consoleMessage.message()+" (line: "
                            + consoleMessage.lineNumber()+", sourceId: "+consoleMessage.sourceId()+")");
                }
                // Returning true means the console message counts as handled.
                return true;  // don't show the message dialog in the browser
            }
            @Override
            public boolean onJsTimeout() {
            	// Returning false stops the long-running script.
            	return false;  // terminate the script
            }
            @Override
            public boolean onJsAlert(WebView view, String url, String message, JsResult result) {
                if (mListener != null)
                    mListener.onWebPageAlert(view, url, message);
                else {
                    Logger.warn("Unhandled window.alert('"+message+"') on "+url);
                }
                // The JsResult is confirmed here, so the page script continues.
                result.confirm();
                return true;
            }
        });
        setWebViewClient(new WebViewClient() {
        	@Override
        	public void onPageStarted(WebView view, String url, Bitmap favicon) {
        		if (mListener != null)
        			mListener.onWebPageStarted(view, url);
        	}
        	@Override
        	public void onPageFinished(WebView view, String url) {
                if (mListener != null)
                    mListener.onWebPageFinished(view, url);
        	}
        	@Override
        	public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
        		if (mListener != null)
        			mListener.onWebPageError(view, errorCode, description, failingUrl);
        	}
        });
    }


    //-----------------------------------------------------------------------------------------
    /** Apply the given zoom mode to the WebView settings. */
    public void initDelayed(ZoomMode zoomMode) {
        setZoomMode(zoomMode);
    }


    //---------------------------------------------------------------------------------------
    protected void setShadowEnabled(boolean on) {
        if (on) {
            // The drawable is loaded once and kept. Disabling drops it, so enabling again loads it
            // again.
            if (mTitleShadow == null)
                mTitleShadow = getContext().getResources().getDrawable(R.drawable.design_topshadow);
        }
        else {
            mTitleShadow = null;
        }
    }


    //-----------------------------------------------------------------------------------------
    public void setTouchEnabled(boolean on) {
        mTouchEnabled = on;
    }


    //-----------------------------------------------------------------------------------------
    // Transparent (0) or opaque white (-1) background
    void setDefaultBackgroundTransparent(boolean on) {
        setBackgroundColor(on ? 0 : -1);
    }


    //---------------------------------------------------------------------------------------
    /** Call this to tell what the default number-of-samples option to the FpsCounter
     * classes should be. Note: You must call setFpsCounterEnabled after calling this. */
    public void setFpsDefaultSamples(int samples) {
        mFpsDefaultSamples = samples;
    }


    //-----------------------------------------------------------------------------------------
    public void setFpsCounterEnabled(boolean on) {
        if (on) {
            // The sample count is read only when the counter is first created. Re-enabling an
            // existing counter only clears it.
            if (mFpsCounter == null)
                mFpsCounter = new FpsCounter(mFpsDefaultSamples);
            // The counter is cleared on every enable, so stale frame times are not counted.
            mFpsCounter.clear();
        }
        else {
            // Disabling also drops the callback. It must be set again after the counter is enabled
            // again.
            mFpsCounter = null;
            mFpsCounterCallback = null;
        }
    }


    //-----------------------------------------------------------------------------------------
    public void setFpsCounterCallback(FpsCounterCallback callback) {
        mFpsCounterCallback = callback;
    }


    //-----------------------------------------------------------------------------------------
    public double getLastFps() {
        return (mFpsCounter != null) ? mFpsCounter.getLast() : 0.0;
    }


    //-----------------------------------------------------------------------------------------
    public void animatedClose(Runnable closedCallback) {
        // Freeze first, so the slide animation moves a fixed snapshot rather than a page that
        // keeps rendering.
        AutoWebView.this.setDisplayFrozen(true);

        // This slides the view left by its own width, ending fully off screen. The callback runs
        // from onAnimationEnd, after the 300 ms duration.
        TranslateAnimation anim = new TranslateAnimation(0, -getWidth(), 0, 0);
        anim.setInterpolator(new AccelerateInterpolator());
        anim.setDuration(300);
        anim.setAnimationListener(new Animation.AnimationListener() {
            @Override public void onAnimationStart(Animation animation) { }
            @Override public void onAnimationRepeat(Animation animation) { }
            @Override public void onAnimationEnd(Animation animation) {
                closedCallback.run();
            }
        });

        AutoWebView.this.startAnimation(anim);
    }


    //---------------------------------------------------------------------------------------
    private void setZoomMode(ZoomMode zoomMode) {
        WebSettings settings = getSettings();
        switch(zoomMode) {
            case ZOOM_ONE_TO_ONE :
                setInitialScale(100);
            // ZOOM_ONE_TO_ONE has no break, so it sets the initial scale to 100 percent and then
            // also gets the narrow viewport settings below.
            case ZOOM_NARROWVIEWPORT :
                // These settings makes the page appear at 1:1 scale    
                settings.setUseWideViewPort(false);
                settings.setSupportZoom(false);
                settings.setBuiltInZoomControls(false);
                break;
            case ZOOM_NARROWVIEWPORT_FAR :
                settings.setUseWideViewPort(false);
                settings.setSupportZoom(false);
                settings.setBuiltInZoomControls(false);
                settings.setDefaultZoom(WebSettings.ZoomDensity.FAR);
                break;
            case ZOOM_EXTENDEDVIEWPORT_FAR :
                settings.setUseWideViewPort(true);
                settings.setSupportZoom(true);
                settings.setBuiltInZoomControls(true);
                settings.setDefaultZoom(WebSettings.ZoomDensity.FAR);
                break;
        }
        
        // Disable touch by default, so the framework must explicitly enable it if wanted.
        setTouchEnabled(false);
    }


    //-----------------------------------------------------------------------------------------
    /** Load the given URL, after the given delay in milliseconds. This does not handle the
     * back button for you. */
    public void loadUrlDelayed(final String url, int delay) {
        // The runnable runs on the UI thread after the delay. It is not cancelled if the view is
        // cleared or closed in the meantime.
        postDelayed(new Runnable() {
            @Override
            public void run() {
                loadUrl(url);
            }
        }, delay);
    }
    
    
    //---------------------------------------------------------------------------------------
    /** Post to the given URL, after the given delay in milliseconds. This does not handle the
     * back button for you. */
    public void postUrlDelayed(final String url, final String postdata, int delay) {
        postDelayed(new Runnable() {
            @Override
            public void run() {
                // getBytes uses the platform default charset. A null postdata throws when the
                // runnable runs, not when it is posted.
                mNoContentSet = false;
                postUrl(url, postdata.getBytes());
            }
        }, delay);
    }
    
    
    //-----------------------------------------------------------------------------------------
    /** Return a bitmap rendering of the viewable area of the AutoWebView at the given size.
     * Currently the AutoWebView must be at least 10x10 pixels and nonzero.
     * Currently only supports rendering the viewable area. */
    public Bitmap getScreenshot(int desiredWidth, int desiredHeight) {
        
        Bitmap bitmap = null;
        // Returns null unless both the view and the requested size are larger than 10 px on each
        // side.
        if (getWidth()>10 && getHeight()>10 && desiredWidth>10 && desiredHeight>10) {
            bitmap = Bitmap.createBitmap(desiredWidth, desiredHeight, Bitmap.Config.ARGB_8888);
            Canvas canvas = new Canvas(bitmap);

            // One scale factor, taken from the widths, is used on both axes, so the aspect ratio
            // is kept. For example, a 1080 px wide view captured at 540 wide gives 0.5. If the
            // desired height has a different ratio, the bottom is cut off or left blank.
            float scale = (float)desiredWidth/(float)(getWidth());
            canvas.scale(scale, scale);

            // super.onDraw is called so the shadow, the freeze bitmap and the FPS counter in this
            // class are all skipped for the capture.
            super.onDraw(canvas);
        }
        
        return bitmap;
    }


    //-----------------------------------------------------------------------------------------
    private void setDisplayFrozen(boolean on) {
        mDisplayFrozen = on;
        // The bitmap is dropped on every call, so the next frozen draw captures the page as it
        // looks at that moment.
        mDisplayFrozenBitmap = null;
    }
    
    
    //-----------------------------------------------------------------------------------------
    @Override
    @TargetApi(Build.VERSION_CODES.GINGERBREAD)
    public boolean onTouchEvent(MotionEvent ev) {
        if (mTouchEnabled)
            return super.onTouchEvent(ev);

        // Note: Events with an unknown source (e.g. emulated touches) are still passed on.
        if (Build.VERSION.SDK_INT>=9 && ev.getSource()==0)
            return super.onTouchEvent(ev);

        // Returning false means the event is not consumed.
        return false;
    }


    //-----------------------------------------------------------------------------------------
    @Override
    protected void onDraw(Canvas canvas) {
        
        // Hide the brief white bar at top-left of the WebView if mNoContentSet
        if (mNoContentSet)
            return;
        
        // While frozen, the page is drawn once into an offscreen bitmap and that bitmap is reused
        // on every later draw, so the content stays still while the view slides away. The FPS
        // counter is not ticked and the shadow is not drawn in this state.
        if (mDisplayFrozen) {
            // If our bitmap is uninitialized, then create it now and draw it to the WebView
            if (mDisplayFrozenBitmap == null) {
                // This uses the view size at the first frozen draw. A width or height of zero here
                // makes createBitmap throw.
                mDisplayFrozenBitmap = Bitmap.createBitmap(getWidth(), getHeight(), Bitmap.Config.ARGB_8888);
                Canvas newCanvas = new Canvas(mDisplayFrozenBitmap);
                super.onDraw(newCanvas);
            }
            canvas.drawBitmap(mDisplayFrozenBitmap, 0, 0, null);
        }
        else {
            
            // Draw the actual HTML5 contents
            super.onDraw(canvas);
            
            // Note: Tick the FPS counter after the first nonempty onDraw call. This
            // way the FPS ticker and benchmark have roughly the same assumptions.
            if (mFpsCounter != null) {
                // The counter is ticked only on real content frames after super.onDraw, and not
                // while frozen or before any load.
                double fps = mFpsCounter.tickAndGet();
                // The callback is called on every frame once the counter reports it is stable, not
                // just once.
                if (mFpsCounterCallback != null && mFpsCounter.getIsStable())
                    mFpsCounterCallback.onFpsIsStable(fps);
            }
            
            // Draw the shadow at the top
            if (mTitleShadow != null) {
                // The shadow is 5 dp tall, for example 10 px at density 2.0. Its bounds are
                // shifted by the scroll offset so it stays fixed at the top of the visible area.
                int height = (int) ((5.0f) * (getContext().getResources().getDisplayMetrics().density));
                int left = getScrollX();
                int top = getScrollY();
                int right = left + getWidth();
                int bottom = top + height;
    
                mTitleShadow.setBounds(left, top, right, bottom);
                mTitleShadow.draw(canvas);
            }
        }
    }
    
    
    //-----------------------------------------------------------------------------------------
    /** Causes the current web page to stop and a blank page loaded. Note that this is
     * potentially asynchronous. */
    public void clearOutput() {
        stopLoading();
        destroyDrawingCache();
        cancelLongPress();
        // A black blank page. It is sent through the overridden loadData, which also clears
        // mNoContentSet.
        final String mClearPage = "<html><head></head><body bgcolor='black'></body></html>";
        loadData(mClearPage, "text/html", "us-ascii");
    }


    //-----------------------------------------------------------------------------------------
    public void setListener(Listener listener) {
        mListener = listener;
    }


    //-----------------------------------------------------------------------------------------
    /** This runs the given JavaScript code within the browser window. */
    public void executeJS(String code) {
    	// The code is wrapped in an immediately invoked function, so its var declarations stay
    	// local. It runs through loadUrl, so this also clears mNoContentSet.
    	loadUrl("javascript:(function() { "+code+" })()");
    }


    //-----------------------------------------------------------------------------------------
    // Note: mNoContentSet is cleared as soon as a load is requested, so drawing starts
    // with the first content.

    @Override
    public void loadData(String data, String mimeType, String encoding)
    {
        // The flag is cleared before the load starts, so the first draw after any load request
        // shows content.
        mNoContentSet = false;
        super.loadData(data, mimeType, encoding);
    }

    @Override
    public void loadUrl(String url)
    {
        mNoContentSet = false;
        super.loadUrl(url);
    }
    
    @Override
    public void loadDataWithBaseURL(String baseUrl, String data, String mimeType,
            String encoding, String historyUrl)
    {
        mNoContentSet = false;
        super.loadDataWithBaseURL(baseUrl, data, mimeType, encoding, historyUrl);
    }
}
