/*
 * Initializes the Omni SDK in production mode with debug off when the application attaches its
 * base context, which is before any activity of the app starts.
 */
package com.solvivex.dgame;

import android.content.Context;

import com.velberia.shiyou.omnisdk.api.OmniApplication;
import com.velberia.shiyou.omnisdk.api.OmniSDK;
import com.velberia.shiyou.omnisdk.api.entity.InitParams;

public class GameApplication extends OmniApplication {

    @Override
    public void attachBaseContext(Context base) {
        // Runs first so the application has its base context before the SDK is initialized.
        super.attachBaseContext(base);

        InitParams initParams = new InitParams();
        initParams.setDebug(false);
        initParams.setEnvironment("Production");
        OmniSDK.getInstance().initialize(initParams);
    }
}
