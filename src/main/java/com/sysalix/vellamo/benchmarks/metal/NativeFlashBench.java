/*
 * Measures storage speed by having a native library work on a data file for a fixed number of
 * seconds, then turns its ten-long result into throughput and IOPS raw data. onStart resolves the
 * file path and starts one native task. onNativeTaskEnded checks the array, records the values,
 * and then chooses success or a specific failure from the status held in element 0.
 */
package com.sysalix.vellamo.benchmarks.metal;

import com.sysalix.vellamo.R;
import com.sysalix.vellamo.benchmarks.AbstractBenchmark;
import com.sysalix.vellamo.benchmarks.BenchmarksActivity;
import com.sysalix.vellamo.shared.VCategory;

public class NativeFlashBench extends AbstractMetalBenchmark {
    private static final String STORAGE_FILE_NAME = "datafile.raw";
    private static final String STORAGE_DATADIR_SUFFIX = "storage";
    /**
     * Passed to the native call as its time argument.
     */
    private static final int STORAGE_DURATION_S = 15;
    public static AbstractBenchmark.Identity IDENTITY = new AbstractBenchmark.Identity() {
        @Override
        public String getName() {
            return "Storage";
        }

        @Override
        public VCategory getVCategory() {
            return VCategory.METAL_STORAGE;
        }

        @Override
        public int getDescriptionString() {
            return R.string.bd_flashbench;
        }

        @Override
        public int getDescriptionImage() {
            return R.drawable.metal_icon_flash;
        }

        @Override
        public String getAssetFolder() {
            return null;
        }

        @Override
        public boolean getRequiresNetwork() {
            return false;
        }

        @Override
        public String getMorphAlgorithm() {
            // Averages four ratios against fixed references and scales the result by 100. A device
            // exactly at 22, 64, 596 and 3262 scores 100*(1+1+1+1)/4 = 100.
            return "100*(r.seq_write_mbps / 22 + r.seq_read_mbps / 64 + r.rand_write_iops / 596 + r.rand_read_iops / 3262)/4";
        }
    };

    private String mNativeFileName = null;
    private long[] mNativeResults = null;

    public NativeFlashBench(BenchmarksActivity activity) {
        super(activity);
    }

    @Override
    protected void onStart() {
        if (!loadNativeLibrary("flashbench")) {
            metalBenchFailed(20, "Unsupported Architecture");
        } else {
            mNativeFileName = getDataFileName(STORAGE_DATADIR_SUFFIX, STORAGE_FILE_NAME);
            // A null or empty path fails the run before any native work starts.
            if ((mNativeFileName == null)||(mNativeFileName.length() < 1)) {
                metalBenchFailed(12, "Invalid Filename");
            } else {
                executeNativeTask(new Runnable() {
                    @Override
                    public void run() {
                        // The file name is read from the field, and the result array is stored for
                        // onNativeTaskEnded.
                        mNativeResults = nativeFlashBenchExecute(mNativeFileName, STORAGE_DURATION_S);
                    }
                });
            }
        }
    }

    @Override
    protected void onNativeTaskEnded(boolean error) {
        if (error) {
            metalBenchFailed(12, "Native Error");
        } else {
            if (mNativeResults == null || mNativeResults.length != 10) {
                metalBenchFailed(12, "Invalid Results");
            } else {
                // Slots 1, 3, 5 and 7 carry the four measurements, slot 0 holds the status and
                // slot 9 the O_DIRECT flag. The even slots in between are not read.
                long sw_tpt = mNativeResults[1];
                long sr_tpt = mNativeResults[3];
                long rw_iops = mNativeResults[5];
                long rr_iops = mNativeResults[7];
                // Dividing by 1024 gives the mbps figure that the morph formula uses, so 45056
                // becomes 44.0.
                mResult.setRawData("seq_write_mbps", (double)sw_tpt / 1024.);
                mResult.setRawData("seq_read_mbps", (double)sr_tpt / 1024.);
                mResult.setRawData("rand_write_iops", rw_iops);
                mResult.setRawData("rand_read_iops", rr_iops);
                mResult.setRawData("has_o_direct", mNativeResults[9]);
                // The raw data is recorded above, before this check, so it is present even when
                // the status fails the run. Status 0 means success, while 13, 22 and 28 each get
                // their own popup and failure reason.
                switch ((int)(mNativeResults[0])) {
                    case 0: metalBenchEnded();
                            break;
                    case 13:
                            mBenchmarksActivity.displayPassivePopup("Stopped. I/O Permission denied.");
                            metalBenchFailed(12, "Permission Issue");
                            break;
                    case 22:
                            mBenchmarksActivity.displayPassivePopup("Stopped. Filesystem problem.");
                            metalBenchFailed(12, "Filesystem Issue");
                            break;
                    case 28:
                            mBenchmarksActivity.displayPassivePopup("Stopped. Not enough space on device.");
                            metalBenchFailed(12, "Not enough space.");
                            break;
                    default:
                            // Any other status gets a generic popup, and the failure reason
                            // includes the raw status value.
                            mBenchmarksActivity.displayPassivePopup("Stopped. I/O problem :*( Try again.");
                            metalBenchFailed(12, "I/O Problem (" + mNativeResults[0] + ")");
                }
            }
        }
    }

    private native long[] nativeFlashBenchExecute(String name, int time);
}
