/*
 * Stand-in for Mars xlog's native library (libmarsxlog.so), which no registry serves.
 * XLogProxy loads it before opening the appender; the appender itself is the Java stand-in in
 * stubs/lib/com/tencent/mars/xlog, so this library only has to load.
 */
const char marsxlog_stand_in[] = "marsxlog stand-in";
