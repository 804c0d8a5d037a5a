package com.velberia.shiyou.omnisdk.plugin.sentry

import com.velberia.shiyou.omnisdk.basic.build.SDK_VERSION
import com.velberia.shiyou.omnisdk.core.channel.ChannelManager
import com.velberia.shiyou.omnisdk.core.config.SDKInfo
import com.velberia.shiyou.omnisdk.core.plugin.PluginManager
import com.velberia.shiyou.omnisdk.core.utils.SentryTrack

/**
 * Sentry configuration constants and utilities for Omni SDK.
 */
object SentryConfiguration {

    /**
     * Whether Sentry is enabled, as cached by SentryTrack.
     */
    val enabled: Boolean
        get() = SentryTrack.CachedConfig.enabled

    /**
     * Sentry DSN for Omni SDK project.
     */
    val sentryDsn: String
        get() = SentryTrack.CachedConfig.sentryDsn

    /**
     * Debug mode based on SDK initialization parameters.
     */
    val debug: Boolean
        get() = SDKInfo.initParams.debug

    /**
     * Environment based on SDK initialization parameters.
     */
    val environment: String
        get() = SDKInfo.initParams.environment

    /**
     * Tag keys use dot-separated names under the "omni." prefix.
     */
    object Tags {
        /**
         * Tag to identify events related to OmniSDK.
         */
        val OMNI_SDK_RELATED: Pair<String, Boolean> = Pair("omni.sdk.related", true)

        /**
         * Built fresh on each call, so it reflects the SDK, channel and plugin state at that
         * moment. Values may be null.
         */
        fun getGlobalTags(): Map<String, Any?> {
            // LinkedHashMap keeps insertion order, so fixed tags come before channel and plugin
            // versions.
            val tags = LinkedHashMap<String, Any?>()
            // Omni App ID
            tags["omni.app.id"] = SDKInfo.omniAppId
            // Omni Plan ID
            tags["omni.plan.id"] = SDKInfo.omniPlanId
            // Omni Channel ID
            tags["omni.channel.id"] = SDKInfo.omniChannelId
            // Omni Channel Name
            tags["omni.channel.name"] = SDKInfo.omniChannelName
            // Omni SDK Version
            tags["omni.sdk.version"] = SDK_VERSION
            // Channel / Plugin version info
            val channelModel = ChannelManager.instance.model
            // Without a channel model, no channel version tag is added.
            if (channelModel != null) {
                // The key embeds the channel name. For example, channel_name "x" gives
                // "omni.channel.x.version".
                tags["omni.channel.${channelModel.channel_name}.version"] = channelModel.version
            }
            // A later plugin with a repeated plugin_name overwrites the earlier version. Plugin
            // keys use a different prefix, so they never clash with the channel key.
            for (pluginModel in PluginManager.instance.allPluginModels) {
                tags["omni.plugin.${pluginModel.plugin_name}.version"] = pluginModel.version
            }
            return tags
        }
    }

    object Contexts {
        val globalContexts: Map<String, String> = mapOf(
            "Omni Team" to "AndroidDeveloper"
        )
    }
}
