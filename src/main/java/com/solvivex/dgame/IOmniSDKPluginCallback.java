/*
 * Receiver for account events passed on by OmniSDKPlugin: login, bind and logout results,
 * cancellations, forced logout, and the request to show an exit screen. Failures carry SDK and
 * channel codes.
 */
package com.solvivex.dgame;

public interface IOmniSDKPluginCallback
{
    void OnLoginSuccess(String json);

    void OnBindSuccess(String json);

    void OnLogoutSuccess();

    void OnLoginFailed(Integer code_sdk, String msg_sdk, Integer code_channel, String msg_channel);

    void OnBindFailed(Integer code_sdk, String msg_sdk, Integer code_channel, String msg_channel);

    void OnLogoutFailed(Integer code_sdk, String msg_sdk);

    void OnLoginCancelled();

    void OnBindCancelled();

    void ShowExitUI();

    void OnForceLogout();
}
