package com.solvivex.dgame.example

import android.os.Process
import com.solvivex.dgame.BackendGameApplication
import com.solvivex.dgame.OmniSDKPlugin
import com.solvivex.dgame.RecordingProxy
import com.solvivex.dgame.awaitThat
import com.solvivex.dgame.startGame
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowProcess

/**
 * Does what the Unity side of the game does: the app starts with the Unity player activity (and
 * the backend stand-in behind the SDK), then the C# code calls the bridge and hears its callbacks.
 * Run: mvn -B -o test -Dtest=BridgeExample
 */
@RunWith(RobolectricTestRunner::class)
@Config(application = BackendGameApplication::class)
class BridgeExample {

    @Test
    fun run() {
        startGame()
        val proxy = RecordingProxy()
        val plugin = OmniSDKPlugin.getInstance()
        plugin.Init(proxy, false)

        plugin.Login()
        proxy.await("OnLoginSuccess")
        println("GetUserInfo -> ${plugin.GetUserInfo()}")
        println("GetChannelId -> ${plugin.GetChannelId()}")
        println("GetChannelName -> ${plugin.GetChannelName()}")
        println("GetCpsName -> ${plugin.GetCpsName()}")

        Thread.sleep(500) // a player's next tap; the SDK drops taps under 500 ms apart
        plugin.BindAccount()
        proxy.await("OnBindFailed")

        plugin.Logout()
        proxy.await("OnLogoutSuccess")

        // With the uc channel the channel's exit ends the game (the bridge kills the process).
        plugin.ExitApp()
        awaitThat { ShadowProcess.wasKilled(Process.myPid()) }
        println("ExitApp -> the bridge ended the process")
    }
}
