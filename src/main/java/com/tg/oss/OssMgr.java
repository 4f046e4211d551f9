/*
 * Coordinates downloads for one device. It fetches a storage token from the backend, picks a
 * helper for the provider that token names, and turns a requested time into an object key for that
 * helper. The constructor starts the token request. getFile downloads only once a token has
 * arrived; before that, it requests a token and drops the download. Results flow from the helper
 * straight to the callback given here. A helper that sees a 403 calls onTokenUpdate, which loads a
 * new token into the same helper.
 */
package com.tg.oss;

import android.content.Context;
import android.text.TextUtils;

import com.appbase.custom.oss.OnGetOssResultCallback;
import com.brirolin.base.toolkit.DateUtil;
import com.brirolin.core.backend.service.api.CoreBackendService;
import com.brirolin.core.backend.service.http.ClientObserver;
import com.tg.appcommon.android.TGLog;
import com.tg.data.http.entity.OssTokenBean;

import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.schedulers.Schedulers;

import java.text.SimpleDateFormat;
import java.util.HashMap;

public class OssMgr implements OssListener, OssTokenUpdateCallback {
    /**
     * isMaxErrorCount becomes true once the count reaches this value.
     */
    public static final int MAX_ERROR_COUNT = 3;
    public static final String TAG = "OssMgr#";
    public final Context context;
    public final String deviceId;
    /**
     * The last time passed to getFile. It is stored before any mapping, even when no token was
     * loaded.
     */
    public long downloadTime;
    public int errorCount = 0;
    public OnGetOssResultCallback callback;
    public OssBase ossHelper;
    public OssTokenBean ossTokenBean;
    public final String ossId;

    public OssMgr(Context context, String deviceId, String ossId, OnGetOssResultCallback onGetOssResultCallback) {
        this.deviceId = deviceId;
        this.ossId = ossId;
        this.context = context;
        this.callback = onGetOssResultCallback;
        // The token arrives asynchronously, so a getFile call made right after construction may
        // find none yet.
        loadToken();
    }

    // Fetches a token and then sets up the helper for the storage provider it names.
    public final void loadToken() {
        // Without both ids, no request is made and no helper is created, so getFile can never
        // download.
        if (!TextUtils.isEmpty(this.deviceId) && !TextUtils.isEmpty(this.ossId)) {
            HashMap<String, String> hashMap = new HashMap<>();
            hashMap.put("device_id", this.deviceId);
            hashMap.put("ossid", this.ossId);
            // The request runs on an IO thread and its result is handled on the main thread. Only
            // onSuccess is overridden here.
            CoreBackendService.api().getOssToken(hashMap).subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread()).subscribe(new ClientObserver<OssTokenBean>() {
                @Override
                public final void onSuccess(OssTokenBean ossTokenBean) {
                    OssMgr.this.ossTokenBean = ossTokenBean;
                    if (OssMgr.this.ossTokenBean != null) {
                        // The helper is created only once, so a later token reuses it even if that
                        // token names a different provider.
                        if (OssMgr.this.ossHelper == null) {
                            if (OssMgr.this.ossTokenBean.isCtyunOss()) {
                                OssMgr.this.ossHelper = new CtyunOssHelper(OssMgr.this.context);
                            } else if (OssMgr.this.ossTokenBean.isTencentCloudOss()) {
                                OssMgr.this.ossHelper = new TencentCloudOssHelper(OssMgr.this.context);
                            } else {
                                OssMgr.this.ossHelper = new AliyunOssHelper(OssMgr.this.context);
                            }
                        }
                        // The callbacks are set before ossInit because ossInit reports
                        // onOssInitSuccess through the result callback.
                        OssMgr.this.ossHelper.setOssTokenUpdateCallback(OssMgr.this);
                        OssMgr.this.ossHelper.setOnGetOssResultCallback(OssMgr.this.callback);
                        OssMgr.this.ossHelper.ossInit(OssMgr.this.ossTokenBean);
                    }
                }
            });
        }
    }

    public void addErrorCount() {
        this.errorCount++;
        TGLog.d("mErrorCount = " + this.errorCount);
    }

    public long getDownloadTime() {
        return this.downloadTime;
    }

    public int getErrorCount() {
        return this.errorCount;
    }

    public void getFile(long time) {
        TGLog.d("OssMgr#", "getFile: time = " + time);
        this.downloadTime = time;
        if (this.ossTokenBean != null) {
            // Subclasses can change this mapping; here the time goes through
            // DateUtil.getTimestampFiveSec. The mapped value, not the original, is what the result
            // callback receives.
            long fileTime = getFileTime(time);
            TGLog.d("OssMgr#", "getFile: time(after handle) = " + fileTime);
            String objectKey = getObjectKey(fileTime);
            TGLog.d("OssMgr#", "OssMgr Donwload " + this.ossTokenBean.getFrom() + " file:" + objectKey);
            TGLog.d("OssMgr#", "getFile: object-key = " + objectKey);
            TGLog.i("OssMgr#", "getFile: " + objectKey);
            OssBase ossBase = this.ossHelper;
            if (ossBase != null) {
                // Without a helper the call is ignored, though downloadTime has already changed.
                ossBase.getFileObjectKey(objectKey, fileTime);
            }
            return;
        }
        // With no token yet, a token is requested. This download is not retried, so the caller
        // must call getFile again.
        loadToken();
    }

    public long getFileTime(long time) {
        return DateUtil.getTimestampFiveSec(time);
    }

    public String getObjectKey(long time) {
        // The key is rootPath, then the time formatted as yyyy/MM/dd/HH/mm-ss in the default time
        // zone, then .data.
        return String.format("%s/%s.data", this.ossTokenBean.getRootPath(), new SimpleDateFormat("yyyy/MM/dd/HH/mm-ss").format(time));
    }

    public String getOssID() {
        return this.ossId;
    }

    public void initErrorCount() {
        this.errorCount = 0;
        TGLog.d("initErrorCount");
    }

    /**
     * True from the third addErrorCount call after initErrorCount.
     */
    public boolean isMaxErrorCount() {
        TGLog.d("isMaxErrorCount mErrorCount = " + this.errorCount);
        return this.errorCount >= MAX_ERROR_COUNT;
    }

    @Override
    public void onCancelTask() {
        OssListener ossListener = this.ossHelper;
        if (ossListener != null) {
            ossListener.onCancelTask();
        }
    }

    @Override
    public void onDestroy() {
        OssListener ossListener = this.ossHelper;
        if (ossListener != null) {
            ossListener.onDestroy();
        }
    }

    @Override
    public void onTokenUpdate() {
        loadToken();
    }

    /**
     * Also passes the callback to the helper if one exists, so the change reaches a helper already
     * set up. A helper created later gets it in loadToken.
     */
    public void setOnGetOssResultCallback(OnGetOssResultCallback onGetOssResultCallback) {
        this.callback = onGetOssResultCallback;
        OssBase ossBase = this.ossHelper;
        if (ossBase != null) {
            ossBase.setOnGetOssResultCallback(onGetOssResultCallback);
        }
    }
}
