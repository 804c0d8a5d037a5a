/*
 * Reads and writes trades in SdkDatabase's order_trade table. Every method suspends and runs its
 * SQL on Dispatchers.IO, so callers can use any coroutine context. Both reads go through one query
 * that maps each cursor row to an OrderTrade.
 */
package com.velberia.shiyou.omnisdk.core.db.dao

import android.content.ContentValues
import android.database.sqlite.SQLiteDatabase
import com.velberia.shiyou.omnisdk.core.db.SdkDatabase
import com.velberia.shiyou.omnisdk.core.entity.OrderTrade
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * The order_trade table: one row per order, replaced on each write.
 */
class OrderTradeDao(private val helper: SdkDatabase) {

    suspend fun getAll(): List<OrderTrade> = query(null, null)

    suspend fun getTrade(orderId: String): OrderTrade? = query("order_id = ?", arrayOf(orderId)).firstOrNull()

    suspend fun insert(trade: OrderTrade): Unit = withContext(Dispatchers.IO) {
        helper.writableDatabase.insertWithOnConflict("order_trade", null, ContentValues().apply {
            put("order_id", trade.orderId)
            put("notify_json", trade.notifyJson)
            put("order_status", trade.orderStatus)
        }, SQLiteDatabase.CONFLICT_REPLACE)
        Unit
    }

    suspend fun delete(orderId: String): Unit = withContext(Dispatchers.IO) {
        helper.writableDatabase.delete("order_trade", "order_id = ?", arrayOf(orderId))
        Unit
    }

    private suspend fun query(where: String?, args: Array<String>?) = withContext(Dispatchers.IO) {
        // Rows come back in rowid order, and a replaced trade gets a fresh rowid, so it moves to
        // the end. toList runs inside use because the sequence is lazy and the cursor is closed
        // once use returns.
        helper.readableDatabase.query("order_trade", arrayOf("order_id", "notify_json", "order_status"), where, args, null, null, "rowid").use {
            generateSequence { if (it.moveToNext()) OrderTrade(it.getString(0), it.getString(1), it.getString(2)) else null }.toList()
        }
    }
}
