/*
 * Runs as a WorkManager job that calls workerNotifyDelivered with this worker's tag and context on
 * the IO dispatcher.
 */
package com.velberia.shiyou.omnisdk.project.worker

import android.content.Context

import androidx.work.CoroutineWorker
import androidx.work.WorkerParameters

import com.velberia.shiyou.omnisdk.basic.LogUtils
import com.velberia.shiyou.omnisdk.project.workerNotifyDelivered

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

class PayTradeWorker(private val context: Context, parameters: WorkerParameters) : CoroutineWorker(context, parameters) {

    private val tag = "PayTradeWorker# "

    override suspend fun doWork(): Result {
        LogUtils.v(tag, "doWork() called")

        withContext(Dispatchers.IO) {
            workerNotifyDelivered(tag, context)
        }

        // Success is reported once that call returns, whatever it did, so no retry is requested.
        return Result.success()
    }
}
