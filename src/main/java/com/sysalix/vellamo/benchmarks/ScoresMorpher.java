package com.sysalix.vellamo.benchmarks;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Canvas;
import android.os.Handler;
import android.os.Message;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.ConsoleMessage;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.sysalix.skunkworks.ui.UiUtils;
import com.sysalix.skunkworks.utils.Logger;
import com.sysalix.vellamo.benchmarks.html5.AutoJavascriptCallback;
import com.sysalix.vellamo.shared.VChapter;

import java.util.ArrayList;

/**
 * A class that will render the raw data of a set of results into scores, according to the
 * algorithm embedded in the raw data.
 *
 * It works by passing that data to a WebView, which will compute the score, using Javascript
 * functions.
 *
 * The presumed, expected sequence of calls is as follows:
 *
 * <li>Create a ScoresMorpher</li>
 * <li>Call ScoresMorpher.startMorphing with the ArrayList of BenchmarkResult\'s to trigger the
 * whole sequence, whose end will be notified to the client via the onScoresMorphingEnded
 * callback.</li>
 *
 */
public class ScoresMorpher {
    // Interface to notify observers of morphing completion
    public interface Callbacks {
        public void onScoresMorphingEnded();
    }

    // Return messages to deal with in the Javascript Morphing mechanism
    private static final String MESSAGE_ERROR = "error";
    /**
     * The message checks are prefix matches, so outputs such as "NaN" or "undefined..." are both
     * treated as errors.
     */
    private static final String MESSAGE_NAN = "NaN";
    private static final String MESSAGE_UNDEFINED = "undefined";

    // The results that need morphing
    private ArrayList<BenchmarkResult> mResultsList;
    private int mCurrentIndex;

    // The hidden web view used to execute the morphing code
    private MorphingWebView mMorphingView;

    // Context and observer
    private final Context mContext;
    private final Callbacks mCallbacks;

    public ScoresMorpher(Context c, Callbacks cbacks) {
        mContext = c;
        mCallbacks = cbacks;
        mMorphingView = null;
    }

    /**
     * Triggers the whole sequence on the given results, whose end will be notified to the
     * client via the onScoresMorphingEnded callback.
     *
     * @param results Am ArrayList of BenchmarkResult\'s to be morphed.
     */
    void startMorphing(ArrayList<BenchmarkResult> results) {
        // Init the code generation loop
        mResultsList = results;
        // Starts at -1 because morphNextResult increments before use, so index 0 is morphed first.
        mCurrentIndex = -1;

        // Create the hidden WebView that will be used to execute all the morphing code
        mMorphingView = new MorphingWebView(this, mContext);
        mMorphingView.setVisibility(View.INVISIBLE);
        // The view is never attached to a window, so it is measured and laid out by hand at 100 by
        // 100.
        mMorphingView.measure(View.MeasureSpec.makeMeasureSpec(100, View.MeasureSpec.AT_MOST), View.MeasureSpec.makeMeasureSpec(100, View.MeasureSpec.AT_MOST));
        mMorphingView.layout(0, 0, 100, 100);
    }

    private void onMorphingWebViewInitialized() {
        // Do the first morphing
        morphNextResult();
    }

    private void morphNextResult() {
        // Move to the next BenchmarkResult
        mCurrentIndex++;

        // Compute its score (if any left)
        if (mCurrentIndex >= mResultsList.size()) {
            // No score left to morph
            morphingSequenceEnded();
        } else {
            // Do the next morphing
            BenchmarkResult r = mResultsList.get(mCurrentIndex);
            // Failed results skip the WebView, but they still go through onMorphingResultEnded so
            // their score is zeroed.
            if (r.getHasFailed()) {
                // Bypass morphing in case of failed results
                onMorphingResultEnded(false, true);
            } else {
                mMorphingView.morph(r);
            }
        }
    }

    /**
     * Callback that will be used at the end of the render/morphing of a result (or in case of error).
     *
     * @param success boolean True if the computation (and the morphing) went well.
     * @param alreadyFailed boolean True if this result already failed. (If the result did not yet
     * fail, set it to the failed state.)
     */
    private void onMorphingResultEnded(boolean success, boolean alreadyFailed) {
        // Upon success, do nothing; we just go with the result of the morphing

        if (!success) {
            // Set the result to 0
            BenchmarkResult r = mResultsList.get(mCurrentIndex);
            if (!alreadyFailed) {
                Logger.apierror("ScoresMorpher.onMorphingResultEnded: error for " + r.getBenchmarkId());
                // 13 is the fail id given to score-computation errors. Results that had already
                // failed keep their original failure.
                r.setFailed(BenchmarkResult.FC_MORPHING, "Score Computation Error");
            }
            r.setScore(0.0);
        }

        // Next
        morphNextResult();
    }

    private void morphingSequenceEnded() {
        // The null check makes the end run only once. Later calls do nothing and do not notify
        // again.
        if (mMorphingView != null) {
            // Clean
            mMorphingView.stopLoading();
            mMorphingView.destroy();
            mMorphingView = null;
            mResultsList = null;
            mCurrentIndex = -1;
            // Clearing the view and list before notifying lets the callback start a new morphing
            // sequence.
            System.gc();

            // Notify
            mCallbacks.onScoresMorphingEnded();
        }
    }

    /**
     * The actual implementation of the hidden web view having the responsibilities described
     * above.
     */
    @SuppressLint("SetJavaScriptEnabled")
    public class MorphingWebView extends WebView {
        /**
         * An object that can be attached to this web view to translate calls to javascript's
         * console.log in native calls, forwarding them to the web view on the main thread.
         *
         */
        public class JSMorpherObject implements AutoJavascriptCallback {
            public static final int JS_MESSAGE_STRING = 1;
            private Handler mFromJsHandler;

            JSMorpherObject() {
                // The handler is created on the constructing thread, so write calls arriving from
                // the JavaScript bridge thread are delivered there.
                mFromJsHandler = new Handler() {
                    @Override
                    public void handleMessage(Message m) {
                        if (m.what == JS_MESSAGE_STRING && mMorphingView != null) {
                            mMorphingView.onWebConsoleMessage((String) m.obj);
                        }
                    }
                };
            }

            public void write(String s) {
                // A copy of the string is posted, and it is handled only while a morphing view
                // still exists.
                Message m = mFromJsHandler.obtainMessage(JS_MESSAGE_STRING, new String (s));
                mFromJsHandler.sendMessage(m);
            }
        }

        // Time to wait for "console.log" to provide feedback to us before using the injection
        // sequence instead
        private static final int CONSOLE_OUTPUT_TIMEOUT = 1000;

        // Members
        private BenchmarkResult mCurrentResult;
        private final double mUpperMorphingLimit;
        private final Handler mHandler;
        private final ScoresMorpher mScoresMorpher;
        private boolean mInitialized;
        private boolean mUsingInjectedObject;
        private String mCode;

        /**
         * If no console output arrives within 1000 ms, the injected-object path is switched on for
         * the rest of this view's life, and the current code is re-run.
         */
        private Runnable mConsoleTimeoutHACK = new Runnable() {

            @Override
            public void run() {
                Logger.wtf("ScoresMorpher: console.log is broken on this device, using the injection mechanism. Vellamo RULEZ!");
                mUsingInjectedObject = true;
                executeMorphOnCurrentCode();
            }
        };

        /**
         * Constructor.
         */
        @SuppressLint("SetJavaScriptEnabled")
        public MorphingWebView(ScoresMorpher smorpher, Context c) {
            super(c);
            mScoresMorpher = smorpher;
            mHandler = new Handler();
            mInitialized = false;
            mUsingInjectedObject = false;

            // The upper score limit doubles every 78 weeks after a reference date, up to 3 times
            double tws = (System.currentTimeMillis() - 1348158703289L) / 604800000.0 / 78.0;
            if (tws < 0) {
                tws = 0;
            }
            if (tws > 3.0) {
                tws = 3.0;
            }
            mUpperMorphingLimit = 1000.0 * Math.pow(2.0f, tws);

            // We do not want to draw this
            UiUtils.removeBackground(this);

            // ENABLE JAVASCRIPT
            WebSettings ws = getSettings();
            ws.setJavaScriptEnabled(true);
            ws.setPluginState(WebSettings.PluginState.OFF);

            // ENABLE CONSOLE CALLS (falls back to the injected object if they never arrive)
            WebChromeClient wcc = new WebChromeClient() {
                @Override
                public boolean onConsoleMessage(ConsoleMessage consoleMessage) {
                    if (!mUsingInjectedObject) {
                        onWebConsoleMessage(consoleMessage.message());
                    }
                    return true;
                }
            };
            setWebChromeClient(wcc);

            WebViewClient client = new WebViewClient() {
                @Override
                public void onPageFinished(WebView view, String url) {
                    // onPageFinished also fires for the javascript: URLs loaded later, so the flag
                    // keeps initialization to a single call.
                    if (!mInitialized) {
                        mInitialized = true;
                        onMorphingWebViewInitialized();
                    }
                }

                @Override
                public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
                    Logger.apierror("MorphingWebView.onWebError: error in the page. Strange things will happen.");
                    // A page error is reported as a morph failure of the current result.
                    onMorphingError();
                }
            };
            setWebViewClient(client);

            // Inject
            addJavascriptInterface(new JSMorpherObject(), "morpher");
            clearCache(true);

            // Load an empty page
            loadData("<html><head></head><body bgcolor='black'></body></html>", "text/html", "us-ascii");
        }

        /**
         * Start asynchronously morphing the given BenchmarkResult (and then, returns, execution
         * continuing in onWebConsoleMessage upon completion of the morphing).
         */
        public void morph(BenchmarkResult r) {
            mCurrentResult = r;

            // Build the javascript code computing the score from the raw data
            mCode = new String();
            mCode += "try { ";

            // Initialize the js/r object to receive our raw data
            mCode += "r = { ";

            // Add all the raw data items
            boolean first = true;
            // Keys are inserted inside quotes without escaping. Values print in Java double
            // format, for example "a": 1.5.
            for (String key : r.getRawDataKeys()) {
                double value = r.getRawData(key);

                if (!first) {
                    mCode += ", ";
                } else {
                    first = false;
                }
                mCode += "\"" + key + "\": " + value;
            }

            // End this initialization
            mCode += " }; ";

            // Compute the score
            mCode += "console.log(" + r.getScoreMorphAlgorithm() + ");";
            mCode += "} catch(e) { console.log('error'); } ";

            // Execute the sequence
            executeMorphOnCurrentCode();
        }

        private void executeMorphOnCurrentCode() {
            // Prepare the action of console.log
            if (mUsingInjectedObject) {
                // Use the object injection mechanism instead
                mCode = mCode.replaceAll("console.log", "morpher.write");
            } else {
                // Manage the case where console.log is not working
                mHandler.removeCallbacks(mConsoleTimeoutHACK);
                mHandler.postDelayed(mConsoleTimeoutHACK, CONSOLE_OUTPUT_TIMEOUT);
            }

            // Prepare the code sequence to be executed in the web engine
            String codeSequence = "javascript:(function() { " + mCode + " })()";

            // Execute the code
            loadUrl(codeSequence);
        }

        private void onWebConsoleMessage(String data) {
            // No more timeout
            mHandler.removeCallbacks(mConsoleTimeoutHACK);

            if (data == null) {
                // Error
                Logger.apierror("ScoresMorpher: received a null result");
                onMorphingError();
                return;
            } else if (MESSAGE_ERROR.equals(data) || data.startsWith(MESSAGE_NAN) || data.startsWith(MESSAGE_UNDEFINED)) {
                // Error
                Logger.apierror("ScoresMorpher: error in the computation");
                onMorphingError();
                return;
            }

            // Parse
            try {
                double score = Double.parseDouble(data);

                // Check that we're not out of bounds
                boolean isExtrasChapter = mCurrentResult.getChapterConfig().Chapter.toChapterId().equals(VChapter.SPECIAL_CHAPTER_OTHER.toChapterId());
                // Results in the "other" chapter skip the range check. All other scores must lie
                // between 0 and mUpperMorphingLimit.
                if (!isExtrasChapter && (score < 0.0 || score > mUpperMorphingLimit)) {
                    Logger.apierror("ScoresMorpher: value out of bounds ('" + score + "')");
                    onMorphingError();
                    return;
                }

                // Hurray, success
                mCurrentResult.setScore(score);
            } catch (Exception ex) {
                Logger.apierror("ScoresMorpher: error in format conversion ('" + data + "')");
                onMorphingError();
                return;
            }

            // Conversion is complete
            mScoresMorpher.onMorphingResultEnded(true, false);
        }

        private void onMorphingError() {
            Logger.apierror("ScoresMorpher: the code executed was: '" + mCode + "'");
            mScoresMorpher.onMorphingResultEnded(false, false);
        }

        @Override
        protected void onDraw(Canvas canvas) {
            // Do nothing
        }

        @Override
        public boolean onTouchEvent(MotionEvent event) {
            // Pass no events to this view
            return false;
        }
    }
}
