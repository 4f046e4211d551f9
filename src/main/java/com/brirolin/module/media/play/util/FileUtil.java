/*
 * Resolves the app-specific files directory and builds a File for a name inside it. External
 * storage is preferred when it is mounted or not removable.
 */
package com.brirolin.module.media.play.util;

import android.content.Context;
import android.os.Environment;

import com.tg.appcommon.android.TGLog;

import java.io.File;

public class FileUtil {

    /**
     * 根据文件名称返回应用文件目录下的文件
     *
     * @param context 调用的Context
     * @param fileName 文件名
     * @return 文件File
     */
    public static File getDiskFileDir(Context context, String fileName) {
        String filePath = getDiskFileDir(context);
        File f = new File(filePath);
        TGLog.d("file = " + f.isFile() + ", = " + f.isDirectory() + ", exist = " + f.exists());
        TGLog.d("filePath = " + filePath + File.separator + fileName);
        // The directory is only logged, not created, and the returned File may not exist yet.
        return new File(filePath + File.separator + fileName);
    }

    /**
     * 返回应用文件目录
     *
     * @param context 调用的Context
     * @return 文件目录路径
     */
    public static String getDiskFileDir(Context context) {
        String path = null;
        try {
            // MEDIA_MOUNTED 外部存储已挂载
            //isExternalStorageRemovable 是否为可移除存储介质，如SD卡
            if (Environment.MEDIA_MOUNTED.equals(Environment
                    .getExternalStorageState())
                    || !Environment.isExternalStorageRemovable()) {


                // If getExternalFilesDir returns null, getPath throws, and the catch below falls
                // back to internal storage.
                path = context.getExternalFilesDir(null).getPath();
            } else {
                // Reached only when external storage is removable and not mounted.
                path = context.getFilesDir().getPath();
            }
        } catch (Throwable e) {
            path = context.getFilesDir().getPath();
        }

        return path;
    }
}
