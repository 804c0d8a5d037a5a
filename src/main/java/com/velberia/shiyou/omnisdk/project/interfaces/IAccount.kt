/*
 * Account operations a project implements: login, logout, switching and binding act on the current
 * activity with string parameters, while the three mode getters return integer values.
 */
package com.velberia.shiyou.omnisdk.project.interfaces

import android.app.Activity
import android.content.Context

/**
 * 帐号功能
 */
interface IAccount {

    fun login(activity: Activity, loginParam: Map<String, String>)

    fun logout(activity: Activity)

    fun switchAccount(activity: Activity, switchParam: Map<String, String>)

    fun bindAccount(activity: Activity, bindParam: Map<String, String>)

    fun getAccountMode(context: Context): Int

    fun getSwitchAccountMode(context: Context): Int

    fun getBindAccountMode(context: Context): Int

    /**
     * 登录用户信息的 JSON，未登录时为 null
     */
    fun getUserInfo(): String?
}
