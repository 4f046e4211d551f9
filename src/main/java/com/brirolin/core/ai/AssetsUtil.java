package com.brirolin.core.ai;

import android.content.Context;
import android.content.res.AssetManager;

import com.google.common.io.ByteStreams;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * Resolves asset directories to a path in the cache directory, copying them there.
 */
public class AssetsUtil {
    private AssetsUtil() {
    }

    //Copies every file of an asset directory into the target directory.
    private static void copyAssetsDirectory(Context context, String srcDirPath, File targetDir) throws IOException {
        String[] fileNameArray = context.getAssets().list(srcDirPath);
        // Only direct entries are copied, and an existing file of the same name is overwritten.
        for (String fileName : fileNameArray) {
            try (InputStream is = context.getAssets().open(srcDirPath + "/" + fileName, AssetManager.ACCESS_BUFFER);
                 FileOutputStream fos = new FileOutputStream(targetDir + "/" + fileName)) {
                ByteStreams.copy(is, fos);
            }
        }
    }

    //Returns the cache path of an asset directory, copied there first, whether its first file opens as a
    //file descriptor (stored uncompressed) or not (stored compressed).
    public static String getAssetFileDescriptorOrCached(Context context, String srcDirPath) throws IOException {
        try {
            String[] fileNameArray = context.getAssets().list(srcDirPath);
            // openFd only succeeds for assets stored uncompressed, so FileNotFoundException is how
            // a compressed directory is detected. An empty directory makes index 0 throw
            // ArrayIndexOutOfBoundsException, which is not caught.
            context.getAssets().openFd(srcDirPath + "/" + fileNameArray[0]);
            // An uncompressed asset still lies inside the APK, not in a directory, so it is copied
            // to the cache as well.
            File targetDirPath = new File(context.getCacheDir(), srcDirPath);
            targetDirPath.mkdirs();
            copyAssetsDirectory(context, srcDirPath, targetDirPath);
            return targetDirPath.toString();
        } catch (FileNotFoundException e) {
            File targetDirPath = new File(context.getCacheDir(), srcDirPath);
            // Must run before the copy, because FileOutputStream does not create missing parent
            // directories.
            targetDirPath.mkdirs();
            copyAssetsDirectory(context, srcDirPath, targetDirPath);
            return targetDirPath.toString();
        }
    }
}
