/*
 * Gives each model subclass a log tag built from its runtime class name.
 */
package com.velberia.shiyou.omnisdk.plugin.account.model

open class BaseModel {
    val tag = "${javaClass.simpleName}# "

}
