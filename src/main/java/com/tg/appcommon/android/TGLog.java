/*
 * Static logging front end that writes to Android Log and to XLogProxy. Each level method passes a
 * message only when logLevel is at or below its type and both tag and message are non-null. If
 * debugEnabled is set, it appends an optional caller location and prints to Log with the TG# tag
 * prefix. It then forwards the same text to XLogProxy whether or not debug output is on. init
 * resolves the process name and starts XLogProxy, and every Throwable inside a logging call is
 * swallowed, so logging never throws to the caller.
 */
package com.tg.appcommon.android;

import android.app.ActivityManager;
import android.app.Application;
import android.content.Context;
import android.os.Build;
import android.text.TextUtils;
import android.util.Log;

import com.brirolin.module.log.XLogProxy;

import java.util.List;
import java.util.Properties;

/**
 * 公用LOG接口<br/>
 *
 */
public class TGLog {
    /**
     * A message passes when logLevel is at or below its type: with logLevel 4, w and e pass while
     * v, d and i are dropped.
     */
    public static final int TYPE_VERBOSE = 1;
    public static final int TYPE_DEBUG = 2;
    public static final int TYPE_INFO = 3;
    public static final int TYPE_WARN = 4;
    public static final int TYPE_ERROR = 5;
    public static final String TAG = "TG#";

    /**
     * Defaults to VERBOSE, so every level passes until setLogLevel changes it.
     */
    private static int logLevel = TYPE_VERBOSE;
    /**
     * Turns off only the Log output and the location suffix; XLogProxy still receives every
     * message that passes the level check.
     */
    private static boolean debugEnabled = true;
    /**
     * While false, callerLocation returns an empty string without building a stack trace.
     */
    private static boolean traceEnabled = false;
    /**
     * Set by init with the package name removed. It is null before init or if resolution failed,
     * and it is read only by i(tag, msg).
     */
    private static String processName;

    private TGLog() {

    }

    /**
     * Tries Application.getProcessName on API 28 and up, then the running process whose pid
     * matches, then the package name; it returns null only when something throws.
     */
    private static String resolveProcessName(Context context) {
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                String name = Application.getProcessName();
                if (!TextUtils.isEmpty(name)) {
                    return name;
                }
            }

            int pid = android.os.Process.myPid();
            ActivityManager mActivityManager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
            List<ActivityManager.RunningAppProcessInfo> processes = mActivityManager.getRunningAppProcesses();
            if (processes != null && processes.size() > 0) {
                for (ActivityManager.RunningAppProcessInfo info : processes) {
                    if (info == null) continue;
                    if (info.pid == pid) {
                        return info.processName;
                    }
                }
            }
            return context.getPackageName();
        } catch (Throwable e) {
            // ignore
        }
        return null;
    }

    public static void init(Context context) {
        processName = resolveProcessName(context);
        if (processName != null) {
            // For package a.b, process a.b:push becomes :push and the main process becomes empty,
            // which i(tag, msg) treats as having no prefix.
            processName = processName.replace(context.getPackageName(), "");
        }

        // XLogProxy is started after the name lookup; the level methods forward to it regardless
        // of the lookup's result.
        XLogProxy.init(context);
    }

    /**
     * Passes the flag straight to XLogProxy; its meaning is defined there.
     */
    public static void flush(boolean is_release) {
        XLogProxy.flush(is_release);
    }

    /**
     * 调试
     * @param tag 标识
     * @param msg 消息
     */
    public static void d(String tag, String msg) {
        try {
            if (logLevel <= TYPE_DEBUG && tag != null && msg != null) {
                if (debugEnabled) {
                    // The suffix is added to msg itself, so XLogProxy receives it too.
                    msg = msg + callerLocation(2);
                    Log.d(TAG + tag, msg);
                }
                XLogProxy.d(tag, msg);
            }
        } catch (Throwable e) {
            // ignore
        }
    }

    /**
     * 调试
     * @param tag 标识
     * @param msg 消息
     */
    public static void d(String tag, String msg, Object... args) {
        try {
            if (args != null && args.length > 0)
                try {
                    // A bad format string is caught here and the unformatted msg is logged. A null
                    // msg with args stays null and is dropped by the check below.
                    msg = String.format(msg, args);
                } catch (Throwable e) {
                }
            if (logLevel <= TYPE_DEBUG && tag != null && msg != null) {
                if (debugEnabled) {
                    msg = msg + callerLocation(2);
                    Log.d(TAG + tag, msg);
                }
                XLogProxy.d(tag, msg);
            }
        } catch (Throwable e) {
            // ignore
        }
    }

    /**
     * 信息
     * @param tag 标识
     * @param msg 消息
     */
    public static void i(String tag, String msg, boolean location) {
        // Lets callers skip the location suffix; unlike i(tag, msg), this variant adds no process
        // name.
        try {
            if (logLevel <= TYPE_INFO && tag != null && msg != null) {
                if (debugEnabled) {
                    if (location) msg = msg + callerLocation(2);
                    Log.i(TAG + tag, msg);
                }
                XLogProxy.i(tag, msg);
            }
        } catch (Throwable e) {
            // ignore
        }
    }

    /**
     * 信息
     * @param tag 标识
     * @param msg 消息
     */
    public static void i(String tag, String msg) {
        try {
            if (logLevel <= TYPE_INFO && tag != null && msg != null) {
                if (debugEnabled) {
                    msg = msg + callerLocation(2);
                    // The process prefix goes only to Log; XLogProxy gets msg without it.
                    if (!TextUtils.isEmpty(processName))
                        Log.i(TAG + tag, "[" + processName + "] " + msg);
                    else
                        Log.i(TAG + tag, msg);
                }
                XLogProxy.i(tag, msg);
            }
        } catch (Throwable e) {
            // ignore
        }
    }

    /**
     * 信息
     * @param tag 标识
     * @param msg 消息
     */
    public static void i(String tag, String msg, Object... args) {
        try {
            // Unlike in d, a format failure here reaches the outer catch, so the whole message is
            // dropped.
            if (args != null && args.length > 0)
                msg = String.format(msg, args);
            if (logLevel <= TYPE_INFO && tag != null && msg != null) {
                if (debugEnabled) {
                    msg = msg + callerLocation(2);
                    Log.i(TAG + tag, msg);
                }
                XLogProxy.i(tag, msg);
            }
        } catch (Throwable e) {
            // ignore
        }
    }

    /**
     * 警告
     * @param tag 标识
     * @param msg 消息
     */
    public static void w(String tag, String msg) {
        try {
            if (logLevel <= TYPE_WARN && tag != null && msg != null) {
                if (debugEnabled) {
                    msg = msg + callerLocation(2);
                    Log.w(TAG + tag, msg);
                }
                XLogProxy.w(tag, msg);
            }
        } catch (Throwable e) {
            // ignore
        }
    }

    /**
     * 警告
     * @param tag 标识
     * @param msg 消息
     */
    public static void w(String tag, String msg, Object... args) {
        try {
            if (args != null && args.length > 0)
                msg = String.format(msg, args);
            if (logLevel <= TYPE_WARN && tag != null && msg != null) {
                if (debugEnabled) {
                    msg = msg + callerLocation(2);
                    Log.w(TAG + tag, msg);
                }
                XLogProxy.w(tag, msg);
            }
        } catch (Throwable e) {
            // ignore
        }
    }

    /**
     * 错误
     * @param tag 标识
     * @param msg 消息
     */
    public static void e(String tag, String msg) {
        try {
            if (logLevel <= TYPE_ERROR && tag != null && msg != null) {
                if (debugEnabled) {
                    msg = msg + callerLocation(2);
                    Log.e(TAG + tag, msg);
                }
                XLogProxy.e(tag, msg);
            }
        } catch (Throwable e) {
            // ignore
        }
    }

    /**
     * 错误
     * @param tag 标识
     * @param msg 消息
     */
    public static void e(String tag, String msg, Object... args) {
        try {
            if (args != null && args.length > 0)
                msg = String.format(msg, args);
            if (logLevel <= TYPE_ERROR && tag != null && msg != null) {
                if (debugEnabled) {
                    msg = msg + callerLocation(2);
                    Log.e(TAG + tag, msg);
                }
                XLogProxy.e(tag, msg);
            }
        } catch (Throwable e) {
            // ignore
        }
    }

    public static void v(String tag, String msg) {
        try {
            if (logLevel <= TYPE_VERBOSE && tag != null && msg != null) {
                if (debugEnabled) {
                    msg = msg + callerLocation(2);
                    Log.v(TAG + tag, msg);
                }
                XLogProxy.v(tag, msg);
            }
        } catch (Throwable e) {
            // ignore
        }
    }

    public static void v(String tag, String msg, Object... args) {
        try {
            if (args != null && args.length > 0)
                msg = String.format(msg, args);
            if (logLevel <= TYPE_VERBOSE && tag != null && msg != null) {
                if (debugEnabled) {
                    msg = msg + callerLocation(2);
                    Log.v(TAG + tag, msg);
                }
                XLogProxy.v(tag, msg);
            }
        } catch (Throwable e) {
            // ignore
        }
    }

    /**
     * 日志等级
     * @param context
     * @param level TYPE_VERBOSE ~ TYPE_ERROR
     */
    public static void setLogLevel(Context context, int level) {
        // The lock orders writers only; the logging methods read logLevel without it.
        synchronized (TGLog.class) {
            TGLog.logLevel = level;
            // These two lines appear only when the new level is at or below INFO. The process name
            // is resolved afresh here instead of using the cached one.
            i(TAG, "[set-log-level] process = " + resolveProcessName(context));
            i(TAG, "[set-log-level] level = " + TGLog.logLevel);
        }
    }

    public static void setDebug(boolean debugEnabled) {
        synchronized (TGLog.class) {
            TGLog.debugEnabled = debugEnabled;
        }
    }

    @Deprecated
    public static void matTrackCustomKVEvent(Context context, String event, String name) {
        Properties p = new Properties();
        p.setProperty("name", name);
    }

    private static String callerLocation(int depthLevel) {
        if (!traceEnabled) return "";
        try {
            // Index 0 is callerLocation, 1 the TGLog level method and 2 its caller, so depth 2
            // names the real caller only on a direct call. Via trace, it names TGLog's own file.
            StackTraceElement[] stack = new Throwable().fillInStackTrace().getStackTrace();
            if (stack.length > depthLevel) {
                StackTraceElement callerStack = stack[depthLevel];
                StringBuilder sb = new StringBuilder();
                sb.append("      ");
                // A negative line number means the line is unavailable, as for native frames, and
                // prints as (File:).
                if (callerStack.getLineNumber() >= 0) {
                    sb.append("(").append(callerStack.getFileName()).append(":").append(callerStack.getLineNumber()).append(")");
                } else {
                    sb.append("(").append(callerStack.getFileName()).append(":").append(")");
                }
                return sb.toString();
            }
        } catch (Throwable e) {
            // ignore
        }
        return "";
    }

    /**
     * 打印当前堆栈信息
     * @param tag
     */
    public static void trace(String tag) {
        // The logged trace starts at trace itself and then its caller. It is built only at DEBUG
        // or lower, the same gate that d applies.
        if (logLevel <= TYPE_DEBUG) d(tag, Log.getStackTraceString(new Throwable()));
    }

    /**
     * 打印错误堆栈信息
     * @param tag
     * @param throwable
     */
    public static void e(String tag, Throwable throwable) {
        // A null throwable logs nothing.
        if(throwable == null) return;
        e(tag, Log.getStackTraceString(throwable));
    }

    @Deprecated
    public static void trace() {
        trace(TAG);
    }

    @Deprecated
    public static void d(String msg) {
        try {
            if (logLevel <= TYPE_DEBUG && msg != null) {
                if (debugEnabled) {
                    // Logs under the bare TG# tag, with a fixed marker prepended to the message
                    // ahead of the text.
                    msg = "[废弃方法]" + msg + callerLocation(2);
                    Log.d(TAG, msg);
                }
                XLogProxy.d(TAG, msg);
            }
        } catch (Throwable e) {
            // ignore
        }
    }
}
