/*
 * Stand-in for the Tencent COS Android SDK (com.tencent.cos.xml, com.tencent.qcloud.core), which no
 * registry serves: only the members TencentCloudOssHelper calls. Objects are downloaded over plain
 * HTTP (the loopback stand-ins speak no TLS) from the host the configuration names.
 */
package com.tencent.cos.xml.transfer;

import android.content.Context;

import com.tencent.cos.xml.CosXmlService;
import com.tencent.cos.xml.exception.CosXmlClientException;
import com.tencent.cos.xml.exception.CosXmlServiceException;
import com.tencent.cos.xml.listener.CosXmlResultListener;
import com.tencent.cos.xml.model.CosXmlRequest;
import com.tencent.cos.xml.model.CosXmlResult;

import java.io.File;

public class TransferManager {
    private final CosXmlService service;

    /**
     * The config argument is ignored in this stub, unlike the SDK's TransferManager, where
     * TransferConfig sets the slice and division sizes used for transfers.
     */
    public TransferManager(CosXmlService service, TransferConfig config) {
        this.service = service;
    }

    /**
     * Downloads on a thread of its own into savePathDir/fileName.
     */
    public COSXMLDownloadTask download(Context context, String bucket, String cosPath, String savePathDir, String fileName) {
        COSXMLDownloadTask task = new COSXMLDownloadTask();
        new Thread(() -> {
            CosXmlRequest request = new CosXmlRequest();
            CosXmlClientException clientException = null;
            CosXmlServiceException serviceException = null;
            try {
                service.download(request, bucket, cosPath, new File(savePathDir, fileName));
            } catch (CosXmlClientException e) {
                clientException = e;
            } catch (CosXmlServiceException e) {
                serviceException = e;
            }
            try {
                CosXmlResultListener listener = task.awaitListener();
                if (clientException == null && serviceException == null) {
                    listener.onSuccess(request, new CosXmlResult());
                } else {
                    listener.onFail(request, clientException, serviceException);
                }
            } catch (InterruptedException ignored) {
            }
        }, "cos-download").start();
        return task;
    }
}
