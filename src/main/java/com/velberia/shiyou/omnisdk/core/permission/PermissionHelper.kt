/*
 * Answers three questions for the permission flow: whether a permission is granted, whether a
 * runtime permission counts as permanently denied, and which settings page switches a permission
 * on. Special permissions are checked through their own system calls rather than the runtime
 * permission check. Denial times live in one SharedPreferences file. recordResult writes them,
 * getPermissionGrantedStatus reads only whether a key exists, and isWithinTimeLimit reads the
 * stored time.
 */
package com.velberia.shiyou.omnisdk.core.permission

import android.Manifest
import android.app.Activity
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Build
import android.os.Environment
import android.provider.Settings
import androidx.core.app.ActivityCompat
import androidx.core.app.NotificationManagerCompat
import androidx.core.content.ContextCompat

/**
 * Permissions granted on a settings page rather than through the system dialog.
 */
val allSpecialPermissions: Set<String> = setOf(
    Manifest.permission.SYSTEM_ALERT_WINDOW,
    Manifest.permission.WRITE_SETTINGS,
    Manifest.permission.MANAGE_EXTERNAL_STORAGE,
    Manifest.permission.REQUEST_INSTALL_PACKAGES,
    Manifest.permission.ACCESS_BACKGROUND_LOCATION,
    Manifest.permission.POST_NOTIFICATIONS,
)

/**
 * Holds one of the three constants below; nothing checks the value passed in.
 */
class PermissionStatus(val status: Int) {
    companion object {
        const val GRANTED = 0
        const val DENIED = 1
        /** Denied before and the system no longer shows its dialog: only the settings page helps. */
        const val DENIED_FOREVER = 2
    }
}

object PermissionHelper {

    /**
     * Keys are permission names; values are denial times in epoch milliseconds.
     */
    private fun deniedTimes(context: Context) =
        context.getSharedPreferences("omni_permission_denied", Context.MODE_PRIVATE)

    fun getPermissionGrantedStatus(activity: Activity, permission: String): PermissionStatus = PermissionStatus(
        when {
            isGranted(activity, permission) -> PermissionStatus.GRANTED
            // shouldShowRequestPermissionRationale is false both before the first request and
            // after "don't ask again", so a recorded earlier denial is what separates the two. On
            // a first-ever request there is no key, and the result is DENIED.
            permission !in allSpecialPermissions && deniedTimes(activity).contains(permission) &&
                    !ActivityCompat.shouldShowRequestPermissionRationale(activity, permission) -> PermissionStatus.DENIED_FOREVER
            else -> PermissionStatus.DENIED
        }
    )

    fun isGranted(context: Context, permission: String): Boolean = when (permission) {
        // Before Android 6 (8 for installs) these were granted with the install.
        Manifest.permission.SYSTEM_ALERT_WINDOW -> Build.VERSION.SDK_INT < Build.VERSION_CODES.M || Settings.canDrawOverlays(context)
        Manifest.permission.WRITE_SETTINGS -> Build.VERSION.SDK_INT < Build.VERSION_CODES.M || Settings.System.canWrite(context)
        Manifest.permission.MANAGE_EXTERNAL_STORAGE ->
            Build.VERSION.SDK_INT < Build.VERSION_CODES.R || Environment.isExternalStorageManager()
        Manifest.permission.REQUEST_INSTALL_PACKAGES ->
            Build.VERSION.SDK_INT < Build.VERSION_CODES.O || context.packageManager.canRequestPackageInstalls()
        // Notification permission is judged by whether the app's notifications are enabled, so
        // switching them off in settings counts as not granted.
        Manifest.permission.POST_NOTIFICATIONS -> NotificationManagerCompat.from(context).areNotificationsEnabled()
        // Before Android 10 there was no separate background location permission, so it counts as
        // granted there.
        Manifest.permission.ACCESS_BACKGROUND_LOCATION -> Build.VERSION.SDK_INT < Build.VERSION_CODES.Q ||
                ContextCompat.checkSelfPermission(context, permission) == PackageManager.PERMISSION_GRANTED
        else -> ContextCompat.checkSelfPermission(context, permission) == PackageManager.PERMISSION_GRANTED
    }

    /**
     * The settings page where a special permission (or a permanently denied one) is switched on.
     */
    fun settingsIntent(context: Context, permission: String): Intent {
        // The package URI makes each settings page open on this app's own entry.
        val uri = Uri.parse("package:${context.packageName}")
        return when (permission) {
            Manifest.permission.SYSTEM_ALERT_WINDOW -> Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, uri)
            Manifest.permission.WRITE_SETTINGS -> Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS, uri)
            Manifest.permission.MANAGE_EXTERNAL_STORAGE -> Intent(Settings.ACTION_MANAGE_APP_ALL_FILES_ACCESS_PERMISSION, uri)
            Manifest.permission.REQUEST_INSTALL_PACKAGES -> Intent(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, uri)
            // The notification settings action takes the package as an extra, not as a data URI.
            Manifest.permission.POST_NOTIFICATIONS -> Intent(Settings.ACTION_APP_NOTIFICATION_SETTINGS)
                .putExtra(Settings.EXTRA_APP_PACKAGE, context.packageName)
            else -> Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, uri)
        }
    }

    /**
     * Keeps the time of the last denial of each runtime permission; a grant clears it.
     */
    fun recordResult(context: Context, permission: String, granted: Boolean) {
        val editor = deniedTimes(context).edit()
        if (granted) editor.remove(permission) else editor.putLong(permission, System.currentTimeMillis())
        // apply() writes to disk in the background, but the in-memory values change at once, so a
        // read right after sees the new state.
        editor.apply()
    }

    /**
     * timeLimit is in hours after the last denial; -1 sets no limit.
     */
    fun isWithinTimeLimit(context: Context, permission: String, timeLimit: Int): Boolean {
        // A negative limit returns false, so every permanently denied permission is treated as
        // askable through settings.
        if (timeLimit < 0) return false
        val deniedAt = deniedTimes(context).getLong(permission, 0L)
        // Example: timeLimit 24 and a denial 2 h ago give 7,200,000 < 86,400,000, so true. With no
        // stored time, deniedAt is 0 and the gap is the whole epoch time, so false. Int times Long
        // is computed as Long, so large limits don't overflow.
        return System.currentTimeMillis() - deniedAt < timeLimit * 3_600_000L
    }
}
