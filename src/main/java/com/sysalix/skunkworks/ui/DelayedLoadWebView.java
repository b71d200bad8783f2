package com.sysalix.skunkworks.ui;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.webkit.ConsoleMessage;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.sysalix.skunkworks.utils.Logger;

/**
 * This web view is a customization of {@link TransparentWebView} that allows
 * you to set an URL to load only a bit after the page is loaded. You should also set all the URL-independent settings
 * and only then call {@link #setDelayedLoadedUrl(String)}, to add an URL to
 * load the next time the view is drawn. By default it will be always delayed.
 * 
 */
public class DelayedLoadWebView extends TransparentWebView {
	private static final boolean DEBUG_LOGS = false;
	private static final boolean DEBUG_URL = true;
	private static final boolean DEBUG_UA = false;

	private boolean mAlreadyLoaded = false;

	private String mDelayedUrl;
	private boolean mLoadAfterLayout = false;
	private boolean mAutoQueryWidth = false;
	private int mLogConsoleFlags = 0;
	public static final int FLAG_LOG_TO_CONSOLE = (1 << 0); // 1 // logs console messages as API errors
	public static final int FLAG_LOG_TO_USERMESSAGE = (1 << 1); // 2 // shows console messages as passive user messages
	private String mAutoQueryVersion = null; // auto add JS/CSS versioning as a query parameter in the URL (ex.: "ver=2.0")
	
	private PageListener mListener = null;
	public interface PageListener {
		void onPageStarted();
		void onPageFinished();
	}
	
	public DelayedLoadWebView(Context context, AttributeSet attrs) {
		super(context, attrs);
		// These clients are replaced if a subclass sets its own, which means mListener then gets
		// no page events.
		setWebViewClient(mWebViewClient);
		setWebChromeClient(mWebChromeClient);
	}
	
	//////
	// Controls
	//////
	
	/**
	 * Use when debugging to log any "console.log(MESSAGE)" that the web page may do.
	 */
	public void setConsoleLogFlags(int flags) {
		mLogConsoleFlags = flags;
	}
	
	/**
	 * Queries a width parameter on the URL to let the backend know how much room this WebView will have.
	 * @param shouldQueryWidth
	 */
	public void setAutoQueryWidth(boolean shouldQueryWidth) {
		mAutoQueryWidth = shouldQueryWidth;
	}
	
	/**
	 * Appends the passed query to the URL.
	 */
	public void setAutoQueryVersion(String query) {
		mAutoQueryVersion = query;
	}
	
	/**
	 * Adds a little something onto the web View `User Agent` string. Useful to specially treat your app or AddonSDK or flow.
	 */
	public void appendUserAgentString(String whatToAppend) {
		WebSettings settings = getSettings();
		if (settings == null) { return; }
		String s = settings.getUserAgentString();
		if (s != null && whatToAppend != null) {
			// The appended text is trimmed and separated from the existing agent by one space.
			s += ' ' + whatToAppend.trim();
			settings.setUserAgentString(s);
		} else {
			// A null existing agent is replaced outright by whatToAppend, and a null whatToAppend
			// is passed straight to the settings.
			settings.setUserAgentString(whatToAppend);
		}
	}
	
	
	public void setDelayedLoadedUrl(String url) {
		mDelayedUrl = url;
		if (DEBUG_URL) { Logger.warn("DelayedLoadWebView: setting delayed url '" + url + "'"); }
	}
	
	public void setPageListener(PageListener listener) { mListener = listener; }
	
	///////////
	// Overriding WebView/TransparentWV behavior...
	///////////
	
	protected void setLoadRightAfterLayoutInstead() { mLoadAfterLayout = true; }
	
	@Override
	protected void onDraw(Canvas canvas) {
		// Until a load has started, every draw triggers the load instead of painting, so nothing
		// is drawn before the URL is requested. After that, drawing goes through normally.
		if (!mAlreadyLoaded) { doLoadTheUrl(); } else { super.onDraw(canvas); }
	}
	
	@Override protected void onFirstLayout() {
		// Subclasses that call setLoadRightAfterLayoutInstead start the load here instead of
		// waiting for the first draw. Because mAlreadyLoaded is then set, the later onDraw just
		// paints.
		if (mLoadAfterLayout) { doLoadTheUrl(); }
	}
	
	// Ok, load after layouted or after the drawing is done
	private void doLoadTheUrl() {
		if (mDelayedUrl != null) {
			// A second call reuses mDelayedUrl, which already holds the queries added the first
			// time. Any queries are then appended again.
			if (mAlreadyLoaded) { Logger.apierror("DelayedLoadWebView: url already loaded. reloading"); }
			// This is set before the URL is built so that onDraw stops calling back in here, even
			// if loadUrl is deferred by a subclass.
			mAlreadyLoaded = true;
			// Adds any queries
			if (mAutoQueryVersion != null) {
				// add or append query stuff. it will break if somehow you add a URL anchor, so let it fail if so...
				if (mDelayedUrl.contains("?")) {
					// If a query string is already present, the version goes after '&'. For
					// example, "a.html?x=1" with "ver=2.0" becomes "a.html?x=1&ver=2.0".
					mDelayedUrl += '&' + mAutoQueryVersion;
				} else {
					mDelayedUrl += '?' + mAutoQueryVersion;
				}
			}
			if (mAutoQueryWidth) {
				int width = getWidth();
				// A width of 0 before layout, or any width under 100 px, is left off the URL. For
				// example, a 640 px view adds "width=640".
				if (width >= 100) { // avoid blank requests that should be ignored. not that a 100px chart would be pretty.
					if (mDelayedUrl.contains("?")) {
						mDelayedUrl += "&width="+width;
					} else {
						mDelayedUrl += "?width="+width;
					}
				}
			}
			
			if (DEBUG_URL) { Logger.warn("DelayedLoadWebView: loading url '" + mDelayedUrl + "'"); }
			loadUrl(mDelayedUrl);
		} else {
			// With no URL set, mAlreadyLoaded stays false, so every onDraw comes back here and
			// skips super.onDraw.
			Logger.apierror("DelayedLoadWebView: url not set, won't load anything");
		}
	}
	
	
	///////////////////////////
	// WebViewClient stuff...
	///////////////////////////
	
	private final WebViewClient mWebViewClient = new WebViewClient() {
		
		@Override
		public void onPageStarted(WebView view, String url, Bitmap favicon) {
			if (mListener != null) { mListener.onPageStarted(); }
		}
		
		@Override
		public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
			Logger.notImplemented();
		}
		
		@Override
		public void onPageFinished(WebView view, String url) {
			if (mListener != null) { mListener.onPageFinished(); }
		}
		
	};
	

	///////////////////////////
	// WebChromeClient stuff...
	///////////////////////////
	
	private final WebChromeClient mWebChromeClient = new WebChromeClient() {
		
		@Override
		public boolean onConsoleMessage(ConsoleMessage consoleMessage) {
			// The flags are independent bits, so passing FLAG_LOG_TO_CONSOLE |
			// FLAG_LOG_TO_USERMESSAGE (3) turns on both outputs.
			if ((mLogConsoleFlags & FLAG_LOG_TO_USERMESSAGE) == FLAG_LOG_TO_USERMESSAGE) {
				Logger.userMessagePassive("Web page message: '" + consoleMessage.message() + "', " +
						"file: " + consoleMessage.sourceId() + " (" + consoleMessage.lineNumber() + ")",
						 getContext());
			}
			if (((mLogConsoleFlags & FLAG_LOG_TO_CONSOLE) == FLAG_LOG_TO_CONSOLE)) {
				// Logged like a console message, with the sourceId/url and lineNumber
				Logger.apierror("DLWV: unhandled console.log message: '" + consoleMessage.message() + "', " +
						"file: " + consoleMessage.sourceId() + " (" + consoleMessage.lineNumber() + ")");
			}
			// Returning true marks the message as handled, so WebView does not log it itself as
			// well.
			return true;
		};
		
	};
	
	
	
}
