/*
 * Writes a Bitmap to a file in a given compression format, creating the file and its immediate
 * parent directory if they are missing.
 */
package com.brirolin.module.media.play.util;

import android.graphics.Bitmap;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

public class BitmapUtil {

	public static void saveBitmapToFile(File file, Bitmap bitmap,
			Bitmap.CompressFormat format) {
		// 100 is the highest quality Bitmap.compress accepts; lossless formats such as PNG ignore
		// it.
		saveBitmapToFile(file, bitmap, format, 100);
	}

	public static void saveBitmapToFile(File file, Bitmap bitmap,
			Bitmap.CompressFormat format, int quality) {
		// A null file or bitmap returns before anything touches the disk.
		if (file == null) {
			return;
		}
		if (bitmap == null) {
			return;
		}
		FileOutputStream stream = null;

		try {
			if (!file.exists()) {
				if (!file.getParentFile().exists()) {
					file.getParentFile().mkdir();
				}
				file.createNewFile();
			}
			stream = new FileOutputStream(file);
			// The stream is flushed only when compression succeeds, and the finally block closes
			// it in either case.
			if (bitmap.compress(format, quality, stream)) {
				stream.flush();
			}
		} catch (Exception e) {
		} finally {
			if (stream != null) {
				try {
					stream.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
	}
}
