package com.velberia.shiyou.omnisdk.core.plugin

import com.velberia.shiyou.omnisdk.basic.ReflectUtils
import com.velberia.shiyou.omnisdk.basic.build.DEBUG_MODE
import com.velberia.shiyou.omnisdk.core.interfaces.IAccount
import com.velberia.shiyou.omnisdk.core.manager.PluginEntity

/**
 * Loads the plugins that project_config.json lists, by class name, and looks them up by name or kind.
 */
class PluginManager private constructor() {

    companion object {
        @JvmField
        val instance = PluginManager()

        fun getInstance() = instance
    }

    /** Insertion-ordered by plugin_name; a repeated name replaces the earlier plugin. */
    private val pluginMap: MutableMap<String, Plugin> = linkedMapOf()
    private val modelMap: MutableMap<String, PluginEntity> = linkedMapOf()

    /** Third-party account plugins (they implement IAccount) by name, with their account type id. */
    val accountPlugins: MutableMap<String, Pair<Int, Plugin>> = linkedMapOf()

    val generalPlugins: List<GeneralPlugin>
        get() = pluginMap.values.filterIsInstance<GeneralPlugin>()

    /** The entries of the plugins that loaded. */
    val allPluginModels: List<PluginEntity>
        get() = modelMap.values.toList()

    fun load(plugins: List<PluginEntity>) {
        plugins.forEach {
            // Without an explicit class name, fall back to the plugin's default entry class
            val className = if (it.class_name.isNullOrEmpty())
                "com.velberia.shiyou.omnisdk.plugin.${it.plugin_name}.OmniPlugin"
            else
                it.class_name
            // A plugin that cannot be found or instantiated is skipped.
            try {
                val plugin = ReflectUtils.reflect(className).newInstance().get<Plugin>()
                pluginMap[it.plugin_name] = plugin
                modelMap[it.plugin_name] = it
                if (plugin is IAccount && it.account_type != null) {
                    accountPlugins[it.plugin_name] = Pair(it.account_type, plugin)
                }
            } catch (e: Exception) {
                if (DEBUG_MODE) {
                    e.printStackTrace()
                }
            }
        }
    }

    @JvmName("accountPluginMap")
    fun getAccountPlugins(): Map<String, Pair<Int, Plugin>> = accountPlugins

    fun getAllPlugin(): Map<String, Plugin> = pluginMap

    fun getPlugin(name: String): GeneralPlugin? = pluginMap[name] as? GeneralPlugin

    /** The data plugins that are also a [T]. */
    inline fun <reified T> getDataPlugins(): List<T> =
        getAllPlugin().values.filterIsInstance<DataPlugin>().filterIsInstance<T>()
}
