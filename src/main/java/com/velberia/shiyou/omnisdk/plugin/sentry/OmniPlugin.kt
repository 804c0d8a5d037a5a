/*
 * Forwards the SDK's error-tracking calls to Sentry on Android. Sentry starts either from
 * onApplicationCreate, using cached configuration when it is enabled, or from a direct initialize
 * call with a map that holds "dsn". Initialize installs the logger and the send and breadcrumb
 * callbacks, then sets the global tags and contexts. A single hasInitialized flag gates every
 * user, tag, context, breadcrumb and track call, so those calls are dropped until initialize
 * succeeds and again after shutdown. Set calls change the global scope, while track calls that
 * carry event data apply it to a temporary scope for that one capture only.
 */
package com.velberia.shiyou.omnisdk.plugin.sentry

import android.app.Activity
import android.app.Application
import android.content.Context
import android.os.Bundle
import android.util.Log

import com.velberia.shiyou.omnisdk.basic.AppUtils
import com.velberia.shiyou.omnisdk.basic.build.DEBUG_MODE
import com.velberia.shiyou.omnisdk.core.entity.EventBreadcrumb
import com.velberia.shiyou.omnisdk.core.entity.EventData
import com.velberia.shiyou.omnisdk.core.entity.EventLevel
import com.velberia.shiyou.omnisdk.core.interfaces.IErrorTrack
import com.velberia.shiyou.omnisdk.core.plugin.GeneralPlugin

import io.sentry.Attachment
import io.sentry.Breadcrumb
import io.sentry.ILogger
import io.sentry.Scope
import io.sentry.Sentry
import io.sentry.SentryEvent
import io.sentry.SentryLevel
import io.sentry.SentryOptions
import io.sentry.android.core.SentryAndroid
import io.sentry.protocol.Message
import io.sentry.protocol.User

import java.io.File

class OmniPlugin : GeneralPlugin(), IErrorTrack {

    /**
     * Becomes true only after SentryAndroid.init returns without throwing, and false again in
     * shutdown. Each public set and track method checks it first and returns early when it is
     * false.
     */
    private var hasInitialized = false

    /**
     * Appended to the "OmniSDK=> " prefix to form the logcat tag of every log line in this class.
     */
    private val tag = "SentryTrackPlugin# "

    /**
     * Runs on each event before Sentry sends it. Returning null drops the event, so a null input
     * stays dropped, and every other event is sent, possibly with one extra tag added.
     */
    private val beforeSendCallback = SentryOptions.BeforeSendCallback { event, _ ->
        if (event == null) return@BeforeSendCallback null

        if (DEBUG_MODE) {
            Log.d("OmniSDK=> $tag", "beforeSend: [ ${event.message?.message} , ${event.eventId} ]")
        }

        // extract all the omni sdk related exceptions into a separate tag
        if (event.throwable.eventIsRelatedWithOmniSdk()) {
            // The tag key is the pair's first element, and its value is the second element
            // converted to a string. Events whose throwable the check rejects are sent without
            // this tag.
            event.setTag(
                SentryConfiguration.Tags.OMNI_SDK_RELATED.first,
                SentryConfiguration.Tags.OMNI_SDK_RELATED.second.toString()
            )
        }

        event
    }

    /**
     * Returns every breadcrumb unchanged, so nothing is filtered here; in debug builds it only
     * logs each breadcrumb's category and message.
     */
    private val beforeBreadcrumbCallback = SentryOptions.BeforeBreadcrumbCallback { breadcrumb, _ ->
        if (DEBUG_MODE) {
            Log.d("OmniSDK=> $tag", "beforeBreadcrumb: [ ${breadcrumb?.category} : ${breadcrumb?.message} ] ")
        }
        breadcrumb
    }

    /**
     * Routes Sentry's own diagnostic output into logcat. Sentry asks isEnabled before logging, and
     * that answer follows SentryConfiguration.debug, while the actual logcat write also requires
     * DEBUG_MODE.
     */
    private val sentryLogger = object : ILogger {
        override fun log(level: SentryLevel, message: String, vararg args: Any?) {
            // Formats the message with its arguments before prefixing the level. For example,
            // DEBUG with "%s loaded" and argument "x" ends up as "sentryLog : [ DEBUG , x loaded
            // ]".
            log(level, "$level , ${String.format(message, *args)}")
        }

        override fun log(level: SentryLevel, message: String, throwable: Throwable?) {
            log(level, "$level , $message , $throwable")
        }

        override fun log(level: SentryLevel, throwable: Throwable?, message: String, vararg args: Any?) {
            log(level, "$level ,  $throwable , ${String.format(message, *args)}")
        }

        override fun isEnabled(level: SentryLevel?): Boolean {
            return SentryConfiguration.debug
        }

        // Shared sink for the three overloads, choosing the logcat priority by Sentry level; FATAL
        // and ERROR both write at error priority.
        private fun log(level: SentryLevel, logMessage: String) {
            val sentryLog = "sentryLog : [ $logMessage ]"
            when (level) {
                SentryLevel.DEBUG -> if (DEBUG_MODE) Log.d("OmniSDK=> $tag", sentryLog)
                SentryLevel.INFO -> if (DEBUG_MODE) Log.i("OmniSDK=> $tag", sentryLog)
                SentryLevel.WARNING -> if (DEBUG_MODE) Log.w("OmniSDK=> $tag", sentryLog)
                SentryLevel.ERROR -> if (DEBUG_MODE) Log.e("OmniSDK=> $tag", sentryLog)
                SentryLevel.FATAL -> if (DEBUG_MODE) Log.e("OmniSDK=> $tag", sentryLog)
                else -> {}
            }
        }
    }

    /**
     * Host hook at application start. It initializes from the cached SentryConfiguration values
     * only when SentryConfiguration.enabled is true; otherwise Sentry stays uninitialized until
     * initialize is called directly.
     */
    override fun onApplicationCreate(application: Application) {
        if (DEBUG_MODE) {
            Log.d("OmniSDK=> $tag", "onApplicationCreate(...) called")
        }

        // use cached data to initialize sentry
        if (SentryConfiguration.enabled) {
            if (DEBUG_MODE) {
                Log.d("OmniSDK=> $tag", "Using cached sentry data to initialize sentry")
            }
            initialize(
                context = application.applicationContext,
                initMap = mapOf("dsn" to SentryConfiguration.sentryDsn),
            )
        } else {
            if (DEBUG_MODE) {
                Log.w("OmniSDK=> $tag", "Sentry track disabled, initialization skipped")
            }
        }
    }

    /**
     * Catches both Exception and Error, so a failure anywhere in setup never propagates to the
     * host; in that case hasInitialized stays false.
     */
    override fun initialize(context: Context, initMap: Map<String, Any>?) {

        try {
            if (DEBUG_MODE) {
                Log.d("OmniSDK=> $tag", "initialize(...) called")
            }

            // A missing "dsn" throws here and is swallowed by the catches below, so hasInitialized
            // stays false and every later track or set call returns early. A blank dsn passes this
            // check but is not applied to the options below.
            val dsn = initMap?.get("dsn")?.toString() ?: throw IllegalArgumentException("Dsn is invalid (empty or null)")

            // Joins version code and version name with an underscore, so code 12 and name "1.3.0"
            // give the release "12_1.3.0".
            val release = "${AppUtils.getAppVersionCode(context)}_${AppUtils.getAppVersionName(context)}"
            val environment = SentryConfiguration.environment

            if (DEBUG_MODE) {
                Log.d("OmniSDK=> $tag", "Initialize [ $release , $environment ]")
            }

            // The options block runs during init, so the captured dsn, release and environment are
            // in place before Sentry starts. A blank environment leaves that option unset by this
            // block.
            SentryAndroid.init(context, sentryLogger) { options ->
                with(options) {
                    if (dsn.isNotBlank()) {
                        this.dsn = dsn
                    }
                    if (release.isNotBlank()) {
                        this.release = release
                    }
                    if (environment.isNotBlank()) {
                        if (DEBUG_MODE) {
                            Log.d("OmniSDK=> $tag", "Sentry environment: $environment")
                        }
                        this.environment = environment
                    }
                    isDebug = SentryConfiguration.debug
                    // Points Sentry's on-disk event cache at the app's cache directory.
                    this.cacheDirPath = context.cacheDir.absolutePath
                    beforeSend = beforeSendCallback
                    this.beforeBreadcrumb = beforeBreadcrumbCallback
                }
            }

            // Must be set before the two calls below, because setTagData and setContextData return
            // early while the flag is false. The global tag values are converted to strings first,
            // so each one reaches Sentry as text.
            hasInitialized = true

            setTagData(SentryConfiguration.Tags.getGlobalTags().mapValues { "${it.value}" })
            setContextData(SentryConfiguration.Contexts.globalContexts)

        } catch (e: Exception) {
            if (DEBUG_MODE) {
                e.printStackTrace()
            }
        } catch (e: Error) {
            if (DEBUG_MODE) {
                e.printStackTrace()
            }
        }
    }

    /**
     * Records one breadcrumb per created activity, named by the activity's simple class name.
     * Before initialization, the guard in setBreadcrumb drops it.
     */
    override fun onCreate(activity: Activity, savedInstanceState: Bundle?) {
        if (DEBUG_MODE) {
            Log.d("OmniSDK=> $tag", "onCreate(...) called")
        }
        setBreadcrumb(listOf(
            EventBreadcrumb("Activity Created: ${activity.javaClass.simpleName}").apply {
                category = "omni.ui.ActivityCreated"
            }
        ))
    }

    override fun setUser(id: String, username: String?, extMap: Map<String, String>?) {
        if (!hasInitialized) {
            if (DEBUG_MODE) {
                Log.w("OmniSDK=> $tag", "Sentry Track Disabled")
            }
            return
        }
        if (DEBUG_MODE) {
            Log.d("OmniSDK=> $tag", "setUser: [ $id, $username, $extMap ]")
        }
        // The id is always set. The username is applied only when it is non-blank, and extMap only
        // when it has entries, so empty inputs leave those Sentry fields unset.
        val sentryUser = User().apply {
            this.id = id
            if (!username.isNullOrBlank()) {
                this.username = username
            }
            if (!extMap.isNullOrEmpty()) {
                this.data = extMap
            }
        }
        Sentry.setUser(sentryUser)
    }

    /**
     * Writes the contexts to the global scope, so they are attached to every later event until
     * they are replaced; the loop below only logs the entries.
     */
    override fun setContextData(contextMap: Map<String, Any>) {
        if (!hasInitialized) {
            if (DEBUG_MODE) {
                Log.w("OmniSDK=> $tag", "Sentry Track Disabled")
            }
            return
        }

        for ((k, v) in contextMap) {
            if (DEBUG_MODE) {
                Log.d("OmniSDK=> $tag", "configure global contextMap: [ $k = $v ]")
            }
        }

        Sentry.configureScope {
            configureScope(it, contextMap)
        }
    }

    /**
     * Writes the tags to the global scope, so they apply to every later event; each value is
     * stored as its toString form.
     */
    override fun setTagData(tagMap: Map<String, Any>) {
        if (!hasInitialized) {
            if (DEBUG_MODE) {
                Log.w("OmniSDK=> $tag", "Sentry Track Disabled")
            }
            return
        }

        for ((k, v) in tagMap) {
            if (DEBUG_MODE) {
                Log.d("OmniSDK=> $tag", "configure global tagMap: [ $k = $v ]")
            }
        }

        Sentry.configureScope {
            configureScope(it, tagMap = tagMap)
        }
    }

    /**
     * Adds the breadcrumbs to the global scope, where they accumulate and are sent with later
     * events.
     */
    override fun setBreadcrumb(breadcrumbs: List<EventBreadcrumb>) {
        if (!hasInitialized) {
            if (DEBUG_MODE) {
                Log.w("OmniSDK=> $tag", "Sentry Track Disabled")
            }
            return
        }

        for (item in breadcrumbs) {
            if (DEBUG_MODE) {
                Log.d("OmniSDK=> $tag", "configure global breadcrumbs: $item")
            }
        }

        Sentry.configureScope {
            configureScope(it, breadcrumbs = breadcrumbs)
        }
    }

    override fun trackMessage(message: String, eventLevel: EventLevel, eventData: EventData?) {
        if (!hasInitialized) {
            if (DEBUG_MODE) {
                Log.w("OmniSDK=> $tag", "Sentry Track Disabled")
            }
            return
        }

        if (DEBUG_MODE) {
            Log.d("OmniSDK=> $tag", "trackMessage : [ $message , $eventLevel , ${eventData?.description} ]")
        }

        if (eventData == null) {
            Sentry.captureMessage(message, eventLevel.toSentryLevel())
        } else {
            // withScope hands over a temporary scope, so this event data's contexts, tags,
            // breadcrumbs and attachments apply to this capture only and do not reach later
            // events.
            Sentry.withScope { scope ->
                configureScope(
                    scope = scope,
                    contextMap = eventData.contextMap,
                    tagMap = eventData.tagMap,
                    breadcrumbs = eventData.breadcrumbs,
                    attachments = eventData.attachments
                )
                Sentry.captureMessage(message, eventLevel.toSentryLevel())
            }
        }
    }

    /**
     * Follows the same flow as trackMessage but captures the throwable; without event data, only
     * the global scope applies.
     */
    override fun trackException(throwable: Throwable, eventData: EventData?) {
        if (!hasInitialized) {
            if (DEBUG_MODE) {
                Log.w("OmniSDK=> $tag", "Sentry Track Disabled")
            }
            return
        }

        if (DEBUG_MODE) {
            Log.d("OmniSDK=> $tag", "trackingException : [ ${throwable.message} , ${eventData?.description} ]")
        }

        if (eventData == null) {
            Sentry.captureException(throwable)
        } else {
            Sentry.withScope { scope ->
                configureScope(
                    scope = scope,
                    contextMap = eventData.contextMap,
                    tagMap = eventData.tagMap,
                    breadcrumbs = eventData.breadcrumbs,
                    attachments = eventData.attachments
                )
                Sentry.captureException(throwable)
            }
        }
    }

    override fun trackEvent(eventName: String, eventLevel: EventLevel, eventData: EventData?) {
        if (!hasInitialized) {
            if (DEBUG_MODE) {
                Log.w("OmniSDK=> $tag", "Sentry Track Disabled")
            }
            return
        }

        if (DEBUG_MODE) {
            Log.d("OmniSDK=> $tag", "trackEvent : [ $eventName , $eventLevel , ${eventData?.description} ]")
        }

        // Builds the event by hand, so the event name becomes its message text and the mapped
        // level is set before capture.
        val event = SentryEvent().apply {
            message = Message().apply {
                message = eventName
            }
            level = eventLevel.toSentryLevel()
        }

        if (eventData == null) {
            Sentry.captureEvent(event)
        } else {
            Sentry.withScope { scope ->
                configureScope(
                    scope = scope,
                    contextMap = eventData.contextMap,
                    tagMap = eventData.tagMap,
                    breadcrumbs = eventData.breadcrumbs,
                    attachments = eventData.attachments
                )
                Sentry.captureEvent(event)
            }
        }
    }

    /**
     * The flag is cleared before Sentry.close, so later set and track calls are ignored even if
     * closing throws. Calling initialize again can start Sentry anew.
     */
    override fun shutdown() {

        try {
            if (hasInitialized) {
                if (DEBUG_MODE) {
                    Log.w("OmniSDK=> $tag", "Sentry Track Closed")
                }
                hasInitialized = false
                Sentry.close()
            }
        } catch (e: Exception) {
            if (DEBUG_MODE) {
                e.printStackTrace()
            }
        } catch (e: Error) {
            if (DEBUG_MODE) {
                e.printStackTrace()
            }
        }
    }

    /**
     * Applies each optional part to the given scope; null or empty arguments are skipped, so
     * callers pass only the parts they have.
     */
    private fun configureScope(
        scope: Scope,
        contextMap: Map<String, Any>? = null, // key: the name of context object, value: the entity of context object
        tagMap: Map<String, Any>? = null, // key: the name of the tag, value: the content of the tag
        breadcrumbs: List<EventBreadcrumb>? = null, // account for historical incidents
        attachments: List<File>? = null // resource files related to events (such as log files, screenshots, memory dumps, etc.)
    ) {
        if (!contextMap.isNullOrEmpty()) {
            for ((k, v) in contextMap) {
                try {
                    // The smart cast in each branch lets the compiler pick the matching typed
                    // setContexts overload, and all other values go through the Any overload. The
                    // try wraps each entry separately, so one failing value does not stop the
                    // remaining entries.
                    when (v) {
                        is String -> scope.setContexts(k, v)
                        is Int -> scope.setContexts(k, v)
                        is Long -> scope.setContexts(k, v)
                        is Float -> scope.setContexts(k, v)
                        is Double -> scope.setContexts(k, v)
                        is Boolean -> scope.setContexts(k, v)
                        else -> scope.setContexts(k, v)
                    }
                } catch (e: Exception) {
                    if (DEBUG_MODE) {
                        e.printStackTrace()
                    }
                }
            }
        }
        if (!tagMap.isNullOrEmpty()) {
            for ((k, v) in tagMap) {
                // Converts tag values with toString, so any value type is accepted.
                scope.setTag(k, v.toString())
            }
        }
        if (!breadcrumbs.isNullOrEmpty()) {
            for (item in breadcrumbs) {
                // Copies each SDK breadcrumb into a new Sentry breadcrumb with its message,
                // category, mapped level and any extra data entries.
                val breadcrumb = Breadcrumb(item.message).apply {
                    category = item.category
                    level = item.level.toSentryLevel()
                }
                if (!item.extraData.isNullOrEmpty()) {
                    for ((k, v) in item.extraData!!) {
                        breadcrumb.setData(k, v)
                    }
                }
                scope.addBreadcrumb(breadcrumb)
            }
        }
        if (!attachments.isNullOrEmpty()) {
            for (item in attachments) {
                // Files that do not exist at call time are skipped without any notice outside
                // debug logging.
                if (item.exists()) {
                    if (DEBUG_MODE) {
                        Log.d("OmniSDK=> $tag", "adding the attachment file: ${item.absolutePath}")
                    }
                    scope.addAttachment(Attachment(item.absolutePath))
                }
            }
        }
    }

    /**
     * The when has only an else branch, so every function name yields false.
     */
    override fun isSupported(functionName: String): Boolean {
        return when (functionName) {
            else -> false
        }
    }
}
