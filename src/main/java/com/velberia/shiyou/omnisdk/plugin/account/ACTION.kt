/*
 * Holds string constants that name account actions, such as binding, login, switching and account
 * deletion or its cancellation.
 */
package com.velberia.shiyou.omnisdk.plugin.account

object ACTION {
    const val BIND = "bind"
    const val LOGIN = "login"
    const val USER_CENTER = "user_center"
    const val SWITCH = "switch"
    const val DELETE_ACCOUNT = "delete_account"
    const val CANCEL_DELETE_ACCOUNT = "cancel_delete_account"
}
