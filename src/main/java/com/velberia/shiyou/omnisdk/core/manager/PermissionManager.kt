package com.velberia.shiyou.omnisdk.core.manager

import android.app.Activity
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

    private var callback: RequestCallback? = null

    private class Result(val allGranted: Boolean, val grantedList: List<String>, val deniedList: List<String>)

    fun requestPermissions(activity: Activity, model: PermissionRequestModel, callback: RequestCallback) {
        // Registered once and kept: the event is sticky, so a new registration would replay the last result.
        if (!EventManager.isRegistered(this)) OmniBus.register(this)
        this.callback = callback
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
        PermissionMediator(activity as FragmentActivity).permissions(model.showDialog, apply, forever)
            .request { allGranted, grantedList, deniedList ->
                val result = Result(allGranted && limited.isEmpty(), grantedList, deniedList + limited)
                OmniBus.post(EVENT, Gson().toJson(result))
            }
    }

    fun onPermissionResult(message: String) {
        val result = Gson().fromJson(message, Result::class.java)
        callback?.onResult(result.allGranted, result.grantedList, result.deniedList)
        callback = null
    }
}
