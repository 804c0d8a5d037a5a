/*
 * Test scaffolding for driving the game's Unity bridge under Robolectric. BackendGameApplication
 * starts the backend server once and points the SDK at it before the application's own setup,
 * RecordingProxy collects bridge callbacks, startGame brings the Unity activity up through privacy
 * consent and channel initialisation, and awaitThat polls a condition while draining the main
 * looper. Tests call startGame first, then the bridge, then wait for callbacks by name.
 */
package com.solvivex.dgame

import android.content.Context
import android.os.Looper
import android.view.View
import androidx.work.impl.WorkManagerImpl
import backend.BackendServer
import com.unity3d.player.UnityPlayerActivity
import com.velberia.shiyou.omnisdk.project.R
import com.velberia.shiyou.omnisdk.project.SdkProject
import com.velberia.shiyou.omnisdk.project.callback.InitNotifier
import java.util.concurrent.CopyOnWriteArrayList
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowDialog

/** The game's application, pointed at the backend stand-in before the SDK reads its config. */
class BackendGameApplication : GameApplication() {
    override fun attachBaseContext(base: Context) {
        // The lazy backend is started on first access here and reused afterwards through the same
        // companion.
        backend.pointSdkAt(base)
        super.attachBaseContext(base)
    }

    companion object {
        val backend by lazy { BackendServer.start() }
    }
}

/** The Unity side's callback object: prints and keeps every callback with its arguments. */
class RecordingProxy : IOmniSDKPluginCallback {
    /**
     * CopyOnWriteArrayList lets callbacks be appended from any thread while await iterates it;
     * each entry is the callback name with its arguments in order.
     */
    val calls = CopyOnWriteArrayList<Pair<String, List<Any?>>>()

    private fun record(name: String, vararg args: Any?) {
        println("callback $name${args.toList()}")
        calls += name to args.toList()
    }

    fun await(name: String): List<Any?> {
        awaitThat { calls.any { it.first == name } }
        // Returns the arguments of the first matching call, so a later callback of the same name
        // in one test is not seen.
        return calls.first { it.first == name }.second
    }

    override fun OnLoginSuccess(json: String?) = record("OnLoginSuccess", json)
    override fun OnBindSuccess(json: String?) = record("OnBindSuccess", json)
    override fun OnLogoutSuccess() = record("OnLogoutSuccess")
    override fun OnLoginFailed(code_sdk: Int?, msg_sdk: String?, code_channel: Int?, msg_channel: String?) = record("OnLoginFailed", code_sdk, msg_sdk, code_channel, msg_channel)
    override fun OnBindFailed(code_sdk: Int?, msg_sdk: String?, code_channel: Int?, msg_channel: String?) = record("OnBindFailed", code_sdk, msg_sdk, code_channel, msg_channel)
    override fun OnLogoutFailed(code_sdk: Int?, msg_sdk: String?) = record("OnLogoutFailed", code_sdk, msg_sdk)
    override fun OnLoginCancelled() = record("OnLoginCancelled")
    override fun OnBindCancelled() = record("OnBindCancelled")
    override fun ShowExitUI() = record("ShowExitUI")
    override fun OnForceLogout() = record("OnForceLogout")
}

/**
 * Launches the Unity player activity, agrees to the privacy text like a player and waits until
 * the channel's init has reached the SDK.
 */
fun startGame(): ActivityController<UnityPlayerActivity> {
    var initialized = false
    SdkProject.instance.setInitNotifier(object : InitNotifier {
        override fun onSuccess() { initialized = true }
        // An init failure throws AssertionError from the notifier instead of setting the flag.
        override fun onFailure(message: String) = throw AssertionError("init failed: $message")
    })
    // The SDK initialises WorkManager on each game-activity create; it outlives each test's app.
    WorkManagerImpl.setDelegate(null)
    // setup() drives the activity through create, start, resume and visible, which runs the SDK's
    // startup and may show the privacy dialog.
    val controller = Robolectric.buildActivity(UnityPlayerActivity::class.java).setup()
    // Agree is clicked only when a dialog is showing; if none appears, initialisation is awaited
    // directly.
    ShadowDialog.getLatestDialog()?.takeIf { it.isShowing }?.findViewById<View>(R.id.bt_agree)?.performClick()
    awaitThat { initialized }
    return controller
}

fun awaitThat(condition: () -> Boolean) {
    // Ten-second limit; each round idles the main looper so posted callbacks run, then sleeps 20
    // ms to let background work progress.
    val end = System.currentTimeMillis() + 10_000
    while (!condition() && System.currentTimeMillis() < end) {
        shadowOf(Looper.getMainLooper()).idle()
        Thread.sleep(20)
    }
    // The condition is checked once more after the deadline, so a success at the last moment still
    // passes.
    if (!condition()) throw AssertionError("timed out")
}
