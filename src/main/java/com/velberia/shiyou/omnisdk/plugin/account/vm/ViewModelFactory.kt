/*
 * Builds the account screens' view models for a ViewModelProvider, giving each a newly constructed
 * model of its own and the coroutine scope passed in. The branches are checked in order and the
 * first matching class wins. A class matching none of them throws IllegalArgumentException.
 */
package com.velberia.shiyou.omnisdk.plugin.account.vm

import android.content.Context
import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import com.velberia.shiyou.omnisdk.plugin.account.model.BindEntryModel
import com.velberia.shiyou.omnisdk.plugin.account.model.DeleteAccountEntryModel
import com.velberia.shiyou.omnisdk.plugin.account.model.EmailLoginModel
import com.velberia.shiyou.omnisdk.plugin.account.model.LoginEntryModel
import com.velberia.shiyou.omnisdk.plugin.account.model.ResetPasswordModel
import kotlinx.coroutines.CoroutineScope

/**
 * Every view model this factory creates receives this same coroutineScope instance.
 */
internal class ViewModelFactory(
    private val context: Context,
    private val coroutineScope: CoroutineScope
) : ViewModelProvider.Factory {

    @Suppress("UNCHECKED_CAST")
    override fun <T : ViewModel> create(modelClass: Class<T>): T {
        // isAssignableFrom is true when modelClass is the listed class or one of its supertypes.
        // So a request for ViewModel itself matches the first branch and returns a
        // LoginEntryViewModel.
        return when {
            modelClass.isAssignableFrom(LoginEntryViewModel::class.java) -> {
                LoginEntryViewModel(LoginEntryModel(), coroutineScope)
            }

            modelClass.isAssignableFrom(EmailLoginViewModel::class.java) -> {
                EmailLoginViewModel(EmailLoginModel(), coroutineScope)
            }

            modelClass.isAssignableFrom(ResetPasswordViewModel::class.java) -> {
                ResetPasswordViewModel(ResetPasswordModel(), coroutineScope)
            }

            modelClass.isAssignableFrom(BindEntryViewModel::class.java) -> {
                BindEntryViewModel(BindEntryModel(), coroutineScope)
            }

            modelClass.isAssignableFrom(DeleteAccountEntryViewModel::class.java) -> {
                DeleteAccountEntryViewModel(DeleteAccountEntryModel(), coroutineScope)
            }

            else -> {
                throw IllegalArgumentException("Unknown ViewModel Class")
            }
        } as T
    }
}
