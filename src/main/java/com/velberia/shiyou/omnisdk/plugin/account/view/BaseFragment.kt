/*
 * Shared base for the account plugin's fragments: it resolves a layout by name, inflates it once
 * and keeps that view for reuse, then calls the subclass's initViewModel and initView a single
 * time. onAttach must run before anything else, since it fills clazzSimpleName and TAG and picks
 * the layout that onCreateView inflates. Subclasses get name-based navigation, toast messages and
 * a cancellable processing dialog, with the toasts and the dialog gated by showUi. onDestroy
 * closes the dialog and cancels the fragment's own IO coroutine scope.
 */
package com.velberia.shiyou.omnisdk.plugin.account.view

import android.app.Dialog
import android.content.Context
import android.os.Bundle
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.Fragment
import androidx.navigation.fragment.findNavController
import com.velberia.shiyou.omnisdk.basic.camelToUnderscore
import com.velberia.shiyou.omnisdk.basic.getId
import com.velberia.shiyou.omnisdk.basic.getLayoutId
import com.velberia.shiyou.omnisdk.basic.getString
import com.velberia.shiyou.omnisdk.basic.showShortToast
import com.velberia.shiyou.omnisdk.basic.build.DEBUG_MODE
import com.velberia.shiyou.omnisdk.plugin.account.utils.ConfigUtil
import com.velberia.shiyou.omnisdk.plugin.account.utils.DialogUtil
import com.velberia.shiyou.omnisdk.plugin.account.vm.BaseViewModel
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.cancel

/**
 * An empty fragmentViewName means onAttach derives the layout name from the class's simple name
 * with camelToUnderscore; a subclass can pass an explicit layout name instead.
 */
abstract class BaseFragment(var fragmentViewName: String = "") : Fragment() {
    private var fragmentViewId: Int = 0
    private var initialized: Boolean = false
    private var processingDialog: Dialog? = null
    private lateinit var clazzSimpleName: String
    /**
     * vm is lateinit, so initViewModel must assign it before the processing dialog's cancel
     * listener can fire, or reading it throws.
     */
    lateinit var vm: BaseViewModel
    var TAG: String = ""
    /**
     * Each instance owns this scope; once onDestroy cancels it, coroutines launched on it are
     * cancelled immediately.
     */
    var coroutineScope = CoroutineScope(Dispatchers.IO)

    /**
     * Kept across view destruction so that onCreateView hands back the same view instead of
     * inflating again.
     */
    private var fragmentView: View? = null

    private val rootSource = "Root"

    /**
     * True when no fromSource argument was passed or when it equals the Root marker.
     */
    fun isRootFragment() = fromSource == rootSource

    var fromSource: String = rootSource

    /**
     * Applies visibility directly to the cached view; if set before the view exists, only the
     * field changes.
     */
    var hidden: Boolean = false
        set(value) {
            field = value
            if (value) {
                fragmentView?.visibility = View.GONE
            } else {
                fragmentView?.visibility = View.VISIBLE
            }
        }

    override fun onAttach(context: Context) {
        super.onAttach(context)
        // simpleName is null for anonymous classes, so the !! throws for an anonymous subclass.
        clazzSimpleName = this::class.simpleName!!
        TAG = clazzSimpleName
        if (fragmentViewName.isBlank()) {
            this.fragmentViewName = camelToUnderscore(clazzSimpleName)
        }
        // onCreateView inflates fragmentViewId, so the layout name must resolve here.
        fragmentViewId = getLayoutId(fragmentViewName, context)
        logMessage { "$TAG|onAttach Fragment fragmentName: $fragmentViewName, fragmentViewId: $fragmentViewId, context: $context" }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        arguments?.let {
            // An arguments bundle without the key keeps rootSource.
            fromSource = it.getString("fromSource", rootSource)
        }
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        logMessage { "$TAG|onCreateView inflater: $inflater, container: $container" }

        // Inflates only on the first call; later calls, such as a return through the back stack,
        // reuse the stored view along with its state.
        return fragmentView ?: inflater.inflate(fragmentViewId, container, false)
            .also { fragmentView = it }
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        logMessage { "$TAG|onViewCreated view: $view, savedInstanceState: $savedInstanceState, initialized: $initialized" }
        // initialized stays true for the fragment's whole life, so a reused view is not set up a
        // second time.
        if (!initialized) {
            logMessage { "$TAG|onViewCreated invoke => initViewModel, initView, check hidden: $hidden" }
            initialized = true
            initViewModel()
            initView()
        } else {
            logMessage { "$TAG|onViewCreated has already initialized" }
        }
    }

    private fun navigateBy(resId: String, args: Bundle) {
        findNavController().navigate(getId(resId, requireContext()), args)
    }

    /**
     * The destination id name is the converted name of this class and the converted resId, joined
     * by an underscore, so navigation ids must follow that pattern.
     */
    fun navigateTo(resId: String, args: Bundle = Bundle.EMPTY) {
        val id =
            "${camelToUnderscore(clazzSimpleName)}_${camelToUnderscore(resId)}"

        navigateBy(id, args)
    }

    fun navigateBack() {
        findNavController().popBackStack()
    }

    /**
     * When ConfigUtil reports customized UI, only the four listed classes show toasts and dialogs;
     * otherwise every subclass does.
     */
    private val showUi: Boolean
        get() {
            val list = mutableListOf(
                "OmniEmailLoginFragment",
                "OmniBindEmailAccountFragment",
                "OmniResetPasswordFragment",
                "OmniDeleteAccountEntryFragment",
            )
            if (ConfigUtil.getCpCustomizedUi()) {
                if (!list.contains(clazzSimpleName)) {
                    return false
                }
            }
            return true
        }

    /**
     * The Int in errorPair is only logged; the toast shows just the text.
     */
    fun showMessage(errorPair: Pair<Int, String>) {
        if (showUi) {
            if (DEBUG_MODE) {
                Log.e("OmniSDK=> $TAG", "Toast message => ${errorPair.second}")
            }
            errorPair.second.showShortToast(activity)
        } else {
            if (DEBUG_MODE) {
                Log.e("OmniSDK=> $TAG", "$errorPair")
            }
        }
    }

    fun showMessage(msg: String) {
        if (showUi) {
            if (DEBUG_MODE) {
                Log.d("OmniSDK=> $TAG", "Toast message => $msg")
            }
            msg.showShortToast(activity)
        } else {
            if (DEBUG_MODE) {
                Log.d("OmniSDK=> $TAG", msg)
            }
        }
    }

    /**
     * Lifecycle log hook; produces no output.
     */
    fun logMessage(message: () -> String) {
    }

    fun log(message: String = "") = logMessage { "$TAG|$message" }

    fun showProcessingDialog() {
        if (showUi) {
            processingDialog = DialogUtil.createProcessingDialog(
                requireActivity(),
                getString("omni_sg_account_is_processing", requireContext()),
                true,
            )
            // A user cancel of the dialog is forwarded to vm.cancelOperation.
            processingDialog?.setOnCancelListener {
                vm.cancelOperation()
            }
            processingDialog?.show()
        }
    }

    fun dismissProcessingDialog() {
        try {
            processingDialog?.run {
                // The listener is cleared first so that a cancel made from code does not also call
                // vm.cancelOperation.
                setOnCancelListener {}
                cancel()
            }
            processingDialog = null
        } catch (e: Exception) {
            if (DEBUG_MODE) {
                e.printStackTrace()
            }
        }
    }

    override fun onResume() {
        super.onResume()
        logMessage { "$TAG|>--- onResume" }
    }

    override fun onStop() {
        super.onStop()
        logMessage { "$TAG|>--- onStop" }
    }

    override fun onDestroy() {
        // The dialog is closed here so that an open dialog does not outlive the fragment.
        dismissProcessingDialog()
        try {
            // Cancelling stops any coroutines still running on the scope; exceptions and errors
            // are swallowed and printed only in debug mode.
            coroutineScope.cancel()
        } catch (e: Exception) {
            if (DEBUG_MODE) {
                e.printStackTrace()
            }
        } catch (e: Error) {
            if (DEBUG_MODE) {
                e.printStackTrace()
            }
        }
        super.onDestroy()
        logMessage { "$TAG|>--- onDestroy" }
    }

    override fun onDetach() {
        super.onDetach()
        logMessage { "$TAG|>--- onDetach" }
    }

    fun finishAndExit() {
        try {
            // requireActivity throws IllegalStateException when the fragment is not attached; that
            // exception is caught and ignored.
            requireActivity().finish()
        } catch (e: IllegalStateException) {
        } catch (e: Exception) {
        } finally {
            // Always finish the attached activity too, if there is one
            try {
                activity?.finish()
            } catch (e: Exception) {
            }
        }
    }


    /**
     * Called once, from the first onViewCreated, with initViewModel before initView so that the
     * view setup can use vm.
     */
    abstract fun initViewModel()
    abstract fun initView()

}
