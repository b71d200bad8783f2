/*
 * Read and write helpers for arbitrary paths, for the app's private data directory through
 * Context, and for packaged assets and raw resources. The writers return a boolean and log
 * failures instead of throwing. The readers return an empty string when nothing can be read,
 * except readAssetsTextFile, which returns null. The internal-info readers all go through
 * performTextFileRead, which reads line by line and, on an error other than file-not-found,
 * retries by running cat in a separate process.
 */
package com.sysalix.skunkworks.utils;

import android.content.Context;
import android.graphics.Bitmap;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.io.StringWriter;

public class FileUtils {

    public static boolean writeFile(String filePath, String string) {
        // getBytes uses the platform default charset.
        return writeFile(filePath, string.getBytes());
    }

    /**
     * FileOutputStream truncates an existing file, and the method returns true only after both the
     * write and the close succeed.
     */
    public static boolean writeFile(String filePath, byte[] data) {
        boolean ret = false;
        FileOutputStream fos;
        try {
            fos = new FileOutputStream(filePath);
            fos.write(data);
            fos.close();
            ret = true;
        } catch (FileNotFoundException e) {
            Logger.wtf("Error opening file for writing '" + filePath + "': " + e.getMessage());
        } catch (IOException e) {
            Logger.wtf("Error writing to '" + filePath + "': " + e.getMessage());
        }

        return ret;

    }

    /**
     * Returns the result of compress, so it can be false without any exception when the bitmap
     * cannot be encoded.
     */
    public static boolean writePngFile(String filePath, Bitmap bitmap) {
        boolean ret = false;
        FileOutputStream fos;
        try {
            fos = new FileOutputStream(filePath);
            // The 80 quality is ignored by PNG, which is lossless. The stream is closed after
            // compressing.
            ret = bitmap.compress(Bitmap.CompressFormat.PNG, 80, fos);
            fos.close();
        } catch (Exception ex) {
            Logger.wtf("Error compressing the Bitmap to '" + filePath + "': " + ex.getMessage());
        }
        return ret;
    }

    public static boolean writePackageFile(Context ctx, String fileName, String string) {
        return writePackageFile(ctx, fileName, string.getBytes());
    }

    /**
     * MODE_PRIVATE replaces any existing file of that name in the app's data directory.
     */
    private static boolean writePackageFile(Context ctx, String fileName, byte[] data) {
        boolean ret = false;
        try {
            FileOutputStream fos = ctx.openFileOutput(fileName, Context.MODE_PRIVATE);
            fos.write(data);
            fos.close();
            ret = true;
        } catch (Exception e) {
            Logger.wtf("Error writing '" + fileName + "' to data dir: " + e.getMessage());
        }

        return ret;

    }

    public static boolean writePackagePngFile(Context ctx, String path, Bitmap bitmap) {
        boolean ret = false;
        try {
            FileOutputStream fos = ctx.openFileOutput(path, Context.MODE_PRIVATE);
            ret = bitmap.compress(Bitmap.CompressFormat.PNG, 80, fos);
            fos.close();
        } catch (Exception ex) {
            Logger.wtf("Error compressing the Bitmap to '" + path + "': " + ex.getMessage());
        }
        return ret;
    }

    /**
     * Returns an empty string when the file is missing, which is logged only at debug level, or
     * when it cannot be read.
     */
    public static String readAppDataFile(Context ctx, String filePath) {
        StringBuilder stringBuilder = new StringBuilder();
        FileInputStream fin = null;
        try {
            fin = ctx.openFileInput(filePath);

            // The reader decodes the stream as a whole, so multi-byte characters stay intact.
            stringBuilder.append(readFromInputStream(fin));

            fin.close();

        } catch (FileNotFoundException e) {
            Logger.debug("Can't read from unexisting file '" + filePath + "'");
        } catch (Exception e) {
            Logger.wtf("Error reading from '" + filePath + "'");
        } finally {
            try {
                if (fin != null) {
                    fin.close();
                }
            } catch (Exception e) {
                Logger.wtf("Error closing '" + filePath + "'");
            }
        }

        return stringBuilder.toString();
    }

    /**
     * Existence is judged by whether openFileInput succeeds, so any exception counts as absent.
     */
    public static boolean existsAppDataFile(Context ctx, String filePath) {
        boolean exists = false;

        try {
            FileInputStream check = ctx.openFileInput(filePath);
            if (check != null) {
                check.close();
                exists = true;
            }
        } catch (Exception e) {
            exists = false;
        }

        return exists;
    }

    public static void deleteAppDataFile(Context ctx, String filePath) {
        ctx.deleteFile(filePath);
    }

    /**
     * Returns null, not an empty string, when the asset cannot be opened or read.
     */
    public static String readAssetsTextFile(Context context, String assetsFilePath) {
        String strReturn = null;

        try {
            InputStream inputStream = context.getAssets().open(assetsFilePath);
            strReturn = readFromInputStream(inputStream);
            inputStream.close();
        } catch (IOException e) {
            // ignore
        }

        return strReturn;
    }

    /**
     * The reader uses the platform default charset and fills a 10-character buffer repeatedly
     * until read returns -1.
     */
    private static String readFromInputStream(InputStream inputStream) throws IOException {
        StringBuilder strBuffer = new StringBuilder();
        // The reader decodes the stream as a whole, so multi-byte characters are kept intact
        // across buffer boundaries.
        Reader reader = new InputStreamReader(inputStream);
        char[] buffer = new char[10];

        int size;
        while ((size = reader.read(buffer)) != -1) {
            strBuffer.append(buffer, 0, size);
        }

        return strBuffer.toString();
    }

    /**
     * Returns 0 when the file is missing, empty or not an integer; because the read is trimmed, a
     * file holding "42\n" parses to 42.
     */
    public static int readInternalInfoIntIgnoreMissing(String fileName) {
        int re = 0;
        try {
            final String strVal = performTextFileRead(fileName, false, false);
            re = Integer.parseInt(strVal);
        } catch (Exception e) {
            // ignore
        }
        return re;
    }

    public static String readInternalInfo(String fileName) {
        return performTextFileRead(fileName, false, true);
    }

    public static String readInternalInfo(String fileName, boolean noemptylines) {
        return performTextFileRead(fileName, noemptylines, true);
    }

    public static String readInternalInfoIgnoreMissing(String fileName, boolean noemptylines) {
        return performTextFileRead(fileName, noemptylines, false);
    }

    /**
     * Appends each line with '\n', skipping empty lines when noemptylines is set, then trims the
     * result. For example, the lines "a", "", "b" become "a\nb". A line of only spaces is not
     * skipped.
     */
    private static String performTextFileRead(String fileName, boolean noemptylines, boolean verbose) {
        StringBuilder stringBuilder = new StringBuilder();
        BufferedReader br = null;

        try {
            br = new BufferedReader(new FileReader(fileName));
            String re;
            while ((re = br.readLine()) != null) {
                if (noemptylines && re.length() <= 0) {
                    continue;
                }

                stringBuilder.append(re).append('\n');
            }
        } catch (FileNotFoundException e) {
            if (verbose) {
                Logger.warn("File not found for reading: '" + fileName + "'");
            }
        } catch (Exception e) {
            // This return runs inside the try block, and the finally block still closes br before
            // the fallback result is returned.
            Logger.warn("Error reading from '" + fileName + "'");
            // fallback to reading through the command shell
            return performRead_Compat(fileName, noemptylines);
        } finally {
            // closing the file
            try {
                if (br != null) {
                    br.close();
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        return stringBuilder.toString().trim();
    }

    /**
     * Runs /system/bin/cat on the path and applies the same empty-line filter to its standard
     * output; the error stream is not read.
     */
    private static String performRead_Compat(String fileName, boolean noemptylines) {
        StringBuilder stringBuilder = new StringBuilder();

        try {
            String[] args = { "/system/bin/cat", fileName };
            ProcessBuilder cmd = new ProcessBuilder(args);

            Process process = cmd.start();
            BufferedReader in = new BufferedReader(new InputStreamReader(process.getInputStream()));
            String re;

            while ((re = in.readLine()) != null) {
                // Equivalent to skipping empty lines only when noemptylines is set.
                if ((noemptylines && (re.length() != 0)) || !noemptylines) {
                    stringBuilder.append(re).append('\n');
                }
            }

            in.close();
        } catch (IOException ex) {
            ex.printStackTrace();
        }

        return stringBuilder.toString().trim();
    }

    /**
     * Decodes as UTF-8, unlike the other readers, which use the default charset; on an error it
     * reports through apiException and returns whatever text was read so far.
     */
    public static String readRawResourceString(int resource, Context context) {
        final InputStream is = context.getResources().openRawResource(resource);
        final StringWriter writer = new StringWriter();
        final char[] buffer = new char[1024];
        try {
            final Reader reader = new BufferedReader(new InputStreamReader(is, "UTF-8"));
            int n;
            while ((n = reader.read(buffer)) != -1) {
                writer.write(buffer, 0, n);
            }
        } catch (Exception e) {
            Logger.apiException(e, e.getMessage());
        } finally {
            try {
                is.close();
            } catch (IOException e) {
                // do nothing
            }
        }
        return writer.toString();
    }

    // FIXME this does not report errors and might give false outcomes
    public static boolean mkDirs(String absoluteDirPath) {
        File dir = new File(absoluteDirPath);
        return dir.mkdirs();
    }

    /**
     * Returns true only when a directory ends up at the path; an existing regular file at that
     * path gives false.
     */
    public static boolean mkDirsReliably(String absoluteDirPath) {
        File dir = new File(absoluteDirPath);
        if (!dir.exists()) {
            if (!dir.mkdirs()) {
                Logger.warn("problem creating folder: " + absoluteDirPath);
                return false;
            }
        }

        // now a dir exists here.
        if (!dir.isDirectory()) {
            Logger.warn("not a folder: " + absoluteDirPath);
            return false;
        }

        return true;
    }

    /**
     * Throws FileNotFoundException for a missing path and deletes children before their directory,
     * since File.delete fails on a non-empty directory. Because && short-circuits, once one
     * deletion fails, the remaining children and the directory itself are left in place.
     */
    private static boolean deleteRecursive(String pathString) throws FileNotFoundException {
        File path = new File(pathString);
        if (!path.exists()) {
            throw new FileNotFoundException(path.getAbsolutePath());
        }

        boolean ret = true;
        if (path.isDirectory()) {
            for (File f : path.listFiles()) {
                ret = ret && deleteRecursive(f.getAbsolutePath());
            }
        }

        return ret && path.delete();
    }

    /**
     * Deletes the contents but keeps the directory itself; a missing path or a non-directory makes
     * listFiles return null, and then nothing happens.
     */
    public static void deleteAllUnderPathIfPossible(String pathString) throws FileNotFoundException {
        File path = new File(pathString);
        File[] files = path.listFiles();
        if (files != null) {
            for (File file : files) {
                deleteRecursive(file.getAbsolutePath());
            }
        }
    }

    /**
     * Also returns true when the file is already absent.
     */
    public static boolean deleteAbsFile(String absFilePath) {
        final File f = new File(absFilePath);
        return !f.exists() || f.delete();
    }

    public static boolean existsAbsFile(String absFilePath) {
        // Null, empty and one-character paths return false without touching the filesystem.
        if (absFilePath == null || absFilePath.length() < 2) {
            return false;
        }

        final File f = new File(absFilePath);
        return f.exists();
    }
}
