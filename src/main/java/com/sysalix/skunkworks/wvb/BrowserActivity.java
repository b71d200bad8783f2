/*
 * Shows one URL, taken from the launching intent's data, in a BrowserView that fills the
 * wvbrowser_activity layout, and mirrors each started page's URL in the toolbar text through
 * onSetUrlText.
 */
package com.sysalix.skunkworks.wvb;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.ViewGroup;
import android.widget.TextView;

import com.sysalix.skunkworks.utils.Logger;
import com.sysalix.vellamo.R;

public class BrowserActivity extends Activity implements BrowserView.Delegate{

    private BrowserView mWebView;
    private String mUrl;
    private TextView mUrlTextView;

    @Override
    protected void onCreate(Bundle savedInstanceState){
        Logger.debugHere();
        super.onCreate(savedInstanceState);
    }

    @Override
    protected void onStart(){
        super.onStart();
        Logger.debugHere();

        // The view is built only on the first successful onStart; later restarts keep the loaded
        // page.
        if (mWebView != null){
            return;
        }

        Intent webIntent = getIntent();
        // A missing intent or URL leaves mWebView null, so each later onStart tries again.
        if (webIntent == null){
            Logger.apierror("BrowserActivity created with no intent.");
            return;
        }

        mUrl = webIntent.getDataString();
        if (mUrl == null){
            Logger.apierror("BrowserActivity intent contains no URL.");
            return;
        }

        setContentView(R.layout.wvbrowser_activity);
        ViewGroup webViewContainer = (ViewGroup)findViewById(R.id.wvbrowser_root);
        mUrlTextView = (TextView)findViewById(R.id.wvbrowser_toolbar_url);

        // Create a WebView
        mWebView = new BrowserView(this, this);
        webViewContainer.removeAllViews();
        webViewContainer.addView(mWebView, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

        // Load the initial URL
        mWebView.loadUrl(mUrl);
    }

    public void onSetUrlText(String url){
        if (mUrlTextView != null){
            mUrlTextView.setText(url.replace("http://", ""));
        }
    }
}
