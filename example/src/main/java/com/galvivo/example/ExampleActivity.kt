package com.galvivo.example

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.os.Bundle
import com.galvivo.AuthV4
import com.galvivo.HiveActivity

/**
 * The game's part: an activity that forwards its lifecycle to HiveActivity and sets the SDK up.
 * What AuthV4.setup answered goes to [answers].
 */
class ExampleActivity : Activity() {

    /**
     * Filled from the SDK's setup callback and drained by whoever waits for it. A blocking queue
     * lets a reader wait with take or poll until setup has answered.
     */
    companion object {
        val answers = java.util.concurrent.LinkedBlockingQueue<String>()
    }

    /**
     * The context HiveActivity returns becomes the activity's base context, so the wrapping has to
     * happen here, before onCreate runs.
     */
    override fun attachBaseContext(newBase: Context) {
        super.attachBaseContext(HiveActivity.attachBaseContext(newBase))
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Comes before AuthV4.setup, so the SDK has been given the activity before setup starts.
        // Keep this order.
        HiveActivity.onCreate(this, savedInstanceState)
        AuthV4.setup(object : AuthV4.AuthV4SetupListener {
            override fun onAuthV4Setup(result: com.galvivo.ResultAPI, isAutoSignIn: Boolean, did: String?, providerTypeList: ArrayList<AuthV4.ProviderType>?) {
                answers.put("AuthV4.setup: $result, autoSignIn=$isAutoSignIn, did=$did, providers=$providerTypeList")
            }
        })
    }

    override fun onNewIntent(intent: Intent?) {
        super.onNewIntent(intent)
        HiveActivity.onNewIntent(this, intent)
    }

    override fun onStart() {
        super.onStart()
        HiveActivity.onStart(this)
    }

    override fun onResume() {
        super.onResume()
        HiveActivity.onResume(this)
    }

    override fun onPause() {
        // On the way down HiveActivity runs before super, the mirror of the start-side hooks, so
        // the SDK winds down while the activity is still in its previous state.
        HiveActivity.onPause(this)
        super.onPause()
    }

    override fun onStop() {
        HiveActivity.onStop(this)
        super.onStop()
    }

    override fun onDestroy() {
        HiveActivity.onDestroy(this)
        super.onDestroy()
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        HiveActivity.onActivityResult(this, requestCode, resultCode, data)
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<String>, grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        HiveActivity.onRequestPermissionsResult(this, requestCode, permissions, grantResults)
    }
}
