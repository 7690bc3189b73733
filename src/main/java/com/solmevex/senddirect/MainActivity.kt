package com.solmevex.senddirect

import android.os.Bundle
import androidx.appcompat.app.AppCompatActivity
import com.solmevex.senddirect.interfaces.IOnBackPressed

class MainActivity : AppCompatActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_main)
    }

    /**
     * Hands the press to the shown fragment when it implements IOnBackPressed; true means it was
     * handled, false goes on with the default back.
     */
    @Deprecated("Deprecated in Java")
    override fun onBackPressed() {
        val fragment = supportFragmentManager.findFragmentById(R.id.nav_host_fragment)
            ?.childFragmentManager?.primaryNavigationFragment
        if ((fragment as? IOnBackPressed)?.onBackPressed() != true) {
            super.onBackPressed()
        }
    }
}
