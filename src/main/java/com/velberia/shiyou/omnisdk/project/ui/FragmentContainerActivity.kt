/*
 * Hosts a single Fragment whose class name and arguments arrive as intent extras. The Fragment is
 * created by reflection and placed in the container layout. The activity finishes itself if
 * anything in that setup throws, and it forwards activity results to the SdkProject singleton.
 */
package com.velberia.shiyou.omnisdk.project.ui

import android.content.Intent
import android.os.Bundle
import androidx.fragment.app.Fragment
import com.velberia.shiyou.omnisdk.basic.getSafeBundleExtra
import com.velberia.shiyou.omnisdk.basic.getSafeStringExtra
import com.velberia.shiyou.omnisdk.basic.build.DEBUG_MODE
import com.velberia.shiyou.omnisdk.basic.view.BaseActivity
import com.velberia.shiyou.omnisdk.project.R
import com.velberia.shiyou.omnisdk.project.SdkProject

class FragmentContainerActivity : BaseActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        try {
            val arguments: Bundle? = intent.getSafeBundleExtra(FRAGMENT_ARGUMENTS)
            val fragmentClassName: String = intent.getSafeStringExtra(FRAGMENT_CLASS_NAME)
            // finish() does not end this method. With an empty name, the Class.forName call below
            // throws, and the catch calls finish again.
            if (fragmentClassName.isEmpty()) {
                finish()
            }
            setContentView(R.layout.fragment_container_activity)
            // The named class needs a public no-argument constructor and must be a Fragment;
            // otherwise the reflection or the cast throws.
            val fragment: Fragment = Class.forName(fragmentClassName).newInstance() as Fragment
            fragment.setArguments(arguments)
            val manager = supportFragmentManager
            val transaction = manager.beginTransaction()
            transaction.replace(R.id.container, fragment)
            // commitNow attaches the fragment synchronously, before onCreate returns.
            transaction.commitNow()
        } catch (throwable: Throwable) {
            if (DEBUG_MODE) {
                throwable.printStackTrace()
            }
            finish()
        }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        SdkProject.getInstance().onActivityResult(this, requestCode, resultCode, data)
    }
}
