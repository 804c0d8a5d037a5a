/*
 * Bridges game code to the Omni SDK through one lazily created shared instance. Init stores the
 * callback and the exit-screen flag, then registers an account listener that turns SDK login,
 * bind, logout and kick events into calls on that callback. Login, BindAccount, Logout and ExitApp
 * pass the Unity player's current activity to the SDK, and their results arrive later through that
 * listener. Init needs to run before those calls, or no account events are forwarded and the exit
 * callback has no receiver.
 */
package com.solvivex.dgame;

import android.util.Log;

import com.velberia.shiyou.omnisdk.api.OmniSDK;
import com.velberia.shiyou.omnisdk.api.callback.AccountNotifier;
import com.velberia.shiyou.omnisdk.api.callback.ExitCallback;
import com.velberia.shiyou.omnisdk.api.entity.OmniConstant;
import com.unity3d.player.UnityPlayer;

import java.util.HashMap;

import kotlin.Pair;

public class OmniSDKPlugin {

    private final String tag = "OmniSDKPlugin";
    /**
     * Set by Init and read only by the exit callback; account events use the proxy captured by the
     * listener instead.
     */
    private IOmniSDKPluginCallback _unityProxy;
    /**
     * Passed to the SDK's onExit as its last argument.
     */
    private boolean _customExitUI;

    private static OmniSDKPlugin _instance = null;
    private OmniSDKPlugin() {
    }

    /**
     * Builds the instance on the first call and returns that same instance on every later call.
     */
    public static OmniSDKPlugin getInstance() {
        if (_instance == null) {
            _instance = new OmniSDKPlugin();
        }
        return _instance;
    }

    public void Init(final IOmniSDKPluginCallback proxy, boolean customExitUI) {
        _unityProxy = proxy;
        _customExitUI = customExitUI;
        OmniSDK.getInstance().setAccountNotifier(new AccountNotifier() {

            @Override
            public void onLoginSuccess() {
                // Reads user info from the SDK when the event fires and passes the string on
                // unchanged.
                String userInfo = OmniSDK.getInstance().getUserInfo();
                Log.i(tag, "onLoginSuccess: " + userInfo);
                proxy.OnLoginSuccess(userInfo);
            }

            @Override
            public void onBindSuccess() {
                String userInfo = OmniSDK.getInstance().getUserInfo();
                Log.i(tag, "onBindSuccess: " + userInfo);
                proxy.OnBindSuccess(userInfo);
            }

            @Override
            public void onLogoutSuccess() {
                Log.i(tag, "onLogoutSuccess");
                proxy.OnLogoutSuccess();
            }

            @Override
            public void onFailure(Type type, Pair<Integer, String> sdkFailureResult, Pair<Integer, String> channelFailureResult) {
                Log.i(tag, "onFailure: [" + type + ", " + sdkFailureResult + ", " + channelFailureResult + "]");
                // Cancellation is judged only from the SDK code, never the channel code. Example:
                // a LOGIN failure whose SDK code is accountCancelled calls OnLoginCancelled with
                // no arguments; any other code calls OnLoginFailed with all four values.
                boolean isCancel = sdkFailureResult.getFirst() == OmniConstant.ResultCode.accountCancelled;
                // Failure types other than LOGIN, BIND and LOGOUT are only logged.
                if (type == Type.LOGIN) {
                    if (isCancel) {
                        proxy.OnLoginCancelled();
                    }
                    else {
                        proxy.OnLoginFailed(sdkFailureResult.getFirst(), sdkFailureResult.getSecond(), channelFailureResult.getFirst(), channelFailureResult.getSecond());
                    }
                }
                else if (type == Type.BIND) {
                    if (isCancel) {
                        proxy.OnBindCancelled();
                    }
                    else {
                        proxy.OnBindFailed(sdkFailureResult.getFirst(), sdkFailureResult.getSecond(), channelFailureResult.getFirst(), channelFailureResult.getSecond());
                    }
                }
                else if (type == Type.LOGOUT) {
                    // Logout failures have no cancel case and forward only the SDK code and
                    // message.
                    proxy.OnLogoutFailed(sdkFailureResult.getFirst(), sdkFailureResult.getSecond());
                }
            }

            @Override
            public void onKickedOut(boolean forceLogout) {
                Log.i(tag, "onKickedOut, forceLogout=" + forceLogout);
                // When forceLogout is false, the event reuses OnLogoutSuccess, so the game sees it
                // the same way as an ordinary logout.
                if (forceLogout) {
                    //表示被其他登陆,需要强制退出
                    proxy.OnForceLogout();
                }
                else {
                    //表示被踢需要重新登录，可以直接刷新token login(Activity, new HashMap())
                    // 也可以通过退出使用户回到登录界面
                    proxy.OnLogoutSuccess();
                }
            }
        });
    }

    public String GetChannelId() {
        return OmniSDK.getInstance().getChannelId();
    }

    public String GetChannelName() {
        return OmniSDK.getInstance().getChannelName();
    }

    public String GetCpsName() {
        // Unlike the channel getters, the CPS lookup is given the current activity.
        return OmniSDK.getInstance().getCpsName(UnityPlayer.currentActivity);
    }

    public String GetUserInfo() {
        return OmniSDK.getInstance().getUserInfo();
    }
    public void Login() {
        // The empty map sends no extra parameters; the outcome reaches the game through the
        // listener registered in Init.
        OmniSDK.getInstance().login(UnityPlayer.currentActivity, new HashMap<>());
    }

    public void BindAccount() {
        OmniSDK.getInstance().bindAccount(UnityPlayer.currentActivity, new HashMap<>());
    }

    public void Logout() {
        OmniSDK.getInstance().logout(UnityPlayer.currentActivity);
    }

    public void ExitApp() {
        // The SDK answers through onExit, which decides between showing the game's exit screen and
        // ending the process.
        OmniSDK.getInstance().onExit(UnityPlayer.currentActivity, new ExitCallback() {
            @Override
            public void onExit(boolean showExitUI) {
                // True passes the exit screen to the game through the stored proxy; false ends the
                // process immediately.
                if (showExitUI) {
                    _unityProxy.ShowExitUI();
                }
                else {
                    try {
                        // Kills this app's own process; anything thrown is only printed, and the
                        // app keeps running.
                        android.os.Process.killProcess(android.os.Process.myPid());
                    } catch (Throwable e) {
                        e.printStackTrace();
                    }
                }
            }
        }, _customExitUI);
    }
}
