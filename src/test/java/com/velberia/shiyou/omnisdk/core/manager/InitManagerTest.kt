/*
 * Runs InitManager.init against the project config shipped in assets at shiyou/project_config.json
 * and checks what it sets up: plugins, the channel and its model, SDKInfo values and the API URLs.
 * The other tests set the app's versionName through the package manager shadow and set the stored
 * copied-assets version. They then write the file at getProjectFile before init runs. A stored
 * version older than the app's is expected to make init copy the bundled asset over the file. With
 * equal versions, the written file is read as it is.
 */
package com.velberia.shiyou.omnisdk.core.manager

import android.app.Application
import com.velberia.shiyou.omnisdk.basic.AppUtils
import com.velberia.shiyou.omnisdk.basic.SharePreferenceUtils
import com.velberia.shiyou.omnisdk.basic.build.DEBUG_MODE
import com.velberia.shiyou.omnisdk.core.channel.ChannelManager
import com.velberia.shiyou.omnisdk.core.config.SDKInfo
import com.velberia.shiyou.omnisdk.core.getProjectFile
import com.velberia.shiyou.omnisdk.core.plugin.PluginManager
import com.velberia.shiyou.omnisdk.core.setCopiedAssetsVersion
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class InitManagerTest {

    private val context get() = RuntimeEnvironment.getApplication()

    @Test
    fun initLoadsShippedConfig() = runBlocking {
        InitManager.instance.init(context)

        val plugins = PluginManager.instance.getAllPlugin()
        assertTrue(plugins["account"] is com.velberia.shiyou.omnisdk.plugin.account.OmniPlugin)
        assertTrue(plugins["sentry"] is com.velberia.shiyou.omnisdk.plugin.sentry.OmniPlugin)
        // allPluginModels is expected in the order account, then sentry.
        assertEquals(listOf("account", "sentry"), PluginManager.instance.allPluginModels.map { it.plugin_name })
        assertEquals("uc", SDKInfo.omniChannelName)
        val base = SDKInfo.getValue("omni_api_base")
        assertTrue(base.isNotEmpty())
        // Both the account and pay URL groups must be built on the omni_api_base value.
        assertTrue(UrlManager.instance.sdkUrl.account.guestLogin.startsWith(base))
        assertTrue(UrlManager.instance.sdkUrl.pay.order.startsWith(base))
    }

    @Test
    fun updateFrom1_9To1_10CopiesTheBundledConfig() = runBlocking {
        shadowOf(context.packageManager).getInternalMutablePackageInfo(context.packageName).versionName = "1.10.0"
        SharePreferenceUtils.setCopiedAssetsVersion(context, "1.9.0")
        context.getProjectFile().apply { parentFile?.mkdirs() }.writeText("{}")
        InitManager.instance.init(context)
        // Equality with shipped() shows that the "{}" written before init was replaced by the
        // asset.
        assertEquals(shipped(), context.getProjectFile().readText())
    }

    @Test
    fun aChannelThatFailsToLoadIsNotTheModel() = runBlocking {
        shadowOf(context.packageManager).getInternalMutablePackageInfo(context.packageName).versionName = "1.0"
        SharePreferenceUtils.setCopiedAssetsVersion(context, "1.0")
        context.getProjectFile().apply { parentFile?.mkdirs() }
            .writeText(shipped().replace("{ \"channel_name\": \"uc\"", "{ \"channel_name\": \"missing\" }, { \"channel_name\": \"uc\""))
        InitManager.instance.init(context)
        assertTrue(ChannelManager.instance.channel is com.velberia.shiyou.omnisdk.channel.uc.OmniChannel)
        assertEquals("uc", ChannelManager.instance.model?.channel_name)
    }

    private fun shipped() = context.assets.open("shiyou/project_config.json").reader().readText()

    @Test
    fun emptyConfigFileFailsInDebugMode() {
        // The stored copy version keeps init from copying the asset over the empty file.
        shadowOf(context.packageManager).getInternalMutablePackageInfo(context.packageName).versionName = "1.0"
        SharePreferenceUtils.setCopiedAssetsVersion(context, AppUtils.getAppVersionName(context))
        context.getProjectFile().apply { parentFile?.mkdirs() }.writeText("")
        // DEBUG_MODE is a global flag, so finally resets it for later tests even when the
        // assertion fails.
        DEBUG_MODE = true
        try {
            assertThrows(SecurityException::class.java) { runBlocking { InitManager.instance.init(context) } }
        } finally {
            DEBUG_MODE = false
        }
    }
}
