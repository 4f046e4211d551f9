/*
 * Saves the current frame of a TextureView as a JPEG at a given path and tells the media scanner
 * about it. It needs storage write permission, a decoder that reports a positive video size, and
 * an attached, available texture view; if any of these is missing, it returns false.
 */
package com.brirolin.module.media.play.decoration;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.net.Uri;
import android.view.TextureView;

import androidx.core.app.ActivityCompat;

import com.brirolin.module.media.play.util.BitmapUtil;
import com.tg.appcommon.android.TGLog;
import com.tg.data.media.VideoDecoder;

import java.io.File;

public class MediaScreenshot {
    /**
     * Returns true only when the file exists after saving.
     */
    public static boolean export(Context context, TextureView renderView, VideoDecoder videoDecoder, String filePath) {
        // 检查权限
        boolean permissionOk = ActivityCompat.checkSelfPermission(context,
                android.Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED;
        if (!permissionOk) {
            TGLog.i("MediaScreenshotManager", "[saveMainScreenshot] WRITE_EXTERNAL_STORAGE not granted !");
            return false;
        }

        if (videoDecoder == null) {
            TGLog.i("MediaScreenshotManager", "[saveMainScreenshot] video decoder not ready !");
            return false;
        }
        int width = videoDecoder.getVideoWidth();
        int height = videoDecoder.getVideoHeight();
        if (width <= 0 || height <= 0) {
            TGLog.i("MediaScreenshotManager", "[saveMainScreenshot] video size not ready");
            return false;
        }
        if (renderView.getParent() == null || !renderView.isAvailable()) {
            TGLog.i("MediaScreenshotManager", "[saveMainScreenshot] texture view not available");
            return false;
        }
        //获取截图
        Bitmap bitmap = renderView.getBitmap(width, height);
        TGLog.i("MediaScreenshotManager", "[saveMainScreenshot] export bitmap [" + width + "x" + height + "]");
        File desFile = new File(filePath);
        if (!desFile.getParentFile().exists()) {
            desFile.getParentFile().mkdirs();
        }
        // An old file is deleted so that the exists() check below reflects this save.
        if (desFile.exists()) {
            desFile.delete();
        }
        BitmapUtil.saveBitmapToFile(desFile, bitmap, Bitmap.CompressFormat.JPEG);
        if (desFile.exists()) {
            TGLog.i("MediaScreenshotManager", "[saveMainScreenshot] export file to " + desFile);
            Intent scanIntent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
            Uri uri = Uri.fromFile(desFile);
            scanIntent.setData(uri);
            context.sendBroadcast(scanIntent);
            return true;
        }
        return false;
    }
}
