package com.velberia.shiyou.omnisdk.core.utils

import android.content.Context
import com.velberia.shiyou.omnisdk.basic.ApplicationContextProvider
import com.velberia.shiyou.omnisdk.core.interfaces.IErrorTrack
import com.velberia.shiyou.omnisdk.core.plugin.PluginManager

/**
 * Error tracking through the error-track plugin (the sentry plugin) when the config lists one.
 */
object SentryTrack {

    /**
     * The last switch the backend gave, kept across launches so that the plugin can start tracking
     * at application create, before the switch is fetched again.
     */
    object CachedConfig {
        private val sp get() = ApplicationContextProvider.autoContext
            ?.getSharedPreferences("omni_sentry_track", Context.MODE_PRIVATE)

        var enabled: Boolean
            get() = sp?.getBoolean("enabled", false) ?: false
            set(value) { sp?.edit()?.putBoolean("enabled", value)?.apply() }

        var sentryDsn: String
            get() = sp?.getString("dsn", "") ?: ""
            set(value) { sp?.edit()?.putString("dsn", value)?.apply() }
    }

    private val errorTracks: List<IErrorTrack>
        get() = PluginManager.instance.getAllPlugin().values.filterIsInstance<IErrorTrack>()

    fun initialize(context: Context, config: Map<String, Any>) {
        errorTracks.forEach { it.initialize(context, config) }
    }

    fun shutdown() {
        errorTracks.forEach { it.shutdown() }
    }
}
