/*
 * Base for the provider-specific download helpers. It holds the context, the current token and the
 * two callbacks, and each subclass supplies getFileObjectKey, onCancelTask and onDestroy.
 * Subclasses call ossInit first to store the token. They then stream a downloaded object or cache
 * file into readFileData, which reads it fully into memory and delivers the bytes, with the
 * caller's time value, to the result callback. Service errors pass through updateToken, which
 * forwards a 403 to the token-update callback so the owner can fetch a new token.
 */
package com.tg.oss;

import android.content.Context;
import android.util.Log;

import com.appbase.custom.oss.OnGetOssResultCallback;
import com.tg.data.http.entity.OssTokenBean;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;

public abstract class OssBase implements OssListener {
    public Context mContext;
    public OssTokenBean mOssToken;
    /**
     * Receives success, failure and init events. Every call site checks it for null, so results
     * are dropped while it is unset.
     */
    public OnGetOssResultCallback onGetOssResultCallback;
    public OssTokenUpdateCallback ossTokenUpdateCallback;

    /**
     * Starts an asynchronous download of objectKey. The time value is passed back unchanged with
     * the result.
     */
    public abstract void getFileObjectKey(String objectKey, long time);

    public OssBase(Context context) {
        this.mContext = context;
    }

    /**
     * A missing file is only printed, and no failure reaches the callback.
     */
    public void readFileData(File file, long time) {
        try {
            readFileData(new FileInputStream(file), time);
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        }
    }

    /**
     * Keeps at most the last 24 characters and replaces each slash with an underscore. For
     * example, a 30-character key loses its first 6 characters.
     */
    public String buildOssFileName(String objectKey) {
        if (objectKey.length() > 24) {
            objectKey = objectKey.substring(objectKey.length() - 24);
        }
        return objectKey.replace("/", "_");
    }

    public void setOnGetOssResultCallback(OnGetOssResultCallback onGetOssResultCallback) {
        this.onGetOssResultCallback = onGetOssResultCallback;
    }

    // A 403 means the token has expired, so ask for a new one.
    public void updateToken(int statusCode) {
        if (statusCode == 403 && this.ossTokenUpdateCallback != null) {
            this.ossTokenUpdateCallback.onTokenUpdate();
        }
    }

    /**
     * Copies the stream in 1024-byte chunks until read returns -1, so the whole object is held in
     * memory at once. An empty stream yields an empty array.
     */
    public void readFileData(InputStream inputStream, long time) {
        BufferedInputStream bufferedInputStream = new BufferedInputStream(inputStream);
        ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
        try {
            byte[] buffer = new byte[1024];
            while (true) {
                int read = bufferedInputStream.read(buffer);
                if (read == -1) {
                    break;
                }
                byteArrayOutputStream.write(buffer, 0, read);
            }
            byte[] byteArray = byteArrayOutputStream.toByteArray();
            bufferedInputStream.close();
            inputStream.close();
            byteArrayOutputStream.close();
            Log.i("OssFile#OssBase", "readFileData: onSuccess callback");
            if (this.onGetOssResultCallback != null) {
                this.onGetOssResultCallback.onOssSuccess(byteArray, time);
            }
        } catch (IOException e) {
            Log.i("OssFile#OssBase", "readFileData: failed = " + e.getMessage());
            e.printStackTrace();
            // On a read error only the buffered stream is closed here, which also closes the
            // stream it wraps. The failure is then reported with code -1000.
            try {
                bufferedInputStream.close();
            } catch (IOException closeException) {
                closeException.printStackTrace();
            }
            if (this.onGetOssResultCallback != null) {
                this.onGetOssResultCallback.onOssFailed(e.getMessage(), -1000);
            }
        }
    }

    /**
     * Subclasses call this first so that mOssToken is set before they read from it.
     */
    public void ossInit(OssTokenBean ossTokenBean) {
        this.mOssToken = ossTokenBean;
    }

    public void setOssTokenUpdateCallback(OssTokenUpdateCallback ossTokenUpdateCallback) {
        this.ossTokenUpdateCallback = ossTokenUpdateCallback;
    }
}
