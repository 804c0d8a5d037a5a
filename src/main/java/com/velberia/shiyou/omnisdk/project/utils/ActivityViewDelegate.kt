/*
 * Resolves an Activity view lazily by building an id name from a prefix and the property name,
 * then caching the found view.
 */
package com.velberia.shiyou.omnisdk.project.utils

import android.app.Activity
import android.view.View
import com.velberia.shiyou.omnisdk.basic.camelToUnderscore
import com.velberia.shiyou.omnisdk.basic.getId
import kotlin.properties.ReadOnlyProperty
import kotlin.reflect.KProperty

class ActivityViewDelegate<T:View>(private val rootLayoutName: String = "") : ReadOnlyProperty<Activity, T> {

    private var targetView:T?=null

    @Suppress("UNCHECKED_CAST")
    override fun getValue(thisRef: Activity, property: KProperty<*>): T {
        if (targetView == null){
            targetView =try {
                // With prefix "login" and property btnOk the name is "login_" plus
                // camelToUnderscore("btnOk"); a blank prefix uses the Activity's simple class name
                // instead.
                thisRef.findViewById(getId((if (rootLayoutName.isNotBlank())rootLayoutName else camelToUnderscore(thisRef::class.simpleName)).plus("_").plus(
                    camelToUnderscore(property.name)),thisRef.baseContext))
            }catch (e:Exception){
                null
            }
        }
       return targetView as T
    }
}
