/*
 * Exercises SdkProject the way the game uses it. startGame brings up a UnityPlayerActivity.
 * OmniSDKPlugin.Init gives the SDK a RecordingProxy, whose calls list records what the game is
 * told, and BackendGameApplication.backend records pay notices and sentry envelopes. A Probe on
 * OmniBus collects pay and account failures and channel_account_switch session ids, while
 * UCGameSdk.defaultSdk() exposes roleData and switchAnswers. withChannel swaps ChannelManager's
 * channel for one block, so jobs can run with no channel or with a RecordingChannel. Tests cover
 * paying, switching and logging out, permissions, game events, sentry reporting, invokeMethod, and
 * events after the game activity is destroyed.
 */
package com.velberia.shiyou.omnisdk.project

import android.Manifest.permission.CAMERA
import android.Manifest.permission.RECORD_AUDIO
import android.content.pm.PackageManager.PERMISSION_DENIED
import android.content.pm.PackageManager.PERMISSION_GRANTED
import android.app.Activity
import android.os.Looper
import androidx.work.OneTimeWorkRequest
import androidx.work.WorkInfo
import androidx.work.WorkManager
import androidx.work.impl.WorkManagerImpl
import cn.uc.gamesdk.UCGameSdk
import com.solvivex.dgame.BackendGameApplication
import com.solvivex.dgame.OmniSDKPlugin
import com.solvivex.dgame.RecordingProxy
import com.solvivex.dgame.awaitThat
import com.solvivex.dgame.startGame
import com.unity3d.player.UnityPlayerActivity
import com.velberia.shiyou.omnisdk.core.bus.OmniBus
import com.velberia.shiyou.omnisdk.core.bus.entity.AccountResult
import com.velberia.shiyou.omnisdk.core.bus.entity.PayResult
import com.velberia.shiyou.omnisdk.core.bus.entity.getPermissionResultJson
import com.velberia.shiyou.omnisdk.core.bus.entity.postInitSuccess
import com.velberia.shiyou.omnisdk.core.bus.entity.postPayProjectFailure
import com.velberia.shiyou.omnisdk.core.bus.inline.EventManager
import com.velberia.shiyou.omnisdk.core.callback.inner.ResponseCallback
import com.velberia.shiyou.omnisdk.core.channel.Channel
import com.velberia.shiyou.omnisdk.core.channel.ChannelManager
import com.velberia.shiyou.omnisdk.core.config.ChannelFunctionName
import com.velberia.shiyou.omnisdk.core.config.OmniResponseCode
import com.velberia.shiyou.omnisdk.core.db.orderTradeDao
import com.velberia.shiyou.omnisdk.core.entity.Order
import com.velberia.shiyou.omnisdk.core.entity.OrderStatus
import com.velberia.shiyou.omnisdk.core.entity.OrderTrade
import com.velberia.shiyou.omnisdk.core.entity.PayInfo
import com.velberia.shiyou.omnisdk.core.entity.Product
import com.velberia.shiyou.omnisdk.core.entity.RoleInfo
import com.velberia.shiyou.omnisdk.core.interfaces.IErrorTrack
import com.velberia.shiyou.omnisdk.core.permission.PermissionStatus
import com.velberia.shiyou.omnisdk.core.plugin.PluginManager
import com.velberia.shiyou.omnisdk.core.utils.SentryTrack
import com.velberia.shiyou.omnisdk.plugin.account.view.OmniAccountMainActivity
import com.velberia.shiyou.omnisdk.project.callback.InitNotifier
import com.velberia.shiyou.omnisdk.project.ui.FragmentContainerActivity
import com.velberia.shiyou.omnisdk.project.worker.PayTradeWorker
import java.util.concurrent.CopyOnWriteArrayList
import kotlinx.coroutines.runBlocking
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.annotation.Config

/** SdkProject's jobs as the game calls them, with the shipped (uc) config and the backend stand-in. */
@RunWith(RobolectricTestRunner::class)
@Config(application = BackendGameApplication::class)
class SdkProjectJobsTest {

    /** Hears what the SDK posts towards the game (pay and account results) and UC's switch request. */
    class Probe {
        val pay = CopyOnWriteArrayList<PayResult>()
        val account = CopyOnWriteArrayList<AccountResult>()
        val switchSid = CopyOnWriteArrayList<String>()
    }

    /** A channel that pays alone and only records the game events and payments it hears. */
    class RecordingChannel : Channel() {
        val heard = CopyOnWriteArrayList<String>()
        /**
         * Only SINGLETON_PAY is reported as supported, the case in which the pay test expects
         * SdkProject to call pay here.
         */
        override fun isSupported(functionName: String) = functionName == ChannelFunctionName.SINGLETON_PAY.name
        /**
         * Records whether pay ran on the main looper; the test expects exactly "pay on main:
         * true".
         */
        override fun pay(activity: Activity, product: Product, order: Order) { heard += "pay on main: ${Looper.myLooper() == Looper.getMainLooper()}" }
        override fun onMissionBegin(roleInfo: RoleInfo, missionId: String, missionName: String, doMissionTimes: Int, roleCurrentPower: Int, customParams: String) { heard += "missionBegin" }
        override fun onVirtualCurrencyPurchase(roleInfo: RoleInfo, amount: Int, virtualCurrencyType: String, virtualCurrencyTotal: Int, gameTradeNo: String) { heard += "purchase" }
        override fun onEvent(roleInfo: RoleInfo, eventId: String, eventDesc: String, eventVal: Int, eventBody: String) { heard += "event" }
        override fun onPayFinish(payInfo: PayInfo) { heard += "payFinish" }
        override fun dataConsumeEvent(roleInfo: RoleInfo, consumeNum: Int) { heard += "consume" }
        /**
         * Records key=value, so addCommonAttribute("server", "s1") shows up as server=s1.
         */
        override fun addCommonAttribute(key: String, value: String) { heard += "$key=$value" }
    }

    private val project = SdkProject.instance
    private val plugin = OmniSDKPlugin.getInstance()
    private val proxy = RecordingProxy()
    private val probe = Probe()
    private val backend get() = BackendGameApplication.backend
    private val uc get() = UCGameSdk.defaultSdk()
    private lateinit var game: ActivityController<UnityPlayerActivity>
    private val activity get() = game.get()

    @Before
    fun setUp() {
        // The SDK initialises WorkManager with this test's application: drop the one an earlier test in this JVM made.
        WorkManagerImpl::class.java.getDeclaredField("sDefaultInstance").apply { isAccessible = true }.set(null, null)
        game = startGame()
        plugin.Init(proxy, true)
        // Handlers are added once per JVM; each casts the receiver to Probe and appends the data
        // to the matching list.
        if (EventManager.getEventList(Probe::class.java.name).isEmpty()) {
            EventManager.add(Probe::class.java.name, "api_pay_failure", PayResult::class.java.name) { p, r -> (p as Probe).pay += r as PayResult }
            EventManager.add(Probe::class.java.name, "api_account_failure", AccountResult::class.java.name) { p, r -> (p as Probe).account += r as AccountResult }
            EventManager.add(Probe::class.java.name, "channel_account_switch", String::class.java.name) { p, sid -> (p as Probe).switchSid += sid as String }
        }
        OmniBus.register(probe)
        // The SDK drops a second tap within 500 ms; a player's taps in different tests are further apart.
        Thread.sleep(500)
    }

    @After
    fun tearDown() {
        OmniBus.unregister(probe)
        // Some tests destroy the game themselves, so it is torn down only if it is still alive.
        if (!activity.isDestroyed) game.pause().stop().destroy()
    }

    /**
     * Counts OnLoginSuccess calls before Login and waits for one more. It then pauses 500 ms so
     * that the next tap falls outside the SDK's window, and returns the uid from GetUserInfo's
     * JSON.
     */
    private fun login(): String {
        val logins = proxy.calls.count { it.first == "OnLoginSuccess" }
        plugin.Login()
        awaitThat { proxy.calls.count { it.first == "OnLoginSuccess" } > logins }
        Thread.sleep(500)
        return JSONObject(plugin.GetUserInfo()).getString("uid")
    }

    /**
     * Puts channel, which may be null, into ChannelManager's private channel field for the
     * duration of block; finally puts the shipped channel back even if block throws.
     */
    private fun <T> withChannel(channel: Channel?, block: () -> T): T {
        val field = ChannelManager::class.java.getDeclaredField("channel").apply { isAccessible = true }
        val shipped = field.get(ChannelManager.instance)
        field.set(ChannelManager.instance, channel)
        try {
            return block()
        } finally {
            field.set(ChannelManager.instance, shipped)
        }
    }

    /**
     * Counts pay notices in which any value equals the trade number.
     */
    private fun noticed(tradeNo: String) = backend.payNotices.count { tradeNo in it.values }

    @Test
    fun payThroughUcEndsUnknownAndTheStoredTradeIsNoticed() {
        login()
        // The fifth argument is the game trade number, which comes back as gameTradeNo on the
        // result.
        project.pay(activity, Product("gem_1", "Gems", 6.0, "CNY", "G-100"))
        awaitThat { probe.pay.isNotEmpty() }
        val result = probe.pay.single()
        assertEquals(OmniResponseCode.payUnKnown.first, result.sdkCodeMsg.first)
        assertEquals("G-100", result.order?.gameTradeNo)
        val tradeNo = result.order!!.orderId

        // The trade stored at order creation is noticed to the backend, which answers unpaid and keeps it.
        project.restoreNotify(activity)
        awaitThat { noticed(tradeNo) > 0 }
        val before = noticed(tradeNo)
        // A single PayTradeWorker run must send at least one more notice for this trade.
        val work = OneTimeWorkRequest.from(PayTradeWorker::class.java)
        WorkManager.getInstance(activity).enqueue(work)
        awaitThat { WorkManager.getInstance(activity).getWorkInfoById(work.id).get()?.state == WorkInfo.State.SUCCEEDED }
        assertTrue(noticed(tradeNo) > before)
    }

    @Test
    fun payWithoutChannelTakesTheSdkPathWhichHasNoPayPlugin() {
        login()
        // With no channel, pay takes the SDK's own path and is expected to fail with payNoPlugin.
        withChannel(null) {
            project.pay(activity, Product("gem_1", "Gems", 6.0, "CNY", "G-101"))
            awaitThat { probe.pay.isNotEmpty() }
        }
        assertEquals(OmniResponseCode.payNoPlugin.first, probe.pay.single().sdkCodeMsg.first)
    }

    @Test
    fun aChannelThatPaysAloneIsAskedOnTheMainThread() {
        login()
        val channel = RecordingChannel()
        withChannel(channel) {
            project.pay(activity, Product("gem_1", "Gems", 6.0, "CNY", "G-102"))
            awaitThat { channel.heard.isNotEmpty() }
        }
        assertEquals(listOf("pay on main: true"), channel.heard)
    }

    @Test
    fun switchIsRefusedAndUcSwitchRequestLogsTheNewSessionInAndAnswersUc() {
        val uid = login()
        // switchAccount must be answered with methodNoSupport on a SWITCH result.
        project.switchAccount(activity, emptyMap())
        awaitThat { probe.account.isNotEmpty() }
        assertEquals(AccountResult.Type.SWITCH, probe.account[0].type)
        assertEquals(OmniResponseCode.methodNoSupport.first, probe.account[0].sdkResult.first)

        // The player switches in UC's own window: the new session is logged in, the game told and UC answered.
        val logins = proxy.calls.count { it.first == "OnLoginSuccess" }
        val answers = uc.switchAnswers.size
        uc.requestAccountSwitch()
        awaitThat { uc.switchAnswers.size > answers && proxy.calls.count { it.first == "OnLoginSuccess" } > logins }
        // The new uid is read from the single String argument of the latest OnLoginSuccess call.
        val switched = JSONObject(proxy.calls.last { it.first == "OnLoginSuccess" }.second.single() as String).getString("uid")
        assertNotEquals(uid, switched)
        assertEquals(switched, JSONObject(plugin.GetUserInfo()).getString("uid"))
        // Exactly one new answer is expected; its sid must match the id sent on the bus, and its
        // account_id must match the new uid.
        val answer = uc.switchAnswers.drop(answers).single()
        assertEquals(probe.switchSid.single(), answer["sid"])
        assertEquals(switched, answer["account_id"])
        assertEquals(true, answer["success"])
    }

    @Test
    fun permissionRequestFromTheGameActivityRunsInTheSdkContainerAndAnswersThePlayersChoice() {
        val answers = CopyOnWriteArrayList<String>()
        project.registerPermissionsCallback { answers += it }
        // Malformed JSON is answered at once with a not-granted result and empty lists.
        project.requestPermissions(activity, "{not json")
        assertEquals(listOf(getPermissionResultJson(false, listOf(), listOf())), answers)

        // A group of two permissions with showDialog false starts FragmentContainerActivity, which
        // is built here from the started intent.
        project.requestPermissions(activity, """{"showDialog":false,"timeLimit":-1,"permissions":[{"group":["$CAMERA","$RECORD_AUDIO"]}]}""")
        val container = Robolectric.buildActivity(FragmentContainerActivity::class.java, shadowOf(activity).nextStartedActivity).setup().get()
        val asked = shadowOf(container).lastRequestedPermission
        assertEquals(listOf(CAMERA, RECORD_AUDIO), asked.requestedPermissions.toList())
        // The player allows the camera and refuses the microphone.
        shadowOf(container.application).grantPermissions(CAMERA)
        // The shadow grant lets the later status check see CAMERA; the result array gives the
        // player's choice for both permissions, in order.
        container.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, intArrayOf(PERMISSION_GRANTED, PERMISSION_DENIED))
        awaitThat { answers.size == 2 }
        // The answer lists CAMERA as granted and RECORD_AUDIO as denied, with allGranted false,
        // and the container must be finishing.
        assertEquals("""{"allGranted":false,"grantedList":["$CAMERA"],"deniedList":["$RECORD_AUDIO"]}""", answers[1])
        assertTrue(container.isFinishing)
        assertEquals(PermissionStatus.GRANTED, project.getPermissionGrantedStatus(activity, CAMERA))
    }

    @Test
    fun gameEventsReachUcRoleDataAndTheRestReachReportingAndTheChannel() {
        val role = RoleInfo(roleId = "r-7", roleName = "Hero", roleLevel = "3", zoneId = "z-1")
        val before = uc.roleData.size
        project.onCreateRole(role)
        project.onEnterGame(role)
        project.onRoleLevelUp(role.copy(roleLevel = "4"))
        // Each of the three role calls adds one roleData entry, with the level strings turned into
        // longs: 3, 3, 4.
        assertEquals(listOf(3L, 3L, 4L), uc.roleData.drop(before).map { it["roleLevel"] })
        assertTrue(uc.roleData.drop(before).all { it["roleId"] == "r-7" })

        // The reporting runs first in the same try, so the channel hears only what reporting took without error.
        val channel = RecordingChannel()
        withChannel(channel) {
            project.onMissionBegin(role, "m-1", "First", 1, 100, "{}")
            project.onVirtualCurrencyPurchase(role, 60, "gem", 60, "G-1")
            project.onEvent(role, "e-1", "opened bag", 1, "{}")
            project.onPayFinish(PayInfo("OT-1", "G-1", 6.0))
            project.dataConsumeEvent(role, 5)
            project.addCommonAttribute("server", "s1")
        }
        // All six calls reach the channel, in the order they were made.
        assertEquals(listOf("missionBegin", "purchase", "event", "payFinish", "consume", "server=s1"), channel.heard)
    }

    @Test
    fun backendDataSwitchTurnsSentryOnAndTrackedExceptionsReachTheBackend() {
        // Waits until the sentry DSN that the backend hands out has been cached.
        awaitThat { SentryTrack.CachedConfig.sentryDsn == backend.sentryDsn }
        val tracker = PluginManager.instance.getPlugin("sentry") as IErrorTrack
        // The switch is cached just before the plugin starts: until it has, a tracked exception is dropped.
        var polls = 0
        awaitThat {
            // Tracks the exception on the first poll and on every 50th after it, until the backend
            // holds an envelope that contains the message.
            if (polls++ % 50 == 0) tracker.trackException(IllegalStateException("jobs-test-failure"), null)
            backend.sentryEnvelopes.any { "jobs-test-failure" in it }
        }
    }

    @Test
    fun invokeMethodReachesTheAccountPluginAndWhatUcLacksAnswersAsCoded() {
        val uid = login()
        // setUserInfo and openAccountCenter are supported, and showScoreDialog is not.
        assertTrue(project.isMethodSupported("setUserInfo"))
        assertTrue(project.isMethodSupported("openAccountCenter"))
        assertFalse(project.isMethodSupported("showScoreDialog"))

        // The live uc channel answers UC's switch request for the game
        val ucAnswers = uc.switchAnswers.size
        // setUserInfo with the current uid must answer the sdk with that uid as account_id.
        project.invokeMethod("setUserInfo", uid)
        awaitThat { uc.switchAnswers.size > ucAnswers }
        assertEquals(uid, uc.switchAnswers.last()["account_id"])

        project.invokeMethod("openAccountCenter", activity)
        // openAccountCenter must start OmniAccountMainActivity from the game activity.
        assertEquals(OmniAccountMainActivity::class.java.name, shadowOf(activity).nextStartedActivity.component?.className)
        val answers = CopyOnWriteArrayList<Any>()
        val callback = object : ResponseCallback {
            override fun onSuccess() { answers += "success" }
            override fun onFailure(result: Pair<Int, String>) { answers += result }
        }
        project.invokeMethod("cancelAccount", activity, callback)
        awaitThat { answers.size == 1 }
        project.invokeMethod("cancelAccountClose", activity, callback)
        awaitThat { answers.size == 2 }

        // No ad is ready; showScoreDialog, being unsupported, answers methodNoSupport through
        // onFailure.
        assertFalse(project.isRewardReady() || project.isInterstitialReady() || project.isBannerReady())
        project.showScoreDialog(activity, callback)
        // The two account calls succeed before the unsupported one is refused.
        assertEquals(listOf("success", "success", OmniResponseCode.methodNoSupport), answers)
    }

    @Test
    fun resumeNoticesStoredTradesAndAfterDestroyEventsReachNobody() {
        // A DELIVERED trade written straight into the dao must be noticed once the game resumes.
        runBlocking { activity.orderTradeDao().insert(OrderTrade("OT-resume", """{"product_id":"gem_1"}""", OrderStatus.DELIVERED.name)) }
        game.pause().resume()
        awaitThat { noticed("OT-resume") > 0 }

        var initHeard = false
        // The current notifier is kept and restored in finally, so later tests still have it.
        val notifier = project.initNotifier
        project.setInitNotifier(object : InitNotifier {
            override fun onSuccess() { initHeard = true }
            override fun onFailure(message: String) { initHeard = true }
        })
        try {
            // After destroy, an init success and a pay failure are posted; the sleeps and the
            // looper idle give any delivery time to land before the checks that nothing arrived.
            game.pause().stop().destroy()
            Thread.sleep(200)
            postInitSuccess(OmniBus)
            postPayProjectFailure(OmniBus, OmniResponseCode.payUnKnown, OmniResponseCode.payUnKnown, null)
            Thread.sleep(500)
            shadowOf(Looper.getMainLooper()).idle()
        } finally {
            notifier?.let { project.setInitNotifier(it) }
        }
        assertTrue(probe.pay.isEmpty())
        assertFalse(initHeard)
    }

    @Test
    fun ucLogoutTheGameDidNotAskForReachesTheGameOnceAsLogout() {
        login()
        // The player logs out in UC's own account window.
        uc.logout(activity, null)
        // A logout started on the sdk side reaches the game as OnLogoutSuccess and leaves
        // GetUserInfo returning an empty string.
        awaitThat { proxy.calls.any { it.first == "OnLogoutSuccess" } }
        assertEquals("", plugin.GetUserInfo())

        // A logout the game asks for is still answered once.
        login()
        plugin.Logout()
        awaitThat { proxy.calls.count { it.first == "OnLogoutSuccess" } == 2 }
        // The pause and the idle let any duplicate logout callback land before the count is
        // checked to be exactly 2, with no forced logout sent.
        Thread.sleep(1000)
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(2, proxy.calls.count { it.first == "OnLogoutSuccess" })
        assertTrue(proxy.calls.none { it.first == "OnForceLogout" })
    }
}
