/*
 * Runs as a WorkManager job that calls OrderPayManager's payApi on the IO dispatcher and then
 * reports success.
 */
package com.velberia.shiyou.omnisdk.project.worker

import android.content.Context

import androidx.work.CoroutineWorker
import androidx.work.WorkerParameters

import com.velberia.shiyou.omnisdk.basic.LogUtils
import com.velberia.shiyou.omnisdk.project.manager.OrderPayManager

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

class ConsumeWorker(private val context: Context, parameters: WorkerParameters) : CoroutineWorker(context, parameters) {


    private val tag = "ConsumeWorker# "

    override suspend fun doWork(): Result {
        LogUtils.v(tag, "doWork() called")

        withContext(Dispatchers.IO) {
            OrderPayManager.getInstance().payApi(context)
        }

        // Success is returned whenever payApi returns without throwing, so WorkManager never
        // retries based on its outcome.
        return Result.success()
    }
}
