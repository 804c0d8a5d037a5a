/*
 * Stores each User as Gson JSON in the users table, keyed by authUserId, and also keeps the
 * logged-in flag in its own is_latest column. Every method suspends and runs on Dispatchers.IO.
 * Both lookups go through query, which returns only the newest matching row.
 */
package com.velberia.shiyou.omnisdk.core.db.dao

import android.content.ContentValues
import android.database.sqlite.SQLiteDatabase
import com.google.gson.Gson
import com.velberia.shiyou.omnisdk.core.db.SdkDatabase
import com.velberia.shiyou.omnisdk.core.entity.User
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * The users table. A write replaces the row, so the last written user is the newest; isLatest
 * marks the users still logged in (clearLoggedInState clears it for all).
 */
class UserDao(private val helper: SdkDatabase) {

    suspend fun getLatestLoggedInUser(): User? = query("is_latest = 1", arrayOf())

    suspend fun getUser(uid: String): User? = query("auth_user_id = ?", arrayOf(uid))

    suspend fun clearLoggedInState(): Unit = withContext(Dispatchers.IO) {
        // Only the column changes here, and the stored JSON keeps its old isLatest, so query has
        // to take the flag from the column.
        helper.writableDatabase.update("users", ContentValues().apply { put("is_latest", 0) }, null, null)
        Unit
    }

    suspend fun insert(user: User): Unit = withContext(Dispatchers.IO) {
        helper.writableDatabase.insertWithOnConflict("users", null, ContentValues().apply {
            put("auth_user_id", user.authUserId)
            put("is_latest", if (user.isLatest) 1 else 0)
            put("json", Gson().toJson(user))
        }, SQLiteDatabase.CONFLICT_REPLACE)
        Unit
    }

    /**
     * This is the same as insert, so an updated user also becomes the newest row.
     */
    suspend fun update(user: User) = insert(user)

    suspend fun delete(user: User): Unit = withContext(Dispatchers.IO) {
        helper.writableDatabase.delete("users", "auth_user_id = ?", arrayOf(user.authUserId))
        Unit
    }

    private suspend fun query(where: String, args: Array<String>): User? = withContext(Dispatchers.IO) {
        helper.readableDatabase.query("users", arrayOf("json", "is_latest"), where, args, null, null, "rowid DESC", "1").use {
            // For example, after clearLoggedInState a user whose JSON still says isLatest true
            // comes back from this copy with isLatest false.
            if (it.moveToFirst()) Gson().fromJson(it.getString(0), User::class.java).copy(isLatest = it.getInt(1) == 1) else null
        }
    }
}
