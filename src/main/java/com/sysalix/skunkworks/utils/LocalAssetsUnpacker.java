/*
 * Copies folders from the app's packaged assets into a private data directory in the background,
 * reporting begin, percent progress and end to a Delegate. At construction, a JSON raw resource
 * listing folders and file sizes is parsed into a Structure tree. When that tree exists, the task
 * walks it and measures progress in bytes; otherwise it lists assets through AssetManager and
 * counts one unit per folder. Only one UnpackAssetsTask is tracked at a time, in mUnpackTask.
 * mForceReplaceNextIteration, shared by the outer object and the task, decides whether folders
 * already on disk are skipped.
 */
package com.sysalix.skunkworks.utils;

import android.content.Context;
import android.content.res.AssetManager;
import android.os.AsyncTask;

import com.sysalix.vellamo.shared.VellamoBuildConfig;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class LocalAssetsUnpacker {
    private static final boolean DISABLE_FROM_JSON_ASSETSTRUCTURE = false;
    /**
     * Starting true makes the first run of each instance overwrite every requested folder, even
     * ones that already exist on disk.
     */
    private static final boolean FORCE_REPLACE_ON_THE_FIRST_UNPACK = true;

    //file copy buffer
    private static final int FILE_COPY_BUFFER_SIZE = 16*1024; //16kb file buffer
    /**
     * Allocated on first copy and then reused by every copy this instance makes, so copies from
     * the same instance must not overlap.
     */
    private byte[] mFileCopyBuffer = null;

    private final Context mContext;
    private final AssetManager mAssetManager;
    private final Delegate mDelegate;
    /**
     * Set while a task is running, and cleared on normal completion or on abort; while set,
     * startAsyncUnpacking refuses a new run.
     */
    private UnpackAssetsTask mUnpackTask = null;
    /**
     * Null when the JSON description could not be parsed, which switches the task to listing
     * assets directly.
     */
    private final Structure.FolderItem mAssetsStructureRoot;
    private boolean mForceReplaceNextIteration;

    public interface Delegate {
        void onUnpackingBegin();
        void onUnpackingProgress(int percent);
        // `fromTask` is false when nothing had to be unpacked and no task was started
        void onUnpackingEnd(boolean success, boolean fromTask);
    }

    /** ctor. @param delegate   the callback delegate. cannot be null
     *  @param assetListJsonResId     the raw res_id of the assets json description. must be not 0.
     */
    public LocalAssetsUnpacker(final Context context, final Delegate delegate, final int assetListJsonResId) {
        Logger.apiAssert(delegate != null);
        Logger.apiAssert(assetListJsonResId!=0);

        mContext = context;
        mDelegate = delegate;
        mAssetManager = context.getAssets();
        // Parsing runs on the calling thread; a JSONException leaves the root null rather than
        // propagating.
        mAssetsStructureRoot = Structure.buildFromJSON(context, assetListJsonResId);
        mForceReplaceNextIteration = FORCE_REPLACE_ON_THE_FIRST_UNPACK;
    }

    /** maps the 'unpackListItem' (file or folder) into its filesystem path */
    public static String mapAssetToLocalPath(String unpackListItem, Context context) {
        // Null or empty maps to the base directory itself; for example, "a/b" becomes the base
        // directory plus "/a/b".
        final boolean isRootPath =
                unpackListItem == null ||
                        unpackListItem.isEmpty();

        String result = getBaseDir(context);
        if (!isRootPath) {
            result = result + "/" + unpackListItem;
        }
        return result;
    }

    public static String getBaseDir(Context context) {
        // getDir creates the app-private directory if it is missing, so callers can write below it
        // directly.
        File assetsRoot = context.getDir(VellamoBuildConfig.APP_DATADIR_SUFFIX,Context.MODE_PRIVATE);
        return assetsRoot.getPath();
    }

    /** @param  foldersList    a list of folders to unpack. each at the same level of filesystem hierarchy. cannot be null */
    public void startAsyncUnpacking(List<String> foldersList) {
        // A second start while a task is running is only logged; its list is ignored, and the
        // delegate gets no callbacks for it.
        if (mUnpackTask != null) {
            Logger.apierror("unpacking operation already running. state may be messed up");
        } else if (foldersList.isEmpty()) {
            // An empty list ends synchronously with success and fromTask false, and no task is
            // created.
            mDelegate.onUnpackingEnd(true, false);
        } else {
            // The task constructor removes unknown folder names from this same list object, so the
            // caller's list is changed.
            mUnpackTask = new UnpackAssetsTask(foldersList);
            mUnpackTask.execute();
        }
    }

    // aborts the running task, if any, without notifying the delegate. always returns true.
    // the current copy operation might complete after this function returns.
    public boolean tryAbortUnpacking() {
        if (mUnpackTask != null) {
            // Clearing mUnpackTask right away lets a new run start while the aborted task may
            // still be finishing a copy in the background.
            mUnpackTask.abortUnpackingAndDontNotify();
            mUnpackTask = null;
        }

        return true;
    }

    public boolean copyAssetFileToLocalFileSync(String assetFilePath, String localFilePath) {
        boolean result = false;
        if (mFileCopyBuffer == null) {
            mFileCopyBuffer = new byte[FILE_COPY_BUFFER_SIZE];
        }
        try {
            // An IOException from open, read or write is caught and logged, and the result stays
            // false. FileOutputStream creates or truncates the target file.
            InputStream in = mAssetManager.open(assetFilePath);
            OutputStream out = new FileOutputStream(localFilePath);
            int read;
            // The loop stops when read returns 0 or less, with -1 marking end of stream.
            while((read = in.read(mFileCopyBuffer)) > 0) {
                out.write(mFileCopyBuffer, 0, read);
            }
            out.close();
            in.close();
            result = true;
        } catch (IOException e){
            Logger.warn("error copying '"+assetFilePath+"' to '"+localFilePath+"'");
        }
        return result;
    }

    private static class Structure {
        static class FileItem {
            final String FilePath; // includes the end-folder name
            final int FileSize; // in bytes

            FileItem(String filePath, int fileSize) {
                FilePath = filePath;
                FileSize = fileSize;
            }
        }

        static class FolderItem {
            final String FolderPath;
            int FolderSize; // computed recursively
            final ArrayList<FileItem> Files; // Arraylist of FileItem
            final HashMap<String, FolderItem> SubFolders; // (key, value) <-> <subfolderPath, subFolderItem>

            /**
             * Adds the FolderSize of each requested name found among this node's direct
             * SubFolders, and removes unknown names from the list in place so the task only
             * iterates known folders. For example, ["a","x"] where only "a" exists with 300 bytes
             * returns 300 and leaves ["a"]. Keys are full paths, so a nested name such as "a/b" is
             * not found at the root.
             */
            public int validatePathListAndComputeSize(Context context, List<String> unpackList) {
                int result = 0;

                Iterator<String> iter = unpackList.iterator();
                while (iter.hasNext()) {
                    final String foldername = iter.next();
                    if (SubFolders.containsKey(foldername)) {
                        result += SubFolders.get(foldername).FolderSize;
                    } else {
                        iter.remove();
                        Logger.apierror("Folder to unpack '"+foldername+"' doesn't exist in the map. fix this");
                    }
                }

                return result;
            }

            FolderItem(String folderPath) {
                FolderPath = folderPath;
                Files = new ArrayList<FileItem>();
                SubFolders = new HashMap<String, FolderItem>();
            }

            /**
             * Each key is joined to currentFolderPath, with no separator at the top level, so
             * paths match AssetManager names. A JSONObject value becomes a subfolder parsed
             * recursively, an Integer becomes a file of that byte size, and any other value aborts
             * the whole parse.
             */
            void initFromJsonFolderObject(String currentFolderPath, JSONObject jFolder)
                    throws JSONException
            {
                Iterator<?> iter = jFolder.keys();
                while (iter.hasNext()) {
                    final String _name = (String)iter.next();
                    final String path =
                            (currentFolderPath.isEmpty())?
                                _name :
                                currentFolderPath + "/" + _name;
                    final Object jItem = jFolder.get(_name);

                    if (jItem instanceof JSONObject) {
                        FolderItem folderItem = new FolderItem(path);
                        folderItem.initFromJsonFolderObject(path, (JSONObject)jItem);
                        SubFolders.put(path, folderItem);
                    } else if (jItem instanceof Integer) {
                        Integer size = (Integer)jItem;
                        FileItem fileItem = new FileItem(path, size);
                        Files.add(fileItem);
                    } else {
                        throw new JSONException("not folder nor file");
                    }
                }
            }

            /**
             * Must run after the tree is built. Each node adds its own files and then each
             * subfolder's size after recursing, so every FolderSize includes all descendants.
             */
            void computeFolderSizeRecursive() {
                FolderSize = 0;
                for(FileItem file : Files) {
                    FolderSize += file.FileSize;
                }
                for(FolderItem folder : SubFolders.values()) {
                    folder.computeFolderSizeRecursive();
                    FolderSize += folder.FolderSize;
                }
            }
        }

        static FolderItem buildFromJSON(Context context, int assetListJsonResId) {
            FolderItem result = null;
            try {
                String fileContentStr = FileUtils.readRawResourceString(assetListJsonResId, context);
                JSONObject jRoot = new JSONObject(fileContentStr);

                // The root keeps "/" as its own path, but it passes "" to its children so their
                // paths stay relative to the assets root.
                result = new FolderItem("/");
                result.initFromJsonFolderObject("", jRoot);
                result.computeFolderSizeRecursive();
            } catch (JSONException ex) {
                // After a parse failure null is returned, and the task falls back to listing
                // assets.
                Logger.apiException(ex, "failed to parse the assets json description." +
                        " falling back to the old method: " + ex.getMessage());
            }

            return result;
        }
    }


    private class UnpackAssetsTask extends AsyncTask<Void,Integer,Void> {
        // init state
        private final List<String> mUnpackList;
        /**
         * This is the divisor for percent progress: total bytes of the valid requested folders, or
         * the folder count when there is no structure.
         */
        private final int mUnpackTotalBytes;
        /**
         * Set from the UI thread and checked by the background work only between folders and
         * between listed children, so an abort takes effect only at those checkpoints.
         */
        private boolean mAbortUnpackingAndSkipCallbacks;
        /**
         * Set by any failed file copy and reported to the delegate as success false.
         */
        private boolean mUnpackingErrors;

        public UnpackAssetsTask(List<String> unpackList) {
            mUnpackList = unpackList;
            if (mAssetsStructureRoot == null) {
                // Each folder counts as one unit, which matches the one-unit increments in
                // doInBackground.
                mUnpackTotalBytes = mUnpackList.size(); // probably broken, just to have something here
            } else {
                mUnpackTotalBytes = mAssetsStructureRoot.validatePathListAndComputeSize(
                        mContext, mUnpackList);
            }
            mUnpackingErrors = false;

            mAbortUnpackingAndSkipCallbacks = false;
        }

        public void abortUnpackingAndDontNotify() {
            // we don't inform the 'mDelegate' about unpack progress from now on.
            // the asset copying may be at the middle of whatever it was doing and may proceed,
            //   so the next unpacking replaces everything.
            mAbortUnpackingAndSkipCallbacks = true;
            // Forcing replacement stops the next run from trusting folders this run may have left
            // half-copied; canSkipUnpackingFolder would otherwise skip them because they exist.
            mForceReplaceNextIteration = true;
        }

        @Override
        protected void onPreExecute() {
            if (!mAbortUnpackingAndSkipCallbacks) {
                mDelegate.onUnpackingBegin();
            }
        }

        @Override
        protected void onProgressUpdate(Integer ... progress) {
            if (!mAbortUnpackingAndSkipCallbacks) {
                final int bytes = progress[0];
                // For example, 150 of 600 bytes gives 25. A total of zero, possible when every
                // requested name was unknown, yields 0 instead of dividing by zero.
                final int percent = (mUnpackTotalBytes <= 0)? 0 : Math.round(100.0f*bytes / mUnpackTotalBytes);
                mDelegate.onUnpackingProgress(percent);
            }
        }

        @Override
        protected void onPostExecute(Void result) {
            // An aborted task leaves mUnpackTask alone, because tryAbortUnpacking already cleared
            // it and a newer task may now be stored there; no callback fires.
            if (mAbortUnpackingAndSkipCallbacks) {
                mForceReplaceNextIteration = true;
            } else {
                // A finished run clears forcing, so later runs skip folders that now exist.
                mForceReplaceNextIteration = false;
                LocalAssetsUnpacker.this.mUnpackTask = null;
                // Success reflects only file copy failures. A folder missing from the map, or an
                // IOException while listing assets, is logged but does not turn success false.
                LocalAssetsUnpacker.this.mDelegate.onUnpackingEnd(!mUnpackingErrors, true);
            }
        }

        @Override
        protected Void doInBackground(Void... p) {
            int unpackedBytes = 0;
            for (final String assetFolder : mUnpackList) {
                if (mAbortUnpackingAndSkipCallbacks) {
                    // we don't want to proceed unpacking and we don't want to inform mDelegate.
                    return null;
                }

                // Progress is sent before each folder with the bytes done so far. The total is
                // sent after the loop, so a run that is not aborted ends at 100.
                publishProgress(unpackedBytes);
                if (mAssetsStructureRoot != null) {
                    unpackedBytes +=
                            unpackAssetsFolderFromStructure(assetFolder, mAssetsStructureRoot);
                } else { //if the mAssetsStructureRoot was not able to initialize
                    unpackAssetsFolderFromIntrospection(assetFolder);
                    ++unpackedBytes; // this a fake
                }
            }
            publishProgress(mUnpackTotalBytes);

            return null;
        }

        // returns the number of bytes unpacked or skipped as already present
        private int unpackAssetsFolderFromStructure(String assetFolder, Structure.FolderItem parentFolder) {
            int unpackedBytes = 0;

            // The lookup uses the full path in the parent's map, which is why the recursion passes
            // subfolder.FolderPath together with its parent.
            Structure.FolderItem currentFolder = parentFolder.SubFolders.get(assetFolder);
            if (currentFolder == null) {
                Logger.apierror("the folder '"+assetFolder+"' doesn't exist, fix the assets map");
            } else {
                // A skipped folder still counts its full size, so progress stays proportional to
                // bytes.
                if (canSkipUnpackingFolder(assetFolder)) {
                    unpackedBytes += currentFolder.FolderSize;
                } else {
                    final String currentLocalFolder = mapAssetToLocalPath(assetFolder, mContext);
                    // The directory is created before its files, so each FileOutputStream has a
                    // parent; subfolders create their own in the recursive call.
                    FileUtils.mkDirs(currentLocalFolder);

                    for (Structure.FileItem file : currentFolder.Files) {
                        // A copy failure is logged inside the copy; its bytes are still
                        // counted and the run reports failure.
                        if (!copyAssetFileToLocalFileSync(
                                file.FilePath, mapAssetToLocalPath(file.FilePath, mContext)
                        )) {
                            mUnpackingErrors = true;
                        }
                        unpackedBytes += file.FileSize;
                    }

                    for (Structure.FolderItem subfolder :  currentFolder.SubFolders.values()) {
                        unpackedBytes += unpackAssetsFolderFromStructure(
                                subfolder.FolderPath, currentFolder
                        );
                    }
                }
            }

            return unpackedBytes;
        }

        private boolean unpackAssetsFolderFromIntrospection(String assetFolder) {
            // Uses the same skip test as the structure path; doInBackground ignores the boolean
            // returned here.
            if (canSkipUnpackingFolder(assetFolder) ) {
                return true;
            }

            final String ERROR_ON_UNPACKING = "unpacking assets to: ";
            try {
                final boolean unpackingSuccess = recursiveAssetFolderCopy(
                        assetFolder, mContext, mAssetManager
                );
                // false means the name had no listed children, so it was not unpacked as a folder.
                if (!unpackingSuccess) {
                    Logger.error(ERROR_ON_UNPACKING + assetFolder);
                }
                return unpackingSuccess;
            } catch (IOException e) {
                Logger.error("I/O Error " + ERROR_ON_UNPACKING + assetFolder);
            } catch (SecurityException e) {
                Logger.error("Security Error " + ERROR_ON_UNPACKING + assetFolder);
            }
            return false;
        }

        // a folder can be skipped when no replacement is forced and it already exists locally
        private boolean canSkipUnpackingFolder(String localFolder) {
            // just perform a check if directories exist as there should not be any conflicts
            if (mForceReplaceNextIteration) {
                return false;
            }

            // Only the directory's existence is checked, not its contents. A folder left
            // half-filled by an aborted run is caught only by the forced replacement set on abort.
            final String folderPath = mapAssetToLocalPath(localFolder, mContext);
            final File testFile = new File(folderPath);
            return testFile.isDirectory();
        }

        // returns false if the asset has no children (so it is treated as a file by the caller)
        private boolean recursiveAssetFolderCopy(
                String assetFolderName,
                Context context,
                AssetManager assetManager) throws IOException
        {
            boolean atLeastOneItemFound = false;

            if (mAbortUnpackingAndSkipCallbacks) {
                // Returning true makes the caller treat the name as a folder, so no file copy is
                // attempted after an abort.
                atLeastOneItemFound = true; // that way we don't mean to copy the folder
                return atLeastOneItemFound;
            }

            if (assetFolderName == null) {
                // A null name is treated as the assets root.
                assetFolderName = "";
            }

            String unpackToLocalFolder = assetFolderName;
            // AssetManager.list gives the child names of a directory and an empty array for a
            // file, which is how files and folders are told apart. An empty folder therefore looks
            // like a file to the caller.
            String[] files = assetManager.list(assetFolderName);
            if (files.length >= 1) {
                atLeastOneItemFound = true;

                // The root maps to the base directory, which getDir has already created, so mkDirs
                // is needed only for named folders.
                final boolean rootFolder = unpackToLocalFolder.length() == 0;
                if (!rootFolder) {
                    final String destLocalFolderPath = mapAssetToLocalPath(unpackToLocalFolder, context);
                    FileUtils.mkDirs(destLocalFolderPath);
                }

                for (String childName : files) {
                    // The abort flag is checked before each child, so a large tree stops between
                    // items rather than at the end.
                    if (mAbortUnpackingAndSkipCallbacks) {
                        return atLeastOneItemFound;
                    }
                    final String childPathname = (rootFolder)?
                            childName :
                            assetFolderName + "/" + childName;
                    boolean childIsDir = recursiveAssetFolderCopy(
                            childPathname,
                            context,
                            assetManager);

                    // Only children that listed no entries are copied as files, each to the same
                    // relative path under the base directory.
                    if (!childIsDir && !copyAssetFileToLocalFileSync(
                                childPathname,
                                mapAssetToLocalPath(childPathname,context))) {
                        mUnpackingErrors = true;
                    }
                }

            }

            return atLeastOneItemFound;
        }
    }
}
