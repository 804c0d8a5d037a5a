/*
 * Fetches the device's Google advertising ID off the caller's thread. When the ID is non-empty and
 * passes isDeviceIdIllegal, it is saved through SharePreferenceUtils.setDeviceId. The Boolean
 * result tells the caller whether an ID was stored.
 */
package com.velberia.shiyou.omnisdk.plugin.account.utils

import android.content.Context
import com.google.android.gms.ads.identifier.AdvertisingIdClient
import com.google.android.gms.common.GooglePlayServicesNotAvailableException
import com.google.android.gms.common.GooglePlayServicesRepairableException
import com.velberia.shiyou.omnisdk.basic.LogUtils
import com.velberia.shiyou.omnisdk.basic.SharePreferenceUtils
import com.velberia.shiyou.omnisdk.basic.build.DEBUG_MODE
import com.velberia.shiyou.omnisdk.basic.isDeviceIdIllegal
import com.velberia.shiyou.omnisdk.basic.resumeIfActive
import com.velberia.shiyou.omnisdk.basic.setDeviceId
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlinx.coroutines.withContext
import java.io.IOException

internal class GoogleAIdUtil {
    private val tag = "GoogleAIdUtil# "

    /**
     * The lookup runs inside withContext(Dispatchers.IO). Returns false for a null or empty ID,
     * for one that isDeviceIdIllegal rejects, and for any exception thrown by the lookup; the
     * stack trace is printed only in DEBUG_MODE. Returns true only after setDeviceId has run.
     */
    suspend fun fetchId(context: Context): Boolean =
        withContext(Dispatchers.IO) {
            try {
                val adId = getAdId(context)
                if (adId.isNullOrEmpty()) {
                    LogUtils.e(tag, "idDevice: null")
                    return@withContext false
                }
                if (adId.isDeviceIdIllegal()) {
                    LogUtils.e(tag, "idDevice decorative")
                    return@withContext false
                }
                LogUtils.e(tag, "idDevice: $adId")
                SharePreferenceUtils.setDeviceId(adId)
                return@withContext true
            } catch (e: Exception) {
                if (DEBUG_MODE) e.printStackTrace()
                return@withContext false
            }
        }

    @Throws(
        GooglePlayServicesNotAvailableException::class,
        GooglePlayServicesRepairableException::class,
        IOException::class
    )
    /**
     * The Play Services call runs synchronously inside the suspend block. Its declared exceptions
     * therefore propagate out of this call into fetchId's catch, and a successful result is passed
     * on through resumeIfActive.
     */
    private suspend fun getAdId(context: Context): String? =
        suspendCancellableCoroutine<String?> { continuation ->
            continuation.resumeIfActive(AdvertisingIdClient.getAdvertisingIdInfo(context).id)
        }
}
