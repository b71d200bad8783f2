/*
 * Turns each benchmark's raw measurements into a score by evaluating its score formula, with each
 * raw value exposed as a variable named "r." plus its raw key. computeBenchmarksResults first
 * derives an upper score limit that grows over time. It then morphs each result or zeroes failed
 * ones; on internal builds with fake benchmarking on, it substitutes random scores. Scores that
 * are out of range or cannot be computed mark the result failed with the morphing failure code and
 * score 0.
 */
package com.sysalix.vellamo.main.scores;

import android.content.Context;

import com.sysalix.skunkworks.utils.Logger;
import com.sysalix.skunkworks.utils.MathEval;
import com.sysalix.skunkworks.utils.Numbers;
import com.sysalix.vellamo.benchmarks.BenchmarkResult;
import com.sysalix.vellamo.shared.VChapterConfig;
import com.sysalix.vellamo.shared.VellamoBuildConfig;
import com.sysalix.vellamo.shared.VellamoInfo;

import java.util.ArrayList;
import java.util.Map;

class ScoresMorpher {

    private static final String SCORE_TOO_LARGE_KEY = "score_too_large";

    static void computeBenchmarksResults(Context context, ArrayList<BenchmarkResult> bresults) {

        // number of 78-week periods since the reference time, clamped to [0, 3]
        double moores = (System.currentTimeMillis() - 1433509200000L) / 6.048e8 / 78;
        // 6.048e8 is the number of milliseconds in a week, so the division by 78 yields periods;
        // times before the reference give negative values, which are clamped to 0.
        if (moores < 0.0) {
            moores = 0.0;
        }

        if(moores > 3) {
            moores = 3.0;
        }

        // The limit doubles each period: 3500 at the reference time, 7000 one period later, and at
        // most 3500 * 2^3 = 28000 once the clamp applies.
        final double upperMorphingLimit = 3500*Math.pow(2.0, moores);

        for (BenchmarkResult br : bresults) {

            // With fake benchmarking active, about 5% of results fail with a simulated error and
            // the rest get a random integer score from 20 to 300; raw data is ignored.
            if (VellamoBuildConfig.QUALCOMM_INTERNAL && VellamoInfo.getSettings_INT_FakeBenchmarking(context)) {
                
                Logger.warn("randomizing result for " + br.getBenchmarkId());

                if (Math.random() < 0.05) {
                    br.setScore(0);
                    br.setFailed(BenchmarkResult.FC_MORPHING, "Simulated Error");
                } else {
                    int result = Numbers.randomInteger(20, 300);
                    br.setScore(result);
                }

            } else {

                // Results that failed before morphing are not evaluated; their score is only
                // forced to 0.
                if (!br.getHasFailed()) {
                    morph(br, upperMorphingLimit);
                } else {
                    br.setScore(0);
                }
            }
        }
    }

    private static void morph(BenchmarkResult br, final double upperMorphingLimit) {

        MathEval mathEval = new MathEval();
        Map<String, Double> rawData = br.getRawData();
        double theValue;

        // Each raw entry becomes a formula variable; for example, raw key "time" with value 12.5
        // is read by the formula as r.time.
        for (String dName : rawData.keySet()) {
            theValue = rawData.get(dName);
            mathEval.setVariable("r." + dName, theValue);
        }

        try {
            double newScore = mathEval.evaluate(br.getScoreMorphAlgorithm());


            // Zero is accepted; only negative scores are rejected.
            if (newScore < 0.0) {
                Logger.apierror("ScoresMorpher: value below zero: " + newScore);

                br.setFailed(BenchmarkResult.FC_MORPHING, "Score Unreliably Low Error");
                br.setScore(0.0);
            }
            else if (newScore > upperMorphingLimit) {
                Logger.apierror("ScoresMorpher: value too large " +
                        "('" + newScore + "', max: " + upperMorphingLimit + ")");

                // The rejected value is kept in the raw data under score_too_large before the
                // result is failed. The failure text shows the value only on internal builds.
                br.setRawData(SCORE_TOO_LARGE_KEY, newScore);

                br.setFailed(BenchmarkResult.FC_MORPHING,
                        VellamoBuildConfig.QUALCOMM_INTERNAL ?
                                "Too Good to be True (" + newScore + ")" :
                                "Out of Validity Range");

                br.setScore(0.0);

            } else {
                br.setScore(newScore);
            }

        } catch (Exception ex) {

            // Any exception from evaluation fails the result. The log then gives the chapter
            // flavor and fragrance, the benchmark id, the formula and every raw value.
            br.setFailed(BenchmarkResult.FC_MORPHING, "Score Computation Error");
            br.setScore(0.0);


            VChapterConfig chConfig = br.getChapterConfig();

            Logger.apiException(ex, " for flavor: " + chConfig.ChapterFlavor +
                            ", fragrance: " + chConfig.ChapterFragrance +
                            ", benchmark: " + br.getBenchmarkId() +
                            ", formula='" + br.getScoreMorphAlgorithm() + "': " + ex.getMessage()
            );

            for (String dName : rawData.keySet()) {
                theValue = rawData.get(dName);
                Logger.debug("    " + dName + " = " + theValue);
            }
        }
    }
}
