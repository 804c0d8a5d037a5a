/*
 * Turns clicks on a view into a cold Flow; each collection replaces the view's click listener and
 * clears it when collection ends.
 */
package com.velberia.shiyou.omnisdk.basic.view

import android.view.View
import kotlinx.coroutines.channels.awaitClose
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.callbackFlow

// 点击事件流, 收集结束时移除监听
fun View.clicks(): Flow<Unit> = callbackFlow {
    setOnClickListener { trySend(Unit) }
    awaitClose { setOnClickListener(null) }
}
