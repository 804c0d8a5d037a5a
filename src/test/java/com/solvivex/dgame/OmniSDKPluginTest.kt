/*
 * Robolectric tests of the bridge's account, exit and getter calls against the backend server.
 * Each test starts a fresh game activity, registers a new RecordingProxy with Init and waits 500
 * ms, then calls the bridge and waits for the named callback; tearDown takes the activity to
 * destroyed. A failure shows up as a timeout from await or as an assertion on the callback's first
 * argument.
 */
package com.solvivex.dgame

import android.content.Context
import android.net.ConnectivityManager
import com.unity3d.player.UnityPlayerActivity
import com.velberia.shiyou.omnisdk.core.channel.ChannelManager
import com.velberia.shiyou.omnisdk.core.config.OmniResponseCode
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(application = BackendGameApplication::class)
class OmniSDKPluginTest {

    private val plugin = OmniSDKPlugin.getInstance()
    private val proxy = RecordingProxy()
    private lateinit var game: ActivityController<UnityPlayerActivity>

    @Before
    fun setUp() {
        game = startGame()
        plugin.Init(proxy, true)
        // The SDK drops a second tap within 500 ms; a player's taps in different tests are further apart.
        Thread.sleep(500)
    }

    @After
    fun tearDown() {
        game.pause().stop().destroy()
    }

    private fun login(): String {
        plugin.Login()
        // The first argument of OnLoginSuccess is the user JSON string.
        return proxy.await("OnLoginSuccess")[0] as String
    }

    @Test
    fun loginAnswersTheBackendUserInfo() {
        val user = JSONObject(login())
        assertTrue(user.getString("uid").isNotEmpty())
        assertTrue(user.getString("token").isNotEmpty())
        assertEquals(user.toString(), JSONObject(plugin.GetUserInfo()).toString())
    }

    @Test
    fun loginWithoutNetworkFailsWithTheNetworkCode() {
        val connectivity = RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        // A null active network makes the device look offline, so login is expected to report
        // networkError as its SDK code.
        shadowOf(connectivity).setActiveNetworkInfo(null)
        plugin.Login()
        assertEquals(OmniResponseCode.networkError.first, proxy.await("OnLoginFailed")[0])
    }

    @Test
    fun bindInChannelAccountModeIsNotSupported() {
        login()
        // Waits out the 500 ms tap window after Login so BindAccount is not dropped.
        Thread.sleep(500)
        plugin.BindAccount()
        assertEquals(OmniResponseCode.methodNoSupport.first, proxy.await("OnBindFailed")[0])
    }

    @Test
    fun logoutReachesOnLogoutSuccess() {
        login()
        plugin.Logout()
        proxy.await("OnLogoutSuccess")
    }

    @Test
    fun exitWithCustomExitUiAsksTheGameToShowIt() {
        // The uc channel ends the game itself; without a channel the game's own exit UI is asked for.
        val field = ChannelManager::class.java.getDeclaredField("channel").apply { isAccessible = true }
        val channel = field.get(ChannelManager.instance)
        field.set(ChannelManager.instance, null)
        try {
            plugin.ExitApp()
            proxy.await("ShowExitUI")
        } finally {
            field.set(ChannelManager.instance, channel)
        }
    }

    @Test
    fun gettersAnswerTheConfiguredChannel() {
        // The expected id and names are those of the configured uc channel.
        assertEquals("9", plugin.GetChannelId())
        assertEquals("uc", plugin.GetChannelName())
        assertEquals("uc", plugin.GetCpsName())
    }
}
