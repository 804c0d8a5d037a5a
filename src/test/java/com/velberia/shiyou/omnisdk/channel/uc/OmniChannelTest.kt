/*
 * Drives the uc OmniChannel under Robolectric against UCGameSdk.defaultSdk() and watches what the
 * channel posts on the bus through a Probe. setUp runs InitManager so that ChannelManager holds
 * the channel, then registers the probe for four events. It waits until every flow has a
 * subscriber and clears seen, and only then calls onCreate, so the events onCreate posts are
 * caught. Tests wait on seen through awaitEvent, or read what the sdk recorded in roleData and
 * switchAnswers. tearDown destroys the channel and unregisters the probe.
 */
package com.velberia.shiyou.omnisdk.channel.uc

import android.app.Activity
import android.app.Application
import cn.uc.gamesdk.UCGameSdk
import com.solvivex.dgame.awaitThat
import com.velberia.shiyou.omnisdk.core.bus.entity.AccountResult
import com.velberia.shiyou.omnisdk.core.bus.entity.PayResult
import com.velberia.shiyou.omnisdk.core.bus.inline.EventManager
import com.velberia.shiyou.omnisdk.core.callback.inner.ExitCallback
import com.velberia.shiyou.omnisdk.core.channel.ChannelManager
import com.velberia.shiyou.omnisdk.core.config.OmniResponseCode
import com.velberia.shiyou.omnisdk.core.entity.Order
import com.velberia.shiyou.omnisdk.core.entity.Product
import com.velberia.shiyou.omnisdk.core.entity.RoleInfo
import com.velberia.shiyou.omnisdk.core.manager.InitManager
import java.util.concurrent.CopyOnWriteArrayList
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class OmniChannelTest {

    /** Listens on the bus for what the channel posts. */
    class Probe

    private val probe = Probe()
    private val sdk get() = UCGameSdk.defaultSdk()
    private lateinit var activity: Activity
    private lateinit var channel: OmniChannel

    @Before
    fun setUp() {
        runBlocking { InitManager.instance.init(RuntimeEnvironment.getApplication()) }
        channel = ChannelManager.instance.channel as OmniChannel
        activity = Robolectric.buildActivity(Activity::class.java).setup().get()
        // Handlers stay in EventManager across tests, so they are added only while none exist for
        // the Probe class name; each one appends the event name and its data to the shared seen
        // list.
        if (EventManager.getEventList(Probe::class.java.name).isEmpty()) {
            listOf("project_init_success", "channel_account_success", "channel_account_switch", "project_pay_failure").forEach { event ->
                EventManager.add(Probe::class.java.name, event, "java.lang.Object") { _, data -> seen += event to data }
            }
        }
        EventManager.getEventList(Probe::class.java.name).forEach { it.register(probe) }
        // The wait makes sure each event flow has a live subscriber before onCreate can post
        // anything.
        awaitThat { EventManager.getEventList(probe).all { it.flow.flow.subscriptionCount.value > 0 } }
        // seen sits in the companion and keeps entries from earlier tests, so it is emptied before
        // onCreate posts.
        seen.clear()
        channel.onCreate(activity, null)
    }

    @After
    fun tearDown() {
        channel.onDestroy(activity)
        EventManager.getEventList(probe).forEach { it.unregister() }
    }

    /**
     * Polls until an entry with this event name exists, then returns the data of the first such
     * entry cast to T; a wrong T fails with a cast error.
     */
    private inline fun <reified T> awaitEvent(event: String): T {
        awaitThat { seen.any { it.first == event } }
        return seen.first { it.first == event }.second as T
    }

    @Test
    fun onCreateInitsUcSdkAndInitSuccessReachesBus() {
        awaitEvent<Any>("project_init_success")
    }

    @Test
    fun loginPostsChannelSuccessWithSessionAsAuthToken() {
        channel.login(activity, emptyMap())
        val result = awaitEvent<AccountResult>("channel_account_success")
        assertEquals(AccountResult.Type.LOGIN, result.type)
        assertTrue(result.channelLoginData["auth_token"].toString().startsWith("uc-sid-"))
    }

    @Test
    fun payEndsAsPayUnknownCarryingTheOrder() {
        // The third argument is a JSON string that carries channelUid and nonceStr.
        val order = Order("o-1", "g-1", """{"channelUid":"uc__42","nonceStr":"n-1"}""")
        channel.pay(activity, Product().apply { payAmount = 6.0 }, order)
        val result = awaitEvent<PayResult>("project_pay_failure")
        assertEquals(OmniResponseCode.payUnKnown.first, result.sdkCodeMsg.first)
        assertEquals("o-1", result.order?.orderId)
    }

    @Test
    fun onExitAnswersTrue() {
        var answer: Boolean? = null
        channel.onExit(activity, object : ExitCallback {
            override fun onExit(channelExit: Boolean) { answer = channelExit }
        })
        awaitThat { answer == true }
    }

    @Test
    fun roleDataReachesSubmitRoleDataWithLevelConverted() {
        awaitEvent<Any>("project_init_success")
        // The level string "12" must arrive as 12L, and the non-numeric roleCreateTime "x" as 0L
        // under roleCTime.
        channel.onRoleLevelUp(RoleInfo().apply { roleId = "r-1"; roleLevel = "12"; roleCreateTime = "x" })
        val params = sdk.roleData.last()
        assertEquals("r-1", params["roleId"])
        assertEquals(12L, params["roleLevel"])
        assertEquals(0L, params["roleCTime"])
    }

    @Test
    fun setUserInfoAnswersSwitchRequestWithStoredSession() {
        awaitEvent<Any>("project_init_success")
        // The sdk's own switch request comes back through the bus as channel_account_switch,
        // carrying the session id that is kept as sid.
        sdk.requestAccountSwitch()
        val sid = awaitEvent<String>("channel_account_switch")
        channel.setUserInfo("uc__42")
        // setUserInfo("uc__42") must answer that sid with account_id "42", the part after the uc__
        // prefix, and with success true.
        awaitThat { sdk.switchAnswers.lastOrNull()?.get("sid") == sid }
        assertEquals("42", sdk.switchAnswers.last()["account_id"])
        assertEquals(true, sdk.switchAnswers.last()["success"])
    }

    companion object {
        /** Events the probe received (the handlers are added once, so this outlives a test). */
        val seen = CopyOnWriteArrayList<Pair<String, Any>>()
    }
}
