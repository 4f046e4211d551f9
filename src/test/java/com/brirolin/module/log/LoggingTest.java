/*
 * Robolectric tests of the logging module and its preference store. One round-trips a string and a
 * boolean through PreferenceUtil, and the other writes a TGLog line, flushes XLogProxy and checks
 * both the xlog file on disk and the zip export.
 */
package com.brirolin.module.log;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import org.robolectric.RuntimeEnvironment;

import com.brirolin.base.toolkit.PreferenceUtil;
import com.tg.appcommon.android.TGLog;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.zip.ZipFile;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class LoggingTest {

    @Test
    public void preferencesRoundTrip() {
        Application app = RuntimeEnvironment.getApplication();
        // An unset key returns the given default, which shows the store is empty before the write.
        assertEquals("fallback", PreferenceUtil.getString(app, "pre_sever_url", "fallback"));
        PreferenceUtil.setStringCommit(app, "pre_sever_url", "http://127.0.0.1:8080/");
        PreferenceUtil.setBoolean(app, "http_intercept_switch", true);
        // The value must be readable straight after the commit in the same test.
        assertEquals("http://127.0.0.1:8080/", PreferenceUtil.getString(app, "pre_sever_url"));
        assertTrue(PreferenceUtil.getBoolean(app, "http_intercept_switch", false));
    }

    @Test
    public void logLinesReachTheXlogFileAndTheExport() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // init must run before logging so TGLog writes through to the xlog files.
        TGLog.init(app);
        TGLog.i("LoggingTest", "door station connected");
        // Flushing forces the buffered line to disk before the directory is listed.
        XLogProxy.flush(true);

        File[] files = new File(app.getFilesDir(), "tg_log/xlog").listFiles();
        assertNotNull(files);
        // Exactly one file must exist, named main__ followed by eight digits.
        assertEquals(1, files.length);
        assertTrue(files[0].getName().matches("main__\\d{8}\\.xlog"));
        String text = new String(Files.readAllBytes(files[0].toPath()), StandardCharsets.UTF_8);
        // The file text is passed as the failure message, so a mismatch shows what was actually
        // written as "tag: message".
        assertTrue(text, text.contains("LoggingTest: door station connected"));

        File zip = XLogProxy.export(app);
        assertNotNull(zip);
        try (ZipFile zipFile = new ZipFile(zip)) {
            // The export places each log under an xlog/ entry that keeps the file's own name.
            assertNotNull(zipFile.getEntry("xlog/" + files[0].getName()));
        }
    }
}
