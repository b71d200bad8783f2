/*
 * Native runner for metal benchmarks: it inflates the metal layout, lists the sequenced ids
 * containing "metal." and accepts only AbstractMetalBenchmark instances.
 */
package com.sysalix.vellamo.benchmarks;

import android.annotation.SuppressLint;
import android.content.Context;

import com.sysalix.vellamo.R;
import com.sysalix.vellamo.benchmarks.metal.AbstractMetalBenchmark;

import java.util.ArrayList;

@SuppressLint("ViewConstructor")
public class RunnerMetal extends RunnerNative implements AbstractBenchmark.Callbacks {
	public RunnerMetal(Context context, ArrayList<String> sequenced, RunnerView.Callbacks callbacks) {
		// Total steps counts the full sequence, including ids the "metal." filter leaves out of
		// the contents.
		super(context, sequenced.size(), callbacks);

		inflate(context, R.layout.metal_runnerview, this);
		super.setup(sequenced, "metal.");
	}

	@Override
	public boolean supports(AbstractBenchmark benchmark) {
		return benchmark instanceof AbstractMetalBenchmark;
	}
}
