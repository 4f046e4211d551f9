/*
 * Wraps xlog for each of the app's processes. init loads the native libraries, opens a per-process
 * appender that writes under files/tg_log and registers a broadcast receiver; after that the level
 * methods write through xlog. The file prefix comes from the process name, so each process keeps
 * its own files, and only the main process schedules cleanup of expired files. Entries are
 * buffered per process, so notifyFlush broadcasts an action that makes every registered process
 * flush synchronously. export flushes, then zips every .xlog file under tg_log into one temporary
 * archive, and getLogDirSize reports the size of that tree.
 */
package com.brirolin.module.log;

import android.app.ActivityManager;
import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.text.TextUtils;

import com.brirolin.base.toolkit.TGThreadPool;
import com.tencent.mars.xlog.Log;
import com.tencent.mars.xlog.Xlog;
import com.tg.appcommon.android.TGLog;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/**
 * Wrapper around Mars xlog: initialization, level logging, flushing and export.
 */
public class XLogProxy {

    /**
     * One is registered per init call and runs in the process that registered it. It flushes that
     * process's buffer synchronously when the flush action arrives and logs the receiving
     * process's prefix, so each flush can be matched to a process.
     */
    private static class XLogFlushReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            TGLog.i("XLogProxy__XLogFlushReceiver_", "receiver broadcast  action = " + action);
            TGLog.i("XLogProxy__XLogFlushReceiver_", "receiver broadcast  process = " + logPrefix);

            if (ACTION_FLUSH_LOG.equals(action)) {
                TGLog.i("XLogProxy__XLogFlushReceiver_", "receiver broadcast  SOCKET_FLUSH_LOG_ACTION start ... ");
                flush(true);
                TGLog.i("XLogProxy__XLogFlushReceiver_", "receiver broadcast  SOCKET_FLUSH_LOG_ACTION finish");
            }
        }
    }

    /**
     * Prefix of this process's log files, such as main_; it stays empty until init resolves it, so
     * lines logged before then show an empty process.
     */
    private static String logPrefix = "";

    /**
     * Loads the xlog native libraries, opens the appender and registers the flush receiver.
     */
    public static void init(Context context) {
        // A null context ends init without loading xlog or registering the receiver.
        if(context == null){
            return;
        }
        try {
            System.loadLibrary("c++_shared");
            System.loadLibrary("marsxlog");
            // The local variable shadows the static field; the next line publishes it so the
            // receiver and notifyFlush can log it.
            String logPrefix = getSimpleProcessName(context);
            XLogProxy.logPrefix = logPrefix;
            final File logDir = getXlogDir(context);
            logDir.mkdirs();
            final File cacheDir = getXlogCacheDir(context);
            cacheDir.mkdirs();

            Xlog xlog = new Xlog();
            // appenderOpen and every level call go through the implementation set here, so it must
            // be set first.
            Log.setLogImp(xlog);
            // Console output is turned off, so entries go only to the files.
            Log.setConsoleLogOpen(false);
            // Opens the appender at debug level, with the cache directory for buffering, the log
            // directory for the written files and the process prefix as the file name prefix.
            Log.appenderOpen(Log.LEVEL_DEBUG, 0, cacheDir.getAbsolutePath(), logDir.getAbsolutePath(), logPrefix, 3);

            // only the main process cleans up expired log files
            if ("main_".equals(logPrefix)) {
                // Runs on the pool 5000 ms after init, so the calling thread is not blocked. Both
                // directories are handed to XLogCleaner, and any error it throws is logged and
                // swallowed.
                TGThreadPool.executeDelay(() -> {
                    TGLog.i("XLogProxy_", "[init] clean expired logging files ...");
                    final List<File> logDirs = new ArrayList<>();
                    logDirs.add(logDir);
                    logDirs.add(cacheDir);
                    try {
                        XLogCleaner.INSTANCE.execute(logDirs);
                    } catch (Throwable e) {
                        TGLog.i("XLogProxy_", "[init] clean error: " + e);
                    }
                    TGLog.i("XLogProxy_", "[init] clean done.");
                }, 5000L);
            }
        } catch (Throwable e) {
            Log.e("XLogProxy_", "init x_log error : " + android.util.Log.getStackTraceString(e));
        }
        // This is outside the try, so the receiver is registered even when loading or opening xlog
        // throws.
        registerFlushReceiver(context);
    }

    /**
     * The level methods pass the tag and message straight to xlog's Log, which writes to the
     * appender opened in init.
     */
    public static void v(String tag, String msg) {
        Log.v(tag, msg);
    }

    public static void i(String tag, String msg) {
        Log.i(tag, msg);
    }

    public static void d(String tag, String msg) {
        Log.d(tag, msg);
    }

    public static void w(String tag, String msg) {
        Log.w(tag, msg);
    }

    public static void e(String tag, String msg) {
        Log.e(tag, msg);
    }

    /**
     * Zips the .xlog files of the log directory.
     * @return the zip file, or null if it could not be created
     */
    public static File export(Context context) {
        // Flushes synchronously first, so entries still buffered in this process reach the .xlog
        // files before they are zipped; other processes are flushed only through notifyFlush.
        flush(true);
        File zipFile = getLogZipFile(context);
        // Removing an old archive means a failed zip cannot return stale content.
        if (zipFile.exists()) {
            zipFile.delete();
        }
        zipLogs(getLogDir(context).getAbsolutePath(), zipFile.getAbsolutePath());
        // zipLogs deletes the archive when it fails, so a missing or near-empty file yields null.
        if (zipFile.exists() && zipFile.length() > 1) {
            return zipFile;
        }
        return null;
    }

    /**
     * Broadcasts a flush request so that every process flushes its logs.
     */
    public static void notifyFlush(Context context) {
        try {
            TGLog.i("XLogProxy_", "[notifyFlush] context = " + context);
            // The intent carries only the action, so it reaches every receiver registered for it,
            // including this process's own receiver when init has run here.
            Intent intent = new Intent(ACTION_FLUSH_LOG);
            context.sendBroadcast(intent);
            TGLog.i("XLogProxy_", "[notifyFlush] process = " + logPrefix);
            TGLog.i("XLogProxy_", "notifyFlush: done");
        } catch (Throwable e) {
            TGLog.i("XLogProxy_", "notifyFlush: error = " + e);
        }
    }

    /**
     * Each call registers a new XLogFlushReceiver, and any failure is logged rather than thrown.
     */
    private static void registerFlushReceiver(final Context context) {
        TGLog.i("XLogProxy_", "[registerFlushReceiver] context = " + context);
        TGLog.i("XLogProxy_", "[registerFlushReceiver] process = " + logPrefix);
        try {
            final IntentFilter flushFilter = new IntentFilter();
            flushFilter.addAction(ACTION_FLUSH_LOG);
            final BroadcastReceiver flushReceiver = new XLogFlushReceiver();
            context.registerReceiver(flushReceiver, flushFilter);
            TGLog.i("XLogProxy_", "[registerFlushReceiver] done.");
        } catch (Throwable e) {
            TGLog.i("XLogProxy_", "[registerFlushReceiver] error: " + e);
        }
    }

    private static final String ACTION_FLUSH_LOG = "com.brirolin.socket.io.SOCKET_FLUSH_LOG_ACTION";

    /**
     * Flushes buffered xlog entries.
     */
    public static void flush(boolean isSync) {
        TGLog.i("XLogProxy_", "[export] log flush");
        // Passing true asks xlog to write the buffered entries before returning; false requests an
        // asynchronous flush.
        Log.appenderFlushSync(isSync);
    }

    private static File getLogZipFile(final Context context) {
        // The archive has a fixed name in the files directory, outside tg_log, so it is never
        // zipped into itself.
        return new File(context.getFilesDir(), "x_log_temp.zip");
    }

    /**
     * log file dir
     */
    private static File getLogDir(final Context context) {
        // The directory is created on demand, so the xlog and xlog_cache paths derived from it
        // always have an existing parent.
        final File dir = new File(context.getFilesDir(), "tg_log");
        if (!dir.exists()) {
            dir.mkdirs();
        }
        return dir;
    }

    /**
     * xlog dir
     */
    private static File getXlogDir(final Context context) {
        return new File(getLogDir(context), "xlog");
    }

    /**
     * xlog cache dir
     */
    private static File getXlogCacheDir(final Context context) {
        return new File(getLogDir(context), "xlog_cache");
    }

    /**
     * Counts bytes recursively: a file adds its length, a directory adds the sizes of its
     * children, a null listing counts as 0 and a missing path gives -1.
     */
    private static long getDirSize(final File dir) {
        if (dir == null || !dir.exists()) {
            return -1;
        }
        long fullSize = 0;
        if (!dir.isDirectory()) {
            fullSize += dir.length();
        } else {
            File[] files = dir.listFiles();
            if (files != null) {
                for (File file : files) {
                    fullSize += getDirSize(file);
                }
            }
        }
        return fullSize;
    }

    public static long getLogDirSize(final Context context) {
        try {
            // Integer division by 1000, so 2,500,000 bytes gives 2500; any exception returns
            // -1000, a value no real size produces.
            return getDirSize(getLogDir(context)) / 1000;
        } catch (Throwable ignored) {
            return -1000;
        }
    }

    /**
     * @return the name of the current process
     */
    private static String getProcessName(final Context context) {
        // From API 28 the name comes directly from Application. An empty result falls through to
        // matching this pid among the running processes, and the package name is the last
        // fallback.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            final String procName = Application.getProcessName();
            if (!TextUtils.isEmpty(procName)) {
                return procName;
            }
        }
        final int currentProcessId = android.os.Process.myPid();
        final ActivityManager manager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        final List<ActivityManager.RunningAppProcessInfo> processes = manager.getRunningAppProcesses();
        if (processes != null && processes.size() > 0) {
            for (ActivityManager.RunningAppProcessInfo info : processes) {
                if (info != null) {
                    if (info.pid == currentProcessId) {
                        return info.processName;
                    }
                }
            }
        }
        return context.getPackageName();
    }

    /**
     * @return the process name without the package name, used as log file prefix
     */
    private static String getSimpleProcessName(final Context context) {
        String processName = getProcessName(context);
        android.util.Log.i("XLogProxy_", "getSimpleProcessName: processName = " + processName);
        // A null name gives the prefix undefined_.
        if (processName == null) {
            return "undefined_";
        }
        // For package p, the process p:push becomes :push, then push, then push_; the main process
        // p becomes empty and so becomes main_.
        String logNamePrefix = processName.replace(context.getPackageName(), "");
        logNamePrefix = logNamePrefix.replace(":", "");
        android.util.Log.i("XLogProxy_", "getSimpleProcessName: logNamePrefix = " + logNamePrefix);
        if (TextUtils.isEmpty(logNamePrefix)) {
            logNamePrefix = "main_";
        }
        if (!logNamePrefix.endsWith("_")) {
            logNamePrefix = logNamePrefix + "_";
        }
        android.util.Log.i("XLogProxy_", "getSimpleProcessName: final prefix = " + logNamePrefix);
        return logNamePrefix;
    }

    /**
     * @param sourceFilePath file or directory to compress
     * @param zipFilePath path of the zip file to write
     */
    private static void zipLogs(String sourceFilePath, String zipFilePath) {
        ZipOutputStream zos = null;
        File zippedFile=null;
        try {
            zippedFile = new File(zipFilePath);
            File sourceFile = new File(sourceFilePath);
            zos = new ZipOutputStream(new FileOutputStream(zippedFile));
            if (sourceFile.isFile()) {
                addToZip(zos, sourceFile, "");
            } else {
                // Each top-level child of the source directory is added with an empty prefix, so
                // for tg_log the entries come out as xlog/name.xlog and xlog_cache/name.xlog.
                File[] files = sourceFile.listFiles();
                for (int i = 0; i < files.length; i++) {
                    addToZip(zos, files[i], "");
                }
            }
        } catch (Throwable e) {
            // On failure the partial archive is deleted, and the stream is closed in finally in
            // both cases.
            e.printStackTrace();
            TGLog.e("XLogProxy_", "error while zip = " + android.util.Log.getStackTraceString(e));
            if (zippedFile != null && zippedFile.exists()) {
                zippedFile.delete();
            }
        } finally {
            if (zos != null) {
                try {
                    zos.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    // adds only .xlog files, recursing into directories
    private static void addToZip(ZipOutputStream zos, File f, String prePath) throws IOException {
        FileInputStream in = null;
        try {
            if (!f.isDirectory()) {
                String fileName = f.getName();
                if (fileName.endsWith(".xlog")) {
                    byte[] buf = new byte[1024 * 4];
                    in = new FileInputStream(f);
                    // The entry name is the relative path built during recursion, and the file is
                    // copied through a 4 KB buffer.
                    zos.putNextEntry(new ZipEntry(prePath + f.getName()));
                    int len;
                    while ((len = in.read(buf)) != -1) {
                        zos.write(buf, 0, len);
                    }
                    zos.closeEntry();
                }
            } else {
                File[] files = f.listFiles();
                for (int i = 0; i < files.length; i++) {
                    // Each level appends the directory name and a slash to the prefix, and a
                    // directory with no .xlog files adds no entries.
                    addToZip(zos, files[i], prePath + f.getName() + "/");
                }
            }
        } catch (IOException e) {
            // An IOException on one file is printed and swallowed, so the caller goes on with the
            // next file.
            e.printStackTrace();
        } finally {
            if (in != null) {
                try {
                    in.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
    }
}
