package com.velberia.shiyou.omnisdk.core.manager

/**
 * The entries of assets/shiyou/project_config.json, parsed by InitManager with gson.
 * An empty class_name falls back to the default entry class built from the name.
 */
class ChannelEntity(val channel_name: String = "", val class_name: String? = null, val version: String = "")

/**
 * account_type is the account type id of a plugin that implements IAccount (a third-party login).
 */
class PluginEntity(
    val plugin_name: String = "", val class_name: String? = null, val version: String = "",
    val account_type: Int? = null
)

class ProjectModel(
    val plugin: List<PluginEntity> = emptyList(),
    val channel: List<ChannelEntity> = emptyList(),
    val project: Any? = null,
    val support: String = ""
)
