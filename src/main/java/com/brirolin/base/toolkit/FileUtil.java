/*
 * File-system helpers that take paths as text and report results as booleans instead of throwing.
 * Both writeFile overloads end in the File version, which first creates the parent folders and
 * then overwrites the file.
 */
package com.brirolin.base.toolkit;

import android.content.Context;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

public class FileUtil {

    public static boolean isFolderExists(String path) {
        return path != null && new File(path).isDirectory();
    }

    public static boolean createFolder(String path) {
        if (path == null) {
            return false;
        }
        File folder = new File(path);
        // True when the folder already exists or mkdirs made it. False when a plain file has that
        // name or the folder cannot be created.
        return folder.isDirectory() || folder.mkdirs();
    }

    /**
     * @return the app's files directory, on external storage where it is there
     */
    public static String getDiskFileDir(Context context) {
        return com.brirolin.module.media.play.util.FileUtil.getDiskFileDir(context);
    }

    public static boolean writeFile(String path, byte[] data) {
        return writeFile(new File(path), data);
    }

    /**
     * Writes data over the file, creating its folder first.
     * @return whether all of it was written
     */
    public static boolean writeFile(File file, byte[] data) {
        File parent = file.getAbsoluteFile().getParentFile();
        if (parent != null && !parent.isDirectory()) {
            // The mkdirs result is not checked; if the folder still does not exist, opening the
            // stream fails and the method returns false.
            parent.mkdirs();
        }
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(data);
            return true;
        } catch (IOException e) {
            return false;
        }
    }

    public static boolean delete(String path) {
        // False for null, for a missing path, or for a directory that is not empty.
        return path != null && new File(path).delete();
    }
}
