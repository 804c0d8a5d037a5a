/*
 * Opens a URL taken from an intent in a Custom Tab, styled from the parsed browser parameters:
 * title visibility, close icon, toolbar color, a share button and extra request headers. The
 * constructor parses the intent once, and open() builds and launches the tab. If the launch
 * throws, open() starts BrowserActivity with the same intent instead. The share button fires an
 * immutable PendingIntent to OmniShareEntryActivity that carries the parsed share platforms and
 * share parameter.
 */
package com.velberia.shiyou.omnisdk.project.ui

import android.app.Activity
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.content.pm.ResolveInfo
import android.content.res.Resources
import android.graphics.BitmapFactory
import android.graphics.Color
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.provider.Browser
import android.util.Log
import androidx.browser.customtabs.CustomTabColorSchemeParams
import androidx.browser.customtabs.CustomTabsIntent
import androidx.browser.customtabs.CustomTabsService
import com.velberia.shiyou.omnisdk.basic.getDrawableId
import com.velberia.shiyou.omnisdk.basic.startSafeActivity
import com.velberia.shiyou.omnisdk.basic.build.DEBUG_MODE
import com.velberia.shiyou.omnisdk.project.BrowserConfigData
import com.velberia.shiyou.omnisdk.project.toPlatformAndShareParam
import com.velberia.shiyou.omnisdk.project.entity.BrowserParams
import kotlin.random.Random

@Suppress("DEPRECATION")
class CustomTabsBrowser(private val mContext: Context, private val intent: Intent) {
    private val TAG = "CustomTabsBrowser# "
    private val mResource: Resources = mContext.resources
    private val url: String
    private val browserParams: BrowserParams

    /**
     * Checks whether any app that handles a browsable http VIEW intent also exposes a Custom Tabs
     * service in its own package; any exception yields false. It is computed lazily on first read.
     * In this class it only decides whether open() logs a debug warning, not whether the tab is
     * launched.
     */
    private val deviceSupportCustomTabs: Boolean by lazy {
        try {
            val activitiesList = ArrayList<ResolveInfo>()
            val pm = mContext.packageManager
            val activityIntent = Intent().apply {
                action = Intent.ACTION_VIEW
                addCategory(Intent.CATEGORY_BROWSABLE)
                data = Uri.fromParts("http", "", null)
            }

            // Get all apps that can handle VIEW intents.
            for (info in pm.queryIntentActivities(activityIntent, 0)) {
                val serviceIntent = Intent().apply {
                    action = CustomTabsService.ACTION_CUSTOM_TABS_CONNECTION
                    `package` = info.activityInfo.packageName
                }
                if (pm.resolveService(serviceIntent, 0) != null) {
                    if (DEBUG_MODE) {
                        Log.d("OmniSDK=> $TAG", "Activity(Support CustomTabs) : $info")
                    }
                    activitiesList.add(info)
                }
            }
            activitiesList.isNotEmpty()
        } catch (e: Exception) {
            false
        }
    }

    /**
     * The url and params come from the same intent that the fallback path in open() later reuses,
     * so both paths see the same data.
     */
    init {
        val (url, browserParams) = BrowserConfigData.parse(intent)
        this.url = url
        this.browserParams = browserParams
    }

    fun open() {
        val intentBuilder = CustomTabsIntent.Builder()
        val customTabsConfig = browserParams.customTabsConfig
        // A null config or a null showTitle is not equal to true, so the title is hidden unless it
        // is set to true.
        intentBuilder.setShowTitle(true == customTabsConfig?.showTitle)

        val closeIcon = customTabsConfig?.closeIcon
        // Without a configured icon name the id is 0, and the check below accepts only positive
        // ids.
        val iconId = if (closeIcon != null) getDrawableId(closeIcon, mContext) else 0

        if (iconId > 0) {
            if (DEBUG_MODE) {
                Log.i("OmniSDK=> $TAG", "customized close button icon")
            }
            intentBuilder.setCloseButtonIcon(
                    BitmapFactory.decodeResource(mResource, iconId)
            )
        }

        val schemeBuilder = CustomTabColorSchemeParams.Builder()
        // A missing color becomes an empty string, which parseColor rejects by throwing, so the
        // value falls to 0. A color that parses to 0, such as #00000000, is also treated as unset,
        // and the toolbar keeps its default.
        val toolbarColor = try {
            Color.parseColor(customTabsConfig?.toolbarColor ?: "")
        } catch (e: Exception) {
            0
        }
        if (toolbarColor != 0) {
            if (DEBUG_MODE) {
                Log.i("OmniSDK=> $TAG", "customized toolbar color")
            }
            schemeBuilder.setToolbarColor(toolbarColor)
        }
        intentBuilder.setDefaultColorSchemeParams(schemeBuilder.build())

        if (browserParams.showShare) {
            setShareActionButton(intentBuilder)
        }


        // Headers go on the already built intent as a Bundle under Browser.EXTRA_HEADERS. For
        // example, {"k": "v"} becomes one string entry.
        val customTabsIntent = intentBuilder.build()
        val gameHeaders = browserParams.gameHeaders
        if (gameHeaders.isNotEmpty()) {
            val bundle = Bundle()
            gameHeaders.entries.forEach {
                bundle.putString(it.key, it.value)
            }
            customTabsIntent.intent.putExtra(Browser.EXTRA_HEADERS, bundle)
        }

        // Starting an activity from a non-Activity context, such as the application context,
        // requires a new task.
        if (mContext !is Activity) {
            customTabsIntent.intent.addFlags( Intent.FLAG_ACTIVITY_NEW_TASK)
        }
        if (!deviceSupportCustomTabs) {
            if (DEBUG_MODE) {
                Log.w("OmniSDK=> $TAG", "using the system browser or the user's default browser")
            }
        }
        // If the launch throws, for example because no activity can take it, the original intent
        // is redirected to BrowserActivity so that the page still opens in-app.
        try {
            customTabsIntent.launchUrl(mContext, Uri.parse(url))
        } catch (e: Exception) {
            if (DEBUG_MODE) {
                Log.e("OmniSDK=> $TAG", "e = ${e.localizedMessage}")
            }
            if (DEBUG_MODE) {
                e.printStackTrace()
            }
            this.intent.setClass(mContext, BrowserActivity::class.java)
            startSafeActivity(mContext, this.intent)
        }
    }

    /**
     * Adds a share action button to the custom tab, with a description
     * for the button.
     */
    private fun setShareActionButton(builder: CustomTabsIntent.Builder) {
        builder.setActionButton(
                BitmapFactory.decodeResource(mResource, android.R.drawable.ic_menu_share),
                /* description = */ "share",
                createPendingIntentForShareActivity(),
                /* shouldTint = */ true
        )
    }

    private fun createPendingIntentForShareActivity(): PendingIntent {
        // The upper bound of nextInt is exclusive, so codes range from 1000 to 9998. With
        // FLAG_UPDATE_CURRENT, a repeated code replaces the extras of the earlier PendingIntent
        // for this activity.
        val requestCode = Random.nextInt(1_000, 9_999)
        val intent = Intent(mContext.applicationContext, OmniShareEntryActivity::class.java)
        if (browserParams.shareParam.isNotEmpty()) {
            // The share bundle is attached only when the parsed platform string is not blank;
            // otherwise the activity receives the bare intent.
            val (platform, sharedParam) = toPlatformAndShareParam(browserParams.shareParam)
            if (DEBUG_MODE) {
                Log.d("OmniSDK=> $TAG", "platform: $platform , $sharedParam")
            }
            if (platform.isNotBlank()){
                val shareBundle = Bundle()
                shareBundle.apply {
                    // Platforms arrive as a comma-separated list, so "a,b" becomes ["a", "b"].
                    // sharedParam is stored with putSerializable, so it must be Serializable.
                    putStringArrayList("share_platform_key", ArrayList(platform.split(",")))
                    putSerializable("share_param_key", sharedParam)
                }
                intent.putExtra("share_bundle_key", shareBundle)
            }
        }
        // From API 23 on, FLAG_IMMUTABLE keeps the receiving browser from changing the extras.
        // Newer Android versions require an explicit mutability flag.
        return PendingIntent.getActivity(
                mContext.applicationContext,
                requestCode,
                intent,
                PendingIntent.FLAG_UPDATE_CURRENT or
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) PendingIntent.FLAG_IMMUTABLE else 0
        )
    }
}
