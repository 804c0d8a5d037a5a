/*
 * Read-only property delegate that finds a view in a fragment's root view on first read and keeps
 * it. The id comes from a positive viewId if one was given, otherwise from a named id resolved
 * with getId, otherwise from a name built from the fragment's class and the property name.
 */
package com.velberia.shiyou.omnisdk.plugin.account.view

import android.view.View
import androidx.fragment.app.Fragment
import com.velberia.shiyou.omnisdk.basic.camelToUnderscore
import com.velberia.shiyou.omnisdk.basic.getId
import kotlin.properties.ReadOnlyProperty
import kotlin.reflect.KProperty

class FragmentViewPropertyDelegate<T : View>(private var viewId: Int = 0) : ReadOnlyProperty<Fragment, T> {

    private var targetView: T? = null
    private var viewIdName: String = ""

    constructor(idName: String) : this(0) {
        viewIdName = idName
    }

    /**
     * If the fragment has no view yet, or the lookup throws, targetView stays null and the !!
     * throws; a later read tries the lookup again.
     */
    override fun getValue(thisRef: Fragment, property: KProperty<*>): T {
        if (targetView == null) {
            targetView = try {
                val resourceId = if (viewId > 0) {
                    viewId
                } else {
                    if (viewIdName.isNotEmpty()) {
                        getId(viewIdName, thisRef.requireContext())
                    } else {
                        getId(buildResourceIdName(thisRef::class.simpleName, property.name), thisRef.requireContext())
                    }
                }
                thisRef.view?.findViewById(resourceId)
            } catch (e: Exception) {
                e.printStackTrace()
                null
            }
        }

        return targetView!!
    }

    /**
     * Uses the same joining pattern as BaseFragment.navigateTo: the converted class name, an
     * underscore, then the converted property name.
     */
    private fun buildResourceIdName(className: String?, propertyName: String): String {
        return "${camelToUnderscore(className)}_${camelToUnderscore(propertyName)}"
    }

}
