/*
 * Fetches objects from Aliyun OSS asynchronously for the manager that owns this helper. ossInit
 * must run before getFileObjectKey, because it stores the token whose bucket names the download
 * and builds the client from the token's endpoint and credentials. A success streams the object
 * into readFileData, which hands the bytes and the time value to the result callback. A failure is
 * reported through the same callback, and a 403 from the service also asks the token owner to
 * reload. Only the most recent task is kept, so cancelling stops that download alone.
 */
package com.tg.oss;

import android.content.Context;
import android.util.Log;

import com.alibaba.sdk.android.oss.ClientConfiguration;
import com.alibaba.sdk.android.oss.ClientException;
import com.alibaba.sdk.android.oss.OSSClient;
import com.alibaba.sdk.android.oss.ServiceException;
import com.alibaba.sdk.android.oss.callback.OSSCompletedCallback;
import com.alibaba.sdk.android.oss.internal.OSSAsyncTask;
import com.alibaba.sdk.android.oss.model.GetObjectRequest;
import com.alibaba.sdk.android.oss.model.GetObjectResult;
import com.alibaba.sdk.android.oss.model.OSSRequest;
import com.alibaba.sdk.android.oss.model.OSSResult;
import com.tg.appcommon.android.TGLog;
import com.tg.data.http.entity.OssTokenBean;

/**
 * Downloads objects from Aliyun OSS with the token set by ossInit. Each download's bytes and the
 * value passed as time go to onGetOssResultCallback.
 */
public class AliyunOssHelper extends OssBase {
    /**
     * Handle of the latest download. Each getFileObjectKey call overwrites it, so onCancelTask
     * reaches only the newest request.
     */
    public OSSAsyncTask asyncTask;
    /**
     * Built by ossInit and cleared by onDestroy, so it must be set before getFileObjectKey runs.
     */
    public OSSClient ossClient;

    public AliyunOssHelper(Context context) {
        super(context);
        this.asyncTask = null;
    }

    @Override
    public void getFileObjectKey(String objectKey, final long time) {
        Log.i("OssMgr#AliyunOssHelper", "getFileObjectKey: objectKey = " + objectKey);
        // The callback runs when the SDK finishes the request, so results arrive after this method
        // has returned.
        this.asyncTask = this.ossClient.asyncGetObject(new GetObjectRequest(this.mOssToken.getBucket(), objectKey), new OSSCompletedCallback() {
            @Override
            public final void onFailure(OSSRequest request, ClientException clientException, ServiceException serviceException) {
                TGLog.d("OssMgr#AliyunOssHelper", "getFileObjectKey: onFailure serviceException = " + serviceException);
                TGLog.d("OssMgr#AliyunOssHelper", "getFileObjectKey: onFailure clientException = " + clientException);
                if (clientException != null) {
                    TGLog.d("OssMgr#AliyunOssHelper", "onFailure clientException: " + clientException);
                    clientException.printStackTrace();
                    // A cancelled request is reported through onOssOtherError instead of as a
                    // failure with code -1000, so callers can tell a cancel from a real error.
                    if (!clientException.isCanceledException()) {
                        if (AliyunOssHelper.this.onGetOssResultCallback != null) {
                            AliyunOssHelper.this.onGetOssResultCallback.onOssFailed(clientException.getMessage(), -1000);
                        }
                    } else if (AliyunOssHelper.this.onGetOssResultCallback != null) {
                        AliyunOssHelper.this.onGetOssResultCallback.onOssOtherError(clientException.getMessage());
                    }
                }
                // This is checked separately from the client error, so when both are set the
                // callback gets two calls.
                if (serviceException != null) {
                    TGLog.d("OssMgr#AliyunOssHelper", "onFailure   serviceException: " + serviceException);
                    serviceException.printStackTrace();
                    int statusCode = serviceException.getStatusCode();
                    // Status 403 makes updateToken ask the owner for a fresh token. The failure is
                    // still reported below, with the HTTP status as its code.
                    AliyunOssHelper.this.updateToken(statusCode);
                    TGLog.e("ErrorCode", serviceException.getErrorCode());
                    TGLog.e("RequestId", serviceException.getRequestId());
                    TGLog.e("HostId", serviceException.getHostId());
                    TGLog.e("RawMessage", serviceException.getRawMessage());
                    if (AliyunOssHelper.this.onGetOssResultCallback != null) {
                        AliyunOssHelper.this.onGetOssResultCallback.onOssFailed(serviceException.getErrorCode(), serviceException.getStatusCode());
                    }
                }
            }

            @Override
            public final void onSuccess(OSSRequest request, OSSResult result) {
                GetObjectResult getObjectResult = (GetObjectResult) result;
                if (getObjectResult != null) {
                    TGLog.i("OssMgr#AliyunOssHelper", "getFileObjectKey: onSuccess result.contentLength = " + getObjectResult.getContentLength());
                } else {
                    TGLog.i("OssMgr#AliyunOssHelper", "getFileObjectKey: onSuccess result.contentLength = NULL");
                }
                // Passes the object's stream itself; readFileData reads it to the end and closes
                // it.
                AliyunOssHelper.this.readFileData(getObjectResult.getObjectContent(), time);
            }
        });
    }

    @Override
    public void onCancelTask() {
        OSSAsyncTask task = this.asyncTask;
        if (task != null) {
            task.cancel();
        }
    }

    @Override
    public void onDestroy() {
        // Cancels the pending task first, while the handle to it still exists.
        onCancelTask();
        this.ossClient = null;
    }

    @Override
    public void ossInit(OssTokenBean ossTokenBean) {
        // Sets mOssToken first, because getFileObjectKey reads the bucket from it.
        super.ossInit(ossTokenBean);
        // The provider reads its credentials from this same bean, so the client signs with the
        // token given here.
        FederationTokenProvider federationTokenProvider = new FederationTokenProvider(ossTokenBean);
        ClientConfiguration clientConfiguration = new ClientConfiguration();
        // Timeouts are in milliseconds: 30 seconds each for connecting and for the socket. The
        // client also allows up to 5 concurrent requests and 2 retries after an error.
        clientConfiguration.setConnectionTimeout(30000);
        clientConfiguration.setSocketTimeout(30000);
        clientConfiguration.setMaxConcurrentRequest(5);
        clientConfiguration.setMaxErrorRetry(2);
        this.ossClient = new OSSClient(this.mContext, ossTokenBean.getEndPoint(), federationTokenProvider, clientConfiguration);
        // This is reported only after the client exists, so a listener may start downloads from
        // onOssInitSuccess.
        if (this.onGetOssResultCallback != null) {
            this.onGetOssResultCallback.onOssInitSuccess();
        }
    }
}
