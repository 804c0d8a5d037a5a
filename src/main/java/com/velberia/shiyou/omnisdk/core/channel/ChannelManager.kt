/*
 * Loads channel implementations by reflection from ChannelEntity descriptors and exposes a single
 * loaded one. load fills an insertion-ordered map keyed by channel_name, and only when exactly one
 * entry ends up in that map are channel and model set. Until load has run with such input, both
 * stay null, and a later load adds to the same map rather than replacing it.
 */
package com.velberia.shiyou.omnisdk.core.channel

import com.velberia.shiyou.omnisdk.basic.ReflectUtils
import com.velberia.shiyou.omnisdk.basic.build.DEBUG_MODE
import com.velberia.shiyou.omnisdk.core.manager.ChannelEntity

/**
 * A process-wide singleton: the holder object builds the one ChannelManager the first time
 * instance is read.
 */
class ChannelManager private constructor() {

    private object SingletonHolder {
        val holder = ChannelManager()
    }

    var channel: Channel? = null
        private set

    var model: ChannelEntity? = null
        private set

    companion object {
        private const val TAG = "ChannelManager# "

        val instance: ChannelManager
            get() = SingletonHolder.holder
    }

    private val channelMap: MutableMap<String, Channel> = linkedMapOf()

    internal fun load(channels: List<ChannelEntity>) {
        // A later entity with the same channel_name replaces the instance stored for an earlier
        // one.
        channels.forEach {
            // Without an explicit class name, fall back to the channel's default entry class
            val className = if (it.class_name.isNullOrEmpty())
                "com.velberia.shiyou.omnisdk.channel.${it.channel_name}.OmniChannel"
            else
                it.class_name
            try {
                // Any reflection or construction failure skips this entity without an error; the
                // stack trace is printed only in DEBUG_MODE.
                val instance = ReflectUtils.reflect(className).newInstance().get<Channel>()
                channelMap[it.channel_name] = instance
            } catch (e: ClassNotFoundException) {
                if (DEBUG_MODE) {
                    e.printStackTrace()
                }
            } catch (e: Exception) {
                if (DEBUG_MODE) {
                    e.printStackTrace()
                }
            }
        }

        // only be one channel alone.
        // 目前仅支持加载一个渠道
        if (channelMap.size == 1) {
            // With zero or two or more loaded channels, channel and model are left as they were.
            channel = channelMap.values.first()
            // last picks the final descriptor with the matching name, so duplicate entries resolve
            // to the last one.
            model = channels.last { it.channel_name == channelMap.keys.first() }
        }

    }

    @Deprecated("Only be one channel alone", ReplaceWith("getChannel()"))
    fun getChannel(channelName: String): Channel? {
        return channelMap[channelName]
    }

    @Deprecated("Only be one channel alone", ReplaceWith("getChannel()"))
    fun getAllChannel(): MutableMap<String, Channel> {
        // Returns the live internal map, so changes made through it affect later lookups.
        return channelMap
    }

}
