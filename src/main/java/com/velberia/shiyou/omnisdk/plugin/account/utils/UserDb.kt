/*
 * Wraps the SDK database's UserDao in suspend calls that catch every Exception and Error and print
 * the stack trace only when DEBUG_MODE is on. Failed reads come back as null. Failed writes return
 * normally, so callers cannot tell them apart from successful ones. saveOrUpdate ties the pieces
 * together: it looks the user up by authUserId, then either merges into the stored record and
 * updates it or inserts the given user.
 */
package com.velberia.shiyou.omnisdk.plugin.account.utils

import android.content.Context
import com.velberia.shiyou.omnisdk.basic.ApplicationContextProvider
import com.velberia.shiyou.omnisdk.basic.build.DEBUG_MODE
import com.velberia.shiyou.omnisdk.core.db.dao.UserDao
import com.velberia.shiyou.omnisdk.core.db.sdkDatabase
import com.velberia.shiyou.omnisdk.core.entity.User

/**
 * With no argument, ApplicationContextProvider.autoContext must already be set, because the !!
 * throws when it is null.
 */
class UserDb(context: Context = ApplicationContextProvider.autoContext!!) {

    private val userDao: UserDao = context.sdkDatabase().userDao()

    suspend fun getLastLoggedInUser(): User? {
        try {
            // A null result means either that the DAO found no user or that the query threw; the
            // caller sees the same value for both.
            return userDao.getLatestLoggedInUser()
        } catch (ex: Exception) {
            if (DEBUG_MODE) {
                ex.printStackTrace()
            }
        } catch (error: Error) {
            if (DEBUG_MODE) {
                error.printStackTrace()
            }
        }
        return null
    }

    fun logAllUsers() {
    }

    /**
     * Errors are only printed, so after a failure the stored logged-in state may be unchanged
     * without the caller knowing.
     */
    suspend fun clearLoggedInState(): Unit {
        try {
            userDao.clearLoggedInState()
        } catch (ex: Exception) {
            if (DEBUG_MODE) {
                ex.printStackTrace()
            }
        } catch (error: Error) {
            if (DEBUG_MODE) {
                error.printStackTrace()
            }
        }
    }

    /**
     * Returns the merged or given user even if the write below failed, because save and update
     * swallow their errors.
     */
    suspend fun saveOrUpdate(loggedInUser: User): User {
        // If this lookup throws, it yields null, so the code takes the insert path for a user that
        // may already exist.
        val oldUserInDb = getUserById(loggedInUser.authUserId)
        val newUser = if (oldUserInDb != null) {
            // Starts from the stored record and applies loggedInUser on top of it through
            // updateUser, so stored fields that updateUser does not touch survive.
            UserBuilder(oldUserInDb).apply {
                updateUser(loggedInUser)
            }.build().also { update(it) }
        } else {
            loggedInUser.also { save(it) }
        }
        return newUser
    }

    private suspend fun getUserById(uid: String): User? {
        return try {
            userDao.getUser(uid)
        } catch (ex: Exception) {
            if (DEBUG_MODE) {
                ex.printStackTrace()
            }
            null
        } catch (error: Error) {
            if (DEBUG_MODE) {
                error.printStackTrace()
            }
            null
        }
    }

    private suspend fun save(user: User) {
        try {
            userDao.insert(user)
        } catch (ex: Exception) {
            if (DEBUG_MODE) {
                ex.printStackTrace()
            }
        } catch (error: Error) {
            if (DEBUG_MODE) {
                error.printStackTrace()
            }
        }
    }

    private suspend fun update(user: User) {
        try {
            userDao.update(user)
        } catch (ex: Exception) {
            if (DEBUG_MODE) {
                ex.printStackTrace()
            }
        } catch (error: Error) {
            if (DEBUG_MODE) {
                error.printStackTrace()
            }
        }
    }

    // Returns null when the delete failed.
    suspend fun deleteUser(user: User): Unit? {
        // Unit signals a completed delete and null signals that delete threw, which lets callers
        // test success with a null check.
        return try {
            userDao.delete(user)
            Unit
        } catch (ex: Exception) {
            if (DEBUG_MODE) {
                ex.printStackTrace()
            }
            null
        } catch (error: Error) {
            if (DEBUG_MODE) {
                error.printStackTrace()
            }
            null
        }
    }
}
