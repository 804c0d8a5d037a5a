package com.velberia.shiyou.omnisdk.core.manager

import android.app.Activity
import android.content.Intent
import android.os.Handler
import android.os.Looper
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentActivity
import com.google.gson.Gson
import com.velberia.shiyou.omnisdk.core.bus.OmniBus
import com.velberia.shiyou.omnisdk.core.bus.inline.EventManager
import com.velberia.shiyou.omnisdk.core.permission.PermissionHelper
import com.velberia.shiyou.omnisdk.core.permission.PermissionMediator
import com.velberia.shiyou.omnisdk.core.permission.PermissionStatus
import com.velberia.shiyou.omnisdk.core.permission.callback.RequestCallback
import com.velberia.shiyou.omnisdk.core.permission.entity.PermissionModel
import com.velberia.shiyou.omnisdk.core.permission.entity.PermissionRequestModel

/**
 * Sorts a request into permissions to ask for and permanently denied ones, lets PermissionMediator
 * run it, and answers the callback through the bus event "internal_permission_result".
 */
object PermissionManager {

    private const val EVENT = "internal_permission_result"

    private const val CONTAINER_ACTIVITY = "com.velberia.shiyou.omnisdk.project.ui.FragmentContainerActivity"

    private var callback: RequestCallback? = null

    /** The request handed a plain activity, until the container activity runs it. */
    private var pending: PermissionRequestModel? = null

    private class Result(val allGranted: Boolean, val grantedList: List<String>, val deniedList: List<String>)

    fun requestPermissions(activity: Activity, model: PermissionRequestModel, callback: RequestCallback) {
        // Registered once and kept: the event is sticky, so a new registration would replay the last result.
        if (!EventManager.isRegistered(this)) OmniBus.register(this)
        this.callback = callback
        if (activity !is FragmentActivity) {
            // A plain activity (the Unity player's) hosts no fragments: the SDK's container activity runs the request.
            pending = model
            activity.startActivity(Intent().setClassName(activity, CONTAINER_ACTIVITY)
                .putExtra("fragmentClassName", RequestFragment::class.java.name))
            return
        }
        val apply = linkedMapOf<String, PermissionModel>()
        val forever = linkedMapOf<String, PermissionModel>()
        // Permanently denied within timeLimit: not asked again, answered as denied.
        val limited = mutableListOf<String>()
        model.permissions.forEach { permissionModel ->
            permissionModel.group.forEach {
                if (PermissionHelper.getPermissionGrantedStatus(activity, it).status != PermissionStatus.DENIED_FOREVER) {
                    apply[it] = permissionModel
                } else if (PermissionHelper.isWithinTimeLimit(activity, it, model.timeLimit)) {
                    limited.add(it)
                } else {
                    forever[it] = permissionModel
                }
            }
        }
        PermissionMediator(activity).permissions(model.showDialog, apply, forever)
            .request { allGranted, grantedList, deniedList ->
                val result = Result(allGranted && limited.isEmpty(), grantedList, deniedList + limited)
                OmniBus.post(EVENT, Gson().toJson(result))
            }
    }

    /**
     * Runs the pending request in the container activity once it has started, and closes it when answered.
     */
    class RequestFragment : Fragment() {
        override fun onStart() {
            super.onStart()
            val model = pending ?: return
            pending = null
            val answer = callback
            // Posted: the request adds its own fragment, which can't happen while this one is being started.
            Handler(Looper.getMainLooper()).post {
                PermissionManager.requestPermissions(requireActivity(), model, RequestCallback { allGranted, grantedList, deniedList ->
                    activity?.finish()
                    answer?.onResult(allGranted, grantedList, deniedList)
                })
            }
        }
    }

    fun onPermissionResult(message: String) {
        val result = Gson().fromJson(message, Result::class.java)
        callback?.onResult(result.allGranted, result.grantedList, result.deniedList)
        callback = null
    }
}
