/*
 * Downloads the files of one or more bundles on a background task, applies diff patches to them
 * and checks their SHA-1 digests. Each FetchBundle reads a manifest resource when it is built and
 * keeps only files whose local copy is missing or fails its digest check. startFetching then runs
 * a FetchBundlesTask that, for each bundle in turn, parses the combined patch resource, downloads
 * each kept file, patches it through a temp copy when a patch exists for its path, and validates
 * it again. Progress is reported as a percentage of the summed manifest sizes, and one static
 * buffer is shared by hashing, downloading and copying until the task finishes.
 */
package com.sysalix.skunkworks.utils;

import android.content.Context;
import android.os.AsyncTask;

import com.sysalix.vellamo.shared.VellamoBuildConfig;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/*
 * This class handles fetching the bundle files from the internet.
 */

public class AssetFetcher {

    private static final boolean VERBOSE_DEBUG = false;
    /**
     * Allocated lazily by getSharedByteBuffer and set back to null in onPostExecute, so the next
     * fetch after a task completes allocates a fresh buffer.
     */
    private static byte[] sSharedPerProcessBuffer = null;
    private static final int SHARED_BUFFER_SIZE = 8192;

    /**
     * Non-null while a fetch is held; startFetching rejects a second fetch until onPostExecute or
     * tryAbortFetching clears it.
     */
    private FetchBundlesTask mFetchTask;

    /**
     * Callbacks for one fetch: onStarted before the background work, onProgressUpdate with a value
     * from 0 to 100, and onFinished with one of the constants below; progress and finish are not
     * delivered after an abort.
     */
    public interface Delegate {
        int NO_ERROR = 0;
        int DOWNLOAD_ERROR = 1;
        int OTHER_ERROR = 2;
        void onStarted();
        void onProgressUpdate(int percent);
        void onFinished(int error);
    }

    public static class FetchBundle {

        // The folder name under "/assets/" this FetchBundle is associated with
        private final String AssetFolderName;

        // This bundle's destination path
        final String DestFolderPath;
        /**
         * A "tmp" folder inside the bundle's local folder, used only while patching and emptied
         * after each successfully patched file.
         */
        final String TempFolderPath;

        // Resource id for the diff patch file for this bundle
        final int PatchResourceId;

        /**
         * Manifest entries whose local file was missing or invalid at construction; these are the
         * only files the task downloads.
         */
        private final ArrayList<FileInfo> mWorkingFiles;

        // The parsed patches for this bundle
        private final HashMap<String, PatchUtils.Patch> Patches;

        // Notified when a file of this bundle can't be downloaded
        final FetchBundleTroubleDelegate mTroubleDelegate;

        /**
         * Reads the manifest and hashes every listed file already on disk synchronously, so
         * construction does file I/O; patches are not parsed here but by the task.
         */
        public FetchBundle(Context context, String assetFolderName,
                int downloadBundleResId, int downloadPatchResId,
                FetchBundleTroubleDelegate troubleDelegate) {
            AssetFolderName = assetFolderName;
            DestFolderPath = LocalAssetsUnpacker.mapAssetToLocalPath(AssetFolderName, context);
            TempFolderPath = LocalAssetsUnpacker.mapAssetToLocalPath(AssetFolderName + "/tmp", context);
            PatchResourceId = downloadPatchResId;
            mWorkingFiles = new ArrayList<>();
            Patches = new HashMap<>();
            mTroubleDelegate = troubleDelegate;

            // Parse the downloadBundleResId file and fill out mWorkingFiles as needed
            String[] fileSpecsLines =
                    FileUtils.readRawResourceString(downloadBundleResId, context).split("[\\r\\n]+");

            // Each line becomes a FileInfo; a line with fewer than four comma fields throws from
            // the FileInfo constructor and aborts construction.
            for (String fileSpecsLine : fileSpecsLines) {
                FileInfo fileInfo = new FileInfo(fileSpecsLine, DestFolderPath);
                if (fileInfo.isAbsentOrInvalid()) {
                    mWorkingFiles.add(fileInfo);
                }
            }
        }

        /* expose private array of mWorkingFiles */
        ArrayList<FileInfo> getWorkingFiles() {
            return mWorkingFiles;
        }

        /**
         * True when at least one listed file still has to be fetched.
         */
        public boolean isNeeded() {
            return !mWorkingFiles.isEmpty();
        }

        /**
         * Sums the manifest sizes of the working files, e.g. files of 1024 and 3000 bytes give
         * 4024; the task uses this as the 100 % mark for progress.
         */
        public int getDownloadSize() {
            int bundleDownloadSize = 0;
            for (FileInfo info : mWorkingFiles) {
                bundleDownloadSize += info.FileSize;
            }
            return bundleDownloadSize;
        }
    }

    /**
     * Returns the same 8192-byte array on every call until it is released; callers use only the
     * part up to each read's returned count.
     */
    private static byte[] getSharedByteBuffer() {
        if (sSharedPerProcessBuffer == null) {
            sSharedPerProcessBuffer = new byte[SHARED_BUFFER_SIZE];
        }
        return sSharedPerProcessBuffer;
    }

    /**
     * If a task is already held, the request is rejected by calling onFinished(OTHER_ERROR) right
     * away on the caller's thread, and the new bundles are not touched.
     */
    public void startFetching(Context context, ArrayList<FetchBundle> bundles, Delegate delegate) {
        if (mFetchTask != null) {
            Logger.apierror("unpacking operation already running. state may be messed up");
            delegate.onFinished(Delegate.OTHER_ERROR);
        } else {
            mFetchTask = new FetchBundlesTask(context, bundles, delegate);
            // onPreExecute calls the delegate's onStarted before doInBackground begins.
            mFetchTask.execute();
        }
    }

    /**
     * Only raises the abort flags: a download in progress stops after its next read and the task's
     * callbacks are suppressed. Clearing mFetchTask lets a new fetch start while the old task may
     * still be ending in the background. Returns true whether or not a task was running.
     */
    public boolean tryAbortFetching() {
        if (mFetchTask != null) {
            mFetchTask.abortFetchingAndDontNotify();
            mFetchTask = null;
        }
        return true;
    }

    private static class FileInfo {
        // Describe a single file used by a FetchBundle. These tidbits are found in the
        // bundles manifest for each file

        final String Digest;
        final String RelativeFilePath;  // Relative to the parent bundle
        final String AbsoluteFilePath;  // Absolute local path
        final String Url;
        final int FileSize;
        private boolean mAbortFetching;

        /**
         * For example "d1,sub/a.txt,U,1024" gives RelativeFilePath "sub/a.txt", AbsoluteFilePath
         * absDestPath + "/sub/a.txt" and FileSize 1024; fewer fields throw
         * ArrayIndexOutOfBoundsException and a non-numeric size throws NumberFormatException.
         */
        FileInfo(String spec, String absDestPath) {
            // The spec is comma separated: Digest,FilePath,Url,FileSize
            String[] parsed = spec.split(",");
            Digest = parsed[0];
            RelativeFilePath = parsed[1];
            AbsoluteFilePath = absDestPath + "/" + RelativeFilePath;
            Url = parsed[2];
            FileSize = Integer.parseInt(parsed[3]);
            mAbortFetching = false;
        }

        /**
         * Returns true when the file must be fetched. An existing file counts as valid without
         * hashing when the internal build flag is set; otherwise its SHA-1 must match Digest.
         */
        boolean isAbsentOrInvalid() {
            File file = new File(AbsoluteFilePath);
            boolean valid = file.exists();
            if (valid) {
                if (!VellamoBuildConfig.QUALCOMM_INTERNAL) {
                    valid = validate(file, Digest);
                }
            }

            if (!valid) {
                Logger.debug("check failed for file=" + AbsoluteFilePath
                        + ", exists=" + file.exists());
            }

            return !valid;
        }
        /**
         * Hashes the whole file through the shared buffer; an I/O or algorithm failure is logged
         * and reported as a mismatch (false).
         */
        private static boolean validate(File file, String expected) {
            boolean result = false;
            try {
                byte[] buffer = getSharedByteBuffer();

                MessageDigest md = MessageDigest.getInstance("SHA-1");
                FileInputStream reader = new FileInputStream(file);
                for (int bytesRead = reader.read(buffer); bytesRead > 0;
                     bytesRead = reader.read(buffer)
                        ) {
                    md.update(buffer, 0, bytesRead);
                }
                reader.close();

                byte[] sha1hash = md.digest();
                result = compareDigest(sha1hash, expected);
            }
            catch (IOException | NoSuchAlgorithmException e) {
                Logger.apiException(e, e.getMessage());
            }
            return result;
        }

        /**
         * Encodes the digest as lowercase hex and compares the strings exactly, so a manifest
         * digest in uppercase never matches. For example the byte 0xA3 gives v = 163, high nibble
         * 10 -> 'a' and low nibble 3 -> '3'.
         */
        private static boolean compareDigest(byte[] computed, String expected) {
            final char[] hexDigits = "0123456789abcdef".toCharArray();
            char[] actualChars = new char[computed.length * 2];

            for (int i = 0; i < computed.length; i++) {
                int v = computed[i] & 0xFF;
                actualChars[i * 2] = hexDigits[v >>> 4];
                actualChars[i * 2 + 1] = hexDigits[v & 0xF];
            }

            String actualString = new String(actualChars);
            boolean result = actualString.equals(expected);
            if (!result) {
                Logger.warn("sha1hash=" + actualString + ", expected=" + expected);
            }
            return result;
        }

        /**
         * Creates the parent folder, sends a GET to Url and buffers the whole body in memory;
         * nothing is written to AbsoluteFilePath until the body has been read to its end. Returns
         * false for a non-200 response, an abort, a write failure or any exception, which is
         * logged here rather than thrown.
         */
        boolean syncDownloadToFile() {
            String absoluteFolderPath = AbsoluteFilePath
                .substring(0, AbsoluteFilePath.lastIndexOf('/'));
            if (!FileUtils.mkDirsReliably(absoluteFolderPath)) {
                Logger.info("problem creating resource folder: " + absoluteFolderPath);
                return false;
            }

            // begin download
            HttpURLConnection urlConnection = null;
            try {
                URL url = new URL(Url);
                urlConnection = (HttpURLConnection) url.openConnection();
                urlConnection.setRequestMethod("GET");

                int responseCode = urlConnection.getResponseCode();
                if (responseCode == HttpURLConnection.HTTP_OK) {
                    InputStream in = new BufferedInputStream(urlConnection.getInputStream());

                    ByteArrayOutputStream out = new ByteArrayOutputStream();
                    byte[] dlBuffer = getSharedByteBuffer();
                    int bytesRead;
                    // The abort flag is checked after each chunk, so an abort takes effect after
                    // at most one more read.
                    do {
                        bytesRead = in.read(dlBuffer);

                        // end of stream
                        if (bytesRead == -1) {
                            break;
                        }

                        out.write(dlBuffer, 0, bytesRead);
                    } while (!mAbortFetching);

                    // aborted before reaching the end of the stream
                    if (bytesRead != -1) {
                        return false;
                    }

                    // we must have written the complete downloaded
                    // resource, so flush and save
                    out.flush();
                    byte[] bytes = out.toByteArray();

                    // save file to local resource folder
                    if (FileUtils.writeFile(AbsoluteFilePath, bytes)) {
                        return true;
                    } else {
                        Logger.info("write To file failed: " + AbsoluteFilePath);
                        return false;
                    }
                } else {
                    Logger.error("URE Bad Response Code: " + responseCode + " for url: " + Url);
                }
            } catch (MalformedURLException e) {
                Logger.apiException(e, "malformed url: " + Url);
            } catch (Exception e) {
                Logger.apiException(e, e.toString());
            } finally {
                // Runs on every path, including the returns inside the try block.
                if (urlConnection != null) {
                    urlConnection.disconnect();
                }
            }
            return false;
        }

        /**
         * Called by abortFetchingAndDontNotify on the caller's thread while the background thread
         * reads mAbortFetching in the download loop.
         */
        void abortFetching() {
            mAbortFetching = true;
        }
    }

    /**
     * Told when a bundle file can't be downloaded or fails validation after download and patching.
     */
    public interface FetchBundleTroubleDelegate {
        public void notReady();
    }

    /**
     * Processes the bundles in list order on the AsyncTask background thread; mErrorStatus keeps
     * the last error set and is handed to onFinished.
     */
    private class FetchBundlesTask extends AsyncTask<Void, Integer, Void> {

        private final Context mContext;
        private final Delegate mDelegate;
        private final ArrayList<FetchBundle> mBundles;
        private int mErrorStatus;
        private boolean mAbortFetchingAndSkipCallbacks;
        /**
         * Fixed at construction from the bundles' download sizes; files added to a bundle later
         * are not counted.
         */
        private int mUnpackTotalBytes;

        public FetchBundlesTask(Context context, ArrayList<FetchBundle> bundles,
            Delegate delegate) {
            mContext = context;
            mDelegate = delegate;
            mBundles = bundles;
            mAbortFetchingAndSkipCallbacks = false;
            mUnpackTotalBytes = 0;

            for (FetchBundle bundle : mBundles) {
                mUnpackTotalBytes += bundle.getDownloadSize();
            }
        }

        /**
         * Sets a flag to abort fetching, and during the next check about
         * cancellation, abort.
         */
        public void abortFetchingAndDontNotify() {
            mAbortFetchingAndSkipCallbacks = true;
            // Each working file has its own flag, so the download loop in syncDownloadToFile stops
            // too, not just the bundle loop.
            for (FetchBundle bundle : mBundles) {
                for (FileInfo fileInfo : bundle.getWorkingFiles()) {
                    fileInfo.abortFetching();
                }
            }
        }

        @Override
        protected void onPreExecute() {
            mDelegate.onStarted();
        }

        @Override
        protected void onProgressUpdate(Integer... currentCount) {
            if (!mAbortFetchingAndSkipCallbacks) {
                if (mDelegate != null) {
                    int currentSize = currentCount[0];
                    int percent = 0;
                    // With 2000 total bytes, 500 done gives Math.round(100 * 500 / 2000) = 25; a
                    // zero total reports 0 instead of dividing.
                    if (mUnpackTotalBytes > 0) {
                        percent = Math.round(100.0f * currentSize / mUnpackTotalBytes);
                    }

                    mDelegate.onProgressUpdate(percent);
                }
            }
        }

        @Override
        protected void onPostExecute(Void result) {
            // Releases the shared buffer so the next getSharedByteBuffer call allocates a new one.
            sSharedPerProcessBuffer = null;
            // mFetchTask is cleared only if it still points at this task, because tryAbortFetching
            // may already have let a newer task take its place.
            if (mFetchTask == this) {
                mFetchTask = null;
            }
            if (!mAbortFetchingAndSkipCallbacks) {
                if (mDelegate != null) {
                    mDelegate.onFinished(mErrorStatus);
                }
            }
        }

        /**
         * Later errors overwrite earlier ones, so onFinished reports the last status set.
         */
        private void setError(String errorMessage, int status) {
            Logger.warn(errorMessage);
            mErrorStatus = status;
        }

        @Override
        protected Void doInBackground(Void... unused) {
            // A hard error ends the whole run with return null, while a failed download only ends
            // the current bundle and moves on to the next one.
            mErrorStatus = Delegate.NO_ERROR;
            int unpackedSize = 0;

            for (FetchBundle bundle : mBundles) {
                if (mAbortFetchingAndSkipCallbacks) {
                    return null;
                }

                // Parse patches
                if (!PatchUtils.parseCombinedPatchFromResource(mContext, bundle.PatchResourceId,
                        bundle.Patches)) {
                    setError("failed to prepare originals for Vellamo's use",
                            Delegate.OTHER_ERROR);
                    return null;
                }

                // Ensure the destination folder is created
                if (!FileUtils.mkDirsReliably(bundle.DestFolderPath)) {
                    setError("error creating destination folder: " +  bundle.DestFolderPath,
                            Delegate.OTHER_ERROR);
                    return null;
                }

                for (FileInfo info : bundle.getWorkingFiles()) {
                    try {
                        // Download the file; on failure skip the rest of this bundle
                        if (!info.syncDownloadToFile()) {
                            // When the failure came from an abort, no error is set and the trouble
                            // delegate is not called; the break still leaves this bundle, and the
                            // next bundle's check returns.
                            if (!mAbortFetchingAndSkipCallbacks) {
                                setError("can't download " + info.Url + ". skipping.",
                                        Delegate.OTHER_ERROR);
                                bundle.mTroubleDelegate.notReady();
                            }
                            break;
                        }
                    } catch (Exception e) {
                        // This catch handles exceptions that escape syncDownloadToFile and ends
                        // the whole run with DOWNLOAD_ERROR, unlike the failure branch above.
                        setError("issue downloading " + info.Url + ": " +
                                e.getMessage() + ". skipping.", Delegate.DOWNLOAD_ERROR);
                        return null;
                    }

                    if (mAbortFetchingAndSkipCallbacks) {
                        return null;
                    }

                    // Progress counts the file before patching and validation, using its manifest
                    // size rather than the bytes received.
                    unpackedSize += info.FileSize;
                    publishProgress(unpackedSize);

                    // Patch the downloaded file
                    File originalFile = new File(info.AbsoluteFilePath);
                    if (!originalFile.exists()) {
                        setError("download failed: " + info.AbsoluteFilePath +
                                " not found", Delegate.OTHER_ERROR);
                        return null;
                    }
                    // Patch keys are the file names taken from the diff headers and are looked up
                    // with a slash before the manifest's relative path; a file without an entry is
                    // not patched.
                    PatchUtils.Patch patch = bundle.Patches.get("/" + info.RelativeFilePath);
                    if (patch != null) {
                        if (FileUtils.mkDirsReliably(bundle.TempFolderPath)) {
                            // Copy the original to the temp folder, then patch it back into originalFile
                            String tempFileName = bundle.TempFolderPath + "/" + info.RelativeFilePath;
                            File tmpFile = new File(tempFileName);
                            // The downloaded file is copied aside so the patch reads the temp copy
                            // and writes its result over originalFile.
                            if (!copy(originalFile, tmpFile)) {
                                setError("failed to copy: " + tempFileName, Delegate.OTHER_ERROR);
                                return null;
                            }
                            if (!PatchUtils.patch(patch, tmpFile, originalFile)) {
                                setError("failed to patch: " + tempFileName, Delegate.OTHER_ERROR);
                                return null;
                            }
                            // The patched length is checked against FileSize, so for patched files
                            // the manifest size must be the size after patching.
                            if (originalFile.length() != info.FileSize) {
                                setError("patched file has unexpected size: " +
                                        originalFile.length() + " (expected: " +
                                        info.FileSize + ")", Delegate.OTHER_ERROR);
                                return null;
                            }
                            try {
                                // The temp folder is emptied after each patched file, so copies
                                // don't build up across files.
                                FileUtils.deleteAllUnderPathIfPossible(bundle.TempFolderPath);
                            } catch (Exception e) {
                                Logger.apiException(e, e.getMessage());
                                return null;
                            }
                        } else {
                            setError("issue creating temporary folder: " + bundle.TempFolderPath,
                                    Delegate.OTHER_ERROR);
                            return null;
                        }
                    }

                    // validate the file
                    if (info.isAbsentOrInvalid()) {
                        // The digest is checked again after download and patching; a mismatch ends
                        // the whole run, unlike a download failure.
                        setError("validation failed: " + info.RelativeFilePath, Delegate.OTHER_ERROR);
                        bundle.mTroubleDelegate.notReady();
                        return null;
                    }
                }
            }

            // Reports 100 % at the end, since files of a bundle left after a download failure were
            // never counted.
            publishProgress(mUnpackTotalBytes);
            return null;
        }
    }

    /**
     * Creates the destination and its parent folders if needed, then copies through the shared
     * buffer; any exception is logged and gives false.
     */
    private static boolean copy(File fromFile, File toFile) {
        boolean result = false;
        try {
            if (!toFile.exists()) {
                File file = toFile.getParentFile();
                // mkdirs returns false when the folder already exists, so the exists and
                // isDirectory check keeps that case from counting as a failure.
                if (!file.mkdirs() && !(file.exists() && file.isDirectory())) {
                    Logger.info("can not create folder for the copied file: " +
                    toFile.getAbsolutePath());
                    return false;
                } else {
                    toFile.createNewFile();
                }
            }
            int len;
            FileInputStream inStream = new FileInputStream(fromFile);
            FileOutputStream outStream = new FileOutputStream(toFile);
            byte[] cpBuffer = getSharedByteBuffer();

            while ((len = inStream.read(cpBuffer)) > 0) {
                outStream.write(cpBuffer, 0, len);
            }
            outStream.close();
            inStream.close();
            result=true;
        } catch (Exception e) {
            Logger.apiException(e, "copying file: " + fromFile.getAbsolutePath());
        }
        return result;
    }

    private static class PatchUtils {
        /**
         * Holds the hunks of one file's unified diff in the order they appear.
         */
        private static class Patch {
            final ArrayList<Change> mChanges = new ArrayList<Change>();

            /**
             * Skips header lines up to the first "@@ " line, then for each hunk takes the old-file
             * start from the "-start,count" field and collects the following '+', '-' and ' '
             * lines. For example "@@ -12,7 +12,8 @@" gives start 11, zero-based. A patch with no
             * "@@ " line runs past the end of the list and throws IndexOutOfBoundsException.
             */
            Patch(List<String> patch) {
                int size = patch.size();
                int lineNum = 0;
                String line;
                // Find the first hunk
                for (;;) {
                    line = patch.get(lineNum);
                    if (line.startsWith("@@ ")) {
                        break;
                    }
                    lineNum++;
                }

                // Get all the hunks
                do {
                    // Find the changed line number
                    int index = line.indexOf('-');
                    index++;
                    int commaIndex = line.indexOf(',', index);
                    int start = Integer.parseInt(line.substring(index, commaIndex)) - 1;

                    // Skip the header for this hunk
                    line = patch.get(++lineNum);

                    ArrayList<String> hunk = new ArrayList<String>();
                    for (;;) {
                        // An empty line would throw here from charAt(0); a blank context line
                        // starts with a space and is kept.
                        char ch = line.charAt(0);
                        if (ch == '+' || ch == '-' || ch == ' ') {
                            hunk.add(line);
                            if (++lineNum >= size) {
                                break;
                            }
                            line = patch.get(lineNum);
                        }
                        else {
                            // When the line that ends the loop is the next "@@ " header, the outer
                            // loop parses it as it stands, since lineNum already points at it.
                            break;
                        }
                    }
                    mChanges.add(new Change(start, hunk));
                } while (lineNum < size);
            }

            ArrayList<String> apply(List<String> original) {
                ArrayList<String> result = new ArrayList<String>();
                result.addAll(original);
                int numChanges = mChanges.size();
                for (int i = numChanges - 1; i >= 0; i--) {
                    Change change = mChanges.get(i);
                    change.apply(result);
                }
                return result;
            }
        }

        private static class Change {
            final int mStart;
            final ArrayList<String> mLines;

            Change(int start, ArrayList<String> hunk) {
                mStart = start;
                mLines = hunk;
            }

            /**
             * Walks the hunk with a cursor starting at mStart: '+' inserts at the cursor and
             * advances, '-' removes the matching line without advancing, and ' ' checks the line
             * and advances. A mismatch or any other prefix throws IllegalStateException, which
             * patch() catches and reports as a failure.
             */
            void apply(ArrayList<String> lines) {
                int numLines = mLines.size();
                int line = mStart;
                for (int i = 0; i < numLines; i++) {
                    String instruction = mLines.get(i);
                    char command = instruction.charAt(0);
                    String content = instruction.substring(1);
                    // Read before each step except insertions, since an insertion may land at the
                    // very end of the list.
                    String lineAtCursor = command == '+' ? null : lines.get(line);
                    switch (command) {
                        case '+': {
                            lines.add(line, content);
                            line++;
                            break;
                        }
                        case '-': {
                            if (!lineAtCursor.equals(content)) {
                                Logger.error("line=" + lineAtCursor + ", changeContent=" + content);
                                throw new IllegalStateException("Line to delete didin't match");
                            }
                            lines.remove(line);
                            break;
                        }
                        case ' ': {
                            if (!lineAtCursor.equals(content)) {
                                Logger.error("line=" + lineAtCursor + ", changeContent=" + content);
                                throw new IllegalStateException("Lines didn't match");
                            }
                            line++;
                            break;
                        }
                        default: {
                            throw new IllegalStateException();
                        }
                    }
                }
            }
        }

        /**
         * Splits a combined diff resource into one Patch per file, starting a new entry at each
         * line beginning with "diff" and keying it by the last space-separated token of that line.
         * The "diff" line stays in the collected text and is skipped by the Patch header search.
         * Read or parse exceptions are logged and the entries built so far stay in the map; the
         * method returns true in every case.
         */
        private static boolean parseCombinedPatchFromResource(Context context,
                int patchResourceId, HashMap<String, Patch> patches) {
            InputStream is = context.getResources().openRawResource(patchResourceId);
            BufferedReader reader = new BufferedReader(new InputStreamReader(is));
            List<String> patch = new ArrayList<String>();
            String current = null;
            try {
                String line;
                while ((line = reader.readLine()) != null) {
                    if (line.startsWith("diff")) {
                        if (current != null) {
                            Patch diff = new Patch(patch);
                            patches.put(current, diff);
                            patch.clear();
                        }
                        String[] fileLine = line.split(" ");
                        // Drop the fixed-length path prefix of the file name
                        current = fileLine[fileLine.length - 1].substring(6);
                    }
                    patch.add(line);
                }
                // The last file's patch has no "diff" line after it, so it is stored after the
                // loop.
                if (!patch.isEmpty() && current != null) {
                    patches.put(current, new Patch(patch));
                }
            } catch (Exception e) {
                Logger.apiException(e, "Reading or processing patch file, resource id=" +
                        patchResourceId + ", currentFileName=" + current);
            }
            try {
                is.close();
            } catch (IOException ignore) {}
            try {
                reader.close();
            } catch (IOException ignore) {}
            return true;
        }

        /**
         * Reads the original as lines, applies the diff and writes each resulting line followed by
         * the platform line separator, so the original's line endings are not kept. Any exception,
         * including a hunk mismatch, is logged and gives false.
         */
        private static boolean patch(Patch diff, File original, File patched) {
            boolean result = false;
            File file = patched.getParentFile();
            if (!file.mkdirs() && !(file.exists() && file.isDirectory())) {
                Logger.info("can not create folder for the patch file: " + patched.getAbsolutePath());
                return false;
            }
            try {
                BufferedReader reader = new BufferedReader(new FileReader(original));
                List<String> lines = new ArrayList<String>();
                String line;
                while ((line = reader.readLine()) != null) {
                    lines.add(line);
                }
                reader.close();
                ArrayList<String> patchedLines = diff.apply(lines);
                FileWriter writer = new FileWriter(patched);
                BufferedWriter bufferedWriter = new BufferedWriter(writer);
                for (String patchedLine : patchedLines) {
                    bufferedWriter.write(patchedLine);
                    bufferedWriter.newLine();
                }
                bufferedWriter.close();
                writer.close();
                result = true;
            } catch (Exception e) {
                Logger.apiException(e, "patching file: " + original.getAbsolutePath());
            }
            return result;
        }
    }
}
