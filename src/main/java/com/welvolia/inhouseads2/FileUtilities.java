/*
 * Stores and finds files in an AmaCP folder inside the app's internal files directory. Each path
 * helper builds the same folder path by string joining, and the check and save helpers create the
 * folder first, so callers need no set order of calls. A file name is taken from the last path
 * segment of a URL.
 */
package com.welvolia.inhouseads2;

import android.content.Context;
import android.util.Log;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;

public class FileUtilities {
    public static final String TAG = "AmaCP";

    public static String GetFileNameFromURL(String filePath) {
        // Everything after the last slash, or the whole string if there is none.
        return filePath.substring(filePath.lastIndexOf('/') + 1, filePath.length());
    }
    public static void MakeSureDirectoryExists(Context context) {
        File file = new File(context.getFilesDir(), "AmaCP");
        // mkdir creates only this one level and its result is ignored, so a failure only shows
        // later as a missing file or a failed save.
        if (!file.exists()) file.mkdir();
    }
    public static boolean CheckFileExist(Context context, String fileName) {
        MakeSureDirectoryExists(context);
        String FilePath = context.getFilesDir().getPath() + "/AmaCP/";
        if (new File(FilePath, fileName).exists()) return true;
        return false;
    }
    public static boolean SaveFile(Context context, String fileName, byte[] data) {
        try {
            MakeSureDirectoryExists(context);
            String FilePath = context.getFilesDir().getPath() + "/AmaCP/";
            Log.d(TAG, "SaveFile->FilePath:" + FilePath);
            File file = new File(FilePath, fileName);
            // The old file is deleted first, so opening in append mode below still writes only the
            // new bytes.
            if (file.exists()) file.delete();
            file = new File(FilePath, fileName);
            // try-with-resources closes the stream even when write throws; that exception then
            // reaches the catches below and the method returns false.
            try (FileOutputStream fos = new FileOutputStream(file, true)) {
                fos.write(data);
                fos.flush();
            }
            return true;
        } catch (FileNotFoundException e) {
            Log.d(TAG, "FileNotFoundException:" + e.getMessage());
        } catch (IOException e) {
            Log.d(TAG, "IOException:" + e.getMessage());
        }
        return false;
    }

    public static String GetVideoCacheFile(String url) {
        // Same rule as GetFileNameFromURL: "a/b/clip.mp4" gives "clip.mp4".
        return url.substring(url.lastIndexOf('/') + 1, url.length());
    }
    public static String GetFullLocalPathLink(Context context, String fileName) {
        return context.getFilesDir().getPath() + "/AmaCP/" + fileName;
    }
}
