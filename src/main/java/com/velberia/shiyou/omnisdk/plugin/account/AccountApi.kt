package com.velberia.shiyou.omnisdk.plugin.account

import android.app.Activity
import android.content.DialogInterface
import android.util.Log
import com.velberia.shiyou.omnisdk.api.bus.annotation.OmniSubscribe
import com.velberia.shiyou.omnisdk.basic.build.DEBUG_MODE
import com.velberia.shiyou.omnisdk.core.callback.inner.ResponseCallback
import com.velberia.shiyou.omnisdk.core.config.SDKInfo
import com.velberia.shiyou.omnisdk.core.entity.User
import com.velberia.shiyou.omnisdk.plugin.account.bus.AccountBusEventManager
import com.velberia.shiyou.omnisdk.plugin.account.model.BindEntryModel
import com.velberia.shiyou.omnisdk.plugin.account.model.DeleteAccountEntryModel
import com.velberia.shiyou.omnisdk.plugin.account.model.LoginEntryModel
import com.velberia.shiyou.omnisdk.plugin.account.model.LogoutModel
import com.velberia.shiyou.omnisdk.plugin.account.utils.ConfigUtil
import com.velberia.shiyou.omnisdk.plugin.account.utils.DialogParams
import com.velberia.shiyou.omnisdk.plugin.account.utils.DialogUtil
import com.velberia.shiyou.omnisdk.plugin.account.utils.UserDb
import com.velberia.shiyou.omnisdk.plugin.account.utils.canSilentTokenLogin
import com.velberia.shiyou.omnisdk.plugin.account.utils.isNotGuestUser
import com.velberia.shiyou.omnisdk.plugin.account.view.OmniAccountMainActivity
import com.velberia.shiyou.omnisdk.plugin.account.vm.BindEntryViewModel
import com.velberia.shiyou.omnisdk.plugin.account.vm.DeleteAccountEntryViewModel
import com.velberia.shiyou.omnisdk.plugin.account.vm.LoginEntryViewModel
import com.velberia.shiyou.omnisdk.plugin.account.vm.LogoutViewModel
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.MainScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

// private constructor for Singleton Pattern
class AccountApi private constructor(){
    val tag = "AccountApi# "

    companion object{
        val instance: AccountApi
        @JvmName("instance") get() {
            return Holder.singletonInstance
        }//end of method

        @JvmStatic fun getInstance() = instance
    }// end of companion object

    private object Holder{
        /**
         * The holder is initialised on first access to instance. JVM class initialisation makes
         * this lazy and creates exactly one AccountApi.
         */
        val singletonInstance = AccountApi()
    }//end of inner class, Holder

    fun onCreate(){
        if (DEBUG_MODE) Log.d("OmniSDK=> $tag", "onCreate() called ...")
        // Registration is required for the @OmniSubscribe handlers below to receive channel
        // events.
        AccountBusEventManager.register(this)
    }//end of fun onCreate()

    fun onDestroy(){
        if (DEBUG_MODE) Log.d("OmniSDK=> $tag", "onDestroy() called ...")
        // After this, channel logout and switch events no longer update the cache.
        AccountBusEventManager.unregister(this)
    }

    // callback to client side when login or bind account completed
    var resultCallback: AccountApiCallback<User>? = null
    // bind and switch results are delivered through the same callback slot
    private var bindCallback: AccountApiCallback<User>? by this::resultCallback
    /**
     * Because both delegate to resultCallback, starting a bind or switch while a login is pending
     * replaces the login's callback, and the earlier caller is never answered.
     */
    private var switchCallback: AccountApiCallback<User>? by this::resultCallback
    // callback to client side when cancel account
    private var cancelAccountCallback: ResponseCallback? = null
    // callback to client side when cancel account close
    private var cancelAccountCloseCallback: ResponseCallback? = null

    // the last logged-in user object cached in memory
    var cacheLoggedInUser: User? = null

    // auth user id of the cached logged-in user, or empty if there is none
    val cacheLongUid: String
        get() {
            // An empty string means no user is cached, for example before any login or right after
            // login() starts.
            return cacheLoggedInUser?.authUserId ?: ""
        }//end of method, getCacheLongUid

    fun callbackAccountError(
        sdkError: Pair<Int, String>,
        channelError: Pair<Int, String>?=null
    ) {
        if (DEBUG_MODE) Log.e("OmniSDK=> $tag", "callbackAccountError(...) called , [ $sdkError , $channelError ]")
        // Unlike success (stored first on an IO thread), errors and cancels are delivered on the
        // calling thread.
        resultCallback?.onError(sdkError, channelError)
        resultCallback = null
    }//end of method, callbackAccountError(...)

    fun callbackAccountCancelled() {
        if (DEBUG_MODE) Log.e("OmniSDK=> $tag", "callbackAccountCancelled() called")
        resultCallback?.onCancel()
        resultCallback = null
    }//end of method, callbackAccountCancelled()

    /**
     * This method accepts the success result of account operation(login/bind/switch),
     *   then callback to client side.
     *
     * @param user: User, the user object that contains the user info.
     */
    fun callbackAccountResult(user: User){
        if (DEBUG_MODE) Log.d("OmniSDK=> $tag", "calling callbackAccountResult(user: User)")
        // A fresh IO scope is made per call and never cancelled. The user is stored as the last
        // logged-in user and cached before the one-shot callback gets it.
        CoroutineScope(Dispatchers.IO).launch { callbackAccountResult(user, this@AccountApi) }
    }//end of method, callbackAccountResult(user: User)

    /**
     * This method accepts the success result of binding account,
     *   then callback to client side.
     *
     * @param user: User, the user object that contains the user info.
     */
    fun callbackAccountBindResult(user: User){
        if (DEBUG_MODE) Log.d("OmniSDK=> $tag", "calling callbackAccountResult(user: User)")
        CoroutineScope(Dispatchers.IO).launch { callbackAccountBindResult(user, this@AccountApi) }
    }//end of method, callbackAccountBindResult(user: User)

    /**
     * This method accepts the success result of switching account,
     *   then callback to client side.
     *
     * @param user: User, the user object that contains the user info.
     */
    fun callbackAccountSwitchResult(user: User){
        if (DEBUG_MODE) Log.d("OmniSDK=> $tag", "calling callbackAccountResult(user: User)")
        CoroutineScope(Dispatchers.IO).launch { callbackAccountSwitchResult(user, this@AccountApi) }
    }//end of method, callbackAccountSwitchResult(user: User)

    /**
     * This method starts to login.
     *
     * @param activity: Caller's Activity object.
     * @param loginParam: Passing login parameter to client side.
     * @param callback: the callback of login.
     */
    fun login(
        activity: Activity,
        loginParam: Map<String, String>,
        callback: AccountApiCallback<User>
    ) {
        if (DEBUG_MODE) Log.d("OmniSDK=> $tag", "login(...) called, loginParam => $loginParam")
        //Initialize
        cacheLoggedInUser = null
        resultCallback = callback
        //Start to login
        CoroutineScope(Dispatchers.IO).launch {
            //Request info of last logged-in user, then choose the login flow (type 0: no specific type)
            loginWithLastUser(loginParam, this@AccountApi, activity)
        }
    }//end of method,login(...)

    /**
     * This method starts the login flow of account system.
     *
     * @param activity: Caller's Activity object.
     * @param loggedInUser: the user object that last logged in.
     *
     * @return: Unit
     */
    internal fun login(activity: Activity, loggedInUser: User?){

        if(loggedInUser.canSilentTokenLogin()){
            // noTypeMode only changes the fallback taken when an attempt made with accountType -1
            // fails.
            this.login(activity, OmniLoginType.TOKEN, loggedInUser = loggedInUser, noTypeMode = true)
        }//end of if

        else{
            // With no reusable session, the type 1 flow is used.
            login(activity, OmniLoginType.GUEST)
        }//end of else

    }//end of method, login(...)

    /**
     * This method starts the login flow of account system
     *      with a specific account type.
     *
     * @param activity: Caller's Activity object.
     * @param loggedInUser: the user object that last logged in.
     * @param accountType: the account type to login with.
     * @param channelAccountType: the channel account type of that account type.
     *
     * @return: Unit
     */
    internal fun login(
        activity: Activity, loggedInUser: User?,
        accountType: Int, channelAccountType: String?=null,
    ){

        if(loggedInUser.canSilentTokenLogin()){
            val wrappedUserFromDb = loggedInUser!!

            // The stored token is reused only when the requested type matches the stored user's
            // type. Otherwise a fresh login of the requested type starts.
            if(accountType == wrappedUserFromDb.type){

                login(activity, OmniLoginType.TOKEN, loggedInUser = loggedInUser, noTypeMode = false)
                return

            }//end of if

        }//end of if

        when(accountType){
            OmniLoginType.GUEST -> {
                login(activity, OmniLoginType.GUEST)
            }//end of case, account type 1
            OmniLoginType.EMAIL -> {

                // Type 2 goes through the account activity's UI instead of the login view model.
                OmniAccountMainActivity.login(
                    activity,
                    OmniLoginType.EMAIL
                )

            }//end of case, account type 2
            else -> {
                // loggedInUser is null here, so a failure of this login is reported to the client
                // rather than retried.
                login(
                    activity, accountType,
                    channelAccountType = channelAccountType,
                    loggedInUser = null, noTypeMode = false
                )
            }//end of else, 3rd account type
        }//end of when

    }//end of method, login(...)

    /**
     * This method starts the login flows based on the specific parameters.
     * It is also accepted to choose silent login or normal login with specific accountType.
     *
     * @param activity: Caller's activity object
     * @param accountType: the specific account type to login, -1 for silent token login
     * @param channelAccountType: binded channel account type of the 3rd account.
     *      It might be null for some channels
     * @param loggedInUser: User that last logged in.
     * @param noTypeMode: Stands for normal login without any specific account type.
     */
    private fun login(activity: Activity, accountType: Int,
                      channelAccountType: String?=null,
                      loggedInUser: User?=null, noTypeMode: Boolean = false) {

        if (DEBUG_MODE) Log.d("OmniSDK=> $tag", "login [ accountType = $accountType" +
            " , noTypeMode = $noTypeMode" +
            ", channelAccountType = $channelAccountType ]")

        val callback = object : AccountApiCallback<User> {
            override fun onSuccess(result: User) {
                if (DEBUG_MODE) Log.d("OmniSDK=> $tag", "onSuccess(result: User) called")
                callbackAccountResult(result)
            }// end of fun onSuccess

            override fun onCancel() {
                if (DEBUG_MODE) Log.e("OmniSDK=> $tag", "onCancel() called")
                callbackAccountCancelled()
            }//end of fun onCancel

            override fun onError(
                sdkError: Pair<Int, String>,
                channelError: Pair<Int, String>?
            ) {
                if (DEBUG_MODE) Log.e("OmniSDK=> $tag", "onError : [ $sdkError , $channelError ] called")
                //For Silent Token Login Only
                if (accountType == OmniLoginType.TOKEN) {
                    if (DEBUG_MODE) Log.e("OmniSDK=> $tag", "Silent Token Login Failed")

                    //Checkpoint: the server reports an access token error.
                    if(ServerResponseCode.accessTokenError.first == sdkError.first){
                        CoroutineScope(context = Dispatchers.IO).launch {
                            // forget the user whose access token was rejected
                            if (cacheLoggedInUser == loggedInUser) {
                                cacheLoggedInUser = null
                            }
                        }
                    }//end of if, access token error

                    // This launch and the IO launch above are separate coroutines, so the fallback
                    // is not ordered after the cache clear.
                    MainScope().launch {
                        // fall back to a normal login after the silent login failed
                        if (noTypeMode || loggedInUser == null) {
                            // Passing null as the last user keeps the fallback from reusing the
                            // rejected token, provided canSilentTokenLogin returns false for null.
                            login(activity, null)
                        } else {
                            // Retries with the same type the stored user had, but without its
                            // token.
                            login(activity, null, loggedInUser.type, channelAccountType)
                        }
                    }
                }//end of if, silent token login
                else {
                    // Only non-silent failures reach the client here, which also releases the
                    // callback slot.
                    callbackAccountError(sdkError, channelError)
                }// end of else
            }// end of fun onError
        }//end of callback object

        val loginEntryViewModel = LoginEntryViewModel(
            LoginEntryModel(),
            CoroutineScope(context = Dispatchers.IO),
            callback
        )
        when(accountType){
            OmniLoginType.TOKEN -> {

                // Type -1 requires a non-null loggedInUser, or this assertion throws.
                loginEntryViewModel.loginWithSilentUser(loggedInUser!!)

            }//end of case, silent token login
            OmniLoginType.GUEST -> {
                loginEntryViewModel.loginGuest()
            }//end of case, account type 1
            else -> {
                // A type absent from the config map is not rejected here; the view model receives
                // an empty resolver name.
                val tokenResolverName = ConfigUtil.accountTypeIdAndModuleNameMap[accountType] ?: ""
                loginEntryViewModel.loginWithThirdPartyAccount(
                    activity, accountType,
                    tokenResolverName, channelAccountType=channelAccountType
                )
            }//end of else ...
        }//end of when
    }//end of method, login(...)

    /**
     * This method starts to bind account.
     *
     * @param activity: Caller's Activity object.
     * @param bindParam: Passing bind parameter to client side.
     * @param callback: the callback of bind.
     */
    fun bindAccount(activity: Activity, bindParam: Map<String, String>, callback: AccountApiCallback<User>) {
        if (DEBUG_MODE) Log.d("OmniSDK=> $tag", "bindAccount(...) called, bindParam = $bindParam")
        //Initialize the callback to local
        this.bindCallback = callback
        //Start the binding flow
        CoroutineScope(Dispatchers.IO).launch{
            //Request info of last logged-in user
            if(cacheLoggedInUser == null){
                cacheLoggedInUser = UserDb().getLastLoggedInUser()
            }//end of if
            // The bind UI must start on the main thread, so this hops off the IO scope.
            MainScope().launch {
                OmniAccountMainActivity.bind(activity, bindParam.retrieveAccountType())
            }//end of launch
        }//end of launch
    }//end of method, bindAccount(...)

    /**
     * This method starts the binding flow of account system.
     *
     * @param activity: Caller's Activity object.
     *
     * @return: Unit
     */
    internal fun bindAccount(activity: Activity) {
        OmniAccountMainActivity.bind(
            activity,
            0
        )
    }//end of bindAccount(activity: Activity)

    /**
     * This method starts the binding flows based on the specific parameters.
     * It is also accepted to choose specific accountType to bind.
     *
     * @param activity: Caller's activity object
     * @param accountType: the specific account type to bind
     */
    internal fun bindAccount(activity: Activity, accountType: Int) {

        if (DEBUG_MODE) Log.d("OmniSDK=> $tag", "bind account with [ accountType = $accountType ]")

        val callback = object : AccountApiCallback<User> {
            override fun onSuccess(result: User) {
                if (DEBUG_MODE) Log.d("OmniSDK=> $tag", "onSuccess(result: User) called")
                // Success goes through callbackAccountResult, which works because resultCallback
                // and bindCallback are the same slot.
                callbackAccountResult(result)
            }// end of fun onSuccess(result: User)

            override fun onCancel() {
                if (DEBUG_MODE) Log.e("OmniSDK=> $tag", "onCancel() called")
                callbackAccountCancelled()
            }//end of fun onCancel

            override fun onError(
                sdkError: Pair<Int, String>,
                channelError: Pair<Int, String>?
            ) {
                if (DEBUG_MODE) Log.e("OmniSDK=> $tag", "onError : [ $sdkError , $channelError ] called")
                callbackAccountError(sdkError, channelError)
            }// end of fun onError(...)
        }//end of callback object

        val bindEntryViewModel = BindEntryViewModel(
            BindEntryModel(),
            CoroutineScope(context = Dispatchers.IO),
            accountApiCallback = callback
        )
        val tokenResolverName = ConfigUtil.accountTypeIdAndModuleNameMap[accountType] ?: ""
        bindEntryViewModel.bindWithThirdPartyAccount(
            activity, accountType,
            tokenResolverName
        )

    }//end of method, bindAccount(...)

    /**
     * This method starts to switch account.
     *
     * @param activity: Caller's Activity object.
     * @param switchParam: Passing switch parameter to client side.
     * @param callback: the callback of switch.
     */
    fun switchAccount(activity: Activity, switchParam: Map<String, String>, callback: AccountApiCallback<User>) {
        //Initialize
        if (DEBUG_MODE) Log.d("OmniSDK=> $tag", "switchAccount(...) called, switchParam = $switchParam")
        // This overwrites any pending login or bind callback, since the slots are shared.
        this.switchCallback = callback

        val switchType = switchParam.retrieveAccountType()

        if (DEBUG_MODE) Log.d("OmniSDK=> $tag", "switchType = $switchType")
        OmniAccountMainActivity.switch(activity, switchType)
    }//end of method, switchAccount(...)

    // callback to client side when logout completed
    private var logoutResultCallback: AccountApiCallback<Unit>? = null

    /**
     * This method starts to logout.
     *
     * @param activity: Caller's Activity object.
     * @param callback: the callback of logout.
     */
    fun logout(activity: Activity, callback: AccountApiCallback<Unit>) {
        //Initializing the callback
        this.logoutResultCallback = callback

        //Starting logout
        CoroutineScope(context = Dispatchers.IO).launch {
            //Step 1.
            val userDb = UserDb()
            val lastLoggedInUser = userDb.getLastLoggedInUser()
            //Waiting user info
            if(lastLoggedInUser == null){
                // With no stored user there is nothing to log out, so success is reported at once
                // on the IO thread.
                callbackLogoutSucceeded()
                return@launch
            }//end of if

            //Step 2. Warn guest users before logout unless the CP customizes the UI
            if(lastLoggedInUser.isNotGuestUser || ConfigUtil.getCpCustomizedUi()){
                logout(activity, lastLoggedInUser)
            }//end of if
            else{
                MainScope().launch {
                    // The dialog has to be shown on the main thread.
                    showLogoutGuestAccountWarningTips(activity, lastLoggedInUser)
                }
            }//end of else
        }//end of launch
    }//end of method, logout(. . .)

    /**
     * This method starts to cancel the account.
     *
     * @param activity: Caller's Activity object.
     * @param callback: the callback of cancel.
     */
    fun cancelAccount(activity: Activity, callback: ResponseCallback){
        if (DEBUG_MODE) Log.d("OmniSDK=> $tag", "cancelAccount called")
        // initalize
        this.cancelAccountCallback = callback

        DeleteAccountEntryViewModel(
            DeleteAccountEntryModel(),
            CoroutineScope(context = Dispatchers.IO),
            object: ResponseCallback {
                override fun onSuccess() {
                    if (DEBUG_MODE) Log.d("OmniSDK=> $tag", "onSuccess called")
                    callbackCancelAccountSucceeded()
                }
                override fun onFailure(responseCode: Pair<Int, String>) {
                    if (DEBUG_MODE) Log.e("OmniSDK=> $tag", "onFailure : [ $responseCode  ] called")
                    callbackCancelAccountFailed(responseCode)
                }
            }
        ).onCancelAccount()
    }//end of method, cancelAccount(. . .)

    /**
     * Call ResponseCallback when cancelled account successful.
     */
    private fun callbackCancelAccountSucceeded(){
        // One-shot: a second result for the same request is ignored.
        cancelAccountCallback?.onSuccess()
        cancelAccountCallback = null
    }//end of method, callbackCancelAccountSucceeded()

    /**
     * Call ResponseCallback when cancelled account fail.
     */
    private fun callbackCancelAccountFailed(response: Pair<Int, String>){
        cancelAccountCallback?.onFailure(response)
        cancelAccountCallback = null
    }//end of method, callbackCancelAccountFailed(. . .)


    /**
     * This method starts to cancel the account close.
     *
     * @param activity: Caller's Activity object.
     * @param callback: the callback of cancel.
     */
    fun cancelAccountClose(activity: Activity, callback: ResponseCallback){
        if (DEBUG_MODE) Log.d("OmniSDK=> $tag", "cancelDeleteAccount called")
        // initalize
        this.cancelAccountCloseCallback = callback

        // This shares the view model with cancelAccount but calls onCancelAccountClose, and it
        // reports through its own callback slot.
        DeleteAccountEntryViewModel(
            DeleteAccountEntryModel(),
            CoroutineScope(context = Dispatchers.IO),
            object: ResponseCallback {
                override fun onSuccess() {
                    if (DEBUG_MODE) Log.d("OmniSDK=> $tag", "onSuccess called")
                    callbackCancelAccountCloseSucceeded()
                }
                override fun onFailure(responseCode: Pair<Int, String>) {
                    if (DEBUG_MODE) Log.e("OmniSDK=> $tag", "onFailure : $responseCode called")
                    callbackCancelDeleteAccountFailed(responseCode)
                }
            }
        ).onCancelAccountClose()
    }//end of method, cancelAccountClose(. . .)

    /**
     * Call ResponseCallback when cancelled account close successful.
     */
    private fun callbackCancelAccountCloseSucceeded() {
        cancelAccountCloseCallback?.onSuccess()
        cancelAccountCloseCallback = null
    }//end of method, callbackCancelAccountCloseSucceeded()

    /**
     * Call ResponseCallback when cancelled account close fail.
     */
    private fun callbackCancelDeleteAccountFailed(response: Pair<Int, String>) {
        cancelAccountCloseCallback?.onFailure(response)
        cancelAccountCloseCallback = null
    }//end of method, callbackCancelDeleteAccountFailed(. . .)

    fun openAccountCenter(activity: Activity){
        if (DEBUG_MODE) Log.d("OmniSDK=> $tag", "openAccountCenter called")
        OmniAccountMainActivity.openAccountCenter(activity)
    }// end of method

    /**
     * Show the dialog to remind guest that the user logged out with guest account will
     * be lost forever. Guide the guest account to bind with other account(s) if
     * the user wants to keep the account.
     *
     * @param activity: the activity viewing the dialog
     * @param loggedInUser: the user to logout
     * @return: Unit
     */
    internal fun showLogoutGuestAccountWarningTips(activity: Activity, loggedInUser: User) {

        DialogUtil.showWarningDialog(
                activity,
                DialogParams(activity).apply {
                    title = "omni_sg_account_warning_dialog_title"
                    message = "omni_sg_account_guest_account_logged_out_tips"
                    negativeBtnText = "omni_sg_account_guest_account_logged_out_continue_text"
                    // The user chose to continue, so the guest account is logged out without
                    // binding.
                    negativeBtnClickAction = { dialog: DialogInterface, _ ->
                        logout(activity, loggedInUser)
                        dialog.cancel()
                    }
                    positiveBtnText = "omni_sg_account_bind_tips_bind_button_text"
                    positiveBtnClickAction = { dialog, _ ->
                        bindAccount(activity, mapOf(), object : AccountApiCallback<User> {
                            override fun onSuccess(result: User) {
                                // the bound account is kept, so the logout can go on
                                dialog.cancel()
                                // Logs out the newly bound user returned by the bind, not the
                                // guest passed in.
                                logout(activity, result)
                            }

                            // On cancel or error the dialog stays open and the logout callback
                            // stays pending until the user picks again.
                            override fun onCancel() {}

                            override fun onError(
                                sdkError: Pair<Int, String>,
                                channelError: Pair<Int, String>?
                            ) {}
                        })
                    } //end of entry click action
                }
        )
    } //end of showLogoutGuestAccountWarningTips(...)

    /**
     * This method starts to logout.
     *
     * @param activity: Caller's Activity object.
     * @param loggedInUser: the user obj used to logout
     */
    fun logout(activity: Activity, loggedInUser: User) {
        //Load logout view model
        val logoutViewModel = LogoutViewModel(
                LogoutModel(), CoroutineScope(context = Dispatchers.IO),
                accountApiCallback = object: AccountApiCallback<Unit> {
                    override fun onSuccess(result: Unit) {
                        callbackLogoutSucceeded()
                    }
                    override fun onCancel() {
                        callbackLogoutCancelled()
                    }
                    override fun onError(
                        sdkError: Pair<Int, String>,
                        channelError: Pair<Int, String>?
                    ) {
                        callbackLogoutFailed(sdkError, channelError)
                    }//end of fun onError(. . .)
                }
        )
        //Start to logout
        logoutViewModel.logout(activity, loggedInUser)
    }//end of method, logout(. . .)

    /**
     * Call AccountApiCallback when logout successful.
     */
    private fun callbackLogoutSucceeded(){
        // The slot is cleared after delivery, so each logout request is answered once.
        logoutResultCallback?.onSuccess(result = Unit)
        logoutResultCallback = null
    }//end of method, callbackLogoutSucceeded()

    /**
     * Call AccountApiCallback when logout cancelled.
     */
    private fun callbackLogoutCancelled(){
        logoutResultCallback?.onCancel()
        logoutResultCallback = null
    }//end of method, callbackLogoutCancelled()

    /**
     * Call AccountApiCallback when logout fail.
     */
    internal fun callbackLogoutFailed(sdkError: Pair<Int, String>,
                                      channelError: Pair<Int, String>?=null){
        // channelError defaults to null when the failure is SDK-side only.
        logoutResultCallback?.onError(sdkError, channelError)
        logoutResultCallback = null
    }//end of method, callbackLogoutFailed(. . .)


    /**
     * This method handles the logout posted by the channel.
     */
    @OmniSubscribe(eventType = "channel_account_logout")
    fun onChannelAccountLogout(forceLogout: Boolean) {
        if (DEBUG_MODE) Log.d("OmniSDK=> $tag", "AccountEventType.ChannelLogout posted: forceLogout = $forceLogout")
        CoroutineScope(context = Dispatchers.IO).launch {
            // drop the cached user once the channel has forced a logout
            if (forceLogout) {
                cacheLoggedInUser = null
            }
            // log the stored user out and tell the project
            channelAccountLogout(forceLogout)
        }
    }// end of fun onChannelAccountLogout

    /**
     * This method handles the switch of account logged in by channel service.
     */
    @OmniSubscribe(eventType = "channel_account_switch")
    fun onChannelSwitch(token: String){
        if (DEBUG_MODE) Log.d("OmniSDK=> $tag", "AccountEventType.ChannelSwitch")

        CoroutineScope(context = Dispatchers.IO).launch {
            // log the new session in, tell the game and answer the channel
            channelSwitch(token)
            // Only the "uc" channel reloads the cache on a switch; other channels leave it unchanged.
            if(SDKInfo.omniChannelName == "uc"){
                // the channel switched to another account; reload the last logged-in user
                cacheLoggedInUser = UserDb().getLastLoggedInUser()
            }//end of if, UC SDK switch account
        }

    }//end of method, onChannelSwitch(token: String)

}//end of class, AccountApi
