/*
 * Helpers for the downloaded PDF documents: the folder path, folder listing, the id encoded in a
 * file name, an MD5 of a file's bytes, and existence checks and deletion by path. Every path is
 * resolved against the application context's files dir, which ApplicationController supplies. The
 * class holds no state of its own.
 */
package com.lanvetix.landabex.util;

import android.os.Environment;
import android.util.Log;

import com.lanvetix.landabex.ApplicationController;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * File helpers for the downloaded PDF documents, which live in the app's files dir under PDFs/.
 */
public class FileUtil {
    private static final String TAG = "FileUtil";

    /**
     * The same PDFs folder that AppHelper uses, ending in a separator.
     */
    public static String getExternalPdfDirectoryPath() {
        // Callers append a file name directly, so the trailing "/" is required. "12_Price
        // list.pdf" becomes <files dir>/PDFs/12_Price list.pdf.
        return ApplicationController.getInstance().getContext().getFilesDir().toString() + "/" + "PDFs/";
    }

    /**
     * The entries of the named folder under the files dir, or null when the folder is missing.
     */
    public static File[] getListFileDocumentInfoInFolder(String folderName) {
        File folder = new File(ApplicationController.getInstance().getContext().getFilesDir(), folderName);
        // A folder that exists but has no entries gives an empty array, not null.
        return folder.listFiles();
    }

    /**
     * Documents are saved as "<id>_<name>.pdf", so "12_Price list.pdf" gives "12". A name without
     * "_" is returned whole.
     */
    public static String getFileIDFormFileName(String fileName) {
        // Only the first "_" counts, so "12_Price_list.pdf" also gives "12".
        int index = fileName.indexOf("_");
        return index >= 0 ? fileName.substring(0, index) : fileName;
    }

    /**
     * Lowercase hex MD5 of the file's content, or null when it cannot be read.
     */
    public static String fileToMD5(String filePath) {
        InputStream inputStream = null;
        try {
            inputStream = new FileInputStream(filePath);
            MessageDigest digest = MessageDigest.getInstance("MD5");
            // The file is hashed in 8192-byte chunks, so large PDFs are never held in memory
            // whole.
            byte[] buffer = new byte[8192];
            int numRead;
            while ((numRead = inputStream.read(buffer)) > 0) {
                digest.update(buffer, 0, numRead);
            }
            StringBuilder md5 = new StringBuilder();
            // The digest is 16 bytes. Masking with 0xff turns a signed byte such as -1 into 255,
            // and "%02x" pads to two digits, so -1 gives "ff", 10 gives "0a", and the result is
            // always 32 characters.
            for (byte md5Byte : digest.digest()) {
                md5.append(String.format("%02x", md5Byte & 0xff));
            }
            return md5.toString();
        } catch (IOException e) {
            Log.e(TAG, "Could not read " + filePath, e);
            return null;
        } catch (NoSuchAlgorithmException e) {
            Log.e(TAG, "MD5 is not available", e);
            return null;
        } finally {
            // This runs after either catch has already chosen its return value, so the stream is
            // closed on every path.
            if (inputStream != null) {
                try {
                    inputStream.close();
                } catch (IOException e) {
                    Log.e(TAG, "Could not close " + filePath, e);
                }
            }
        }
    }

    public static boolean canWriteOnExternalStorage() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    public static boolean checkFileExist(String filePath) {
        return new File(filePath).exists();
    }

    public static boolean deleteFile(String filePath) {
        // Returns false when nothing exists at the path or it cannot be removed. A folder that
        // still has entries is not deleted.
        return new File(filePath).delete();
    }
}
