/*
 * Scores how likely the device is an emulator. checkIsEmulator builds eleven CheckResult entries
 * from system properties read by reflection, Build fields, the sensor count and the camera-flash
 * feature, counts those marked RESULT_SUSPECT and compares the count with the caller's threshold.
 * The outcome goes to the optional callback together with a text summary of every check, and is
 * also returned. The singleton holds no state, so calls are independent.
 */
package com.velberia.shiyou.omnisdk.project.emulator

import android.content.Context
import android.content.pm.PackageManager
import android.hardware.Sensor
import android.hardware.SensorManager
import android.os.Build
import android.util.Log
import com.velberia.shiyou.omnisdk.basic.build.DEBUG_MODE
import com.velberia.shiyou.omnisdk.project.callback.EmulatorCallback

/**
 * 模拟器检测：统计系统属性、Build 信息与硬件中的可疑项，达到 suspectNum 即判定为模拟器
 */
class EmulatorUtils private constructor() {

    companion object {
        private const val TAG = "EmulatorUtils# "
        const val RESULT_NORMAL = 0
        const val RESULT_SUSPECT = 1

        private val instance = EmulatorUtils()

        fun getInstance(): EmulatorUtils = instance
    }

    fun checkIsEmulator(context: Context, callback: EmulatorCallback?, suspectNum: Int): Boolean {
        // A missing SensorManager gives 0 sensors, which is below 7 and so counts as suspect.
        val sensorCount = (context.getSystemService(Context.SENSOR_SERVICE) as? SensorManager)
            ?.getSensorList(Sensor.TYPE_ALL)?.size ?: 0
        val hasFlash = context.packageManager.hasSystemFeature(PackageManager.FEATURE_CAMERA_FLASH)
        val checks = listOf(
            check("hardware", getProperty("ro.hardware") ?: Build.HARDWARE, "goldfish", "ranchu", "vbox86", "nox", "ttvm", "android_x86"),
            check("flavor", getProperty("ro.build.flavor"), "vbox", "sdk_gphone"),
            check("model", Build.MODEL, "google_sdk", "emulator", "android sdk built for"),
            check("manufacturer", Build.MANUFACTURER, "genymotion", "netease"),
            check("board", getProperty("ro.product.board"), "android", "goldfish"),
            check("platform", getProperty("ro.board.platform"), "android"),
            check("fingerprint", Build.FINGERPRINT, "generic", "vbox"),
            check("baseband", getProperty("gsm.version.baseband")),
            CheckResult(if (getProperty("ro.kernel.qemu") == "1") RESULT_SUSPECT else RESULT_NORMAL, "qemu=${getProperty("ro.kernel.qemu")}"),
            CheckResult(if (sensorCount < 7) RESULT_SUSPECT else RESULT_NORMAL, "sensors=$sensorCount"),
            CheckResult(if (hasFlash) RESULT_NORMAL else RESULT_SUSPECT, "cameraFlash=$hasFlash")
        )
        val suspectCount = checks.count { it.result == RESULT_SUSPECT }
        // With suspectNum 3, a device where only the sensor and flash checks are suspect scores 2
        // and is not reported; a suspectNum of 0 or less always reports an emulator.
        val isEmulator = suspectCount >= suspectNum
        // The summary reads like {hardware=qcom: 0, ..., cameraFlash=true: 0} suspect=0, each
        // entry being the check's text followed by its result, 0 or 1.
        val info = checks.joinToString(", ", "{", "}") { "${it.value}: ${it.result}" } + " suspect=$suspectCount"
        if (DEBUG_MODE) Log.d("OmniSDK=> $TAG", "isEmulator = $isEmulator, $info")
        callback?.onResult(isEmulator, info)
        return isEmulator
    }

    /**
     * 值为空或含有任一模拟器关键字时为可疑项
     */
    private fun check(name: String, value: String?, vararg keywords: String): CheckResult {
        // Keywords match case-insensitively as substrings, so a value containing Generic also
        // matches generic.
        val suspect = value.isNullOrEmpty() || keywords.any { value.contains(it, true) }
        return CheckResult(if (suspect) RESULT_SUSPECT else RESULT_NORMAL, "$name=$value")
    }

    /**
     * SystemProperties is reached by reflection; any failure and an empty value both become null.
     */
    private fun getProperty(key: String): String? = try {
        (Class.forName("android.os.SystemProperties").getMethod("get", String::class.java)
            .invoke(null, key) as? String)?.takeIf { it.isNotEmpty() }
    } catch (e: Exception) {
        if (DEBUG_MODE) e.printStackTrace()
        null
    }
}
