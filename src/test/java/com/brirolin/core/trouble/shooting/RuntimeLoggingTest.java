package com.brirolin.core.trouble.shooting;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.brirolin.core.StandInTest;
import com.brirolin.core.data.structure.Resp;
import com.brirolin.core.trouble.shooting.logging.RuntimeLogging;
import com.brirolin.core.trouble.shooting.logging.UploadFrequentlyControl;
import com.tg.appcommon.android.TGLog;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.atomic.AtomicReference;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

@RunWith(RobolectricTestRunner.class)
public class RuntimeLoggingTest extends StandInTest {

    private final AtomicReference<Resp<String>> resp = new AtomicReference<>();

    @After
    public void throttleAgain() {
        UploadFrequentlyControl.INSTANCE.setENABLE(true);
    }

    /**
     * The response is cleared after it is read, so the next upload waits for its own response
     * rather than returning this one.
     */
    private Resp<String> upload() {
        RuntimeLogging.INSTANCE.upload(resp::set);
        // the flush is given 5 s before the logs are zipped
        until(() -> resp.get() != null, 100);
        return resp.getAndSet(null);
    }

    @Test
    public void logsAreZippedIntoTheUsersCloudStorage() throws Exception {
        TGLog.init(app);
        TGLog.i("RuntimeLoggingTest", "door station connected");
        signIn("tok-alice");

        Resp<String> uploaded = upload();
        assertTrue(uploaded.getMessage(), uploaded.getSuccess());
        // The returned name begins with the signed-in user's id and a slash, and the zip is stored
        // under app-log/ with that name plus .zip.
        assertTrue(uploaded.getData(), uploaded.getData().startsWith("1001/"));
        byte[] zip = cloud.storage.uploads.get("app-log/" + uploaded.getData() + ".zip");
        assertNotNull(zip);
        StringBuilder logs = new StringBuilder();
        try (ZipInputStream in = new ZipInputStream(new ByteArrayInputStream(zip))) {
            // All entries are concatenated, so the line is found whichever log file it was written
            // to.
            for (ZipEntry entry = in.getNextEntry(); entry != null; entry = in.getNextEntry()) {
                logs.append(new String(in.readAllBytes(), StandardCharsets.UTF_8));
            }
        }
        // The line written above must appear as the tag, a colon and the message.
        assertTrue(logs.toString().contains("RuntimeLoggingTest: door station connected"));
    }

    @Test
    public void uploadsWithinTwoMinutesAreRefusedUnlessTheControlIsOff() {
        signIn("tok-alice");
        assertTrue(upload().getSuccess());
        // A second upload straight after the first is refused, with the message "too frequently".
        Resp<String> again = upload();
        assertFalse(again.getSuccess());
        assertEquals("too frequently", again.getMessage());

        // With the control off, the same account can upload again at once.
        UploadFrequentlyControl.INSTANCE.setENABLE(false);
        assertTrue(upload().getSuccess());
    }
}
