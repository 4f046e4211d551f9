/*
 * Downloads objects through the Amazon S3 SDK's TransferUtility, pointed at the token's endpoint.
 * ossInit must run first, because it stores the token and builds the utility from the token's
 * session credentials and bucket. Each download is written to a file in the app cache directory.
 * That file is then read back through readFileData, which passes the bytes and the time value to
 * the result callback. Errors go to the same callback, and a 403 from the service also asks the
 * token owner to reload.
 */
package com.tg.oss;

import android.content.Context;

import com.amazonaws.ClientConfiguration;
import com.amazonaws.auth.BasicSessionCredentials;
import com.amazonaws.mobileconnectors.s3.transferutility.TransferListener;
import com.amazonaws.mobileconnectors.s3.transferutility.TransferState;
import com.amazonaws.mobileconnectors.s3.transferutility.TransferType;
import com.amazonaws.mobileconnectors.s3.transferutility.TransferUtility;
import com.amazonaws.services.s3.AmazonS3Client;
import com.amazonaws.services.s3.model.AmazonS3Exception;
import com.appbase.custom.oss.OnGetOssResultCallback;
import com.tg.appcommon.android.TGLog;
import com.tg.data.http.entity.OssTokenBean;

import java.io.File;

public class CtyunOssHelper extends OssBase {
    /**
     * Null until ossInit and again after onDestroy. While it is null, getFileObjectKey reports
     * code -1099 instead of downloading.
     */
    public TransferUtility transferUtility;

    public CtyunOssHelper(Context context) {
        super(context);
    }

    @Override
    public void getFileObjectKey(String objectKey, long time) {
        // The cache file name comes from buildOssFileName, so a key such as abc/def.data is saved
        // as abc_def.data. Two keys whose last 24 characters match share one file.
        String filePath = this.mContext.getApplicationContext().getCacheDir() + "/" + buildOssFileName(objectKey);
        final File file = new File(filePath);
        if (this.transferUtility == null) {
            OnGetOssResultCallback onGetOssResultCallback = this.onGetOssResultCallback;
            if (onGetOssResultCallback != null) {
                onGetOssResultCallback.onOssFailed("transferUtility == null in CtyunOssHelper", -1099);
            }
            return;
        }
        TGLog.d("OssMgr#CTYun", "filePath = " + filePath + ", objectKey = " + objectKey + ", getBucket " + this.mOssToken.getBucket());
        // download starts the transfer, and the listener then receives its state changes, progress
        // and errors.
        this.transferUtility.download(this.mOssToken.getBucket(), objectKey, file).setTransferListener(new TransferListener() {
            public final void onStateChanged(int id, TransferState transferState) {
                // Only COMPLETED triggers the read. Other states, such as cancellation, produce no
                // callback here.
                if (TransferState.COMPLETED == transferState) {
                    CtyunOssHelper.this.readFileData(file, time);
                }
            }

            public final void onProgressChanged(int id, long bytesCurrent, long bytesTotal) {
            }

            public final void onError(int id, Exception exc) {
                TGLog.d("OssMgr#CTYun", "onError" + exc.getMessage());
                exc.printStackTrace();
                // Only service errors carry a status code, so only they can trigger the token
                // refresh on 403.
                if (exc instanceof AmazonS3Exception) {
                    int statusCode = ((AmazonS3Exception) exc).getStatusCode();
                    CtyunOssHelper.this.updateToken(statusCode);
                }
                // Every error is reported with code -1000, including a 403 that has just requested
                // a new token.
                if (CtyunOssHelper.this.onGetOssResultCallback != null) {
                    CtyunOssHelper.this.onGetOssResultCallback.onOssFailed(exc.getMessage(), -1000);
                }
            }
        });
    }

    @Override
    public void onCancelTask() {
        TransferUtility transferUtility = this.transferUtility;
        if (transferUtility != null) {
            try {
                // Cancels every download of this utility, not just the latest one. Any exception
                // from the SDK is swallowed.
                transferUtility.cancelAllWithType(TransferType.DOWNLOAD);
            } catch (Throwable unused) {
            }
        }
    }

    @Override
    public void onDestroy() {
        onCancelTask();
        // Cleared after cancelling, so later getFileObjectKey calls fail with -1099.
        this.transferUtility = null;
    }

    @Override
    public void ossInit(OssTokenBean ossTokenBean) {
        super.ossInit(ossTokenBean);
        ClientConfiguration clientConfiguration = new ClientConfiguration();
        clientConfiguration.setConnectionTimeout(30000);
        clientConfiguration.setSocketTimeout(30000);
        // Session credentials need all three parts of the token: the key id, the secret and the
        // security token.
        AmazonS3Client amazonS3Client = new AmazonS3Client(new BasicSessionCredentials(this.mOssToken.getAccessKeyId(), this.mOssToken.getAccessKeySecret(), this.mOssToken.getSecurityToken()), clientConfiguration);
        amazonS3Client.setEndpoint(ossTokenBean.getEndPoint());
        this.transferUtility = TransferUtility.builder().s3Client(amazonS3Client).context(this.mContext).defaultBucket(this.mOssToken.getBucket()).build();
        // onOssInitSuccess fires only once the utility is set, so a listener may start downloads
        // from it.
        if (this.transferUtility != null && this.onGetOssResultCallback != null) {
            this.onGetOssResultCallback.onOssInitSuccess();
        }
    }
}
