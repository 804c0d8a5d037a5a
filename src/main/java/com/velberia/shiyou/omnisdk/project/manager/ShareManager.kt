/*
 * Routes share requests. launchShareEntryUi stores the activity and callback as weak references
 * and opens OmniShareEntryActivity with the platform list and ShareParam in a bundle; share then
 * sends the platform system to an Android chooser and any other name to the plugin registered
 * under that name. Because the references are weak, the cached activity or callback can already be
 * collected when they are read. The singleton keeps only these two cached fields, and each launch
 * replaces them.
 */
package com.velberia.shiyou.omnisdk.project.manager

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.util.Log
import androidx.core.content.FileProvider
import com.velberia.shiyou.omnisdk.basic.build.DEBUG_MODE
import com.velberia.shiyou.omnisdk.basic.startSafeActivity
import com.velberia.shiyou.omnisdk.core.callback.inner.ResponseCallback
import com.velberia.shiyou.omnisdk.core.config.OmniResponseCode
import com.velberia.shiyou.omnisdk.core.entity.ShareParam
import com.velberia.shiyou.omnisdk.core.interfaces.IShare
import com.velberia.shiyou.omnisdk.core.plugin.PluginManager
import com.velberia.shiyou.omnisdk.project.ui.OmniShareEntryActivity
import java.io.File
import java.lang.ref.WeakReference

/**
 * 分享管理：打开分享选择界面，执行系统分享或分享插件的分享
 */
class ShareManager private constructor() {

    companion object {
        private const val TAG = "ShareManager# "
        private const val SYSTEM_PLATFORM = "system"

        @JvmField
        val instance = ShareManager()

        @JvmStatic
        fun getInstance(): ShareManager = instance
    }

    /**
     * 发起分享的界面与回调；分享界面用它们执行分享并回调结果
     */
    var cacheActivity: WeakReference<Activity>? = null
    var cacheCallback: WeakReference<ResponseCallback>? = null

    /**
     * 打开分享界面，platform 为逗号分隔的平台名
     */
    fun launchShareEntryUi(activity: Activity, platform: String, param: ShareParam, callback: ResponseCallback) {
        cacheActivity = WeakReference(activity)
        cacheCallback = WeakReference(callback)
        val bundle = Bundle().apply {
            // Every comma-separated part is kept as is, including empty parts and spaces, so
            // "system,a" gives [system, a] and "system, a" gives a second entry with a leading
            // space.
            putStringArrayList("share_platform_key", ArrayList(platform.split(",")))
            putSerializable("share_param_key", param)
        }
        activity.startSafeActivity(Intent(activity, OmniShareEntryActivity::class.java).putExtra("share_bundle_key", bundle))
    }

    /**
     * "system" 使用系统分享，其它平台交给同名的分享插件，没有时回调不支持的分享类型
     */
    fun share(activity: Activity, platform: String, param: ShareParam, callback: ResponseCallback?) {
        if (DEBUG_MODE) Log.d("OmniSDK=> $TAG", "share(...) called, platform = $platform")
        if (platform == SYSTEM_PLATFORM) {
            systemShare(activity, param, callback)
            return
        }
        val sharePlugin = PluginManager.instance.getPlugin(platform) as? IShare
        // Without a callback the plugin is not called even if it exists; with a callback but no
        // IShare plugin under that name, shareTypeError is reported.
        if (sharePlugin == null || callback == null) {
            callback?.onFailure(OmniResponseCode.shareTypeError)
        } else {
            sharePlugin.share(activity, param, callback)
        }
    }

    /**
     * 系统分享没有结果回传，打开分享面板即视为成功
     */
    private fun systemShare(activity: Activity, param: ShareParam, callback: ResponseCallback?) {
        try {
            val intent = Intent(Intent.ACTION_SEND).apply {
                putExtra(Intent.EXTRA_SUBJECT, param.title)
                // Blank parts are dropped before joining, so content Hi with an empty link gives
                // Hi with no trailing newline.
                putExtra(Intent.EXTRA_TEXT, listOf(param.content, param.linkUrl).filter { it.isNotBlank() }.joinToString("\n"))
                val image = File(param.imagePath)
                // The image is attached only when the path is non-blank and the file exists,
                // otherwise the share is text only; getUriForFile throws unless a FileProvider
                // with the authority packageName.omni.share.fileprovider is declared, which lands
                // in the catch below.
                if (param.imagePath.isNotBlank() && image.exists()) {
                    type = "image/*"
                    putExtra(Intent.EXTRA_STREAM, FileProvider.getUriForFile(activity, "${activity.packageName}.omni.share.fileprovider", image))
                    addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
                } else {
                    type = "text/plain"
                }
            }
            // Any exception while building or starting the chooser skips onSuccess and is reported
            // as shareFailed.
            activity.startActivity(Intent.createChooser(intent, param.title))
            callback?.onSuccess()
        } catch (e: Exception) {
            if (DEBUG_MODE) e.printStackTrace()
            callback?.onFailure(OmniResponseCode.shareFailed)
        }
    }
}
