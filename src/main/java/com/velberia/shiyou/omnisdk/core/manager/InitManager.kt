/*
 * Loads the SDK's project configuration at startup and hands its parts to the rest of the SDK.
 * init copies the bundled assets JSON into app storage when the app version is newer than the
 * stored one. It then parses the file into a model whose plugin, channel, project and support
 * sections go to the plugin manager, channel manager, SDK config and URL selection. init must
 * finish with a parsed model before getSupportPlatform or isCn are read. Debug mode is set twice
 * during config loading, first from the project config and then from a local debug file or
 * SDKInfo.
 */
package com.velberia.shiyou.omnisdk.core.manager

import android.content.Context
import android.util.Log
import com.velberia.shiyou.omnisdk.basic.AppUtils
import com.velberia.shiyou.omnisdk.basic.FileUtils
import com.velberia.shiyou.omnisdk.basic.LogUtils
import com.velberia.shiyou.omnisdk.basic.SharePreferenceUtils
import com.velberia.shiyou.omnisdk.basic.build.DEBUG_MODE
import com.velberia.shiyou.omnisdk.basic.build.SDK_NAME
import com.velberia.shiyou.omnisdk.basic.cps.ChannelReaderUtil
import com.velberia.shiyou.omnisdk.basic.fromJson
import com.velberia.shiyou.omnisdk.basic.network.HttpClient
import com.velberia.shiyou.omnisdk.basic.network.service.ApiService
import com.velberia.shiyou.omnisdk.basic.toJson
import com.velberia.shiyou.omnisdk.basic.toMap
import com.velberia.shiyou.omnisdk.core.getCopiedAssetsVersion
import com.velberia.shiyou.omnisdk.core.getCpsOriginal
import com.velberia.shiyou.omnisdk.core.getProjectFile
import com.velberia.shiyou.omnisdk.core.isShowedPrivacyAgreement
import com.velberia.shiyou.omnisdk.core.setCopiedAssetsVersion
import com.velberia.shiyou.omnisdk.core.setCpsOriginal
import com.velberia.shiyou.omnisdk.core.setHasOmniPrivacy
import com.velberia.shiyou.omnisdk.core.setOmniPrivacyContent
import com.velberia.shiyou.omnisdk.core.channel.ChannelManager
import com.velberia.shiyou.omnisdk.core.config.InternalDebugData
import com.velberia.shiyou.omnisdk.core.config.SDKConfigInfo
import com.velberia.shiyou.omnisdk.core.config.SDKInfo
import com.velberia.shiyou.omnisdk.core.entity.PrivacyModel
import com.velberia.shiyou.omnisdk.core.entity.SupportPlatform
import com.velberia.shiyou.omnisdk.core.plugin.PluginManager
import java.io.File
import java.util.Locale

/**
 * 职责: SDK初始化
 *     1)Loading or initialize the project_config.json
 */

class InitManager private constructor(){

    /**
     * Assigned only in init once a model has been parsed; because it is lateinit, reading it
     * earlier throws UninitializedPropertyAccessException.
     */
    private lateinit var supportPlatform: SupportPlatform

    fun getSupportPlatform(): SupportPlatform {
        return supportPlatform
    }

    /**
     * True for OMNI_CN and XG, the same two platforms that initPlatform maps to the XG URL set.
     */
    val isCn get() = supportPlatform == SupportPlatform.OMNI_CN || supportPlatform == SupportPlatform.XG

    suspend fun init(context: Context) {
        // 初始化文件 project_config.json
        val versionName = AppUtils.getAppVersionName(context)
        val versionLocal = SharePreferenceUtils.getCopiedAssetsVersion(context)
        // Version names are compared part by part, so "1.9.0" < "1.10.0" triggers a fresh copy,
        // and an empty stored value means first launch.
        if(versionLocal.isEmpty() || versionLocal.isOlderVersionThan(versionName)) {
            // The version is stored before the copy runs, so a later launch with the same version
            // skips this branch; parse still copies again whenever the file is missing.
            SharePreferenceUtils.setCopiedAssetsVersion(context, versionName)
            LogUtils.i(TAG, "copyAssetsToFiles")
            copyAssetsToFiles(context)
        }
        // Null here means the project file could not be found or its content was empty.
        val model = parse(context)
        LogUtils.i(TAG, "parse end")
        LogUtils.i(TAG, "init start")
        if (model == null) {
            LogUtils.i(TAG, SDK_NAME + "SDK initialized failed.")
        } else {
            LogUtils.i(TAG, "init launch start")
            initPlugin(model.plugin)
            initChannel(model.channel)
            // configLoaded reflects only this step; plugins and channels are already loaded
            // whatever it returns.
            val configLoaded = initConfigInfo(model.project, context)
            // The support value is upper-cased before lookup, so "omni_cn" becomes OMNI_CN; a name
            // matching no constant makes valueOf throw, and nothing in init catches it.
            supportPlatform = SupportPlatform.valueOf(model.support.uppercase(Locale.ROOT))
            initPlatform(supportPlatform)
            LogUtils.i(TAG, "init launch end")

            LogUtils.i(TAG, SDK_NAME + if (configLoaded) "SDK initialized successfully." else "SDK initialized failed.")
        }
        LogUtils.i(TAG, "init end")
    }

    private fun initChannel(channel: List<ChannelEntity>) {
        ChannelManager.instance.load(channel)
    }

    private fun initPlugin(plugin: List<PluginEntity>) {
        PluginManager.instance.load(plugin)
    }

    /**
     * Any exception in here skips every later step, including fetchPrivacy and the local debug
     * override, and gives false.
     */
    private suspend fun initConfigInfo(config: Any?, context: Context): Boolean {
        try {
            // 初步转换
            val info = config.toJson().fromJson<SDKConfigInfo>()!!

            val map = config.toMap()!!
            // 初始化当前环境
            // 设置调试模式
            DEBUG_MODE = info.debugMode.toBoolean()

            // 此处如果本地已经有一个字段了，那么不要去读取sdkinfo.json的配置渠道，用本地的固定渠道
            if (SharePreferenceUtils.getCpsOriginal(context).isEmpty()) {
                LogUtils.d(TAG, "write cps into sp.")
                // A channel read from the installed package wins; the config's omniChannelName is
                // used only when that read returns null, and once stored the value is kept on
                // later launches.
                val cps = ChannelReaderUtil.getChannel(context)
                    ?: info.omniChannelName// 初始化渠道
                SharePreferenceUtils.setCpsOriginal(context, cps)
            }
            // 记录读取到项目配置文件
            SDKInfo.loadConfig(info, map, context)

            // The result is ignored; a failed fetch only leaves the has-privacy flag false.
            fetchPrivacy(context, info.omniPrivacyApi)

            // 再读一次，本地文件的调试开关
            DEBUG_MODE = fetchLocalDebugMode(context)
            return true
        } catch (ex: Exception) {
            ex.printStackTrace()
            return false
        }
    }

    // Numeric parts compare as numbers ("9" < "10"), other parts as strings.
    private fun String.isOlderVersionThan(other: String): Boolean {
        val mine = split('.')
        val theirs = other.split('.')
        for (i in 0 until maxOf(mine.size, theirs.size)) {
            // Missing parts count as "0", so "1.2" and "1.2.0" compare equal; mixed parts compare
            // as strings, e.g. "2a" against "10" gives false because '2' sorts after '1'.
            val a = mine.getOrElse(i) { "0" }
            val b = theirs.getOrElse(i) { "0" }
            if (a == b) continue
            val x = a.toIntOrNull()
            val y = b.toIntOrNull()
            return if (x != null && y != null) x < y else a < b
        }
        return false
    }

    private suspend fun fetchPrivacy(context: Context, privacyApi: String): Boolean {
        // An empty API address marks no privacy content without making any request.
        if(privacyApi.isEmpty()) {
            SharePreferenceUtils.setHasOmniPrivacy(context, false)
            LogUtils.i(TAG, "privacyApi is empty.")
            return false
        }
        // 读取隐私政策到本地
        val client = HttpClient().newBuilder().context(context).url(privacyApi).build()
        var privacyModel: PrivacyModel? = null
        try {
            val service = client.buildRetrofit(client.buildClient(client.interceptors))
                .create(ApiService::class.java)
            // 没有参数时直接请求地址，否则带上参数
            val response = if (client.params.isEmpty()) {
                service.get(client.url)
            } else {
                service.get(client.url, client.params)
            }
            // On a failed response, or JSON that does not parse, privacyModel stays null and the
            // empty-content check below records no privacy.
            if (client.isResponseSuccess(response)) {
                val json = client.responseString(response)
                privacyModel = json?.fromJson<PrivacyModel>()
            }
        } catch (ex: Throwable) {
            // 只输出一下异常，但是没做处理
            if (DEBUG_MODE) {
                ex.printStackTrace()
            }
        }
        if (privacyModel?.privacyData?.content.isNullOrEmpty()) {
            SharePreferenceUtils.setHasOmniPrivacy(context, false)
            LogUtils.i(TAG, "no privacy url.")
            return false
        }
        // 拼接标题到内容
        val title = privacyModel?.privacyData?.title ?: ""
        // An empty title adds nothing, a title containing "</" is taken as ready HTML, and any
        // other title is wrapped, e.g. "Privacy" becomes a centered h1 inside a p.
        val showTitle = if(title.isEmpty()) "" else if(title.indexOf("</") != -1) title else "<p><h1 style=\"text-align:center\">${title}</h1></p>"
        val content = showTitle + privacyModel?.privacyData?.content
        SharePreferenceUtils.setOmniPrivacyContent(context, content)
        SharePreferenceUtils.setHasOmniPrivacy(context, true)
        return true
    }

    private fun fetchLocalDebugMode(context: Context): Boolean {
        // 在读取之前必须是用户点过同意隐私按钮了
        if (SharePreferenceUtils.isShowedPrivacyAgreement(context)) {
            try {
                val fileDebug = File(context.getExternalFilesDir(null), "OmniSdkDebug.json")
                if (fileDebug.exists()) {
                    Log.e("OmniSDK-Debug", "Open OmniSDK Debug Log.(注意发版请关闭日志开关!!!)")
                    val debugData = fileDebug.fromJson<InternalDebugData>()
                    // A file that exists and parses gives its own value here, even false, rather
                    // than falling back to SDKInfo.isDebug.
                    return debugData?.debugMode.toBoolean()
                }
            } catch (ex: Exception) { }
        }

        // Reached when the agreement flag is not set, the file is absent, or reading it threw.
        return SDKInfo.isDebug
    }


    private fun initPlatform(type: SupportPlatform) {
        // Each known platform appends its own suffix to SDK_NAME; EN and SG share the SG URL set,
        // CN and XG share the XG set, and any other value changes nothing.
        when(type) {
            SupportPlatform.OMNI_EN -> {
                SDK_NAME += "_EN"
                UrlManager.instance.initSGUrls()
            }
            SupportPlatform.SG -> {
                SDK_NAME += "_SG"
                UrlManager.instance.initSGUrls()
            }
            SupportPlatform.OMNI_CN -> {
                SDK_NAME += "_CN"
                UrlManager.instance.initXGUrls()
            }
            SupportPlatform.XG -> {
                SDK_NAME += "_XG"
                UrlManager.instance.initXGUrls()
            }
            else -> {

            }
        }
    }

    private fun copyAssetsToFiles(context: Context) {
        val assetsName = "shiyou/project_config.json"
        // A missing asset makes open throw, and nothing here catches it, so it reaches init's
        // caller.
        val input = context.assets.open(assetsName)
        val destFile = context.getProjectFile()
        FileUtils.copyFile(input, destFile)
    }

    private fun parse(context: Context): ProjectModel? {
        val file = context.getProjectFile()
        // Covers a file removed after an earlier copy, since init copies only on a version change.
        if (!file.exists()) {
            copyAssetsToFiles(context)
        }
        if (!file.exists()) return null
        // step: 开始读取配置文件
        val json: String = FileUtils.readFile(file)
        // An empty file throws SecurityException in debug mode and otherwise yields null, which
        // init reports as a failed initialization.
        return if (json.isEmpty()) {
            val message =
                "${SDK_NAME}SDK initialized, Failed to parse " +
                        "[project_config.json], please check if the file format is correct."
            if(DEBUG_MODE) {
                throw SecurityException("${InitManager.TAG} $message")
            }
            null
        } else json.fromJson<ProjectModel>()
    }


    companion object {

        private const val TAG = "InitManager# "

        /**
         * Created on first access; Kotlin's default lazy is synchronized, so concurrent first
         * calls share one instance.
         */
        val instance:InitManager by lazy {
            InitManager()
        }
    }

}
