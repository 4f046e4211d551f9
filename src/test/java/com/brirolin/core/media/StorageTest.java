package com.brirolin.core.media;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.appbase.custom.oss.OnGetOssResultCallback;
import com.brirolin.core.StandInTest;
import com.tg.oss.AliyunOssHelper;
import com.tg.oss.CtyunOssHelper;
import com.tg.oss.OssMgr;
import com.tg.oss.TencentCloudOssHelper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.IOException;
import java.io.InputStream;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicReference;

@RunWith(RobolectricTestRunner.class)
public class StorageTest extends StandInTest {

    private static final String OSSID = "rnv0door0001/1768469400";
    private static final long CLIP_START = 1768469400_000L;

    /**
     * Counts onOssInitSuccess calls; it is reset for each provider, so each wait is for that
     * provider's own initialisation.
     */
    private final AtomicInteger inits = new AtomicInteger();
    private final AtomicReference<byte[]> object = new AtomicReference<>();
    private final AtomicReference<Integer> failure = new AtomicReference<>();

    private final OnGetOssResultCallback callback = new OnGetOssResultCallback() {
        @Override
        public void onOssInitSuccess() {
            inits.incrementAndGet();
        }

        @Override
        public void onOssSuccess(byte[] data, long time) {
            object.set(data);
        }

        @Override
        public void onOssFailed(String error, int code) {
            failure.set(code);
        }

        @Override
        public void onOssOtherError(String error) {
        }
    };

    @Test
    public void eachProviderDownloadsTheObjectThroughItsHelperAndRenewsAnExpiredToken() {
        signIn("tok-alice");
        List<Class<?>> helpers = Arrays.asList(AliyunOssHelper.class, CtyunOssHelper.class, TencentCloudOssHelper.class);
        List<String> providers = Arrays.asList("aliyun", "ctyun", "tencent");
        for (int i = 0; i < providers.size(); i++) {
            cloud.storage.provider = providers.get(i);
            inits.set(0);
            OssMgr mgr = new OssMgr(app, "1", OSSID, callback);
            // OssMgr initialises asynchronously, so getFile is called only after the first
            // initialisation has been reported.
            until(() -> inits.get() == 1, 20);
            assertEquals(helpers.get(i), mgr.ossHelper.getClass());
            mgr.getFile(CLIP_START + 7_000);
            assertTrue(result(object).length > 1000);
            assertTrue(cloud.storage.served.contains(OSSID + mgr.getObjectKey(CLIP_START + 5_000).substring(OSSID.length())));

            // an expired token is refused, a new one is fetched and the object downloads with it
            cloud.storage.expireTokens();
            // With the tokens expired the download fails, result(failure) waits for that code, and
            // a second onOssInitSuccess must follow before the retry succeeds.
            mgr.getFile(CLIP_START + 7_000);
            result(failure);
            until(() -> inits.get() == 2, 20);
            mgr.getFile(CLIP_START + 7_000);
            assertTrue(result(object).length > 1000);
            // Each manager is destroyed before the next provider is selected.
            mgr.onDestroy();
        }
    }

    @Test
    public void anObjectWhoseDownloadBreaksOffIsReportedFailed() {
        AliyunOssHelper helper = new AliyunOssHelper(app);
        helper.setOnGetOssResultCallback(callback);
        // The stream throws on its first read, so readFileData must report through onOssFailed
        // with code -1000, checked as soon as the call returns.
        helper.readFileData(new InputStream() {
            @Override
            public int read() throws IOException {
                throw new IOException("connection reset");
            }
        }, CLIP_START);
        assertEquals(Integer.valueOf(-1000), failure.get());
    }
}
