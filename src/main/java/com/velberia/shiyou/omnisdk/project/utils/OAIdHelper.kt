/*
 * Obtains the device OAID from an identifier SDK that is reached only through reflection, and
 * caches it in shared preferences. loadSecurityLibrary loads a native library first. fetchOAId
 * then posts work to the main thread that resolves the helper and listener classes, wraps an
 * IIdentifierListener proxy in the listener interface, optionally hands an asset certificate to
 * InitCert, and calls InitSdk. The OAID arrives in the proxy's invoke, which stores it and copies
 * it into a channel preference file. Both entry points return early once a non-blank OAID is
 * cached.
 */
package com.velberia.shiyou.omnisdk.project.utils

import android.content.Context
import android.os.Handler
import android.os.Looper
import com.velberia.shiyou.omnisdk.basic.FileUtils
import com.velberia.shiyou.omnisdk.basic.LogUtils
import com.velberia.shiyou.omnisdk.basic.PlatformUtils
import com.velberia.shiyou.omnisdk.basic.SharePreferenceUtils
import com.velberia.shiyou.omnisdk.basic.isDeviceIdIllegal
import com.velberia.shiyou.omnisdk.basic.build.DEBUG_MODE
import com.velberia.shiyou.omnisdk.core.getOAId
import com.velberia.shiyou.omnisdk.core.setOAId
import com.velberia.shiyou.omnisdk.core.config.SDKInfo
import dalvik.system.PathClassLoader
import java.io.ByteArrayInputStream
import java.lang.reflect.InvocationHandler
import java.lang.reflect.Method
import java.lang.reflect.Proxy
import java.security.cert.CertificateException
import java.security.cert.CertificateExpiredException
import java.security.cert.CertificateFactory
import java.security.cert.CertificateNotYetValidException
import java.security.cert.X509Certificate
import java.text.SimpleDateFormat

/**
 * 获取oaid辅助类
 */
object OAIdHelper {

    private val tag = "OAIdHelper#"
    /**
     * The package named here is only a fallback, tried in fetchOAId when class_listener cannot be
     * loaded.
     */
    private val class_oldListener: String = "com.bun.supplier.IIdentifierListener"
    private val class_listener: String = "com.bun.miitmdid.interfaces.IIdentifierListener"
    private val class_oaIdHelper: String = "com.bun.miitmdid.core.MdidSdkHelper"

    /**
     * Does nothing once a non-blank OAID is cached. Otherwise it loads the first library found, in
     * the order listed. If none is found, the name is cleared and nothing is loaded. Any exception
     * or link error is swallowed, so a failed load never reaches the caller.
     */
    fun loadSecurityLibrary(context: Context) {
        val oaId = SharePreferenceUtils.getOAId(context)
        if (oaId.isNotBlank())
            return
        try {
            var name = "msaoaidsec"
            // findLibrary returns null when the class loader cannot locate the native file for
            // that name.
            if (findLibrary(context, name) == null) {
                if (findLibrary(context, "nllvm1632808251147706677") != null) {
                    name = "nllvm1632808251147706677"
                } else if (findLibrary(context, "nllvm1630571663641560568") != null) {
                    name = "nllvm1630571663641560568"
                } else if (findLibrary(context, "nllvm1623827671") != null) {
                    name = "nllvm1623827671"
                } else {
                    name = ""
                }
            }
            LogUtils.d(tag, "midSDK library-name: $name")
            if (name.isNotEmpty())
                // System.loadLibrary takes the bare name; the platform maps it to the lib<name>.so
                // file.
                System.loadLibrary(name)
        } catch (e: Throwable) {
            if (DEBUG_MODE) e.printStackTrace()
        }
    }

    /**
     * oaid 请求方法
     */
    fun fetchOAId(context: Context) {
        val oaId = SharePreferenceUtils.getOAId(context)
        if (oaId.isNotBlank()) {
            return
        }
        // Nothing is fetched unless PlatformUtils.greaterEqualQ() is true, so on other versions no
        // OAID is ever cached by this method.
        if (PlatformUtils.greaterEqualQ()) {
            // The reflective calls run later on the main looper, so fetchOAId returns before any
            // SDK call and the OAID arrives only through the listener callback.
            Handler(Looper.getMainLooper()).post {
                var oaidHelper: Class<*>? = null
                var identifyListener: Class<*>? = null
                try {
                    oaidHelper = Class.forName(class_oaIdHelper)
                } catch (e: Exception) {
                }

                try {
                    identifyListener = Class.forName(class_listener)
                } catch (e: Exception) {
                    try {
                        identifyListener = Class.forName(class_oldListener)
                    } catch (e1: Exception) {
                    }
                }


                // Both classes are required: the proxy implements the listener interface and
                // InitSdk's signature takes it as a parameter type.
                if (identifyListener == null || oaidHelper == null) {
                    LogUtils.w(tag, "midSDKHelper or identifyListener is null，library unload.")
                    return@post
                }

                // The proxy routes every SDK callback on the listener interface to
                // IIdentifierListener.invoke; if creation throws, identifier is null and is still
                // passed to InitSdk.
                val identifier = try {
                    Proxy.newProxyInstance(
                        identifyListener.classLoader,
                        arrayOf(identifyListener),
                        IIdentifierListener(context)
                    )
                } catch (e: Exception) {
                    null
                }

                val startTime = System.currentTimeMillis()

                try {
                    // The certificate step is optional: a missing method, an unreadable asset or a
                    // failing invoke is logged as "no InitCert." and initialisation still goes on.
                    val initCertMethod = oaidHelper.exactMethod(
                        "InitCert",
                        Context::class.java,
                        String::class.java
                    )
                    // For a package com.example.game this reads the asset
                    // com.example.game.cert.pem.
                    val cert = context.packageName + ".cert.pem"
                    val certInfo = FileUtils.readFileFromAssets(context, cert)
                    LogUtils.d(tag, "initCert: $initCertMethod")
                    // getCertInfo is used only for this log line; text that does not parse as
                    // X.509 yields "[Cert Format Error]".
                    LogUtils.d(tag, "initCert-certInfo: ${getCertInfo(certInfo)}")
                    if (certInfo.isNotBlank()) {
                        val hasCert = initCertMethod.invoke(oaidHelper, context, certInfo)
                        LogUtils.d(tag, "hasCert: $hasCert")
                    }
                } catch (e: Exception) {
                    if (DEBUG_MODE) e.printStackTrace()
                    LogUtils.i(tag, "no InitCert.")
                }

                // code holds InitSdk's return value, or null when neither signature can be found
                // or invoked.
                val code: Any? = try {
                    // Boolean::class.java is the primitive boolean class in Kotlin, so only a
                    // parameter declared as primitive boolean matches.
                    val initSdkMethod = oaidHelper.exactMethod(
                        "InitSdk",
                        Context::class.java, Boolean::class.java, identifyListener
                    )
                    LogUtils.d(tag, "initSDK: $initSdkMethod")
                    initSdkMethod.invoke(oaidHelper, context, true, identifier)
                } catch (e: Exception) {
                    if (DEBUG_MODE) e.printStackTrace()
                    try {
                        // Second signature, tried only after the three-parameter form fails: true
                        // followed by three false flags, then the listener.
                        val initSdkMethod = oaidHelper.exactMethod(
                            "InitSdk",
                            Context::class.java,
                            Boolean::class.java,
                            Boolean::class.java,
                            Boolean::class.java,
                            Boolean::class.java,
                            identifyListener
                        )
                        LogUtils.d(tag, "initSDK: $initSdkMethod")
                        initSdkMethod.invoke(oaidHelper, context, true, false, false, false, identifier)
                    } catch (e1: Exception) {
                        if (DEBUG_MODE) e1.printStackTrace()
                        null
                    }
                }


                // Despite the name, endTime is the elapsed milliseconds spent in the InitCert and
                // InitSdk steps.
                val endTime = System.currentTimeMillis() - startTime
                LogUtils.d(tag, "consume endTime: " + endTime)

                // code is compared with equals, so a boxed Integer matches the Int constants; a
                // null code reaches the else branch and logs "unknown code: null".
                when (code) {
                    INIT_ERROR_CERT_ERROR -> LogUtils.w(tag, "cert not init or check not pass")
                    INIT_ERROR_DEVICE_NOSUPPORT -> LogUtils.w(tag, "device not supported")
                    INIT_ERROR_LOAD_CONFIGFILE -> LogUtils.w(tag, "failed to load config file")
                    INIT_ERROR_MANUFACTURER_NOSUPPORT -> LogUtils.w(tag, "manufacturer not supported")
                    INIT_ERROR_SDK_CALL_ERROR -> LogUtils.w(tag, "sdk call error")
                    INIT_INFO_RESULT_DELAY -> LogUtils.i(tag, "result delay (async)")
                    INIT_INFO_RESULT_OK -> LogUtils.i(tag, "result ok (sync)")
                    else -> LogUtils.w(tag, "getDeviceIds: unknown code: $code")
                }
            }
        }
    }

    private fun findLibrary(context: Context, libraryName: String): String? {
        // The cast assumes the app class loader is a PathClassLoader; a ClassCastException here is
        // caught by loadSecurityLibrary's Throwable handler.
        return (context.classLoader as PathClassLoader).findLibrary(libraryName)
    }

    /**
     * These are InitSdk result codes matched in fetchOAId; only DELAY and OK are logged at info
     * level, the rest as warnings.
     */
    private const val INIT_INFO_RESULT_DELAY = 1008614  //获取接口是异步的，结果会在回调中返回
    private const val INIT_INFO_RESULT_OK = 1008610  //获取成功，信息会在onSupport 中回调
    private const val INIT_ERROR_CERT_ERROR = 1008616// 证书未初始化或证书无效
    private const val INIT_ERROR_DEVICE_NOSUPPORT = 1008612//  不支持的设备
    private const val INIT_ERROR_LOAD_CONFIGFILE = 1008613//  加载配置文件出错
    private const val INIT_ERROR_MANUFACTURER_NOSUPPORT = 1008611     //  不支持的设备厂商
    private const val INIT_ERROR_SDK_CALL_ERROR = 1008615          //  sdk 调用出错
    /**
     * getMethod finds only public methods, inherited ones included; the fallback walks declared
     * methods upward and throws NoSuchMethodException once the chain passes Object.
     */
    private fun Class<*>.exactMethod(methodName: String, vararg parameterTypes: Class<*>): Method {
        try {
            return this.getMethod(methodName, *parameterTypes)
        } catch (e: NoSuchMethodException) {
            // 沿父类链查找声明的方法
            var type: Class<*> = this
            while (true) {
                try {
                    return type.getDeclaredMethod(methodName, *parameterTypes)
                } catch (e1: NoSuchMethodException) {
                    type = type.superclass ?: throw NoSuchMethodException()
                }
            }
        }
    }

    /**
     * 证书信息及有效性校验
     */
    private fun getCertInfo(appCertPem: String): String {
        val certificate: X509Certificate
        // Kotlin's toByteArray encodes as UTF-8, which covers the ASCII text of a PEM file.
        val inputstream = ByteArrayInputStream(appCertPem.toByteArray())
        try {
            certificate =
                CertificateFactory.getInstance("X.509").generateCertificate(inputstream) as X509Certificate
        } catch (e: CertificateException) {
            return "[Cert Format Error]"
        }

        val pattern = "yyyy-MM-dd HH:mm:ss"
        // The pattern formats in the default locale and time zone, so the logged bounds are local
        // times.
        val sdf = SimpleDateFormat(pattern)
        val nbt = sdf.format(certificate.notBefore)
        val naf = sdf.format(certificate.notAfter)
        var certInfo: String
        certInfo = """
             Cert: 
             SubjectName: ${certificate.subjectX500Principal.name}
             Not Before: $nbt
             Not After: $naf
             """.trimIndent()
        try {
            // checkValidity compares against the current time; the result suffix is [Expired],
            // [NotYetValid] or [Valid].
            certificate.checkValidity()
        } catch (e: CertificateExpiredException) {
            return "$certInfo\n[Expired]"
        } catch (e: CertificateNotYetValidException) {
            return "$certInfo\n[NotYetValid]"
        }
        return "$certInfo\n[Valid]"
    }


    /**
     * Holds the context so the callback can write preferences without any other reference to the
     * SDK.
     */
    private class IIdentifierListener(var context: Context) :
        InvocationHandler {
        //反射，拿到接口，方法回调
        override fun invoke(proxy: Any?, method: Method?, args: Array<Any>?): Any? {
            //拿到接口，方法回调
            if (method == null || args == null) {
                // Calls without a method or arguments, including no-argument interface calls, are
                // ignored.
                return null
            }
            // invoke returns null on every path, which suits listener methods that return nothing.
            try {
                LogUtils.d(tag, "IIdentifierListener-method: " + method.name)
                // Either capitalisation of the callback name is accepted; any other method is
                // logged and ignored.
                if ("OnSupport" == method.name || "onSupport" == method.name) {
                    // For onSupport(true, supplier) the supplier is args[1]; for
                    // onSupport(supplier) it is args[0].
                    val arg: Any = if (args[0] is Boolean) {
                        args[1]
                    } else {
                        args[0]
                    }
                    val clazz = arg.javaClass
                    // getOAID is looked up on the supplier's runtime class with no parameters; a
                    // failure here is swallowed below.
                    val methodOAID = clazz.exactMethod("getOAID")
                    val oaid = methodOAID.invoke(arg) as String

                    val endTime = System.currentTimeMillis()
                    LogUtils.d(tag, "endTime: $endTime")
                    LogUtils.d(tag, "oaid: $oaid")
                    // Blank or illegal IDs are not stored, so the next fetchOAId call tries again.
                    if (oaid.isBlank() || isDeviceIdIllegal(oaid)) {
                        return null
                    }
                    // The value is cached before it is copied, so a channel copy never exists
                    // without the main cached value.
                    SharePreferenceUtils.setOAId(context, oaid)
                    copyToChannelPrefs(oaid)
                }
            } catch (e: Exception) {
                if (DEBUG_MODE) e.printStackTrace()
            }
            return null
        }

        private fun copyToChannelPrefs(oaid: String) {
            // Only the "bili" and "baidu" channels get a copy, under key "oaid" in files game_oaid
            // and bdp_pref; any other channel gets none.
            when (SDKInfo.omniChannelName) {
                "bili" -> SharePreferenceUtils.putString("oaid", oaid, context, "game_oaid")
                "baidu" -> SharePreferenceUtils.putString("oaid", oaid, context, "bdp_pref")
            }
        }
    }
}
