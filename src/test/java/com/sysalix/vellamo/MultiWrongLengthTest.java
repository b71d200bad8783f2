package com.sysalix.vellamo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.sysalix.vellamo.benchmarks.BenchmarkResult;
import com.sysalix.vellamo.main.scores.ChapterScore;
import com.sysalix.vellamo.shared.VChapter;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.file.Files;

/**
 * A Multi native library of another build, whose array has another length than the Java side
 * reads, fails its benchmark with code 12, and the run goes on. The library found under the name
 * "mtlinpack" is such a build: its result lacks the KFLOPS slot. Its own class, so that its JVM
 * (surefire forks one per class) has not loaded mtlinpack yet.
 */
@RunWith(RobolectricTestRunner.class)
public class MultiWrongLengthTest {

    /**
     * The replacement returns only two floats (errno, cores), so the Java side reads past the end
     * of what it expects.
     */
    static final String OTHER_BUILD = """
            #include <jni.h>
            #include <unistd.h>
            JNIEXPORT jfloatArray JNICALL Java_com_sysalix_vellamo_benchmarks_multi_Linpack_linpackExecute(JNIEnv *env, jclass c)
            {
            	float out[2] = { 0, (float)sysconf(_SC_NPROCESSORS_ONLN) }; /* errno, cores */
            	jfloatArray arr = (*env)->NewFloatArray(env, 2);
            	(*env)->SetFloatArrayRegion(env, arr, 0, 2, out);
            	return arr;
            }
            """;

    @Test
    public void nativeArrayOfTheWrongLengthFailsItsBenchmarkWithCode12() throws Exception {
        File lib = new File(System.getProperty("java.library.path"), "libmtlinpack.so");
        File away = new File(lib.getPath() + ".away");
        File source = File.createTempFile("mtlinpack", ".c");
        // Uses the platform default charset, which is enough for this ASCII source.
        Files.write(source.toPath(), OTHER_BUILD.getBytes());
        // The original is moved aside first, so gcc can write the replacement at the same path.
        assertTrue(lib.renameTo(away));
        try {
            String include = System.getProperty("java.home") + "/include";
            // The JNI headers come from java.home/include and its linux subdirectory. gcc must be
            // on the PATH, and only exit code 0 passes.
            assertEquals(0, new ProcessBuilder("gcc", "-shared", "-fPIC", "-I" + include, "-I" + include + "/linux",
                    "-o", lib.getPath(), source.getPath()).inheritIO().start().waitFor());
            Host host = MetalChapterTest.automatic("c", "Multi");
            ChapterScore score = MetalChapterTest.results(host, VChapter.CHAPTER_MULTI_3)
                    .getChapterScoresManager().getLatestForChapter(VChapter.CHAPTER_MULTI_3);
            for (BenchmarkResult r : score.benchmarkResults) {
                if (r.getBenchmarkId().equals("multi.Linpack")) {
                    assertEquals(12, r.getFailedCode());
                    assertEquals("Invalid Results", r.getFailureExplanation());
                } else {
                    assertFalse(r.getBenchmarkId(), r.getHasFailed());
                }
            }
            // Checked after the loop: all eight benchmarks still report, the failed one included.
            assertEquals(8, score.benchmarkResults.size());
        } finally {
            // The built library is deleted first, because renameTo may fail when the target
            // already exists.
            lib.delete();
            away.renameTo(lib);
            source.delete();
        }
    }
}
