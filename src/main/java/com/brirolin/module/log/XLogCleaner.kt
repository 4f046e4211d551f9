/*
 * Deletes .xlog files older than three days from each given directory and logs every step through
 * TGLog. It dates each file by the yyyyMMdd text after "__" in its name. Missing directories are
 * skipped, and files whose names don't split into two parts or whose parsed time is 0 or less are
 * kept.
 */
package com.brirolin.module.log

import com.brirolin.base.toolkit.DateUtil
import com.tg.appcommon.android.TGLog
import java.io.File

object XLogCleaner {

    private fun isXlogFile(file: File?): Boolean {
        return file?.name?.endsWith(".xlog") == true
    }

    private fun isXlogFileAfterClean(file: File?): Boolean {
        return file?.name?.endsWith(".xlog") == true
    }

    /**
     * 从xlog目录中删除过期的日志文件。
     * @param dirList 需要清理的xlog目录
     */
    fun execute(dirList: List<File>) {
        // One timestamp is taken for the whole run, so every file is compared against the same
        // moment.
        val currentMillis = System.currentTimeMillis()
        val debugTag = "XLogCleaner_"

        TGLog.i(debugTag, "[execute] currentMillis  = $currentMillis")
        for (logDir in dirList) {
            TGLog.i(debugTag, "[execute] handle dir = ${logDir.name}")

            if (!logDir.exists()) {
                TGLog.i(debugTag, "[execute]     not exist.")
                continue
            }

            val xlogFiles = logDir.listFiles(::isXlogFile)
            if (xlogFiles.isNullOrEmpty()) {
                TGLog.i(debugTag, "[execute]     no log.")
                continue
            }

            /**
             * 文件删除逻辑：
             * listFiles返回指定目录下的所有log文件。
             * 通过解析文件的时间戳，如果文件过期就把它删除了。
             */
            for (f in xlogFiles) {
                TGLog.i(debugTag, "[execute]         handle file: ${f.name}")

                // Only names with exactly one "__" are handled; a name with none, or with two, is
                // skipped.
                val nameParts = f.name.split("__")
                if (nameParts.size != 2) {
                    TGLog.i(debugTag, "[execute]             split not match")
                    continue
                }

                val millis = DateUtil.string2Millis(nameParts[1], "yyyyMMdd")
                // A parsed time of 0 or less gives an interval of 0, so such a file is kept.
                val expireInterval = 0L.takeIf { millis <= 0L } ?: (currentMillis - millis)
                val expireDays:Double = expireInterval * 1.0 / (24L * 60 * 60 * 1000)

                // The limit is 259,200,000 ms (three days). A file dated four days back gives
                // about 345,600,000 ms and is deleted; one dated two days back is kept.
                if (expireInterval > 3L * 24 * 60 * 60 * 1000) {

                    TGLog.i(debugTag, "[execute]             EXPIRED for $expireDays days")
                    // runCatching keeps a thrown exception from ending the loop; deleteRet logs
                    // either the boolean result or the failure.
                    val deleteRet = kotlin.runCatching { f.delete() }
                    TGLog.i(debugTag, "[execute]                 deleteRet = $deleteRet")

                } else {
                    TGLog.i(debugTag, "[execute]             not expired, keep.")
                }
            }

            TGLog.i(debugTag, "[execute]    sub of dir -> ${logDir.name}")

            val remainingFiles = logDir.listFiles(::isXlogFileAfterClean)
            for (f in remainingFiles) {
                TGLog.i(debugTag, "[execute]     |_______ ${f.name}")
            }
        }
    }

}
