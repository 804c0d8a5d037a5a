/*
 * A builder serves one request: it attaches a headless PermissionFragment that hosts both
 * activity-result launchers, then chains the steps through callbacks. Each step filters out what
 * is already granted and passes to the next step when nothing is left. The fragment's
 * onPermissions and onSettings handlers are reassigned for each step, so only one step waits on a
 * result at a time. finish removes the fragment and reports granted and denied across all three
 * sets.
 */
package com.velberia.shiyou.omnisdk.core.permission.request

import android.app.AlertDialog
import androidx.activity.result.contract.ActivityResultContracts
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentActivity
import com.velberia.shiyou.omnisdk.core.permission.PermissionHelper
import com.velberia.shiyou.omnisdk.core.permission.callback.RequestCallback
import com.velberia.shiyou.omnisdk.core.permission.entity.PermissionRationaleModel

/**
 * Runs one request in three steps: the system dialog for [apply], the settings page of each
 * [special] permission, then the app's settings page for the permanently denied [forever] ones.
 * Each step first shows its rationale, if there is one; cancelling it skips the step.
 */
class PermissionBuilder(
    private val activity: FragmentActivity,
    private val apply: MutableSet<String>,
    private val special: MutableSet<String>,
    private val forever: MutableSet<String>,
    private val applyRationale: PermissionRationaleModel?,
    private val specialRationale: PermissionRationaleModel?,
    private val guideRationale: PermissionRationaleModel?
) {
    private lateinit var callback: RequestCallback
    /**
     * Created with the builder, so its launchers are registered before it is ever attached.
     */
    private val fragment = PermissionFragment()

    fun request(callback: RequestCallback) {
        this.callback = callback
        activity.runOnUiThread {
            // commitNow attaches the fragment synchronously, since launching a launcher on a
            // fragment that isn't created yet throws.
            activity.supportFragmentManager.beginTransaction().add(fragment, TAG).commitNow()
            requestApply()
        }
    }

    private fun requestApply() {
        val pending = apply.filterNot { PermissionHelper.isGranted(activity, it) }
        if (pending.isEmpty()) return requestSpecial()
        confirm(applyRationale, ::requestSpecial) {
            // Each answer is recorded, so a later request can spot a denial the system no longer
            // asks about.
            fragment.onPermissions = { result ->
                result.forEach { (permission, granted) -> PermissionHelper.recordResult(activity, permission, granted) }
                requestSpecial()
            }
            fragment.permissionLauncher.launch(pending.toTypedArray())
        }
    }

    private fun requestSpecial() {
        val pending = special.filterNot { PermissionHelper.isGranted(activity, it) }
        if (pending.isEmpty()) return requestForever()
        confirm(specialRationale, ::requestForever) { openSettings(pending, ::requestForever) }
    }

    private fun requestForever() {
        val pending = forever.filterNot { PermissionHelper.isGranted(activity, it) }
        if (pending.isEmpty()) return finish()
        // All of them are switched on in the app's own settings page.
        confirm(guideRationale, ::finish) {
            // On return from settings, every forever permission is recorded again: a grant clears
            // its time, and a denial refreshes it, which restarts its time limit.
            openSettings(pending.take(1)) {
                forever.forEach { PermissionHelper.recordResult(activity, it, PermissionHelper.isGranted(activity, it)) }
                finish()
            }
        }
    }

    /**
     * Opens one page at a time and recurses on return. With [A, B], A's page opens, its return
     * calls openSettings([B]), B's return calls openSettings([]), and that runs then.
     */
    private fun openSettings(pending: List<String>, then: () -> Unit) {
        if (pending.isEmpty()) return then()
        fragment.onSettings = { openSettings(pending.drop(1), then) }
        fragment.settingsLauncher.launch(PermissionHelper.settingsIntent(activity, pending.first()))
    }

    /**
     * The dialog can't be dismissed, so one of the two buttons always continues the chain; with no
     * rationale the step runs at once.
     */
    private fun confirm(rationale: PermissionRationaleModel?, onCancel: () -> Unit, onOk: () -> Unit) {
        if (rationale == null) return onOk()
        AlertDialog.Builder(activity)
            .setTitle(rationale.title)
            .setMessage(rationale.rationale)
            .setCancelable(false)
            .setPositiveButton(rationale.ok) { _, _ -> onOk() }
            .setNegativeButton(rationale.cancel) { _, _ -> onCancel() }
            .show()
    }

    private fun finish() {
        // The union removes a permission that appears in more than one set. Example: all {a, b, c}
        // and granted [a, c] give allGranted false and denied [b].
        val all = apply + special + forever
        val granted = all.filter { PermissionHelper.isGranted(activity, it) }
        // commitAllowingStateLoss keeps the removal from throwing when the activity has already
        // saved its state.
        activity.supportFragmentManager.beginTransaction().remove(fragment).commitAllowingStateLoss()
        callback.onResult(granted.size == all.size, granted, (all - granted.toSet()).toList())
    }

    /**
     * Headless fragment that owns the activity-result launchers for one request.
     */
    class PermissionFragment : Fragment() {
        /**
         * The handlers are nullable; a result that arrives while none is set is dropped.
         */
        var onPermissions: ((Map<String, Boolean>) -> Unit)? = null
        var onSettings: (() -> Unit)? = null
        /**
         * Registered in a field initializer, i.e. during construction, before the fragment is
         * created, which registerForActivityResult requires.
         */
        val permissionLauncher = registerForActivityResult(ActivityResultContracts.RequestMultiplePermissions()) {
            onPermissions?.invoke(it)
        }
        val settingsLauncher = registerForActivityResult(ActivityResultContracts.StartActivityForResult()) {
            onSettings?.invoke()
        }
    }

    companion object {
        private const val TAG = "OmniPermissionFragment"
    }
}
