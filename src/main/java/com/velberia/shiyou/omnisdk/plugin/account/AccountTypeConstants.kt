/*
 * A shared default account type and the request keys that name login and bind types.
 */
package com.velberia.shiyou.omnisdk.plugin.account

const val UNSPECIFIED_ACCOUNT_TYPE = 0
const val TP_LOGIN_ACCOUNT_TYPE_KEY = "app_type"
const val TP_BIND_ACCOUNT_TYPE_KEY = "auth_type"
