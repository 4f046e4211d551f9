/*
 * Stand-in for the Android NDK's C++ runtime (libc++_shared.so), which XLogProxy loads before
 * libmarsxlog.so. The stand-in xlog needs no C++ runtime, so this library only has to load.
 */
const char cxx_shared_stand_in[] = "c++_shared stand-in";
