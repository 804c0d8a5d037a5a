package com.velberia.shiyou.omnisdk.core.db

import android.content.ContentValues
import android.content.Context
import android.database.sqlite.SQLiteDatabase
import android.database.sqlite.SQLiteOpenHelper
import com.google.gson.Gson
import com.velberia.shiyou.omnisdk.core.db.dao.OrderTradeDao
import com.velberia.shiyou.omnisdk.core.db.dao.UserDao
import com.velberia.shiyou.omnisdk.core.entity.Product
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

/**
 * The SDK's own database: the users that logged in on this device, the trades waiting for the
 * backend's delivery confirmation, and the products passed to pay.
 */
class SdkDatabase(val context: Context) : SQLiteOpenHelper(context, "omni_sdk.db", null, 1) {

    override fun onCreate(db: SQLiteDatabase) {
        db.execSQL("CREATE TABLE users (auth_user_id TEXT PRIMARY KEY, is_latest INTEGER NOT NULL, json TEXT NOT NULL)")
        db.execSQL("CREATE TABLE order_trade (order_id TEXT PRIMARY KEY, notify_json TEXT NOT NULL, order_status TEXT NOT NULL)")
        db.execSQL("CREATE TABLE product (game_trade_no TEXT PRIMARY KEY, json TEXT NOT NULL)")
    }

    override fun onUpgrade(db: SQLiteDatabase, oldVersion: Int, newVersion: Int) {}

    fun userDao() = UserDao(this)

    fun orderTradeDao() = OrderTradeDao(this)
}

private var database: SdkDatabase? = null

/** One database per application context. */
@Synchronized
fun Context.sdkDatabase(): SdkDatabase =
    database?.takeIf { it.context === applicationContext } ?: SdkDatabase(applicationContext).also { database = it }

fun Context.orderTradeDao() = sdkDatabase().orderTradeDao()

/** Keeps the product of a pay call (written off the caller's thread). */
fun insertProduct(context: Context, product: Product) {
    val db = context.sdkDatabase()
    CoroutineScope(Dispatchers.IO).launch {
        db.writableDatabase.insertWithOnConflict("product", null, ContentValues().apply {
            put("game_trade_no", product.gameTradeNo)
            put("json", Gson().toJson(product))
        }, SQLiteDatabase.CONFLICT_REPLACE)
    }
}
