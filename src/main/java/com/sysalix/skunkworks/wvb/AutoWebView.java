/*
 * Extends WebView into a scripted page host. The constructor turns on JavaScript and file access,
 * fixes the user agent, and routes page, progress, console and alert events from its
 * WebChromeClient and WebViewClient to an optional Delegate. Drawing is gated by mNoContentSet,
 * which only the load methods clear, so nothing is drawn before the first load. Once content
 * exists, onDraw either renders normally, ticking an optional FpsCounter and painting a top
 * shadow, or, after animatedClose freezes the display, repeats one captured bitmap. Touch input
 * reaches the page only when enabled or when its source is unknown.
 */
package com.sysalix.skunkworks.wvb;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.view.InputDevice;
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

import java.lang.reflect.Method;

@SuppressLint("SetJavaScriptEnabled")
public class AutoWebView extends WebView{

    //
    // user can receive updates on the FPS as a callback
    //
    private FpsCounterCallback mFpsCounterCallback = null;
    /**
     * Invoked from onDraw on each normal frame once the counter reports stable, so it can fire
     * many times; setFpsCounterEnabled(false) drops it.
     */
    public interface FpsCounterCallback{
        void onFpsIsStable(double lastReportedFps);
    }
    /**
     * Read only when setFpsCounterEnabled creates the counter, so changing it later leaves an
     * existing counter's sample count as it was.
     */
    private int mFpsDefaultSamples = 30;

    //
    // If the caller implements these, it will get relevant events.
    //
    private Delegate mDelegate = null;
    /**
     * Each event site checks mDelegate for null first, and console messages and alerts fall back
     * to logging when no delegate is set.
     */
    public interface Delegate{

        void onWebPageStarted(WebView wv, String url);
        void onWebPageFinished(WebView wv, String url);

        void onWebPageError(WebView wv, int errorCode, String description, String url);
        void onWebPageProgress(WebView wv, int percentage);
        void onWebPageAlert(WebView wv, String alertUrl, String message);
        void onWebConsoleMessage(ConsoleMessage message);
    }

    private boolean mTouchEnabled = true;
    private Drawable mTitleShadow = null;
    private FpsCounter mFpsCounter = null;
    /**
     * Stays true until a load method runs; while it is true onDraw draws nothing at all, not even
     * the frozen bitmap.
     */
    private boolean mNoContentSet = true;
    private boolean mDisplayFrozen = false;
    /**
     * Captured lazily on the first draw after freezing and reset to null by setDisplayFrozen, so
     * each freeze takes a fresh copy.
     */
    private Bitmap mDisplayFrozenBitmap = null;


    @TargetApi(16)
    public AutoWebView(Context context){
        super(context);
        UiUtils.removeBackground(this);

        // Settings
        WebSettings settings = getSettings();

        settings.setAllowFileAccess(true);
        // These two setters exist only from API 16, hence the version check; below that only
        // setAllowFileAccess applies.
        if (Build.VERSION.SDK_INT >= 16){
            settings.setAllowFileAccessFromFileURLs(true);
            settings.setAllowUniversalAccessFromFileURLs(true);
        }

        settings.setJavaScriptEnabled(true);

        // Every request sends this fixed user agent string instead of the WebView default.
        settings.setUserAgentString("Mozilla/5.0 (X11; U; Linux x86_64; en-US) AppleWebKit/534.16 (KHTML, like Gecko) Chrome/10.0.642.2 Safari/534.16");

        setScrollbarFadingEnabled(true);
        setScrollBarStyle(SCROLLBARS_INSIDE_OVERLAY);

        // Touch starts disabled and the top shadow enabled; callers turn touch on with
        // setTouchEnabled.
        setTouchEnabled(false);
        setShadowEnabled(true);

        // Handle anything happening on the web page
        setWebChromeClient(new WebChromeClient(){

            public void onProgressChanged(WebView wv, int percentage){
                if (mDelegate != null){
                    mDelegate.onWebPageProgress(wv, percentage);
                }
            }

            // Returning true reports the message as handled by this client, whether it went to the
            // delegate or to the log.
            public boolean onConsoleMessage(ConsoleMessage message){
                if (mDelegate != null){
                    mDelegate.onWebConsoleMessage(message);
                }
                else{
                    Logger.apierror("WebView message: " + message.message() + " (line: " + message.lineNumber() + ", sourceId: " + message.sourceId() + ")");
                }
                return(true);
            }

            public boolean onJsTimeout(){
                return false;
            }

            // The alert is confirmed at once, so the page's script resumes without any dialog
            // being shown; returning true tells the WebView the alert was handled here.
            public boolean onJsAlert(WebView wv, String mUrl, String message, JsResult result){
                if (mDelegate != null){
                    mDelegate.onWebPageAlert(wv, mUrl, message);
                }
                else{
                    Logger.warn("Unhandled window.alert('" + message + "') on " + mUrl);
                }
                result.confirm();
                return(true);
            }
        });

        // Handle page load events
        setWebViewClient(new WebViewClient(){

            public void onPageStarted(WebView wv, String url, Bitmap favicon){
                if (mDelegate != null){
                    mDelegate.onWebPageStarted(wv, url);
                }
            }

            public void onPageFinished(WebView wv, String url){
                if (mDelegate != null){
                    mDelegate.onWebPageFinished(wv, url);
                }
            }

            public void onReceivedError(WebView wv, int errorCode, String description, String url){
                if (mDelegate != null){
                    mDelegate.onWebPageError(wv, errorCode, description, url);
                }
            }
        });
    }

    // Calls a boolean setter of the WebSettings by name, via reflection
    public void setBooleanProperty(String propertyName, boolean on, int minAPI){
        // Looks up a public one-boolean method by name on the runtime WebSettings class, e.g.
        // propertyName "setJavaScriptEnabled" with on=true; a missing name or a failing call ends
        // in the catch.
        try{
            WebSettings settings = getSettings();
            Method wvcMethod = settings.getClass().getMethod(propertyName, boolean.class);
            wvcMethod.invoke(settings, on);
        }
        catch (Exception e){
            // The failure is logged only when minAPI is at least the running SDK level, e.g.
            // minAPI 17 logs on SDK 16 and stays silent on SDK 21; otherwise it is dropped.
            if (minAPI >= Build.VERSION.SDK_INT){
                Logger.apierror("setBooleanProperty - exception=" + e + ", message=" + e.getMessage());
            }
        }
    }

    protected void setShadowEnabled(boolean on){
        if (on){
            // The drawable is loaded once and kept; turning the shadow off drops it, and onDraw
            // then skips the shadow.
            if (mTitleShadow == null){
                mTitleShadow = getContext().getResources().getDrawable(R.drawable.cosmetic_topshadow);
            }
        }
        else{
            mTitleShadow = null;
        }
    }

    public void setTouchEnabled(boolean on){
        mTouchEnabled = on;
    }

    public void setDefaultBackgroundTransparent(boolean on){
        setBackgroundColor(on ? Color.TRANSPARENT : Color.WHITE);
    }

    public void setFpsDefaultSamples(int samples){
        mFpsDefaultSamples = samples;
    }

    public void setFpsCounterEnabled(boolean on){
        if (on){
            // An existing counter is reused and cleared rather than rebuilt, so a changed
            // mFpsDefaultSamples takes effect only after disabling and enabling again.
            if (mFpsCounter == null){
                mFpsCounter = new FpsCounter(mFpsDefaultSamples);
            }
            mFpsCounter.clear();
        }
        else{
            // Disabling also forgets the callback, so it must be set again after the counter is
            // re-enabled.
            mFpsCounter = null;
            mFpsCounterCallback = null;
        }
    }

    public void setFpsCounterCallback(FpsCounterCallback callback){
        mFpsCounterCallback = callback;
    }

    public double getLastFps(){
        // Reports 0.0 while no counter exists.
        return((mFpsCounter != null) ? mFpsCounter.getLast() : 0.0);
    }

    // Swipe off the side of the screen
    public void animatedClose(final Runnable closedCallback){

        // Freezing first makes every frame of the slide repaint one captured bitmap instead of the
        // live page.
        setDisplayFrozen(true);

        // Moves the view left by its full current width over 300 ms, speeding up as it goes; the
        // view itself is not removed here, and closedCallback must be non-null.
        TranslateAnimation anim = new TranslateAnimation(0, -getWidth(), 0, 0);
        anim.setInterpolator(new AccelerateInterpolator());
        anim.setDuration(300);
        anim.setAnimationListener(new Animation.AnimationListener(){

            public void onAnimationStart(Animation animation){

            }

            public void onAnimationRepeat(Animation animation){

            }

            public void onAnimationEnd(Animation animation){
                closedCallback.run();
            }
        });
        startAnimation(anim);
    }

    public void loadUrlDelayed(final String url, int delayMs){
        // Runs on the view's own message queue after delayMs; the delayed load goes through the
        // overridden loadUrl, which marks content as set.
        postDelayed(new Runnable(){
            public void run(){
                loadUrl(url);
            }
        }, delayMs);
    }

    public void postUrlDelayed(final String url, final String postdata, int delayMs){
        postDelayed(new Runnable(){
            public void run(){
                // postUrl is not overridden here, so the flag is cleared by hand before posting;
                // getBytes() encodes the body with the platform default charset.
                mNoContentSet = false;
                postUrl(url, postdata.getBytes());
            }
        }, delayMs);
    }

    @SuppressLint("WrongCall")
    public Bitmap getScreenshot(int width, int height){
        Bitmap bitmap = null;

        // The view and the target must both be more than 10 pixels in each dimension, otherwise
        // null is returned.
        if ((getWidth() > 10) && (getHeight() > 10) && (width > 10) && (height > 10)){
            bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
            Canvas canvas = new Canvas(bitmap);
            // The width ratio scales both axes, e.g. a 1080-pixel-wide view into width 540 gives
            // 0.5, so height only sets the bitmap size and may crop the page or leave blank space.
            float ratio = (float)width / (float)getWidth();
            canvas.scale(ratio, ratio);
            // Calls the WebView's drawing directly, skipping this class's onDraw, so neither the
            // shadow nor an FPS tick reaches the screenshot.
            super.onDraw(canvas);
        }
        return bitmap;
    }

    private void setDisplayFrozen(boolean on){
        // cause the onDraw method to render the frozen bitmap
        mDisplayFrozen = on;
        // reset it so we will get a fresh copy of the page
        mDisplayFrozenBitmap = null;
    }

    @Override
    @TargetApi(Build.VERSION_CODES.GINGERBREAD)
    public boolean onTouchEvent(MotionEvent ev){

        boolean rval = false;

        // Events pass when touch is enabled, or on API 9 and up when the event's source is
        // SOURCE_UNKNOWN; any other event returns false and never reaches the page.
        if (mTouchEnabled || ((Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD) && (ev.getSource() == InputDevice.SOURCE_UNKNOWN))){
            rval = super.onTouchEvent(ev);
        }

        return(rval);
    }

    @Override
    protected void onDraw(Canvas canvas){

        if (!mNoContentSet){

            if (mDisplayFrozen){
                // The bitmap takes the view's size at the first frozen draw, and later frames keep
                // it even if the view changes size.
                if (mDisplayFrozenBitmap == null){
                    // first time after freeze
                    // create a canvas onto a bitmap and draw normally to it
                    mDisplayFrozenBitmap = Bitmap.createBitmap(getWidth(), getHeight(), Bitmap.Config.ARGB_8888);
                    Canvas fbmCanvas = new Canvas(mDisplayFrozenBitmap);
                    super.onDraw(fbmCanvas);
                }
                // Copy the bitmap to the real canvas until we are asked again.
                canvas.drawBitmap(mDisplayFrozenBitmap, 0, 0, null);
            }
            else{
                // Normal page rendering
                super.onDraw(canvas);
                // The counter ticks once per normal frame; frozen frames and frames before any
                // content never tick it.
                if (mFpsCounter != null){
                    double fps = mFpsCounter.tickAndGet();
                    if ((mFpsCounterCallback != null) && mFpsCounter.getIsStable()){
                        mFpsCounterCallback.onFpsIsStable(fps);
                    }
                }
                if (mTitleShadow != null){
                    // The shadow is 5 dp tall converted to pixels, e.g. density 2.0 gives 10 px.
                    int shadowHeight = (int)(5 * getContext().getResources().getDisplayMetrics().density);
                    // Bounds start at the scroll offset because the canvas is in content
                    // coordinates, which keeps the shadow pinned to the top of the visible area.
                    int x1 = getScrollX();
                    int y1 = getScrollY();
                    int x2 = x1 + getWidth();
                    int y2 = y1 + shadowHeight;
                    mTitleShadow.setBounds(x1, y1, x2, y2);
                    mTitleShadow.draw(canvas);
                }
            }
        }
    }

    /**
     * Stops any load, drops the drawing cache and a pending long press, then shows an empty black
     * page; loadData marks content as set, so the black page is drawn.
     */
    public void clearOutput(){
        stopLoading();
        destroyDrawingCache();
        cancelLongPress();
        String mClearPage = "<html><head></head><body bgcolor='black'></body></html>";
        loadData(mClearPage, "text/html", "us-ascii");
    }

    public void setDelegate(Delegate delegate){
        mDelegate = delegate;
    }

    public void executeJS(String jsStr){
        // Wraps the script in a function called at once through a javascript: URL, so jsStr may
        // contain a return statement; it goes through the overridden loadUrl.
        loadUrl("javascript:(function() { " + jsStr + " })()");
    }

    /**
     * Each load entry point clears mNoContentSet before delegating, which is what lets onDraw
     * start drawing.
     */
    @Override
    public void loadData(String data, String mimetype, String encoding){
        mNoContentSet = false;
        super.loadData(data, mimetype, encoding);
    }

    @Override
    public void loadUrl(String url){
        mNoContentSet = false;
        super.loadUrl(url);
    }

    @Override
    public void loadDataWithBaseURL(String baseUrl, String data, String mimeType, String encoding, String historyUrl){
        mNoContentSet = false;
        super.loadDataWithBaseURL(baseUrl, data, mimeType, encoding, historyUrl);
    }
}
