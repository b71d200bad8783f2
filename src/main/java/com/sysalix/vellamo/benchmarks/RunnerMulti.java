/*
 * Native runner for multi benchmarks: it inflates the multi layout, lists the ids containing
 * "multi." and accepts only AbstractMultiBenchmark instances.
 */
package com.sysalix.vellamo.benchmarks;

import android.annotation.SuppressLint;
import android.content.Context;

import com.sysalix.vellamo.R;
import com.sysalix.vellamo.benchmarks.multi.AbstractMultiBenchmark;

import java.util.ArrayList;

@SuppressLint("ViewConstructor")
public class RunnerMulti extends RunnerNative implements AbstractBenchmark.Callbacks {
	public RunnerMulti(Context context, ArrayList<String> sequenced, RunnerView.Callbacks callbacks) {
		// Total steps counts the full sequence, not just the "multi." ids.
		super(context, sequenced.size(), callbacks);

		inflate(context, R.layout.multi_runnerview, this);
		super.setup(sequenced, "multi.");
	}

	@Override
	public boolean supports(AbstractBenchmark benchmark) {
		return benchmark instanceof AbstractMultiBenchmark;
	}
}
