package com.sysalix.vellamo;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.Window;
import android.view.WindowManager;
import android.widget.TextView;

import com.sysalix.skunkworks.utils.Logger;
import com.sysalix.vellamo.benchmarks.AbstractBenchmark;

/**
 * Full-screen activity showing the description of a single benchmark.
 */
public class BenchmarkDescriptionActivity extends Activity {
    /**
     * Extra key carrying the benchmark class name given to launch().
     */
    private static final String EXTRA_BENCHMARK = "com.sysalix.vellamo.benchmark";

    private AbstractBenchmark.Identity mBenchmarkIdentity;

    /** Launches this view with a benchmark in focus */
    public static void launch(Activity currentActivity, String benchmarkClassName) {
        Intent intent = new Intent(currentActivity, BenchmarkDescriptionActivity.class);
        intent.putExtra(EXTRA_BENCHMARK, benchmarkClassName);
        currentActivity.startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Get the intent and the benchmark it refers to
        Intent intent = getIntent();
        // A missing intent or extra leaves the name null, which is handled below.
        String benchmarkClassName = intent != null ? intent.getStringExtra(EXTRA_BENCHMARK) : null;
        mBenchmarkIdentity = benchmarkClassName != null ?
            AbstractBenchmark.ID(benchmarkClassName) : null;
        // Without a known benchmark there is nothing to show, so the activity closes before any
        // window setup.
        if (mBenchmarkIdentity == null) {
            Logger.wtf("BenchmarkDescriptionActivity started with no benchmark name. Quitting.");
            finish();
            return;
        }
        
        Window window = getWindow();
        // requestFeature must be called before setContentView, otherwise the framework throws.
        window.requestFeature(Window.FEATURE_NO_TITLE);
        
        // Go fullscreen
        window.setFlags(
            WindowManager.LayoutParams.FLAG_FULLSCREEN,
            WindowManager.LayoutParams.FLAG_FULLSCREEN);
        
        // Create a solid black window background
        window.setBackgroundDrawable(new ColorDrawable(Color.BLACK));

        // Activity execution starts from this layout
        setContentView(R.layout.dialog_description);
        customizeContentForChapter();
    }
    
    private void customizeContentForChapter() {
        // Show the benchmark description in the header
        TextView headerText = (TextView) findViewById(R.id.act_header_text);
        // Relies on onCreate having set mBenchmarkIdentity; only called after that check passes.
        headerText.setText(mBenchmarkIdentity.getDescriptionString());
    }
}
