/*
 * Stand-in for Mars xlog's Xlog appender (com.tencent.mars.xlog), which no registry serves. Lines at
 * or above the opened level are buffered and appended, as plain text, to
 * <logDir>/<namePrefix>_<yyyyMMdd>.xlog when flushed (on request, or when the buffer grows large).
 */
package com.tencent.mars.xlog;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class Xlog implements Log.LogImp {

    private static final int FLUSH_SIZE = 16 * 1024;
    private static final String LEVELS = "VDIWE";

    private final StringBuilder buffer = new StringBuilder();
    private int level = Log.LEVEL_VERBOSE;
    private File logDir;
    private String namePrefix = "";
    private boolean console;

    @Override
    public synchronized void appenderOpen(int level, int mode, String cacheDir, String logDir, String namePrefix, int cacheDays) {
        // The mode, cacheDir and cacheDays arguments are ignored, as is isSync in appenderFlush,
        // and lines are written as plain text into logDir only, whereas Mars's appender writes its
        // own compressed format and can stage logs in cacheDir.
        this.level = level;
        this.logDir = new File(logDir);
        this.namePrefix = namePrefix == null ? "" : namePrefix;
        this.logDir.mkdirs();
    }

    @Override
    public void setConsoleLogOpen(boolean open) {
        console = open;
    }

    @Override
    public synchronized void log(int level, String tag, String msg) {
        if (level < this.level || logDir == null) {
            return;
        }
        String line = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS", Locale.US).format(new Date())
                + " " + LEVELS.charAt(Math.max(0, Math.min(level, 4))) + "/" + tag + ": " + msg + "\n";
        if (console) {
            System.out.print(line);
        }
        buffer.append(line);
        if (buffer.length() >= FLUSH_SIZE) {
            appenderFlush(true);
        }
    }

    @Override
    public synchronized void appenderFlush(boolean isSync) {
        if (logDir == null || buffer.length() == 0) {
            return;
        }
        String day = new SimpleDateFormat("yyyyMMdd", Locale.US).format(new Date());
        File file = new File(logDir, namePrefix + "_" + day + ".xlog");
        try (Writer writer = new OutputStreamWriter(new FileOutputStream(file, true), StandardCharsets.UTF_8)) {
            writer.write(buffer.toString());
            buffer.setLength(0);
        } catch (IOException e) {
            System.err.println("Xlog: cannot write " + file + ": " + e);
        }
    }
}
