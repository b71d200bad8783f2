/*
 * Specialises AutoWebView for general browsing. After the parent constructor it makes the default
 * background white, clears the cache, resets file-URL access, sets itself as the AutoWebView
 * delegate and tries to switch on WebGL by reflection. Page-start URLs are passed to the owning
 * Delegate, while errors, alerts and console messages are only logged.
 */
package com.sysalix.skunkworks.wvb;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.content.Context;
import android.os.Build;
import android.webkit.ConsoleMessage;
import android.webkit.WebSettings;
import android.webkit.WebView;

import com.sysalix.skunkworks.utils.Logger;

import java.lang.reflect.Method;

@SuppressLint("ViewConstructor")
public class BrowserView extends AutoWebView implements AutoWebView.Delegate{

    interface Delegate{
        void onSetUrlText(String val);
    }

    private final Delegate mDelegate;

    @TargetApi(16)
    public BrowserView(Context cx, Delegate delegate){
        super(cx);
        mDelegate = delegate;
        setDefaultBackgroundTransparent(false);
        // With true, clearCache also removes disk files, so each new view starts without cached
        // pages.
        clearCache(true);

        // pages opened here come from any source: keep file:// pages from reaching other files or origins
        if (Build.VERSION.SDK_INT >= 16){
            // These calls run after AutoWebView's constructor has turned both settings on, so the
            // order of the two constructors decides the final value.
            WebSettings fileSettings = getSettings();
            fileSettings.setAllowFileAccessFromFileURLs(false);
            fileSettings.setAllowUniversalAccessFromFileURLs(false);
        }

        // Takes the parent's delegate slot for this object, so the parent's fallback logging of
        // alerts and console messages no longer applies.
        setDelegate(this);

        // enable WebGL through the internal settings method
        try{
            WebSettings settings = getSettings();
            Method wvcMethod = settings.getClass().getMethod("setWebGLEnabled", boolean.class);
            wvcMethod.invoke(settings, true);
        }
        catch (Exception e){
            // A failure only logs, and the view is still usable without WebGL.
            Logger.apierror("can't enable WebGL by using the internal function: " + e.getMessage());
        }
    }

    // the URL goes to the delegate, the rest is only logged or ignored
    public void onWebPageStarted(WebView wv, String url){
        if (mDelegate != null) mDelegate.onSetUrlText(url);
    }
    public void onWebPageFinished(WebView wv, String url){
    }
    public void onWebPageError(WebView wv, int code, String reason, String url){
        Logger.info("WebView error (code " + code + "): '" + reason + "' on " + url);
    }
    public void onWebPageProgress(WebView wv, int pct){
    }
    public void onWebPageAlert(WebView wv, String url, String msg){
        Logger.info("WebView alert: " + msg);
    }
    public void onWebConsoleMessage(ConsoleMessage msg){
        Logger.apierror("WebView message: " + msg.message() + " (line: " + msg.lineNumber() + ", sourceId: " + msg.sourceId() + ")");
    }
}
