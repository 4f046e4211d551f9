/*
 * Builds a Tencent COS client from an OSS token and downloads objects into the app's external
 * cache directory, passing each downloaded file to readFileData from the base class. ossInit must
 * run before getFileObjectKey, because without a client getFileObjectKey logs and returns without
 * firing any callback. The token, context and result callback are shared state from OssBase, used
 * by all of these methods. Download failures are split three ways: client errors about
 * cancellation or closed sockets go to onOssOtherError, other client errors go to onOssFailed, and
 * service errors pass their HTTP status to updateToken before onOssFailed. onCancelTask and
 * onDestroy stop pending transfers through the same client.
 */
package com.tg.oss;

import android.content.Context;
import android.text.TextUtils;

import com.appbase.custom.oss.OnGetOssResultCallback;
import com.tencent.cos.xml.CosXmlService;
import com.tencent.cos.xml.CosXmlServiceConfig;
import com.tencent.cos.xml.exception.CosXmlClientException;
import com.tencent.cos.xml.exception.CosXmlServiceException;
import com.tencent.cos.xml.listener.CosXmlResultListener;
import com.tencent.cos.xml.model.CosXmlRequest;
import com.tencent.cos.xml.model.CosXmlResult;
import com.tencent.cos.xml.transfer.TransferConfig;
import com.tencent.cos.xml.transfer.TransferManager;
import com.tencent.qcloud.core.auth.BasicLifecycleCredentialProvider;
import com.tencent.qcloud.core.auth.QCloudLifecycleCredentials;
import com.tencent.qcloud.core.auth.SessionQCloudCredentials;
import com.tg.appcommon.android.TGLog;
import com.tg.data.http.entity.OssTokenBean;

import java.io.File;
import java.util.Objects;

public class TencentCloudOssHelper extends OssBase {
    public CosXmlService cosXmlService;

    public TencentCloudOssHelper(Context context) {
        super(context);
    }

    @Override
    public void getFileObjectKey(String objectKey, long startTime) {
        // Downloads objectKey from the token's bucket to
        // "<cacheDir>/<buildOssFileName(objectKey)>". startTime is not used here and is handed
        // unchanged to readFileData on success.
        TGLog.i("OssMgr#TencentCloudOssHelper", "getFileObjectKey: objectKey = " + objectKey);
        if (cosXmlService == null) {
            TGLog.i("OssMgr#TencentCloudOssHelper", "getFileObjectKey: cosXmlService = null");
            return;
        }
        // Each call builds a new TransferManager with default settings over the shared client.
        TransferManager transferManager = new TransferManager(cosXmlService, new TransferConfig.Builder().build());
        String bucket = mOssToken.getBucket();
        /*适用于 COS 的对象键（Object Key）简单来说，就是对象（Object）在存储桶（Bucket）中的完整路径， 例如对象在存储桶中的路径是 folder1/picture.jpg，则对象键为folder1/picture.jpg
        Object Key 是对象存储在存储桶内的唯一标识
        */
        File cacheDir = mContext.getExternalCacheDir();
        // getExternalCacheDir can return null when shared storage is unavailable, and then this
        // throws NullPointerException before any request is made.
        Objects.requireNonNull(cacheDir);
        String savePathDir = cacheDir.toString();
        String fileName = buildOssFileName(objectKey);
        Context context = mContext.getApplicationContext();
        TGLog.d("OssMgr#TencentCloudOssHelper", "savePathDir = " + savePathDir + ", savefileName = " + fileName);
        //下载存储桶中的对象
        transferManager.download(context, bucket, objectKey, savePathDir, fileName)
                .setCosXmlResultListener(new CosXmlResultListener() {
                    @Override
                    public void onSuccess(CosXmlRequest request, CosXmlResult result) {
                        // Rebuilds the target path from the same directory and name that were
                        // given to download.
                        File file = new File(savePathDir + "/" + fileName);
                        TGLog.d("OssMgr#TencentCloudOssHelper", "onSuccess file.path = " + file.getAbsolutePath());
                        readFileData(file, startTime);
                    }

                    @Override
                    public void onFail(CosXmlRequest request, CosXmlClientException exception,
                                       CosXmlServiceException serviceException) {
                        TGLog.d("OssMgr#", "request = " + request.getRequestURL());
                        if (exception != null) {
                            int errorCode = exception.errorCode;
                            exception.printStackTrace();
                            // The message is lowercased so that the substring checks below match
                            // regardless of case.
                            String errorMsg = exception.getMessage().toLowerCase();
                            TGLog.d("OssMgr#TencentCloudOssHelper", "onFail errorMessage = " + errorMsg
                                    + ", serviceException = " + serviceException);
                            // For example, "Socket closed" becomes "socket closed", which is sent
                            // to onOssOtherError in lowercase. A message such as "timeout" goes to
                            // onOssFailed with its original text and the client error code.
                            if (onGetOssResultCallback != null && !errorMsg.contains("canceled")
                                    && !errorMsg.contains("socket closed") && !errorMsg.contains("socket is closed")) {
                                onGetOssResultCallback.onOssFailed(exception.getMessage(), errorCode);
                            } else {
                                if (onGetOssResultCallback != null) {
                                    onGetOssResultCallback.onOssOtherError(errorMsg);
                                }
                            }
                        } else {
                            // This branch runs when no client exception was given, and it relies
                            // on serviceException being set.
                            int statusCode = serviceException.getStatusCode();
                            TGLog.d("OssMgr#TencentCloudOssHelper", "onFail serviceException = "
                                    + serviceException + ", statusCode = " + statusCode);
                            // The HTTP status goes to the base class's updateToken before the
                            // failure is reported.
                            updateToken(statusCode);
                            serviceException.printStackTrace();
                            if (onGetOssResultCallback != null) {
                                // Reports the service's error-code string together with the HTTP
                                // status.
                                onGetOssResultCallback.onOssFailed(serviceException.getErrorCode(),
                                        serviceException.getStatusCode());
                            }
                        }
                    }
                });
    }

    @Override
    public void onCancelTask() {
        if (cosXmlService != null) {
            cosXmlService.cancelAll();
        }
    }

    @Override
    public void onDestroy() {
        // Running transfers are cancelled while the service is still referenced. After that,
        // getFileObjectKey returns early.
        onCancelTask();
        cosXmlService = null;
    }

    @Override
    public void ossInit(OssTokenBean ossToken) {
        super.ossInit(ossToken);
        String endPoint = mOssToken.getEndPoint().replace("http://", "").replace("https://", "");
        CosXmlServiceConfig.Builder builder = new CosXmlServiceConfig.Builder().isHttps(true);
        if (TextUtils.isEmpty(ossToken.getRegionId())) {
            // With no region id in the token, the region is derived from the endpoint. The example
            // above gives "ap-guangzhou".
            builder.setRegion(endPoint.replace("cos.", "").replace(".myqcloud.com", ""));
        } else {
            builder.setRegion(ossToken.getRegionId());
        }
        // A custom endpoint is addressed as "<bucket>.<endpoint>"
        if (!TextUtils.isEmpty(endPoint) && !endPoint.contains(".myqcloud.com")) {
            String host = mOssToken.getBucket().concat(".").concat(endPoint);
            builder.setHostFormat(host);
            // The Host header is set to the same bucket-prefixed host that is used as the host
            // format.
            builder.addHeader("Host", host);
        }
        CosXmlServiceConfig configuration = builder.builder();
        // With an access key id, credentials come from a lifecycle provider. Without one, the
        // client is built with no credential provider.
        if (!TextUtils.isEmpty(mOssToken.getAccessKeyId())) {
            cosXmlService = new CosXmlService(this.mContext, configuration, new BasicLifecycleCredentialProvider() {
                @Override
                public QCloudLifecycleCredentials fetchNewCredentials() {
                    // The credential start time is the current time in whole seconds, and the
                    // expiry comes unchanged from the token. Each fetch reads the token fields
                    // again.
                    long currentTime = System.currentTimeMillis() / 1000;
                    return new SessionQCloudCredentials(mOssToken.getAccessKeyId(), mOssToken.getAccessKeySecret(),
                            mOssToken.getSecurityToken(), currentTime, mOssToken.getExpiration_int());
                }
            });
        } else {
            cosXmlService = new CosXmlService(this.mContext, configuration);
        }
        // Success is signalled only when a callback is registered.
        if (onGetOssResultCallback != null && cosXmlService != null) {
            onGetOssResultCallback.onOssInitSuccess();
        }
    }
}
