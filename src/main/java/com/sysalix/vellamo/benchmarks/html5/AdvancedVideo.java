/*
 * Plays video from a page served by the embedded local server and stores the results the page
 * reports. onStart starts the server on the asset folder and loads indexAdv.html, passing the API
 * level in the query; the page then talks back through onJSMessage. A playWorkaround message makes
 * the Java side tap the video element with synthetic touch events and sets mTouch, which the score
 * formula penalizes. A time message stores the raw results and ends the run, and onDelete stops
 * the server.
 */
package com.sysalix.vellamo.benchmarks.html5;

import android.os.Build;
import android.os.SystemClock;
import android.view.InputDevice;
import android.view.MotionEvent;

import com.sysalix.skunkworks.utils.Logger;
import com.sysalix.vellamo.R;
import com.sysalix.vellamo.benchmarks.AbstractBenchmark;
import com.sysalix.vellamo.benchmarks.BenchmarksActivity;
import com.sysalix.vellamo.shared.VCategory;

public class AdvancedVideo extends AbstractNetworkedBenchmark {

    static final private String ASSET_FOLDER = "0018";
    static private final boolean DEBUG_ON = false;
    /**
     * Captured at construction; it gates the tap workaround and is passed to the page as v.
     */
    private int mCurrentApiVersion = android.os.Build.VERSION.SDK_INT;
    /**
     * Becomes 1 once the tap workaround has run; stored as the touch raw value, it costs 10 points
     * in the score.
     */
    private int mTouch = 0;

    public static AbstractBenchmark.Identity IDENTITY = new AbstractBenchmark.Identity() {
        @Override
        public String getName() {
            return "Advanced Video";
        }

        @Override
        public VCategory getVCategory() {
            return VCategory.EXTRAS;
        }

        @Override
        public int getDescriptionString() {
            return R.string.bd_multivideo;
        }

        @Override
        public int getDescriptionImage() {
            return 0;
        }

        @Override
        public String getAssetFolder() {
            return ASSET_FOLDER;
        }

        @Override
        public boolean getRequiresNetwork() {
            return false;
        }

        //video engine eq for getting score
        @Override
        public String getMorphAlgorithm() {
            // Example: count_lo 2, count_hi 1, value 1000, probablys 3, maybes 2 and touch 1 give
            // (2+4)*2000/200 + 3 + 1 - 10 = 54; a value of 3000 or more zeroes the first term.
            return
                    "(r.count_lo+r.count_hi*4)*(Math.max(3000-r.value,0))/200 + (r.probablys+r.maybes*0.5) - 10*r.touch";
        }
    };

    public AdvancedVideo(BenchmarksActivity activity) {
        super(activity);
    }

    //starts the video by tapping near the bottom-left corner of the video element
    private void simulatePressPlay(int top, int left, int ht, int width) {
        // Below API 16 nothing is dispatched and only an error is logged.
        if (mCurrentApiVersion >= 16) {
            // touch a suitable area and directly submit the required MotionEvent event to webview
            int offsetWidth = width / 20;
            // Taps 5% of the width in from the left edge and 5% of the height up from the bottom;
            // e.g. top 100, left 0, height 400, width 640 gives (32, 480). A non-positive x is
            // clamped to 10.
            int touchX = left + offsetWidth;
            if (touchX <= 0) {
                touchX = 10;
            }
            int offsetHeight = ht / 20;
            int finalY = top + ht - offsetHeight;
            long upTime = SystemClock.uptimeMillis();
            // The down and up events share one timestamp, so the tap has no duration.
            MotionEvent me = MotionEvent.obtain(upTime,
                    upTime, MotionEvent.ACTION_DOWN,
                    touchX, finalY, 1.0f, 1.0f, 0, 1.0f, 1.0f, InputDevice.SOURCE_TOUCHSCREEN,
                    0);
            mWebView.dispatchTouchEvent(me);

            MotionEvent me2 = MotionEvent.obtain(upTime,
                    upTime, MotionEvent.ACTION_UP, touchX,
                    finalY, 1.0f, 1.0f, 0, 1.0f, 1.0f, InputDevice.SOURCE_TOUCHSCREEN, 0);
            mWebView.dispatchTouchEvent(me2);
        } else {
            Logger.error("Video workaround called for wrong version of android");
        }
    }

    @Override
    protected AutoWebView.ZoomMode getZoomMode() {
        return AutoWebView.ZoomMode.ZOOM_ONE_TO_ONE;
    }

    @Override
    protected void onStart() {
        if (failIfEmulator(10)) {
            return;
        }

        if (failIfX86GBEmulator()) {
            return;
        }

        // we set a watchdog for the duration of the pre-flight setup
        setWatchdog(20);

        // The page is loaded only after the server starts, on the redirected port, which may be a
        // replacement if 18082 was busy.
        if (startHttpServerOrFail(unpackedAssetLocalFile(ASSET_FOLDER), 0)) {
            String localWebPage = "http://localhost:" + getRedirectedPort() + "/indexAdv.html?v=" + mCurrentApiVersion;
            loadUrl(localWebPage);
        }
    }


    /**
     * Handles messages from the page:
     * time:<value>,<count_lo>,<count_hi>,<probablys>,<maybes>[,<extra>...] ends the test with these results,
     * playWorkaround:<top>,<left>,<height>,<width> taps the video to start playback.
     * @param data
     */
    @Override
    protected void onJSMessage(String data) {
        try {
            if (data.startsWith("time:")) {
                // stuff the touch into the data
                mResult.setRawData("touch", mTouch);
                int i;
                int msgCnt = "time:".length();
                String timeparse = data.substring(msgCnt);
                // Fields 0 to 4 are required; e.g. time:1200,3,1,2,0,7.5 stores value 1200,
                // count_lo 3, count_hi 1, probablys 2, maybes 0 and extra1 7.5.
                String parseFields[] = timeparse.split(",");
                //parsed elapsed time from JS for scoring and timing
                double value = Double.parseDouble(parseFields[0]);
                mResult.setRawData("value", value);
                //now set the count values from JS for scoring
                value = Double.parseDouble(parseFields[1]);
                mResult.setRawData("count_lo", value);
                value = Double.parseDouble(parseFields[2]);
                mResult.setRawData("count_hi", value);
                value = Double.parseDouble(parseFields[3]);
                mResult.setRawData("probablys", value);
                value = Double.parseDouble(parseFields[4]);
                mResult.setRawData("maybes", value);
                for (i = 5; i < parseFields.length; i++) {
                    value = Double.parseDouble(parseFields[i]);
                    mResult.setRawData("extra" + (i - 4), value);
                }
                html5BenchEnded();
            } else if (data.startsWith("playWorkaround:")) {
                    mTouch = 1;
                    String parseVal = "playWorkaround:";
                    int theLen = parseVal.length();
                    String trimmedString = data.substring(theLen);
                    String parseFields[] = trimmedString.split(",");
                    int thetop = Integer.parseInt(parseFields[0]);
                    int theleft = Integer.parseInt(parseFields[1]);
                    int theheight = Integer.parseInt(parseFields[2]);
                    int thewidth = Integer.parseInt(parseFields[3]);
                    simulatePressPlay(thetop, theleft, theheight, thewidth);
                    //now reset the watchdog
                    setWatchdog(10);
            }
        } catch (Exception e) {
                // Any exception fails the run with code 12, including a missing field, a
                // non-numeric value or a null message.
                html5BenchFailed(12, "Number Conversion Error");

        }
    }

    @Override
    protected void onDelete() {
        // Stops the server started in onStart; if it never started, stopHttpServer only logs an
        // API error.
        stopHttpServer();
    }
}
