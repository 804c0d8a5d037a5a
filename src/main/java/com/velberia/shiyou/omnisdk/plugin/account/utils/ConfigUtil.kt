/*
 * Answers account-plugin configuration questions from the support platform, the active channel,
 * the registered account plugins and the SDK flags. Most answers are `lazy` values, so each is
 * computed on first read and then kept for the life of the process. Later changes to the channel
 * or plugin registration are not seen. How many times the bind tips were shown is persisted in
 * shared preferences under one key. `getShowBindTips` reads that count and `addShowBindTipsTime`
 * increments it.
 */
package com.velberia.shiyou.omnisdk.plugin.account.utils

import com.velberia.shiyou.omnisdk.basic.SharePreferenceUtils
import com.velberia.shiyou.omnisdk.basic.toSafeInt
import com.velberia.shiyou.omnisdk.core.channel.ChannelManager
import com.velberia.shiyou.omnisdk.core.config.ChannelFunctionName
import com.velberia.shiyou.omnisdk.core.config.PluginFunctionName
import com.velberia.shiyou.omnisdk.core.config.SDKInfo
import com.velberia.shiyou.omnisdk.core.entity.SupportPlatform
import com.velberia.shiyou.omnisdk.core.manager.InitManager
import com.velberia.shiyou.omnisdk.core.plugin.PluginManager
import com.velberia.shiyou.omnisdk.plugin.account.UNSPECIFIED_ACCOUNT_TYPE

internal object ConfigUtil {
  private const val timesKey = "omni_account_already_show_bind_tips_time"
  private val maxShowBindTipsTime get() = 3
  /**
   * True only for `OMNI_CN` and `XG`; every other platform gives false.
   */
  val isCnPlatform by lazy {
    when (InitManager.instance.getSupportPlatform()) {
      SupportPlatform.OMNI_CN -> true
      SupportPlatform.XG -> true
      else -> false
    }
  }
  /**
   * False when there is no channel. Otherwise true if it supports either singleton or integrated
   * login.
   */
  val channelSupportAccountFunction by lazy {
    val channel = ChannelManager.instance.channel
    if (channel != null &&
      (channel.isSupported(ChannelFunctionName.SINGLETON_LOGIN.name) || channel.isSupported(ChannelFunctionName.INTEGRATED_LOGIN.name))
    ) {
      true
    } else {
      false
    }
  }
  val channelSupportSwitchAccountFunction by lazy {
    ChannelManager.instance.channel?.isSupported(ChannelFunctionName.SWITCH_ACCOUNT.name)
      ?: run {
        false
      }
  }

  val currentChannelAccountType by lazy {
    // `UNSPECIFIED_ACCOUNT_TYPE` is passed as the default value for the conversion of
    // `omniChannelId`.
    toSafeInt(SDKInfo.omniChannelId, UNSPECIFIED_ACCOUNT_TYPE)
  }
  val currentChannelModuleName by lazy {
    ChannelManager.instance.model?.channel_name ?: ""
  }
  /**
   * Inverts `accountPlugins`: each entry's `value.first` type id maps to its module-name key. If
   * two plugins share an id, the one iterated last wins.
   */
  val accountTypeIdAndModuleNameMap by lazy {
    val map = mutableMapOf<Int, String>()
    PluginManager.instance.accountPlugins.forEach {
      map[it.value.first] = it.key
    }
    map
  }

  /**
   * An unknown plugin name, or a missing second element, yields false.
   */
  fun pluginSupportSwitchAccountFunction(name: String): Boolean {
    return PluginManager.instance.accountPlugins[name]?.second?.isSupported(PluginFunctionName.SWITCH_ACCOUNT.name)
      ?: false
  }

  fun getGuestAvailable(): Boolean {
    return !SDKInfo.omniHideGuestButton
  }

  fun getSgAvailable(): Boolean {
    return !SDKInfo.omniHideEmailButton
  }

  fun getCpCustomizedUi(): Boolean {
    return SDKInfo.omniHideSdkLoginUI
  }

  fun getShowBindTips(): Boolean {
    // With a limit of 3, tips show while the stored count is 0, 1 or 2. After three calls to
    // `addShowBindTipsTime` the check 3 < 3 fails. A customized CP UI suppresses tips regardless
    // of the count.
    return !getCpCustomizedUi() && SharePreferenceUtils.getInt(timesKey, 0) < maxShowBindTipsTime
  }

  fun addShowBindTipsTime() {
    // Starts from 0 when nothing is stored, so the first call writes 1.
    var time = SharePreferenceUtils.getInt(timesKey, 0)
    SharePreferenceUtils.putInt(timesKey, ++time)
  }

}
