/*
 * Measures storage speed natively. onStart loads flashbench, builds a file path in the app's
 * storage data directory, and runs the native test on that file for STORAGE_DURATION_S through
 * executeNativeTask. onNativeTaskEnded validates the ten-value result, records four speeds and an
 * O_DIRECT flag, then maps the native error code at index 0 to success or to a user message plus
 * failure. Its finally block deletes the data file on every path.
 */
package com.sysalix.vellamo.benchmarks.metal;

import android.content.Context;

import com.sysalix.skunkworks.utils.Logger;
import com.sysalix.vellamo.R;
import com.sysalix.vellamo.benchmarks.AbstractBenchmark;
import com.sysalix.vellamo.benchmarks.BenchmarkResult;

import java.io.File;

public class FlashBench extends AbstractMetalBenchmark {
    public static AbstractBenchmark.Identity IDENTITY = new AbstractMetalBenchmark.IdentityMetal() {
        @Override
        public int getLocalizedName() {
            return R.string.b_name_metal_flashbench;
        }

        @Override
        public int getDescriptionString() {
            return R.string.bd_name_metal_flashbench;
        }

        @Override
        public int getDescriptionImage() {
            return R.drawable.metal_icon_flash;
        }

        @Override
        public String getMorphAlgorithm() {
            // Each term is divided by its reference (14 and 40 MB/s, 400 and 1400 IOPS), the four
            // are averaged, and the result is multiplied by 100. A device at every reference
            // scores 100; doubling only sequential read gives 125.
            return "100 * (r.seq_write_mbps / 14 + r.seq_read_mbps / 40 + r.rand_write_iops / 400 + r.rand_read_iops / 1400) / 4";
        }
    };

    /**
     * Passed to the native call as its test duration in seconds.
     */
    private static final int STORAGE_DURATION_S = 15;
    private static final String STORAGE_DATADIR_SUFFIX = "storage";
    private static final String STORAGE_FILE_NAME = "datafile.raw";

    private long[] mNativeResults = null;
    private String mNativeFileName = null;
    
    public FlashBench(Context context, String chapterFlavor, String chapterFragrance) {
        super(context, chapterFlavor, chapterFragrance);
    }


    @Override
    protected void onStart() {
        // Load the native library so we make sure it's really available on the device.
        if (!loadNativeLibrary("flashbench")) {
            metalBenchFailed(BenchmarkResult.FC_ENV_ARCHITECTURE, "Unsupported Architecture");
        } else {
            // Execute the function
            // STORAGE_FILE_NAME to reside in app's local storage
            mNativeFileName = getDataFileName(STORAGE_DATADIR_SUFFIX, STORAGE_FILE_NAME);
            // Rejects a null or empty path before any native task is started.
            if (mNativeFileName == null || mNativeFileName.length() < 1) {
                metalBenchFailed(12, "Invalid Filename");
            } else {
                executeNativeTask(new Runnable() {
                    @Override
                    public void run() {
                        // Both fields are read inside the background task; mNativeResults is read
                        // back only in onNativeTaskEnded.
                        mNativeResults = nativeFlashBenchExecute(mNativeFileName, STORAGE_DURATION_S);
                    }
                });
            }
        }
    }

    @Override
    protected void onNativeTaskEnded(boolean isException) {
        // The temp file must be removed. Otherwise it's a sizable waste of flash
        // space for this benchmark to leave it around.
        try {
            if (isException) {
                metalBenchFailed(12, "Native Error");
            } else if (mNativeResults == null || mNativeResults.length != 10) {
                metalBenchFailed(12, "Invalid Results");
            } else {
                long seq_write_kib_per_second = mNativeResults[1];
                long seq_read_kib_per_second = mNativeResults[3];
                long rand_write_iops = mNativeResults[5];
                long rand_read_iops = mNativeResults[7];
                // The native side gives KiB/s; divided by 1024, the reported "mbps" values are
                // megabytes per second.
                mResult.setRawData("seq_write_mbps", seq_write_kib_per_second / 1024d);
                // For example, a read rate of 40960 KiB/s becomes 40.0, which is exactly the read
                // reference in the score.
                mResult.setRawData("seq_read_mbps", seq_read_kib_per_second / 1024d);
                mResult.setRawData("rand_write_iops", rand_write_iops);
                mResult.setRawData("rand_read_iops", rand_read_iops);
				// All raw data is written before the error switch, so a failed run still carries
				// these measurements.
				mResult.setRawData("has_o_direct", mNativeResults[9]);
				
                // Due to the result codes here, recordEndTime() must be called from here if
                // successful.
                switch ((int) mNativeResults[0]) {
                    case 0: // No error
                        metalBenchEnded();
                        break;
                    case 13: // EACCES: permission issue
                        Logger.userMessagePassive(R.string.ba_usererror_flash_permission,
                                mBenchmarksContext);
                        metalBenchFailed(12, "Permission Issue");
                        break;
                    case 22: // EINVAL: invalid argument
                        Logger.userMessagePassive(R.string.ba_usererror_flash_filesystem,
                                mBenchmarksContext);
                        metalBenchFailed(12, "Filesystem Issue");
                        break;
                    case 28: // ENOSPC: no space left
                        Logger.userMessagePassive(R.string.ba_usererror_flash_noroom,
                                mBenchmarksContext);
                        metalBenchFailed(12, "Not enough space.");
                        break;
                    default: // EIO or others
                        Logger.userMessagePassive(R.string.ba_usererror_flash_tempproblem,
                                mBenchmarksContext);
                        metalBenchFailed(12, "I/O Problem ("
                                + mNativeResults[0] + ")");
                        break;
                }
            }
        } finally {
            // Runs after success, after any failure branch, and when the try block throws.
            removeCurrentDataFile();
        }
    }

    /**
     * Deletes the file only if a name was set and the file exists; a failed delete is logged, not
     * thrown.
     */
    private void removeCurrentDataFile() {
        if (mNativeFileName != null) {
            File dataFile = new File(mNativeFileName);
            if (dataFile.exists()) {
                if (!dataFile.delete()) {
                    Logger.apierror("local benchmark file not deleted");
                }
            }
        }
    }
    
    private native long[] nativeFlashBenchExecute(String outputPath, int testDurationSecs);
}
