/*
 * Limits how often a report runs per filename. Each call reads stored nanosecond timestamps and
 * drops those older than ten days. It runs reportAction only when fewer than threshold recent
 * entries remain, saving the current time first. The work runs on a one-at-a-time IO dispatcher
 * and has no suspension points, so calls do not interleave.
 */
package com.velberia.shiyou.omnisdk.basic

import android.util.Log
import com.velberia.shiyou.omnisdk.basic.build.DEBUG_MODE
import com.velberia.shiyou.omnisdk.basic.build.SDK_NAME
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch

/**
 * 数据上报限频：十天内上报次数未达阈值时才执行上报
 */
object DataReportUtils {

    /**
     * Each filename argument gets its own preference file under this prefix, so separate report
     * kinds keep separate timestamp sets.
     */
    private val SP_FILE_NAME = "pre__${SDK_NAME}_plugin_"
    private const val PAY_REPORT_TIME = "reportTimeSet"
    /**
     * 10 × 86,400 s × 1,000,000,000 = 864,000,000,000,000 ns, well inside Long range and on the
     * same scale as curTime.
     */
    private const val TEN_DAY = 10L * 86400 * 1000 * 1000 * 1000 // 10天（纳秒）
    private const val TAG = "DataReportUtils"
    // One report at a time, so two reports never read the same stored set.
    private val reportDispatcher = Dispatchers.IO.limitedParallelism(1)

    fun getPayReportTimeSet(filename: String): Set<String?>? {
        return SharePreferenceUtils.getStringSet(PAY_REPORT_TIME, setOf(), null, SP_FILE_NAME + filename)
    }

    fun putPayReportTimeSet(filename: String, reportTime: Set<String?>) {
        SharePreferenceUtils.putStringSet(PAY_REPORT_TIME, reportTime, null, SP_FILE_NAME + filename)
    }

    // 十天内上报次数小于阈值时记录当前时间并执行上报
    fun <T> recordReportTimestamp(
        filename: String,
        threshold: Int,
        data: T,
        reportAction: (T) -> Unit
    ): Job {
        // A fresh scope is made per call; the returned Job lets the caller join or cancel, and
        // reportAction runs on an IO thread, not the main thread.
        return CoroutineScope(reportDispatcher).launch {
            val payReportTimeSet = getPayReportTimeSet(filename)

            // 没有上报记录，直接上报
            // Wall-clock time in nanoseconds, so stored entries stay comparable after a restart.
            val curTime = System.currentTimeMillis() * 1000 * 1000
            if (DEBUG_MODE) {
                Log.d("OmniSDK=> $TAG", "$filename countPayReportRecord ,curTime:$curTime ,TEN_DAY:$TEN_DAY")
            }

            // With no stored set, or an empty one, the report always runs, even when threshold is
            // 0.
            if (payReportTimeSet.isNullOrEmpty()) {
                if (DEBUG_MODE) {
                    Log.d("OmniSDK=> $TAG", "$filename countPayReportRecord ,PayReportTime is empty ")
                }
                val newReportTimeSet = mutableSetOf<String?>()
                newReportTimeSet.add(curTime.toString())
                putPayReportTimeSet(filename, newReportTimeSet)
                reportAction(data)
                return@launch
            }

            // Pruning works on a mutable copy that is written back only when a report runs, so
            // expired entries stay stored after a skipped call.
            val reportTimeSet = payReportTimeSet.toMutableSet()
            var reportCounts = 0
            val itToRemove = reportTimeSet.iterator()
            while (itToRemove.hasNext()) {
                // An entry read as 0 gives a subTime of roughly curTime, far beyond TEN_DAY, so it
                // is removed.
                val time = itToRemove.next().toSafeLong(0)
                val subTime = curTime - time
                if (DEBUG_MODE) {
                    Log.d(
                        "OmniSDK=> $TAG",
                        "$filename countPayReportRecord ,time:$time, subTime:$subTime "
                    )
                }

                // 如果与当前时间差值在10天以内
                if (subTime <= TEN_DAY) {
                    // The bound is inclusive, and a timestamp later than now gives a negative
                    // subTime and also counts.
                    reportCounts++
                    if (DEBUG_MODE) {
                        Log.i("OmniSDK=> $TAG", "$filename countPayReportRecord ,date within 10 days,reportCounts ++")
                    }

                } else {
                    if (DEBUG_MODE) {
                        Log.i("OmniSDK=> $TAG", "$filename countPayReportRecord ,date over 10 days，delete from DB")
                    }
                    itToRemove.remove()
                }
            }

            // 如果十天内已经上报的次数小于阈值，可以上报了，否则这条数据不上报。
            if (DEBUG_MODE) {
                Log.i("OmniSDK=> $TAG", "$filename countPayReportRecord reportCounts:$reportCounts")
            }
            // Example: with threshold 3 and entries from 2, 5 and 12 days ago, the 12-day entry is
            // dropped and the count is 2, so the report runs; a fourth call that day counts 3 and
            // is skipped.
            if (reportCounts < threshold) {
                // Two calls in the same millisecond give the same string, so the set keeps them as
                // one entry.
                reportTimeSet.add(curTime.toString())
                putPayReportTimeSet(filename, reportTimeSet)
                reportAction(data)
            } else {
                if (DEBUG_MODE) {
                    Log.i("OmniSDK=> $TAG", "$filename countPayReportRecord >= $threshold do not report")
                }
            }
        }

    }

}
