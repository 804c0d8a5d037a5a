/*
 * Returns a bound reference to one AccountApi instance's resultCallback property.
 */
package com.velberia.shiyou.omnisdk.plugin.account

fun bindCallbackRef(api: AccountApi) = api::resultCallback
