package com.sysalix.vellamo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import com.sysalix.vellamo.benchmarks.BenchmarkResult;
import com.sysalix.vellamo.main.scores.ChapterScore;
import com.sysalix.vellamo.shared.VChapter;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;

/**
 * A Metal benchmark whose native library can't be loaded fails with code 20, and the run goes on.
 * Its own class, so that its JVM (surefire forks one per class) has not loaded the library yet.
 */
@RunWith(RobolectricTestRunner.class)
public class MetalLibraryMissingTest {

    @Test
    public void missingLibraryFailsItsBenchmarkWithCode20AndTheRunGoesOn() throws Exception {
        // java.library.path is used as one directory here.
        File lib = new File(System.getProperty("java.library.path"), "libdhrystone.so");
        File away = new File(lib.getPath() + ".away");
        // Moving the library aside makes its load fail. The rename happens before the try, so a
        // failed rename restores nothing.
        assertTrue(lib.renameTo(away));
        try {
            Host host = MetalChapterTest.automatic("b", "metal.Dhrystone,metal.Linpack");
            ChapterScore score = MetalChapterTest.latest(MetalChapterTest.results(host, VChapter.CHAPTER_METAL),
                    VChapter.CHAPTER_METAL);
            // Both listed benchmarks still produce a result. The failing one does not drop out of
            // the score.
            assertEquals(2, score.benchmarkResults.size());
            for (BenchmarkResult r : score.benchmarkResults) {
                if (r.getBenchmarkId().equals("metal.Dhrystone")) {
                    assertEquals(20, r.getFailedCode());
                } else {
                    assertFalse(r.getHasFailed());
                }
            }
            // The failure also shows in the stored score: its "trouble" value is nonzero.
            assertNotEquals(0L, new JSONObject(score.toStorageString()).optLong("trouble", 0));
        } finally {
            // Restored in finally because the renamed file stays on disk for every later test
            // class.
            away.renameTo(lib);
        }
    }
}
